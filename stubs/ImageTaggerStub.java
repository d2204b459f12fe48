/*
 * Stand-in for the ImageTagger server (manager.php), which can't be had here: a small working
 * replacement that serves the pictures of one folder to the MIDlet.
 *
 *   java stubs/ImageTaggerStub.java PORT FOLDER
 *
 * The MIDlet keeps its own URL; the JVM settings http.proxyHost=localhost and http.proxyPort=PORT
 * send its requests here. Pictures are the folder's image files in name order, offset 1 being the
 * first; past the last it wraps. Tags are appended to FOLDER/tags.txt and printed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageTaggerStub {

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/apps/ImageTagger/manager.php", exchange -> handle(exchange, folder));
        server.start();
        System.out.println("ImageTagger stub on port " + port + ", pictures from " + folder);
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String cmd = query.getOrDefault("cmd", "");
        byte[] reply;
        int status = 200;
        try {
            if (cmd.equals("getImageData")) {
                reply = imageData(folder, Integer.parseInt(query.get("offset")));
            } else if (cmd.equals("getImage")) {
                reply = scaledPng(query.get("url"), Integer.parseInt(query.get("w")), Integer.parseInt(query.get("h")));
            } else if (cmd.equals("tagImage")) {
                int offset = Integer.parseInt(query.get("offset"));
                String line = offset + "\t" + query.get("url") + "\t" + query.get("tag") + "\n";
                Files.write(new File(folder, "tags.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.print("tag: " + line);
                reply = imageData(folder, offset + 1);
            } else {
                status = 404;
                reply = ("unknown cmd " + cmd).getBytes(StandardCharsets.ISO_8859_1);
            }
        } catch (Exception e) {
            status = 500;
            reply = e.toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Query values as the MIDlet's urlEncode writes them: %xx of single-byte characters. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String part : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                query.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return query;
    }

    /** The reply the MIDlet parses for picture number offset: url=<the picture's file URL>. */
    private static byte[] imageData(File folder, int offset) throws IOException {
        File[] pictures = folder.listFiles((dir, name) -> Arrays.stream(ImageIO.getReaderFileSuffixes())
                .anyMatch(suffix -> name.toLowerCase().endsWith("." + suffix)));
        if (pictures == null || pictures.length == 0) {
            throw new IOException("no pictures in " + folder);
        }
        Arrays.sort(pictures);
        File picture = pictures[Math.floorMod(offset - 1, pictures.length)];
        String url = picture.toURI().toString();
        return ("url=" + URLEncoder.encode(url, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] scaledPng(String url, int width, int height) throws IOException {
        BufferedImage source = ImageIO.read(new URL(url));
        if (source == null) {
            throw new IOException("not a picture: " + url);
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        return png.toByteArray();
    }
}
