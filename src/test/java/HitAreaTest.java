/*
 * Unit checks of the touch areas, without the emulator: a HitArea's edges and the arrow a
 * ControlWidget reports at points on each side of its bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HitAreaTest {

    @Test
    public void insideOnlyStrictlyWithinTheEdges() {
        // With edges at x 10 and 40 and y 20 and 60, points on any edge count as outside, and only
        // points strictly between them count as inside.
        HitArea area = new HitArea(10, 20, 30, 40, -11);
        assertTrue(area.contains(11, 21));
        assertTrue(area.contains(39, 59));
        assertFalse(area.contains(10, 30));
        assertFalse(area.contains(40, 30));
        assertFalse(area.contains(20, 20));
        assertFalse(area.contains(20, 60));
    }

    /** The two-arrow codes that paint draws: 6 left and up, 8 left and down, 26 right and up, 28 right and down. */
    @Test
    public void aWidgetsArrowsAnswerWhereTheyAreDrawn() {
        ControlWidget widget = new ControlWidget();
        widget.setBounds(120, 160, 100, 40);
        // Each row holds an arrow code, the answer expected to the left or right of the widget (x
        // 55 or 185), and the answer above or below it (y 125 or 195).
        for (int[] arrows : new int[][] {{6, 5, 1}, {8, 5, 3}, {26, 25, 1}, {28, 25, 3}}) {
            widget.setArrowCode(arrows[0]);
            assertEquals(arrows[1], widget.arrowAt(arrows[1] == 5 ? 55 : 185, 160));
            assertEquals(arrows[2], widget.arrowAt(120, arrows[2] == 1 ? 125 : 195));
        }
    }
}
