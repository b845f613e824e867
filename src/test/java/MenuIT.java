/*
 * Drives the running game's menu with real key presses through Harness and checks the page that
 * the canvas's menu object shows after each step. Each check reads currentPage right after a
 * press, which works because Harness.press sleeps after both the press and the release. The tests
 * open and close every page, change options and confirm they survive a quit and restart in the
 * same emulator, and enter the key sequence that unlocks all tables and challenges.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuIT {
    /**
     * Reads currentPage from the object in the canvas's menu field, both by reflection.
     */
    private static int page(Harness game) throws Exception {
        return ((Integer) Harness.get(Harness.get(game.canvas, "menu"), "currentPage")).intValue();
    }

    /**
     * Moves the highlight down downs rows from wherever it is, then selects; with 0 it selects the
     * highlighted row.
     */
    private static void choose(Harness game, int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            game.press(Harness.DOWN);
        }
        game.press(Harness.SELECT);
    }

    @Test
    public void eachPageOpensAndGoesBack() throws Exception {
        Harness game = new Harness();
        game.waitState(3, 6000);
        assertEquals("main page", 0, page(game));
        // Play, options, help and about from the main page's rows, and back.
        int[][] rows = { { 0, 1 }, { 2, 3 }, { 3, 4 }, { 4, 6 } };
        for (int[] row : rows) {
            choose(game, row[0]);
            assertEquals(row[1], page(game));
            game.press(Harness.BACK);
            assertEquals(0, page(game));
        }
        // The table select from the play page, and back twice.
        choose(game, 0);
        // The first choose opens the play page (1); selecting its top row opens the table select
        // (2).
        choose(game, 0);
        assertEquals("table select", 2, page(game));
        game.press(Harness.BACK);
        assertEquals(1, page(game));
        game.press(Harness.BACK);
        assertEquals(0, page(game));
    }

    @Test
    public void optionsSurviveARestart() throws Exception {
        Harness game = new Harness();
        game.waitState(3, 6000);
        choose(game, 2);
        assertEquals("options", 3, page(game));
        // SELECT changes the options page's top row; the next choose moves one row down and
        // changes that one.
        game.press(Harness.SELECT);
        choose(game, 1);
        game.press(Harness.DOWN);
        // Two RIGHT presses step the table colour; after the restart the setting is expected to be
        // 1.
        game.press(Harness.RIGHT);
        game.press(Harness.RIGHT);
        game.press(Harness.BACK);
        // Exit from the main page saves and quits; the game then starts again.
        choose(game, 5);
        // Read straight after the press: quitting sets this flag once the record store has been
        // written.
        assertTrue("quit", ((Boolean) Harness.get(game.canvas, "quitRequested")).booleanValue());
        // The new Harness reuses the emulator, so the options it sees can only have come from the
        // record store.
        game = game.restart();
        game.waitState(3, 6000);
        assertEquals("sound off, vibration on", 2, game.getInt("flags"));
        assertEquals("blue table", 1, game.getInt("tableColorSetting"));
    }

    @Test
    public void tableSelectRefusesALockedTableTillTheKeySequenceUnlocksAll() throws Exception {
        Harness game = new Harness();
        game.waitState(3, 6000);
        choose(game, 0);
        choose(game, 0);
        // The table to the right of the highlighted one is locked here, so SELECT must leave the
        // game in state 3 on page 2.
        game.press(Harness.RIGHT);
        game.press(Harness.SELECT);
        assertEquals("a locked table does nothing", 3, game.getInt("state"));
        assertEquals(2, page(game));
        game.press(Harness.BACK);
        game.press(Harness.BACK);
        // After this sequence on the main page, unlocked becomes 8 (tables 0 to 7) and maxReached
        // 12.
        int[] keys = { Harness.UP, Harness.UP, Harness.LEFT, Harness.RIGHT, Harness.DOWN, Harness.UP };
        for (int key : keys) {
            game.press(key);
        }
        assertEquals("tables unlocked", 8, game.getInt("unlocked"));
        assertEquals("challenges reached", 12, game.getInt("maxReached"));
        // Challenges now opens the list instead of starting challenge 0.
        game.press(Harness.UP);
        choose(game, 1);
        // Page 5 appears only because maxReached is now above 0.
        assertEquals("challenge list", 5, page(game));
        game.press(Harness.BACK);
        // The table select opens on the last table, which now plays.
        game.press(Harness.UP);
        choose(game, 0);
        choose(game, 0);
        // SELECT plays the table the table select opens on; with 8 unlocked that is table 7, the
        // highest index.
        game.press(Harness.SELECT);
        game.waitState(6, 5000);
        assertEquals("against the computer", 0, game.getInt("gameMode"));
        assertEquals("last table", 7, game.getInt("currentTable"));
    }
}
