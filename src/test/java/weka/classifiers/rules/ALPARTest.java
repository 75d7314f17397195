package weka.classifiers.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

import weka.classifiers.Evaluation;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

public class ALPARTest {

  /** 40 rows of x1, x2 in [0,10) and y = 3*x1 - 2*x2 as the class. */
  static Instances linear() {
    ArrayList<Attribute> atts = new ArrayList<Attribute>();
    atts.add(new Attribute("x1"));
    atts.add(new Attribute("x2"));
    atts.add(new Attribute("y"));
    Instances data = new Instances("linear", atts, 40);
    data.setClassIndex(2);
    Random r = new Random(1);
    for (int i = 0; i < 40; i++) {
      double x1 = 10 * r.nextDouble(), x2 = 10 * r.nextDouble();
      data.add(new DenseInstance(1, new double[] { x1, x2, 3 * x1 - 2 * x2 }));
    }
    return data;
  }

  @Test
  public void regressionModelFollowsTheTarget() throws Exception {
    Instances data = linear();
    ALPAR alpar = new ALPAR();
    Evaluation eval = new Evaluation(data);
    eval.crossValidateModel(alpar, data, 5, new Random(1));
    assertTrue("" + eval.correlationCoefficient(), eval.correlationCoefficient() > 0.8);

    alpar.buildClassifier(data);
    String model = alpar.toString();
    assertTrue(model, model.contains("Validation fidelity") && model.contains("Validation rho"));
    assertTrue(model, model.contains("REPTree"));
    assertTrue(alpar.graph().startsWith("digraph"));
  }

  @Test
  public void untrainedGivesZeroAndNoDistribution() throws Exception {
    Instances data = linear();
    ALPAR alpar = new ALPAR();
    assertEquals(0.0, alpar.classifyInstance(data.get(0)), 0);
    assertEquals(0, alpar.distributionForInstance(data.get(0)).length);
  }
}
