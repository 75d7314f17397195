/*
 * Tests the WoE filter on a six-row colour set: forward coding of a nominal attribute into
 * numbers, the inverse back to nominal, the counting mode's codes, a value unseen when the input
 * format was set, and an empty input. forward sets the input format before useFilter, the order a
 * Weka filter needs.
 */
package weka.filters.unsupervised.attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

import weka.core.Instances;
import weka.filters.Filter;

public class WoETest {

    /** colour: red three times, blue twice, green once; x numeric. */
    static Instances colours() throws Exception {
        return new Instances(new StringReader("@relation c\n"
                + "@attribute colour {red,green,blue}\n@attribute x numeric\n@data\n"
                + "red,1\nblue,2\nred,3\ngreen,4\nblue,5\nred,6\n"));
    }

    static Instances forward(WoE woe, Instances data) throws Exception {
        woe.setInputFormat(data);
        return Filter.useFilter(data, woe);
    }

    @Test
    public void forwardCodesNominalAttributes() throws Exception {
        Instances data = colours();
        data.setClassIndex(1);
        Instances coded = forward(new WoE(), data);
        // The class x stays at index 1 and keeps its values; only colour is recoded.
        assertEquals(1, coded.classIndex());
        assertTrue(coded.attribute(0).isNumeric());
        assertEquals("WoE 0", coded.attribute(0).name());
        // Rows 0 and 2 are both red and must share a code, while blue in row 1 and green in row 3
        // must differ from it.
        assertEquals(coded.get(0).value(0), coded.get(2).value(0), 0);
        assertNotEquals(coded.get(0).value(0), coded.get(1).value(0), 0);
        assertNotEquals(coded.get(0).value(0), coded.get(3).value(0), 0);
        for (int i = 0; i < data.size(); i++)
            assertEquals(data.get(i).value(1), coded.get(i).value(1), 0);
    }

    @Test
    public void inverseGivesTheNominalValuesBack() throws Exception {
        Instances data = colours();
        Instances coded = forward(new WoE(), data);
        WoE back = new WoE();
        // back is given the original nominal data as its input format, then switched to inverse
        // mode and fed the coded rows.
        back.setInputFormat(data);
        back.setInverseMode(true);
        Instances nominal = Filter.useFilter(coded, back);
        assertTrue(nominal.attribute(0).isNominal());
        for (int i = 0; i < data.size(); i++)
            assertEquals(data.get(i).toString(), nominal.get(i).toString());
    }

    @Test
    public void countingModeCodesFollowTheCounts() throws Exception {
        Instances data = colours();
        Instances coded = forward(new WoE(false), data);
        // With n = 6, the expected gaps are red 3 / 3 = 1, blue 2 / 4 = 0.5 and green 1 / 5 = 0.2.
        double n = data.size();
        // each value's code less the next smaller code is count / (n - count)
        for (int i = 0; i < data.size(); i++) {
            // below starts at 0, so the smallest code must itself equal its count / (n - count).
            double code = coded.get(i).value(0), below = 0;
            for (int j = 0; j < data.size(); j++)
                if (coded.get(j).value(0) < code)
                    below = Math.max(below, coded.get(j).value(0));
            // nominalCounts is indexed by the value's position in {red,green,blue}, taken from the
            // row's stored value.
            double count = data.attributeStats(0).nominalCounts[(int) data.get(i).value(0)];
            assertEquals(count / (n - count), code - below, 1e-5);
        }
    }

    @Test
    public void valueUnseenInSetInputFormatBecomesMissing() throws Exception {
        Instances data = colours();
        WoE woe = new WoE();
        // The format comes from the first two rows, red and blue only, and useFilter then applies
        // that coding to all six rows, where row 3 is green.
        forward(woe, new Instances(data, 0, 2));
        Instances coded = Filter.useFilter(data, woe);
        assertTrue(coded.get(3).isMissing(0));
        assertFalse(coded.get(0).isMissing(0));
    }

    @Test
    public void noInstancesIsRefused() throws Exception {
        // An input format with no rows makes setInputFormat return false.
        assertFalse(new WoE().setInputFormat(new Instances(colours(), 0)));
    }
}
