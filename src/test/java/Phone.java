/*
 * Boots the MIDlet in MicroEmulator's headless device, with a file record store kept under a
 * temporary home folder, and runs the ImageTagger stub as a separate Java process that serves two
 * 300x200 one-colour pictures, red a.png and green b.png, from a second temporary folder. The
 * state shared by the test classes is static: the two folders, which live for the whole JVM, and
 * the stub process. Class initialisation sets user.home before any emulator start. startStub must
 * run before the MIDlet makes a request, and start or restart must run before board. Every wait
 * polls through waitFor.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the phone does, in MicroEmulator's headless device, and the ImageTagger
 * stub from stubs/ behind the JVM's HTTP proxy, serving two pictures made here.
 */
final class Phone {
    // the key codes of MicroEmulator's default device
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The colours of a.png and b.png, compared with centreColour's 24-bit result.
     */
    static final int RED = 0xc81e1e, GREEN = 0x1ec81e;

    /**
     * Static fields are initialised before the static block, so both folders exist before
     * user.home is pointed at home and before the pictures are written.
     */
    static final File home = temporaryFolder("phone");
    static final File pictures = temporaryFolder("pictures");
    private static Process stub;

    static {
        // This has to happen before Headless.main runs so that MicroEmulator's .microemulator
        // folder, which start deletes, lands in the temporary home.
        System.setProperty("user.home", home.getPath());
        picture("a.png", RED);
        picture("b.png", GREEN);
    }

    /** Starts Main with an empty record store and waits for the splash. */
    static Main start() throws Exception {
        // Removes the stored records so the MIDlet starts as if new; when the folder is missing,
        // listFiles gives null and delete simply returns false.
        deleteAll(new File(home, ".microemulator"));
        return restart();
    }

    /** Starts Main again, keeping the record store, and waits for the splash. */
    static Main restart() throws Exception {
        // "--rms file" keeps the record store on disk, which is what lets restart find the counter
        // written by an earlier run.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "Main" });
        Main main = (Main) MIDletBridge.getCurrentMIDlet();
        waitFor("the splash", () -> main.splashScreen != null && main.appState.display.getCurrent() == main.splashScreen);
        return main;
    }

    /** Starts Main and leaves the splash with a key, waiting for the board. */
    static Main board() throws Exception {
        return board(start());
    }

    static Main board(Main main) throws Exception {
        main.splashScreen.keyPressed(FIRE);
        waitFor("the board", () -> main.mainScreen.ready && main.mainScreen.image != null);
        return main;
    }

    static int centreColour(Image image) {
        int[] rgb = new int[1];
        // Reads a single pixel at the centre; getRGB returns ARGB, so the alpha byte is masked
        // off. For a 156x156 board, the pixel is (78, 78).
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static void startStub() throws Exception {
        // Reuses a stub that is still running, because RoundTest calls this before every test.
        if (stub != null && stub.isAlive()) {
            return;
        }
        int port;
        // Binding port 0 makes the system pick a free port, which is read and then released for
        // the stub to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the stub file through the single-file source launcher of the same Java
        // installation; inheritIO puts its request log in the test output.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ImageTaggerStub.java",
                "" + port, pictures.getPath()).inheritIO().start();
        // The proxy properties send the MIDlet's HTTP requests to the stub, whatever host its URLs
        // name.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
        waitFor("the stub", () -> {
            try (Socket socket = new Socket("localhost", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    static void stopStub() throws Exception {
        if (stub != null) {
            // Waits for the process to exit before returning. stub stays non-null, but startStub
            // checks isAlive and starts a new one.
            stub.destroy();
            stub.waitFor();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows a 20-second deadline and checks every 20 ms; the AssertionError names what was
        // awaited so JUnit reports it as a failure.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static File temporaryFolder(String prefix) {
        try {
            return Files.createTempDirectory(prefix).toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG of one colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so the whole image is exactly the given colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void picture(String name, int rgb) {
        try {
            Files.write(new File(pictures, name).toPath(), png(300, 200, rgb));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes depth first, because File.delete removes a directory only once it is empty.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
