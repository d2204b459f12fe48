/*
 * Plays the MIDlet through Phone: each test starts it, presses keys on the splash and the board
 * canvas, and checks public fields. Private fields and Displayable's command list are reached by
 * reflection. The stub is started before each test and stopped after the class; one test stops it,
 * and the next test's @Before starts a fresh one. The stub's tags.txt and pictures folder stay in
 * place between tests, so tags accumulate.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the round, played through the MIDlet in the emulated phone. */
public class RoundTest {

    /**
     * Needed before every test, not just once, because
     * serverGoneShowsTheErrorAlertWithRestartAndExit stops the stub; startStub returns at once
     * while the stub is still alive.
     */
    @Before
    public void startStub() throws Exception {
        Phone.startStub();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        Phone.stopStub();
    }

    @Test
    public void startShowsTheSplashWithFontsThemeAndCounterLoaded() throws Exception {
        Main main = Phone.start();
        assertFalse(main.splashScreen.isImageEmpty());
        assertFalse(main.waitingScreen.isImageEmpty());
        // the default device is 176 px wide: scale 2, fonts_2
        assertEquals(2, main.appState.scale);
        assertEquals(13, main.appState.largeFont.getLineHeight());
        assertEquals(10, main.appState.smallFont.getLineHeight());
        assertArrayEquals(new int[] { 32, 32, 32 }, main.theme.backgroundColor);
        assertArrayEquals(new int[] { 0, 64, 128 }, main.theme.popupColor);
        assertNotNull(main.theme.titleImage);
        assertNotNull(main.theme.layerImage);
        assertNotNull(main.theme.eyeImage);
        // The poll counter starts at 1, and that offset gives the stub's first picture, a.png.
        assertEquals(1, main.appState.pollCount);
        assertTrue(RecordStorage.hasStore("ypuzzler"));
    }

    @Test
    public void splashKeyShowsAShuffledBoardOfThePictureWithNumberAndClock() throws Exception {
        Main main = Phone.board();
        PuzzleCanvas board = main.mainScreen;
        assertSame(board, main.appState.display.getCurrent());
        assertTrue(board.imageUrl.endsWith("/a.png"));
        // The 300x200 picture comes back as a 156x156 square, so the board asks for that size.
        assertEquals(156, board.image.getWidth());
        assertEquals(156, board.image.getHeight());
        assertEquals(Phone.RED, Phone.centreColour(board.image));
        assertFalse(board.solved);
        // The clock shows mm:ss and reaches 00:01 after about a second on the board.
        Phone.waitFor("the clock", () -> board.elapsedTime.equals("00:01"));
        // each board dealt can be slid home
        byte[] png = Phone.png(156, 156, Phone.RED);
        // setImage deals a new shuffle each time; 40 deals make it unlikely that an odd
        // permutation would slip through.
        for (int deal = 0; deal < 40; deal++) {
            board.setImage(png);
            assertTrue(solvable((Anchor[][]) field(board, "tiles")));
        }
    }

    @Test
    public void arrowsSlideTilesFireTogglesNumbersAndPoundSolves() throws Exception {
        PuzzleCanvas board = Phone.board().mainScreen;
        // DOWN slides the tile above into the empty cell until the empty cell is in the top row
        int rows = board.emptyRow;
        int col = board.emptyCol;
        for (int i = 0; i <= rows; i++) {
            board.keyPressed(Phone.DOWN);
        }
        assertEquals(0, board.emptyRow);
        assertEquals(col, board.emptyCol);
        assertEquals(rows, board.moveCount);
        // Picks a side that has a neighbour. If col is below 3, LEFT moves the empty cell to col +
        // 1; otherwise RIGHT moves it to col - 1, so col 3 becomes 2.
        int step = col < 3 ? 1 : -1;
        board.keyPressed(step == 1 ? Phone.LEFT : Phone.RIGHT);
        assertEquals(col + step, board.emptyCol);
        assertEquals(rows + 1, board.moveCount);

        board.keyPressed(Phone.FIRE);
        assertTrue(board.showHints);
        board.keyPressed(Phone.FIRE);
        assertFalse(board.showHints);

        // # solves at once, and the clock stops: elapsedTime is unchanged after 1.1 s.
        board.keyPressed(Canvas.KEY_POUND);
        assertTrue(board.solved);
        String time = board.elapsedTime;
        Thread.sleep(1100);
        assertEquals(time, board.elapsedTime);
    }

    @Test
    public void answerPopupTakesMultiTapPoundAndStar() throws Exception {
        PuzzleCanvas board = Phone.board().mainScreen;
        // The first SOFT_RIGHT solves the board and the second opens the answer entry. A third
        // press with an empty answer shows the prompt message, and SOFT_LEFT dismisses it.
        board.keyPressed(Phone.SOFT_RIGHT);
        assertTrue(board.solved);
        assertFalse(board.finished);
        board.keyPressed(Phone.SOFT_RIGHT);
        assertTrue(board.finished);

        board.keyPressed(Phone.SOFT_RIGHT);
        assertTrue((Boolean) field(board, "showingMessage"));
        assertEquals("Please enter a word that describes the image.", field(board, "message"));
        board.keyPressed(Phone.SOFT_LEFT);
        assertFalse((Boolean) field(board, "showingMessage"));

        // a second press of one key cycles, another key commits, # commits
        type(board, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_POUND);
        assertEquals("bd", board.answer);
        // a pending letter is committed after a second
        type(board, Canvas.KEY_NUM4);
        assertEquals("bd", board.answer);
        Phone.waitFor("the multi-tap timeout", () -> board.answer.equals("bdg"));
        // * discards a pending letter first, and otherwise removes the last one
        type(board, Canvas.KEY_NUM5, Canvas.KEY_STAR, Canvas.KEY_POUND);
        assertEquals("bdg", board.answer);
        type(board, Canvas.KEY_STAR, Canvas.KEY_STAR, Canvas.KEY_STAR);
        assertEquals("", board.answer);
        type(board, Canvas.KEY_NUM2, Canvas.KEY_STAR, Canvas.KEY_NUM3, Canvas.KEY_POUND);
        assertEquals("d", board.answer);
    }

