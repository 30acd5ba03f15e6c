/*
 * Checks game rules directly through call and set while the main menu stays on screen: ending
 * choice, event header conditions, stat clamping, save records and message paging. Each case
 * starts from resetGame and works through handleKey(15, 0) or the named method. Only the paging
 * test presses keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules that the jobs rest on, checked on the canvas while the main menu shows. */
public class RulesTest extends GameHarness {
    @Test
    public void endingStartsAtChapterTwelveAndIsChosenInPriorityOrder() throws Exception {
        int[][] cases = { // stat 6, stat 7, each of stats 0..3, flag 19, flag 16, the ending
            {1000, 1000, 500, 1, 1, 0},
            {1000, 0, 499, 0, 0, 4},
            {0, 1000, 500, 0, 1, 1},
            {1000, 1000, 499, 1, 1, 2},
            {0, 999, 500, 1, 1, 3},
        };
        // Rows one and four differ only in stats 0 to 3, 500 against 499, which selects ending 0
        // against 2; rows three and five differ in stat 7 and flag 19, which selects ending 1
        // against 3.
        for (int[] row : cases) {
            call("resetGame");
            set("chapter", 12);
            stats()[6] = row[0];
            stats()[7] = row[1];
            Arrays.fill(stats(), 0, 4, row[2]);
            flags()[19] = row[3] == 1;
            flags()[16] = row[4] == 1;
            call("handleKey", 15, 0);
            assertEquals(20, num("gameMode"));
            assertEquals(row[5], num("endingIndex"));
        }
    }

    /**
     * Evaluates the header of event 0, which eventHeaderConditions replaces with its own.
     */
    boolean holds() throws Exception {
        return (Boolean) call("checkEventConditions", (byte) 0);
    }

    @Test
    public void eventHeaderConditions() throws Exception {
        call("resetGame");
        // After resetGame this header holds, so each block below changes one group of bytes and
        // restores it afterwards.
        byte[] header = {0, 0, -1, -1, -1, 0, 0, 12, 31, 99, 0, 0, 99, 0, 0, 99, 0, 0, 99, 99, 99};
        set("eventHeaders", new byte[][] {header});
        assertTrue(holds());
        // Bytes 2 and 3 as 2n + 1 and 2n, here 11 and 12, make flag 5 required and flag 6
        // forbidden, as the three checks show.
        header[2] = 5 * 2 + 1;
        header[3] = 6 * 2;
        assertFalse(holds());
        flags()[5] = true;
        assertTrue(holds());
        flags()[6] = true;
        assertFalse(holds());
        header[2] = header[3] = -1;

        // Bytes 5 to 8 give a chapter and day window, here chapter 1 day 10 to chapter 2 day 5,
        // with both ends included.
        System.arraycopy(new byte[] {1, 10, 2, 5}, 0, header, 5, 4);
        for (int[] date : new int[][] {{1, 9, 0}, {1, 10, 1}, {2, 5, 1}, {2, 6, 0}, {0, 20, 0}, {3, 1, 0}}) {
            set("chapter", date[0]);
            set("day", date[1]);
            assertEquals(date[2] == 1, holds());
        }
        System.arraycopy(new byte[] {0, 0, 12, 31}, 0, header, 5, 4);

        int[] stats = stats();
        // Byte 9 names stat 3, and bytes 10 and 11 give bounds in tens, so stat 3 must lie in 30
        // to 59: 29 and 60 fail.
        header[9] = 3;
        header[10] = 3;
        header[11] = 5;
        for (int[] value : new int[][] {{29, 0}, {30, 1}, {59, 1}, {60, 0}}) {
            stats[3] = value[0];
            assertEquals(value[1] == 1, holds());
        }
        // Byte 9 at 20 applies the bounds to each of stats 6 to 11, so stat 11 at 29 alone makes
        // the header fail.
        header[9] = 20;
        Arrays.fill(stats, 6, 12, 30);
        assertTrue(holds());
        stats[11] = 29;
        assertFalse(holds());
        header[9] = 30;
        assertFalse(holds());
        header[10] = 5;
        assertTrue(holds());
        header[9] = 99;

        // Byte 18 holds only on the map, gameMode 1, with the cursor on the room it names.
        header[18] = 2;
        set("cursor", 2);
        assertFalse(holds());
        set("gameMode", 1);
        assertTrue(holds());
        set("cursor", 3);
        assertFalse(holds());
        header[18] = 99;

        set("gameMode", 2);
        // With bytes 19 and 20 set, the event needs inAction, and then holds at cursor 2 but not
        // at cursor 1.
        header[19] = 0;
        header[20] = 5;
        set("cursor", 2);
        assertFalse(holds());
        set("inAction", true);
        assertTrue(holds());
        set("cursor", 1);
        assertFalse(holds());
    }

