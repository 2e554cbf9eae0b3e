import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HitAreaTest {

    @Test
    public void insideOnlyStrictlyWithinTheEdges() {
        HitArea area = new HitArea(10, 20, 30, 40, -11);
        assertTrue(area.contains(11, 21));
        assertTrue(area.contains(39, 59));
        assertFalse(area.contains(10, 30));
        assertFalse(area.contains(40, 30));
        assertFalse(area.contains(20, 20));
        assertFalse(area.contains(20, 60));
    }
}
