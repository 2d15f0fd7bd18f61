/*
 * Collects static helpers for element-wise boolean mask logic, row-wise arithmetic on double
 * matrices, a vertical image flip, and deep copies. It also finds a dataset column by short name,
 * derives a plugin folder for a workspace and cleans text. and, not and sum change their first
 * argument in place, while or, andCopy, sumCopy and diff return new arrays.
 */
package com.bd.fensaza.plugins.ns_plugins_common;

import com.treestar.fensaza.application.workspace.Workspace;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import sandbox.dataIO.DatasetStub;

import util.MatrixOp;

public class Util {

	public static void and(boolean[] a, boolean[] b) {
		if (a.length != b.length)
			throw new IllegalArgumentException("a.length(" + a.length + ") != b.length (" + b.length + ")");
		for (int i = 0; i < a.length; i++) {
			a[i] = a[i] & b[i];
		}
	}

	/**
	 * Unlike and, returns a new array and leaves both inputs unchanged.
	 */
	public static boolean[] or(boolean[] a, boolean[] b) {
		if (a.length != b.length)
			throw new IllegalArgumentException("a.length(" + a.length + ") != b.length (" + b.length + ")");
		boolean[] c = new boolean[a.length];
		for (int i = 0; i < a.length; i++) {
			c[i] = a[i] || b[i];
		}
		return c;
	}

	public static void not(boolean[] a) {
		for (int i = 0; i < a.length; i++) {
			a[i] = !a[i];
		}
	}

	public static boolean[] andCopy(boolean[] a, boolean[] b) {
		if (a.length != b.length)
			throw new IllegalArgumentException("a.length(" + a.length + ") != b.length (" + b.length + ")");
		boolean[] c = new boolean[a.length];
		for (int i = 0; i < c.length; i++) {
			c[i] = a[i] & b[i];
		}
		return c;
	}

	/**
	 * The scale is applied after the translation, so a point at y lands at height - y; with height
	 * 100, row 10 moves to 90.
	 */
	public static BufferedImage createFlipped(BufferedImage image) {
		AffineTransform at = new AffineTransform();
		at.concatenate(AffineTransform.getScaleInstance(1, -1));
		at.concatenate(AffineTransform.getTranslateInstance(0, -image.getHeight()));
		return createTransformed(image, at);
	}

	private static BufferedImage createTransformed(BufferedImage image, AffineTransform at) {
		// The result is always TYPE_INT_ARGB, whatever the source image type.
		BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = newImage.createGraphics();
		g.transform(at);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return newImage;
	}

	/**
	 * The square root of the sum of the squares of every entry; {{3}, {4}} gives 5.
	 */
	public static double euclLen(double[][] mtx) {
		return Math.sqrt(Arrays.stream(mtx).flatMapToDouble(s -> Arrays.stream(s)).map(d -> d * d).sum());
	}

	public static double[][] diff(double[][] mtx1, double[][] mtx2) {
		if (mtx1.length != mtx2.length)
			throw new IllegalArgumentException("mtx1.length(" + mtx1.length + ") != mtx2.length (" + mtx2.length + ")");
		double[][] out = new double[mtx1.length][];
		for (int i = 0; i < mtx1.length; i++) {
			if (mtx1[i].length != mtx2[i].length)
				throw new IllegalArgumentException("mtx1[" + i + "].length(" + mtx1[i].length + ") != mtx2[" + i
						+ "].length (" + mtx2[i].length + ")");
			out[i] = MatrixOp.diff(mtx1[i], mtx2[i]);
		}
		return out;
	}

	public static double[][] sumCopy(double[][] mtx1, double[][] mtx2) {
		if (mtx1.length != mtx2.length)
			throw new IllegalArgumentException("mtx1.length(" + mtx1.length + ") != mtx2.length (" + mtx2.length + ")");
		double[][] out = new double[mtx1.length][];
		for (int i = 0; i < mtx1.length; i++) {
			if (mtx1[i].length != mtx2[i].length)
				throw new IllegalArgumentException("mtx1[" + i + "].length(" + mtx1[i].length + ") != mtx2[" + i
						+ "].length (" + mtx2[i].length + ")");
			out[i] = MatrixOp.sum(mtx1[i], mtx2[i]);
		}
		return out;
	}

	/**
	 * Adds mtx2 into mtx1 in place, checking each row pair's length just before adding it. A
	 * mismatch found at row i throws after the rows before i have already been added.
	 */
	public static void sum(double[][] mtx1, double[][] mtx2) {
		if (mtx1.length != mtx2.length)
			throw new IllegalArgumentException("mtx1.length(" + mtx1.length + ") != mtx2.length (" + mtx2.length + ")");
		for (int i = 0; i < mtx1.length; i++) {
			if (mtx1[i].length != mtx2[i].length)
				throw new IllegalArgumentException("mtx1[" + i + "].length(" + mtx1[i].length + ") != mtx2[" + i
						+ "].length (" + mtx2[i].length + ")");
			for (int j = 0; j < mtx1[i].length; j++) {
				mtx1[i][j] += mtx2[i][j];
			}
		}
	}

	public static double[][] multBy(double[][] mtx1, double w) {
		double[][] out = new double[mtx1.length][];
		for (int i = 0; i < mtx1.length; i++) {
			out[i] = MatrixOp.copy(mtx1[i]);
			MatrixOp.mult(out[i], w);
		}
		return out;
	}

