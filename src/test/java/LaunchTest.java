/*
 * Covers the launch path and the sprite sheet loader. The first test goes through the sound
 * question, title and main menu, checking that No is the default answer and leaves music off. The
 * second loads the title sheet twice through the game's own SpriteSheet.load, once from a stream
 * limited to one byte per bulk read, and compares the results.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void logosThenSoundQuestionThenTitleThenMainMenu() throws Exception {
        Phone.start();
        Phone.expectScreen(2, 30000);
        // No is highlighted; Up and Down move between the two answers.
        assertEquals(1, Phone.getInt("GameCanvas", "confirmIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.getInt("GameCanvas", "confirmIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt("GameCanvas", "confirmIndex"));
        // FIRE takes the highlighted answer, No, so music stays off on the title.
        Phone.press(Phone.FIRE);
        Phone.expectScreen(3, 5000);
        assertFalse((Boolean) Phone.get("GameCanvas", "musicOn"));
        // Any key leaves the title; '7' is sent as its character code.
        Phone.press('7');
        Phone.expectScreen(6, 10000);
    }

    @Test
    public void aSheetFromAStreamThatHandsOverOneByteAtATimeLoadsWhole() throws Exception {
        Phone.start();
        // Both sheets come from the same bytes and differ only in how the stream hands them over,
        // so equal arrays mean load does not rely on a read filling its buffer at once.
        Object whole = titleSheet(false), pieces = titleSheet(true);
        // Without this, two null arrays would pass assertArrayEquals.
        assertNotNull(Phone.field(whole, "pixelData"));
        for (String field : new String[] {"frameTable", "pixelData"}) {
            assertArrayEquals(field, (byte[]) Phone.field(whole, field), (byte[]) Phone.field(pieces, field));
        }
    }

    /** The title sheet as the loader reads it: /cm's first block, after its length. */
    private static Object titleSheet(boolean oneByteAtATime) throws Exception {
        InputStream in = Phone.midlet().getClass().getResourceAsStream("/cm");
        if (oneByteAtATime) {
            in = new FilterInputStream(in) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // Caps each bulk read at one byte; the single-byte read() passes through
                    // unchanged.
                    return super.read(b, off, Math.min(len, 1));
                }
            };
        }
        DataInputStream data = new DataInputStream(in);
        // Consumes the length so load starts at the sheet data itself.
        data.readInt();
        // SpriteSheet comes from the MIDlet's class loader, so it is built and loaded by
        // reflection.
        Constructor<?> make = Phone.gameClass("SpriteSheet").getDeclaredConstructor();
        make.setAccessible(true);
        Object sheet = make.newInstance();
        Method load = sheet.getClass().getDeclaredMethod("load", DataInputStream.class);
        load.setAccessible(true);
        load.invoke(sheet, data);
        return sheet;
    }
}
