package testsupport;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;

/**
 * Test helper for windows: runs code on the JavaFX thread, waits until a condition holds, and
 * finds a component in a Swing container.
 */
public class Gui {

	/**
	 * Runs the code on the JavaFX thread and returns its result.
	 */
	public static <T> T fx(Callable<T> code) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(code.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		// Throws TimeoutException when the JavaFX thread does not run the code within 60 s.
		return f.get(60, TimeUnit.SECONDS);
	}

	/**
	 * Waits (up to 120 s) until the value is neither null nor false, and returns it. A runtime
	 * exception counts as "not yet" (e.g. while other threads still change what it reads).
	 */
	public static <T> T waitFor(Callable<T> value) throws Exception {
		return waitFor(value, "condition");
	}

	/**
	 * Waits as {@link #waitFor(Callable)} does; fails naming what was waited for.
	 */
	public static <T> T waitFor(Callable<T> value, String what) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		RuntimeException last = null;
		while (System.currentTimeMillis() < end) {
			try {
				T t = value.call();
				// Reset when a call returns, so the timeout's cause is only an exception thrown by
				// the last attempts.
				last = null;
				// Any other value counts as done, e.g. Boolean.TRUE or a found component.
				if (t != null && !Boolean.FALSE.equals(t)) {
					return t;
				}
			} catch (RuntimeException e) {
				last = e;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out waiting for " + what, last);
	}

	/**
	 * Returns the first component of the type inside the container (depth first) that passes the
	 * test, or null.
	 */
	public static <T> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			// A component is tested before its children, so the outermost match in each branch
			// wins.
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
