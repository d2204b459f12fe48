/*
 * Runs a 4x4 sliding-picture puzzle on a full-screen canvas, followed by a prompt for a word
 * describing the picture. A server response is parsed into key/value params by parseResponse, and
 * setImage then builds a shuffled board from the downloaded image. Key presses move tiles, reveal
 * the solved picture, open the answer popup and collect multi-tap text. A background thread
 * started from showNotify redraws every 50 ms, advances the clock and cursor blink, and commits a
 * pending multi-tap character after a second of no input. The key handler, paint and that commit
 * step all lock on this canvas, so they share the board and answer state without interleaving.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {

    private Main main = null;
    private GameApp appState = null;
    public Image image = null;
    public String imageUrl = "";
    public String answer = "";
    /**
     * Multi-tap table indexed by the digit pressed; each row is cycled by repeated presses of that
     * key, so key 2 gives 'a', 'b', 'c' and so on, wrapping after its last entry.
     */
    private char[][] keyChars = {
		{ ' ', '0' },
		{ '1', ',', '.', '-' },
		{ 'a', 'b', 'c', 'A', 'B', 'C', '2', 'ä', 'Ä' },
		{ 'd', 'e', 'f', 'D', 'E', 'F', '3' },
		{ 'g', 'h', 'i', 'G', 'H', 'I', '4' },
		{ 'j', 'k', 'l', 'J', 'K', 'L', '5' },
		{ 'm', 'n', 'o', 'M', 'N', 'O', '6', 'ö', 'Ö' },
		{ 'p', 'q', 'r', 's', 'P', 'Q', 'R', 'S', '7' },
		{ 't', 'u', 'v', 'T', 'U', 'V', '8', 'ü', 'Ü' },
		{ 'w', 'x', 'y', 'z', 'W', 'X', 'Y', 'Z', '9' } };
	/**
	 * Digit of the pending multi-tap key; -1 when no key has been typed since the last reset.
	 */
	private int keyIndex = -1;
	/**
	 * Position within keyChars[keyIndex] of the pending, not yet committed character; -1 means
	 * nothing is pending.
	 */
	private int charIndex = -1;
	/**
	 * Time of the last digit press; run commits the pending character once more than 1000 ms have
	 * passed since then.
	 */
	private long lastKeyTime = 0;
    public String elapsedTime = "00:00";
    /**
     * Cursor blink pattern stepped once per 50 ms tick; the cursor is drawn only on the three
     * positive entries, so it shows for 3 of every 8 ticks.
     */
    private int[] spinOffsets = { 0, 1, 2, 1, 0, -1, -2, -1 };
	private int spinIndex = 0;
	private boolean choosingOption = false;
	private boolean showingMessage = false;
	private Vector params = null;

	int cellWidth = 20;
    int cellHeight = 20;
	int rows = 4;
	int cols = 4;
	/**
	 * Row and column of the empty cell in tiles, set by initTiles and updated by each successful
	 * moveTile.
	 */
	int emptyCol, emptyRow, moveCount;
	boolean moveRight = false;
	boolean moveLeft = false;
	boolean moveDown = false;
	boolean moveUp = false;
	boolean showHints = false;
	/**
	 * Reset by setImage; run formats the difference into elapsedTime until the board is marked
	 * solved.
	 */
	long startTime = System.currentTimeMillis();
	boolean hidePuzzle = false;
	boolean solved = false;
	boolean finished = false;
	/**
	 * Each entry records where its piece of the picture comes from (x, y) and its home index z in
	 * row-major order; z = 15 marks the empty cell.
	 */
	private Anchor[][] tiles = new Anchor[rows][cols];
	public int canvasWidth;
	public int canvasHeight;
	public int gridWidth;
	public int gridHeight;
	public boolean ready = false;
	/**
	 * Rows of menu entries handed to the theme when choosingOption is set; optionIndex wraps
	 * within its length.
	 */
	private String[][] options = null;
	private int optionIndex = 0;
	private String message = "";
	public Thread gameThread = null;

	public PuzzleCanvas (Main _main, GameApp _appState, int _canvasWidth,
			int _canvasHeight) {
		// Worked example for the sizing below: a 230 by 250 area is first squared to 230, then
		// capped to 200, giving 50-pixel cells.
		setFullScreenMode(true);
		this.main = _main;
		this.appState = _appState;
		this.canvasWidth = _canvasWidth;
		this.canvasHeight = _canvasHeight;
		// Keeps a 10-pixel margin and removes the title bar and bottom menu height, so the grid
		// fits between them.
		this.gridWidth = this.canvasWidth - 10;
		this.gridHeight = this.canvasHeight
				- main.theme.titleBarHeight
				- main.theme.menuBottomMargin - 10;
		log("pW: " + this.gridWidth + " / pH: " + this.gridHeight);
		if (this.gridWidth > this.gridHeight) {
			this.gridWidth = this.gridHeight;
		} else if (this.gridHeight > this.gridWidth) {
			this.gridHeight = this.gridWidth;
		}
		log("pW: " + this.gridWidth + " / pH: " + this.gridHeight);
		if (this.gridWidth > 200) {
			this.gridWidth = 200;
		}
		if (this.gridHeight > 200) {
			this.gridHeight = 200;
		}
		log("pW: " + this.gridWidth + " / pH: " + this.gridHeight);
		// The square step is repeated after the 200 cap; the cap is applied to each side
		// separately, so the sides can still differ at that point.
		if (this.gridWidth > this.gridHeight) {
			this.gridWidth = this.gridHeight;
		} else if (this.gridHeight > this.gridWidth) {
			this.gridHeight = this.gridWidth;
		}
		log("pW: " + this.gridWidth + " / pH: " + this.gridHeight);
		// These sizes hold only until setImage, which recomputes cells from the actual image
		// dimensions.
		this.cellWidth = this.gridWidth / 4;
		this.cellHeight = this.gridHeight / 4;
	}
	
	private int randomInt(int _max) {
		// Board randomness comes from the shared app state rather than a local generator.
		return appState.nextRandomIndex(_max);
	}

	public final void setImage(byte[] _data) {
		// Clears any answer and pending multi-tap input from the previous image, so the popup
		// starts empty.
		this.answer = "";
		this.charIndex = -1;
		this.keyIndex = -1;
		this.finished = false;
		this.solved = false;
		this.hidePuzzle = false;
		System.out.println("createImage@readitem");
        try {
            // With null or empty data the previous image is kept as is; a decode failure falls
            // back to a bundled dummy picture chosen by scale.
            if (_data!=null && _data.length>0) {
                this.image = Image.createImage(_data, 0, _data.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.image = GameApp.loadImage(
                    "/dummy_" + ((appState.scale == 1) ? 1 : 2) + ".png");
        }
        // Cell size is the image size divided by 4, so a 200 by 200 image gives 50 by 50 cells and
        // any remainder pixels on the right or bottom are not drawn in play mode.
        this.gridWidth = this.image.getWidth();
        this.gridHeight = this.image.getHeight();
        this.cellWidth = this.gridWidth / 4;
        this.cellHeight = this.gridHeight / 4;
		initTiles();
		// The clock restarts only after the board exists, so shuffling time is not counted.
		this.startTime = System.currentTimeMillis();
		this.ready = true;
		this.repaint();
	}

	public final void loadFromUrl(String _url) {
		this.optionIndex = 0;
		// Clearing ready makes paint show the waiting screen and limits keys to exit until a
		// result arrives; this canvas is passed so the request can report back to it.
		this.ready = false;
		this.main.connection.requestBinary(_url, this);
	}
	
	public final void loadImageData(String _url) {
		this.optionIndex = 0;
		this.ready = false;
		this.main.connection.requestImage(_url, this);
	}
	
	public final void parseResponse(Vector _buffer) {
		// A null buffer means the transfer failed; params is still replaced with an empty vector
		// so getParam returns "" for every key.
		if (_buffer == null) {
			this.params = new Vector();
			this.main.showPopupMessage("Fehler", "An error occured during the data transfer.", false);
			// The board is shown again only if a picture was loaded before.
			this.ready = this.image != null;
			//start the thread
			this.startThread();
			return;
		}
		this.params = new Vector();
		System.out.println("Begin Parsing Server Response ----------------------------");
		String line = "";
		int idx = 0;
		String[] temp;
		for (int i = 0; i < _buffer.size(); i++) {
			line = (String) _buffer.elementAt(i);
			log(line);
			// Only lines with '=' after at least one character are kept, split at the first '=';
			// the value is URL-decoded and a line that fails decoding is skipped.
			if ((idx = line.indexOf("=")) > 0) {
				try {
					temp = new String[2];
					temp[0] = line.substring(0, idx);
					temp[1] = this.main.connection.urlDecode(line.substring(idx+1));
					this.params.addElement(temp);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("End Parsing Server Response ----------------------------");
		// The picture address comes from the url param; if absent it is the empty string.
		this.imageUrl = this.getParam("url");
		log("imageURL: " + this.imageUrl);
		this.main.startLoading(6);
	}

	/* The drawing methods */

	/**
           * Draws the background
           * 
           * @param g
           *            The given graphics context
	   */
	private void drawTheme(Graphics g) {
		// Nothing is drawn here while loading, since paint shows the waiting screen instead.
		if (!this.ready) {
			return;
		}
		this.main.theme.drawTitleImage(g);
	}

	private void drawBoard(Graphics g) {
		// draw the game
		int cW = this.canvasWidth;
		int cH = this.canvasHeight
				- this.main.theme.titleBarHeight
				- this.main.theme.menuBottomMargin;
		// Centres the grid; for a 240-pixel width and 50-pixel cells, x0 = 120 - 100 = 20.
		int x0 = cW / 2 - (this.tiles[0].length * this.cellWidth) / 2;
		int y0 = this.main.theme.titleBarHeight
			+ (cH / 2 - (this.tiles.length * this.cellHeight) / 2);
		if (!this.hidePuzzle) {
			if (!this.solved) {
				// draw mini cells
				Anchor a;
				int cX, cY, iX, iY;
				for (int i = 0; i < this.tiles.length; i++) {
					for (int j = 0; j < this.tiles[0].length; j++) {
						a = this.tiles[i][j];
						// do not draw empty tile
						if (a.z < this.tiles.length * this.tiles[0].length - 1) {
							cX = x0 + j * this.cellWidth;
							cY = y0 + i * this.cellHeight;
							// Shifts the whole picture so the source cell (a.x, a.y) lands under
							// the clip; for a.x = 2 at column 0 with x0 = 20, iX = 20 - 100 = -80,
							// so picture columns 100 to 149 appear.
							iX = (cX) - (a.x * this.cellWidth);
							iY = (cY) - (a.y * this.cellHeight);
							// The clip is one pixel wider and taller than a cell because drawRect
							// with width cellWidth covers cellWidth + 1 pixels.
							g.setClip(cX, cY, this.cellWidth + 1, this.cellHeight + 1);
							g.setColor(0xFFFFFF);
							g.fillRect(cX, cY, this.cellWidth - 1, this.cellHeight - 1);
							g.drawImage(this.image, iX, iY, Graphics.TOP | Graphics.LEFT);
							g.setColor(0x000000);
							g.drawRect(cX, cY, this.cellWidth, this.cellHeight);
							// Hint badge: a 12-pixel circle whose centre is at cX + 8, cY + 8,
							// with the home number z + 1 centred on that point.
							if (this.showHints) {
								g.setColor(0xFFFFFF);
								g.fillArc(cX + 2, cY + 2, 12, 12, 0, 360);
								g.setColor(0x000000);
								g.drawArc(cX + 2, cY + 2, 12, 12, 0, 360);
								this.appState.smallFont.drawText(g, "" + (a.z + 1), cX + 8
										- this.appState.smallFont.measureWidth("" + (a.z + 1)) / 2,
										cY + 8 - this.appState.smallFont.getLineHeight() / 2);
							}
						}
					}
				}
			} else {
				// Once solved, the full picture is drawn in one piece inside the same frame the
				// tiles occupied.
				g.setClip(x0, y0, this.tiles[0].length * this.cellWidth + 1, this.tiles.length * this.cellHeight + 1);
				g.setColor(0xFFFFFF);
				g.fillRect(x0, y0, this.tiles[0].length * this.cellWidth - 1, this.tiles.length * this.cellHeight - 1);
				g.drawImage(this.image, x0, y0, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x000000);
				g.drawRect(x0, y0, this.tiles[0].length * this.cellWidth, this.tiles.length * this.cellHeight);
			}
			g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
			if (!this.solved) {
				// The eye image appears at the bottom centre only while the puzzle is still
				// unsolved.
				if (this.main.theme.eyeImage != null) {
					g.drawImage(this.main.theme.eyeImage, this.canvasWidth / 2
								- this.main.theme.eyeImage.getWidth() / 2,
							this.canvasHeight - this.main.theme.eyeImage.getHeight(),
								Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		String movesInfo = ("No. " + appState.pollCount);
		// At scale 1 the counter sits top left; otherwise it is right aligned and the time moves
		// one line lower to avoid overlap.
		int movesX = appState.scale==1 ? 5 :
			this.canvasWidth - 5 - appState.largeFont.measureWidth(movesInfo); 
		appState.largeFont.drawText(g, movesInfo, movesX, 5);
		String timeInfo = ("Time: " + this.elapsedTime);
		int timeY = 5 + (appState.scale==1 ?
				0 : appState.largeFont.getLineHeight());
		// Measured against the fixed text "Time: 00:00" so the x position does not shift as the
		// digits change.
		int timeX = this.canvasWidth - 5 - appState.largeFont
				.measureWidth("Time: 00:00"); 
		appState.largeFont.drawText(g, timeInfo, timeX, timeY);
		g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
	}

	/**
	 * Synchronized with keyPressed and the commit step in run, so a frame never sees half-updated
	 * answer or board state.
	 */
	public final synchronized void paint(Graphics g) {
		g.setColor(this.main.theme.backgroundColor[0],
				this.main.theme.backgroundColor[1],
				this.main.theme.backgroundColor[2]);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (this.ready) {
			this.drawTheme(g);
			this.drawBoard(g);
		} else if (this.main.waitingScreen != null) {
			this.main.waitingScreen.paint(g);
		}
		if (this.ready) {
			// Darkens the screen behind any dialog by tiling the layer image across the full
			// canvas.
			if (this.choosingOption || this.showingMessage || this.finished) {
				if (this.main.theme.layerImage != null) {
					for (int x = 0; x < this.canvasWidth; x +=
							this.main.theme.layerImage.getWidth()) {
						for (int y = 0; y < this.canvasHeight; y +=
								this.main.theme.layerImage.getHeight()) {
							g.drawImage(this.main.theme.layerImage, x, y,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
		// Dialog priority: option menu first, then message popup, then the answer popup, then the
		// plain board with its soft-key labels.
		if (this.ready && this.choosingOption) {
			appState.drawRightText(g, this, "Select");
			appState.drawLeftText(g, this, "Cancel");
			this.main.theme.drawOptionsMenu(g, getWidth(), getHeight(),
					this.options, this.optionIndex);
		} else if (this.ready && this.showingMessage && this.message != null) {
			this.main.theme.drawPopup(g, getWidth(), getHeight(), this.message);
			appState.drawLeftText(g, this, "Ok");
		} else if (this.ready && this.finished) {
	        int[] popupWindowColor = this.main.theme.popupColor;
	        int[] popupWindowBorder = this.main.theme.gridColor;
			// For a 240 by 320 canvas the popup is 192 by 160 at (24, 80).
			int width = this.canvasWidth / 5 * 4;
			int height = this.canvasHeight / 2;
			int x = this.canvasWidth / 2 - width / 2;
			int y = this.canvasHeight / 2 - height / 2;
			g.setColor(popupWindowColor[0], popupWindowColor[1],
					popupWindowColor[2]);
			g.fillRoundRect(x, y, width, height, 10, 10);
			g.setColor(popupWindowBorder[0], popupWindowBorder[1],
					popupWindowBorder[2]);
			g.drawRoundRect(x, y, width, height, 10, 10);
			String wrappedText = appState.largeFont.wrapText(
					"Congratulations!", width - 10);
			String[] text = BitmapFont.splitString("\n", wrappedText);
			// The heading is drawn only at larger scales and only when the tiles really are in
			// order, not when the board was revealed by a key.
			if (appState.scale > 1 && isSolved()) {
                y += (height / 2)
                        - (8 * appState.largeFont.getLineHeight()) / 2;
                for (int i = 0; i < text.length; i++) {
                    appState.largeFont.drawText(g, text[i],
                            this.canvasWidth / 2
                                    - appState.largeFont.measureWidth(text[i])
                                    / 2, y);
                    y += appState.largeFont.getLineHeight() + 3;
                }
            } else {
                y += 5;
            }
			wrappedText = appState.smallFont.wrapText(appState.scale < 3 ? ("What's on this image?"
							+ '\n' + "Your answer:")
							: ("What's pictures on this image?" + '\n' + '\n'
							+ "Your answert:"), width - 10);
			text = BitmapFont.splitString("\n", wrappedText);
			y += (appState.scale ==  1 ? 0 : 10);
			for (int i = 0; i < text.length; i++) {
				appState.smallFont.drawText(g, text[i], this.canvasWidth / 2
						- appState.smallFont.measureWidth(text[i]) / 2, y);
				y += appState.smallFont.getLineHeight() + 3;
			}
		    int w = width / 5 * 3;
		    int h = appState.largeFont.getLineHeight() + 4;
		    int x2 = this.canvasWidth / 2 - (w / 2);
		    int y2 = y;
			g.setColor(popupWindowBorder[0], popupWindowBorder[1],
					popupWindowBorder[2]);
	        g.drawRect(x2, y2, w, h);
		    y2 += 2;
		    x2 += 2;
			// Shows committed text plus the pending multi-tap character, so the user sees the
			// letter while still cycling it.
			String buffer = answer
					+ (charIndex>-1 ? (""+keyChars[keyIndex][charIndex]) : "");
			// When the text is wider than the box, only its last six characters are shown.
			if (appState.largeFont.measureWidth(buffer) > w) {
				buffer = buffer.substring(buffer.length() - 6);
			}
			appState.largeFont.drawText(g, buffer, x2, y2);
			g.setColor(0x000000);
			int sx = 0;
			int sy = 0;
			int sw = 0;
			int sh = 0;
			// While a character is pending it is underlined; otherwise a thin vertical bar marks
			// the insertion point after the text.
			if (this.spinOffsets[this.spinIndex] > 0) {
				if (charIndex < 0) {
					sx = x2 + appState.largeFont.measureWidth(buffer);
					sy = y2;
					sw = 2;
					sh = appState.largeFont.getLineHeight();
				} else {
					int cw = appState.largeFont.measureWidth(""+keyChars[keyIndex][charIndex]);
					sx = x2 + appState.largeFont.measureWidth(buffer) - cw;
					sy = y2 + appState.largeFont.getLineHeight() - 1;
					sw = cw;
					sh = 2;
				}
				g.fillRect(sx, sy, sw, sh);
			}
			String msg = "* = Delete";
			appState.smallFont.drawText(g, msg,
					this.canvasWidth / 2 - appState.smallFont.measureWidth(msg) / 2, y + h + 4);
			appState.drawLeftText(g, this, "Exit");
			appState.drawRightText(g, this, "Next Image");
		} else if (this.ready) {
			appState.drawLeftText(g, this, "Exit");
			if (!this.solved) {
				appState.drawRightText(g, this, "New Puzzle");
			} else {
				appState.drawRightText(g, this, "Continue");
			}
		} else if (!this.ready) {
			appState.drawLeftText(g, this, "Exit");
		}
	}

	private static String formatTime(long _millis) {
		String timeStr = "";
		// Splits into whole minutes and remaining seconds, each padded to two digits; 75300 ms
		// gives 75 s, then 1 min 15 s, so "01:15". Minutes are not capped at 59.
		int secs = (int) _millis / 1000;
		int mins = secs / 60;
		secs -= mins * 60;
		timeStr = (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "")
				+ secs;
		return timeStr;
	}

	private static Vector reverseVector(Vector _vector) {
		// Builds a new vector in reverse order and leaves the input vector untouched.
		int size = _vector.size();
		Vector result = new Vector(size);
		for (int i = size - 1; i >= 0; i--) {
			result.addElement(_vector.elementAt(i));
		}
		return result;
	}
	
	/**
	 * This does size/2 random swaps and then reverses the vector when the swap count is even. For
	 * 16 tiles that is 8 swaps followed by a reverse. This layout is used directly as the board,
	 * once two tiles are swapped back where sliding could not solve it.
	 */
	private Vector shuffleVector(Vector _vector) {
		// The loop rearranges the given vector in place; the reversed copy replaces it only when
		// the swap count is even.
		int swaps = _vector.size() / 2;
		int i, j;
		Anchor temp;
		// The empty tile is captured before shuffling so its new position can be found afterwards
		// by identity.
		Anchor empty = (Anchor) _vector.lastElement();
		for (int k = 0; k < swaps; k++) {
			// Both indices are drawn independently, so i may equal j, making that swap a no-op.
			i = randomInt(_vector.size());
			j = randomInt(_vector.size());
			temp = (Anchor)_vector.elementAt(i);
			_vector.setElementAt(_vector.elementAt(j), i);
			_vector.setElementAt(temp, j);
		}
		if (swaps % 2 == 0) _vector = reverseVector(_vector);
		// Sliding is solvable when the inversions and the empty cell's distance from its home
		// corner have the same parity; otherwise swapping two other tiles makes them so.
		int pos = _vector.indexOf(empty);
		// Distance of the empty cell from the bottom-right corner; for pos 5 in a 4x4 grid, row 1
		// and column 1 give 2 + 2 = 4.
		int parity = this.rows - 1 - pos / this.cols + this.cols - 1 - pos % this.cols;
		for (i = 0; i < _vector.size(); i++) {
			for (j = i + 1; j < _vector.size(); j++) {
				if (((Anchor) _vector.elementAt(i)).z > ((Anchor) _vector.elementAt(j)).z) parity++;
			}
		}
		if (parity % 2 != 0) {
			// Picks two adjacent positions that exclude the empty tile: 2 and 3 if it sits at 0 or
			// 1, otherwise 0 and 1. One adjacent swap changes the inversion count by exactly one,
			// flipping the parity.
			i = (pos < 2) ? 2 : 0;
			temp = (Anchor) _vector.elementAt(i);
			_vector.setElementAt(_vector.elementAt(i + 1), i);
			_vector.setElementAt(temp, i + 1);
		}
		return _vector;
	}

	/**
	 * The board is solved when every z matches its row-major position 0 to 15; a missing tile or
	 * other exception counts as unsolved.
	 */
	private boolean isSolved() {
		boolean result = true;
		try {
			int zPos = 0;
			// The break ends only the inner loop; later rows are still scanned, but result stays
			// false.
			for (int i = 0; i < (this.rows); i++) {
				for (int j = 0; j < (this.cols); j++) {
					if (this.tiles[i][j].z != zPos) {
						result = false;
						break;
					}
					zPos++;
				}
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	private void moveTile() {
		int slideCol = this.emptyCol;
		int slideRow = this.emptyRow;
		// Only the first set flag is used, in the order right, left, up, down, and it moves the
		// empty cell one step.
		if (this.moveRight) {
			slideCol++;
		} else if (this.moveLeft) {
			slideCol--;
		} else if (this.moveUp) {
			slideRow--;
		} else if (this.moveDown) {
			slideRow++;
		}
		// A step off the board throws an index exception that is swallowed, so an edge move leaves
		// the tiles and move count unchanged.
		try {
			Anchor temp = this.tiles[slideRow][slideCol];
			Anchor empty = this.tiles[this.emptyRow][this.emptyCol];
			this.tiles[this.emptyRow][this.emptyCol] = temp;
			this.tiles[slideRow][slideCol] = empty;
			this.emptyCol = slideCol;
			this.emptyRow = slideRow;
			this.moveCount++;
		} catch (Exception e) {
		}
		// Every flag is cleared after each call, so one key press moves at most one tile.
		this.moveRight = false;
		this.moveLeft = false;
		this.moveDown = false;
		this.moveUp = false;
		this.solved = isSolved();
	}

	private void initTiles() {
		int counter = 0;
		Vector tilesVec = new Vector();
		for (int i = 0; i < this.rows; i++) {
			for (int j = 0; j < this.cols; j++) {
				// The running counter becomes each tile's home index z, so the last one created, z
				// = 15, is the empty cell.
				tilesVec.addElement(new Anchor(j,
	                    i, j, i, counter));
	            counter++;
			}
		}
		tilesVec = shuffleVector(tilesVec);
		counter = 0;
		Anchor temp, src;
		for (int row = 0; row < this.tiles.length; row++) {
			for (int col = 0; col < this.tiles[0].length; col++) {
				src = (Anchor)tilesVec.elementAt(counter);
				// Fresh anchors are built for the board so each carries its new row and column
				// along with its source position and z.
				temp = new Anchor(row, col, src.x,
						src.y, src.z);
				this.tiles[row][col] = temp;
				// Records where the empty tile ended up after shuffling, which moveTile needs as
				// its starting point.
				if (src.z == tilesVec.size()-1) {
					this.emptyCol = col;
					this.emptyRow = row;
				}
				counter++;
			}
		}
	}

	/* The event handling methods */

	private void handleDigitKey(int _code) {
		// Multi-tap entry: repeating the same digit cycles its row, wrapping at the end; pressing
		// 2 ten times wraps row 2 back to 'a'. A different digit first commits the pending
		// character, so 2, 2, 3 appends 'b' and leaves 'd' pending. Keys other than 0 to 9 are
		// ignored.
		int digit = -1;
		switch (_code) {
		case Canvas.KEY_NUM0:
			digit = 0;
			break;
		case Canvas.KEY_NUM1:
			digit = 1;
			break;
		case Canvas.KEY_NUM2:
			digit = 2;
			break;
		case Canvas.KEY_NUM3:
			digit = 3;
			break;
		case Canvas.KEY_NUM4:
			digit = 4;
			break;
		case Canvas.KEY_NUM5:
			digit = 5;
			break;
		case Canvas.KEY_NUM6:
			digit = 6;
			break;
		case Canvas.KEY_NUM7:
			digit = 7;
			break;
		case Canvas.KEY_NUM8:
			digit = 8;
			break;
		case Canvas.KEY_NUM9:
			digit = 9;
			break;
		}
		if (digit == -1) return;
		if (digit == this.keyIndex) {
			this.charIndex++;
			if (this.charIndex >= this.keyChars[digit].length) {
				this.charIndex = 0;
			}
		} else {
			if (this.charIndex > -1) {
				this.answer += this.keyChars[this.keyIndex][this.charIndex]; 
			}
			this.charIndex = 0;
		}
		this.keyIndex = digit;
		this.lastKeyTime = System.currentTimeMillis();
	}
	
	public final synchronized void keyPressed(int keyCode) {
		// While loading, only the exit soft key is handled.
		if (!this.ready) {
			// These key codes are the soft keys. -6/-7 are left and right while appState.active
			// is false, and ±21/±22 while it is true.
			if (!this.appState.active && keyCode == -6
					|| this.appState.active
					&& (keyCode == -21 || keyCode == 21)) { // exit
				this.main.exit();
				return;
			}
		} else if (this.showingMessage) {
			if (!this.appState.active && keyCode == -6
					|| this.appState.active
					&& (keyCode == -21 || keyCode == 21)) { // ok
				this.showingMessage = false;
				this.repaint();
				return;
			}
		} else if (this.choosingOption) {
			if (!this.appState.active && keyCode == -6
					|| this.appState.active
					&& (keyCode == -21 || keyCode == 21)) { // cancel option
				this.choosingOption = false;
				this.repaint();
				return;
			} else if (!this.appState.active && keyCode == -7
					|| this.appState.active
					&& (keyCode == -22 || keyCode == 22)) { // select option
				return;
			}
			// Up and down move the highlighted option and wrap; with three options, Up from index
			// 0 goes to -1 and wraps to 2.
			int action = getGameAction(keyCode);
			if (action == Canvas.UP) {
				this.optionIndex--;
				if (this.optionIndex >= 0) return;
				this.optionIndex = this.options.length-1;
			} else if (action == Canvas.DOWN) {
				this.optionIndex++;
				if (this.optionIndex <= this.options.length-1) return;
				this.optionIndex = 0;
			}
			return;
		} else if (!this.appState.active && keyCode == -6
				|| this.appState.active
				&& (keyCode == -21 || keyCode == 21)) { // exit
			this.main.exit();
			return;
		} else if (!this.appState.active && keyCode == -7
				|| this.appState.active
				&& (keyCode == -22 || keyCode == 22)) { // solve, then ask for the answer, then submit it
			// The right soft key steps through three stages: first reveal the solved picture, then
			// open the answer popup, then submit with startLoading(3) once the committed answer is
			// non-empty; a pending multi-tap character does not count yet.
			if (!this.solved) {
				this.solved = true;
				this.repaint();
				return;
			} else {
				if (!this.finished) {
					this.finished = true;
					this.repaint();
					return;
				} else {
					if (this.answer.equals("")) {
						this.message =
							"Please enter a word that describes the image.";
						this.showingMessage = true;
						this.repaint();
						return;
					}
					this.main.startLoading(3);
					return;
				}
			}
		} else {
			// Digit, '*' and '#' go to text entry only while the answer popup is open; otherwise
			// keys drive the board.
			int action = getGameAction(keyCode);
			if (this.finished) {
				// '*' deletes. If a character is pending, it is discarded first, and only
				// then is the last committed character removed.
				if (keyCode == Canvas.KEY_STAR) { /* delete */
					// Example: with answer "ca" and 't' pending, the first '*' drops 't' and a
					// second '*' leaves "c".
					if (this.answer.length() > 0 || this.charIndex > -1) {
						if (this.charIndex > -1) {
							this.charIndex = -1;
						} else {
							this.answer = this.answer.
								substring(0, this.answer.length() - 1);
						}
					}
				} else if (keyCode == Canvas.KEY_POUND) { /* enter/done */
					// '#' commits the pending character immediately instead of waiting for the
					// one-second timeout.
					if (this.keyIndex > -1 && this.charIndex > -1) {
						this.answer += this.keyChars[this.keyIndex][this.charIndex]; 
						this.charIndex = -1;
					}
				} else {
					this.handleDigitKey(keyCode);
				}
				return;
			}
			// the flags move the empty cell, opposite to the pressed direction
			if (action == Canvas.LEFT) {
				this.moveRight = true;
				moveTile();
			}
			if (action == Canvas.RIGHT) {
				this.moveLeft = true;
				moveTile();
			}
			if (action == Canvas.UP) {
				this.moveDown = true;
				moveTile();
			}
			if (action == Canvas.DOWN) {
				this.moveUp = true;
				moveTile();
			}
			if (action == Canvas.FIRE) {
				this.showHints = !this.showHints;
			}
			// In play mode '#' marks the board solved without checking the tiles.
			if (keyCode == Canvas.KEY_POUND) {
				this.solved = true;
			}
		}
	}

	public final void keyReleased(int keyCode) {
	}
	
	/**
	 * Returns the trimmed value of the first param with this key, so a later duplicate is ignored;
	 * returns "" when absent.
	 */
	public final String getParam(String _key) {
		for (int i=0; i<this.params.size(); i++) {
			String[] item = (String[])this.params.elementAt(i);
			if (item[0].equals(_key)) {
				return item[1].trim();
			}
		}
		return "";
	}

	/* The animation methods */

	private void startThread() {
		// A second thread is never started while one is recorded, so repeated calls cannot create
		// parallel timers.
		if (this.gameThread == null) {
			this.gameThread = new Thread(this);
			// Start the thread
			this.gameThread.start();
		}
	}

	/**
	 * Stops the loop cooperatively: run exits when it next sees that gameThread no longer refers
	 * to it.
	 */
	public final void stopThread() {
		this.gameThread = null;
	}

	public final void run() {
		try {
			// Remember the ID of this thread
			Thread myThread = Thread.currentThread();
			// While the thread is running...
			while (this.gameThread == myThread) {
				try {
					// Steps the blink cycle of 8 entries; at one tick per 50 ms the cursor pattern
					// repeats every 400 ms.
					this.spinIndex++;
					if (this.spinIndex > this.spinOffsets.length-1) {
						this.spinIndex = 0;
					}
					// The clock freezes once the board is solved, so the shown time is the solving
					// time.
					if (!this.solved) {
						this.elapsedTime = formatTime(System.currentTimeMillis()
								- this.startTime);
					}
					// Multi-tap timeout: after more than 1 s idle, the pending character is
					// appended and the pending state is cleared, never between a key's or a
					// paint's reads of that state.
					synchronized (this) {
						if (this.finished && System.currentTimeMillis() - this.lastKeyTime > 1000
								&& this.keyIndex > -1 && this.charIndex > -1) {
							this.answer += this.keyChars[this.keyIndex][this.charIndex]; 
							this.keyIndex = -1;
							this.charIndex = -1;
						}
					}
					// serviceRepaints waits for the frame to finish before sleeping, so frames do
					// not pile up.
					this.repaint();
					this.serviceRepaints();
					try {
						Thread.sleep(50);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) { e.printStackTrace(); }
			}
		} catch (Exception e) { 
            e.printStackTrace();
		}
		return;
	}

	/**
	 * Each time the canvas becomes visible a new animation thread starts, since hideNotify clears
	 * the reference.
	 */
	public final void showNotify() {
		System.out.println("start");
		// let the thread animate the content
		this.startThread();
	}

	/**
	 * Hiding the canvas stops the timer and blink, and also pauses the multi-tap timeout.
	 */
	public final void hideNotify() {
		System.out.println("stop");
		// remove the running thread
		this.stopThread();
	}

	/**
	 * Console output only; nothing is stored.
	 */
	private static void log(String _msg) {
		System.out.println(_msg);
	}
}
