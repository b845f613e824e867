/*
 * Plays two-player games (mode 1) through Harness and checks how the rules pass turns. Tests set
 * up a turn by placing balls and setting canvas fields, then read turnState, shotResult,
 * currentPlayer, playerSides and stats. The turn states relied on include 26 before the break, 11
 * cue ball in hand, 3 aiming, 27 choosing a group, 13 after a foul, 14 after a bad break and 1
 * while the turn passes. classify calls classifyTurn directly with no shot played, where ball
 * types 0 and 1 are the two groups, 2 the cue ball and 3 the black, and -1 stands for no group or
 * no ball.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwoPlayerIT {
    /** Takes every object ball off the table but the black. */
    private static void clearTable(Harness game) throws Exception {
        // Ball 5 is kept because it is the black that the layouts below rely on.
        for (int i = 1; i < 16; i++) {
            if (i != 5) {
                game.place(i, null, 0);
            }
        }
    }

    @Test
    public void turnsPassByTheRulesAndTheStatisticsShowBothPlayers() throws Throwable {
        Harness game = new Harness();
        game.waitState(3, 6000);
        game.startGame(1, 0);
        game.waitTurn(26, 2000);
        // Both fields are set so that player 0 breaks whatever the game chose.
        game.set("currentPlayer", Integer.valueOf(0));
        game.set("lastPlayer", Integer.valueOf(0));
        game.press(Harness.SELECT);
        game.waitTurn(11, 2000);
        game.press(Harness.SELECT);
        game.waitTurn(3, 2000);
        // After the break, an open table: a red and a yellow drop in one shot, so player 1 chooses.
        game.set("breakShot", Boolean.FALSE);
        clearTable(game);
        game.place(0, Integer.valueOf(0), 0);
        game.place(1, Integer.valueOf(50), 0);
        game.place(2, Integer.valueOf(90), 190);
        game.place(5, Integer.valueOf(-60), 150);
        game.place(3, Integer.valueOf(-50), -60);
        game.place(4, Integer.valueOf(30), -40);
        // Potting two balls on an open table leads to state 27; DOWN then SELECT picks the second
        // choice, giving player 0 the yellows (sides {1, 0}).
        assertEquals("choose a group", 27, game.shoot(game.cueAngleToPot(1, 100, 0), 8));
        game.press(Harness.DOWN);
        game.press(Harness.SELECT);
        game.waitTurn(3, 3000);
        assertArrayEquals("player 1 yellows", new int[] { 1, 0 }, (int[]) Harness.get(game.canvas, "playerSides"));
        assertEquals("player 1 plays on", 0, game.getInt("currentPlayer"));
        // Player 1 hits a red first: a foul, and player 2 has a free turn.
        game.place(0, Integer.valueOf(30), -100);
        // Ball 4 is aimed at from straight below; with player 0 on the yellows it is a red, so
        // shotResult 2 marks the wrong ball first.
        assertEquals(13, game.shoot(game.cueAngleTo(30, -40), 6));
        assertEquals("wrong ball first", 2, game.getInt("shotResult"));
        // State 1 is where the turn passes to player 1 before play resumes.
        game.waitTurn(1, 5000);
        assertEquals(1, game.getInt("currentPlayer"));
        game.waitTurn(3, 3000);
        // In the free turn a yellow first is no foul, and a miss keeps the turn once.
        game.place(0, Integer.valueOf(-50), -120);
        game.shoot(game.cueAngleTo(-50, -60), 6);
        game.waitTurn(3, 3000);
        assertEquals("second visit", 1, game.getInt("currentPlayer"));
        // Player 2 pots the cue ball: player 1 has it in hand behind the line.
        game.place(0, Integer.valueOf(80), 180);
        // From (80, 180) the cue ball goes into the corner at (91, 191), giving shotResult 4 and
        // the cue ball in hand to player 0.
        assertEquals(13, game.shoot(game.cueAngleTo(91, 191), 6));
        assertEquals("cue ball potted", 4, game.getInt("shotResult"));
        game.waitTurn(11, 6000);
        assertEquals(0, game.getInt("currentPlayer"));
        // The cue ball comes back at y = -152 in table units, kept in 16.16 as -152 << 16.
        assertEquals("on the baulk line", -152 << 16, game.ball(0)[1]);
        // The pause menu's statistics: shots, turns with a pot, percentages, balls, fouls, best run.
        game.press(Harness.SELECT);
        game.waitTurn(3, 2000);
        game.press(Harness.BACK);
        game.press(Harness.DOWN);
        game.press(Harness.SELECT);
        game.waitTurn(25, 2000);
        // Twelve counters across both players, in the order the comment above lists them.
        assertArrayEquals(new int[] { 2, 2, 1, 0, 50, 0, 1, 0, 1, 1, 1, 0 }, (int[]) Harness.get(game.canvas, "stats"));
        game.press(Harness.SELECT);
        game.waitTurn(16, 2000);
        // Leaving statistics returns to the pause menu (16); its top row resumes aiming.
        game.press(Harness.SELECT);
        game.waitTurn(3, 2000);
    }

    @Test
    public void aBreakThatDrivesTooFewBallsToACushionIsRerackedForTheOtherPlayer() throws Throwable {
        Harness game = new Harness();
        game.waitState(3, 6000);
        game.startGame(1, 0);
        game.waitTurn(26, 2000);
        // Read, not set, so the test holds for whichever player the game picks to break.
        int breaker = game.getInt("currentPlayer");
        game.press(Harness.SELECT);
        game.waitTurn(11, 2000);
        game.press(Harness.SELECT);
        game.waitTurn(3, 2000);
        // Cloned before the break so the rack's apex can be compared once it is racked again.
        int[] apex = game.ball(1).clone();
        assertEquals("bad break", 14, game.shoot(0, 10));
        // The red must really have moved, so matching positions afterwards can only come from a
        // fresh rack.
        assertTrue("a ball moved", game.ball(1)[1] != apex[1]);
        game.waitTurn(11, 6000);
        assertEquals("the other player", breaker ^ 1, game.getInt("currentPlayer"));
        assertArrayEquals("racked again", new int[] { apex[0], apex[1] }, new int[] { game.ball(1)[0], game.ball(1)[1] });
    }

    /** A turn's outcome from the first ball hit, the balls potted, the groups and a free turn. */
    private static int classify(Harness game, int sides, int target, int freeTurn, int firstHit, int... potted)
            throws Throwable {
        // sides -1 gives both players no group; otherwise the opponent gets the other group, sides
        // ^ 1.
        game.set("playerSides", new int[] { sides, sides < 0 ? -1 : sides ^ 1 });
        game.set("targetType", Integer.valueOf(target));
        game.set("freeTurn", Integer.valueOf(freeTurn));
        game.set("firstHit", Integer.valueOf(firstHit));
        // Copies into the game's own pocketedTypes array and sets the count, so only the first
        // potted.length entries count.
        game.set("pocketedCount", Integer.valueOf(potted.length));
        System.arraycopy(potted, 0, (int[]) Harness.get(game.canvas, "pocketedTypes"), 0, potted.length);
        return ((Integer) game.call("classifyTurn")).intValue();
    }

    @Test
    public void theRulesTellEachFoulFromALegalTurn() throws Throwable {
        Harness game = new Harness();
        game.waitState(3, 6000);
        game.startGame(1, 0);
        // On an open table.
        assertEquals("nothing hit", 1, classify(game, -1, -1, 0, -1));
        assertEquals("the black first", 2, classify(game, -1, -1, 0, 3));
        assertEquals("a colour potted", 0, classify(game, -1, -1, 0, 1, 0));
        assertEquals("the cue ball potted", 4, classify(game, -1, -1, 0, 0, 1, 2));
        assertEquals("the black too early", 5, classify(game, -1, -1, 0, 0, 3));
        // With the reds.
        assertEquals("a yellow first", 2, classify(game, 0, 0, 0, 1));
        assertEquals("a yellow potted", 3, classify(game, 0, 0, 0, 0, 0, 1));
        assertEquals("the cue ball, then a yellow", 4, classify(game, 0, 0, 0, 0, 2, 1));
        // In a free turn a yellow hit first while on the reds is legal, where the same hit without
        // it gives 2.
        assertEquals("free turn: a yellow first", 0, classify(game, 0, 0, 1, 1, 1));
        // On the black.
        assertEquals("the black potted", 6, classify(game, 0, 3, 0, 3, 3));
        assertEquals("the black after a red", 5, classify(game, 0, 3, 0, 0, 3));
        // Potting the cue ball with the black still counts as potting the black too early, 5, not
        // a win.
        assertEquals("the black with the cue ball", 5, classify(game, 0, 3, 0, 3, 3, 2));
    }
}
