/*
 * Drives a networked ranking and results screen. It builds a request packet from the player's
 * number, name and scores, opens a socket, writes the packet and starts itself as a reader thread
 * that waits for one framed reply. A text reply (code 31) is split into fixed-width lines and
 * paged in mode 0. Replies 32 to 44 fill the rank, amount, level and text arrays and switch to
 * mode 4, where command picks between a 4-by-3 category grid and six-row lists. Each handled reply
 * closes the connection, and drawFrame and handleKey read the connected and closed flags to show a
 * loading screen, count a timeout or ignore keys while a request is in flight. initScreen must run
 * first, since it fills every field the first request reads.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Runnable so that the same object serves as the socket reader thread started by connectAndSend;
 * that thread and the drawing and key code read and write the same fields.
 */
public class ServerMenu implements Runnable {

	// GameCanvas object.
	GameCanvas game;

	// Connection.
	StreamConnection connection;
	/**
	 * Opened from connection by connectAndSend; run reads replies from input, and closeConnection
	 * closes both streams.
	 */
	DataInputStream input;
	DataOutputStream output;

	// State flags.
	boolean connected;
	/**
	 * closed is set to true by closeConnection and never reset in this class, so it is false only
	 * until the first reply or abort. While it is false, drawFrame shows only the loading screen
	 * and handleKey accepts only the -7 key. connected, just above, is true from a successful
	 * socket open until closeConnection, and it keeps run looping.
	 */
	boolean closed;
	int state;
	/**
	 * Index 0 to 11 of the highlighted grid cell or the list being shown. Request code 13 +
	 * selected fetches that list, and menuLabels[1 + selected] titles it.
	 */
	int selected;
	/**
	 * Animation counter. It cycles 0 to 3 in the paged text and grid screens and 0 to 30 in the
	 * list screens, where values below 15 show names and the rest show alternateTexts.
	 */
	int frame;
	String tag;
	/**
	 * Only 0 (paged text from reply 31) and 4 (grid or list, chosen by command) are assigned, and
	 * only these two are handled by drawFrame and handleKey.
	 */
	int mode;

	// Mode constants.
	final int valueZero = 0;
	final int valueOne = 1;
	final int valueTwo = 2;
	final int valueThree = 3;
	final int valueFour = 4;

	// Command value.
	int command;

	// String arrays.
	String[] actionLabels;
	/**
	 * Index 0 titles the paged text screen. Indexes 1 to 12 title both the grid cells and the list
	 * screens, so reply code command maps to menuLabels[command - 32].
	 */
	String[] menuLabels;
	/**
	 * Text reply split by setText into chunks of lineLength characters; lineCount is their number
	 * and maxPage the last zero-based page of linesPerPage lines.
	 */
	String[] lines;
	int lineCount;
	int maxPage;
	/**
	 * Zero-based page shown in mode 0; the page keys wrap it between 0 and maxPage.
	 */
	int page;

	// Layout constants.
	final int lineLength = 15;
	final int linesPerPage = 7;

	// Data fields.
	String phoneNumber;
	String playerName;
	String extraText;
	/**
	 * Seven ints sent in request 11, filled by initScreen: the sum of three prices followed by six
	 * scores.
	 */
	int[] stats;
	/**
	 * First number of each row. Reply 32 fills all 12 for the grid cells, while list replies fill
	 * only the first six.
	 */
	int[] ranks;
	int[] nameLengths;
	int[] descLengths;
	int[] extraLengths;
	/**
	 * Raw per-row text bytes copied out of a list reply before conversion to names, descriptions
	 * and alternateTexts; each reply reallocates them from the decoded lengths.
	 */
	byte[][] nameBytes;
	byte[][] descBytes;
	byte[][] extraBytes;
	/**
	 * Four x anchors per list row, relative to the screen centre: rank and level icon,
	 * description, amount, and the right edge of the name text.
	 */
	int[] columnX;
	/**
	 * Entries 0 and 1 are the number line and text line for rows 0 to 2. Entries 2 and 3 are the
	 * same lines for rows 3 to 5, 4 pixels lower to match the second group of row backgrounds.
	 */
	int[] rowY;
	int[] amounts;
	/**
	 * One signed byte per row from the reply; drawRow divides it by 10 to pick a level icon.
	 */
	int[] levels;
	/**
	 * These three arrays are allocated once in the constructor and refilled in place, so a reply
	 * that does not refill one of them leaves the previous reply's text in it.
	 */
	String[] names;
	String[] descriptions;
	String[] alternateTexts;

	/**
	 * Constructor.
	 * @param game The GameCanvas object.
	 */
	public ServerMenu(GameCanvas game) {
		// Only the three six-slot text arrays are made here; everything else is built by
		// initScreen or by each reply.
		names = new String[6];
		descriptions = new String[6];
		alternateTexts = new String[6];

		this.game = game;
	}

	/**
	 * Builds the phone number from system properties.
	 * Handles different carriers and formats.
	 * @return The formatted phone number.
	 */
	public String buildPhoneNumber() {
		// Reads the carrier name from a platform property. For one vendor and model pair the
		// number comes from the MIN property instead, with no carrier prefix added.
		String carrier = System.getProperty("m.CARRIER");
		String number = null;

		if (System.getProperty("m.VENDER").equals("LG") &&
				System.getProperty("m.MODEL").equals("56")) {

			String min = System.getProperty("MIN");

			// A MIN starting with '0' has its first three characters dropped, otherwise its first
			// two; for example "12345678901" becomes "345678901".
			if (min.charAt(0) == '0') {
				number = min.substring(3);
			} else {
				number = min.substring(2);
			}
		} else {
			String min = System.getProperty("m.MIN");

			// Each recognised carrier name maps to a three-digit prefix put in front of m.MIN; an
			// unrecognised name leaves number null.
			if (carrier.equals("SKT")) {
				number = new StringBuffer().append("011").append(min).toString();
			} else if (carrier.equals("STI")) {
				number = new StringBuffer().append("017").append(min).toString();
			} else if (carrier.equals("KTF")) {
				number = new StringBuffer().append("016").append(min).toString();
			} else if (carrier.equals("HSP")) {
				number = new StringBuffer().append("018").append(min).toString();
			} else if (carrier.equals("LGT")) {
				number = new StringBuffer().append("019").append(min).toString();
			} else if (carrier.equals("010")) {
				number = new StringBuffer().append("010").append(min).toString();
			} else {
				number = null;
			}

			// Keeps only the last ten characters. A three-digit prefix plus an eight-digit MIN
			// gives eleven characters, so the prefix's leading '0' is dropped.
			if (number.length() > 10) {
				number = number.substring(number.length() - 10);
			}
		}

		return number;
	}

