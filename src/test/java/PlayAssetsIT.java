/*
 * For each of the four table colours, starts a practice game (mode 3) and checks that its assets
 * loaded, that the camera is in its default mode and that the cloth shows at the screen's centre.
 * It also compares the game's own angleOf with Math.atan2 over a grid of offsets, in the game's
 * units of 512 to a full turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayAssetsIT {
    private static final int[] CLOTH = { 0x00A080, 0x3070A0, 0x9070A0, 0xC00000 };

    @Test
    public void eachTableColourLoadsAimsAndShowsItsCloth() throws Throwable {
        Harness game = new Harness();
        // State 2 is the title; startGame works from there as well as from the menu.
        game.waitState(2, 3000);
        for (int variant = 0; variant < 4; variant++) {
            game.startGame(3, variant);
            assertEquals("loadFailed", 0, game.getInt("loadFailed"));
            for (int dx = -300; dx <= 300; dx += 7) {
                for (int dy = -300; dy <= 300; dy += 5) {
                    // The origin is skipped because no direction is defined for (0, 0).
                    if (dx != 0 || dy != 0) {
                        assertAngle(game, dx, dy);
                    }
                }
            }
            // Exact diagonals, k = 1, 38, ... 297 in each quadrant, where an angle rounds halfway
            // between steps most easily.
            for (int k = 1; k < 300; k += 37) {
                assertAngle(game, k, k);
                assertAngle(game, k, -k);
                assertAngle(game, -k, k);
                assertAngle(game, -k, -k);
            }
            assertEquals("camera", 0, game.getInt("cameraMode"));
            assertEquals("cloth at the table's centre", CLOTH[variant], game.pixel(64, 64, CLOTH[variant]));
        }
    }

    private static void assertAngle(Harness game, int dx, int dy) throws Throwable {
        int angle = ((Integer) game.call("angleOf", Integer.valueOf(dx), Integer.valueOf(dy))).intValue();
        double expected = Math.atan2(dx, dy) * 256 / Math.PI;
        // Wraps the difference into -256 to 255 first, so 0 against 511.5 counts as 0.5 apart, not
        // 511.5.
        double diff = Math.abs(((angle - expected) % 512 + 512 + 256) % 512 - 256);
        assertTrue("angleOf(" + dx + ", " + dy + ") = " + angle + ", atan2 gives " + expected, diff <= 1);
    }
}
