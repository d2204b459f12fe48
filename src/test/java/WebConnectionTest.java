/*
 * Checks WebConnection's static urlEncode and its urlDecode, then loads a 40x40 blue PNG through
 * the board's loadFromUrl from a JDK HttpServer on a free loopback port. One reply is chunked with
 * no length; the other has a Content-Length and is sent in two halves with a pause.
 */
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WebConnectionTest {

    @Test
    public void urlEncodeEscapesAllButLettersAndDigits() {
        // Letters and digits pass unchanged; everything else becomes a lower-case %xx of one byte.
        // For example, a space gives %20, "/" gives %2f and ä gives %e4.
        assertEquals("Ab9%20%2f%2e%26%e4%df", WebConnection.urlEncode("Ab9 /.&\u00e4\u00df"));
        assertEquals("", WebConnection.urlEncode(null));
    }

    @Test
    public void urlDecodeReadsAsciiAndTheUmlautTable() {
        // A WebConnection built with null is enough for urlDecode here.
        WebConnection connection = new WebConnection(null);
        assertEquals("file:/a b/\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df",
                connection.urlDecode("file%3A%2fa%20b/%C4%d6%DC%e4%F6%fc%DF"));
        assertEquals("Gr\u00f6\u00dfe", connection.urlDecode(WebConnection.urlEncode("Gr\u00f6\u00dfe")));
        // a high escape outside the table is dropped
        assertEquals("ab", connection.urlDecode("a%e9b"));
    }

    @Test
    public void binaryReplyWithoutContentLengthArrivesIntact() throws Exception {
        byte[] png = Phone.png(40, 40, 0x0000ff);
        assertPictureArrives(exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
    }

    @Test
    public void binaryReplyWithContentLengthArrivesWholeFromSeveralPieces() throws Exception {
        byte[] png = Phone.png(40, 40, 0x0000ff);
        assertPictureArrives(exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png, 0, png.length / 2);
                out.flush();
                // The flush and the pause make the body arrive in two separate reads, so the
                // reader has to keep reading until the length is reached.
                Thread.sleep(300);
                out.write(png, png.length / 2, png.length - png.length / 2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void assertPictureArrives(HttpHandler handler) throws Exception {
        Main main = Phone.start();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        try {
            main.mainScreen.loadFromUrl("http://localhost:" + server.getAddress().getPort() + "/picture.png");
            Phone.waitFor("the picture", () -> main.mainScreen.ready);
            // A width of 40 and a blue centre show that the image decoded whole, not cut off after
            // the first piece.
            assertEquals(40, main.mainScreen.image.getWidth());
            assertEquals(0x0000ff, Phone.centreColour(main.mainScreen.image));
        } finally {
            // Stops the server even when an assertion fails, so the port is freed.
            server.stop(0);
        }
    }
}
