package com.fensaza.plugins.vdj.javafx.utilities;

import com.fensaza.plugins.vdj.utilities.FileUtilities;
import com.fensaza.plugins.vdj.utilities.LayoutEditorUtils;
import com.fensaza.plugins.cba.utilities.StringUtils;
import com.treestar.fensaza.application.workspace.Workspace;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

/**
 * Provides methods for generating a snapshot of a pane and
 * saving it to disk and or adding it to a FensaZa layout editor.
 */
public class SnapshotUtilities {

	/**
	 * Lets the user export the given pane as an image using a save dialog.
	 * 
	 * @param stage          - required to generate the save dialog.
	 * @param analysisPane   - the pane we want to export.
	 * @param analysisString - the initial file name of the image.
	 * @return True if the user successfully exported the pane, false if the user
	 *         opted against it or was unable to.
	 */
	public static boolean snapshotExportImage(Stage stage,Pane analysisPane, String analysisString) {
		// The dialog suggests the given name and opens on the desktop folder.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialFileName(analysisString);

		File desktopFile = FileUtilities.getDesktopFile();

		fileChooser.setInitialDirectory(desktopFile);
		boolean successful = false;

		File selectedFile = fileChooser.showSaveDialog(stage);
		// Null means the dialog was cancelled; the pane is captured only after a file is chosen,
		// and false is returned.
		if (selectedFile != null) {

			RenderedImage renderedImage = getRenderedImage(analysisPane);
			successful = writeRenderedImage(renderedImage, selectedFile);
		}
		return successful;
	}
	
	/**
	 * Will produce a snapshot of the selectedPane and add it to a new pane in the 
	 * workspace layout editor.
	 * 
	 * @param analysisPane
	 * @param workspace
	 */
	public static boolean snapshotAddLayoutEditor(Pane analysisPane, Workspace workspace) {
		// A random PNG file and a random four-character layout name keep each snapshot from
		// clashing with earlier ones.
		File imageFile = FileUtilities.getRandomPNG();
		String layoutName = StringUtils.getSaltString(4);
		return snapshotAddLayoutEditor(analysisPane, workspace, imageFile, layoutName);
	}
	
	/**
	 * Will produce a snapshot of the selectedPane and add it to a new pane in the 
	 * workspace layout editor. 
	 * 
	 * @param analysisPane
	 * @param workspace
	 * @param layoutName
	 */
	public static boolean snapshotAddLayoutEditor(Pane analysisPane, Workspace workspace, String layoutName) {
		File imageFile = FileUtilities.getRandomPNG();
		return snapshotAddLayoutEditor(analysisPane, workspace, imageFile, layoutName);
	}
	
	/**
	 * Will produce a snapshot of the selectedPane and add it to a new pane in the 
	 * workspace layout editor. 
	 * 
	 * @param analysisPane
	 * @param workspace
	 * @param imageFile
	 * @param layoutName
	 */
	public static boolean snapshotAddLayoutEditor(Pane analysisPane, Workspace workspace, File imageFile, String layoutName) {
		// Never overwrites: an existing file returns false.
		if (imageFile.exists()) {
			return false;
		}
		RenderedImage renderedImage = getRenderedImage(analysisPane);	
		boolean successful = writeRenderedImage(renderedImage, imageFile);
		
		// Without a workspace the image is still written and success reported; it is just not
		// added to the layout editor.
		if(workspace != null && successful) {
			LayoutEditorUtils.addImageToLE(imageFile, workspace, layoutName);
		}
		return successful;
	}

	/**
	 * Writes the image as PNG; fails if there is no image.
	 */
	private static boolean writeRenderedImage(RenderedImage renderedImage, File imageFile) {

		// An existing file is replaced, as the save dialog has already approved it.
		if (renderedImage == null) {
			return false;
		}

		boolean successful = false;
		try {
			// ImageIO.write returns false when no PNG writer accepts the image; an IOException is
			// printed and also returns false.
			successful = ImageIO.write(renderedImage, "PNG", imageFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return successful;
	}

	/**
	 * Create a rendered image based on the passed in pane.
	 * 
	 * @return Rendered Image ready to be converted into a image.
	 */
	private static RenderedImage getRenderedImage(Pane pane) {

		// Width and height are truncated to whole pixels, e.g. 300.7 by 200.2 gives 300 by 200.
		WritableImage writableImage = new WritableImage((int) pane.getWidth(), (int) pane.getHeight());
		// Null parameters take the default snapshot settings; the snapshot is drawn into the given
		// image.
		writableImage = pane.snapshot(null, writableImage);
		return SwingFXUtils.fromFXImage(writableImage, null);
	}
}
