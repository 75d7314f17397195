package weka.classifiers.rules;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

import util.Util;

import weka.classifiers.Classifier;
import weka.classifiers.functions.MultilayerPerceptron;
import weka.classifiers.trees.REPTree;
import weka.core.Capabilities;
import weka.core.CapabilitiesHandler;
import weka.core.DenseInstance;
import weka.core.Drawable;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Active Learning-based Pedagogical Rule Extraction (ALPAR) classifier.
 * 
 * Trains a white-box model on data relabelled by a black-box model and
 * augmented with points interpolated between nearest neighbours of
 * different class. The amount of augmentation (rho) is chosen on a
 * validation split.
 */
public class ALPAR
  implements Classifier, Serializable, CapabilitiesHandler, Drawable {
  final int DEBUG_LEVEL = 0;

  private double val_fidelity = 0;
  private double val_rho = 0;
  /**
   * The sweep tries rho in [0, max_rho) in steps of rho_interval, which is about 250 rounds with
   * the defaults.
   */
  private float max_rho = 2.5f;

  public float getRho_interval() {
    return rho_interval;
  }

  public void setRho_interval(float rho_interval) {
    this.rho_interval = rho_interval;
  }

  private float rho_interval = 0.01f;

  private boolean isRegression = true; // performance metric. True: 1/RMSE,
                                       // False: accuracy

  private Classifier whiteBox;
  private Classifier blackBox;
  private Classifier alpacBox;

  public Classifier getWhiteBox() {
    return whiteBox;
  }

  public void setWhiteBox(Classifier whiteBox) {
    this.whiteBox = whiteBox;
  }

  public Classifier getBlackBox() {
    return blackBox;
  }

  public void setBlackBox(Classifier blackBox) {
    this.blackBox = blackBox;
  }

  Instances m_Instances;
  int m_nAttributes;

  public boolean isRegression() {
    return isRegression;
  }

  public void setRegression(boolean isRegression) {
    this.isRegression = isRegression;
  }

  public ALPAR() {
    this(new REPTree(), new MultilayerPerceptron());
  }

  public ALPAR(Classifier whiteBox, Classifier blackBox) {
    this.whiteBox = whiteBox;
    this.blackBox = blackBox;
  }

  // this is where the training happens
  @Override
  public void buildClassifier(Instances data) throws Exception {

    // Clearing nearest forces the neighbour search to run again on the new data, and clearing
    // oracleMap makes the black box label it again.
    reset();

    getCapabilities().testWithFail(data);

    // The class attribute is skipped, so a nominal class passes.
    for (int a = 0; a < data.numAttributes(); a++) {
      if (a != data.classIndex() && data.attribute(a).isNominal()) {
        throw new Exception("Convert nominal attributes using WoE " +
          "first.");
      }
    }

    // Failures are passed on to the caller. alpacBox then stays null.
    alpacBox = alpaAlgorithm(data);

  }

  public void reset() {
    distance_points = null;
    nearest = null;
    alpacBox = null;
    oracleMap.clear();
  }

  public Classifier alpaAlgorithm(Instances data) throws Exception {

    if (data == null || data.size() <= 0) {
      throw new Exception("Size of dataset must be greater than zero.");
    }
    // /////////////////// Validation error calculation
    int Nt = data.size();
    // The neighbour search uses at most the first 1000 instances, because the distance matrix is
    // Nv×Nv floats.
    int Nv = Math.min(Nt, 1000);

    blackBox.buildClassifier(data);

    double bestPerf = 0;
    float bestRho = 0;

    // rho grows by float addition, so rounding can change the last step taken.
    for (float rho = 0; rho < max_rho; rho += rho_interval) {
      // For example, rho 0.5 with Nt 400 gives 200 artificial points.
      int Nr = Math.round(rho * Nt);
      Instances artificial = generatePoints(blackBox, data, Nv, Nr);
      // Labels are cached in oracleMap, so each original instance is sent to the black box only
      // once across all rho values.
      Instances oracledata = getOracleData(data, blackBox);
      Instances augmented = new Instances(oracledata, 0);
      augmented.addAll(oracledata);
      augmented.addAll(artificial);

      Instances train, test;
      
      // Fold 0 without shuffling tests on the leading third, which holds relabelled originals as
      // long as they make up at least a third of augmented.
      train = augmented.trainCV(3, 0);
      test = augmented.testCV(3,0);

      whiteBox.buildClassifier(train);

      double perf = Util.validateOnce(whiteBox, train, test, isRegression);

      // The comparison is strict, so ties keep the smaller rho. If no perf is above 0, bestRho
      // stays 0.
      if (perf > bestPerf) {
        bestPerf = perf;
        bestRho = rho;
      }
    }

    // fidelity for best (validation) value

    val_fidelity = bestPerf;
    val_rho = bestRho;

    // ///////////////// Final training
    // retrain on all data.

    // use bestRho.
    int Nr = Math.round(bestRho * Nt);
    // The final model always gets at least one artificial point.
    if (Nr < 1) {
      Nr = 1;
    }

    // oracleMap still holds the labels from the black box built earlier on this data.
    blackBox.buildClassifier(data);

    Instances artificial = generatePoints(blackBox, data, Nv, Nr);
    Instances oracledata = getOracleData(data, blackBox);
    Instances augmented = new Instances(oracledata, 0);
    augmented.addAll(oracledata);
    augmented.addAll(artificial);

    Instances train, test;
    // The final white box is built on all of augmented.
    train = augmented;
    test = augmented.testCV(3,0);
    whiteBox.buildClassifier(train);

    Util.validateOnce(whiteBox, train, test, isRegression);

    return whiteBox;
  }

  private HashMap<Instance, Instance> oracleMap = new HashMap<Instance, Instance>();
  private Instances distance_points;
  private int[] nearest;

  private Instances getOracleData(Instances original, Classifier blackBox)
    throws Exception {
    Instances oracledata = new Instances(original, 0);
    Instance oldInst, instance;
    for (int i = 0; i < original.size(); i++) {
      oldInst = original.get(i);
      if (!oracleMap.containsKey(oldInst)) {
        instance = new DenseInstance(oldInst.numAttributes());
        // The class index comes from the dataset, so it has to be set before setClassValue.
        instance.setDataset(oracledata);
        for (int a = 0; a < oldInst.numAttributes(); a++) {
          instance.setValue(a, oldInst.value(a));
        }
        instance.setClassValue(blackBox.classifyInstance(instance));
        oracleMap.put(oldInst, instance);
      } else {
        instance = oracleMap.get(oldInst);
      }
      oracledata.add(instance);
    }
    return oracledata;
  }

  /**
   * Generates interpolation points between nearest instances of different
   * class in data, labelled by the black-box classifier.
   * 
   * @param blackBox
   *          The black-box classifier to be used
   * @param data
   *          Learning data used to generate the interpolation points
   * @param Nv
   *          Number of points used in the nearest-neighbour search
   * @param Nr
   *          Number of interpolation data points to generate
   */
  public Instances generatePoints(Classifier blackBox, Instances data,
    int Nv, int Nr)
    throws Exception {
    // The neighbour structure is built once per build and reused for every rho. Nv must not exceed
    // data.size().
    if (this.nearest == null) {
      distance_points = new Instances(data, 0);
      for (int i = 0; i < Nv; i++) {
        // Neighbours are found using the original class values, not the black-box labels.
        distance_points.add(data.get(i));
      }
      float[][] distances = getDistances(distance_points);
      nearest = getNearest(distance_points, distances);
    }
    Instance prototype = distance_points.firstInstance();
    int Na = prototype.numAttributes();

    Instances randomData = new Instances(distance_points, 0);
    // A fixed seed means every call draws the same sequence. The points made for a smaller Nr are
    // therefore the first points made for a larger one.
    Random generator = new Random(0);
    for (int r = 0; r < Nr; r++) {
      int i1 = generator.nextInt(Nv);
      // If i1 has no point of another class, nearest[i1] is i1 itself, and the new point is a copy
      // of v1.
      int i2 = nearest[i1];
      Instance v1 = distance_points.get(i1);
      Instance v2 = distance_points.get(i2);
      double theta = generator.nextDouble();
      Instance instance = new DenseInstance(prototype.numAttributes());
      instance.setDataset(randomData);
      for (int a = 0; a < Na; a++) {
        // With theta in [0,1), theta 0.25, v1 = 2 and v2 = 6 give 5. The class attribute is mixed
        // too, but it is overwritten below.
        double mix = theta * v1.value(a) + (1 - theta) * v2.value(a);
        instance.setValue(prototype.attribute(a), mix);
      }
      randomData.add(instance);
    }
    for (Instance i : randomData) {
      i.setClassValue(blackBox.classifyInstance(i));
    }
    return randomData;
  }

  private int[] getNearest(Instances points, float[][] distances) {
    int Nv = points.size();
    int[] nearest = new int[Nv];
    for (int v1 = 0; v1 < Nv; v1++) {
      float min = Float.MAX_VALUE;
      int minv = v1;
      for (int v2 = 0; v2 < Nv; v2++) {
        // min starts at Float.MAX_VALUE and the test is strict, so pairs of the same class are
        // never chosen.
        if (distances[v1][v2] < min && v1 != v2) {
          min = distances[v1][v2];
          minv = v2;
        }
      }
      nearest[v1] = minv;
    }
    return nearest;
  }

  /**
   * This returns squared Euclidean distances that include the class attribute. Only the upper
   * triangle is computed, and the rest is mirrored.
   */
  public float[][] getDistances(Instances points) {
    int Nv = points.size();
    int Na = points.firstInstance().numAttributes();
    float[][] distances = new float[Nv][Nv];
    for (int v1 = 0; v1 < Nv; v1++) {
      Instance vp1 = points.get(v1);
      for (int v2 = v1; v2 < Nv; v2++) {
        Instance vp2 = points.get(v2);
        float d = 0;
        // The diagonal always has equal class, so every point gets Float.MAX_VALUE to itself.
        if (vp1.classValue() != vp2.classValue()) {
          for (int a = 0; a < Na; a++) {
            double x1 = vp1.value(a);
            double x2 = vp2.value(a);
            d += (x1 - x2) * (x1 - x2);
          }
        } else {
          // Points of equal class get the largest distance
          d = Float.MAX_VALUE;
        }
        distances[v1][v2] = d;
      }
      for (int v2 = 0; v2 < v1; v2++) {
        distances[v1][v2] = distances[v2][v1];
      }
    }
    return distances;
  }

  /**
   * Returns the value predicted by the trained white-box model for a single
   * instance. Throws if the model is untrained or classification fails.
   */
  @Override
  public double classifyInstance(Instance instance) throws Exception {

    if (alpacBox == null) {
      throw new Exception("You must train the classifier first!");
    }
    return alpacBox.classifyInstance(instance);
  }

  @Override
  public double[] distributionForInstance(Instance instance) throws Exception {
    if (alpacBox == null) {
      throw new Exception("You must train the classifier first!");
    }
    return alpacBox.distributionForInstance(instance);
  }

  /**
   * Returns a string array
   * 
   * @return a string array
   */
  public String[] getOptions() {
    int current = 0;
    String[] options = new String[2];

    while (current < options.length) {
      options[current++] = "";
    }
    return options;
  }

  @Override
  public Capabilities getCapabilities() {
    // The result is the union with the black box's capabilities, then the intersection with the
    // white box's.
    Capabilities c = new Capabilities(this);
    c.or(blackBox.getCapabilities());
    c.and(whiteBox.getCapabilities());
    return c;
  }

  public static String printPercentage(double pc) {
    // This rounds to two decimals, so 12.3456 becomes 12.35.
    return (Math.round(pc * 100.0) / 100.0f) + "";
  }

  @Override
  public String graph() throws Exception {
    if (whiteBox instanceof Drawable)
      return ((Drawable) whiteBox).graph();
    else
      return null;
  }

  @Override
  public int graphType() {
    if (whiteBox instanceof Drawable)
      return ((Drawable) whiteBox).graphType();
    else
      return Drawable.NOT_DRAWABLE;
  }

  @Override
  public String toString() {

    String out = "Active Learning-based Pedagogical Rule Extraction\n\n";
    out += "Validation fidelity : " + fiveDigits(val_fidelity) + " \n";
    // rho is shown as a percent, so 0.37 becomes 37.0%.
    out += "Validation rho      : " + fiveDigits(val_rho * 100) + "%\n";
    out += "\n WhiteBox model:\n\n" + whiteBox.toString();
    return out;
  }

  public String fiveDigits(double f) {
    // For example, 0.123456 becomes 12345.6, rounds to 12346, and ends as 0.12346.
    f *= Math.pow(10, 5); // 5 decimal digits
    f = Math.round(f);
    f /= Math.pow(10, 5);
    return f + "";
  }

  /**
   * This orders an index array by the values it points to. The elements must be mutually
   * Comparable.
   */
  public class ArrayIndexComparator<T extends Comparable<T>> implements
    Comparator<Integer> {
    private final Object[] array;

    public ArrayIndexComparator(Object[] array) {
      this.array = array;
    }

    public Integer[] createIndexArray() {
      Integer[] indexes = new Integer[array.length];
      for (int i = 0; i < array.length; i++) {
        indexes[i] = i; // Autoboxing
      }
      return indexes;
    }

    @Override
    public int compare(Integer index1, Integer index2) {
      // Autounbox from Integer to int to use as array indexes
      return ((Comparable) array[index1]).compareTo(array[index2]);
    }
  }

}
