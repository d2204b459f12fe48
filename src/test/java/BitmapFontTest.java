import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of BitmapFont's .dat file, measuring and wrapping, on fonts_7/test in the test resources. */
public class BitmapFontTest {

    private static BitmapFont font;

    /**
     * One font is loaded for the whole class, and the phone is started before it.
     */
    @BeforeClass
    public static void load() throws Exception {
        // the phone must be running for Image.createImage
        Phone.start();
        font = new BitmapFont("test", 7);
    }

    @Test
    public void datSkipsCommentsBlankLinesAndSettingsAndAppliesFontSpacing() {
        // the glyph sheet is 23 px high: four rows of 5 px and three gaps
        assertEquals(5, font.getLineHeight());
        // upper 5 and 6, lower 3, digit 4, symbol 2, each plus the font spacing of 2
        assertEquals(7 + 8, font.measureWidth("AB"));
        assertEquals(5 + 6 + 4, font.measureWidth("a1!"));
        // the umlauts come from the digit row, a space is 4 px with no spacing
        assertEquals(6 + 4 + 6, font.measureWidth("\u00e4 \u00df"));
        // widths missing from a line are 0
        assertEquals(2, font.measureWidth("Z"));
        // a newline adds nothing
        assertEquals(10, font.measureWidth("a\na"));
    }

    @Test
    public void datWithWindowsLineEndingsReadsTheSameWidths() {
        // These are the same glyphs as in the test font: "AB" is 15, the space 4, "a1!" 15 and "ä"
        // 6, which makes 40 in all.
        assertEquals(7 + 8 + 4 + 5 + 6 + 4 + 6, new BitmapFont("crlf", 7).measureWidth("AB a1!\u00e4"));
    }

    @Test
    public void wrapTextBreaksBetweenWordsAndHyphenatesAWordWiderThanTheLine() {
        // "aa aa" is 10 + 4 + 10 = 24 px, which fits in 30; another " aa" would make it 38.
        assertEquals("aa aa\naa\n", font.wrapText("aa aa aa", 30));
        // A newline in the text forces a break, and every line ends in "\n".
        assertEquals("x\ny\n", font.wrapText("x\ny", 30));
        // The 45 px word starts on a fresh line, so the result opens with an empty line, then
        // takes three letters (15 px) and a hyphen per line.
        assertEquals("\naaa-\naaa-\naaa\n", font.wrapText("aaaaaaaaa", 20));
    }
}