    @Test
    public void statsAreClampedAndStatFourIsCappedByAffection() throws Exception {
        call("resetGame");
        set("gameMode", 3);
        int[] stats = stats();
        stats[0] = 1200;
        stats[1] = -5;
        stats[4] = 500;
        stats[6] = stats[7] = 300;
        Arrays.fill(stats, 8, 12, 100);
        call("handleKey", 15, 0);
        assertEquals(1000, stats[0]);
        assertEquals(0, stats[1]);
        // Stat 0 is cut to 1000 and stat 1 raised to 0, and stat 4 is capped at 60 + 2200 / 10 =
        // 280, the sum written per stats 6 and 7 at 300 and stats 8 to 11 at 100.
        assertEquals(60 + (900 + 900 + 400) / 10, stats[4]);
        stats[4] = 279;
        call("handleKey", 15, 0);
        // A value under the cap, 279, is left as it is.
        assertEquals(279, stats[4]);
    }

    @Test
    public void saveRecordsRoundTrip() throws Exception {
        call("resetGame");
        set("chapter", 11);
        set("day", 29);
        set("timeTick", 1);
        int[] saved = new int[13];
        for (int k = 0; k < saved.length; k++) {
            // Distinct values from 1000 down to 4 make any stat restored to the wrong slot fail
            // the comparison.
            saved[k] = 1000 - k * 83;
        }
        System.arraycopy(saved, 0, stats(), 0, saved.length);
        flags()[0] = flags()[63] = true;
        boolean[] done = (boolean[]) get("eventDoneFlags");
        done[done.length - 1] = true;
        boolean[] gallery = (boolean[]) get("galleryUnlocked");
        gallery[19] = true;
        call("saveRecord", false);
        call("saveRecord", true);
        call("resetGame");
        // The gallery is cleared by hand so entry 19 can only come back from the record.
        Arrays.fill(gallery, false);
        call("loadRecord", false);
        call("loadRecord", true);
        assertEquals(11, num("chapter"));
        assertEquals(29, num("day"));
        assertEquals(1, num("timeTick"));
        assertArrayEquals(saved, stats());
        assertTrue(flags()[0] && flags()[63] && !flags()[1]);
        assertTrue(done[done.length - 1] && !done[0]);
        assertTrue(gallery[19] && !gallery[0]);
    }

    @Test
    public void longMessagesArePagedAndEachKeyTurnsAPage() throws Exception {
        newGame();
        // showMessage prefixes characterNames[0] and a full-width colon, and the result splits
        // into three pages.
        call("showMessage", "abcdefghijklmnopqrs%tu", 0);
        String shown = message();
        assertEquals(((String[]) get("characterNames"))[0] + "\uff1aabcdefghijklmnopqrs%tu", shown);
        assertEquals(3, num("messageLength"));
        // A page holds two slots: the first takes 18 characters, the second stops at the %, the
        // third is tu, and a page past the end is empty.
        assertEquals(shown.substring(0, 18), call("substringDoubleSlot", shown, 0));
        assertEquals(shown.substring(18, 23), call("substringDoubleSlot", shown, 1));
        assertEquals("tu", call("substringDoubleSlot", shown, 2));
        assertEquals("", call("substringDoubleSlot", shown, 3));
        // A slot holds up to nine characters, and % also ends one, so this string splits as
        // abcdefghi, abcdefghi and j.
        assertEquals(3, call("countSlots", "abcdefghi%abcdefghij"));
        assertEquals("j", call("substringSlot", "abcdefghi%abcdefghij", 2));
        // Each FIRE turns one page, so two presses reach messageTick 2 and the third closes the
        // message.
        press(FIRE, FIRE);
        assertEquals(2, num("messageTick"));
        press(FIRE);
        assertFalse((Boolean) get("showingMessage"));
    }
}
