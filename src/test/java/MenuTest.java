/*
 * Drives the main menu and the in-game menu with keys. It checks index wrapping, the continue
 * entry that appears only after a save, help scrolling and the music toggle from both menus. It
 * also checks music that failed to load, the gallery and exit. While no save exists, main-menu
 * index 1 is skipped in both directions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest extends GameHarness {
    @Test
    public void menuWrapsAndOffersContinueOnlyOnceASaveExists() throws Exception {
        // UP from index 0 wraps to 5; then DOWN twice goes 5, 0, 2, skipping the continue entry.
        press(UP);
        assertEquals(5, num("menuIndex"));
        press(DOWN, DOWN);
        assertEquals(2, num("menuIndex"));
        press(UP);
        assertEquals(0, num("menuIndex"));
        newGame();
        // BACK, DOWN, FIRE in a game saves and returns to the main menu, after which DOWN from 0
        // stops at 1 and menuItems[1] is drawn first.
        press(BACK, DOWN, FIRE);
        assertEquals(2, num("screenState"));
        press(DOWN);
        assertEquals(1, num("menuIndex"));
        assertTrue(screen().startsWith(((String[]) get("menuItems"))[1] + "\n"));
    }

    @Test
    public void helpScrollsToItsLastPageAndGoesBack() throws Exception {
        // DOWN three times goes 0, 2, 3, 4, and FIRE opens help as screenState 6; UP at the top
        // does not wrap.
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(6, num("screenState"));
        press(UP);
        assertEquals(0, num("menuIndex"));
        String[] lines = (String[]) get("helpLines");
        set("menuIndex", lines.length - 9);
        press(DOWN, DOWN);
        assertEquals(lines.length - 8, num("menuIndex"));
        assertTrue(screen().endsWith(lines[lines.length - 1] + "\n"));
        press(BACK);
        assertEquals(2, num("screenState"));
        // BACK returns to the menu with the help entry, index 4, selected.
        assertEquals(4, num("menuIndex"));
    }

    @Test
    public void musicTurnsOffAndOnFromBothMenus() throws Exception {
        Player music = music();
        // The off label is menu item 3 with its %s% placeholder replaced by onOffLabels[0].
        String off = ((String[]) get("menuItems"))[3].replace("%s%", ((String[]) get("onOffLabels"))[0]);
        press(DOWN, DOWN, FIRE);
        assertFalse((Boolean) getStatic("SoundPlayer", "enabled"));
        assertNotEquals(Player.STARTED, music.getState());
        assertTrue(screen().startsWith(off + "\n"));
        press(FIRE);
        assertEquals(Player.STARTED, music.getState());
        // UP UP FIRE starts a game from index 3, BACK opens the in-game menu, and DOWN DOWN FIRE
        // toggles music there.
        press(UP, UP, FIRE, BACK, DOWN, DOWN, FIRE);
        assertTrue(screen().contains(off));
        assertNotEquals(Player.STARTED, music.getState());
        press(FIRE);
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void musicThatFailedToLoadIsSkippedAndTheMenuStillTurnsItOn() throws Exception {
        press(DOWN, DOWN, FIRE);
        Class<?> sound = Class.forName("SoundPlayer", true, canvas.getClass().getClassLoader());
        // Clearing players and pointing resources at a missing file makes loadPlayers run again
        // with a load that fails.
        field(sound, "players").set(null, null);
        field(sound, "resources").set(null, new String[] {"/missing.mid"});
        Method load = sound.getDeclaredMethod("loadPlayers"), play = sound.getDeclaredMethod("play", int.class, boolean.class);
        load.setAccessible(true);
        play.setAccessible(true);
        load.invoke(null);
        press(FIRE);
        assertTrue((Boolean) getStatic("SoundPlayer", "enabled"));
        // The test passes only if play returns without an exception for the player that failed to
        // load.
        play.invoke(null, 0, true);
    }

    @Test
    public void galleryCountsAndShowsTheUnlockedEntries() throws Exception {
        boolean[] unlocked = (boolean[]) get("galleryUnlocked");
        unlocked[0] = unlocked[3] = true;
        press(DOWN, FIRE, UP);
        assertEquals(3, num("screenState"));
        assertEquals(0, num("menuIndex"));
        String[] lines = screen().split("\n");
        assertEquals("2", lines[2]);
        assertEquals(entry(0), lines[4]);
        press(RIGHT);
        assertEquals(((String[]) get("eventLabels"))[2], screen().split("\n")[4]);
        set("menuIndex", 18);
        press(DOWN, DOWN);
        assertEquals(19, num("menuIndex"));
        press(BACK);
        assertEquals(2, num("screenState"));
    }

    @Test
    public void exitDestroysTheMidletFromEitherMenu() throws Exception {
        // UP wraps from 0 to exit at index 5; the MIDlet must be destroyed with running false.
        press(UP, FIRE);
        waitDestroyed();
        start();
        newGame();
        // In a game, BACK opens the in-game menu, where UP from its first entry selects exit.
        press(BACK, UP, FIRE);
        waitDestroyed();
    }
}