	/**
	 * Initializes the screen data.
	 */
	public void initScreen() {
		// stats[0] is the sum of the first three prices, and stats[1] to stats[6] copy the first
		// six scores; all seven go into request 11 as 4-byte ints.
		stats = new int[7];
		stats[0] = game.prices[0] + game.prices[1] + game.prices[2];
		stats[1] = game.scores[0];
		stats[2] = game.scores[1];
		stats[3] = game.scores[2];
		stats[4] = game.scores[3];
		stats[5] = game.scores[4];
		stats[6] = game.scores[5];

		// The phone, name and extra text must be set before sendRequest(11) below, which encodes
		// all three as bytes.
		phoneNumber = buildPhoneNumber();
		playerName = game.playerName;
		extraText = game.defaultName;

		actionLabels = new String[] {
			"1.\u73d0\u6b27\u6bbf\u5e9f",
			"2.ITEM\u5907\u6d9d"
		};

		menuLabels = new String[] {
			"\u508d\u7624\u8364\u4eb2",
			"1.\u5088\u60eb\u73d0\u6b27",
			"2.\u5088\u60eb\u52aa\u53cd\u73d0\u6b27",
			"3.\u52aa\u53cd\u90f4\u4ffa\u7262\u73d0\u6b27",
			"4.\u5088\u60eb\u7262\u6241\u6863",
			"5.\u5088\u60eb\u52aa\u53cd\u7262\u6241\u6863",
			"6.\u52aa\u53cd\u90f4\u4ffa\u7262\u7262\u6241\u6863",
			"7.\u6863\u5088\u62dc\u9887\u7a7a",
			"8.\u68f1\u9152\u627c\u561b\u561b\u635e",
			"9.\u516c\u4fa5\u8304\u6863\u5088",
			"10.\u9986\u764c\u4fc3\u6a21\u5907\u5177",
			"11.\u53fc\u539a\u53fc\u539a\u9493",
			"12.\u9152\u7a8d\u5f0a\u72af\u5907\u5531"
		};

		// Column and row anchors are offsets from the screen centre, so the list layout follows
		// the canvas size.
		columnX = new int[4];
		columnX[0] = game.centerX - 77;
		columnX[1] = game.centerX - 50;
		columnX[2] = game.centerX + 67;
		columnX[3] = game.centerX + 77;

		rowY = new int[4];
		rowY[0] = game.centerY - 84;
		rowY[1] = game.centerY - 72;
		rowY[2] = game.centerY - 80;
		rowY[3] = game.centerY - 68;

		// Starts on the text screen with the first grid cell highlighted.
		state = 0;
		selected = 0;
		mode = 0;

		// Sends the first request. run handles the reply: code 31 gives the paged text, and 32 to
		// 44 give the grid or the lists.
		sendRequest((byte) 11);
	}

