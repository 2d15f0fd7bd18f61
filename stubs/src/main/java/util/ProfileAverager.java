package util;

/**
 * Stand-in of the outside library class util.ProfileAverager, written from its caller
 * (HyperFinder's EllipseFitter): the element-wise mean of the profiles (vectors) added.
 */
public class ProfileAverager {

	private double[] sum;
	private int count;

	/**
	 * Adds one profile; all profiles must have the length of the first.
	 */
	public void addProfile(double[] p) {
		if (sum == null) sum = new double[p.length];
		if (p.length != sum.length)
			throw new IllegalArgumentException("profile length " + p.length + " != " + sum.length);
		for (int i = 0; i < p.length; i++) {
			sum[i] += p[i];
		}
		count++;
	}

	/**
	 * Returns the element-wise mean of the profiles added so far.
	 */
	public double[] getAverage() {
		double[] out = new double[sum.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = sum[i] / count;
		}
		return out;
	}
}
