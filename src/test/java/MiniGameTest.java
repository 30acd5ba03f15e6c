/*
 * Plays each mini-game to its end twice, once right and once wrong, and compares the stats
 * afterwards. The helper play confirms the selected action and checks the opening text and the
 * gameMode that follows. Each test then reads the answer from canvas fields and presses the keys
 * that choose it or avoid it. Timed showing phases are skipped by setting eventStartTime to 0, and
 * the race's card animation by copying targetPos into curPos.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MiniGameTest extends GameHarness {
    /** Confirms the selected action, reads its opening message and checks the game it opens. */
    void play(int opening, int mode) throws Exception {
        press(FIRE);
        assertTrue(message().endsWith(text(opening)));
        closeMessage();
        assertEquals(mode, num("gameMode"));
    }

    @Test
    public void studyQuizRewardsTheRightAnswer() throws Exception {
        newGame();
        enter(1);
        for (int round = 0; round < 2; round++) {
            press(DOWN);
            play(14, 4);
            // The row whose choiceOrder entry is 0 holds the right answer; round 0 moves down to
            // it, and round 1 to the first other row.
            int[] order = (int[]) get("choiceOrder");
            int row = 0;
            while ((order[row] == 0) != (round == 0)) {
                row++;
            }
            // Only a right answer changes stats: stats 6 and 0 gain 10 and the stat named by
            // quizTarget gains 5; a wrong one leaves the array equal to this copy.
            int[] expected = stats().clone();
            if (round == 0) {
                expected[6] += 10;
                expected[0] += 10;
                expected[num("quizTarget")] += 5;
            }
            for (int i = 0; i < row; i++) {
                press(DOWN);
            }
            press(FIRE);
            assertTrue(message().endsWith(text(round == 0 ? 15 : 16)));
            assertArrayEquals(expected, stats());
            closeMessage();
        }
        assertEquals(600, stats()[5]);
    }

    @Test
    public void goPuzzleOfThePlayersLevel() throws Exception {
        newGame();
        stats()[9] = 150;
        stats()[3] = 600;
        enter(3);
        press(DOWN);
        play(26, 6);
        byte[] board = (byte[]) get("goBoard");
        // The board is 12 points wide, so index 121 is row 10, column 1.
        assertEquals(3, board[121]);
        press(FIRE);
        assertEquals(6, num("gameMode"));
        int point = 0;
        // The first point holding 3 is reached from the cursor's start with point % 12 RIGHTs and
        // point / 12 DOWNs.
        while (board[point] != 3) {
            point++;
        }
        for (int i = 0; i < point % 12; i++) {
            press(RIGHT);
        }
        for (int i = 0; i < point / 12; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertTrue(message().endsWith(text(27)));
        // Solving adds 23 to stat 3 and 20 to stat 9.
        assertEquals(623, stats()[3]);
        assertEquals(170, stats()[9]);
        closeMessage();
        press(DOWN);
        play(26, 6);
        // Round two plays one UP from the start; that point, index 108, stays 0, text 28 shows and
        // stat 3 keeps 623.
        press(UP, FIRE);
        assertEquals(0, ((byte[]) get("goBoard"))[9 * 12]);
        assertTrue(message().endsWith(text(28)));
        assertEquals(623, stats()[3]);
    }

    @Test
    public void wordPuzzleRewardsByTheCountOfRightBlanks() throws Exception {
        newGame();
        stats()[7] = 150;
        enter(2);
        press(DOWN);
        for (int round = 0; round < 2; round++) {
            play(6, 7);
            int[][] choices = (int[][]) get("letterChoices");
            for (int blank = 0; blank < 3; blank++) {
                int option = 0;
                // Option 0 of each blank is the right one: round 0 fills all three blanks with it,
                // and round 1 fills each with the first other option.
                while ((choices[blank][option] == 0) != (round == 0)) {
                    option++;
                }
                for (int i = 0; i < option; i++) {
                    press(RIGHT);
                }
                press(FIRE);
            }
            assertTrue(message().endsWith(text(round == 0 ? 42 : 45)));
            // Three right blanks bring stat 1 to 40 and stat 7 to 170; none right leaves both
            // unchanged.
            assertEquals(40, stats()[1]);
            assertEquals(170, stats()[7]);
            closeMessage();
        }
    }

    @Test
    public void pictureMatchRewardsTheMatchingPicture() throws Exception {
        newGame();
        press(DOWN, FIRE);
        for (int round = 0; round < 2; round++) {
            press(DOWN);
            play(29, 10);
            set("eventStartTime", 0L);
            waitUntil(() -> num("gameMode") == 11);
            boolean[][] grid = (boolean[][]) get("puzzleGrid");
            int pick = 1;
            // Row 0 of puzzleGrid is the target and rows 1 to 4 are the candidates; round 0 picks
            // the first equal row, and round 1 the first different one.
            while (Arrays.equals(grid[pick], grid[0]) != (round == 0)) {
                pick++;
            }
            // Candidates form a two-by-two block: 1 is LEFT UP, 2 RIGHT UP, 3 LEFT DOWN and 4
            // RIGHT DOWN.
            press((pick - 1) % 2 == 1 ? RIGHT : LEFT, pick > 2 ? DOWN : UP, FIRE);
            assertTrue(message().endsWith(text(round == 0 ? 30 : 31)));
            assertEquals(25, stats()[4]);
            assertEquals(20, stats()[11]);
            closeMessage();
        }
    }

    @Test
    public void horseRaceIsDecidedByThreeCardsOrEndedByTheLosingCard() throws Exception {
        newGame();
        stats()[8] = 150;
        enter(2);
        press(DOWN, DOWN, FIRE);
        assertEquals(7, num("area"));
        for (int[] picks : new int[][] {{9}, {5, 6, 4}}) {
            // Stat 5 is reset to 1000 before each round so both rounds start from the same value.
            stats()[5] = 1000;
            press(DOWN);
            play(32, 12);
            for (int value : picks) {
                int slot = 0;
                while (((int[]) get("cardValues"))[slot] != value) {
                    slot++;
                }
                // Cards lie in two rows of five: slot 7 is column 2 of the lower row, reached by
                // matching cursorX and then pressing DOWN.
                while (num("cursorX") != slot % 5) {
                    press(num("cursorX") < slot % 5 ? RIGHT : LEFT);
                }
                press(slot < 5 ? UP : DOWN, FIRE);
                System.arraycopy(get("targetPos"), 0, get("curPos"), 0, 2);
            }
            // A lone 9 and three other cards both leave flipCount at 3, and the next FIRE returns
            // to gameMode 2.
            assertEquals(3, num("flipCount"));
            press(FIRE);
            assertEquals(2, num("gameMode"));
            assertTrue(message().endsWith(text(picks.length == 1 ? 34 : 33)));
            // The lone 9 shows text 34 and gives stat 2 10 and stat 8 150; the three cards show
            // text 33 and give 30 and 165.
            assertEquals(picks.length == 1 ? 10 : 30, stats()[2]);
            assertEquals(picks.length == 1 ? 150 : 165, stats()[8]);
            closeMessage();
            // UP undoes the DOWN at the start of the round so that the next DOWN selects the race
            // again.
            press(UP);
        }
    }

    @Test
    public void medicineSequenceIsShownThenEntered() throws Exception {
        newGame();
        stats()[6] = 150;
        enter(1);
        for (int round = 0; round < 2; round++) {
            press(DOWN);
            play(46, 13);
            int[] answer = ((int[]) get("answerKey")).clone();
            assertEquals(4, answer.length);
            if (round == 1) {
                // Round 1 shifts the first value by one mod 8, so 7 becomes 0, which makes the
                // entry wrong.
                answer[0] = (answer[0] + 1) % 8;
            }
            set("eventStartTime", 0L);
            waitUntil(() -> num("gameMode") == 14);
            for (int value : answer) {
                // RIGHT steps the cursor through 0 to 7 and wraps, so from 6 to value 1 takes (1 -
                // 6 + 8) % 8 = 3 presses.
                int steps = (value - num("cursorX") + 8) % 8;
                for (int i = 0; i < steps; i++) {
                    press(RIGHT);
                }
                press(FIRE);
            }
            assertTrue(message().endsWith(text(round == 0 ? 47 : 48)));
            // The right sequence leaves stat 0 at 28 and stat 6 at 165; the wrong one changes
            // neither.
            assertEquals(28, stats()[0]);
            assertEquals(165, stats()[6]);
            closeMessage();
        }
    }
}
