/*
 * Plays the map and the area menus with phone keys and checks the canvas fields they leave behind.
 * One test walks the map cursor against navTable. Another runs a companion's actions, an action
 * refused for low stat 5, resting and going out. A third sets area, companion stat, flags 16 and
 * 20 and day, then calls computeVisibleActions. The last opens the status and affection pages and
 * counts the drawn heart tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AreaTest extends GameHarness {
    @Test
    public void mapMovesAsNavTableSaysAndEntersRoomsZeroToThree() throws Exception {
        newGame();
        // UP then FIRE is the same go-out step that enter() uses, so the map opens as gameMode 1
        // with the cursor on room 0.
        press(UP, FIRE);
        assertEquals(1, num("gameMode"));
        assertEquals(0, num("cursor"));
        int[][] nav = (int[][]) get("navTable");
        int[] keys = {UP, RIGHT, DOWN, RIGHT, FIRE, LEFT, UP, UP, FIRE, UP, FIRE};
        for (int key : keys) {
            int room = num("cursor");
            press(key);
            closeMessage();
            if (key != FIRE) {
                // The navTable row is the room before the press, and its columns go UP, LEFT,
                // RIGHT, DOWN, so a RIGHT from room r must land on nav[r][2].
                assertEquals(nav[room][Arrays.asList(UP, LEFT, RIGHT, DOWN).indexOf(key)], num("cursor"));
            } else if (room > 3) {
                // FIRE on room 4 or above keeps the map open and shows text 35 for room 4 or text
                // 36 otherwise; FIRE on rooms 0 to 3 is checked only for the last key.
                assertEquals(1, num("gameMode"));
                assertTrue(message().endsWith(text(room == 4 ? 35 : 36)));
            }
        }
        // The final FIRE entered room 2 as area 2, and prevArea takes the same value.
        assertEquals(2, num("gameMode"));
        assertEquals(2, num("area"));
        assertEquals(2, num("prevArea"));
    }

    @Test
    public void companionActionsCostEnergyRestEndsTheDayAndGoingOutOpensTheMap() throws Exception {
        newGame();
        // Stat 10 starts at 600 so that the paid actions below can be seen to add 30 in all.
        stats()[10] = 600;
        press(FIRE);
        assertEquals(4, num("area"));
        assertEquals(Arrays.asList(0, 1, 2, 11, 12, 15), actions());
        // The cursor starts on index 0, so this FIRE runs action 0 and each DOWN FIRE below runs
        // the next id in the menu.
        press(FIRE);
        assertTrue(message().endsWith(text(12)));
        closeMessage();
        press(DOWN, FIRE);
        closeMessage();
        press(DOWN, FIRE);
        closeMessage();
        assertEquals(630, stats()[10]);
        assertEquals(700, stats()[5]);
        // With stat 5 at 149, action 2 shows text 37 instead, and stat 10 stays at 630.
        stats()[5] = 149;
        press(FIRE);
        assertTrue(message().endsWith(text(37)));
        assertEquals(630, stats()[10]);
        closeMessage();
        // From index 2, three DOWNs reach index 5, action 15, which returns to area 0.
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(0, num("area"));
        press(DOWN, DOWN, FIRE);
        assertTrue(message().endsWith(text(38)));
        assertEquals(1000, stats()[5]);
        assertEquals(2, num("day"));
        closeMessage();
        press(DOWN, FIRE);
        assertEquals(1, num("gameMode"));
        assertEquals(0, num("cursor"));
        assertEquals(-1, num("prevArea"));
    }

    @Test
    public void actionsShowByAffectionFlagsAndDay() throws Exception {
        newGame();
        Object[][] cases = { // area, its companion's stat, flag 16, flag 20, day, the actions offered
            {0, 0, false, false, 1, "[6, 7, 5, 4]"},
            {0, 0, true, false, 1, "[6, 5, 4]"},
            {1, 149, false, false, 1, "[0, 3, 4]"},
            {1, 150, false, false, 1, "[0, 17, 3, 4]"},
            {1, 600, false, true, 7, "[0, 17, 2, 3, 8, 4]"},
            {1, 600, false, true, 13, "[0, 17, 2, 3, 4]"},
            {2, 0, false, false, 24, "[0, 3, 8, 4]"},
            {2, 0, false, false, 25, "[0, 3, 4]"},
            {6, 150, false, false, 1, "[0, 16, 3, 9, 4]"},
        };
        // Rows differ in one input each: stat 150 rather than 149 adds action 17 in area 1, day 7
        // rather than 13 keeps action 8, and so do day 24 rather than 25 in area 2 and flag 16
        // unset for action 7 in area 0.
        for (Object[] row : cases) {
            int area = (Integer) row[0];
            set("area", area);
            // A companion's stat is stat 5 plus the area, so area 1 uses stat 6, except that area
            // 6 uses stat 8.
            stats()[area == 6 ? 8 : 5 + area] = (Integer) row[1];
            flags()[16] = (Boolean) row[2];
            flags()[20] = (Boolean) row[3];
            set("day", row[4]);
            // Called directly, so the menu is rebuilt from the fields just set without any key
            // press.
            call("computeVisibleActions");
            assertEquals(row[5], actions().toString());
        }
    }

    @Test
    public void statusAndAffectionPages() throws Exception {
        newGame();
        stats()[6] = 250;
        stats()[7] = 100;
        press(FIRE, DOWN, FIRE);
        assertEquals(3, num("gameMode"));
        String page = screen();
        for (int stat = 0; stat < 5; stat++) {
            assertTrue(page.contains(((String[]) get("statNames"))[stat]));
        }
        assertTrue(page.contains(((String[]) get("energyTexts"))[0]));
        press(FIRE);
        assertEquals(2, num("gameMode"));
        press(DOWN, FIRE);
        assertTrue(message().endsWith(text(39)));
        closeMessage();
        screen();
        Object sheet = get("uiSheet");
        Image fullHeart = ((Image[]) field(sheet.getClass(), "tiles").get(sheet))[8];
        // Full hearts are matched by identity with tile 8 of uiSheet, and stats 6 at 250 and 7 at
        // 100 give four of them.
        assertEquals(4, images.stream().filter(image -> image == fullHeart).count());
        press(FIRE);
        assertEquals(2, num("gameMode"));
        assertTrue(message().endsWith(text(40)));
    }
}
