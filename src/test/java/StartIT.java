/*
 * Starts the game and checks that the splash (state 0), title (state 2) and menu (state 3) follow
 * in order, sampling pixel (2, 2) on the first two, and that the menu arrives 3.5 to 7 seconds
 * after the Harness was created.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartIT {
    @Test
    public void showsSplashThenTitleThenReachesTheMenu() throws Exception {
        long start = System.currentTimeMillis();
        Harness game = new Harness();
        game.waitState(0, 2000);
        // Gives the new state time to draw a frame before its pixel is sampled.
        Thread.sleep(500);
        assertEquals("splash background", 0x202040, game.pixel(2, 2, 0x202040));
        game.waitState(2, 3000);
        Thread.sleep(500);
        assertEquals("title's rail", 0x804020, game.pixel(2, 2, 0x804020));
        game.waitState(3, 3000);
        long took = System.currentTimeMillis() - start;
        if (took < 3500 || took > 7000) {
            throw new AssertionError("menu reached after " + took + " ms");
        }
    }
}
