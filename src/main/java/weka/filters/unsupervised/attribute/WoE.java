/*
 * Replaces each nominal attribute with a numeric code based on how often its values occur, and can
 * map such codes back to nominal values. setInputFormat scans the first batch once. For every
 * nominal attribute it builds a map from value to code and a reverse map from code to value, and
 * it prepares two one-row headers, one numeric and one matching the input. process uses
 * inverseMode to pick the direction: forward rows are translated by direct lookup, and reverse
 * rows by snapping each number to the nearest stored code with findNearest. The maps set up by
 * setInputFormat are shared by every later batch.
 */
package weka.filters.unsupervised.attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weka.core.Attribute;
import weka.core.Capabilities;
import weka.core.DenseInstance;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;
import weka.filters.SimpleBatchFilter;


public class WoE extends SimpleBatchFilter {

    /**
     * Only turns on console progress output in setInputFormat.
     */
    boolean verbose = false;
    boolean inverseMode = false;
    /**
     * When true, counts are ignored and each distinct value weighs the same, so the codes depend
     * only on the row count.
     */
    boolean isRegression = true;

    /**
     * Input header plus one template row; it is the output format in inverse mode and the copy
     * source for rebuilt rows.
     */
    Instances nominalPrototype;
    Instances woePrototype;

    /**
     * Per nominal attribute index, each observed value (a boxed label index, Double) with its
     * count.
     */
    Map<Integer, Map<Object, Integer>> evidenceMap;

    /**
     * Per nominal attribute index, value to cumulative code; realToNomMap holds the same pairs
     * reversed for recovery.
     */
    Map<Integer, Map<Object, Float>> nomToRealMap;
    Map<Integer, Map<Float, Object>> realToNomMap;

    public WoE() {
    }

    public WoE(boolean isRegression) {
        this.isRegression = isRegression;
    }


    public String globalInfo() {
        return "A simple batch filter that converts all nominal values to their respective weight of evidence values.";
    }

    @Override
    public Capabilities getCapabilities() {
        Capabilities result = super.getCapabilities();

        result.enableAllAttributes();
        result.enableAllClasses();
        // Allows data without a class attribute.
        result.enable(Capabilities.Capability.NO_CLASS);

        return result;
    }

    /**
     * Sets whether the filter converts from WoE back to nominal nodes and not vice versa.
     *
     * @param inverseMode Whether to run the inverses
     */
    public void setInverseMode(boolean inverseMode) {
        this.inverseMode = inverseMode;
    }

    @Override
    public boolean setInputFormat(Instances instances) throws Exception {
        super.setInputFormat(instances);

        // An empty batch returns before the maps and headers are touched, so on a first call they
        // stay null.
        if (instances.size() <= 0)
            return false;

        evidenceMap = new HashMap<Integer, Map<Object, Integer>>();

        nomToRealMap = new HashMap<Integer, Map<Object, Float>>();
        realToNomMap = new HashMap<Integer, Map<Float, Object>>();

        nominalPrototype = new Instances(instances, 0);
        // The added row gives processToNominal a template via firstInstance().
        nominalPrototype.add(new DenseInstance(instances.firstInstance().numAttributes()));

        if (verbose)
            System.out.print("setInputFormat:");

        Instance prototype = instances.firstInstance();


        // preset nominal nodes into a list
        List<Integer> nominals = new ArrayList<Integer>();
        for (int attIndex = 0; attIndex < prototype.numAttributes(); attIndex++)
            if (prototype.attribute(attIndex).isNominal())
                nominals.add(attIndex);

        // count occurrences of each nominal node
        for (Integer index : nominals) {
            Map<Object, Integer> valueMap = new HashMap<Object, Integer>();

            if (!isRegression) {
                // count how often each value occurs
                for (Instance instance : instances) {
                    // value() yields the label index as a double, boxed to Double; a missing value
                    // is NaN, and Double equality groups NaNs, so missing counts as its own value.
                    Object value = instance.value(instance.attribute(index));
                    if (!valueMap.containsKey(value))
                        valueMap.put(value, 1);
                    else
                        valueMap.put(value, valueMap.get(value) + 1);
                }
            }

            if (isRegression) {
                // only record which values occur, each with a count of one
                for (Instance instance : instances) {
                    Object value = instance.value(instance.attribute(index));
                    if (!valueMap.containsKey(value))
                        valueMap.put(value, 1);
                }
            }

            evidenceMap.put(index, valueMap);

            if (verbose)
                System.out.println("\tAttribute " + index + " has " + valueMap.size() + " possible values.");

            // get the probabilities for each value and get the weights of evidence
            Map<Object, Float> nomToReal = new HashMap<Object, Float>();
            Map<Float, Object> realToNom = new HashMap<Float, Object>();
            Float relative = 0.0f;

            float maxSupport = instances.size();

            // each entry corresponds to a nominal value
            for (Map.Entry<Object, Integer> entry : valueMap.entrySet()) {

                float mySupport = entry.getValue() / maxSupport;
                float otherSupport = (maxSupport - entry.getValue()) / maxSupport;
                // Math.log(Math.E) is 1, so the weight is count/(n-count); with n=4, a count of 1
                // gives 1/3 and a count of 3 gives 3. A value in every row makes otherSupport
                // zero, so its float weight becomes infinite.
                float woeValue = (float) (mySupport / otherSupport / Math.log(Math.E));

                // nominal - numeric
                relative += woeValue;
                // Codes are running sums in HashMap iteration order; positive weights keep them
                // strictly increasing. In regression mode with n=5, each weight is 0.25, giving
                // 0.25, 0.5, 0.75 and so on.
                nomToReal.put(entry.getKey(), relative);

                // numeric - nominal
                realToNom.put(relative, entry.getKey());
            }

            nomToRealMap.put(index, nomToReal);
            realToNomMap.put(index, realToNom);
        }

        if (verbose)
            System.out.println("detected " + nomToRealMap.keySet().size() + " nominal features.");

        // construct new headers

        FastVector<Attribute> atts = new FastVector<Attribute>();
        for (int attIndex = 0; attIndex < prototype.numAttributes(); attIndex++) {
            Attribute att = prototype.attribute(attIndex);
            if (nomToRealMap.containsKey(attIndex))
                att = new Attribute("WoE " + attIndex);
            atts.add(att);
        }

        woePrototype = new Instances(nominalPrototype.relationName() + " (WoE)", atts, 1);
        woePrototype.setClassIndex(instances.classIndex());
        // Empty template row copied by processToWoE for each output instance.
        woePrototype.add(new DenseInstance(atts.size()));

        return true;
    }

