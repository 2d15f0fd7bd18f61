/*
 * Shows the images of the events in the current image set on a dark gray background and keeps its
 * own ordered set of selected event numbers, which are outlined in red. getImageFilesFromPlugin
 * brings imageFiles in line with the image set by dropping files whose events have left it and
 * appending files for newly added events. imageAddedOrRemoved applies one change at a time and
 * then resizes and repaints. A mouse press changes the selection unless the controller has locked
 * the image set, and the Delete key asks the controller to remove every selected event. Every
 * change to imageFiles is made while holding imageFilesLock.
 */
package com.fensaza.plugins.gui.panels;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.ImageSet;
import com.fensaza.plugins.model.NoFileWithEvent;
import com.fensaza.plugins.model.similar.OrderSet;
import com.treestar.fensaza.application.workspace.Workspace;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class SelectionsImagesPanel extends ImagesPanel {

	public OrderSet selections;

	public SelectionsImagesPanel(ImageBrowser2 g) {
		super(g);
		selections = new OrderSet();		
	}

	@Override
	protected Color getBackgroundColor() {
		return Color.darkGray;
	}

	@Override
	public void getImageFilesFromPlugin(ImageFilters imageChannels, boolean clearFiles, boolean forward) {
		// A hidden panel skips the whole refresh, including any clearing.
		if (!isVisible())
			return;
		synchronized (imageFilesLock) {
			if (clearFiles)
			{
				// The lists are created on the first clearing call, and imageFilesIndices is
				// always reset together with imageFiles.
				if (imageFiles == null)
				{
					imageFiles = new ArrayList<FileWithEvent>();
					imageFilesIndices = new ArrayList<Integer>();
				}
				else
				{
					imageFiles.clear();
					imageFilesIndices.clear();
				}
			}

			BD_CellView_Lens plugin = gui.getPlugin();
			ImageSet imageSet = gui.getCurrentImageSet();
			// With no current image set this returns after any clearing, so a cleared list stays
			// empty.
			if (imageSet == null)
				return;

			Workspace ws = getWorkspace();

            // image list may contain events which are no longer in the image set, so remove them
			Set<Integer> existing = new HashSet<Integer>();
			List<FileWithEvent> removals = new ArrayList<FileWithEvent>();
			for (FileWithEvent imageFile : imageFiles)
			{
				if (!imageSet.containsEvent(imageFile.event))
					removals.add(imageFile);
				else
					existing.add(imageFile.event);
			}

			// add any events in the image set not currently in the list
			for (int evt : imageSet.eventIds.toArray(new Integer[imageSet.eventIds.size()]))
			{
				if (!existing.contains(evt))
				{
					// When an alternate CSV path is set, the file index comes from the plugin's
					// lookup of evt + 1 instead of the event number itself, and the pair {index,
					// event} selects the file.
					int evtIndex = evt;
					if (!plugin.eventToFileMapping.altCsvFilePath.isEmpty())
						evtIndex = plugin.findIndexForEvent(evt+1, ws);
					int[] evtNums = {evtIndex, evt};
					FileWithEvent fwe = plugin.getFileWithEvent(evtNums, ws);
					// Events for which the plugin returns no file are skipped, so the list can
					// hold fewer files than the image set has events.
					if (fwe != null)
					{
						fwe.applyImageFilters(imageChannels);
						imageFiles.add(fwe);
					}
				}
			}

			// Removals are applied after the loop so the list is not changed while it is being
			// iterated.
			imageFiles.removeAll(removals);
		}
	}

	// add or remove the image for an event; a negative event on removal clears all images
	public void imageAddedOrRemoved(boolean added, String imageSetName, int evt, int index) {
		Workspace ws = getWorkspace();
		synchronized (imageFilesLock) {
			if (added)
			{
				ImageFilters filters = gui.getImageFilters();
				BD_CellView_Lens plugin = gui.getPlugin();
				int evtIndex = evt;
				if (!plugin.eventToFileMapping.altCsvFilePath.isEmpty())
					evtIndex = plugin.findIndexForEvent(evt+1, ws);
				int[] evtNums = {evtIndex, evt};
				FileWithEvent fwe = plugin.getFileWithEvent(evtNums, ws);
				if (fwe == null)
					return;
				fwe.applyImageFilters(filters);
				// An index equal to the size appends, and a negative or too-large index also falls
				// back to appending at the end.
				if (index >= 0 && index <=imageFiles.size())
					imageFiles.add(index, fwe);
				else
					imageFiles.add(fwe);
			}
			else
			{
				if (evt < 0)
				{
					imageFiles.clear();
				}
				else
				{
					FileWithEvent fwe = findFileWithEvent(evt);
					if (fwe != null)
						imageFiles.remove(fwe);
				}
			}
		}
		// Resizing and repainting happen after the lock is released.
		updateImagesPanelSize();
		gui.repaint();
	}

	@Override
	protected boolean isSelectedImage(FileWithEvent fwe)
	{
		// Selection is kept by event number, not by list position, so it survives reordering.
		return selections.contains(fwe.event);
	}

	@Override
	protected void setupInputMap()
	{
		// WHEN_IN_FOCUSED_WINDOW makes Delete work whenever the window has focus, even if this
		// panel does not.
		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		getActionMap().put("delete", getKeyAction("delete"));
	}

	public void clearSelections() {
		selections.clear();
	}

	private Action getKeyAction(String cmd) {
		// This is a minimal Action: it is always enabled, returns cmd for every key, and ignores
		// value and listener changes.
		Action result = new Action()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("delete".equals(e.getActionCommand()))
				{
					// Every selected event is moved into the array while the selection is emptied,
					// so a selection of {4, 9} sends [4, 9] to the controller and leaves nothing
					// selected.
					int deletions[] = new int[selections.size()];
					int index = 0;
					for (int evt : selections.toArray(new Integer[selections.size()]))
					{
						selections.remove(evt);
						deletions[index++] = evt;
					}
					gui.controller.removeEventsFromImageSet(deletions);
				}
			}

			@Override
			public Object getValue(String key) {
				return cmd;
			}

			@Override
			public void putValue(String key, Object value) {
			}

			@Override
			public void setEnabled(boolean b) {
			}

			@Override
			public boolean isEnabled() {
				return true;
			}

			@Override
			public void addPropertyChangeListener(PropertyChangeListener listener) {
			}

			@Override
			public void removePropertyChangeListener(PropertyChangeListener listener) {
			}
		};
		return result;
	}

	@Override
	protected int getNumToShow()
	{
		return imageFiles.size();
	}

	@Override
	protected void handleMouseClick(MouseEvent event)
	{
		if (gui.controller.imageSetLocked)
			return;

		boolean isCntl = (event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
		boolean isShift = (event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;

		int index = getImageIndexOnMouseClick(event);
		// Presses that do not land on an image are ignored.
		if (index < 0 || index >= imageFiles.size()) {
			return;
		}

		FileWithEvent fwe = imageFiles.get(index);
		// Ctrl with Shift clears the selection, Ctrl alone toggles the pressed event, and a plain
		// press only adds the event while keeping the others selected.
		if (isCntl)
		{
			if (isShift)
				selections.clear();
			else if (selections.contains(fwe.event))
				selections.remove(fwe.event);
			else
				selections.add(fwe.event);
		}
		else
		{
			selections.add(fwe.event);
		}

		repaint();
	}

	@Override
	protected boolean showOpaqueIfUpdating()
	{
		return false;
	}

	@Override
	protected boolean showSelectionOutline()
	{
		return true;
	}

	@Override
	protected boolean showAllRows()
	{
		return true;
	}

	@Override
	public FileWithEvent getFirstFileWithEvent()
	{
		// This prefers the first file whose event is still in the current image set and falls back
		// to the first file in the list.
		if (imageFiles == null || imageFiles.isEmpty())
			return null;
		ImageSet iSet = gui.getCurrentImageSet();
		for (FileWithEvent fwe : imageFiles)
		{
			if (iSet.containsEvent(fwe.event))
				return fwe;
		}
		return imageFiles.get(0);
	}

	@Override
	protected int getNumColumnsPerRow() {
		if (imageFiles == null || imageFiles.isEmpty() || showChannels)
			return super.getNumColumnsPerRow();

		// For example, a width of 530 with a 15-pixel scrollbar leaves 515, and with 100-pixel
		// images that gives 5 columns per row, never fewer than 1.
		int panelWidth = getWidth();
		boolean vis = gui.imageSetPanel.imagesPanelScrollPane.getVerticalScrollBar().isVisible();
		if (vis)
			panelWidth -= gui.imageSetPanel.imagesPanelScrollPane.getVerticalScrollBar().getWidth();
		// The first real image sets the width; if every entry is a NoFileWithEvent, 50 is used
		// instead.
		int imageWidth = 50;
		synchronized (imageFilesLock)
		{
			for (int i = 0; i < imageFiles.size(); ++i)
			{
				FileWithEvent fwe = imageFiles.get(i);
				if (fwe != null && !(fwe instanceof NoFileWithEvent))
				{
					imageWidth = fwe.getWidth();
					break;
				}
			}
		}
		int result = panelWidth / imageWidth;
		if (result < 1)
			result = 1;
		return result;
	}

	@Override
	protected int getNumRows()
	{
		int numCols = getNumColumnsPerRow();
		ImageSet iSet = gui.getCurrentImageSet();
		if (iSet == null)
			return super.getNumRows();
		// Rows are counted from the image set's events, not from imageFiles, so 12 events over 5
		// columns give 12 / 5 + 1 = 3 rows.
		int num= iSet.eventIds.size() / numCols;
		return num+1;
	}

	@Override
	public Color getSelectionColor()
	{
		return Color.red;
	}

}
