import app.sprite.ImageSprite;

public class Obstacle extends ImageSprite {
	Obstacle(String s) {
		super(s);
		layer = GameCanvas.OBSTACLE_TRASH;
	}

	/**
	 * Sets y so the bottom edge rests at k.
	 */
	Obstacle(String s, int i, int j, int k) {
		super(s, 0, 0);
		x = j;
		y = k - getHeight();
		layer = i;
	}
}
