import app.sprite.ImageSprite;

public class Obstacle extends ImageSprite {
	Obstacle(String resource) {
		super(resource);
		layer = GameCanvas.OBSTACLE_TRASH;
	}

	/**
	 * Sets y so the bottom edge rests at bottom.
	 */
	Obstacle(String resource, int type, int x, int bottom) {
		super(resource, 0, 0);
		this.x = x;
		y = bottom - getHeight();
		layer = type;
	}
}
