package testsupport;

import java.awt.Window;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Test helper: answers the modal Swing dialogs a plug-in opens, so that tests don't block. While
 * open, it chooses the given file in file choosers (cancels when null), and presses the button
 * with the given text in other dialogs (closes them when none matches).
 * Use: {@code try (DialogAnswerer a = new DialogAnswerer(file, "OK")) { ... }}.
 */
public class DialogAnswerer implements AutoCloseable {

	private final File fFile;
	private final String fButton;
	private final Thread fThread;
	private volatile boolean fRunning = true;
	/**
	 * Only incremented in answer(), which runs on the event thread alone, so ++ loses no counts;
	 * volatile lets the test thread read it.
	 */
	private volatile int fAnswered;
	/** Dialogs whose answer is queued or still running (e.g. waiting for a nested dialog). */
	private final Set<Window> fPressing = new HashSet<>();

	/**
	 * Starts answering dialogs.
	 */
	public DialogAnswerer(File fileToChoose, String buttonText) {
		fFile = fileToChoose;
		fButton = buttonText;
		fThread = new Thread(this::loop, "dialog answerer");
		// Daemon, so a thread that is never closed does not keep the JVM from exiting after the
		// tests.
		fThread.setDaemon(true);
		fThread.start();
	}

	/**
	 * Returns how many dialogs were answered.
	 */
	public int getAnswered() {
		return fAnswered;
	}

	private void loop() {
		while (fRunning) {
			try {
				Thread.sleep(200);
				SwingUtilities.invokeAndWait(() -> {
					for (Window w : Window.getWindows()) {
						// add() is false for a dialog whose answer is still queued or running, so
						// one dialog is never answered twice.
						if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && fPressing.add(w)) {
							// pressed later, so that a button opening a nested modal dialog does not
							// block this thread: the nested one is answered in the next round
							SwingUtilities.invokeLater(() -> {
								try {
									// Checked again because the dialog may have closed, or close()
									// been called, after the answer was queued.
									if (fRunning && w.isShowing()) {
										answer((JDialog) w);
									}
								} finally {
									fPressing.remove(w);
								}
							});
						}
					}
				});
			} catch (Exception e) {
				// keep answering
			}
		}
	}

	private void answer(JDialog d) {
		JFileChooser fc = Gui.find(d, JFileChooser.class, f -> true);
		fAnswered++;
		if (fc != null) {
			if (fFile == null) {
				fc.cancelSelection();
			} else {
				fc.setSelectedFile(fFile);
				if (fc.isMultiSelectionEnabled()) {
					// In multi-selection mode the file is also put in getSelectedFiles, which
					// callers read in that mode.
					fc.setSelectedFiles(new File[] {fFile});
				}
				fc.approveSelection();
			}
			return;
		}
		AbstractButton b = fButton == null ? null : Gui.find(d, AbstractButton.class, x -> fButton.equals(x.getText()));
		if (b != null) {
			b.doClick();
		} else {
			// A dialog with no matching button, or any dialog when fButton is null, is closed but
			// still counted.
			d.dispose();
		}
	}

	/**
	 * Stops answering dialogs.
	 */
	@Override
	public void close() {
		fRunning = false;
		try {
			// Bounded, so that close() called on the event thread returns even while the loop
			// waits in invokeAndWait for that thread.
			fThread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
