import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {

	// GameMIDlet object.
	GameMIDlet midlet;

	// The screen that is shown.
	ServerMenu serverMenu;

	// Screen buffer, drawn each frame and shown after.
	Image buffer;
	Graphics graphics;
	int centerX;
	int centerY;

	// Art.
	Image[] uiImages;
	Image[] sprites;
	Image dialogImage;

	// The game's record.
	int[] prices;
	int[] scores;
	String playerName;
	String defaultName;
	int target2;

	// Counters.
	int loadingFrame;
	int counter;
	int numberWidth;
	Object cachedResource;

	// Sound.
	Player player;

	// Loop flag.
	boolean running;

	/**
	 * Constructor.
	 * @param midlet The GameMIDlet object.
	 */
	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;

		setFullScreenMode(true);
		// Full-screen mode is set first, so the buffer and the centre take the full-screen size.
		buffer = Image.createImage(getWidth(), getHeight());
		graphics = buffer.getGraphics();
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;

		uiImages = new Image[11];
		sprites = new Image[8];

		// One missing image ends the loading: it and the images after it stay null, and the error
		// is only printed.
		try {
			for (int i = 0; i < 11; i++) {
				uiImages[i] = Image.createImage("/ui" + i + ".png");
			}
			// Only sprites 6 and 7 are loaded; 0 to 5 stay null.
			sprites[6] = Image.createImage("/sprite6.png");
			sprites[7] = Image.createImage("/sprite7.png");
			dialogImage = Image.createImage("/dialog.png");
		} catch (IOException e) {
			System.out.println(e);
		}

		// A new game's record.
		prices = new int[3];
		scores = new int[6];
		playerName = "";
		defaultName = "";
		target2 = 0;

		serverMenu = new ServerMenu(this);
		serverMenu.initScreen();
		running = true;
	}

	/**
	 * Runs the frame loop, about ten frames a second.
	 */
	public void run() {
		while (running) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			serverMenu.drawFrame();
			repaint();
			// serviceRepaints returns after paint has run, so the next frame is not drawn into the
			// buffer while it is being shown.
			serviceRepaints();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Shows the screen buffer.
	 * @param g The screen's graphics.
	 */
	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, 20);
	}

	/**
	 * Hands a key to the screen.
	 * @param keyCode The key code.
	 */
	protected void keyPressed(int keyCode) {
		serverMenu.handleKey(keyCode);
	}

	/**
	 * Draws the waiting screen and counts its frames.
	 */
	public void drawLoadingScreen() {
		loadingFrame++;
		drawFrame(dialogImage, 60, 20, centerY, 0xffffff, true);
		graphics.setColor(0x000000);
		// loadingFrame % 4 gives 0 to 3 dots, so frame 6 shows "Loading..".
		graphics.drawString("Loading" + "...".substring(0, loadingFrame % 4),
			centerX - 30, centerY - 7, 20);
	}

	/**
	 * Moves the game to a screen. The server menu is the only screen, so
	 * leaving it ends the MIDlet.
	 * @param command The screen.
	 */
	public void sendCommand(byte command) {
		// The command is ignored. destroyApp stops the frame loop before the MIDlet reports itself
		// destroyed.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Draws the w x h part of an image from (sx, sy) at (x, y), by clipping.
	 */
	public void drawImageClipped(int x, int y, Image img, int sx, int sy, int w, int h) {
		graphics.setClip(x, y, w, h);
		graphics.drawImage(img, x - sx, y - sy, 20);
		// The clip is reset to the whole screen, not to any clip set before.
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Draws the w x h part of an image from (sx, sy) at (x, y) with the anchor.
	 */
	public void drawAnchored(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
		g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
	}

	/**
	 * Draws a number in w x h digits cut from the digit strip, digit d at d * w.
	 * Align 0 ends the number at x, 1 starts it at x. Leaves the width drawn in
	 * numberWidth.
	 */
	public void drawNumberAligned(Image digits, int value, int x, int y, int w, int h, int align) {
		String text = String.valueOf(value);

		// For example, 305 with w = 8 is 24 wide, and align 0 moves x left by 24.
		numberWidth = text.length() * w;
		if (align == 0) {
			x -= numberWidth;
		}

		for (int i = 0; i < text.length(); i++) {
			drawImageClipped(x + i * w, y, digits, (text.charAt(i) - '0') * w, 0, w, h);
		}
	}

	/**
	 * Draws a box of 2 * halfWidth x 2 * halfHeight centred at (centerX, y),
	 * edged with the image, first filled with the colour when fill is true.
	 */
	public void drawFrame(Image img, int halfWidth, int halfHeight, int y, int colour, boolean fill) {
		int left = centerX - halfWidth;
		int top = y - halfHeight;
		int i;

		if (fill) {
			graphics.setColor(colour);
			graphics.fillRect(left, top, halfWidth * 2, halfHeight * 2);
		}

		// Tiles may run past the box when its size is not a multiple of the image's.
		for (i = 0; i < halfWidth * 2; i += img.getWidth()) {
			graphics.drawImage(img, left + i, top, 20);
			// 36 is BOTTOM | LEFT, so this row ends at the box's bottom edge.
			graphics.drawImage(img, left + i, y + halfHeight, 36);
		}

		for (i = 0; i < halfHeight * 2; i += img.getHeight()) {
			graphics.drawImage(img, left, top + i, 20);
			// 24 is TOP | RIGHT, so this column ends at the box's right edge.
			graphics.drawImage(img, centerX + halfWidth, top + i, 24);
		}
	}

	/**
	 * Plays the jar's sound /name.mid.
	 * @param name The sound's name.
	 * @param loop Whether it loops.
	 */
	public void playTrack(String name, boolean loop) {
		try {
			if (player != null) {
				// Closing the last player first keeps one track playing at a time.
				player.close();
			}
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Exception e) {
			System.out.println(e);
		}
	}
}
