/*
 * Holds the colors, images and bar sizes used to draw the game's screens, and draws a centered
 * popup and a bottom-right options menu from them. The constructor sizes the bars from the owner's
 * scale and large font. loadLayout then reads key=value lines from the layout resource, replaces
 * six color arrays with parsed values, and loads the images. The draw methods only read these
 * fields, so the field defaults apply until loadLayout has run.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiTheme {
	public GameApp owner = null;

	public int[] backgroundColor = new int[] {
			0, 0, 0
	};

	public int[] popupColor = new int[] {
			255, 0, 0
	};

	public int[] gridColor = new int[] {
			221, 221, 221
	};

	public int[] optionsMenuColor = new int[] {
			135, 31, 51
	};

	public int[] optionsMenuBorderColor = new int[] {
			255, 255, 255
	};

	public int[] optionsMenuSelection = new int[] {
			96, 6, 24
	};

	public Image layerImage = null;
	public Image titleImage = null;
	public Image eyeImage = null;

	public int titleBarHeight = 35;

	public int navBarHeight = 20;
	public int menuBottomMargin = 30;
	public int menuPadding = 5;

	public UiTheme(GameApp owner) {
		this.owner = owner;

		// At scale 1 the title bar shrinks from 35 to 20 pixels.
		if (owner.scale == 1) {
			titleBarHeight = 20;
		}

		// Overrides the default of 30 so the menu clears one large-font line plus 6 pixels.
		this.menuBottomMargin = owner.largeFont.getLineHeight() + 6;
	}

	public final void loadLayout() {
		String key;
		StringBuffer input = new StringBuffer();
		Vector pairs = new Vector();

		try {
			InputStream fis = null;

			// Reads "key=value" lines into pairs
			if ((fis = getClass().getResourceAsStream("/config/layout.dat")) != null) {
				int c;
				// Each byte is cast straight to a char, so only single-byte text reads correctly.
				// A line is parsed only when its '\n' arrives, so a last line without a newline is
				// dropped. A '\r' stays in the value until findValue trims it.
				while ((c = fis.read()) != -1) {
					char ch = (char) c;

					if (ch == '\n') {
						key = input.toString();
						c = key.indexOf("=");
						// Lines with no '=' or with an empty key are skipped. Splitting at the
						// first '=' lets a value contain further '=' signs.
						if (c > 0) {
							try {
								String s = key.substring(0, c);
								key = key.substring(c + 1);

								String[] pair = new String[2];
								pair[0] = s;
								pair[1] = key;

								pairs.addElement(pair);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						input = new StringBuffer();
					} else {
						input.append(ch);
					}
				}

				fis.close();
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}

		// Each assignment replaces the default array, so an absent or unreadable key gives 0,0,0
		// rather than the default. The other lookups run, but their results are discarded.
		backgroundColor = parseColor(pairs, "backgroundColor");
		parseColor(pairs, "headerColor");
		parseColor(pairs, "navBarColor");
		parseColor(pairs, "footerColor");
		popupColor = parseColor(pairs, "popupColor");
		parseColor(pairs, "popupBorderColor");
		gridColor = parseColor(pairs, "gridColor");
		parseColor(pairs, "selectionColor");
		parseColor(pairs, "menuItemColor");
		parseColor(pairs, "menuItemColor2");
		optionsMenuColor = parseColor(pairs, "optionsMenuColor");
		optionsMenuBorderColor = parseColor(pairs, "optionsMenuBorderColor");
		optionsMenuSelection = parseColor(pairs, "optionsMenuSelection");
		parseColor(pairs, "navInactiveColor");
		parseColor(pairs, "navActiveColor");
		findValue(pairs, "widgetName");
		findValue(pairs, "fontColor");

		if (owner.scale > 1) {
			titleImage = GameApp.loadImage("/title.png");
		}

		layerImage = GameApp.loadImage("/layer.png");
		eyeImage = GameApp.loadImage("/eye.png");
	}

	/**
	 * When a key appears more than once, the first matching line wins. An absent key returns an
	 * empty string.
	 */
	private static String findValue(Vector pairs, String key) {
		for (int i = 0; i < pairs.size(); i++) {
			String[] pair = (String[]) pairs.elementAt(i);

			if (pair[0].equals(key)) {
				return pair[1].trim();
			}
		}

		return "";
	}

	// Parses an "r,g,b" value; components that cannot be read stay 0
	private int[] parseColor(Vector config, String key) {
		String s = findValue(config, key);
		int[] theColor = new int[3];

		theColor[0] = 0;
		theColor[1] = 0;
		theColor[2] = 0;

		int start = 0;
		int pos = 0;

		// For "10,20,30" the pieces are substring(0,2)="10", then substring(3,5)="20", then
		// substring(6)="30". When a comma is missing, end is -1 and substring throws, so that
		// component stays 0. Because start then resets to 0, the last component is read from the
		// start of the string.
		for (pos = 0; pos < theColor.length; pos++) {
			int end = s.indexOf(",", start);

			try {
				String v = s.substring(start);
				if (pos < 2) {
					v = s.substring(start, end);
				}

				theColor[pos] = Integer.parseInt(v);
			} catch (Exception e) {
			}

			start = end + 1;
		}

		return theColor;
	}

	public final void drawTitleImage(Graphics g) {
		if (titleImage != null) {
			// Centers the image vertically in the title bar. For example, a bar of 35 and an image
			// of 21 give y = 17 - 10 = 7.
			g.drawImage(titleImage, 0, titleBarHeight / 2 - (titleImage.getHeight() / 2), Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void drawPopup(Graphics g, int sw, int sh, String text) {
		// The popup is four fifths of the screen width and half its height, centered. For example,
		// sw 240 gives w 192 and x 24.
		int w = (sw / 5) * 4;
		int h = sh / 2;

		int x = (sw / 2) - (w / 2);
		int top = (sh / 2) - (h / 2);

		g.setColor(popupColor[0], popupColor[1], popupColor[2]);
		g.fillRoundRect(x, top, w, h, 10, 10);

		g.setColor(gridColor[0], gridColor[1], gridColor[2]);
		g.drawRoundRect(x, top, w, h, 10, 10);

		String[] lines = BitmapFont.splitString("\n", owner.largeFont.wrapText(text, w - 10));
		// Centers the text block vertically by line height alone, although drawing steps each line
		// by line height plus 3.
		int y = top + (h / 2 - ((lines.length * owner.largeFont.getLineHeight()) / 2));

		for (int i = 0; i < lines.length; i++) {
			owner.largeFont.drawText(g, lines[i], (sw / 2) - (owner.largeFont.measureWidth(lines[i]) / 2), y);
			y += owner.largeFont.getLineHeight() + 3;
		}
	}

	public final void drawOptionsMenu(Graphics g, int sw, int sh, String[][] options, int selection) {
		if (options == null || options.length < 1) {
			return;
		}

		// Each row counts as line height plus 3, with padding above and below. The box is anchored
		// 3 pixels from the right edge and above menuBottomMargin.
		int height = (options.length * (owner.largeFont.getLineHeight() + 3)) + 2 * menuPadding;
		int menuWidth = (sw / 4) * 3;
		int by = (sh - menuBottomMargin - height - 3);
		int bx = (sw - 3 - menuWidth);

		g.setColor(optionsMenuBorderColor[0], optionsMenuBorderColor[1], optionsMenuBorderColor[2]);
		// The border color fills a slightly larger box first, and the body then covers all but its
		// rim.
		g.fillRoundRect(bx - 1, by - 1, menuWidth + 3, height + 3, 8, 8);

		g.setColor(optionsMenuColor[0], optionsMenuColor[1], optionsMenuColor[2]);
		g.fillRoundRect(bx, by, menuWidth + 1, height + 1, 8, 8);

		int y = by + menuPadding;

		for (int i = 0; i < options.length; i++) {
			if (i == selection) {
				g.setColor(optionsMenuSelection[0], optionsMenuSelection[1], optionsMenuSelection[2]);
				// The highlight bar is filled before the text so the label stays visible on top.
				g.fillRect(bx + menuPadding, y - 1, menuWidth - 2 * menuPadding, owner.largeFont.getLineHeight() + 2);

				owner.largeFont.drawText(g, options[i][0], bx + 2 * menuPadding, y);
			} else {
				owner.largeFont.drawText(g, options[i][0], bx + 2 * menuPadding, y);
			}

			y += 4 + owner.largeFont.getLineHeight();
		}
	}
}
