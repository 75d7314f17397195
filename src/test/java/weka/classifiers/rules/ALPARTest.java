/*
 * Tests ALPAR on a seeded synthetic linear set, as a regressor and, with a two-valued class, as a
 * classifier. The tests check its cross-validated correlation, the text and graph of a built
 * model, and how many rows the final white box trains on. They also check that a rebuild uses a
 * newly set black box, and that errors are raised before training, on too little data and on
 * nominal inputs.
 */
package weka.classifiers.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import weka.classifiers.Evaluation;
import weka.classifiers.functions.LinearRegression;
import weka.classifiers.lazy.IBk;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;

public class ALPARTest {

  /**
   * 40 rows of x1, x2 in [0,10) and y = 3*x1 - 2*x2 as the class, or, when nominal, y is lo or hi
   * (above 5).
   */
  static Instances linear(boolean nominal) {
    ArrayList<Attribute> atts = new ArrayList<Attribute>();
    atts.add(new Attribute("x1"));
    atts.add(new Attribute("x2"));
    atts.add(nominal ? new Attribute("y", Arrays.asList("lo", "hi")) : new Attribute("y"));
    Instances data = new Instances("linear", atts, 40);
    data.setClassIndex(2);
    // A fixed seed gives the same 40 rows, and so the same outcome for every threshold below, on
    // each run.
    Random r = new Random(1);
    for (int i = 0; i < 40; i++) {
      double x1 = 10 * r.nextDouble(), x2 = 10 * r.nextDouble();
      double y = 3 * x1 - 2 * x2;
      // Class index 1 is hi: x1 = 4, x2 = 3 gives y = 6, which is above 5.
      data.add(new DenseInstance(1, new double[] { x1, x2, nominal ? (y > 5 ? 1 : 0) : y }));
    }
    return data;
  }

  @Test
  public void regressionModelFollowsTheTarget() throws Exception {
    Instances data = linear(false);
    ALPAR alpar = new ALPAR();
    Evaluation eval = new Evaluation(data);
    eval.crossValidateModel(alpar, data, 5, new Random(1));
    // The coefficient is the message, so a failing run shows its value.
    assertTrue("" + eval.correlationCoefficient(), eval.correlationCoefficient() > 0.8);

    alpar.buildClassifier(data);
    String model = alpar.toString();
    assertTrue(model, model.contains("Validation fidelity") && model.contains("Validation rho"));
    assertTrue(model, model.contains("REPTree"));
    assertTrue(alpar.graph().startsWith("digraph"));
  }

  @Test
  public void finalWhiteBoxLearnsFromAllAugmentedData() throws Exception {
    Instances data = linear(false);
    IBk whiteBox = new IBk();
    ALPAR alpar = new ALPAR(whiteBox, new LinearRegression());
    // Only rho 0 is tried, so the final augmented data is the originals and one artificial point.
    alpar.setRho_interval(3);
    alpar.buildClassifier(data);
    // The IBk passed first is the white box, so its training count shows how many rows the final
    // model saw.
    assertEquals(data.size() + 1, whiteBox.getNumTraining());
  }

  @Test
  public void untrainedOrFailedBuildThrows() throws Exception {
    Instances data = linear(false);
    ALPAR alpar = new ALPAR();
    assertThrows(Exception.class, () -> alpar.classifyInstance(data.get(0)));
    assertThrows(Exception.class, () -> alpar.distributionForInstance(data.get(0)));
    // Two rows are too few for the three-fold validation split.
    assertThrows(Exception.class, () -> alpar.buildClassifier(new Instances(data, 0, 2)));
  }

  @Test
  public void nominalClassScoresByAccuracy() throws Exception {
    Instances data = linear(true);
    ALPAR alpar = new ALPAR();
    alpar.setRegression(false);
    alpar.buildClassifier(data);
    // (?s) lets .* cross line breaks, and the greedy leading .* leaves only the token after the
    // last "Validation fidelity : ".
    String fidelity = alpar.toString().replaceAll("(?s).*Validation fidelity : (\\S+).*", "$1");
    assertTrue(fidelity, Double.parseDouble(fidelity) > 0);
    int correct = 0;
    for (Instance i : data) {
      if (alpar.classifyInstance(i) == i.classValue()) {
        correct++;
      }
    }
    // More than 80% of the 40 training rows, so at least 33, must be classified right.
    assertTrue(correct > 0.8 * data.size());
  }

  @Test
  public void rebuildRelabelsWithTheNewBlackBox() throws Exception {
    Instances data = linear(false);
    ALPAR alpar = new ALPAR();
    alpar.buildClassifier(data);
    alpar.setBlackBox(new ZeroR());
    // ZeroR gives one value for every row, so equal predictions on all rows after this rebuild
    // show the white box learned from ZeroR's labels.
    alpar.buildClassifier(data);
    double first = alpar.classifyInstance(data.get(0));
    for (Instance i : data) {
      assertEquals(first, alpar.classifyInstance(i), 1e-9);
    }
  }

  @Test
  public void nominalInputAttributeNamesWoE() throws Exception {
    Instances data = new Instances(new StringReader("@relation n\n"
      + "@attribute c {a,b}\n@attribute y numeric\n@data\na,1\nb,2\n"));
    data.setClassIndex(1);
    try {
      new ALPAR().buildClassifier(data);
      // fail throws AssertionError, which the catch of Exception does not take, so a build that
      // succeeds still fails the test.
      fail();
    } catch (Exception e) {
      // The error message must mention WoE.
      assertTrue(e.getMessage(), e.getMessage().contains("WoE"));
    }
  }
}
