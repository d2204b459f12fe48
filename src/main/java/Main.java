/*
 * Runs a MIDlet whose work happens on background threads: each run() waits until the waiting
 * screen is current, then performs the one step chosen by loadStage. Stage 1, started by the
 * constructor, sets the scale and loads configuration, the saved poll counter, theme, connection,
 * splash and puzzle canvas. Leaving the splash starts stage 2, which loads image data at the
 * counter's offset. Stage 3 sends the puzzle canvas's answer as a tag and advances the counter,
 * stage 6 requests the image again at the grid size, and exit() saves the counter.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet implements Runnable, CommandListener {

    /**
     * Chooses the branch run() takes; run() handles 1, 2, 3 and 6, and any other value makes it
     * return after the wait loop without doing anything.
     */
    public int loadStage = 1;
    public UiTheme theme = null;
    public GameApp appState = null;
    public ImageCanvas splashScreen = null;
    public ImageCanvas waitingScreen = null;
    public PuzzleCanvas mainScreen = null;
    public WebConnection connection = null;
    private Form form = null;
    private String url = "";
    /**
     * Each row is read as column 1 the parameter name, column 2 its value and column 3 a marker,
     * where "-1" means the value is not taken from the form.
     */
    private String[][] fields = null;
    private Alert alert;
    /**
     * Record store name holding appState.pollCount between launches.
     */
    private String recordName = "ypuzzler";

    public Main() {
        new CharTable();
        appState = new GameApp();
        // The display must be stored before anything calls setCurrent, and the worker thread
        // starts only after the waiting screen is set current so its wait loop can end.
        appState.display = Display.getDisplay(this);
        waitingScreen = new ImageCanvas(this, "/waiting.png", true);
        appState.display.setCurrent(waitingScreen);
        waitingScreen.startThread();
        loadStage = 1;
        new Thread(this).start();
    }

    public void run() {
        try {
            // wait until the waiting screen is actually shown
            while (this.appState.display.getCurrent() != waitingScreen) {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }

            if (this.loadStage == 1) {
                try {
                    int width = this.waitingScreen.getWidth();
                    int height = this.waitingScreen.getHeight();
                    // Scale from screen width: 175 gives 1, 176 through 240 give 2, and 241 or
                    // more give 3.
                    int scale = 2;
                    if (width > 240) {
                        scale = 3;
                    }
                    if (width < 176) {
                        scale = 1;
                    }
                    this.appState.scale = scale;
                    this.appState.loadConfig();

                    this.url = this.appState.gatewayUrl;

                    // On first launch the store is created with 1 and pollCount keeps the value
                    // GameApp gives it; later launches resume from the count saved by exit().
                    if (RecordStorage.hasStore(this.recordName)) {
                        this.appState.pollCount = RecordStorage.loadInt(this.recordName);
                    } else {
                        RecordStorage.saveInt(this.recordName, 1);
                    }

                    this.theme = new UiTheme(this.appState);
                    this.theme.loadLayout();
                    this.connection = new WebConnection(this);
                    this.splashScreen = new ImageCanvas(this, "/splash_" + ((scale == 1) ? 1 : 2) + ".png", true);
                    this.mainScreen = new PuzzleCanvas(this, this.appState, width, height);

                    // The splash is shown before the waiting animation stops; leaving it through
                    // leaveSplash is what starts stage 2.
                    this.appState.display.setCurrent(this.splashScreen);
                    this.waitingScreen.stopThread();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The alert's commands reach commandAction, which either exits or restarts
                    // stage 1.
                    showPopupMessage("Error", "Couldn\u00b4t load the application data. " + ex, false);
                    return;
                }
            }

            if (this.loadStage == 2) { // next image
                releaseScreen();

                // The offset is the saved counter, so with pollCount 5 the request ends in
                // "&offset=5".
                this.url = "http://tagger.example/apps/ImageTagger/manager.php?cmd=getImageData" + "&offset="
                        + this.appState.pollCount;

                this.appState.display.setCurrent(this.mainScreen);
                this.mainScreen.loadImageData(this.url);
                this.waitingScreen.stopThread();
                return;
            }

            if (this.loadStage == 6) { // resize image
                releaseScreen();
                this.url = "http://tagger.example/apps/ImageTagger/manager.php?cmd=getImage" + "&w="
                        + this.mainScreen.gridWidth + "&h=" + this.mainScreen.gridHeight + "&url="
                        + WebConnection.urlEncode(this.mainScreen.imageUrl);

                this.appState.display.setCurrent(this.mainScreen);
                this.mainScreen.loadFromUrl(this.url);
                this.waitingScreen.stopThread();
                return;
            }

            if (this.loadStage == 3) { // tagged image
                releaseScreen();

                // The offset is read before the increment below, so the tag goes out with the same
                // offset stage 2 used: pollCount 5 sends offset=5 and leaves 6.
                int offset = this.appState.pollCount;

                String tag = this.mainScreen.answer;

                String query = "http://tagger.example/apps/ImageTagger/manager.php?cmd=tagImage&url="
                        + WebConnection.urlEncode(this.mainScreen.imageUrl) + "&offset="
                        + offset + "&tag=" + WebConnection.urlEncode(tag);

                this.appState.pollCount++;

                this.appState.display.setCurrent(this.mainScreen);
                this.mainScreen.loadImageData(query);
                this.waitingScreen.stopThread();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row adds "&name=value" with only the value percent-encoded, so {"x", "name", "a b"}
     * yields "&name=a%20b"; null gives an empty string.
     */
    public final String buildQuery(String[][] vars) {
        if (vars == null) {
            return "";
        }

        String query = "";
        for (int i = 0; i < vars.length; i++) {
            query = (query + "&" + vars[i][1] + "=" + WebConnection.urlEncode(vars[i][2]));
        }

        return query;
    }

    /**
     * Form items are matched to rows by index, so item i must belong to row i; rows marked "-1"
     * keep their stored value.
     */
    private void submitForm() {
        for (int i = 0; i < this.fields.length; i++) {
            if (!this.fields[i][3].equals("-1")) {
                TextField tmpField = (TextField) this.form.get(i);
                this.fields[i][2] = tmpField.getString();
            }

        }

        this.url = this.mainScreen.getParam("script_url") + buildQuery(this.fields);
        startLoading(3);
    }

    /**
     * Only param is percent-encoded; command is used as given. loadStage is left unchanged, so the
     * new thread runs the stage last set.
     */
    public final void loadUrl(String command, String param) {
        this.url = (command + WebConnection.urlEncode(param));
        this.appState.display.setCurrent(this.waitingScreen);
        this.waitingScreen.startThread();
        new Thread(this).start();
    }

    /**
     * The splash image is released only after stage 1 and only while it still holds one; dropping
     * the form makes commandAction stop matching it.
     */
    private void releaseScreen() {
        if ((this.loadStage != 1) && (this.splashScreen != null) && (!this.splashScreen.isImageEmpty())) {
            this.splashScreen.releaseImage();
        }

        if (this.form != null) {
            this.form = null;
        }
    }

    /**
     * loadStage is set before the thread starts so run() sees it, and the waiting screen is made
     * current so run()'s wait loop ends; this needs stage 1 to have built mainScreen.
     */
    public final void startLoading(int stage) {
        System.out.println("Starting loading stage: " + stage);
        this.loadStage = stage;
        this.appState.display.setCurrent(this.waitingScreen);
        this.mainScreen.stopThread();
        this.waitingScreen.startThread();
        new Thread(this).start();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        exit();
    }

    /**
     * The counter is saved first so the next launch resumes at the same offset, then both images
     * are released before the MIDlet reports itself destroyed.
     */
    public final void exit() {
        RecordStorage.saveInt(this.recordName, this.appState.pollCount);
        releaseScreen();
        this.waitingScreen.releaseImage();
        System.gc();
        notifyDestroyed();
    }

    /**
     * Only the splash screen triggers stage 2; calls from other canvases are ignored.
     */
    public final void leaveSplash(Canvas screen) {
        if (screen == this.splashScreen)
            startLoading(2);
    }

    /**
     * On the form, a command's priority is used as an index to look up "option_url_<n>". On the
     * alert, a Command.EXIT command quits and any other command restarts from stage 1.
     */
    public void commandAction(Command command, Displayable screen) {
        if (screen == this.form) {
            if (command == this.appState.exitCommand) {
                exit();
            } else {
                int index = command.getPriority();
                String url = this.mainScreen.getParam("option_url_" + index);
                // The option URL "j2me:send" submits the form instead of loading a page.
                if (!url.equals("j2me:send")) {
                    loadUrl(url, "");
                } else {
                    submitForm();
                }
            }
        } else if (screen == this.alert) {
            if (command.getCommandType() == Command.EXIT) {
                exit();
            } else {
                startLoading(1);
            }
        }
    }

    /**
     * The alert replaces the current screen and routes its commands to commandAction's alert
     * branch.
     */
    public final void showPopupMessage(String title, String message, boolean canRestart) {
        System.out.println("showPopupMessage: " + title + " / " + message);
        this.alert = new Alert(title, message, null, AlertType.ERROR);
        this.alert.addCommand(new Command("Exit", Command.EXIT, 0));
        if (canRestart)
            this.alert.addCommand(new Command("Restart", Command.SCREEN, 0));
        else {
            this.alert.addCommand(new Command("Restart", Command.SCREEN, 0));
        }
        this.alert.setCommandListener(this);
        this.appState.display.setCurrent(this.alert);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }
}
