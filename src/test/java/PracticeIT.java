import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeIT {
    @Test
    public void shotsWithoutAnOpponentTillTheBlackDrops() throws Throwable {
        Harness game = new Harness();
        game.waitState(3, 6000);
        // Play, then practice.
        game.press(Harness.SELECT);
        game.press(Harness.DOWN);
        game.press(Harness.DOWN);
        game.press(Harness.SELECT);
        game.waitState(6, 5000);
        assertEquals(3, game.getInt("gameMode"));
        // The cue ball in hand moves with the keys, then select takes the shot.
        game.waitTurn(11, 2000);
        // The x before the key, in 16.16.
        int x = game.ball(0)[0];
        game.press(Harness.LEFT);
        assertTrue("moved left", game.ball(0)[0] < x);
        game.press(Harness.SELECT);
        game.waitTurn(3, 2000);
        // A red potted, and the same player shoots again.
        game.place(0, Integer.valueOf(0), 0);
        game.place(1, Integer.valueOf(50), 0);
        // 0 means the same player shoots again.
        assertEquals(0, game.shoot(game.cueAngleToPot(1, 100, 0), 8));
        game.waitTurn(3, 2000);
        // stats[6] counts player 1's potted balls.
        assertEquals("a ball potted", 1, ((int[]) Harness.get(game.canvas, "stats"))[6]);
        // The cue ball potted comes back in hand on the baulk line.
        game.place(0, Integer.valueOf(80), -180);
        assertEquals(11, game.shoot(game.cueAngleTo(91, -191), 5));
        // The cue ball in hand comes back at y = -152, shifted into 16.16.
        assertEquals(-152 << 16, game.ball(0)[1]);
        game.press(Harness.SELECT);
        game.waitTurn(3, 2000);
        // The black potted ends it.
        game.place(5, Integer.valueOf(90), 190);
        assertEquals("game over", 15, game.shoot(256, 3));
        game.waitState(3, 8000);
    }
}
