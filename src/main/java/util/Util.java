/*
 * Static helpers for scoring Weka classifiers and for copying, scaling and splitting instance
 * sets. The cross-validation methods shuffle a copy of the data with a fixed seed, train a fresh
 * copy of the classifier on each fold and average the fold scores. validateOnce trains the
 * classifier it is given on one fixed split. normalize rescales the numeric attributes of train
 * and test in place, using ranges taken from train only.
 */
package util;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;

public class Util {

	/**
	 * Cross-validates the classifier on randomized data.
	 * 
	 * @return the mean RMSE if isRegression is true, else the mean accuracy
	 */
	public static float crossValidate(Classifier classifier, Instances data,
			int n_folds, boolean isRegression) throws Exception {
		// randomize data
		Random rand = new Random(0);
		// Shuffling a copy leaves the caller's instance order untouched, and seed 0 gives the same
		// folds on every call.
		Instances randData = new Instances(data);
		randData.randomize(rand);

		float performance = 0.0f;
		for (int n = 0; n < n_folds; n++) {
			Instances train = randData.trainCV(n_folds, n);
			Instances test = randData.testCV(n_folds, n);
			
			// build and evaluate classifier
			// Each fold builds a copy, so the classifier that was passed in is left as it was.
			Classifier clsCopy = AbstractClassifier.makeCopy(classifier);
			clsCopy.buildClassifier(train);
			// The evaluation takes its class priors from the training fold, not the test fold.
			Evaluation eval = new Evaluation(train);
			eval.evaluateModel(clsCopy, test);
			if (isRegression) {
				performance += eval.rootMeanSquaredError();
			}
			else {
				performance += eval.pctCorrect();
			}
		}
		// The result is a plain mean over the folds: with 5 folds, the five accuracies are summed
		// and divided by 5.
		return performance / n_folds;
	}

	/**
	 * Returns the reciprocal of the mean RMSE (i.e., 1.0/rmse)
	 */
	public static float crossValidateR(Classifier classifier, Instances data,
			int n_folds) throws Exception {
		// randomize data
		Random rand = new Random(0);
		Instances randData = new Instances(data);
		randData.randomize(rand);

		float performance = 0.0f;
		for (int n = 0; n < n_folds; n++) {
			Instances train = randData.trainCV(n_folds, n);
			Instances test = randData.testCV(n_folds, n);
			
			// build and evaluate classifier
			Classifier clsCopy = AbstractClassifier.makeCopy(classifier);
			clsCopy.buildClassifier(train);
			Evaluation eval = new Evaluation(train);
			eval.evaluateModel(clsCopy, test);
			performance += eval.rootMeanSquaredError();
		}
		// A mean RMSE of 0.25 returns 4.0, so a larger value means a better fit; a mean of zero
		// gives float Infinity.
		return 1.0f / (performance / n_folds);
	}
	
	/**
	 * Unlike the cross-validation methods, this trains the caller's classifier itself, so its
	 * previous model is replaced.
	 */
	public static double validateOnce(Classifier classifier, Instances train, Instances test, boolean isRegression) throws Exception {
		classifier.buildClassifier(train);
		Evaluation eval = new Evaluation(train);
		eval.evaluateModel(classifier, test);
		if (!isRegression) {
			return eval.pctCorrect();
		}
		// Both branches return a score where higher is better, so callers can compare results with
		// >.
		return 1.0 / eval.rootMeanSquaredError();
	}

	public static Instances copySet(Instances original) throws Exception {
		// An empty header copy keeps the attribute definitions and the class index.
		Instances copy = new Instances(original, 0);
		Instance oldInst, instance;

		for (int i = 0; i < original.size(); i++) {
			oldInst = original.get(i);

			instance = new DenseInstance(oldInst.numAttributes());
			instance.setDataset(copy);
			for (int a = 0; a < oldInst.numAttributes(); a++) {
				instance.setValue(a, oldInst.value(a));
			}
			copy.add(instance);
		}
		return copy;

	}

	public static void normalize(Instances train, Instances test) {

		// Train must hold at least one instance, because the attribute list is read from its first
		// instance.
		int Na = train.firstInstance().numAttributes();
		Set<Integer> toNormalize = new TreeSet<Integer>();
		// Both arrays start at 0, so each range always spans zero: values from 3 to 5 give minimum
		// 0 and maximum 5.
		double[] maxima = new double[Na];
		double[] minima = new double[Na];
		for (int a = 0; a < Na; a++) {
			if (!train.firstInstance().attribute(a).isNominal()) {
				toNormalize.add(a);
			}
		}
		for (int v = 0; v < train.numInstances(); v++) {
			Instance i = train.get(v);
			for (Integer a : toNormalize) {
				if (maxima[a] < i.value(a)) {
					maxima[a] = i.value(a);
				}
				if (minima[a] > i.value(a)) {
					minima[a] = i.value(a);
				}
			}
		}
		// Normalize learning data to [-1,1] and apply this normalization to
		// validation data.
		for (int v = 0; v < train.numInstances(); v++) {
			Instance i = train.get(v);
			for (Integer a : toNormalize) {
				i.setValue(a,
						2.0 * ((i.value(a) - minima[a]) / (maxima[a] - minima[a])) - 1.0);
			}
		}
		// Test values outside the train range map outside [-1,1].
		for (int v = 0; v < test.numInstances(); v++) {
			Instance i = test.get(v);
			for (Integer a : toNormalize) {
				i.setValue(a,
						2.0 * ((i.value(a) - minima[a]) / (maxima[a] - minima[a])) - 1.0);
			}
		}

	}

	private static Instances getPart(Instances data, boolean isTrain,
			double cutoff) {

		// For 10 instances and a cutoff of 0.7, cutidx is 7, so the train part holds indices 0 to
		// 6.
		int cutidx = (int) Math.round(data.size() * cutoff);
		Instances splitData = new Instances(data, 0);
		if (isTrain) {
			for (int i = 0; i < cutidx; i++) {
				splitData.add((Instance) data.get(i).copy());
			}
		}
		if (!isTrain) {
			for (int i = cutidx + 1; i < data.size(); i++) {
				splitData.add((Instance) data.get(i).copy());
			}

		}

		return splitData;
	}
}