    @Test
    public void answerReachesTheStubAsTagAndTheNextPictureComes() throws Exception {
        Main main = Phone.board();
        String url = main.mainScreen.imageUrl;
        sendTag(main, Canvas.KEY_NUM3);
        List<String> tags = Files.readAllLines(new File(Phone.pictures, "tags.txt").toPath(), StandardCharsets.UTF_8);
        // The stub appends offset, URL and tag separated by tabs; the last line is read because
        // earlier tests also add lines.
        assertEquals("1\t" + url + "\td", tags.get(tags.size() - 1));
        // Sending the tag advances the counter to 2, and the stub's second picture is the green
        // b.png.
        assertEquals(2, main.appState.pollCount);
        assertEquals(Phone.GREEN, Phone.centreColour(main.mainScreen.image));
        assertFalse(main.mainScreen.solved);
        assertFalse(main.mainScreen.finished);
    }

    @Test
    public void exitStoresTheCounterAndTheNextStartGoesOnFromIt() throws Exception {
        Main main = Phone.board();
        sendTag(main, Canvas.KEY_NUM6);
        // SOFT_LEFT on the board exits the MIDlet, so MIDletBridge no longer returns this
        // instance.
        main.mainScreen.keyPressed(Phone.SOFT_LEFT);
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());

        // restart keeps the record store, so the stored counter 2 brings b.png.
        Main next = Phone.board(Phone.restart());
        assertEquals(2, next.appState.pollCount);
        assertTrue(next.mainScreen.imageUrl.endsWith("/b.png"));
    }

    @Test
    public void serverGoneShowsTheErrorAlertWithRestartAndExit() throws Exception {
        // The proxy properties still point at the stopped stub's port, so the splash key's request
        // fails and the error Alert appears.
        Phone.stopStub();
        Main main = Phone.start();
        main.splashScreen.keyPressed(Phone.FIRE);
        Phone.waitFor("the alert", () -> main.appState.display.getCurrent() instanceof Alert);
        Alert alert = (Alert) main.appState.display.getCurrent();
        assertEquals("Fehler", alert.getTitle());

        // The command is fired directly through commandAction, in the way the soft key would
        // deliver it.
        main.commandAction(command(alert, "Restart"), alert);
        Phone.waitFor("the splash", () -> main.appState.display.getCurrent() == main.splashScreen);
        main.splashScreen.keyPressed(Phone.FIRE);
        Phone.waitFor("the alert", () -> main.appState.display.getCurrent() instanceof Alert);
        Alert again = (Alert) main.appState.display.getCurrent();
        main.commandAction(command(again, "Exit"), again);
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
    }

    /** Solves the board, types one letter in the answer popup and sends it, waiting for the next picture. */
    private static void sendTag(Main main, int key) throws Exception {
        PuzzleCanvas board = main.mainScreen;
        String url = board.imageUrl;
        // Key order: # solves, SOFT_RIGHT opens the answer entry, the digit leaves a letter
        // pending, # commits it, and the last SOFT_RIGHT sends the tag.
        type(board, Canvas.KEY_POUND, Phone.SOFT_RIGHT, key, Canvas.KEY_POUND, Phone.SOFT_RIGHT);
        // Waits until the board is ready, shows a new URL and has left the finished state, which
        // together mark the next picture.
        Phone.waitFor("the next picture", () -> board.ready && !board.imageUrl.equals(url) && !board.finished);
    }

    private static void type(PuzzleCanvas board, int... keys) {
        for (int key : keys) {
            board.keyPressed(key);
        }
    }

    /** Sliding keeps the parity of the inversions plus the empty cell's distance from its home corner. */
    private static boolean solvable(Anchor[][] tiles) {
        // Reads the tiles' z values in row-major order and counts the pairs that are out of order.
        // It treats z 15 as the empty cell and adds its distance from (3,3), which is 6 - row -
        // col. For example, with only two tiles swapped and the empty cell at home, the count is
        // 1, which is odd, so the board is unsolvable.
        int[] z = new int[16];
        int parity = 0;
        for (int i = 0; i < 16; i++) {
            z[i] = tiles[i / 4][i % 4].z;
            for (int j = 0; j < i; j++) {
                parity += z[j] > z[i] ? 1 : 0;
            }
            parity += z[i] == 15 ? 6 - i / 4 - i % 4 : 0;
        }
        return parity % 2 == 0;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The command the alert shows under the given label, as the phone's soft key would fire it. */
    private static Command command(Displayable screen, String label) throws Exception {
        // Displayable's command list is read by reflection with setAccessible and comes back as a
        // Vector.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        throw new AssertionError("no command " + label);
    }
}
