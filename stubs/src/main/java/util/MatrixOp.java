package util;

/**
 * Stand-in of the outside vector helper library class util.MatrixOp, written from its callers
 * (HyperFinder's fitters and classifiers, ns_plugins_common.Util): plain operations on double
 * vectors.
 */
public class MatrixOp {

	/**
	 * Returns a new vector a - b.
	 */
	public static double[] diff(double[] a, double[] b) {
		double[] out = new double[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = a[i] - b[i];
		}
		return out;
	}

	/**
	 * Returns a new vector a + b.
	 */
	public static double[] sum(double[] a, double[] b) {
		double[] out = new double[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = a[i] + b[i];
		}
		return out;
	}

	/**
	 * Returns a copy of the vector.
	 */
	public static double[] copy(double[] a) {
		return java.util.Arrays.copyOf(a, a.length);
	}

	/**
	 * Multiplies the vector by s in place.
	 */
	public static void mult(double[] v, double s) {
		for (int i = 0; i < v.length; i++) {
			v[i] *= s;
		}
	}

	/**
	 * Dot product of a and b.
	 */
	public static double mult(double[] a, double[] b) {
		double out = 0;
		for (int i = 0; i < a.length; i++) {
			out += a[i] * b[i];
		}
		return out;
	}

	/**
	 * Matrix times vector: returns the new vector M·v.
	 */
	public static double[] mult(double[][] m, double[] v) {
		double[] out = new double[m.length];
		for (int i = 0; i < m.length; i++) {
			out[i] = mult(m[i], v);
		}
		return out;
	}

	/**
	 * Euclidean length of the vector.
	 */
	public static double lenght(double[] v) {
		return Math.sqrt(mult(v, v));
	}

	/**
	 * Cosine of the angle between a and b.
	 */
	public static double getEuclideanCosine(double[] a, double[] b) {
		return mult(a, b) / (lenght(a) * lenght(b));
	}
}
