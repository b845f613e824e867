import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChallengeIT {
    @Test
    public void challengeZeroIsClearedAndItsBestAndProgressSaved() throws Throwable {
        Harness game = new Harness();
        game.waitState(3, 6000);
        // The main page's challenges row starts challenge 0 while none has been reached.
        game.press(Harness.DOWN);
        game.press(Harness.SELECT);
        game.waitState(6, 5000);
        assertEquals(0, game.getInt("level"));
        // Turn state 20 shows the challenge's description; select closes it, and aiming (3)
        // follows.
        game.waitTurn(20, 2000);
        game.press(Harness.SELECT);
        game.waitTurn(3, 3000);
        // Each ball straight into a pocket: the red and the yellow to the middle pockets, the other
        // red and the black to the corners.
        double[][] plan = { { 1, 100, 0 }, { 2, -100, 0 }, { 3, 91, -191 }, { 4, -91, -191 } };
        int after = 0;
        for (double[] shot : plan) {
            // A result of 0 means the turn goes on, so the next shot waits for aiming again. Only
            // the last pot may end in 23.
            after = game.shoot(game.cueAngleToPot((int) shot[0], shot[1], shot[2]), 15);
            if (after == 0) {
                game.waitTurn(3, 3000);
            }
        }
        assertEquals("cleared", 23, after);
        game.waitTurn(24, 3000);
        int[] best = (int[]) Harness.get(game.canvas, "bestShots");
        assertEquals("shots taken", 4, best[0]);
        game.press(Harness.SELECT);
        game.waitTurn(20, 3000);
        assertEquals("next challenge", 1, game.getInt("level"));
        // What loadSettings reads back from the record store is what was saved.
        int[] saved = best.clone();
        best[0] = 12;
        // Zeroed first, so the 1 read back can only come from the record store.
        game.set("maxReached", Integer.valueOf(0));
        game.call("loadSettings");
        assertEquals("progress saved", 1, game.getInt("maxReached"));
        assertArrayEquals("best scores saved", saved, best);
    }

    @Test
    public void hittingAYellowFirstFailsTheRedsChallenge() throws Throwable {
        Harness game = new Harness();
        game.waitState(3, 6000);
        game.startChallenge(1);
        int[] yellow = game.ball(4);
        assertEquals(1, yellow[12]);
        assertEquals("failed", 22, game.shoot(game.cueAngleTo(yellow[0] / 65536.0, yellow[1] / 65536.0), 15));
        // No, not again: back to the menu.
        game.press(Harness.BACK);
        game.waitState(3, 3000);
    }
}
