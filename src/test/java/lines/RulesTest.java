/*
 * Checks the rules that the game tests rest on: the high-score order, that a line never wraps from
 * one row into the next, and that two lines through one ball are removed together. The board cases
 * use GameTest.move.
 */
package lines;

import static lines.GameTest.LEFT;
import static lines.GameTest.UP;
import static lines.GameTest.move;
import static lines.Host.empty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordComparator;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
    @Test
    public void highScoresCompareByTheNumberBeforeTheComma() {
        // A higher score precedes a lower one, so sorting puts the best first. Equal scores are
        // equivalent whatever the names.
        HiScoreComparator order = new HiScoreComparator();
        assertEquals(RecordComparator.PRECEDES, order.compare("300,a".getBytes(), "50,b".getBytes()));
        assertEquals(RecordComparator.FOLLOWS, order.compare("50,b".getBytes(), "300,a".getBytes()));
        assertEquals(RecordComparator.EQUIVALENT, order.compare("70,a".getBytes(), "70,b".getBytes()));
    }

    @Test
    public void noLineIsCountedAcrossTheEdgeOfARow() throws Exception {
        int[] cells = empty();
        cells[5] = 1;
        cells[6] = cells[7] = cells[8] = cells[9] = 0; // 6 to 10 run on from row 0 into row 1
        cells[11] = 2;
        // Moving 19 UP fills 10, and cells 5 and 11 hold other colours, so the run of indexes is
        // exactly 6 to 10. No line is removed, so all seven balls stay and three more are added.
        cells[19] = 0;
        int[] after = move(cells, 19, UP);
        for (int i = 6; i <= 10; i++) {
            assertEquals(0, after[i]);
        }
        assertEquals(7 + 3, Host.balls(after));
        assertTrue(Host.score(0));
    }

    @Test
    public void twoLinesThroughOneBallAreRemovedAtOnceFor82Points() throws Exception {
        int[] cells = empty();
        cells[36] = cells[37] = cells[38] = cells[39] = 4; // row 4
        cells[4] = cells[13] = cells[22] = cells[31] = 4; // column 4
        // Moving 41 LEFT fills 40, completing row 4 and column 4 at once. Nine balls go, only the
        // ball at 80 stays, and no balls are added.
        cells[41] = 4;
        cells[80] = 5;
        int[] after = move(cells, 41, LEFT);
        assertEquals(1, Host.balls(after));
        assertTrue(Host.score(82));
    }
}
