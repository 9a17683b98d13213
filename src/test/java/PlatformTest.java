/*
 * Checks Platform's helpers: texts looked up by number and filled by placeholders, JAD attributes
 * fetched by number, and records saved, replaced and read back from the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlatformTest {
    @Test
    public void textsFillPlaceholdersAndKeepTheBackslashNBreak() {
        assertEquals("", Platform.getText(-1));
        // %n takes element n of the array; %2 has no element, so it stays in the text as it is.
        assertEquals("b a %2", Platform.format("%1 %0 %2", new String[] {"a", "b"}));
        String s = Platform.format(Platform.getText(160), new String[] {"Rex", "40", "Rex"});
        // The backslash and n stay two literal characters after formatting, and every placeholder
        // of text 160 is filled.
        assertTrue(s, s.indexOf("\\n") > 0 && s.indexOf("40") > 0 && s.indexOf('%') < 0);
    }

    @Test
    public void attributesAreLookedUpByNumber() throws Exception {
        EmulatorSupport.start("GameMidlet", "Game-Trial-Uses: 3\n");
        // Number 12 reads the Game-Trial-Uses line set above; numbers 11 and 99 give null here.
        assertEquals("3", Platform.getProperty(12));
        assertNull(Platform.getProperty(11));
        assertNull(Platform.getProperty(99));
    }

    @Test
    public void recordIsReplacedAndReadBack() throws Exception {
        EmulatorSupport.init();
        assertNull(Platform.loadRecord("platformtest-absent"));
        Platform.saveRecord("platformtest", new byte[] {1, 2}, 0);
        // A second save under the same name leaves one record holding the new bytes.
        Platform.saveRecord("platformtest", new byte[] {3}, 1);
        assertArrayEquals(new byte[] {3}, Platform.loadRecord("platformtest"));
        assertEquals(1, RecordStore.openRecordStore("platformtest", false).getNumRecords());
    }
}
