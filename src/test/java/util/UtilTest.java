/*
 * Checks the Util helpers on small ARFF sets built in memory: cross-validated and one-off scores,
 * copying a set, and normalizing a train and test pair. Each test builds fresh Instances, so
 * weights or scaled values set in one test never reach another. Expected scores come from data
 * with known answers: a class split cleanly at x = 10, and a line with ±0.1 noise.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

import weka.classifiers.functions.LinearRegression;
import weka.classifiers.lazy.IBk;
import weka.classifiers.rules.ZeroR;
import weka.core.Instances;

public class UtilTest {

	static Instances arff(String attributes, String rows) throws Exception {
		// attributes must end in a newline, since "@data" is appended straight after it.
		Instances data = new Instances(new StringReader("@relation r\n" + attributes + "@data\n" + rows));
		// The last attribute becomes the class, so each caller lists its target last.
		data.setClassIndex(data.numAttributes() - 1);
		return data;
	}

	/** 20 rows: y = 2x + noise of 0.1 or -0.1. */
	static Instances noisyLine() throws Exception {
		String rows = "";
		for (int x = 0; x < 20; x++) {
			// Even x adds 0.1 and odd x subtracts it, so x = 3 gives 5.9.
			rows += x + "," + (2 * x + (x % 2 == 0 ? 0.1 : -0.1)) + "\n";
		}
		return arff("@attribute x numeric\n@attribute y numeric\n", rows);
	}

	/** 20 rows: class a below x = 10, b from there on. */
	static Instances separable() throws Exception {
		String rows = "";
		for (int x = 0; x < 20; x++) {
			rows += x + "," + (x < 10 ? "a" : "b") + "\n";
		}
		return arff("@attribute x numeric\n@attribute c {a,b}\n", rows);
	}

	@Test
	public void crossValidateGivesAccuracyOrRmse() throws Exception {
		assertEquals(100.0, Util.crossValidate(new IBk(), separable(), 5, false), 1e-6);
		float rmse = Util.crossValidate(new LinearRegression(), noisyLine(), 5, true);
		// With ±0.1 noise on a true line, the fitted RMSE should sit near 0.1.
		assertTrue(rmse > 0.05 && rmse < 0.2);
		// crossValidateR is expected to equal the inverse of that RMSE.
		assertEquals(1 / rmse, Util.crossValidateR(new LinearRegression(), noisyLine(), 5), 1e-3);
	}

	@Test
	public void validateOnceGivesPercentOrInverseRmse() throws Exception {
		Instances separable = separable();
		// Scored on its own training rows, nearest neighbour finds each row exactly and gets all
		// 20 right.
		assertEquals(100.0, Util.validateOnce(new IBk(), separable, separable, false), 1e-6);
		// ZeroR predicts the training mean 2; both test values miss it by 2.
		Instances train = arff("@attribute y numeric\n", "1\n3\n");
		Instances test = arff("@attribute y numeric\n", "4\n0\n");
		assertEquals(0.5, Util.validateOnce(new ZeroR(), train, test, true), 1e-9);
	}

	@Test
	public void copySetKeepsValuesAndResetsWeights() throws Exception {
		Instances data = separable();
		data.get(3).setWeight(5);
		// Row 3 now has weight 5, yet every row of the copy must come back with weight 1.
		Instances copy = Util.copySet(data);
		assertEquals(data.size(), copy.size());
		for (int i = 0; i < data.size(); i++) {
			assertArrayEquals(data.get(i).toDoubleArray(), copy.get(i).toDoubleArray(), 0);
			assertEquals(1.0, copy.get(i).weight(), 0);
		}
	}

	@Test
	public void normalizeScalesWithTrainFigures() throws Exception {
		String atts = "@attribute x numeric\n@attribute n {p,q}\n@attribute y numeric\n";
		Instances train = arff(atts, "-2,p,1\n0,q,2\n6,p,4\n");
		Instances test = arff(atts, "2,q,8\n");
		Util.normalize(train, test);
		for (int i = 0; i < train.size(); i++) {
			for (int a : new int[] { 0, 2 }) {
				assertTrue(Math.abs(train.get(i).value(a)) <= 1);
			}
		}
		// Row 2 holds both maxima, and both fit (v - mid) / half-range: x gives (6 - 2) / 4 = 1,
		// and y gives (4 - 2) / 2 = 1.
		assertEquals(1.0, train.get(2).value(0), 1e-9);
		assertEquals(1.0, train.get(2).value(2), 1e-9);
		assertEquals("p", train.get(0).stringValue(1));
		assertEquals("q", train.get(1).stringValue(1));
		// x: train's -2..6 takes 2 to 0; y: train's range 0..4 takes 8 to 3.
		assertEquals(0.0, test.get(0).value(0), 1e-9);
		assertEquals(3.0, test.get(0).value(2), 1e-9);
	}
}
