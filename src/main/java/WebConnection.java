/*
 * Performs one HTTP exchange per request on its own worker thread and hands the result to a
 * PuzzleCanvas: text replies are split on '&' into a Vector for parseResponse, binary replies go
 * to setImage as bytes, and failures pass null. Both request methods call reset() first, which
 * closes leftover streams and clears per-request state. Every request is first sent as a POST; a
 * 411 reply falls back to a GET, or for multipart bodies to a chunked Base64 upload. Further
 * helpers percent-encode and decode strings.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class WebConnection implements Runnable {
    private final Main owner;
    private PuzzleCanvas callback;
    private Thread worker;
    private String url;
    private String postData;
    /**
     * Holds the request bytes while sending and is then reused for the response bytes.
     */
    private byte[] body;
    private boolean binaryResponse = false;
    /**
     * When true, body is sent as already set instead of being built from postData, and a 411 reply
     * leads to the chunked upload.
     */
    private boolean isMultipart = false;

    HttpConnection connection = null;
    DataOutputStream outputStream = null;
    InputStream inputStream = null;

    /**
     * Pairs of a lowercase two-digit hex code and its character, searched by decodeEscape for
     * escapes Byte.parseByte rejects; the first match wins.
     */
    protected final String[][] escapeTable = { { "c4", "\u00c4" }, { "d6", "\u00d6" }, { "dc", "\u00dc" },
            { "e4", "\u00e4" }, { "f6", "\u00f6" }, { "fc", "\u00fc" }, { "df", "\u00df" }, { "c4", "\u00c4" },
            { "d6", "\u00d6" }, { "dc", "\u00dc" }, { "e4", "\u00e4" }, { "f6", "\u00f6" }, { "fc", "\u00fc" },
            { "df", "\u00df" } };
    /**
     * Output symbols indexed by a 6-bit value, 0 to 63.
     */
    protected final byte[] base64Alphabet = { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82,
            83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111,
            112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };

    /**
     * Written by encodeBase64 to fill out the final group of four when one or two bytes are left
     * over.
     */
    protected byte padChar = 61;

    WebConnection(Main parent) {
        this.owner = parent;
        reset();
    }

    /**
     * Close failures are only printed; the fields are cleared either way, including callback and
     * both flags.
     */
    private void reset() {
        try {
            if (this.inputStream != null)
                this.inputStream.close();
            if (this.outputStream != null)
                this.outputStream.close();
            if (this.connection != null)
                this.connection.close();
        } catch (Exception io) {
            io.printStackTrace();
        }

        this.inputStream = null;
        this.outputStream = null;
        this.connection = null;
        this.postData = "";
        this.body = null;
        this.worker = null;
        this.callback = null;
        this.binaryResponse = false;
        this.isMultipart = false;
    }

    /**
     * Adds the grid size as w and h, starting a query with "?q" when the URL has none: "a" with a
     * 4 by 5 grid becomes "a?q&w=4&h=5", while "a?x=1" becomes "a?x=1&w=4&h=5". The reply is
     * parsed as text.
     */
    public final void requestImage(String url, PuzzleCanvas parent) {
        reset();
        this.callback = parent;
        this.url = url;
        this.url = (((this.url.indexOf("?") != -1) ? this.url + "&w=" : this.url
                + "?q&w=") + this.owner.mainScreen.gridWidth + "&h="
                + this.owner.mainScreen.gridHeight);
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Same as requestImage but without adding the grid size, and the reply is delivered as raw
     * bytes to setImage.
     */
    public final void requestBinary(String url, PuzzleCanvas parent) {
        reset();
        this.binaryResponse = true;
        this.callback = parent;
        this.url = url;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void run() {
        try {
            StringBuffer buffer = new StringBuffer();
            boolean ok = true;
            if (!this.isMultipart) {
                // Without multipart, the body is postData's bytes in the platform default
                // encoding, or empty when postData is empty.
                this.body = (!this.postData.equals("") ? this.postData.getBytes() : new byte[0]);
            }
            if (this.body == null)
                this.body = new byte[0];
            Vector response = new Vector();
            try {
                log("query@webConnection.run: " + this.url);
                log("dataString@webbConn.run: " + this.postData);
                this.connection = ((HttpConnection) Connector.open(this.url, Connector.READ_WRITE));
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                this.connection.setRequestProperty("Content-Length", Integer.toString(this.body.length));
                this.connection.setRequestProperty("Connection", "close");
                this.outputStream = this.connection.openDataOutputStream();
                for (int i = 0; i < this.body.length; i++) {
                    this.outputStream.writeByte(this.body[i]);
                }
                this.outputStream.close();

                log("respcode: " + this.connection.getResponseCode());
                // 411 (Length Required): retry as GET or as chunked base64 upload
                if (this.connection.getResponseCode() == HttpConnection.HTTP_LENGTH_REQUIRED) {
                    this.connection.close();
                    if (!this.isMultipart) {
                        log("post didn\u00b4t work, try get instead");
                        // postData is appended unencoded after the query; "a" with postData "&x=1"
                        // gives "a?q&x=1".
                        this.url = ((this.url.indexOf("?") != -1) ? this.url : this.url
                                + "?q")
                                + this.postData;

                        this.connection = ((HttpConnection) Connector.open(this.url, Connector.READ_WRITE));
                        this.connection.setRequestMethod("GET");
                        this.connection.setRequestProperty("Connection", "close");
                    } else {
                        int offset = 0;
                        int part = 0;
                        // Splits the body into 1200-byte parts numbered from 1: 2500 bytes give 3
                        // parts of 1200, 1200 and 100, while an exact multiple such as 2400 also
                        // gives 3, the last being empty and carrying only the prefix.
                        int partSize = 1200;
                        int bytesToSend = this.body.length;
                        int numParts = bytesToSend / partSize + 1;
                        for (int i = 1; i <= numParts; i++) {
                            byte[] preString = ("&part=" + i + "&total=" + numParts + "&imgData=").getBytes();
                            log("uploading: " + "&part=" + i + "&total=" + numParts + "&imgData=");
                            offset = (i - 1) * partSize;
                            part = partSize;
                            // The last part takes what remains; with 2500 bytes it is 2500 - 2400
                            // = 100, whose encoded length is (100 + 2) / 3 * 4 = 136 characters.
                            if (i == numParts) {
                                part = bytesToSend - offset;
                            }
                            // A new connection is opened per part, and only the last one is kept
                            // for reading the reply.
                            this.connection = ((HttpConnection) Connector.open(this.url, Connector.READ_WRITE));
                            this.connection.setRequestMethod("POST");
                            this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            // Content-Length counts the Base64 output, 4 characters for each
                            // started group of 3 raw bytes, plus the prefix.
                            this.connection.setRequestProperty("Content-Length",
                                    Integer.toString((part + 2) / 3 * 4 + preString.length));
                            this.connection.setRequestProperty("Connection", "close");
                            this.outputStream = this.connection.openDataOutputStream();
                            this.outputStream.write(preString);
                            try {
                                encodeBase64(this.body, offset, part, this.outputStream);
                            } catch (Exception b64) {
                                b64.printStackTrace();
                                throw b64;
                            }
                            this.outputStream.close();
                        }
                    }
                }

                // After a fallback, connection is the GET or the last upload part, so the reply
                // read here comes from that request.
                this.inputStream = this.connection.openInputStream();

                // getLength returns -1 when the length is unknown, in which case the stream is
                // read byte by byte until EOF. A known length is read in full, however many
                // pieces it arrives in.
                int contentLength = (int) this.connection.getLength();
                // Text replies split on '&' with empty fields dropped and '+' turned into a space,
                // with no percent-decoding: "a=1&&b=x+y" gives "a=1" and "b=x y". The last field
                // is always added, even when empty.
                if (contentLength > 0) {
                    this.body = new byte[contentLength];
                    new DataInputStream(this.inputStream).readFully(this.body);
                    for (int i = 0; i < this.body.length; i++) {
                        if (this.binaryResponse) {
                            // Masking with 0xff keeps each char in 0 to 255 since Java bytes are
                            // signed.
                            buffer.append((char) (this.body[i] & 0xff));
                        } else {
                            char ch = (char) this.body[i];
                            if (ch == '&') {
                                if (buffer.length() > 0) {
                                    response.addElement(buffer.toString());
                                    buffer = new StringBuffer();
                                }
                            } else {
                                if (ch == '+') {
                                    ch = ' ';
                                }
                                buffer.append(ch);
                            }
                        }
                    }
                    response.addElement(buffer.toString());
                } else if (this.binaryResponse) {
                    int ch;
                    // read() already returns 0 to 255, so no masking is needed.
                    while ((ch = this.inputStream.read()) != -1) {
                        buffer.append((char) ch);
                    }
                } else {
                    int ch;
                    while ((ch = this.inputStream.read()) != -1) {
                        char ch1 = (char) ch;
                        if (ch1 == '&') {
                            if (buffer.length() > 0) {
                                response.addElement(buffer.toString());
                                buffer = new StringBuffer();
                            }
                        } else {
                            if (ch1 == '+') {
                                ch1 = ' ';
                            }
                            buffer.append(ch1);
                        }
                    }
                    response.addElement(buffer.toString());
                }
            } catch (Exception e) {
                log("connerror: " + e);
                // A failed exchange is reported to the canvas as null.
                ok = false;
            } finally {
                // If closing fails, an alert is shown and the canvas gets no callback at all.
                try {
                    if (this.inputStream != null)
                        this.inputStream.close();
                    if (this.outputStream != null)
                        this.outputStream.close();
                    if (this.connection != null)
                        this.connection.close();
                } catch (Exception io) {
                    io.printStackTrace();
                    this.owner.showPopupMessage("Error", "An error occured during the data transfer.", false);
                    this.worker = null;
                    return;
                }
            }
            this.inputStream = null;
            this.outputStream = null;
            this.connection = null;
            this.worker = null;
            if (this.binaryResponse) {
                if (ok) {
                    // Each char holds one byte (0..255), so ISO-8859-1 gives the same bytes back.
                    this.body = buffer.toString().getBytes("ISO-8859-1");
                    this.callback.setImage(this.body);
                } else {
                    this.callback.setImage(null);
                }
            } else
                this.callback.parseResponse(ok ? response : null);
        } catch (Exception ex) {
            // Failures outside the exchange, including ones thrown by the canvas callbacks, end in
            // an alert.
            ex.printStackTrace();
            this.owner.showPopupMessage("Error",
                    "Couldn\u00b4t establish server connection." + " " + ex, false);
        }
    }

    /**
     * Every character other than an ASCII letter or digit becomes "%" plus lowercase hex,
     * zero-padded below 16: space gives "%20", a newline "%0a"; characters above 255 get more than
     * two hex digits.
     */
    public static String urlEncode(String url) {
        if (url == null)
            return "";
        StringBuffer chars = new StringBuffer();
        int i = 0;
        try {
            // runs until charAt throws past the end of the string
            while (true) {
                char ch = url.charAt(i++);

                if (((ch < '0') || (ch > '9')) && ((ch < 'A') || (ch > 'Z')) && ((ch < 'a') || (ch > 'z'))) {
                    chars.append("%");
                    if (ch <= 15)
                        chars.append("0");
                    chars.append(Integer.toHexString(ch));
                } else {
                    chars.append(ch);
                }
            }
        } catch (Exception e) {
        }
        return chars.toString();
    }

    /**
     * Each "%" consumes the two characters after it; Byte.parseByte accepts up to 7f, so "a%41b"
     * gives "aAb", while higher codes such as "%e4" go to decodeEscape. A "%" with fewer than two
     * characters after it makes substring throw out of this method.
     */
    public final String urlDecode(String url) {
        if (url == null)
            return "";
        StringBuffer uniTxt = new StringBuffer();
        int index = 0;
        while ((index = url.indexOf('%')) != -1) {
            String preTxt = url.substring(0, index);
            String posTxt = url.substring(index + 1, index + 3);
            url = url.substring(index + 3, url.length());
            try {
                // append(preTxt) runs before parseByte is evaluated, so the text before the escape
                // is kept even when parsing fails.
                uniTxt.append(preTxt).append((char) Byte.parseByte(posTxt, 16));
            } catch (Exception parseErr) {
                uniTxt.append(decodeEscape(posTxt));
            }
        }
        uniTxt.append(url);
        return uniTxt.toString();
    }

    /**
     * Matches case-insensitively; an unknown code returns "" so the escape disappears from the
     * output.
     */
    private String decodeEscape(String input) {
        for (int i = 0; i < this.escapeTable.length; i++) {
            if (input.toLowerCase().equals(this.escapeTable[i][0])) {
                return this.escapeTable[i][1];
            }
        }
        System.out.println("error parsing '" + input + "'");
        return "";
    }

    /**
     * Encodes blockLen bytes from startPos, writing four symbols per three bytes and returning how
     * many were written: 5 bytes give one full group plus a padded group of two, 4 + 4 = 8.
     */
    private int encodeBase64(byte[] byteBlock, int startPos, int blockLen, OutputStream os) throws Exception {
        int extraBytes = blockLen % 3;
        int encodeLen = blockLen - extraBytes;

        for (int i = startPos; i < startPos + encodeLen; i += 3) {
            int b0 = byteBlock[i] & 0xFF;
            int b1 = byteBlock[(i + 1)] & 0xFF;
            int b2 = byteBlock[(i + 2)] & 0xFF;
            // The four symbols take b0's top 6 bits, b0's low 2 with b1's top 4, b1's low 4 with
            // b2's top 2, and b2's low 6; the final & 0x3F drops bits shifted above 6.
            os.write(this.base64Alphabet[(b0 >>> 2 & 0x3F)]);
            os.write(this.base64Alphabet[(b0 << 4 | b1 >>> 4 & 0xF) & 0x3F]);
            os.write(this.base64Alphabet[(b1 << 2 | b2 >>> 6 & 0x3) & 0x3F]);
            os.write(this.base64Alphabet[(b2 & 0x3F)]);
        }

        switch (extraBytes) {
            case 1:
                int b0 = byteBlock[(startPos + encodeLen)] & 0xFF;
                int b1 = b0 >>> 2 & 0x3F;
                // One leftover byte: its low 2 bits are shifted to the top of the second symbol,
                // followed by two pad bytes.
                int b2 = b0 << 4 & 0x3F;
                os.write(this.base64Alphabet[b1]);
                os.write(this.base64Alphabet[b2]);
                os.write(this.padChar);
                os.write(this.padChar);
                break;
            case 2:
                b0 = byteBlock[(startPos + encodeLen)] & 0xFF;
                b1 = byteBlock[(startPos + encodeLen + 1)] & 0xFF;
                b2 = b0 >>> 2 & 0x3F;
                int b3 = (b0 << 4 | b1 >>> 4 & 0xF) & 0x3F;
                // Two leftover bytes: three symbols carry the 16 bits, the last ending in two zero
                // bits, followed by one pad byte.
                int b4 = b1 << 2 & 0x3F;
                os.write(this.base64Alphabet[b2]);
                os.write(this.base64Alphabet[b3]);
                os.write(this.base64Alphabet[b4]);
                os.write(this.padChar);
        }

        return encodeLen / 3 * 4 + (extraBytes == 0 ? 0 : 4);
    }

    private static void log(String s) {
        System.out.println(s);
    }
}
