import app.sprite.Animation;

public class Trick {
	Animation animation;
	byte[] keys;
	int track;
	int weight;

	/**
	 * obstacleType must equal an obstacle's layer for this trick to be offered at that obstacle.
	 */
	public Trick(String s, byte[] sequence, int obstacleType, int i) {
		animation = Animation.loadFromResource(s);
		keys = sequence;
		track = obstacleType;
		weight = i;
	}
}
