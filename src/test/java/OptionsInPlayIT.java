/*
 * Checks that options chosen in the menu change play: sound and vibration through the lines the
 * emulator logs, and the table colour through pixels sampled from the 128 by 128 screen. lines
 * filters Harness.log by prefix, so the log is cleared once the options are set and later counts
 * cover only play. CLOTH gives the cloth colour for each table variant 0 to 3, and every cloth
 * check indexes it by the variant in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class OptionsInPlayIT {
    /**
     * Indexed by variant; pixel (64, 64) is the table's centre on this screen.
     */
    private static final int[] CLOTH = { 0x00A080, 0x3070A0, 0x9070A0, 0xC00000 };

    /**
     * Copies under the log's lock because the logger appender that fills it also synchronizes on
     * it, from the emulator's own threads; null messages are skipped.
     */
    private static List<String> lines(Harness game, String start) {
        List<String> found = new ArrayList<String>();
        synchronized (game.log) {
            for (String line : game.log) {
                if (line != null && line.startsWith(start)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    @Test
    public void soundVibrationAndTableColourTakeEffectInPlay() throws Throwable {
        Harness game = new Harness();
        game.waitState(3, 6000);
        // Options: sound off, vibration on, the red table.
        game.press(Harness.DOWN);
        game.press(Harness.DOWN);
        game.press(Harness.SELECT);
        // Sound is still on here, so opening the options page must already have logged a sound
        // line.
        assertFalse("sound on: the menu's sound", lines(game, "sound:").isEmpty());
        // SELECT turns sound off, DOWN and SELECT change vibration, and DOWN reaches the colour
        // row that the four RIGHT presses step.
        game.press(Harness.SELECT);
        game.press(Harness.DOWN);
        game.press(Harness.SELECT);
        game.press(Harness.DOWN);
        for (int i = 0; i < 4; i++) {
            game.press(Harness.RIGHT);
        }
        game.press(Harness.BACK);
        // Emptied so that every sound or vibration counted below comes from play, not from the
        // menu.
        synchronized (game.log) {
            game.log.clear();
        }
        // Practice on the red cloth, where the reds are blue.
        game.press(Harness.UP);
        game.press(Harness.UP);
        game.press(Harness.SELECT);
        game.press(Harness.DOWN);
        game.press(Harness.DOWN);
        game.press(Harness.SELECT);
        game.waitState(6, 5000);
        game.waitTurn(11, 2000);
        // Waiting for turn state 11 and a short pause lets a full frame of the table be drawn
        // before sampling.
        Thread.sleep(200);
        assertEquals("red cloth", CLOTH[3], game.pixel(64, 64, CLOTH[3]));
        int[] red = game.ball(1);
        // Samples red[13] + red[15] / 2, red[14] + red[15] / 2 as the ball's drawn centre; the
        // expected blue shows a red ball drawn in another colour on the red cloth.
        assertEquals("a blue ball", 0x2040E0, game.pixel(red[13] + red[15] / 2, red[14] + red[15] / 2, 0x2040E0));
        game.press(Harness.SELECT);
        game.waitTurn(3, 2000);
        // The spin panel's border: the cloth's colour at half strength.
        game.press(Harness.SELECT);
        game.waitTurn(4, 2000);
        // Half of each channel of the red cloth 0xC00000 gives 0x600000.
        assertEquals("panel border", 0x600000, game.pixel(94, 10, 0x600000));
        game.press(Harness.BACK);
        game.waitTurn(3, 2000);
        // A pot: no sound, and the vibration.
        game.place(0, Integer.valueOf(0), 0);
        game.place(1, Integer.valueOf(50), 0);
        game.shoot(game.cueAngleToPot(1, 100, 0), 8);
        assertEquals("potted", 0, game.ball(1)[16]);
        // Lets the pot's vibration line reach the log before the lines are counted.
        Thread.sleep(300);
        assertTrue("sound off", lines(game, "sound:").isEmpty());
        assertEquals("one vibration", 1, lines(game, "vibra:").size());
        // A random table colour: each game's cloth is its variant's, and not always the same.
        game.set("tableColorSetting", Integer.valueOf(4));
        Set<Integer> seen = new HashSet<Integer>();
        Object menu = Harness.get(game.canvas, "menu");
        for (int i = 0; i < 8; i++) {
            // The play page's practice row.
            Harness.invoke(menu, "runAction", 1, 3, 0, 0);
            while (game.getInt("pendingState") == 4) {
                Thread.sleep(5);
            }
            game.waitState(6, 5000);
            game.waitTurn(11, 2000);
            Thread.sleep(200);
            int variant = game.getInt("variant");
            assertEquals(CLOTH[variant], game.pixel(64, 64, CLOTH[variant]));
            seen.add(Integer.valueOf(variant));
        }
        // Eight games must show at least two distinct variants.
        assertTrue("random colours " + seen, seen.size() > 1);
    }
}
