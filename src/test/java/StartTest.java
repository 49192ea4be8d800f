import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {
    /**
     * The MIDlet loads the shipped level, its loop updates frames and the canvas paints the player.
     */
    @Test
    public void midletLoadsTheShippedLevelUpdatesAndPaints() {
        assertEquals(0, bootUnits[0].unitType);
        assertEquals(2 * 24 + 12, bootPlayer.pixelX);
        assertEquals(15, bootUnits[4].unitType);
        assertTrue(bootRunTime >= 100);
        assertEquals(0x3070ff, pixel(bootFrame, bootPlayer.pixelX, bootPlayer.pixelY - 5));
    }
}