    /**
     * Both headers come from setInputFormat, so this returns null if that call has not yet built
     * them.
     */
    protected Instances determineOutputFormat(Instances inputFormat) {

        if (inverseMode)
            return nominalPrototype;

        return woePrototype;
    }


    @Override
    protected Instances process(Instances inst) {
        if (inverseMode)
            return processToNominal(inst);

        return processToWoE(inst);
    }


    private Instances processToWoE(Instances inst) {

        Instances newInst = new Instances(woePrototype, 0);

        for (Instance instance : inst) {
            // Starts from the template and then overwrites every attribute in the loop below.
            Instance newInstance = new DenseInstance(woePrototype.firstInstance());

            // transpose all instances
            for (int attIndex = 0; attIndex < instance.numAttributes(); attIndex++) {

                // The type check uses the incoming row's header, so forward batches are expected
                // to keep the original nominal layout.
                if (instance.attribute(attIndex).isNominal()) {

                    // set item that is mapped; a value not seen in setInputFormat becomes missing

                    Float newValue = nomToRealMap.get(attIndex).get(instance.value(attIndex));
                    newInstance.setValue(attIndex, newValue == null ? Utils.missingValue() : newValue);

                } else {

                    // set value without change
                    newInstance.setValue(attIndex, instance.value(attIndex));
                }
            }

            // transposition to WoE done. add to set.
            newInst.add(newInstance);
        }

        return newInst;
    }

    private Instances processToNominal(Instances inst) {

        Instances newInst = new Instances(nominalPrototype, 0);

        for (Instance instance : inst) {
            Instance newInstance = new DenseInstance(nominalPrototype.firstInstance());
            newInstance.setDataset(nominalPrototype);

            // transpose all instances
            for (int attIndex = 0; attIndex < instance.numAttributes(); attIndex++) {

                // The type is read from the saved nominal header, because the incoming rows carry
                // numeric WoE attributes at these positions.
                if (nominalPrototype.attribute(attIndex).isNominal()) {

                    // handle nominal node conversion
                    Float nearest = findNearest(attIndex, instance.value(attIndex));
                    // The nearest stored code is always a key of the reverse map, so this returns
                    // the original boxed label index.
                    Object newValue = realToNomMap.get(attIndex).get(nearest);

                    // The stored key is a Double label index, unboxed into the nominal slot.
                    newInstance.setValue(attIndex, (Double) newValue);

                } else {

                    // set value without change
                    newInstance.setValue(attIndex, instance.value(attIndex));
                }
            }

            // transposition to nominal done. add to set.
            newInst.add(newInstance);
        }

        return newInst;
    }


    /**
     * Figure out which feature value is closest to a given value. Used for nominal node recovery.
     *
     * @param attribute Given attribute to backtrace
     * @param real      Given real value to look up
     * @return the closest real value
     */
    public Float findNearest(int attribute, double real) {

        // The map is non-empty for any attribute scanned from a non-empty batch; values[0] below
        // relies on that.
        Map<Float, Object> map = realToNomMap.get(attribute);

        List<Float> collection = new ArrayList<Float>();
        collection.addAll(map.keySet());
        Collections.sort(collection);
        Float[] values = collection.toArray(new Float[]{});

        // get left and right neighbors

        int i = 0;
        // Stops at the first code greater than real, or at the last index. With codes 0.25, 0.5,
        // 0.75 and real 0.6, i ends at 2.
        while (values[i] <= real && i < values.length - 1)
            i++;

        // A real value below the smallest code, or a single stored code, maps to values[0].
        if (i <= 0)
            return values[0];

        if (i == values.length)
            return values[i - 1];

        float rightVal = values[i];
        float leftVal = values[i - 1];

        // Continuing the example, 0.6-0.5 is less than 0.75-0.6, so 0.5 is returned; ties go to
        // the right neighbour. Past the last code, the right difference is negative, so the last
        // code is returned.
        if (real - leftVal < rightVal - real)
            return values[i - 1];

        return values[i];
    }
}
