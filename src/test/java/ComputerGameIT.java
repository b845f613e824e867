import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ComputerGameIT {
    /** Gives the first turn to a player, with the groups set and every object ball off but those given. */
    private static void setUp(Harness game, int player, int... keep) throws Exception {
        // Turn state 26 comes before the first shot. The player and the flags are set while it
        // lasts.
        game.waitTurn(26, 2000);
        game.set("currentPlayer", Integer.valueOf(player));
        game.set("lastPlayer", Integer.valueOf(player));
        game.set("breakShot", Boolean.FALSE);
        game.set("cueInHand", Boolean.FALSE);
        // Player 0 has group 0 and player 1 has group 1, the yellows.
        game.set("playerSides", new int[] { 0, 1 });
        for (int i = 1; i < 16; i++) {
            // Object balls 1 to 15 go off. The cue ball stays, and keep may move it.
            game.place(i, null, 0);
        }
        // Balls given as (number, x, y), in table units.
        for (int i = 0; i < keep.length; i += 3) {
            // keep is read in threes, so its length must be a multiple of 3.
            game.place(keep[i], Integer.valueOf(keep[i + 1]), keep[i + 2]);
        }
    }

    @Test
    public void theComputerThinksAimsAtItsGroupAndPots() throws Throwable {
        Harness game = new Harness();
        game.waitState(3, 6000);
        game.startTable(7);
        // The computer has the yellows and the cue ball in hand: one yellow, one red, the black.
        // Among the spots it tries, (0, 100) lines the yellow up with a corner.
        setUp(game, 1, 0, 0, 100, 2, 50, 150, 1, -60, -40, 5, -50, 150);
        game.press(Harness.SELECT);
        // Select leaves turn state 26. The computer then thinks in state 7, and state 8 follows
        // once its shot is chosen.
        game.waitTurn(7, 3000);
        game.waitTurn(8, 3000);
        assertEquals("aims at the yellow", 2, game.getInt("bestBall"));
        int pocket = game.getInt("bestPocket");
        assertTrue("into a pocket", pocket >= 0 && pocket < 6);
        assertEquals(game.getInt("bestAngle"), game.getInt("cueAngle"));
        // Turn state 12 lasts while the balls move, as Harness.shoot also takes it.
        game.waitTurn(12, 3000);
        while (game.getInt("turnState") == 12) {
            Thread.sleep(20);
        }
        // firstHit holds a ball type; 1 is a yellow, as classifyTurn's cases in TwoPlayerIT show.
        assertEquals("hit its own ball first", 1, game.getInt("firstHit"));
        assertEquals("potted", 0, game.ball(2)[16]);
        assertEquals("and plays on", 1, game.getInt("currentPlayer"));
    }

    @Test
    public void theComputerMissesByMoreTheFurtherItsRollIsOverTheTablesAccuracy() throws Throwable {
        Harness game = new Harness();
        game.waitState(3, 6000);
        game.startTable(0);
        // The computer, on the yellows, lines a yellow up with a corner.
        setUp(game, 1, 0, 0, 100, 2, 50, 150);
        // Target type 1 means the yellows.
        game.set("targetType", Integer.valueOf(1));
        int[] settings = (int[]) Harness.get(game.canvas, "aiSettings");
        // No noise in the choice of shot, and full accuracy: the true aim.
        settings[7] = 1;
        settings[2] = settings[3] = 100;
        game.call("chooseShot");
        int aim = game.getInt("bestAngle");
        // With no accuracy at all, a roll of 5 or more over it misses by 4 steps, a lower one by 2.
        settings[2] = settings[3] = 0;
        Set<Integer> misses = new HashSet<Integer>();
        for (int i = 0; i < 100; i++) {
            game.call("chooseShot");
            // The difference is wrapped into -256..255 on the 512-step circle. For example, an aim
            // of 510 and a choice of 2 give (2 - 510 + 256 & 511) - 256 = 4.
            misses.add(Integer.valueOf(Math.abs((game.getInt("bestAngle") - aim + 256 & 511) - 256)));
        }
        assertTrue("misses " + misses, misses.contains(Integer.valueOf(4)));
    }

    @Test
    public void aWinOnTheHighestUnlockedTableUnlocksTheNext() throws Throwable {
        Harness game = new Harness();
        game.waitState(3, 6000);
        game.startTable(0);
        // The reds are all down: player 1 is on the black.
        setUp(game, 0, 2, -60, 60, 5, 45, -145);
        // Select leaves turn state 26 for the cue ball in hand (11). The ball is placed, and a
        // second select puts it down.
        game.press(Harness.SELECT);
        game.waitTurn(11, 2000);
        game.place(0, Integer.valueOf(0), -100);
        game.press(Harness.SELECT);
        game.waitTurn(3, 2000);
        assertEquals("on the black", 3, game.getInt("targetType"));
        // (91, -191) is a corner pocket. A legal pot on the black ends the game (15).
        assertEquals("game over", 15, game.shoot(game.cueAngleToPot(5, 91, -191), 10));
        // currentPlayer 0 is player 1, the winner.
        assertEquals("player 1 wins", 0, game.getInt("currentPlayer"));
        assertEquals("a win is no foul", 0, ((int[]) Harness.get(game.canvas, "stats"))[8]);
        game.waitState(3, 8000);
        assertEquals("next table unlocked", 1, game.getInt("unlocked"));
        // Zeroed first, so the 1 read back comes from the record store.
        game.set("unlocked", Integer.valueOf(0));
        game.call("loadSettings");
        assertEquals("and saved", 1, game.getInt("unlocked"));
    }
}
