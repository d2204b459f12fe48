import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas extends Canvas implements Runnable {

	// Bild, Animationsbild und Besitzer
	public Image image = null;
	public int frame = 0;
	private Main owner = null;
	public Thread thread = null;

	/**
	 * Erstellt die Canvas mit einem Bild.
	 */
	public ImageCanvas(Main owner, String file, boolean fullScreenMode) {
		// Vollbildmodus setzen
		this.setFullScreenMode(fullScreenMode);

		// Referenz auf Main
		this.owner = owner;

		// Versuche das Bild zu laden
		try {
			image = Image.createImage(file);
		} catch (Exception e) {
		}

	}

	/**
	 * Prüft, ob kein Bild geladen ist.
	 */
	public final boolean isImageEmpty() {
		if (image == null) {
			return true;
		}
		return false;
	}

	/**
	 * Lösche das Image.
	 */
	public final void releaseImage() {
		image = null;
		System.gc();
	}

	/**
	 * Zeichne die Canvas.
	 */
	public final void paint(Graphics g) {

		// The same class draws two screens: the waiting screen with a loading animation, and
		// otherwise a centred image with attribution text.
		if (this == owner.waitingScreen) {
			// Clip auf die ganze Fläche setzen
			g.setClip(0, 0, this.getWidth(), this.getHeight());

			// Berechne die Position für die Animation und den Text
			int y = this.getHeight() / 2 - 10;
			int x = this.getWidth() / 2 - 10;

			// The title image and loading text are left out while loadStage is 1.
			if (owner.theme != null && owner.loadStage != 1) {
				owner.theme.drawTitleImage(g);

				int textY = y + 25;
				String loadText = "Loading ...";
				owner.appState.smallFont.drawText(g, loadText,
						this.getWidth() / 2
								- owner.appState.smallFont.measureWidth(loadText)
								/ 2, textY);
			}

			// Male die Animation
			if (image != null) {
				// Clip für die Animation
				g.setClip(x, y, 20, 20);
				// The image is a horizontal strip of eight 20-pixel frames; the clip shows one,
				// e.g. frame 3 shifts the strip 60 pixels left.
				g.drawImage(image, x - frame * 20, y,
						Graphics.TOP | Graphics.LEFT);
				// Each paint advances one frame, so at roughly 50 ms per cycle the eight frames
				// loop about every 400 ms.
				frame++;
				if (frame == 8) {
					frame = 0;
				}
				g.setClip(0, 0, this.getWidth(), this.getHeight());
			}
		}

		else {
			// Hintergrund in der Hintergrundfarbe
			g.setColor(owner.theme.backgroundColor[0],
					owner.theme.backgroundColor[1],
					owner.theme.backgroundColor[2]);

			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			if (image != null) {
				int posX = this.getWidth() / 2 - image.getWidth() / 2;
				// Raised by one line height so the image and the text under it stay roughly
				// centred together.
				int posY = this.getHeight() / 2 - image.getHeight() / 2
						- owner.appState.smallFont.getLineHeight();
				g
						.drawImage(image, posX, posY, Graphics.TOP
								| Graphics.LEFT);
				posY += image.getHeight();
				String attribution = "Images provided by Yahoo.\nPress any key.";
				attribution = owner.appState.smallFont.wrapText(attribution,
						this.getWidth());
				// wrapText inserts line breaks to fit the width; each piece is then centred
				// separately.
				String[] attributionLines = BitmapFont.splitString("\n",
						attribution);
				for (int i = 0; i < attributionLines.length; i++) {
					owner.appState.smallFont.drawText(g, attributionLines[i],
							this.getWidth() / 2
									- owner.appState.smallFont
											.measureWidth(attributionLines[i])
									/ 2, posY);
					posY += owner.appState.smallFont.getLineHeight() + 3;
				}
			}
		}
	}
	
	public final void keyPressed(int i) {
		// Any key leaves the splash and hands this canvas back to the owner.
		owner.leaveSplash(this);
	}

	/**
	 * Startet den Thread.
	 */
	public final void startThread() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Stoppt den Thread.
	 */
	public final void stopThread() {
		// Clearing the field ends run at its next check, since the loop only continues while the
		// field still points to the running thread.
		thread = null;
	}

	/**
	 * Der Hintergrundthread, der die Seite für die Animation neu zeichnet.
	 */
	public final void run() {
		try {
			Thread currentThread = Thread.currentThread();
			// A stop followed by a quick restart gives a new thread object, so the old loop exits
			// instead of both repainting.
			while (thread == currentThread) {
				try {
					repaint();
					serviceRepaints();
					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}

				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sobald die Seite angezeigt wird, soll der Hintergrundthread gestartet
	 * werden.
	 */
	public final void showNotify() {
		this.startThread();
	}

	/**
	 * Sobald die Seite nicht mehr gezeigt wird, muss der Thread gestoppt
	 * werden.
	 */
	public final void hideNotify() {
		this.stopThread();
	}

}
