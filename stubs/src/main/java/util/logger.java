package util;

/**
 * Stand-in of the outside library class util.logger, written from its caller (HyperFinder's
 * EllipseFitter): prints debug values to standard output.
 */
public class logger {

	/**
	 * Prints the value's text form.
	 */
	public static void print(Object o) {
		System.out.println(o);
	}
}