	/**
	 * Draws one frame.
	 */
	public void drawFrame() {
		// While closed is false, no reply has been handled yet, so only the loading screen is
		// drawn. Once game.loadingFrame passes 100, the wait is abandoned, the connection is
		// closed and game command 14 is sent.
		if (!closed) {
			game.drawLoadingScreen();

			if (game.loadingFrame > 100) {
				closeConnection();
				game.loadingFrame = 0;
				game.counter = 0;

				game.sendCommand((byte) 14);
			}
		} else {
			// Closed path.
			if (connected) {
				// After the first reply, later requests keep the current screen visible. This
				// branch counts loadingFrame itself while connected and gives up after 101 frames,
				// in the same way as the loading screen.
				game.loadingFrame++;
				if (game.loadingFrame > 100) {
					closeConnection();
					game.loadingFrame = 0;
					game.counter = 0;

					game.sendCommand((byte) 14);
				}
			}

			// Drawing continues while a request is in flight, using the data from the last handled
			// reply.
			switch (mode) {
			case 0:
				// List/browse mode.
				if (frame % 4 < 2) {
					// The two arrow sprites alternate every two frames between an outer position
					// and one 2 pixels inward, giving a four-frame bounce.
					game.drawImageClipped(game.centerX - 78, game.centerY - 117,
						game.uiImages[5], 0, 0, 14, 20);
					game.drawImageClipped(game.centerX + 63, game.centerY - 117,
						game.uiImages[5], 14, 0, 14, 20);
				} else {
					game.drawImageClipped(game.centerX - 76, game.centerY - 117,
						game.uiImages[5], 0, 0, 14, 20);
					game.drawImageClipped(game.centerX + 61, game.centerY - 117,
						game.uiImages[5], 14, 0, 14, 20);
				}

				// Draw title banner.
				game.drawImageClipped(game.centerX - 60, game.centerY - 120,
					game.uiImages[0], 0, 0, 10, 26);

				// The banner is a 10-pixel left cap at -60, ten 10-pixel middle tiles from -50 to
				// +40 and a right cap at +50, 120 pixels wide around the centre.
				int i = 0;
				while (i < 10) {
					game.drawImageClipped(game.centerX - 50 + i * 10, game.centerY - 120,
						game.uiImages[0], 11, 0, 10, 26);
					i++;
				}

				game.drawImageClipped(game.centerX + 50, game.centerY - 120,
					game.uiImages[0], 22, 0, 10, 26);

				// Anchor 17 is HCENTER|TOP, so the title is centred inside the banner.
				game.graphics.setColor(0xdbff00);
				game.graphics.drawString(menuLabels[0],
					game.centerX, game.centerY - 114, 17);

				game.drawFrame(game.dialogImage, 85, 96, game.centerY + 10, 0xffffff, true);
				game.graphics.setColor(0x000000);

				// Draw page entries.
				i = 0;
				while (i < linesPerPage) {
					if (i + page * linesPerPage < lineCount) {
						game.graphics.drawString(lines[i + page * linesPerPage],
							game.centerX - 75, game.centerY - 60 + i * 15, 36);
					}
					i++;
				}

				// Pages are shown one-based, so page 0 with maxPage 2 reads "[1/3]". Anchor 33 is
				// HCENTER|BOTTOM.
				game.graphics.drawString(
					new StringBuffer().append("[").append(page + 1).append("/")
						.append(maxPage + 1).append("]").toString(),
					game.centerX, game.centerY + 90, 33);

				// An arrow appears only where another page exists in that direction, and it drifts
				// outward by frame pixels, 0 to 3.
				if (page > 0) {
					game.graphics.drawString("<<",
						game.centerX - (75 + frame), game.centerY + 100, 33);
				}

				if (page < maxPage) {
					game.graphics.drawString(">>",
						game.centerX + (75 + frame), game.centerY + 100, 33);
				}

				// frame wraps at 3 here, while the list screens let it run to 30 instead.
				frame++;
				if (frame > 3) {
					frame = 0;
				}
				break;

			case 4:
				// Action detail mode.
				if (frame % 4 < 2) {
					game.drawImageClipped(game.centerX - 78, game.centerY - 117,
						game.uiImages[5], 0, 0, 14, 20);
					game.drawImageClipped(game.centerX + 63, game.centerY - 117,
						game.uiImages[5], 14, 0, 14, 20);
				} else {
					game.drawImageClipped(game.centerX - 76, game.centerY - 117,
						game.uiImages[5], 0, 0, 14, 20);
					game.drawImageClipped(game.centerX + 61, game.centerY - 117,
						game.uiImages[5], 14, 0, 14, 20);
				}

				// Draw title banner.
				game.drawImageClipped(game.centerX - 60, game.centerY - 120,
					game.uiImages[0], 0, 0, 10, 26);

				i = 0;
				while (i < 10) {
					game.drawImageClipped(game.centerX - 50 + i * 10, game.centerY - 120,
						game.uiImages[0], 11, 0, 10, 26);
					i++;
				}

				game.drawImageClipped(game.centerX + 50, game.centerY - 120,
					game.uiImages[0], 22, 0, 10, 26);

				// A positive target2 draws a badge at the top left, using a 12-pixel-tall strip of
				// sprites[7] chosen by target2; for example, target2 2 takes the strip at y 12.
				if (game.target2 > 0) {
					game.graphics.drawImage(game.sprites[6], 0, 0, 20);
					game.drawAnchored(game.graphics, game.sprites[7],
						8, 12, 0, (game.target2 - 1) * 12, 18, 12, 20);
				}

				// command holds the last handled reply code: 32 draws the category grid, and 33 to
				// 44 draw a six-row list.
				switch (command) {
				case 32:
					game.graphics.setColor(0xdbff00);
					// The title follows the highlighted cell, so selected 0 shows menuLabels[1].
					game.graphics.drawString(menuLabels[1 + selected],
						game.centerX, game.centerY - 114, 17);

					game.drawFrame(game.dialogImage, 85, 96, game.centerY + 10, 0xffffff, false);
					game.graphics.drawImage(game.uiImages[8], game.centerX, game.centerY - 62, 17);

					// Twelve cells in four columns 39 pixels apart and three rows 43 pixels apart.
					// Cell i sits at column i % 4 and row i / 4, so cell 6 is column 2, row 1.
					i = 0;
					while (i < 12) {
						game.drawImageClipped(game.centerX - 71 + i % 4 * 39,
							game.centerY - 32 + i / 4 * 43, game.uiImages[6],
							i % 4 * 24, -(i / 4) * 24, 24, 24);
						i++;
					}

					// The cursor over the selected cell is drawn only on frames 0 and 1 of the
					// four-frame cycle, so it blinks.
					if (frame < 2) {
						game.graphics.drawImage(game.uiImages[9],
							game.centerX - 60 + selected % 4 * 39,
							game.centerY - 34 + selected / 4 * 43, 17);
					}

					// Glyphs from uiImages[7] are overlaid at fixed offsets: cells 0 to 4 get one,
					// cell 5 gets a wider one, and cells 1 and 4 get two more.
					i = 0;
					while (i < 12) {
						if (i == 1 || i == 4) {
							game.drawImageClipped(game.centerX - 71 + 14 + i % 4 * 39,
								game.centerY - 32 + 9 + i / 4 * 43, game.uiImages[7],
								0, 0, 9, 13);
							game.drawImageClipped(game.centerX - 71 + 22 + i % 4 * 39,
								game.centerY - 32 + 9 + i / 4 * 43, game.uiImages[7],
								0, 0, 9, 13);
						}

						if (i < 5) {
							game.drawImageClipped(game.centerX - 71 + 18 + i % 4 * 39,
								game.centerY - 32 + 12 + i / 4 * 43, game.uiImages[7],
								0, 0, 9, 13);
						} else if (i == 5) {
							game.drawImageClipped(game.centerX - 71 + 18 + i % 4 * 39,
								game.centerY - 32 + 12 + i / 4 * 43, game.uiImages[7],
								9, 0, 13, 13);
						}
						i++;
					}

					// Shows the ranks value of the selected cell, taken from reply 32's twelve
					// ints.
					game.drawNumberAligned(game.uiImages[1], ranks[selected],
						game.centerX + 23, game.centerY - 59, 6, 10, 0);

					frame++;
					if (frame > 3) {
						frame = 0;
					}
					break;

				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
					game.graphics.setColor(0xdbff00);
					// The title is menuLabels[command - 32], so code 33 uses menuLabels[1] and
					// code 44 uses menuLabels[12].
					game.graphics.drawString(menuLabels[command - 32],
						game.centerX, game.centerY - 114, 17);

					i = 0;
					// Six row backgrounds 36 pixels apart, each made of a left cap, 15 middle
					// tiles and a right cap, 170 pixels wide in all. Rows 3 to 5 sit 4 pixels
					// lower, which leaves a gap between the two groups.
					while (i < 6) {
						if (i < 3) {
							game.drawImageClipped(game.centerX - 85,
								game.centerY - 90 + i * 36, game.uiImages[3], 0, 0, 10, 96);
							int j = 0;
							while (j < 15) {
								game.drawImageClipped(game.centerX - 75 + j * 10,
									game.centerY - 90 + i * 36, game.uiImages[3], 11, 0, 10, 96);
								j++;
							}
							game.drawImageClipped(game.centerX + 75,
								game.centerY - 90 + i * 36, game.uiImages[3], 22, 0, 10, 96);
						} else {
							game.drawImageClipped(game.centerX - 85,
								game.centerY - 86 + i * 36, game.uiImages[3], 0, 0, 10, 96);
							int j = 0;
							while (j < 15) {
								game.drawImageClipped(game.centerX - 75 + j * 10,
									game.centerY - 86 + i * 36, game.uiImages[3], 11, 0, 10, 96);
								j++;
							}
							game.drawImageClipped(game.centerX + 75,
								game.centerY - 86 + i * 36, game.uiImages[3], 22, 0, 10, 96);
						}
						i++;
					}

					// A 150-pixel bar with 6-pixel caps, filled in the title colour, is drawn
					// below the rows.
					game.drawImageClipped(game.centerX - 81, game.centerY + 62,
						game.uiImages[4], 0, 0, 6, 28);
					game.graphics.setColor(0xdbff00);
					game.graphics.fillRect(game.centerX - 75, game.centerY + 62, 150, 28);
					game.drawImageClipped(game.centerX + 75, game.centerY + 62,
						game.uiImages[4], 7, 0, 6, 28);

					game.graphics.setColor(0x000000);

					// Each code chooses what drawRow shows. Codes 34 and 37 drop names and
					// alternate texts and use the fixed level icon. Codes 35 and 38 drop
					// descriptions. Codes 36, 37 and 38 hide the amount tag, and 33 and 39 to 44
					// show everything. Rows 0 to 2 use group 0 and rows 3 to 5 use group 1.
					i = 0;
					while (i < 6) {
						if (command == 33) {
							if (i < 3) {
								drawRow(i, true, true, true, true, false, 0);
							} else {
								drawRow(i, true, true, true, true, false, 1);
							}
						} else if (command == 34) {
							if (i < 3) {
								drawRow(i, false, true, false, false, false, 0);
							} else {
								drawRow(i, false, true, false, false, false, 1);
							}
						} else if (command == 35) {
							if (i < 3) {
								drawRow(i, true, false, true, true, false, 0);
							} else {
								drawRow(i, true, false, true, true, false, 1);
							}
						} else if (command == 36) {
							if (i < 3) {
								drawRow(i, true, true, true, true, true, 0);
							} else {
								drawRow(i, true, true, true, true, true, 1);
							}
						} else if (command == 37) {
							if (i < 3) {
								drawRow(i, false, true, false, false, true, 0);
							} else {
								drawRow(i, false, true, false, false, true, 1);
							}
						} else if (command == 38) {
							if (i < 3) {
								drawRow(i, true, false, true, true, true, 0);
							} else {
								drawRow(i, true, false, true, true, true, 1);
							}
						} else {
							if (i < 3) {
								drawRow(i, true, true, true, true, false, 0);
							} else {
								drawRow(i, true, true, true, true, false, 1);
							}
						}
						i++;
					}

					// Here frame runs from 0 to 30, so that drawRow can switch between names and
					// alternateTexts at 15.
					frame++;
					if (frame > 30) {
						frame = 0;
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * Draws a row of list items.
	 */
	public void drawRow(int index, boolean showNames, boolean showDesc, boolean showAlternate, boolean showLevel, boolean hideTag, int group) {
		// A row is made of a rank, a small icon right after its game.numberWidth, a description, a
		// level icon, an amount with an optional tag, and a right-aligned name or alternate text.
		game.graphics.setColor(0x000000);

		// Group 0 uses rowY[0] and rowY[1] as its number and text lines, and group 1 uses rowY[2]
		// and rowY[3]. Each row sits index * 36 pixels below the first, and the two branches
		// differ only in those rows.
		if (group == 0) {
			game.drawNumberAligned(game.uiImages[1], ranks[index],
				columnX[0], rowY[0] + index * 36, 6, 10, 1);
			game.drawImageClipped(columnX[0] + game.numberWidth, rowY[0] + index * 36,
				game.uiImages[2], 0, 0, 9, 10);

			if (showDesc) {
				game.graphics.drawString(descriptions[index],
					columnX[1], rowY[1] + index * 36, 20);
			}

			// The level icon is the 25-pixel cell at x (levels/10 - 1) * 25, so level 10 gives 0
			// and level 30 gives 50. With showLevel false, the cell at x 75 is used.
			if (showLevel) {
				game.drawImageClipped(columnX[0], rowY[1] + index * 36, game.uiImages[10],
					(-1 + levels[index] / 10) * 25, 0, 25, 12);
			} else {
				game.drawImageClipped(columnX[0], rowY[1] + index * 36, game.uiImages[10],
					75, 0, 25, 12);
			}

			game.drawNumberAligned(game.uiImages[1], amounts[index],
				columnX[2], rowY[0] + index * 36, 6, 10, 0);

			if (!hideTag) {
				game.drawImageClipped(columnX[2] + 2, rowY[0] + index * 36,
					game.uiImages[2], 10, 0, 8, 10);
			}

			// With showAlternate set, names show on frames 0 to 14 (only if showNames is set) and
			// alternateTexts on frames 15 to 30. Anchor 24 is TOP|RIGHT, so the text ends at
			// columnX[3].
			if (showAlternate) {
				if (frame < 15) {
					if (showNames) {
						game.graphics.drawString(names[index],
							columnX[3], rowY[1] + index * 36, 24);
					}
				} else {
					game.graphics.drawString(alternateTexts[index],
						columnX[3], rowY[1] + index * 36, 24);
				}
			} else if (showNames) {
				game.graphics.drawString(names[index],
					columnX[3], rowY[1] + index * 36, 24);
			}
		} else {
			// Same layout as group 0, drawn on the lower rowY pair.
			game.drawNumberAligned(game.uiImages[1], ranks[index],
				columnX[0], rowY[2] + index * 36, 6, 10, 1);
			game.drawImageClipped(columnX[0] + game.numberWidth, rowY[2] + index * 36,
				game.uiImages[2], 0, 0, 9, 10);

			if (showDesc) {
				game.graphics.drawString(descriptions[index],
					columnX[1], rowY[3] + index * 36, 20);
			}

			if (showLevel) {
				game.drawImageClipped(columnX[0], rowY[3] + index * 36, game.uiImages[10],
					(-1 + levels[index] / 10) * 25, 0, 25, 12);
			} else {
				game.drawImageClipped(columnX[0], rowY[3] + index * 36, game.uiImages[10],
					75, 0, 25, 12);
			}

			game.drawNumberAligned(game.uiImages[1], amounts[index],
				columnX[2], rowY[2] + index * 36, 6, 10, 0);

			if (!hideTag) {
				game.drawImageClipped(columnX[2] + 2, rowY[2] + index * 36,
					game.uiImages[2], 10, 0, 8, 10);
			}

			if (showAlternate) {
				if (frame < 15) {
					if (showNames) {
						game.graphics.drawString(names[index],
							columnX[3], rowY[3] + index * 36, 24);
					}
				} else {
					game.graphics.drawString(alternateTexts[index],
						columnX[3], rowY[3] + index * 36, 24);
				}
			} else if (showNames) {
				game.graphics.drawString(names[index],
					columnX[3], rowY[3] + index * 36, 24);
			}
		}
	}

	/**
	 * Handles key input.
	 */
	public int handleKey(int keyCode) {
		// Before the first reply, only the -7 key acts. It abandons the request and returns to the
		// game with command 11 if target2 is positive, otherwise with 14.
		if (!closed) {
			if (keyCode == -7) {
				closeConnection();
				game.loadingFrame = 0;
				game.counter = 0;

				if (game.target2 > 0) {
					game.sendCommand((byte) 11);
				} else {
					game.sendCommand((byte) 14);
				}

				game.playTrack("clrkey", false);
			}
		} else if (!connected) {
			switch (mode) {
			case 0:
				switch (keyCode) {
				// 53 is the key code of '5'. It and -5 fetch the category grid with request 12,
				// starting at cell 0.
				case 53:
				case -5:
					game.loadingFrame = 0;
					selected = 0;
					sendRequest((byte) 12);
					game.playTrack("okkey", false);
					return 0;

				// Paging wraps: the next page after maxPage is 0, and the previous page before 0
				// is maxPage.
				case 52:
				case -4:
					page++;
					if (page > maxPage) {
						page = 0;
					}
					game.playTrack("movekey", false);
					return 0;

				case 50:
				case -3:
					page--;
					if (page < 0) {
						page = maxPage;
					}
					game.playTrack("movekey", false);
					return 0;
				}
				break;

			case 4:
				switch (command) {
				case 32:
					switch (keyCode) {
					// In the grid, -7 leaves the screen the same way as the abort before the first
					// reply.
					case -7:
						closeConnection();
						game.loadingFrame = 0;
						game.counter = 0;

						if (game.target2 > 0) {
							game.sendCommand((byte) 11);
						} else {
							game.sendCommand((byte) 14);
						}

						game.playTrack("clrkey", false);
						return 0;

					// Confirm fetches the list for the highlighted cell with request 13 +
					// selected, so cell 0 sends 13 and cell 11 sends 24.
					case 53:
					case -5:
						game.loadingFrame = 0;

						switch (selected) {
						case 0:
							sendRequest((byte) 13);
							break;
						case 1:
							sendRequest((byte) 14);
							break;
						case 2:
							sendRequest((byte) 15);
							break;
						case 3:
							sendRequest((byte) 16);
							break;
						case 4:
							sendRequest((byte) 17);
							break;
						case 5:
							sendRequest((byte) 18);
							break;
						case 6:
							sendRequest((byte) 19);
							break;
						case 7:
							sendRequest((byte) 20);
							break;
						case 8:
							sendRequest((byte) 21);
							break;
						case 9:
							sendRequest((byte) 22);
							break;
						case 10:
							sendRequest((byte) 23);
							break;
						case 11:
							sendRequest((byte) 24);
							break;
						}

						game.playTrack("okkey", false);
						return 0;

					// Horizontal moves step one cell and clamp to 0..11, so moving right from cell
					// 3 lands on cell 4 at the start of the next row.
					case 54:
					case -4:
						selected++;
						if (selected > 11) {
							selected = 11;
						}
						game.playTrack("movekey", false);
						return 0;

					case 52:
					case -3:
						selected--;
						if (selected < 0) {
							selected = 0;
						}
						game.playTrack("movekey", false);
						return 0;

					// Vertical moves step four cells and stay within the three rows: down from
					// cell 5 gives 9, and down from 9 leaves it unchanged.
					case 56:
					case -2:
						if (selected < 8) {
							selected += 4;
						}
						game.playTrack("movekey", false);
						return 0;

					case 50:
					case -1:
						if (selected > 3) {
							selected -= 4;
						}
						game.playTrack("movekey", false);
						return 0;
					}
					break;

				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
					switch (keyCode) {
					// In a list, -7 goes back to the grid by requesting code 12 again, with
					// selected reset to 0.
					case -7:
						game.loadingFrame = 0;
						selected = 0;
						sendRequest((byte) 12);
						game.playTrack("clrkey", false);
						return 0;

					// Left and right wrap through the twelve lists and fetch the new one at once;
					// for example, right from 11 gives 0 and sends 13.
					case 54:
					case -4:
						game.loadingFrame = 0;
						selected++;
						if (selected > 11) {
							selected = 0;
						}

						switch (selected) {
						case 0:
							sendRequest((byte) 13);
							break;
						case 1:
							sendRequest((byte) 14);
							break;
						case 2:
							sendRequest((byte) 15);
							break;
						case 3:
							sendRequest((byte) 16);
							break;
						case 4:
							sendRequest((byte) 17);
							break;
						case 5:
							sendRequest((byte) 18);
							break;
						case 6:
							sendRequest((byte) 19);
							break;
						case 7:
							sendRequest((byte) 20);
							break;
						case 8:
							sendRequest((byte) 21);
							break;
						case 9:
							sendRequest((byte) 22);
							break;
						case 10:
							sendRequest((byte) 23);
							break;
						case 11:
							sendRequest((byte) 24);
							break;
						}

						game.playTrack("movekey", false);
						return 0;

					case 52:
					case -3:
						game.loadingFrame = 0;
						selected--;
						if (selected < 0) {
							selected = 11;
						}

						switch (selected) {
						case 0:
							sendRequest((byte) 13);
							break;
						case 1:
							sendRequest((byte) 14);
							break;
						case 2:
							sendRequest((byte) 15);
							break;
						case 3:
							sendRequest((byte) 16);
							break;
						case 4:
							sendRequest((byte) 17);
							break;
						case 5:
							sendRequest((byte) 18);
							break;
						case 6:
							sendRequest((byte) 19);
							break;
						case 7:
							sendRequest((byte) 20);
							break;
						case 8:
							sendRequest((byte) 21);
							break;
						case 9:
							sendRequest((byte) 22);
							break;
						case 10:
							sendRequest((byte) 23);
							break;
						case 11:
							sendRequest((byte) 24);
							break;
						}

						game.playTrack("movekey", false);
						return 0;
					}
					break;
				}
				break;
			}
		}

		// The return value is 0 on every path.
		return 0;
	}

	/**
	 * Ignores input.
	 */
	public void ignore(int keyCode) {
	}

	// ================================================================
	//  Network methods
	// ================================================================

	private void sendRequest(byte command) {
		// Every packet shares a 14-byte header: six zero bytes, then 1, 12, the code byte and 11,
		// then the body length written by ByteUtil.writeInt at offset 10. The body length is
		// totalLen - 14.
		int totalLen = 0;
		int bodyLen = 0;
		int phoneLen = 0;
		byte[] phoneBytes = null;
		byte[] nameBytes = null;
		byte[] extraBytes = null;
		int nameLen = 0;
		int extraLen = 0;
		byte[] data = null;

		// Request 11 layout after the header: three 2-byte lengths at offset 14, seven 4-byte
		// stats from 20 to 47, then the phone, name and extra bytes back to back from 48.
		if (command == 11) {
			int i;

			// getBytes uses the platform default encoding, so the lengths are byte counts, not
			// character counts.
			phoneBytes = phoneNumber.getBytes();
			nameBytes = playerName.getBytes();
			extraBytes = extraText.getBytes();

			phoneLen = phoneBytes.length;
			nameLen = nameBytes.length;
			extraLen = extraBytes.length;

			// A nonzero target2 adds one trailing byte. For example, phone 10, name 6 and extra 4
			// bytes give totalLen 68 and bodyLen 54, or 69 and 55 with the extra byte.
			if (game.target2 == 0) {
				totalLen = 48 + phoneLen + nameLen + extraLen;
			} else {
				totalLen = 48 + phoneLen + nameLen + extraLen + 1;
			}

			bodyLen = totalLen - 14;
			data = new byte[totalLen];

			data[0] = 0;
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			data[5] = 0;
			data[6] = 1;
			data[7] = 12;
			data[8] = 11;
			data[9] = 11;

			ByteUtil.writeInt(data, 10, bodyLen);

			ByteUtil.writeShort(data, 14, phoneLen);
			ByteUtil.writeShort(data, 16, nameLen);
			ByteUtil.writeShort(data, 18, extraLen);

			ByteUtil.writeInt(data, 20, stats[0]);
			ByteUtil.writeInt(data, 24, stats[1]);
			ByteUtil.writeInt(data, 28, stats[2]);
			ByteUtil.writeInt(data, 32, stats[3]);
			ByteUtil.writeInt(data, 36, stats[4]);
			ByteUtil.writeInt(data, 40, stats[5]);
			ByteUtil.writeInt(data, 44, stats[6]);

			int offset = 48;
			for (i = offset; i < offset + phoneLen; i++) {
				data[i] = phoneBytes[i - offset];
			}

			offset = offset + phoneLen;
			for (i = offset; i < offset + nameLen; i++) {
				data[i] = nameBytes[i - offset];
			}

			offset = offset + nameLen;
			for (i = offset; i < offset + extraLen; i++) {
				data[i] = extraBytes[i - offset];
			}

			offset = offset + extraLen;

			// The trailing byte is 81, 82 or 83 for target2 1 to 3; any other nonzero target2
			// leaves it 0.
			if (game.target2 == 1) {
				data[offset] = 81;
			} else if (game.target2 == 2) {
				data[offset] = 82;
			} else if (game.target2 == 3) {
				data[offset] = 83;
			}
		} else if (12 <= command && command <= 24) {
			int i;

			phoneBytes = phoneNumber.getBytes();
			phoneLen = phoneBytes.length;

			if (game.target2 == 0) {
				totalLen = 16 + phoneLen;
			} else {
				totalLen = 16 + phoneLen + 1;
			}

			bodyLen = totalLen - 14;
			data = new byte[totalLen];

			data[0] = 0;
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			data[5] = 0;
			data[6] = 1;
			data[7] = 12;
			data[8] = command;
			data[9] = 11;

			ByteUtil.writeInt(data, 10, bodyLen);
			ByteUtil.writeShort(data, 14, phoneLen);

			int offset = 16;
			for (i = offset; i < offset + phoneLen; i++) {
				data[i] = phoneBytes[i - offset];
			}

			offset = offset + phoneLen;

			if (game.target2 == 1) {
				data[offset] = 81;
			} else if (game.target2 == 2) {
				data[offset] = 82;
			} else if (game.target2 == 3) {
				data[offset] = 83;
			}
		}

		// Connection setup and reply handling are the same for every request code.
		connectAndSend(command, data, data.length);
	}

	private void connectAndSend(byte command, byte[] data, int length) {
		// The host comes from the server.host property, with a fixed fallback, and the port is
		// fixed.
		String port = "50030";
		String host = System.getProperty("server.host");

		try {
			connection = (StreamConnection) Connector.open(
				new StringBuffer().append("socket://").append(host != null ? host : "203.0.113.10")
					.append(":").append(port).toString());
			input = connection.openDataInputStream();
			output = connection.openDataOutputStream();
		} catch (Exception e) {
			// If the socket cannot be opened, nothing is sent, connected is not set and no reader
			// thread starts.
			return;
		}

		// connected must be true before the reader thread starts, or run's loop would exit at
		// once. The thread starts before the write so the reply is read as soon as it arrives.
		connected = true;
		new Thread(this).start();

		try {
			// Write failures are caught and dropped here.
			output.write(data, 0, length);
			output.flush();
		} catch (IOException e) {
		}
	}

	public void run() {
		// A reply frame is a 12-byte header, whose byte 7 is the reply code and whose int at
		// offset 8 is the body length, followed by that many body bytes.
		int headerBytes = 0;
		int bodyBytes = 0;
		byte[] header = new byte[12];
		byte[] body = null;
		int bodyLen = 0;
		byte resp = 0;
		int read = 0;

		try {
			while (connected) {
				headerBytes = 0;
				// read may return fewer bytes than asked, so the header is gathered in a loop; a
				// read of 0 or -1 stops the loop early.
				while (headerBytes < 12) {
					if ((read = input.read(header, headerBytes, 12 - headerBytes)) <= 0) {
						break;
					}
					headerBytes += read;
				}

				// A partial header is still parsed. If nothing was read, the loop yields and polls
				// again for as long as connected stays true.
				if (headerBytes > 0) {
					resp = header[7];
					bodyLen = ByteUtil.readInt(header, 8);

					if (bodyLen > 0) {
						body = new byte[bodyLen];
						bodyBytes = 0;

						while (bodyBytes < bodyLen) {
							if ((read = input.read(body, bodyBytes, bodyLen - bodyBytes)) <= 0) {
								break;
							}
							bodyBytes += read;
						}

						// Code 31 is text for the paged screen, and 32 to 44 are grid or list
						// data; bodies with any other code are discarded. Both handlers close the
						// connection, which clears connected and ends this loop.
						if (resp == 31) {
							setText(body);
						} else if (32 <= resp && resp <= 44) {
							parseResponse(resp, body);
						}
					}

					headerBytes = 0;
					bodyBytes = 0;
					body = null;
					bodyLen = 0;
					resp = 0;
				}

				Thread.yield();
			}
		} catch (Exception e) {
			// Any exception, such as a read from a stream that closeConnection has closed, is
			// printed and ends the thread.
			System.out.println(e);
		}
	}

	public void setText(byte[] data) {
		int i;

		// Runs on the reader thread with reply 31's body. It closes the connection first, then
		// rebuilds lines and switches to mode 0.
		closeConnection();
		String str = "";

		// new String(data) decodes with the platform default encoding.
		String s = new String(data);

		int len = s.length();
		// Drops every carriage return and line feed, so the text is reflowed purely by length.
		for (i = 0; i < len; i++) {
			if (!s.substring(i, i + 1).equals("\n") &&
					!s.substring(i, i + 1).equals("\r")) {
				str = new StringBuffer().append(str).append(s.substring(i, i + 1)).toString();
			}
		}

		len = str.length();
		// Splits the text into lines of lineLength characters plus one shorter tail; for example,
		// 40 characters give two full lines and a 10-character third.
		int count = len / lineLength;
		int padding = 0;

		if (len % lineLength > 0) {
			padding = 1;
		}

		lines = new String[count + padding];

		for (i = 0; i < count; i++) {
			lines[i] = str.substring(i * lineLength, (i + 1) * lineLength);
		}

		if (padding == 1) {
			lines[count] = str.substring(count * lineLength);
		}

		lineCount = count + padding;
		// maxPage is the last zero-based page, ceil(lineCount / linesPerPage) - 1, so 15 lines
		// give 2 and 7 lines give 0. Empty text gives lineCount 0 and maxPage -1.
		maxPage = lineCount / linesPerPage;
		if (lineCount % linesPerPage > 0) {
			maxPage++;
		}
		maxPage--;

		// Resetting frame restarts the arrow animation on the new text.
		frame = 0;
		mode = 0;
	}

	private void parseResponse(byte resp, byte[] data) {
		int i;

		// Decodes one reply body into the row arrays with ByteUtil at fixed offsets. Then it
		// records the code in command, switches to mode 4 and closes the connection, which also
		// clears connected so run stops.
		switch (resp) {
		// Reply 32 holds twelve 4-byte values from offset 0 to 47, one per grid cell.
		case 32:
			ranks = new int[12];

			for (i = 0; i < 12; i++) {
				ranks[i] = ByteUtil.readInt(data, i * 4);
			}

			command = resp;
			mode = 4;
			closeConnection();
			break;

		// Full list layout, shared by 33, 36 and 39 to 44: ranks as ints at 0-23, amounts as ints
		// at 24-47, level bytes at 48-53, name lengths as ints at 54-77, description lengths as
		// ints at 78-101 and alternate-text lengths as shorts at 102-113. After these come all six
		// names, all six descriptions and all six alternate texts, packed from 114.
		case 33:
			ranks = new int[12];
			nameLengths = new int[6];
			descLengths = new int[6];
			extraLengths = new int[6];
			amounts = new int[6];
			levels = new int[6];
			nameBytes = new byte[6][];
			descBytes = new byte[6][];
			extraBytes = new byte[6][];

			int idx;
			for (idx = 0; idx < 6; idx++) {
				ranks[idx] = 0;
				amounts[idx] = 0;
				levels[idx] = 0;
				names[idx] = "";
				descriptions[idx] = "";
				alternateTexts[idx] = "";
			}

			for (idx = 0; idx < 6; idx++) {
				ranks[idx] = ByteUtil.readInt(data, idx * 4 + 0);
				amounts[idx] = ByteUtil.readInt(data, idx * 4 + 24);
				// levels is read from a signed byte, so values above 127 come out negative.
				levels[idx] = data[idx + 48];
				nameLengths[idx] = ByteUtil.readInt(data, idx * 4 + 54);
				descLengths[idx] = ByteUtil.readInt(data, idx * 4 + 78);
				extraLengths[idx] = ByteUtil.readShort(data, idx * 2 + 102);
			}

			for (idx = 0; idx < 6; idx++) {
				nameBytes[idx] = new byte[nameLengths[idx]];
				descBytes[idx] = new byte[descLengths[idx]];
				extraBytes[idx] = new byte[extraLengths[idx]];
			}

			// offset walks through the packed strings. With name lengths 3, 4, 0, 0, 0 and 0, the
			// names occupy 114-120 and the first description starts at 121.
			int offset = 114;

			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < nameBytes[item].length; pos++) {
					nameBytes[item][pos] = data[pos + offset];
				}
				offset += nameBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < descBytes[item].length; pos++) {
					descBytes[item][pos] = data[pos + offset];
				}
				offset += descBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < extraBytes[item].length; pos++) {
					extraBytes[item][pos] = data[pos + offset];
				}
				offset += extraBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				names[item] = new String(nameBytes[item]);
			}

			for (int item = 0; item < 6; item++) {
				descriptions[item] = new String(descBytes[item]);
			}

			for (int item = 0; item < 6; item++) {
				alternateTexts[item] = new String(extraBytes[item]);
			}

			// Recording the code selects the draw and key branches for this list.
			command = resp;
			mode = 4;
			closeConnection();
			break;

		// Reply 34 carries only ranks as ints at 0-23, amounts as ints at 24-47, description
		// lengths as ints at 48-71 and descriptions packed from 72. Names, levels and alternate
		// texts keep their previous contents.
		case 34:
			ranks = new int[12];
			descLengths = new int[6];
			amounts = new int[6];
			descBytes = new byte[6][];

			for (i = 0; i < 6; i++) {
				descLengths[i] = 0;
				ranks[i] = 0;
				amounts[i] = 0;
				descriptions[i] = "";
			}

			for (i = 0; i < 6; i++) {
				ranks[i] = ByteUtil.readInt(data, i * 4 + 0);
				amounts[i] = ByteUtil.readInt(data, i * 4 + 24);
				descLengths[i] = ByteUtil.readInt(data, i * 4 + 48);
			}

			for (i = 0; i < 6; i++) {
				descBytes[i] = new byte[descLengths[i]];
			}

			offset = 72;
			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < descBytes[item].length; pos++) {
					descBytes[item][pos] = data[pos + offset];
				}
				offset += descBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				descriptions[item] = new String(descBytes[item]);
			}

			command = resp;
			mode = 4;
			closeConnection();
			break;

		// Reply 35 has no descriptions: ranks at 0-23, amounts at 24-47, level bytes at 48-53,
		// name lengths as ints at 54-77 and alternate-text lengths as shorts at 78-89, then names
		// and alternate texts packed from 90.
		case 35:
			ranks = new int[12];
			nameLengths = new int[6];
			extraLengths = new int[6];
			amounts = new int[6];
			levels = new int[6];
			nameBytes = new byte[6][];
			extraBytes = new byte[6][];

			for (i = 0; i < 6; i++) {
				ranks[i] = 0;
				amounts[i] = 0;
				levels[i] = 0;
				names[i] = "";
				alternateTexts[i] = "";
			}

			for (i = 0; i < 6; i++) {
				ranks[i] = ByteUtil.readInt(data, i * 4 + 0);
				amounts[i] = ByteUtil.readInt(data, i * 4 + 24);
				levels[i] = data[i + 48];
				nameLengths[i] = ByteUtil.readInt(data, i * 4 + 54);
				extraLengths[i] = ByteUtil.readShort(data, i * 2 + 78);
			}

			for (i = 0; i < 6; i++) {
				nameBytes[i] = new byte[nameLengths[i]];
				extraBytes[i] = new byte[extraLengths[i]];
			}

			offset = 90;
			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < nameBytes[item].length; pos++) {
					nameBytes[item][pos] = data[pos + offset];
				}
				offset += nameBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < extraBytes[item].length; pos++) {
					extraBytes[item][pos] = data[pos + offset];
				}
				offset += extraBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				names[item] = new String(nameBytes[item]);
			}

			for (int item = 0; item < 6; item++) {
				alternateTexts[item] = new String(extraBytes[item]);
			}

			command = resp;
			mode = 4;
			closeConnection();
			break;

		// Same layout as 33.
		case 36:
			ranks = new int[12];
			nameLengths = new int[6];
			descLengths = new int[6];
			extraLengths = new int[6];
			amounts = new int[6];
			levels = new int[6];
			nameBytes = new byte[6][];
			descBytes = new byte[6][];
			extraBytes = new byte[6][];

			for (i = 0; i < 6; i++) {
				ranks[i] = 0;
				amounts[i] = 0;
				levels[i] = 0;
				names[i] = "";
				descriptions[i] = "";
				alternateTexts[i] = "";
			}

			for (i = 0; i < 6; i++) {
				ranks[i] = ByteUtil.readInt(data, i * 4 + 0);
				amounts[i] = ByteUtil.readInt(data, i * 4 + 24);
				levels[i] = data[i + 48];
				nameLengths[i] = ByteUtil.readInt(data, i * 4 + 54);
				descLengths[i] = ByteUtil.readInt(data, i * 4 + 78);
				extraLengths[i] = ByteUtil.readShort(data, i * 2 + 102);
			}

			for (i = 0; i < 6; i++) {
				nameBytes[i] = new byte[nameLengths[i]];
				descBytes[i] = new byte[descLengths[i]];
				extraBytes[i] = new byte[extraLengths[i]];
			}

			offset = 114;
			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < nameBytes[item].length; pos++) {
					nameBytes[item][pos] = data[pos + offset];
				}
				offset += nameBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < descBytes[item].length; pos++) {
					descBytes[item][pos] = data[pos + offset];
				}
				offset += descBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < extraBytes[item].length; pos++) {
					extraBytes[item][pos] = data[pos + offset];
				}
				offset += extraBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				names[item] = new String(nameBytes[item]);
			}

			for (int item = 0; item < 6; item++) {
				descriptions[item] = new String(descBytes[item]);
			}

			for (int item = 0; item < 6; item++) {
				alternateTexts[item] = new String(extraBytes[item]);
			}

			command = resp;
			mode = 4;
			closeConnection();
			break;

		// Same layout as 34, with descriptions only.
		case 37:
			ranks = new int[12];
			descLengths = new int[6];
			amounts = new int[6];
			descBytes = new byte[6][];

			for (i = 0; i < 6; i++) {
				descLengths[i] = 0;
				ranks[i] = 0;
				amounts[i] = 0;
				descriptions[i] = "";
			}

			for (i = 0; i < 6; i++) {
				ranks[i] = ByteUtil.readInt(data, i * 4 + 0);
				amounts[i] = ByteUtil.readInt(data, i * 4 + 24);
				descLengths[i] = ByteUtil.readInt(data, i * 4 + 48);
			}

			for (i = 0; i < 6; i++) {
				descBytes[i] = new byte[descLengths[i]];
			}

			offset = 72;
			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < descBytes[item].length; pos++) {
					descBytes[item][pos] = data[pos + offset];
				}
				offset += descBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				descriptions[item] = new String(descBytes[item]);
			}

			command = resp;
			mode = 4;
			closeConnection();
			break;

		// Same layout as 35, with names and alternate texts only.
		case 38:
			ranks = new int[12];
			nameLengths = new int[6];
			extraLengths = new int[6];
			amounts = new int[6];
			levels = new int[6];
			nameBytes = new byte[6][];
			extraBytes = new byte[6][];

			for (i = 0; i < 6; i++) {
				ranks[i] = 0;
				amounts[i] = 0;
				levels[i] = 0;
				names[i] = "";
				alternateTexts[i] = "";
			}

			for (i = 0; i < 6; i++) {
				ranks[i] = ByteUtil.readInt(data, i * 4 + 0);
				amounts[i] = ByteUtil.readInt(data, i * 4 + 24);
				levels[i] = data[i + 48];
				nameLengths[i] = ByteUtil.readInt(data, i * 4 + 54);
				extraLengths[i] = ByteUtil.readShort(data, i * 2 + 78);
			}

			for (i = 0; i < 6; i++) {
				nameBytes[i] = new byte[nameLengths[i]];
				extraBytes[i] = new byte[extraLengths[i]];
			}

			offset = 90;
			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < nameBytes[item].length; pos++) {
					nameBytes[item][pos] = data[pos + offset];
				}
				offset += nameBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < extraBytes[item].length; pos++) {
					extraBytes[item][pos] = data[pos + offset];
				}
				offset += extraBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				names[item] = new String(nameBytes[item]);
			}

			for (int item = 0; item < 6; item++) {
				alternateTexts[item] = new String(extraBytes[item]);
			}

			command = resp;
			mode = 4;
			closeConnection();
			break;

		// Codes 39 to 44 share 33's layout, and drawFrame draws them with every column shown.
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
			ranks = new int[12];
			nameLengths = new int[6];
			descLengths = new int[6];
			extraLengths = new int[6];
			amounts = new int[6];
			levels = new int[6];
			nameBytes = new byte[6][];
			descBytes = new byte[6][];
			extraBytes = new byte[6][];

			for (i = 0; i < 6; i++) {
				ranks[i] = 0;
				amounts[i] = 0;
				levels[i] = 0;
				names[i] = "";
				descriptions[i] = "";
				alternateTexts[i] = "";
			}

			for (i = 0; i < 6; i++) {
				ranks[i] = ByteUtil.readInt(data, i * 4 + 0);
				amounts[i] = ByteUtil.readInt(data, i * 4 + 24);
				levels[i] = data[i + 48];
				nameLengths[i] = ByteUtil.readInt(data, i * 4 + 54);
				descLengths[i] = ByteUtil.readInt(data, i * 4 + 78);
				extraLengths[i] = ByteUtil.readShort(data, i * 2 + 102);
			}

			for (i = 0; i < 6; i++) {
				nameBytes[i] = new byte[nameLengths[i]];
				descBytes[i] = new byte[descLengths[i]];
				extraBytes[i] = new byte[extraLengths[i]];
			}

			offset = 114;
			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < nameBytes[item].length; pos++) {
					nameBytes[item][pos] = data[pos + offset];
				}
				offset += nameBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < descBytes[item].length; pos++) {
					descBytes[item][pos] = data[pos + offset];
				}
				offset += descBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				for (int pos = 0; pos < extraBytes[item].length; pos++) {
					extraBytes[item][pos] = data[pos + offset];
				}
				offset += extraBytes[item].length;
			}

			for (int item = 0; item < 6; item++) {
				names[item] = new String(nameBytes[item]);
			}

			for (int item = 0; item < 6; item++) {
				descriptions[item] = new String(descBytes[item]);
			}

			for (int item = 0; item < 6; item++) {
				alternateTexts[item] = new String(extraBytes[item]);
			}

			command = resp;
			mode = 4;
			closeConnection();
			break;
		}
	}

	private void setCommand(byte command, byte[] data) {
		// Closes the connection and switches to mode 4 with the given code, drawing whatever
		// arrays the last reply left.
		closeConnection();
		this.command = command;
		mode = 4;
	}

	private void closeConnection() {
		// Each step checks its own state first, so calling this again after a close only repeats
		// the close attempts. Clearing connected ends run's loop once its current read returns.
		if (!closed) {
			closed = true;
		}

		if (connected) {
			connected = false;
		}

		// Drops the game's cached resource and asks for garbage collection, freeing memory after
		// each exchange.
		if (game.cachedResource != null) {
			game.cachedResource = null;
			System.gc();
		}

		// The connection is closed before its streams, and each close failure is caught separately
		// so the later closes still run.
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
			}
		}

		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
			}
		}
	}

}
