/*
 * A full-screen canvas that runs a side-scrolling skating game. initGame loads sounds, images,
 * obstacles and tricks while paint shows a loading screen, and then it switches to the title
 * state. startGame resets the run and starts a thread whose run loop calls updateGame every 40 ms.
 * updateGame draws the scene into an off-screen buffer, moves the player, and drives a phase
 * machine: as the active obstacle in slot 0 nears, it picks a trick whose key sequence keyPressed
 * checks. The level timer in run turns bonus points into a level-up or a game over, and static
 * fields are shared with the launching MIDlet's thread.
 */
import app.sprite.Animation;
import app.sprite.FrameSprite;
import app.sprite.ImageSet;
import app.sprite.RandomUtil;
import app.sprite.Sprite;
import app.sprite.SpriteGroup;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * One game tick per 40 ms sleep in run; this also converts level seconds to ticks and converts
	 * ticks back for the HUD.
	 */
	public static final int TICKS_PER_SECOND = 25;
	/**
	 * Gaps from the player to the active obstacle: within SCREEN_RANGE a trick and its keys are
	 * chosen, and within NEAR_RANGE a fully entered trick is performed.
	 */
	public static final int NEAR_RANGE = 80;
	public static final int SCREEN_RANGE = 320;

	/**
	 * Upper edge of the approach window, reduced by 10 per level; startGame sets it to 480, so
	 * level 1 uses 470.
	 */
	public static int maxGap = 470;
	public static final int PLAY_ONCE = 1;
	public static final int JUMP_SPEED = 6;

	/**
	 * STATE_PLAYING shows the '5' hint and holds the timer, STATE_RUNNING counts down, and the
	 * value -1 is used for the credits.
	 */
	public static final int STATE_LOADING = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_GAME_OVER = 2;
	public static final int STATE_RUNNING = 3;
	/**
	 * Obstacle types, compared with Obstacle.layer and Trick.obstacleType.
	 */
	public static final int OBSTACLE_TRASH = 0;
	public static final int OBSTACLE_SEWER = 1;
	public static final int OBSTACLE_CAR = 2;
	public static final int TYPE_COUNT = 3;
	public static final int STATE_TITLE = 4;

	private static final int BAR_HEIGHT = 14;
	private static final int START_Y = 30;
	/**
	 * Obstacles rest their bottom edge on CAR_Y; the player keeps GROUND_Y, and a jump is shown by
	 * moving the scene instead.
	 */
	private static final int GROUND_Y = 178;
	private static final int CAR_Y = 180;

	static int state;
	static SpriteGroup spriteManager;
	static volatile boolean paused;
	static boolean soundOn;
	static Obstacle obstacles[] = null;
	static Trick[] tricks;
	static int hudY;
	static int screenWidth;
	static FrameSprite player;

	static Image buffer;
	static Graphics bufferGraphics;
	Animation blinkAnim;
	Animation slideAnim;
	Animation accelAnim;
	Animation tumbleAnim;
	static ImageSet background;
	ImageSet keyHint;
	int backgroundWidth;
	int backgroundHeight;
	int frameDelay;
	int currentAction;
	/**
	 * 0 idle, 4 blinking approach hint, 3 key sequence chosen and being entered, 1 performing the
	 * trick, 2 tumbling after a crash.
	 */
	int phase;
	int distance;
	/**
	 * Jump height, summed from jumpDelta; drawScene lowers the background by two thirds of it.
	 */
	int verticalSpeed;
	int speed;
	int jumpDelta;
	int score;
	/**
	 * Points earned in the current level; run compares them with the level target when time runs
	 * out.
	 */
	int bonus;
	int hintTimer;
	int pendingTrick;
	byte[] keySequence;
	int keyIndex;
	/**
	 * Level time left in ticks.
	 */
	int timeLeft;
	int level;
	volatile boolean stopped = false;
	Image coverImage;
	/**
	 * Reused: x of the loading progress dot, then 0 on the title, then the sliding x of a credits
	 * page.
	 */
	int introOffset = 85;
	Sound sound;
	byte[] loseSound;

	private static final byte wrongKeySound[] = { 2, 74, 58, 105, -116, -23, 113,
			-103, -67, -55, -43, -75, -71, -68, 4, 0, 16, -39, 101, 19, -126,
			76, 64, -116, 9, -60, 0 };
	/**
	 * Negative codes for the player's plain animations; currentAction values of 0 and up index
	 * tricks.
	 */
	private static final int ACTION_BLINK = -1;
	private static final int ACTION_SLIDE = -2;
	private static final int ACTION_ACCELERATE = -3;
	private static final int ACTION_TUMBLE = -4;

	static {
		spriteManager = new SpriteGroup();
		state = STATE_LOADING;
		soundOn = true;
		hudY = 0;
		screenWidth = 0;
	}

	/**
	 * Dispatches on state; the game states copy the buffer filled by drawScene and add the HUD bar
	 * below it.
	 */
	protected void paint(Graphics g) {
		if (state == STATE_LOADING) {
			// The first loading paint loads the cover and draws the whole screen. Later ones only
			// add a 2x2 dot at introOffset, which initGame moves 10 pixels right after each load
			// step, forming a progress row.
			if (coverImage == null) {
				try {
					coverImage = Image.createImage("/res/img/cover.png");
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(coverImage, getWidth() / 2, START_Y, Graphics.TOP
						| Graphics.HCENTER);
				g.setColor(0xffffff);
				g.drawString("LOADING", 45, 134, Graphics.TOP
						| Graphics.LEFT);
				g.drawString("©Brightway Games, 2002", getWidth() / 2, 164,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setColor(0xffffff);
				g.drawRect(introOffset, 137, 2, 2);
			}
		} else if (state == STATE_PLAYING || state == STATE_RUNNING) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xefef85);
			g.fillRect(0, hudY, screenWidth, BAR_HEIGHT);
			g.setColor(0);
			if (paused) {
				g.drawString("继续", screenWidth, hudY, Graphics.TOP
						| Graphics.RIGHT);
				g.drawString("退出", 0, hudY, Graphics.TOP | Graphics.LEFT);
			} else {
				if (state == STATE_PLAYING) {
					g.drawString("按'5'加速", 56, hudY,
							Graphics.TOP | Graphics.LEFT);
				}
				g.drawString(score + " pt.", screenWidth, hudY, Graphics.TOP
						| Graphics.RIGHT);
				// (timeLeft + 10) / 25 rounds ticks to seconds: 999 ticks shows 40s and 14 ticks
				// shows 0s.
				g.drawString(" Lv" + level + "   " + (timeLeft + 10)
						/ TICKS_PER_SECOND + "s", 0, hudY, Graphics.TOP
						| Graphics.LEFT);
			}
		} else if (state == STATE_GAME_OVER) {
			g.fillRect(screenWidth / 4, hudY / 4, screenWidth / 2, hudY / 4);
			g.setColor(0xffffff);
			g.fillRect(screenWidth / 4 + 2, hudY / 4 + 2, screenWidth / 2 - 4,
					hudY / 4 - 4);
			g.setColor(0);
			g.drawString("Game Over", screenWidth / 2, hudY / 3, Graphics.TOP
					| Graphics.HCENTER);
		} else if (state == STATE_TITLE) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(coverImage, getWidth() / 2, START_Y, Graphics.TOP
					| Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawString("按导航键开始", getWidth() / 2, 124, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("©Brightway Games, 2002", getWidth() / 2, 172, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("音效" + (soundOn ? "开" : "关"), screenWidth, hudY,
					Graphics.TOP | Graphics.RIGHT);
			g.drawString("退出", 0, hudY, Graphics.TOP | Graphics.LEFT);
		} else if (state == -1) {
			// Credits repaint themselves every 50 ms. level counts pages in steps of 2, and once a
			// page reaches 0 with level 4 or more nothing is drawn, which InitThread waits for.
			if (introOffset == 0 && level >= 4)
				return;
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 276);
			g.setColor(0);
			g.drawString("制作群", screenWidth / 2, 8, Graphics.TOP
					| Graphics.HCENTER);
			if (introOffset == 0) {
				Animation trickAnim = tricks[level].animation;
				bufferGraphics.setColor(0xffffff);
				bufferGraphics.fillRect(0, 0, 240, 276);
				bufferGraphics.drawImage(trickAnim.getImage(trickAnim
						.getFrameCount() / 2), 10, 10, Graphics.TOP
						| Graphics.LEFT);
				bufferGraphics.setColor(0);
				// Rounds the start offset down to a multiple of 5 so the 5-pixel steps land
				// exactly on 0; a 176-wide screen gives 156 - 1 = 155.
				introOffset = screenWidth - 20 - (screenWidth - 20) % 5;
				Animation sideAnim;
				if (level == 0) {
					bufferGraphics.drawString("程  序", 90, 10, Graphics.TOP
							| Graphics.LEFT);
					bufferGraphics.drawString("林可帆", 90, 35, Graphics.TOP
							| Graphics.LEFT);
					bufferGraphics.drawString("设 计", 30, 100, Graphics.TOP
							| Graphics.LEFT);
					bufferGraphics.drawString("周  宁", 30, 123, Graphics.TOP
							| Graphics.LEFT);
					sideAnim = tricks[1].animation;
					// The first page starts left of the screen and moves right, since level
					// becomes 2 with bit 1 set. The second page starts right and moves left,
					// because level 4 has bit 1 clear.
					introOffset = -introOffset;
				} else {
					bufferGraphics.drawString("美  术", 90, 10, Graphics.TOP
							| Graphics.LEFT);
					bufferGraphics.drawString("陈  杉", 90, 35, Graphics.TOP
							| Graphics.LEFT);
					bufferGraphics.drawString("测  试", 30, 100, Graphics.TOP
							| Graphics.LEFT);
					bufferGraphics.drawString("赵一鸣", 30, 123, Graphics.TOP
							| Graphics.LEFT);
					sideAnim = tumbleAnim;
					try {
						Thread.sleep(700L);
					} catch (Exception e) {
					}
				}
				Image image = sideAnim.getImage(sideAnim.getFrameCount() / 2);
				bufferGraphics.drawImage(image, screenWidth - image.getWidth()
						- 10, 90, Graphics.TOP | Graphics.LEFT);
				level += 2;
			} else if ((level & 2) == 0)
				introOffset -= 5;
			else
				introOffset += 5;
			g.drawImage(buffer, introOffset, START_Y, Graphics.TOP
					| Graphics.LEFT);
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
			repaint();
		}
	}

	/**
	 * Packs the trick index range as end << 8 | start for callers to unpack with >> 8 and & 255;
	 * with three tricks it returns 512, meaning 0 to 2.
	 */
	private int trickRange() {
		int low;
		int high;
		switch (speed) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			low = 0;
			high = 2;
			break;

		case 5:
			low = 3;
			high = 6;
			break;

		default:
			low = 7;
			high = 9;
			break;
		}
		// The speed-based bounds are computed, but the range always spans every trick.
		return (tricks.length - 1) << 8 | 0;
	}

	/**
	 * One game tick: draws the last state, advances the player's animation and distance, then
	 * updates the obstacle phase.
	 */
	private void updateGame() {
		drawScene();
		try {
			// frameDelay is set back to 1, so the player's animation advances on every tick.
			if (--frameDelay <= 0) {
				frameDelay = 1;
				// advance returning -1 is treated as the end of the current animation.
				if (player.frames.advance(1) == -1)
					if (currentAction >= 0) {
						// A finished trick pays by key count into both score and bonus: 3 keys
						// give 10, 4 keys give 20 and 5 keys give 50.
						switch (keySequence.length) {
						default:
							break;

						case 3:
							bonus += 10 * 1;
							score += 10 * 1;
							break;

						case 4:
							bonus += 10 * 2;
							score += 10 * 2;
							break;

						case 5:
							bonus += 10 * 5;
							score += 10 * 5;
							break;
						}
						recycleObstacle();
						setAction(ACTION_SLIDE);
						phase = 0;
					} else
						switch (currentAction) {
						// Blink and slide loop by restarting.
						default:
							player.frames.reset();
							break;

						case ACTION_ACCELERATE:
							setAction(ACTION_SLIDE);
							break;

						case ACTION_TUMBLE:
							setAction(ACTION_BLINK);
							recycleObstacle();
							phase = 0;
							break;
						}
			}
			if (currentAction >= 0) {
				int half = player.frames.getTotal() / 2;
				// Tricks for obstacle type 3 move vertically only in their first and last quarter
				// and keep ground speed; other tricks move forward 5 per tick.
				if (tricks[currentAction].obstacleType != 3
						|| player.frames.getElapsed() <= half / 2
						|| player.frames.getElapsed() >= player.frames
								.getTotal()
								- half / 2) {
					// +6 per tick before half the animation and -6 after, so verticalSpeed rises
					// and then falls.
					jumpDelta = player.frames.getElapsed() >= half ? -JUMP_SPEED
							: JUMP_SPEED;
					verticalSpeed += jumpDelta;
				}
				if (tricks[currentAction].obstacleType != 3)
					distance += 5;
				else
					distance += speed;
			} else {
				distance += speed;
			}
			// Obstacle checks are skipped while a trick (1) or a tumble (2) plays.
			if (phase != 1 && phase != 2) {
				Sprite obstacle = obstacles[0];
				// gap is obstacle x minus distance. At level 1, an obstacle at 510 starts the hint
				// at distance 40 (gap 470), gets its trick at gap 320, and is performed at gap 80
				// if all keys were entered.
				if (obstacle.getX() - distance <= maxGap - level * 10
						&& obstacle.getX() - distance > player.frames
								.getWidth()
								* 2 / 3) {
					if (obstacle.getX() - distance <= SCREEN_RANGE) {
						if (obstacle.getX() - distance <= NEAR_RANGE) {
							if (keySequence != null
									&& keyIndex == keySequence.length
									&& phase == 3) {
								setAction(pendingTrick);
								phase = 1;
							} else if (phase == 3) {
								phase = 0;
							}
						} else if (phase != 3) {
							keyIndex = -1;
							int range = trickRange();
							int end = range >> 8;
							int start = range & 255;
							int trick = RandomUtil.nextInRange(start, end);
							pendingTrick = trick;
							// Walks forward from the random pick, wrapping to start, to the first
							// trick for this obstacle's layer; the three tricks cover the three
							// types, so one is found.
							if (tricks[trick].obstacleType != obstacle.layer) {
								do {
									trick++;
									if (trick > end)
										trick = start;
								} while (tricks[trick].obstacleType != obstacle.layer);
								pendingTrick = trick;
							}
							keyIndex = 0;
							if (pendingTrick >= 0) {
								keySequence = tricks[pendingTrick].keys;
								// Swaps the first key with the one at the position
								// RandomUtil.nextInRange(1, length) gives. This reorders the
								// Trick's own keys array, so the change carries into later picks.
								int other = RandomUtil.nextInRange(1,
										keySequence.length);
								byte tmp = keySequence[other];
								keySequence[other] = keySequence[0];
								keySequence[0] = tmp;
							} else {
								keySequence = null;
							}
							phase = 3;
						}
					} else if (phase != 4) {
						phase = 4;
						hintTimer = 5;
					}
				} else if (obstacle.getX() <= player.frames.getWidth()
						+ distance
						&& distance < obstacle.getX()) {
					setAction(ACTION_TUMBLE);
					DeviceControl.startVibra(61, 5110L);
					phase = 2;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println(e + " status= " + phase + " stunt=" + obstacles[0].getX() + " x="
					+ distance + " start dis" + SCREEN_RANGE);
			e.printStackTrace();
		}
	}

	/**
	 * Makes a random other obstacle, whose layer has a trick in range, the active one in slot 0.
	 * It is placed (27 / (8 + level + slot) + 6) * 85 past the old one; level 1 with slot = 1
	 * gives 8 * 85 = 680, shrinking to 510 at high levels.
	 */
	private void recycleObstacle() {
		int i = trickRange();
		int end = i >> 8;
		int start = i & 0xff;
		int slot = RandomUtil.nextInRange(1, obstacles.length);
		do {
			// Finds a trick in range for the candidate slot's layer. If there is none, it tries
			// the previous slot, wrapping past 0 to the last, so slot 0 is never picked.
			for (i = start; i <= end && obstacles[slot].layer != tricks[i].obstacleType; i++)
				;
			if (i > end) {
				slot--;
				if (slot == 0)
					slot = obstacles.length - 1;
			} else {
				obstacles[0].setVisible(false);
				obstacles[slot].setVisible(true);
				obstacles[slot].setX(obstacles[0].getX()
						+ (27 / (8 + level + slot) + 6) * 85);
				Obstacle obstacle = obstacles[0];
				obstacles[0] = obstacles[slot];
				obstacles[slot] = obstacle;
				// The retired obstacle gets its ground y back, because drawScene shifts the active
				// one during jumps.
				obstacle.setY(CAR_Y - obstacle.getHeight());
				return;
			}
		} while (true);
	}

	/**
	 * Game loop thread, started by each startGame and ended when stopped is set; while paused it
	 * skips both the update and the sleep.
	 */
	public void run() {
		try {
			do {
				if (stopped)
					break;
				if (!paused) {
					updateGame();
					if (state != STATE_PLAYING && --timeLeft <= 0) {
						// The level length in seconds comes from the old level. At level 1 it is
						// 40 s, with a target of 40 * 3 / 2 * 1 + 30 * 0 = 60; level 2 needs 60 +
						// 30 = 90. Meeting the target resets bonus and gives 40 * 25 - 1 = 999
						// ticks.
						timeLeft = (level - 1) / 3 * 20 + 40;
						if (bonus < timeLeft * 3 / 2 * ((level + 2) / 3)
								+ (20 + (level + 2) / 3 * 10)
								* ((level - 1) % 3)) {
							playSound(loseSound);
							state = STATE_GAME_OVER;
							repaint();
							stopped = true;
						} else {
							bonus = 0;
							level++;
							timeLeft *= TICKS_PER_SECOND;
							timeLeft--;
						}
					}
					if (!stopped)
						Thread.sleep(40L);
				}
			} while (true);
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
	}

	/**
	 * Reads the resource twice: once to count its bytes, then into an array of that exact size
	 * with readFully. Returns null on IOException.
	 */
	private byte[] readResource(String resource) {
		byte chunk[] = new byte[1024];
		try {
			InputStream stream = getClass().getResourceAsStream(resource);
			int length = 0;
			int count;
			do {
				count = stream.read(chunk);
				if (count > 0)
					length += count;
			} while (count > 0);
			stream.close();
			stream = getClass().getResourceAsStream(resource);
			byte data[] = new byte[length];
			new DataInputStream(stream).readFully(data);
			stream.close();
			return data;
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

	private void loadSound() {
		sound = new Sound(0, 1L);
		loseSound = readResource("/res/Lose.wav");
	}

	private void playSound(byte data[]) {
		if (!soundOn)
			return;
		try {
			// The one shared Sound is re-initialised with the given data before each play.
			sound.init(data, 5);
			sound.play(PLAY_ONCE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on InitThread: loads in steps, bumping introOffset by 10 and repainting after each step
	 * for the loading dots, then shows the title. An exception leaves state at STATE_LOADING.
	 */
	public void initGame() {
		try {
			loadSound();
			screenWidth = getWidth();
			hudY = getHeight() - BAR_HEIGHT;
			// The off-screen buffer covers the screen above the HUD bar.
			buffer = Image.createImage(screenWidth, hudY);
			bufferGraphics = buffer.getGraphics();
			repaint();
			introOffset += 10;
			background = ImageSet.fromImage("/res/img/sence.png", 0, 0);
			backgroundWidth = background.getWidth();
			backgroundHeight = background.getHeight();
			// Start positions 510, 1190 and 1870 are 680 apart; only slot 0 starts visible and
			// active.
			obstacles = new Obstacle[3];
			obstacles[0] = new Obstacle("/res/img/trush.png",
					OBSTACLE_TRASH, 510, CAR_Y);
			obstacles[1] = new Obstacle("/res/img/sewer.png",
					OBSTACLE_SEWER, 1190, CAR_Y);
			obstacles[2] = new Obstacle("/res/img/car.png", OBSTACLE_CAR,
					1870, CAR_Y);
			obstacles[0].order = 5;
			spriteManager.add(obstacles[0]);
			obstacles[0].setVisible(true);
			for (int i = 1; i < obstacles.length; i++) {
				obstacles[i].order = 5;
				obstacles[i].setVisible(false);
				spriteManager.add(obstacles[i]);
			}

			repaint();
			introOffset += 10;
			// Key strings use the letters that keyPressed produces; each trick clears one obstacle
			// type.
			tricks = new Trick[TYPE_COUNT];
			tricks[0] = new Trick("/res/ani/ban360.ani", "ULRU".getBytes(),
					OBSTACLE_TRASH, 2);
			tricks[1] = new Trick("/res/ani/rotate720.ani", "URLRU".getBytes(),
					OBSTACLE_CAR, 3);
			tricks[2] = new Trick("/res/ani/jump.ani", "DUL".getBytes(),
					OBSTACLE_SEWER, 3);
			repaint();
			introOffset += 10;
			blinkAnim = Animation.loadFromResource("/res/ani/blink.ani");
			slideAnim = Animation.loadFromResource("/res/ani/slide.ani");
			accelAnim = Animation.loadFromResource("/res/ani/accelerate.ani");
			tumbleAnim = Animation.loadFromResource("/res/ani/tumble.ani");
			repaint();
			introOffset += 10;
			// The player has no frames until startGame calls setAction.
			player = new FrameSprite(null, 30, GROUND_Y);
			player.order = 1;
			player.setVisible(true);
			spriteManager.add(player);
			keyHint = ImageSet.loadResource("/res/ani/keyhint.ani");
			state = STATE_TITLE;
			introOffset = 0;
			System.gc();
			repaint();
		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println("Exception:" + exception);
		}
	}

	/**
	 * Maps keys to the letters U, L, R and D. Any other key leaves code 0, which counts as wrong
	 * during input, including '5'.
	 */
	protected void keyPressed(int keyCode) {
		if (state == -1)
			return;
		// && binds tighter than ||. Any key restarts after game over, and on the title every code
		// above -6, including #, starts a game, leaving -6 and -7 for the branch below.
		if (state == STATE_GAME_OVER || state == STATE_TITLE && keyCode > -6) {
			startGame();
			return;
		}
		int code = 0;
		switch (keyCode) {
		case -1:
		case KEY_NUM2:
			code = 'U';
			break;

		case -3:
		case KEY_NUM4:
			code = 'L';
			break;

		case -5:
		case 32:
		case KEY_NUM5:
			// The first '5' press switches to STATE_RUNNING: the hint disappears and the level
			// timer begins.
			if (state == STATE_PLAYING)
				state = STATE_RUNNING;
			accelerate();
			break;

		case -4:
		case KEY_NUM6:
			code = 'R';
			break;

		case -2:
		case KEY_NUM8:
			code = 'D';
			break;

		case -7:
		case -6:
		case KEY_POUND:
			if (state == STATE_TITLE) {
				// -6 on the title starts the credits, and the restart thread waits for them to end
				// before ending the MIDlet.
				if (keyCode == -6) {
					Skater.restartGame();
					stopped = true;
					state = -1;
					introOffset = 0;
					level = 0;
					repaint();
					break;
				}
				soundOn = !soundOn;
			}
			// During play these keys toggle pause; -6 while paused instead ends the loop thread
			// and returns to the title.
			if (!paused || keyCode != -6) {
				paused = !paused;
				repaint();
				return;
			} else {
				stopped = true;
				state = STATE_TITLE;
				repaint();
			}
			break;

		default:
			break;
		}
		// Only while a sequence is shown: a matching key advances keyIndex, and any other key
		// restarts from the first key and plays wrongKeySound.
		if (phase == 3 && keyIndex < keySequence.length)
			if (code == keySequence[keyIndex]) {
				keyIndex++;
			} else {
				keyIndex = 0;
				playSound(wrongKeySound);
			}
	}

	/**
	 * Resets the run, puts obstacle 0 back 510 ahead at ground level, and starts a new loop
	 * thread; level 1 gets 40 * 25 - 1 = 999 ticks.
	 */
	public void startGame() {
		maxGap = 480;
		phase = 0;
		score = 0;
		distance = 0;
		verticalSpeed = 0;
		speed = 0;
		jumpDelta = 0;
		keySequence = null;
		keyIndex = 0;
		frameDelay = 1;
		setAction(ACTION_BLINK);
		level = 1;
		timeLeft = (level / 3 * 20 + 40) * TICKS_PER_SECOND - 1;
		state = STATE_PLAYING;
		obstacles[0].setX(distance + 510);
		obstacles[0].setVisible(true);
		obstacles[0].setY(CAR_Y - obstacles[0].getHeight());
		stopped = false;
		paused = false;
		new Thread(this).start();
	}

	/**
	 * Swaps the player's animation and adjusts speed, which ends clamped to 0..6.
	 */
	private void setAction(int newAction) {
		if (player != null)
			player.setVisible(false);
		if (newAction >= 0) {
			player.frames = tricks[newAction].animation;
		} else
			switch (newAction) {
			case ACTION_BLINK:
				player.frames = blinkAnim;
				speed = 0;
				jumpDelta = 0;
				verticalSpeed = 0;
				break;

			case ACTION_SLIDE:
				// currentAction still holds the old action here, so finishing a trick lowers a
				// speed of 5 or 6 by one.
				if (currentAction >= 0) {
					if (speed > 4)
						speed--;
				}
				player.frames = slideAnim;
				jumpDelta = 0;
				verticalSpeed = 0;
				break;

			case ACTION_ACCELERATE:
				player.frames = accelAnim;
				// Accelerating from standstill jumps to 4, and each later press adds 1, up to 6.
				if (speed > 0)
					speed++;
				else
					speed = 4;
				jumpDelta = 0;
				verticalSpeed = 0;
				break;

			case ACTION_TUMBLE:
				player.frames = tumbleAnim;
				speed = 0;
				jumpDelta = 0;
				verticalSpeed = 0;
				break;

			default:
				break;
			}
		player.frames.reset();
		player.setVisible(true);
		currentAction = newAction;
		if (speed < 0)
			speed = 0;
		if (speed > 6)
			speed = 6;
	}

	/**
	 * Works only from blink or slide; a press during acceleration changes nothing.
	 */
	private void accelerate() {
		if (currentAction == ACTION_BLINK || currentAction == ACTION_SLIDE
				|| currentAction == ACTION_ACCELERATE)
			if (currentAction != ACTION_ACCELERATE)
				setAction(ACTION_ACCELERATE);
	}

	/**
	 * Renders one frame into the off-screen buffer and asks for a repaint.
	 */
	private void drawScene() {
		try {
			// The background scrolls at half the distance and wraps; when less than a screen of it
			// remains, a second copy is drawn at its right edge.
			int x = (distance / 2) % backgroundWidth;
			// The background bottom sits on the HUD top, and a jump height of 12 lowers it by 8
			// pixels.
			int y = -(backgroundHeight - hudY - 2 * verticalSpeed / 3);
			if (backgroundWidth - x < screenWidth) {
				background.draw(bufferGraphics, backgroundWidth - x, y);
			}
			background.draw(bufferGraphics, -x, y);

			Sprite obstacle = obstacles[0];
			// The obstacle follows jumpDelta while in the air, so the scene sinks and rises around
			// the fixed player.
			if (verticalSpeed > 0)
				obstacle.setPosition(obstacle.getX(), obstacle.getY()
						+ jumpDelta);
			player.setPosition(distance, player.getY());
			// With hintTimer restarting at 5, frame 0 shows on five ticks and then hides on five.
			if (phase == 4) {
				hintTimer--;
				if (hintTimer >= 0) {
					keyHint.setIndex(0);
					for (int i = 0; i < 5; i++)
						keyHint.draw(bufferGraphics,
								34 + i * keyHint.getWidth(), 0);

				}
				if (hintTimer <= -5)
					hintTimer = 5;
			} else if (phase == 3) {
				// Entered keys use frames 5 + index and pending keys use 1 + index; unused slots
				// of the five use frame 0.
				int i;
				for (i = 0; i < keyIndex; i++) {
					keyHint.setIndex(5 + keyToIndex(keySequence[i]));
					keyHint.draw(bufferGraphics, 34 + i
							* keyHint.getWidth(), 0);
				}
				for (; i < 5; i++) {
					keyHint.setIndex(i >= keySequence.length ? 0
							: 1 + keyToIndex(keySequence[i]));
					keyHint.draw(bufferGraphics, 34 + i
							* keyHint.getWidth(), 0);
				}

			}
			// The offset 30 - distance puts the player, whose x is distance, at screen x 30.
			spriteManager.draw(bufferGraphics, 30 - distance, 0);
			repaint();
		} catch (Exception exception) {
			System.out.println("Exception:" + exception.getMessage());
		}
	}

	/**
	 * Gives a key letter's offset into the hint frames, or -1 for anything else.
	 */
	private int keyToIndex(byte key) {
		switch (key) {
		case 'L':
			return 0;

		case 'U':
			return 1;

		case 'R':
			return 2;

		case 'D':
			return 3;
		}
		return -1;
	}
}
