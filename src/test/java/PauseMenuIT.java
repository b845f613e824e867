/*
 * Opens the pause menu with BACK during play and checks turnState after each key: 16 for the menu,
 * 7 for the computer thinking, 25 for statistics, 17 for the quit question and 21 for a
 * challenge's description. Against the computer, pausing must not lose the computer's turn; in a
 * challenge, restart must put back the layout and shot count that the test disturbs first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuIT {
    @Test
    public void inAGameItContinuesShowsTheStatisticsAndQuitsWhenSure() throws Throwable {
        Harness game = new Harness();
        game.waitState(3, 6000);
        game.startTable(0);
        // The computer starts: the pause menu opens while it thinks, and it thinks on after.
        game.waitTurn(26, 2000);
        // The computer is made to start, and nine fixed AI values replace those copied from table
        // 0 by startTable.
        game.set("currentPlayer", Integer.valueOf(1));
        game.set("aiSettings", new int[] { 3, 1, 50, 30, -5, 0, 0, 10000, 100 });
        game.press(Harness.SELECT);
        game.waitTurn(7, 3000);
        // BACK during thinking pauses; SELECT on the menu's top row resumes thinking.
        game.press(Harness.BACK);
        assertEquals("paused", 16, game.getInt("turnState"));
        game.press(Harness.SELECT);
        assertEquals("thinking again", 7, game.getInt("turnState"));
        // Statistics, and back.
        game.press(Harness.BACK);
        game.press(Harness.DOWN);
        game.press(Harness.SELECT);
        assertEquals("statistics", 25, game.getInt("turnState"));
        // SELECT leaves the statistics back to the pause menu.
        game.press(Harness.SELECT);
        assertEquals(16, game.getInt("turnState"));
        // Quit: no goes back, yes goes to the menu.
        game.press(Harness.DOWN);
        game.press(Harness.DOWN);
        game.press(Harness.SELECT);
        assertEquals("quit?", 17, game.getInt("turnState"));
        // BACK on the question keeps the game; the highlight is then still on the quit row, so one
        // SELECT asks again and the next confirms.
        game.press(Harness.BACK);
        assertEquals(16, game.getInt("turnState"));
        game.press(Harness.SELECT);
        game.press(Harness.SELECT);
        game.waitState(3, 5000);
    }

    @Test
    public void inAChallengeItRestartsAndShowsTheChallenge() throws Throwable {
        Harness game = new Harness();
        game.waitState(3, 6000);
        game.startChallenge(2);
        // Cloned because ball returns the game's live array, which the place call below changes.
        int[] start = game.ball(1).clone();
        game.place(1, Integer.valueOf(0), 0);
        game.set("shotCount", Integer.valueOf(3));
        // Restart: the layout and the shot count as at the start, then its description.
        game.press(Harness.BACK);
        game.press(Harness.DOWN);
        game.press(Harness.SELECT);
        game.waitTurn(20, 2000);
        // Restart puts the shot count back to 1 and the red back where it started.
        assertEquals(1, game.getInt("shotCount"));
        assertEquals(start[0], game.ball(1)[0]);
        assertEquals(start[1], game.ball(1)[1]);
        game.press(Harness.SELECT);
        game.waitTurn(3, 3000);
        // The challenge's description, back to the pause menu, then quit.
        game.press(Harness.BACK);
        game.press(Harness.DOWN);
        game.press(Harness.DOWN);
        game.press(Harness.SELECT);
        assertEquals("description", 21, game.getInt("turnState"));
        game.press(Harness.SELECT);
        assertEquals(16, game.getInt("turnState"));
        for (int i = 0; i < 3; i++) {
            game.press(Harness.DOWN);
        }
        game.press(Harness.SELECT);
        assertEquals("quit?", 17, game.getInt("turnState"));
        game.press(Harness.SELECT);
        game.waitState(3, 5000);
    }
}
