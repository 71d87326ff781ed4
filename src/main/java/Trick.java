/*
 * Bundles one trick's animation with its key sequence, the obstacle type it fits, and a weight.
 */
import app.sprite.Animation;

public class Trick {
	Animation animation;
	byte[] keys;
	int obstacleType;
	int weight;

	public Trick(String resource, byte[] sequence, int obstacleType, int weight) {
		animation = Animation.loadFromResource(resource);
		keys = sequence;
		this.obstacleType = obstacleType;
		this.weight = weight;
	}
}
