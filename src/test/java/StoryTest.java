/*
 * Plays story events from a fresh start, without the done flags that newGame sets, and checks
 * their pictures, messages, choices and effects. It also checks what a restart or a continue
 * brings back. Events fire on going out, on area actions and on the map. confirmPicture skips the
 * reveal by setting animFrame to 32 and then confirms with FIRE, and speaker builds the name
 * prefix that spoken lines start with.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StoryTest extends GameHarness {
    String speaker(int role) throws Exception {
        return ((String[]) get("characterNames"))[role] + "\uff1a";
    }

    /** Skips the picture's reveal and confirms it. */
    void confirmPicture() throws Exception {
        assertEquals(5, num("gameMode"));
        set("animFrame", 32);
        press(FIRE);
    }

    @Test
    public void roomEventShowsItsPictureMessagesAndChoiceAndItsUnlocksSurviveARestart() throws Exception {
        // Starting and going out fires event 0, which marks itself done, sets flag 1, gives stat 4
        // the value 10 and ends on the map.
        press(FIRE, UP, FIRE);
        boolean[] done = (boolean[]) get("eventDoneFlags");
        assertTrue(done[0]);
        assertTrue(flags()[1]);
        assertEquals(10, stats()[4]);
        assertEquals(1, num("gameMode"));
        press(RIGHT);
        assertEquals(0, num("activeEvent"));
        assertTrue(screen().contains(entry(0)));
        confirmPicture();
        assertEquals(speaker(1) + entry(20), message());
        press(FIRE);
        assertEquals(entry(21), message());
        // The choice offers two options, DOWN selects index 1, and the screen draws the third
        // %-separated part of entry 22.
        press(FIRE, DOWN);
        assertEquals(2, get("choiceCount"));
        assertEquals(1, get("choiceIndex"));
        assertTrue(screen().contains(entry(22).split("%")[2]));
        press(DOWN, FIRE);
        assertEquals(speaker(0) + entry(23), message());
        press(FIRE);
        // The script's end sets activeScript to -1, marks event 1 done, sets flag 16, gives stat 6
        // the value 100 and unlocks gallery entry 1.
        assertEquals(-1, get("activeScript"));
        assertTrue(done[1]);
        assertTrue(flags()[16]);
        assertEquals(100, stats()[6]);
        assertTrue(((boolean[]) get("galleryUnlocked"))[1]);
        // Relaunching in the same host keeps the record stores, so exactly gallery entries 0 and 1
        // come back unlocked.
        press(BACK, UP, FIRE);
        waitDestroyed();
        launch(true);
        waitUntil(() -> num("screenState") == 2);
        boolean[] unlocked = new boolean[20];
        unlocked[0] = unlocked[1] = true;
        assertArrayEquals(unlocked, (boolean[]) get("galleryUnlocked"));
    }

    @Test
    public void actionEventsFireOnlyWhenTheirConditionsHoldAndMoveThePlayer() throws Exception {
        newGame();
        boolean[] done = (boolean[]) get("eventDoneFlags");
        // Events 2 and 3 are marked not done again so that they can fire.
        done[2] = done[3] = false;
        enter(3);
        // With stat 3 too low, the action only shows text 9; at 30, the same FIRE starts event 3.
        press(FIRE);
        assertTrue(message().endsWith(text(9)));
        closeMessage();
        stats()[3] = 30;
        press(FIRE);
        assertEquals(3, num("activeEvent"));
        confirmPicture();
        assertEquals(speaker(3) + entry(25), message());
        press(FIRE);
        assertEquals(entry(26), message());
        // Event 3 moves the player to area 1 with prevArea 1, where the menu is [0, 3, 4].
        assertEquals(1, num("area"));
        assertEquals(1, num("prevArea"));
        assertEquals(Arrays.asList(0, 3, 4), actions());
        press(FIRE);
        assertTrue(flags()[3]);
        assertTrue(done[3]);
        assertEquals(2, num("gameMode"));
        // Once event 3 is done, the next FIRE starts event 2, which ends on the map with the
        // cursor on room 4 and unlocks gallery entry 2.
        press(FIRE);
        assertEquals(2, num("activeEvent"));
        confirmPicture();
        assertEquals(entry(24), message());
        assertEquals(1, num("gameMode"));
        assertEquals(4, num("cursor"));
        press(FIRE);
        assertTrue(done[2]);
        assertTrue(((boolean[]) get("galleryUnlocked"))[2]);
        assertEquals(1, num("gameMode"));
    }

    @Test
    public void saveAndContinueBringBackTheGame() throws Exception {
        // After starting, DOWN DOWN FIRE picks resting, which moves the game to day 2.
        press(FIRE, DOWN, DOWN, FIRE);
        closeMessage();
        stats()[1] = 735;
        flags()[16] = true;
        // BACK DOWN FIRE saves and returns to the menu, and DOWN FIRE then continues the saved
        // game.
        press(BACK, DOWN, FIRE);
        assertEquals(2, num("screenState"));
        press(DOWN, FIRE);
        assertEquals(1, num("screenState"));
        assertEquals(2, num("day"));
        assertEquals(735, stats()[1]);
        assertEquals(10, stats()[4]);
        assertTrue(flags()[1]);
        assertTrue(flags()[16]);
        assertTrue(((boolean[]) get("eventDoneFlags"))[0]);
        // The restored flag 16 removes action 7, leaving [6, 5, 4] in area 0.
        assertEquals(Arrays.asList(6, 5, 4), actions());
    }

    @Test
    public void monthsPassAndTheLastEventLeadsToAnEndingThatScrollsBackToTheMenu() throws Exception {
        press(FIRE);
        set("day", 30);
        flags()[3] = true;
        press(DOWN, DOWN, FIRE);
        closeMessage();
        assertEquals(1, num("chapter"));
        assertEquals(1, num("day"));
        // Going out then starts event 4, whose end sets flag 19 and opens ending 4 in gameMode 20.
        press(DOWN, FIRE);
        assertEquals(4, num("activeEvent"));
        confirmPicture();
        assertEquals(entry(27), message());
        press(FIRE);
        assertTrue(flags()[19]);
        assertEquals(20, num("gameMode"));
        assertEquals(4, num("endingIndex"));
        press(FIRE);
        assertEquals(1, num("screenState"));
        assertFalse((Boolean) get("endingReady"));
        // lines is countSlots plus one; from lines minus 9, one DOWN reaches the end and sets
        // endingReady, after which FIRE returns to the menu.
        int lines = (Integer) call("countSlots", ((String[]) get("endingTexts"))[4]) + 1;
        set("cursor", lines - 9);
        press(DOWN);
        assertTrue((Boolean) get("endingReady"));
        press(FIRE);
        assertEquals(2, num("screenState"));
    }
}
