/*
 * Shows a grid of event images, or in channel view one row per event with its enabled channels
 * side by side, and maps clicks and arrow keys back to events. Loading goes through the plugin's
 * getImageFiles with a FileWithEventIterator, which calls fileWithEventIterated so that
 * imageFilesIndices tracks the event index of each entry in imageFiles. determineImagesDimensions
 * turns the loaded files into rowHeights and total sizes, and painting, saving and click mapping
 * all read them. imageFilesLock guards the list while it is filled, shifted or copied. The order
 * of calls is load, then size, then repaint.
 */
package com.fensaza.plugins.gui.panels;

import com.fensaza.plugins.FileWithEventIterator;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ImageFilterTool;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.ml.ML_Tool;
import com.fensaza.plugins.model.ArtificialFileWithEvent;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.util.ImageFileUpdateListener;
import com.fensaza.plugins.util.PluginGUIState;
import com.fensaza.plugins.util.PluginUtility;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.util.Pair;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Acts as its own mouse listener, as the update listener passed to the plugin loader and as the
 * iterator listener that records event indices.
 */
public class ImagesPanel extends JPanel implements MouseListener, ImageFileUpdateListener,
		FileWithEventIterator.FileWithEventIteratorListener {

	protected ImageBrowser2 gui;

	/**
	 * Display-ordered images; the first getNumToShow() entries are laid out row by row, left to
	 * right.
	 */
	protected List<FileWithEvent> imageFiles;
	protected List<Integer> imageFilesIndices; // this list corresponds to imageFiles and holds the index for image files
																							// for each event (may not be contiguous)
	public int totalImagesWidth; // the total width of images incl. padding
	/**
	 * Both totals are unscaled pixels; updateImagesPanelSize and click mapping multiply them by
	 * the image scale.
	 */
	public int totalImagesHeight; // the total height of images incl. padding

	/**
	 * Used as the column pitch when a click x is turned into a column, so uneven image widths
	 * shift the mapping.
	 */
	public int minImageWidth; // the minimum width of an image
	/**
	 * One entry per laid-out row, each already including the margin; filled by
	 * determineImagesDimensions and read by painting, getYPositionAndRowHeightOfIndex and click
	 * mapping.
	 */
	public List<Integer> rowHeights = new ArrayList<>();
	public boolean showChannels = false;

	/**
	 * Only the first, largest font is used for painting.
	 */
	private List<Font> textFonts = new ArrayList<>();

	/**
	 * True while a load runs; painting then dims the images and draws the "Updating" text when
	 * showOpaqueIfUpdating allows it.
	 */
	private boolean isUpdating = false;
	/**
	 * Taken from the last iterator used; a positive value adds a tooltip and a bottom message when
	 * the manager flag enables them.
	 */
	private int numMissingFiles = 0;

	/**
	 * Count of enabled channels, captured in updateImageFiles; channel view multiplies each image
	 * width by it.
	 */
	private int numChannels = 1;

	public static final int margin = 2;
	public static final int eventNumWidth = 60;
	public static final int extraEventNumWidth = 0;

	/**
	 * Height reserved above the rows for channel names in channel view; click mapping subtracts it
	 * as well.
	 */
	public static final int showChannelsHeaderHeight = 20;
	public static final int yTextOffset = 13;

	private Font updatingFont;
	private Font msgFont;

	public ImagesPanel(ImageBrowser2 d) {
		gui = d;
		setBackground(getBackgroundColor());
		addMouseListener(this);

		textFonts.add(new Font("Dialog", Font.BOLD, 12));
		textFonts.add(new Font("Dialog", Font.BOLD, 10));
		textFonts.add(new Font("Dialog", Font.BOLD, 8));
		textFonts.add(new Font("Dialog", Font.BOLD, 6));
		updatingFont = new Font("Dialog", Font.BOLD, 30);
		msgFont = FontUtil.BoldDialog12;
		setupInputMap();
	}

	protected Color getBackgroundColor() {
		return Color.black;
	}

	/**
	 * WHEN_IN_FOCUSED_WINDOW lets the arrow and Home keys work while any component in the window
	 * has focus, not only this panel.
	 */
	protected void setupInputMap() {
		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "left");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "right");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home");

		getActionMap().put("up", getArrowAction("up"));
		getActionMap().put("down", getArrowAction("down"));
		getActionMap().put("left", getArrowAction("left"));
		getActionMap().put("right", getArrowAction("right"));
		getActionMap().put("home", getArrowAction("home"));
	}

	/**
	 * getValue answers cmd for every key, including the action-command key, which Swing reads as
	 * the event's action command when a key binding fires; actionPerformed branches on that
	 * string.
	 */
	private Action getArrowAction(final String cmd) {
		Action result = new Action() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Home rewinds the page to the first event and reloads it forward with the list
				// cleared; the other keys move the selection through the gui.
				if ("home".equals(e.getActionCommand())) {
					gui.controller.cellViewPlugin.guiState.startIndex = 0;
					getImageFilesFromPlugin(gui.getImageFilters(), true, true);
					gui.setHomeIndex();
				} else {
					gui.updateAdjacentFileWithEvent(e.getActionCommand());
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

	/**
	 * Computes layout first, then scales. For example, totals 400x300 at scale 0.5 give 200x150; a
	 * 150-wide total at 0.5 gives 75, which is raised to the 100-pixel floor. Channel view adds 30
	 * to the height before scaling. Size, preferred, minimum and maximum are all set so the
	 * enclosing scroll pane cannot stretch the panel.
	 */
	public Dimension updateImagesPanelSize() {
		double scale = gui.controller.cellViewPlugin.guiState.scale;

		determineImagesDimensions();

		int width = totalImagesWidth;
		int height = totalImagesHeight;

		if (gui.controller.cellViewPlugin.guiState.showChannelsView) {
			height += 30;
		}

		width *= scale;
		height *= scale;
		width = Math.max(width, 100);
		height = Math.max(height, 100);
		Dimension dim = new Dimension(width, height);
		setSize(dim);
		setPreferredSize(dim);
		setMinimumSize(dim);
		setMaximumSize(dim);
		return dim;
	}

	protected Workspace getWorkspace() {
		return gui.getWorkspace();
	}

	/**
	 * Fills imageFiles in place: the list is passed as the target and this panel as the update
	 * listener. clearFiles empties both parallel lists first; the iterator starts at the GUI
	 * state's startIndex and walks forward or backward. Afterward the first and last event indices
	 * are stored on the controller, where addRow starts its next iterator, and both default to 0
	 * when nothing loaded.
	 */
	public void getImageFilesFromPlugin(final ImageFilters filters, boolean clearFiles, final boolean forward) {
		synchronized (imageFilesLock) {
			if (clearFiles) {
				if (imageFiles == null) {
					imageFiles = new ArrayList<FileWithEvent>();
					imageFilesIndices = new ArrayList<Integer>();
				} else {
					imageFiles.clear();
					imageFilesIndices.clear();
				}
			}
			// Page capacity is rows times columns, or only rows in channel view where each event
			// fills a row; for example, 3x4 with 5 events requests 5.
			int num = showChannels ? gui.numImageRows() : gui.numImageRows() * gui.numImageColumns();
			// never request more images than there are events
			num = Math.min(gui.controller.getEventCount(), num);
			int startIndex = gui.getGUIState().startIndex;
			FileWithEventIterator fweIterator = new FileWithEventIterator(startIndex, gui.getPlugin(), getWorkspace(),
					forward);
			fweIterator.setListener(this);
			gui.getPlugin().getImageFiles(num, filters, this, imageFiles, getWorkspace(),
					gui.controller.useWellEvents(), fweIterator);

			gui.controller.firstImageIndex = imageFilesIndices.isEmpty() ? 0 : imageFilesIndices.get(0);
			gui.controller.lastImageIndex = imageFilesIndices.isEmpty() ? 0
					: imageFilesIndices.get(imageFilesIndices.size() - 1);

			updateToolTip(fweIterator);
		}

	}

	/**
	 * A null message removes any tooltip from an earlier load.
	 */
	private void updateToolTip(FileWithEventIterator fweIterator) {
		numMissingFiles = fweIterator.numMissingImages;
		String msg = null;
		if (ML_GUI_Mgr.showMissingImageFilesMsg && numMissingFiles > 0) {
			msg = numMissingFiles + " image files failed to load";
		}
		setToolTipText(msg);
	}

	protected Object imageFilesLock = new Object();

	private static final String updatingString = "Updating";
	private static final String updatingBDRCString = "from BD Research Cloud";

	/**
	 * add a row of images (either at the end or at the begin)
	 */
	public void addRow(boolean onEnd) {
		// numOnPage is used only to refresh the row and column labels at the end; numToGet is one
		// row, namely a column count, or one event in channel view.
		int popCt = gui.controller.getEventCount();
		PluginGUIState guiState = gui.getGUIState();
		int numOnPage = showChannels ? gui.numImageRows() : gui.numImageRows() * gui.numImageColumns();
		numOnPage = Math.min(popCt, numOnPage);
		int num = showChannels ? 1 : guiState.numImageColumns;
		int numToGet = Math.min(popCt, num);

		synchronized (imageFilesLock) {
			int ct = gui.controller.cellViewPlugin.getEventCount(gui.getPopNode());
			ImageFileUpdateListener listener = null;
			FileWithEventIterator fweIterator = null;
			// Scrolling down starts after the last shown event, drops numToGet entries from the
			// front and appends the new row. Scrolling up starts before the first shown event,
			// drops the same number from the end and inserts at the front. With 4 columns and 12
			// images, each call replaces 4. The new indices arrive through fileWithEventIterated,
			// so only the old ones are trimmed here.
			if (onEnd) {
				fweIterator = new FileWithEventIterator(gui.controller.lastImageIndex, gui.getPlugin(), getWorkspace(),
						true);
				fweIterator.setListener(this);
				fweIterator.advanceNext(ct);
				List<FileWithEvent> toAdd = gui.getPlugin().getImageFiles(numToGet, gui.getImageFilters(), listener,
						null, getWorkspace(), gui.controller.useWellEvents(), fweIterator);
				// reuse existing list by removing oldest images
				imageFiles.removeAll(imageFiles.subList(0, numToGet));
				imageFiles.addAll(toAdd);

				imageFilesIndices.removeAll(imageFilesIndices.subList(0, numToGet));

			} else {
				fweIterator = new FileWithEventIterator(gui.controller.firstImageIndex, gui.getPlugin(), getWorkspace(),
						false);
				fweIterator.setListener(this);
				fweIterator.advanceNext(ct);
				List<FileWithEvent> toAdd = gui.getPlugin().getImageFiles(numToGet, gui.getImageFilters(), listener,
						null, getWorkspace(), gui.controller.useWellEvents(), fweIterator);
				// reuse existing list by removing oldest images
				imageFiles.removeAll(imageFiles.subList(imageFiles.size() - numToGet, imageFiles.size()));
				imageFiles.addAll(0, toAdd);

				imageFilesIndices.removeAll(
						imageFilesIndices.subList(imageFilesIndices.size() - numToGet, imageFilesIndices.size()));
			}
			updateToolTip(fweIterator);

			// The first and last indices are refreshed only when indices remain, so an empty
			// result keeps the previous bounds.
			if (!imageFilesIndices.isEmpty()) {
				gui.controller.firstImageIndex = imageFilesIndices.get(0);
				gui.controller.lastImageIndex = imageFilesIndices.get(imageFilesIndices.size() - 1);
			}
		}
		gui.operationsPanel.updateRowColumnLabels(numOnPage);

	}

	/**
	 * finds the FileWithEvent for the fwe image
	 */
	public FileWithEvent findFileWithEvent(FileWithEvent fwe) {
		return findFileWithEvent(fwe.event);
	}

	/**
	 * finds the FileWithEvent for the eventNumber specified
	 */
	public FileWithEvent findFileWithEvent(int evt) {
		// Linear search by event number over the loaded images; returns null when the event is not
		// on the page.
		for (Iterator iterator = imageFiles.iterator(); iterator.hasNext();) {
			FileWithEvent fwe = (FileWithEvent) iterator.next();
			if (fwe.event == evt) {
				return fwe;
			}
		}
		return null;
	}

	/**
	 * Each image is reset before the current filters are applied, so filters do not stack on an
	 * already filtered image.
	 */
	public void reapplyImageFilters() {
		ImageFilters channels = gui.getImageFilters();
		for (final FileWithEvent fwe : imageFiles) {
			fwe.resetImagePlus();
			fwe.applyImageFilters(channels);
		}
	}

	/**
	 * update the widths and heights of images panel according to the images files
	 */
	public void updateImageFiles(final boolean inThread, final boolean clearFiles, final boolean forward) {
		// Hidden panels skip loading entirely, and showChannels and numChannels are refreshed only
		// here before layout uses them.
		if (!isVisible()) {
			return;
		}
		// The global single-thread switch forces the loader to run on the calling thread even when
		// a thread was requested.
		final boolean inThread2 = inThread && !ML_GUI_Mgr.singleThreadImages;
		showChannels = gui.getGUIState().showChannelsView;

		final ImageFilters filters = gui.getImageFilters();
		numChannels = filters.getNumEnabledChannels();

		// isUpdating is set for the whole load and cleared in finally, so a failed load cannot
		// leave the overlay on. On the background path the size change and panel refresh are
		// handed to the EDT, and the immediate repaint below lets the dimmed "Updating" view
		// appear while loading runs.
		Runnable thread = new Runnable() {
			@Override
			public void run() {
				try {
					isUpdating = true;
					getImageFilesFromPlugin(filters, clearFiles, forward);
					updateImagesPanelSize();
					if (inThread2) {
						gui.resetFileWithEvent();
					}
					if (inThread2) {
						SwingUtil.invokeOnEDT(new Runnable() {
							@Override
							public void run() {
								gui.updateOperationsImagesPanels();
								gui.changeSize();
							}
						});
					}
					repaint();
				} finally {
					isUpdating = false;
				}
			}
		};
		if (inThread2) {
			new Thread(thread).start();
			repaint();
		} else {
			thread.run();
		}
	}

	/**
	 * Renders the current page at scale 1 with isSaving set, so no selection borders are drawn,
	 * into an RGB PNG from the plugin's new-file path. Zero totals fall back to 1000 and stay
	 * stored in the fields. A write failure is only printed, and the file and size are still
	 * returned.
	 */
	public Pair<File, Dimension> saveImages() {
		if (totalImagesWidth == 0) {
			totalImagesWidth = 1000;
		}
		if (totalImagesHeight == 0) {
			totalImagesHeight = 1000;
		}
		int height = totalImagesHeight;
		if (showChannels) {
			height += showChannelsHeaderHeight;
		}
		BufferedImage im = new BufferedImage(totalImagesWidth, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = im.getGraphics();
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(getBackgroundColor());
		g.drawRect(0, 0, totalImagesWidth, height);
		paint(g, 1, 1, true);

		File newFile = gui.getPlugin().getNewImagesFile();
		try {
			ImageIO.write(im, "png", newFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Dimension dim = new Dimension(totalImagesWidth, height);
		return new Pair<File, Dimension>(newFile, dim);
	}

	/**
	 * paints the panel
	 */
	@Override
	public void paint(Graphics g) {
		// Swing painting uses the GUI's image scale for both axes.
		processAndPaint(g, gui.getImageScale(), gui.getImageScale(), false);
	}

	public void paint(Graphics g, double sx, double sy, boolean isSaving) {
		processAndPaint(g, sx, sy, isSaving);
	}

	public FileWithEvent getFirstFileWithEvent() {
		if (!(imageFiles == null || imageFiles.isEmpty())) {
			return imageFiles.get(0);
		}
		return null;
	}

	/**
	 * Caps drawing at one page even if the list holds more, for example 15 files on a 3x4 page
	 * show 12.
	 */
	protected int getNumToShow() {
		int imagesFilesSize = imageFiles.size();
		int maxToShow = showChannels ? gui.controller.cellViewPlugin.guiState.numImageRows
				: gui.controller.cellViewPlugin.guiState.numImageColumns * gui.controller.cellViewPlugin.guiState.numImageRows;
		return Math.min(imagesFilesSize, maxToShow);
	}

	/**
	 * Works on an array copy taken under the lock, so a running load can grow the list without
	 * disturbing the loop. For example, with 2 columns and images 100x80 and 120x90, widths become
	 * 102 and 122, the row is 224 plus 2, giving 226 wide; the row height is 90 plus 2, giving 92.
	 * The total height becomes 93 with the per-row extra pixel and 95 after the closing margin.
	 */
	public void determineImagesDimensions() {
		if (!isVisible()) {
			return;
		}

		if (!(imageFiles == null || imageFiles.isEmpty())) {

			int imagesFilesSize = imageFiles.size();

			FileWithEvent[] copy = null;

			synchronized (imageFilesLock) {
				// images may have different sizes, the largest determines the width or height
				copy = new FileWithEvent[imageFiles.size()];
				imageFiles.toArray(copy);

			}
			int numColsPerRow = getNumColumnsPerRow();
			int numRows = getNumRows();
			totalImagesWidth = 0;
			totalImagesHeight = 0;
			minImageWidth = Integer.MAX_VALUE;
			int minImageHeight = Integer.MAX_VALUE;

			int maxImageWidth = Integer.MIN_VALUE;
			int maxImageHeight = Integer.MIN_VALUE;

			int rowImagesWidth = 0;
			int maxImageHeightInRow = Integer.MIN_VALUE;

			rowHeights.clear();
			int colCt = 0;
			int rowCt = 0;
			int num = getNumToShow();
			boolean showAllRows = showAllRows();
			// Channel view width per event is numChannels image widths, plus the event-number
			// column, plus one margin per channel; for example 3 channels of 100 with numbers
			// shown gives 300+60+0+6=366.
			int extraWidth = ML_GUI_Mgr.showEventNumberFromImageFileName ? extraEventNumWidth : 0;

			try {
				for (int i = 0; i < num; i++) {
					FileWithEvent fwe = copy[i];

					colCt++;
					int singleImageWidth = fwe.getWidth();
					int singleImageHeight = fwe.getHeight();

					int numImagesPerFile = 1;
					if (showChannels) {
						numImagesPerFile = numChannels;
						singleImageWidth *= numChannels;
					}
					if (singleImageHeight > maxImageHeightInRow) {
						maxImageHeightInRow = singleImageHeight;
					}

					if (singleImageWidth < minImageWidth) {
						minImageWidth = singleImageWidth;
					}
					if (singleImageHeight < minImageHeight) {
						minImageHeight = singleImageHeight;
					}

					if (singleImageWidth > maxImageWidth) {
						maxImageWidth = singleImageWidth;
					}
					if (singleImageHeight > maxImageHeight) {
						maxImageHeight = singleImageHeight;
					}

					// if we have channel images, add the text only to the beginning
					if (showChannels && ML_GUI_Mgr.showEventNums) {
						singleImageWidth += eventNumWidth + extraWidth;
					}
					// if we are using in channel mode, instead of each image being width of 1 image we are using
					// screenImagesPerImage images
					singleImageWidth += margin * numImagesPerFile;

					rowImagesWidth += singleImageWidth;

					// A full row commits its width and height. Without showAllRows the loop stops
					// once the visible row count is reached, leaving the remaining files
					// unmeasured.
					if (colCt == numColsPerRow) {
						rowCt++;
						rowImagesWidth += margin;
						if (rowImagesWidth > totalImagesWidth) {
							totalImagesWidth = rowImagesWidth;
						}
						maxImageHeightInRow += margin;
						rowHeights.add(maxImageHeightInRow);
						totalImagesHeight += maxImageHeightInRow;
						totalImagesHeight += 1;
						// if not showing all rows, stop
						if (!showAllRows && (rowCt == gui.numImageRows())) {
							break;
						}
						// reinit
						rowImagesWidth = 0;
						maxImageHeightInRow = Integer.MIN_VALUE;
						colCt = 0;
					}
				}
			} catch (Exception e) {

			}
			// if we got here and the number of rows is less than numImagesRows ( happens with the files are less than
			// the number of rows and columns) we add the last row count
			if (rowHeights.size() < numRows && maxImageHeightInRow != Integer.MIN_VALUE) {
				// A partial last row is added without the margin that full rows receive.
				totalImagesHeight += maxImageHeightInRow;
				rowHeights.add(maxImageHeightInRow);
			}
			totalImagesHeight += margin;
			if (totalImagesWidth == 0 && !imageFiles.isEmpty()) {
				totalImagesWidth = rowImagesWidth;
			}

			// When rows are not aligned, rows within 100 pixels of the tallest are raised to it,
			// so [92,150] becomes [150,150] and the total grows by 58. Rows shorter by more than
			// 100 keep their own height.
			if (!ML_GUI_Mgr.alignImagesPanelRows) {
				int maxHeight = 0;
				for (Integer h : rowHeights) {
					if (h > maxHeight) {
						maxHeight = h;
					}
				}
				for (int i = 0; i < rowHeights.size(); i++) {
					int delta = maxHeight - rowHeights.get(i);
					if (delta <= 100) {
						totalImagesHeight += delta;
						rowHeights.set(i, maxHeight);
					}

				}

			}

			// for single image, the images panel was calculating widths that were larger
			if (!showChannels && imagesFilesSize < gui.controller.cellViewPlugin.guiState.numImageColumns) {
				totalImagesWidth = (maxImageWidth * gui.controller.cellViewPlugin.guiState.numImageColumns) + (margin * 3);
			}
		} else {
			// With nothing loaded, only the width gets a placeholder of 100 per column or channel;
			// totalImagesHeight keeps its previous value.
			if (showChannels) {
				totalImagesWidth = numChannels * 100;
			} else {
				totalImagesWidth = gui.numImageColumns() * 100;
			}
		}
	}

	protected int getNumColumnsPerRow() {
		return showChannels ? 1 : gui.numImageColumns();
	}

	protected int getNumRows() {
		return gui.numImageRows();
	}

	protected float alphaForUpdating = 0.5f;

	/**
	 * Called as images arrive. Cloud images refresh on every call, local ones only when the list
	 * size is a multiple of the column count, for example at 4, 8 and 12 with 4 columns.
	 */
	@Override
	public ImageFileUpdateListener fileWithEventUpdated(FileWithEvent fwe, int count) {
		// refresh only for BDRC images or once a full row of images is available
		if (gui.controller.cellViewPlugin.isBDRCImages
				|| imageFiles.size() % gui.controller.cellViewPlugin.guiState.numImageColumns == 0) {
			determineImagesDimensions();
			repaint();
		}
		return this;
	}

	protected boolean showOpaqueIfUpdating() {
		return gui.getPlugin().isBDRCImages;
	}

	protected boolean showSelectionOutline() {
		return true;
	}

	protected boolean showAllRows() {
		return false;
	}

	/**
	 * In single-selection mode the match is by event number, with -1 when nothing is selected, so
	 * any FileWithEvent instance for the same event is treated as selected.
	 */
	protected boolean isSelectedImage(FileWithEvent fwe) {
		FileWithEvent guiFWE = gui.getFileWithEvent();
		int selectedEventNum = guiFWE == null ? -1 : guiFWE.event;
		return gui.isMultiSelectionMode ? gui.isSelected(fwe) : selectedEventNum == fwe.event;
	}

	/**
	 * Fills the whole panel with the background, applies the scale and the dimming composite, then
	 * draws either the channel header and per-event rows or the grid. Selection borders are
	 * collected and drawn after all images so neighbours cannot paint over them. Any overlay text
	 * follows, and the saved transform and composite are restored at the end.
	 */
	protected void processAndPaint(Graphics g, double sx, double sy, boolean isSaving) {
		if (!isVisible())
			return;

		if (g == null) {
			return;
		}

		super.paint(g);

		PluginUtility.prepareGraphicsForImage(g);
		int panelWidth = getWidth();
		int panelHeight = getHeight();

		g.setColor(getBackgroundColor());
		g.fillRect(0, 0, panelWidth, panelHeight);
		AffineTransform saveT = null;
		Composite saveComposite = null;
		// The copy is overwritten with a pure scale, so only the old vertical translation
		// survives; because translate is concatenated after the scale, it is applied as tY times
		// sy. Painting at 1,1, as saving does, skips this block.
		if (sx != 1 && sy != 1) {
			saveT = ((Graphics2D) g).getTransform();
			double tY = saveT.getTranslateY();
			AffineTransform newT = new AffineTransform(saveT);
			newT.setToScale(sx, sy);
			newT.translate(0, tY);
			((Graphics2D) g).setTransform(newT);
		}

		if (isUpdating && showOpaqueIfUpdating()) {
			saveComposite = ((Graphics2D) g).getComposite();
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alphaForUpdating);
			((Graphics2D) g).setComposite(ac);
		}

		Font font;
		int i;

		font = textFonts.get(0);
		g.setFont(font);

		ImageFilters channels = gui.getImageFilters();
		ImageFilters iChannels = channels.getChannelFiltersInOverlayOrder();

		int x = margin;
		int y = margin;
		int row = 0;

		int selectedChannel = channels.selectedChannel;
		// Grid mode draws numbers in the selected channel's text colour, and the inverse colour
		// supplies the outline; channel view always uses white.
		Color textColor = !showChannels && !channels.isEmpty()
				? channels.get(selectedChannel).channelTextColor
				: Color.white;
		Color invTextColor = ColorUtil.createInverseColor(textColor);

		int maxRowHeight = 0;
		int extraWidth = ML_GUI_Mgr.showEventNumberFromImageFileName ? extraEventNumWidth : 0;

		// The header places the enabled channel names, clipped to the first image's width, at the
		// x positions the channel images will use below; maxRowHeight is taken from the layout for
		// vertical centring.
		if (showChannels && imageFiles != null && !imageFiles.isEmpty()) {
			if (ML_GUI_Mgr.showEventNums) {
				x += eventNumWidth + extraWidth;
			}
			Shape saveClip = g.getClip();
			int imageWidth = imageFiles.get(0).getWidth();
			// header with the names of the enabled channels
			g.setColor(Color.white);
			for (int j = 0; j < iChannels.size(); j++) {
				if (iChannels.get(j).enabled) {
					g.setClip(x, y, imageWidth, 30);

					g.drawString(iChannels.get(j).channelName, x, y + yTextOffset);
					x += imageWidth + margin;
				}
			}
			g.setClip(saveClip);
			y += showChannelsHeaderHeight;

			for (int h : rowHeights) {
				if (h > maxRowHeight) {
					maxRowHeight = h;
				}
			}
		}

		int numColsPerRow = getNumColumnsPerRow();
		int numRows = gui.numImageRows();

		int colCt = 0;
		int highlightBorderSize = 3;
		boolean showSelectionOutline = (!isSaving) && showSelectionOutline();

		if (imageFiles != null) {
			int num = getNumToShow();
			List<int[]> selections = new ArrayList<int[]>();
			boolean showAllRows = showAllRows();
			boolean isIndexSort = gui.controller.cellViewPlugin.hasIndexSortInfo();
			int eventLength = gui.controller.cellViewPlugin.eventToFileMapping.eventLength;
			for (i = 0; i < num; i++) {
				try {
					FileWithEvent fwe = imageFiles.get(i);
					boolean isSelectedImage = showSelectionOutline && isSelectedImage(fwe);

					colCt++;
					int imageWidth = fwe.getWidth();
					int imageHeight = fwe.getHeight();
					// In channel view without row alignment, each event is centred in the tallest
					// row: max 102 and image 80 gives an offset of 10 above and below.
					int extraY = ML_GUI_Mgr.alignImagesPanelRows ? 0 : (maxRowHeight - 2 - imageHeight) / 2;
					if (showChannels)
						y += extraY;
					int[] selectionBoundaries = null;

					if (showChannels) {
						x = margin + extraWidth;
						for (int j = 0; j < iChannels.size(); j++) {
							boolean isOverlay = j == iChannels.size() - 1;
							// The event number is drawn once per row at a fixed x of 4, and the
							// first channel image is shifted right by the number column.
							if (j == 0) { // only for the first one, add number printed to the left of the channels
								if (ML_GUI_Mgr.showEventNums) {
									g.setColor(textColor);
									g.drawString(imageFiles.get(i).getDisplayEventNumber(eventLength), 4, y + yTextOffset);
									x += eventNumWidth;
								}

							}
							if (iChannels.get(j).enabled) {
								int index = iChannels.get(j).channel;
								// The last entry in overlay order is drawn with the overlay filter
								// set; the others use the regular filters.
								BufferedImage image = fwe.getBufferedImageForChannel(index, isOverlay ? iChannels : channels);

								g.drawImage(image, x, y, this);
								x += image.getWidth() + margin;
							}
						}
						// The selection box covers the whole row of channels, from the margin to
						// just before the last image's right edge.
						selectionBoundaries = new int[] { margin, y, x - margin - highlightBorderSize, imageHeight };
						y += fwe.getHeight() + margin + extraY;
						g.setColor(Color.white);
						g.drawLine(0, y, x, y);
						g.drawLine(x, 0, x, y);
						y++;

						if (!showAllRows) {
							if (i == (numRows)) {
								break;
							}
						}
					}

					else {
						BufferedImage image = fwe.getBufferedImage(selectedChannel, 1, channels,
								gui.controller.imageDisplaySettings);

						// Grid images are centred vertically within their row height minus 2;
						// aligned rows draw at the row top.
						int delta = ML_GUI_Mgr.alignImagesPanelRows ? 0
								: ((rowHeights.get(row) - 2) - imageHeight) / 2;
						g.drawImage(image, x, y + delta, this);
						selectionBoundaries = new int[] { x, y + delta, imageWidth, imageHeight };
						if (ML_GUI_Mgr.showEventNums) {
							int textX = x;
							int textY = y + 11 + delta;
							String text = fwe.getDisplayEventNumber(eventLength);
							// Drawing the text one pixel left, right, up and down in the inverse
							// colour before the real text gives a halo that stays readable over
							// any image.
							if (ML_GUI_Mgr.showEventNumberOutline) {
								g.setColor(invTextColor);
								g.drawString(text, textX - 1, textY);
								g.drawString(text, textX + 1, textY);
								g.drawString(text, textX, textY - 1);
								g.drawString(text, textX, textY + 1);

							}
							g.setColor(textColor);
							g.drawString(text, textX, textY);

							// Index-sorted data adds the well id 15 pixels below the event number,
							// looked up by event in the index-sort map.
							if (isIndexSort && ML_GUI_Mgr.showWellIds) {
								textY = textY + 15;
								text = gui.controller.cellViewPlugin.getIndexSortInfo().eventsToWellMap.get(fwe.event);

								if (ML_GUI_Mgr.showEventNumberOutline) {
									g.setColor(invTextColor);
									g.drawString(text, textX - 1, textY);
									g.drawString(text, textX + 1, textY);
									g.drawString(text, textX, textY - 1);
									g.drawString(text, textX, textY + 1);

								}

								g.setColor(textColor);
								g.drawString(text, textX, textY);
							}
						}
						x += imageWidth + margin;
					}

					if (!showChannels) {
						if (colCt == numColsPerRow) {
							// A separator line is drawn after each completed row except when y is
							// still the starting margin.
							if (y != 2) {
								g.setColor(Color.white);
								g.drawLine(0, y, x, y);
							}
							x = margin;
							y += rowHeights.get(row);
							colCt = 0;
							row++;
						}
					}
					if (isSelectedImage) {
						selections.add(selectionBoundaries);
					}
				} catch (Exception e) {
					// skip images that cannot be painted
				}

			}
			if (!isSaving) {
				g.setColor(getSelectionColor());
				for (int[] selection : selections) {
					paintBorder(g, highlightBorderSize, selection);
				}
			}
			g.setColor(Color.white);
		}

		// The overlay text is centred on the scroll pane's visible height rather than the panel
		// height, so it sits in the middle of what the user sees.
		if (isUpdating && showOpaqueIfUpdating()) {
			g.setFont(updatingFont);
			FontMetrics metrics = g.getFontMetrics();
			Rectangle2D rect = metrics.getStringBounds(updatingString, g);
			g.setColor(Color.white);
			panelHeight = gui.imagesPanelScrollPane.getHeight();
			g.drawString(updatingString, (int) ((panelWidth / 2) - (rect.getWidth() / 2)), panelHeight / 2);
			if (gui.controller.cellViewPlugin.isBDRCImages) {
				Rectangle2D rect2 = metrics.getStringBounds(updatingBDRCString, g);
				g.drawString(updatingBDRCString, (int) ((panelWidth / 2) - (rect2.getWidth() / 2)),
						(int) ((panelHeight / 2) + rect.getHeight() + 2));
			}
		} else if (ML_GUI_Mgr.showMissingImageFilesMsg && numMissingFiles > 0) {
			saveComposite = ((Graphics2D) g).getComposite();
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alphaForUpdating);
			((Graphics2D) g).setComposite(ac);

			g.setFont(msgFont);
			g.setColor(Color.white);
			panelHeight = gui.imagesPanelScrollPane.getHeight();
			FontMetrics metrics = g.getFontMetrics();
			String msg = "Could not load all files";
			Rectangle2D rect = metrics.getStringBounds(msg, g);
			int msgX = (int) ((panelWidth / 2) - (rect.getWidth() / 2));
			// Long messages are pinned to the left edge instead of starting at a negative x.
			if (msgX < 0) {
				msgX = 0;
			}

			g.drawString(msg, msgX, (int) ((panelHeight) - rect.getHeight()));
		} else {
			boolean isMultiSelectionMode = gui.isMultiSelectionMode;
		}

		if (saveT != null) {
			((Graphics2D) g).setTransform(saveT);
		}
		if (saveComposite != null) {
			((Graphics2D) g).setComposite(saveComposite);
		}
	}

	/**
	 * Four filled strips frame the box from outside: top and bottom span the full width plus both
	 * borders, and the sides span only the image height. The top strip is shifted down by one
	 * pixel.
	 */
	private void paintBorder(Graphics g, int borderSize, int[] selection) {
		int selectedX = selection[0];
		int selectedY = selection[1];
		int selectedWidth = selection[2];
		int selectedHeight = selection[3];
		g.fillRect(selectedX - borderSize, (selectedY - borderSize) + 1, selectedWidth + borderSize * 2, borderSize);
		g.fillRect(selectedX - borderSize, selectedY + selectedHeight, selectedWidth + borderSize * 2, borderSize);
		g.fillRect(selectedX - borderSize, selectedY, borderSize, selectedHeight);
		g.fillRect(selectedX + selectedWidth, selectedY, borderSize, selectedHeight);
	}

	/**
	 * Walks rows, subtracting one row's worth of images each time until the index falls past the
	 * end test. With 4 columns and heights [50,60], index 5 returns (50,60). In channel view the
	 * test is index < -1, so heights [40,40] and index 0 return (40,40). An index past all rows
	 * returns the total height with a height of 0.
	 */
	public Pair<Integer, Integer> getYPositionAndRowHeightOfIndex(int index) {
		int y = 0;
		final int end = showChannels ? -1 : 0;
		for (int rHeight : rowHeights) {
			index -= showChannels ? 1 : gui.controller.cellViewPlugin.guiState.numImageColumns;
			if (index < end) {
				return new Pair<Integer, Integer>(y, rHeight);
			}
			y += rHeight;
		}
		return new Pair<Integer, Integer>(y, 0);
	}

	/**
	 * @param event the mouse event in this panel
	 * @return the index of the clicked image, or -1 if no image was clicked
	 */
	protected int getImageIndexOnMouseClick(MouseEvent event) {
		// Clicks right of the scaled content, or past the last image, clear the graph window's
		// event and return -1.
		int x = event.getX() - margin;
		double scale = gui.getImageScale();
		if (x > (totalImagesWidth * scale)) {
			ML_GUI_Mgr.getInstance(getWorkspace()).showEventImageInGraphWindow(null, gui.getPopNode());
			return -1;
		}
		int y = event.getY() - margin;
		y -= showChannels ? showChannelsHeaderHeight : 0;
		int extra = showChannels ? 1 : 0;
		if (y < 0) {
			return -1;
		}

		int ht = 0;
		// if we are aligning the images, we do not need to find the max height of the each row
		boolean useMaxH = showChannels && !ML_GUI_Mgr.alignImagesPanelRows;
		int maxHeight = 0;
		if (useMaxH) {
			for (int h : rowHeights) {
				if (h > maxHeight) {
					maxHeight = h;
				}
			}
		}

		// Example at scale 1 with margin 2: click y 120 becomes 118, and rows [102,102] give
		// cumulative heights 102 and 204, so row 1. If no row contains y, it keeps its pixel value
		// and the size check below decides.
		for (int i = 0; i < rowHeights.size(); i++) {
			int rowH = !useMaxH ? rowHeights.get(i) : maxHeight;
			ht += (rowH + extra) * scale;
			if (y < ht) {
				y = i;
				break;
			}
		}
		int index;
		int numCols = getNumColumnsPerRow();
		if (showChannels) {
			index = y;
		} else {
			// Columns come from dividing by the smallest image width and wrapping by the column
			// count: x 248 with width 100 gives column 2, so row 1 of a 4-column grid gives index
			// 6.
			x /= (minImageWidth * scale);
			x %= numCols;
			index = y * numCols + x;
		}

		if (index > (imageFiles.size() - 1)) {
			ML_GUI_Mgr.getInstance(getWorkspace()).showEventImageInGraphWindow(null, gui.getPopNode());
			return -1;
		}
		return index;
	}

	/**
	 * Every press updates the selection through the gui, Ctrl extending it. A double click opens
	 * the filter tool on the image, with Shift wrapping it in an ArtificialFileWithEvent.
	 * Otherwise the event is shown in the graph window, and a popup trigger outside
	 * multi-selection opens the bisector-gate menu, adding the explanation item when the ML tool
	 * is visible.
	 */
	protected void handleMouseClick(MouseEvent event) {

		boolean isShift = (event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
		boolean isCntl = (event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
		boolean isDoubleClick = event.getClickCount() == 2;
		int index = getImageIndexOnMouseClick(event);
		if (index < 0) {
			return;
		}
		FileWithEvent fwe = imageFiles.get(index);
		gui.mouseClickedInImagesPanel(fwe, index, isCntl);

		if (isDoubleClick) {
			try {
				if (isShift) {
					fwe = new ArtificialFileWithEvent(fwe);
				}
				ImageFilterTool.open(gui, gui.getMLMgr(), fwe);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			ML_GUI_Mgr.getInstance(getWorkspace()).showEventImageInGraphWindow(fwe, gui.getPopNode());
			gui.toFront();

			boolean showPopup = ML_GUI_Mgr.showExtraSettings || ML_GUI_Mgr.showMLTool;
			// isPopupTrigger is checked on mousePressed and, for platforms that trigger popups on
			// release, on mouseReleased.
			if (!gui.isMultiSelectionMode && showPopup && event.isPopupTrigger()) {
				JPopupMenu menu = new JPopupMenu();
				menu.setBackground(Color.white);
				JMenuItem item = new JMenuItem(gui.controller.actionMgr.createImagesBisectorGateAction);
				menu.add(item);

				// add explain menu item if the machine learning tool is showing
				ML_Tool mlTool = ML_GUI_Mgr.getInstance(getWorkspace()).getMLTool(gui.getMLMgr());
				if (mlTool != null && mlTool.isVisible()) {
					mlTool.addExplanationMenuItem(fwe, gui, menu);
				}

				menu.show((Component) event.getSource(), event.getX(), event.getY());
				return;
			}

		}
	}

	@Override
	public void mouseClicked(MouseEvent event) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		handleMouseClick(e);
	}

	/**
	 * Releases are handled only for popup triggers outside multi-selection, so an ordinary click
	 * is handled once, on press.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger() && !gui.isMultiSelectionMode)
			handleMouseClick(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * @return The number of image files in this panel.
	 */
	public int getNumImageFiles() {
		return imageFiles == null ? 0 : imageFiles.size();
	}

	/**
	 * Out-of-range indices return null instead of throwing.
	 */
	public FileWithEvent getFileAtIndex(int index) {
		if (index >= 0 && index < imageFiles.size()) {
			return imageFiles.get(index);
		}
		return null;
	}

	/**
	 * Backward iteration inserts at the front, so the indices stay in display order matching
	 * imageFiles.
	 */
	@Override
	public void fileWithEventIterated(FileWithEvent fwe, int index, boolean forward) {
		if (forward)
			imageFilesIndices.add(index);
		else
			imageFilesIndices.add(0, index);
	}

	/**
	 * Green marks selections in multi-selection mode and red a single selection; the same colour
	 * is used for all borders in one paint.
	 */
	public Color getSelectionColor() {
		return gui.isMultiSelectionMode ? Color.green : Color.red;
	}
}