	/**
	 * Gives the column means of the points. The first point fixes the dimension, so an empty array
	 * throws ArrayIndexOutOfBoundsException; {{1, 2}, {3, 4}} gives {2, 3}.
	 */
	public static double[] getAverage(double[][] dp) {
		double[] out = new double[dp[0].length];
		double count = 0;
		for (int i = 0; i < dp.length; i++) {
			if (dp[i].length != out.length)
				throw new IllegalArgumentException("datapoint #" + i
						+ "has dimensionality that doesn't match the dimensionality of the 1st datapoint");
			for (int j = 0; j < out.length; j++) {
				out[j] += dp[i][j];
			}
			count++;
		}

		MatrixOp.mult(out, 1.0 / count);
		return out;
	}

	/**
	 * Returns the index of the column in the specified DatasetStub whose short
	 * name matches the short name of the given parameter, or -1 if there is none.
	 * 
	 * Parameters entered have the format "SHORT_NAME :: Long name", for example
	 * "FSC-H :: Area (FS Lin)"; only the part before " :: " is compared.
	 */
	public static int getParameterIDX(DatasetStub stub, String paramName) {
		// Input without " :: " is compared whole after trimming, while "FSC-H :: Area" is compared
		// as "FSC-H".
		String[] s = paramName.split(" :: ");
		String sh = s[0].trim();
		String[] names = stub.getShortColumnNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].trim().equals(sh))
				return i;
		}
		return -1;
	}

	public static double[][] convertToDouble(int[][] ds) {
		// Sizes every output row by the first input row, so the input must be rectangular.
		double[][] out = new double[ds.length][ds[0].length];
		for (int i = 0; i < out.length; i++) {
			for (int j = 0; j < out[0].length; j++) {
				out[i][j] = (double) ds[i][j];
			}
		}
		return out;
	}

	/**
	 * Copies each inner array, so the result shares no rows with arr.
	 */
	public static int[][] copy(int[][] arr) {
		int[][] out = new int[arr.length][];
		for (int i = 0; i < out.length; i++) {
			out[i] = Arrays.copyOf(arr[i], arr[i].length);
		}
		return out;
	}

	/**
	 * Determines the path of the given plugin's folder inside the workspace's
	 * plugin folder.
	 */
	public static String getPluginFolder(Workspace fWorkspace, String pluginName) {
		// A configured folder that exists on disk is used first; otherwise the path is derived
		// from the workspace file.
		String pluginFolderPath = fWorkspace.getPluginFolder();
		if (pluginFolderPath != null && !pluginFolderPath.isEmpty()) {
			File pluginFolder = new File(pluginFolderPath);
			if (pluginFolder.exists()) {
				return pluginFolder.getAbsolutePath() + File.separator + pluginName;
			}
		}
		// otherwise derive it from the workspace file location and name
		File wsFile = fWorkspace.getDoc().getLocalFileRef();
		String wsName = fWorkspace.getDocName();
		if (wsName.endsWith(".wsp"))
			wsName = wsName.substring(0, wsName.length() - ".wsp".length());

		// when loaded from a zip file, strip a trailing numeric suffix from the name
		if (fWorkspace.getDoc().getZipFileLoader() != null) {
			// For "study.3" the numeric tail is dropped, giving "study". "study.v2" fails parseInt
			// and stays whole, and idx > 0 leaves a name starting with a dot untouched.
			int idx = wsName.lastIndexOf(".");

			if (idx > 0) {
				try {
					Integer.parseInt(wsName.substring(idx + 1));
					wsName = wsName.substring(0, idx);
				} catch (NumberFormatException e) {
					// suffix is not numeric; keep the name as it is
				}
			}
		}

		final File pluginsFolder = new File(wsFile.getParentFile(), wsName);
		// Stores the derived path, so a later call takes the first branch once that folder exists.
		fWorkspace.setPluginFolder(pluginsFolder.getAbsolutePath());
		return pluginsFolder.getAbsolutePath() + File.separator + pluginName;
	}

	/**
	 * Removes ":" and replaces " ", ",", "<", ">", "&" and "\"" with "_".
	 * Returns an empty string for null or empty input.
	 */
	public static String sanitize(String text) {
		if (text == null || text.isEmpty())
			return "";
		// replaceAll takes regular expressions, but none of these characters is special in one;
		// "CD4: a<b" becomes "CD4_a_b".
		return text.replaceAll(":", "").replaceAll(" ", "_").replaceAll(",", "_").replaceAll("<", "_")
				.replaceAll(">", "_").replaceAll("&", "_").replaceAll("\"", "_");
	}

	/**
	 * Make a deep copy
	 */
	public static double[][] copy(double[][] arr) {
		double[][] out = new double[arr.length][];
		for (int i = 0; i < out.length; i++) {
			out[i] = Arrays.copyOf(arr[i], arr[i].length);
		}
		return out;
	}

	public static double[] copy(double[] arr) {
		return Arrays.copyOf(arr, arr.length);
	}

	public static boolean[] copy(boolean[] arr) {
		return Arrays.copyOf(arr, arr.length);
	}

	/**
	 * Rows are gates and columns are events; row i becomes the AND of every other gate's row,
	 * leaving gate i out. With three gates, row 1 is g0 & g2; with a single gate, the row stays
	 * all true.
	 */
	public static boolean[][] getMinusOneAndMask(boolean[][] gateAssignments) {
		boolean[][] minusOneAndMask = new boolean[gateAssignments.length][gateAssignments[0].length];

		for (int i = 0; i < minusOneAndMask.length; i++) {
			Arrays.fill(minusOneAndMask[i], true);
		}

		for (int i = 0; i < minusOneAndMask.length; i++) {
			// j runs over rows, which is the gate count, not the event count.
			for (int j = 0; j < minusOneAndMask.length; j++) {
				if (j != i)
					Util.and(minusOneAndMask[i], gateAssignments[j]);
			}
		}

		return minusOneAndMask;
	}
}
