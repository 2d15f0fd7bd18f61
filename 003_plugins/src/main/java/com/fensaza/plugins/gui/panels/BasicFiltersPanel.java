/*
 * Builds a Swing editor for the basic pixel filters of the selected image channel, with a
 * histogram, threshold, smoothing, gamma and optional exposure sliders, invert, sharpen and edges
 * checkboxes, and a preview image. User actions go through listeners into the controller, which
 * holds the image filters and the current event file. The panel then rebuilds its histograms and
 * preview, and it records an undo state once a slider drag ends. adjust() copies the controller's
 * state back into every control under the isAdjusting flag, so slider moves made by code do not
 * re-enter the listeners. While the region mask is being edited, the threshold, smoothing and
 * gamma sliders set the mask threshold, mask smoothing and minimum sub-region size instead of
 * filter values.
 */
package com.fensaza.plugins.gui.panels;

import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ImageFilterTool;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.ImageFiltersMapping;
import com.fensaza.plugins.model.ImageOverlayType;
import com.fensaza.plugins.model.PixelsFilter;
import com.fensaza.plugins.model.PixelsHistogram;
import com.fensaza.plugins.util.ImagePixelsOperation;
import com.fensaza.plugins.util.PixelStats;
import com.fensaza.plugins.util.PluginUtility;
import com.fensaza.plugins.util.SamplePixelStats;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.VBox;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.swing.FJCheckBox;
import com.treestar.lib.prefs.HomeEnv;

import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BasicFiltersPanel extends FiltersPanel {
	/**
	 * Height in pixels of the histogram plot; bins are scaled to fit it, and the panel is sized 4
	 * pixels taller to make room for its 2-pixel border.
	 */
	public static final int HISTO_HEIGHT = 128;
	public static final int SLIDER_WIDTH_HEIGHT = 30;
	/**
	 * Raw slider range is 0..SLIDER_SCALE, and listeners divide by SLIDER_SCALE_DIVIDER to get a
	 * 0..100 step. A raw value of 37000 is step 37, so dragging is smooth while the logic works in
	 * whole percent.
	 */
	public static final int SLIDER_SCALE = 100000;
	public static final int SLIDER_SCALE_DIVIDER = 1000;

	/**
	 * Upper bound for the preview height; update() lowers the interpolation scale until the image
	 * fits.
	 */
	public static final int MAX_IMAGE_HEIGHT = 300;

	/**
	 * Mask threshold range covered by the Threshold slider while editing the region mask: step 0
	 * gives 0.005 and step 100 gives 0.80.
	 */
	public static float maxRegionThresholdForSlider = 0.80f;
	public static float minRegionThresholdForSlider = 0.005f;

	public ImageFilterTool tool;
	/**
	 * The three maps share one key, the filter's GUI name, so getSliderSet can gather a slider
	 * together with its title and value labels.
	 */
	protected Map<String, JSlider> sliders = new HashMap<String, JSlider>();
	protected Map<String, JLabel> sliderLabels = new HashMap<String, JLabel>();
	protected Map<String, JLabel> sliderValueFields = new HashMap<String, JLabel>();
	protected FJCheckBox overlayCheckBox;
	protected FJCheckBox useRegionMaskCheckbox;
	protected FJCheckBox findBestThresholdCheckBox;
	protected JPanel histogramPanel;
	protected SingleImagePanel imagePanel;

	protected FJCheckBox invertCheckbox;
	protected FJCheckBox sharpenCheckBox;
	protected FJCheckBox edgesCheckbox;

	/**
	 * Curves drawn in the histogram panel, in list order; rebuilt by clearHistograms followed by
	 * updateHistogram whenever the filter or channel changes.
	 */
	protected List<PixelsHistogram> histograms = new ArrayList<PixelsHistogram>();
	/**
	 * Min and max threshold positions as percents (0..100) of the histogram width, used only to
	 * place the marker lines; 0 and 100 mean no line is drawn.
	 */
	protected int thresholdMin = 0;
	protected int thresholdMax = 100;

	public boolean showOverlay = false;

	boolean showExtraHistos = true;

	/**
	 * Set while adjust() pushes controller state into the controls; slider listeners return early
	 * while it is true, so setValue calls made by code neither write back into filters nor add
	 * undo states.
	 */
	public boolean isAdjusting = false;

	/**
	 * Builds the controls from the first channel's basic filters; which sliders exist depends on
	 * the operations that channel holds, so the filter list is settled before the left panel is
	 * made.
	 */
	public BasicFiltersPanel(ImageFilterTool t) {
		super(t.controller);
		tool = t;
		// Seeds one empty histogram so the panel has something to paint before the first update.
		histograms.add(new PixelsHistogram());

		ImageFilters imageFilters = t.getMLMgr().getBasicImageFilters(controller.cellViewPlugin.eventToFileMapping);
		// With no stored filters, a two-channel default set is built so every slider type still
		// has a filter to bind to.
		if (imageFilters == null || imageFilters.isEmpty()) {
			List<String> channelNames = new ArrayList<String>();
			channelNames.add("A");
			channelNames.add("B");
			imageFilters = ImageFiltersMapping.createBasicFilters(channelNames, "No Filter", "AB", null, false);
		}

		imageFilters.updateToBasicImageFilters();

		ChannelFilters filters = imageFilters.get(0);
		// An empty first channel falls back to a fresh basic filter list, again so the slider loop
		// finds its operations.
		if (filters.isEmpty()) {
			filters = new ChannelFilters(0);
			filters.updateToBasicImageFilters();
		}

		// Left Panel
		// The leftPanel stacks the slider rows vertically, including a row
		// with the low-min slider, the histogram and the high-max slider,
		// and at the bottom a row with the invert, sharpen and edges checkboxes
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		JPanel leftSidePanel = makeHistogramWithSlidersPanel(filters);
		// rightSidePanel

		imagePanel = new SingleImagePanel(true, 3, controller.cellViewPlugin.eventToFileMapping.eventLength);

		// Undo and redo sit above the preview, pushed right by glue and kept 60 pixels from the
		// edge.
		undoButton = makeUndoButton();
		redoButton = makeRedoButton();
		ML_GUI_Mgr.setAlignments(undoButton, redoButton);

		HBox undoRedoHbox = new HBox(false, Box.createHorizontalGlue(), undoButton, redoButton, Box.createHorizontalStrut(60));

		// Overlay, remove-background and best-threshold checkboxes form one row under the preview
		// image.
		overlayCheckBox = makeOverlayCheckBox();
		useRegionMaskCheckbox = makeRegionMaskCheckBox();
		findBestThresholdCheckBox = makeFindBestThresholdCheckBox();
		JComponent hbox = new HBox(false, overlayCheckBox, useRegionMaskCheckbox, findBestThresholdCheckBox);
		ML_GUI_Mgr.setAlignments(hbox, overlayCheckBox, useRegionMaskCheckbox, findBestThresholdCheckBox);

		VBox rightSideVBox = new VBox(undoRedoHbox, imagePanel, hbox);
		ML_GUI_Mgr.setAlignments(leftSidePanel, overlayCheckBox, imagePanel, rightSideVBox, undoRedoHbox);

		// 30-pixel struts separate the edge, the slider column and the preview column in the
		// horizontal layout.
		add(Box.createHorizontalStrut(30));
		add(leftSidePanel);
		add(Box.createHorizontalStrut(30));
		add(rightSideVBox);
	}

	private static Font labelFont = new Font("SansSerif", Font.BOLD, 10); // 10 point bold font
	private static final int SLIDER_VALUE_WIDTH = 80;
	private static final int SLIDER_LABEL_WIDTH = 60;

	/**
	 * Creates one slider for each Threshold, GammaCorrection, Smooth and Exposure filter and
	 * places it by kind. Threshold sliders stand vertically beside the histogram, with extra true
	 * on the right as max and otherwise on the left as min. The other three are horizontal rows
	 * with a title and a value label, and other operations get no slider here.
	 */
	private JPanel makeHistogramWithSlidersPanel(ChannelFilters filters) {
		JPanel panel = new JPanel();
		panel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// Painting is delegated to paintHistogramPanel, which draws the background, the histogram
		// curves and the threshold markers.
		histogramPanel = new JPanel() {
			@Override
			public void paint(Graphics g) {
				paintHistogramPanel(g);
			};
		};
		histogramPanel.setToolTipText("Distribution of pixel values, original and with filters applied");
		histogramPanel.setBorder(BorderFactory.createLineBorder(Color.blue, 2));
		Dimension dim = new Dimension(260, HISTO_HEIGHT + 4);
		GuiFactory.setSizes(histogramPanel, dim);

		JPanel smoothPanel = null;
		JPanel contrastPanel = null;
		JPanel minPanel = null;
		JPanel maxPanel = null;
		JPanel exposurePanel = null;

		// Horizontal sliders are 226 pixels wide; vertical ones are 98 tall so they sit beside the
		// histogram.
		int sliderWidth = 226;

		for (int i = 0; i < filters.size(); i++) {
			PixelsFilter filter = filters.get(i);
			boolean isVert = filter.operation == ImagePixelsOperation.Threshold;
			boolean isHoriz = filter.operation == ImagePixelsOperation.GammaCorrection
					|| filter.operation == ImagePixelsOperation.Smooth
					|| filter.operation == ImagePixelsOperation.Exposure;
			if (isVert || isHoriz) {
				// adjust() and adjustSlidersForMask look sliders up by this same GUI name; a
				// second filter with the same name would replace the first entry in all three
				// maps.
				String key = filter.getGUI_Name();
				JLabel sliderLabel = makeSliderLabel(filter.operation.name(), filter.operation.getBasicFilterDescription(filter.extra));
				// The label is made with the operation name and tip, then its text is replaced by
				// the GUI name.
				sliderLabel.setText(filter.getGUI_Name());
				sliderLabels.put(key, sliderLabel);
				JLabel sliderValueField = makeSliderValueField();
				sliderValueField.setFont(labelFont);
				sliderValueFields.put(key, sliderValueField);
				JSlider slider = makeSlider(sliderValueField, filter.operation, filter.extra, isVert ? 98 : sliderWidth);
				sliders.put(key, slider);
				slider.setToolTipText(filter.operation.getBasicFilterDescription(filter.extra));
				ML_GUI_Mgr.setAlignments(sliderLabel, slider, sliderValueField);
				if (isVert) {
					// Vertical sliders get only a square title above them; their value label is
					// not placed in the layout, and their position shows as a marker line on the
					// histogram.
					Dimension valueDim = new Dimension(SLIDER_WIDTH_HEIGHT, SLIDER_WIDTH_HEIGHT);
					GuiFactory.setSizes(sliderLabel, valueDim);
					ML_GUI_Mgr.setAlignments(sliderLabel, slider);
					if (filter.extra)
						maxPanel = new VBox(false, sliderLabel, slider);
					else
						minPanel = new VBox(false, sliderLabel, slider);
				} else if (filter.operation == ImagePixelsOperation.GammaCorrection) {
					Dimension valueDim = new Dimension(SLIDER_LABEL_WIDTH, SLIDER_WIDTH_HEIGHT);
					GuiFactory.setSizes(sliderLabel, valueDim);
					ML_GUI_Mgr.setAlignments(sliderLabel, slider, sliderValueField);
					contrastPanel = new HBox(false, sliderLabel, slider, sliderValueField);
				} else if (filter.operation == ImagePixelsOperation.Smooth) {
					Dimension valueDim = new Dimension(SLIDER_LABEL_WIDTH, SLIDER_WIDTH_HEIGHT);
					GuiFactory.setSizes(sliderLabel, valueDim);
					ML_GUI_Mgr.setAlignments(sliderLabel, slider, sliderValueField);
					smoothPanel = new HBox(false, sliderLabel, slider, sliderValueField);
				} else if (filter.operation == ImagePixelsOperation.Exposure) {
					Dimension valueDim = new Dimension(SLIDER_LABEL_WIDTH, SLIDER_WIDTH_HEIGHT);
					GuiFactory.setSizes(sliderLabel, valueDim);
					ML_GUI_Mgr.setAlignments(sliderLabel, slider, sliderValueField);
					exposurePanel = new HBox(false, sliderLabel, slider, sliderValueField);
				}
			}
		}

		HBox minHistoMaxHbox = new HBox(false, minPanel, histogramPanel, maxPanel);

		makeFilterCheckBoxes();

		HBox filterCheckboxes = new HBox(false, Box.createHorizontalGlue(), invertCheckbox, sharpenCheckBox, edgesCheckbox, Box.createHorizontalGlue());

		ML_GUI_Mgr.setAlignments(channelFiltersLabel, smoothPanel, contrastPanel, exposurePanel, minPanel, maxPanel,
				histogramPanel, histogramPanel, minHistoMaxHbox, filterCheckboxes);

		// Rows stack top to bottom: channel label, smoothing, min/histogram/max, gamma, optional
		// exposure, then the filter checkboxes.
		panel.add(channelFiltersLabel);
		panel.add(smoothPanel);
		panel.add(minHistoMaxHbox);
		panel.add(contrastPanel);
		if (ML_GUI_Mgr.enableExposureFilter) {
			panel.add(exposurePanel);
		}
		panel.add(filterCheckboxes);

		// Height is the histogram plus one 30-pixel row for each other row: 128 + 5 * 30 = 278
		// with the exposure row, 128 + 4 * 30 = 248 without.
		int heightAdjust = ML_GUI_Mgr.enableExposureFilter ? 5 : 4;
		int w = 316;
		dim = new Dimension(w, HISTO_HEIGHT + (SLIDER_WIDTH_HEIGHT * heightAdjust));
		GuiFactory.setSizes(panel, dim);
		return panel;
	}

	/**
	 * Each checkbox adds or removes its filter on the controller and then calls adjust(), which
	 * reloads the controls and histograms from the changed filter list.
	 */
	protected void makeFilterCheckBoxes() {
		invertCheckbox = ML_GUI_Mgr.makeCheckbox(ImagePixelsOperation.Invert.getGUI_Name(false), false, ImagePixelsOperation.Invert.getBasicFilterDescription(false));
		sharpenCheckBox = ML_GUI_Mgr.makeCheckbox(ImagePixelsOperation.Sharpen.getGUI_Name(false), false, ImagePixelsOperation.Sharpen.getBasicFilterDescription(false));
		edgesCheckbox = ML_GUI_Mgr.makeCheckbox(ImagePixelsOperation.Edges.getGUI_Name(false), false, ImagePixelsOperation.Edges.getBasicFilterDescription(false));

		invertCheckbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (invertCheckbox.isSelected())
					controller.addFilter(ImagePixelsOperation.Invert, false);
				else
					controller.removeFilter(ImagePixelsOperation.Invert, false);
				adjust();
				repaint();
			}
		});

		sharpenCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (sharpenCheckBox.isSelected())
					controller.addFilter(ImagePixelsOperation.Sharpen, false);
				else
					controller.removeFilter(ImagePixelsOperation.Sharpen, false);
				adjust();
				repaint();
			}
		});

		edgesCheckbox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (edgesCheckbox.isSelected())
					controller.addFilter(ImagePixelsOperation.Edges, false);
				else
					controller.removeFilter(ImagePixelsOperation.Edges, false);
				adjust();
				repaint();
			}
		});
	}

	public JLabel makeSliderValueField() {
		JLabel field = new JLabel();
		field.setFont(labelFont);
		field.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		field.setOpaque(false);
		Dimension valueDim = new Dimension(SLIDER_VALUE_WIDTH, SLIDER_WIDTH_HEIGHT);
		GuiFactory.setSizes(field, valueDim);
		return field;
	}

	public JLabel makeSliderLabel(String title, String tip) {
		JLabel label = new JLabel(title);
		label.setOpaque(false);
		label.setFont(labelFont);
		if (tip != null && !tip.isEmpty())
			label.setToolTipText(tip);
		return label;
	}

	private FJCheckBox makeOverlayCheckBox() {
		final FJCheckBox overlayCheckBox = new FJCheckBox("Show Overlay");
		overlayCheckBox.setOpaque(false);
		overlayCheckBox.setToolTipText("Show the overlay channel instead of the selected channel image");
		overlayCheckBox.setSelected(showOverlay);
		overlayCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showOverlay = overlayCheckBox.isSelected();
				// The overlay is the last entry in imageFilters, so with three entries the overlay
				// is channel 2; otherwise the controller's selected channel is shown.
				int chanNum = showOverlay ? controller.imageFilters.size() - 1 : controller.selectedChannel;
				imagePanel.channel = chanNum;
				imagePanel.update(controller.fileWithEvent.makeCopy(), controller.imageFilters, chanNum);
				imagePanel.repaint();
			}
		});
		return overlayCheckBox;
	}

	private FJCheckBox makeRegionMaskCheckBox() {
		final FJCheckBox maskCheckBox = new FJCheckBox("Remove Background");
		maskCheckBox.setOpaque(false);
		maskCheckBox.setToolTipText("Filter out background noise using a mask of the cell region");
		maskCheckBox.setSelected(controller.imageFilters.useRegionMask);
		maskCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The controller applies the change first and the undo state is recorded after it,
				// so the snapshot holds the new setting.
				controller.removeBackground(maskCheckBox.isSelected());
				controller.addUndoState("Set remove background " + maskCheckBox.isSelected());
			}
		});
		return maskCheckBox;
	}

	private FJCheckBox makeFindBestThresholdCheckBox() {
		final FJCheckBox bestThresholdCheckBox = new FJCheckBox("Find Best Threshold");
		bestThresholdCheckBox.setOpaque(false);
		bestThresholdCheckBox.setToolTipText("Automatically find the best mask threshold value");
		bestThresholdCheckBox.setSelected(controller.imageFilters.findBestMaskThreshold);
		bestThresholdCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.findBestMaskThreshold(bestThresholdCheckBox.isSelected());
				controller.addUndoState("Set find best mask threshold " + bestThresholdCheckBox.isSelected());
			}
		});
		return bestThresholdCheckBox;
	}

	/**
	 * Rebuilds the preview for the channel it already shows, so the overlay choice is kept.
	 */
	public void updateImagePanel() {
		imagePanel.update(controller.fileWithEvent.makeCopy(), controller.imageFilters, imagePanel.channel);
	}

	/**
	 * Draws one histogram as a polyline with y growing downward, so the baseline is at the bottom.
	 * When the tallest bin exceeds 128, every bin is scaled by 128 / max: max 512 gives scale
	 * 0.25, and a bin of 400 is drawn at y = 128 - 100 = 28. Otherwise bin counts are used
	 * directly as pixel heights.
	 */
	private void paintHistogramPanel(Graphics2D g2, PixelsHistogram pixelsHistogram) {
		double histoHeight = HISTO_HEIGHT;

		boolean rescale = (pixelsHistogram.max > histoHeight);
		double scale = rescale ? (histoHeight / (float) pixelsHistogram.max) : 1;

		g2.setColor(pixelsHistogram.color);
		double histo[] = pixelsHistogram.histogram;
		int prev = (int) (rescale ? (histoHeight - (histo[0] * scale)) : (histoHeight - histo[0]));
		// Segments run from x = i to x = i + 1, joining the previous bin's height to bin i's
		// height; the loop stops before the last bin, which is not plotted.
		for (int i = 1; i < histo.length - 1; i++) {
			double z = rescale ? (histoHeight - (histo[i] * scale)) : (histoHeight - histo[i]);
			int y = (int) z;
			g2.drawLine(i, prev, i + 1, y);
			prev = y;
		}
	}

	/**
	 * Paints the white plot area, then each histogram in list order, then the threshold markers on
	 * top.
	 */
	private void paintHistogramPanel(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.white);
		int imageLength = PluginUtility.HISTO_WIDTH;
		g2.fillRect(0, 0, imageLength, HISTO_HEIGHT);
		g2.setColor(Color.gray);
		g2.drawRect(0, 0, imageLength, HISTO_HEIGHT);

		for (PixelsHistogram pixelsHistogram : histograms) {
			paintHistogramPanel(g2, pixelsHistogram);
		}

		int idx = 0;

		// Draw min line on histogram
		if (thresholdMin > 0) {
			// Threshold percents map to x across the plot width: with a width of 200, a min of 25
			// puts the line at x = 50. The min marker is doubled to its right so the thick line
			// stays inside the kept range.
			g2.setColor(Color.blue);
			float sliderScale = 100f;
			idx = (int) (((float) thresholdMin / sliderScale) * imageLength);
			g2.drawLine(idx, HISTO_HEIGHT, idx, 0);
			g2.drawLine(idx + 1, HISTO_HEIGHT, idx + 1, 0);
		}

		// Draw max line on histogram
		if (thresholdMax < 100) {
			// The max marker is doubled to its left, again so the thick line stays inside the kept
			// range.
			g2.setColor(Color.green);
			float sliderScale = 100f;
			idx = (int) (((float) thresholdMax / sliderScale) * imageLength);
			g2.drawLine(idx, HISTO_HEIGHT, idx, 0);
			g2.drawLine(idx - 1, HISTO_HEIGHT, idx - 1, 0);
		}
	}

	/**
	 * Builds a slider with raw range 0..100000, vertical for Threshold and horizontal otherwise,
	 * using dimVal as its length. Its listener serves two modes: while a region mask is being
	 * edited it sets mask parameters, and otherwise it sets the bound filter's value.
	 */
	public JSlider makeSlider(final JLabel valueField, final ImagePixelsOperation operation, final boolean extra, int dimVal) {

		boolean isVert = (operation == ImagePixelsOperation.Threshold);
		int orient = isVert ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL;
		// The initial raw value 2 is below one step; adjust() sets the real position.
		final JSlider slider = new JSlider(orient, 0, SLIDER_SCALE, 2);
		slider.setOpaque(false);

		Dimension dim = isVert ? new Dimension(SLIDER_WIDTH_HEIGHT, dimVal) : new Dimension(dimVal, SLIDER_WIDTH_HEIGHT);
		slider.setSize(dim);
		slider.setPreferredSize(dim);
		slider.setMaximumSize(dim);
		slider.setMinimumSize(dim);
		slider.setPaintLabels(false);
		if (HomeEnv.isWindows()) {
			slider.setMajorTickSpacing(0);
			slider.setMinorTickSpacing(0);
			slider.setPaintTicks(true);
		}
		slider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (isAdjusting)
					return;
				int sliderVal = slider.getValue() / SLIDER_SCALE_DIVIDER;
				ChannelFilters filters = controller.getSelectedImageChannel();
				boolean isExposure = (operation == ImagePixelsOperation.Exposure);
				// Exposure filters are always looked up with extra true; other operations use the
				// extra flag the slider was made with, which tells min from max Threshold.
				PixelsFilter filter = filters.findPixelsFilter(operation, isExposure ? true : extra);

				// Mask mode needs the region mask on, mask editing on, and either the overlay or
				// the mask channel selected.
				boolean canChannelAdjustMask = controller.isOverlaySelected() || filters.isRegionMaskChannel;
				boolean canAdjustSubRegionSize = controller.imageFilters.useRegionMask && controller.editingRegionMask && canChannelAdjustMask;
				boolean canAdjustPixelThreshold = canAdjustSubRegionSize && !controller.imageFilters.findBestMaskThreshold;

				if (canAdjustSubRegionSize) {
					String displayNum = "";
					// The gamma slider sets the minimum sub-region size to twice the step: step 37
					// gives 74, over a range of 0..200.
					if (operation == ImagePixelsOperation.GammaCorrection) {
						controller.imageFilters.subRegionSizeThreshold = 2 * sliderVal;
						displayNum = Integer.toString(controller.imageFilters.subRegionSizeThreshold);
					} else if (canAdjustPixelThreshold) {
						if (operation == ImagePixelsOperation.Threshold) {
							// The step maps linearly into the mask threshold range: step 50 gives
							// 0.5 * 0.795 + 0.005 = 0.4025.
							float regionMaskThreshold = sliderVal / 100.0f * (maxRegionThresholdForSlider - minRegionThresholdForSlider)
									+ minRegionThresholdForSlider;
							filters.regionMaskThreshold = regionMaskThreshold;
							displayNum = PixelStats.decFormat.format(regionMaskThreshold);
						} else if (operation == ImagePixelsOperation.Smooth) {
							// Integer division gives smoothing 0..20; steps 55 to 59 all give 11.
							int regionMaskSmoothing = sliderVal / 5;
							filters.regionMaskSmoothing = regionMaskSmoothing;
							displayNum = Integer.toString(regionMaskSmoothing);
						}
					}
					// Empty display text means the slider has no mask role in the current state,
					// such as Exposure, or Threshold and Smooth while the best threshold is found
					// automatically; nothing is applied then.
					if (!displayNum.isEmpty()) {
						valueField.setText(displayNum);
						// The old mask is dropped before createMask so the mask is rebuilt with
						// the new parameters.
						controller.fileWithEvent.regionMask = null;
						controller.fileWithEvent.createMask(controller.imageFilters);
						int chanNum = showOverlay ? controller.imageFilters.size() - 1 : controller.selectedChannel;
						imagePanel.update(controller.fileWithEvent.makeCopy(), controller.imageFilters, chanNum);
						tool.repaint();
						// The undo state is recorded only when the drag ends, so one drag adds one
						// entry.
						if (!slider.getValueIsAdjusting())
							controller.addUndoState("Adjust region mask " + operation.getGUI_Name(false) + " to " + displayNum);
					}
					// Mask mode always returns here, so filter values stay untouched even when
					// this slider had no mask role.
					return;
				}

				if (filter == null)
					return;
				// Min is clamped so it never passes max, and max never falls below min; these
				// percents only move the histogram markers, while filter.value below is computed
				// from the unclamped step.
				if (filter.operation == ImagePixelsOperation.Threshold) {
					if (filter.extra)
						thresholdMax = Math.max(thresholdMin, sliderVal);
					else
						thresholdMin = Math.min(thresholdMax, sliderVal);
				}
				double saveValue = filter.value;
				// Integer-valued operations are rounded up, so 2.1 becomes 3.
				double val = sliderToFilterValue(sliderVal, filter);
				filter.value = filter.operation.isIntegerValue() ? Math.ceil(val) : val;

				// Histograms are rebuilt only when the value actually changes; the 1000 raw
				// positions inside one step all give the same value.
				if (filter.value != saveValue) {
					int numSmooths = (int) Math.ceil(filter.value);
					clearHistograms();
					updateHistogram(controller.selectedChannel, numSmooths, 0, Color.gray, showExtraHistos);
				}

				String displayNum = filter.getDisplayNumber(filter.value);
				valueField.setText(displayNum);
				// The selected channel's processor is refreshed before the preview redraws the
				// channel it shows.
				controller.updateImageProcessorForSelectedChannel();
				int chanNum = showOverlay ? controller.imageFilters.size() - 1 : controller.selectedChannel;
				imagePanel.updateImageProcessorForChannel(chanNum);
				tool.repaint();

				if (!slider.getValueIsAdjusting())
					controller.addUndoState("Adjust " + filter.getGUI_Name() + " to " + displayNum);
			}
		});

		return slider;
	}

	protected double sliderToFilterValue(int sliderVal, PixelsFilter filter) {
		// a slider value of 0-100 produces 0 to MAX filter value
		double[] minMax = filter.operation.getDefaultMinMax();
		double range = minMax[1] - minMax[0];

		// Because of left-to-right evaluation, fraction equals sliderVal / 100, so the method
		// takes the 0..100 step and not the raw value. With a default range of [0, 10], step 30
		// gives 3.0.
		double fraction = (sliderVal / (double) SLIDER_SCALE * SLIDER_SCALE_DIVIDER);
		return (minMax[0] + (fraction * range));
	}

	protected int filterToSliderValue(double value, PixelsFilter filter) {
		// a filter value of MIN to MAX produces the slider value of 0-100000
		double[] minMax = filter.operation.getDefaultMinMax();
		// This inverse returns the raw 0..100000 value rather than the step: with [0, 10], value 3
		// gives 30000. Callers divide by 1000 when they need the step.
		double fraction = (value - minMax[0]) / (minMax[1] - minMax[0]);
		return (int) (fraction * SLIDER_SCALE);

	}

	/**
	 * Adds a histogram of the channel's current float pixels in the given color; the overlay
	 * channel is skipped, and a processor that is not a FloatProcessor adds nothing.
	 */
	private void addExtraHistograms(ImageProcessor imageProcessor, Color color) {
		// The channel index is the processor's position in the file's list, compared with the
		// overlay index size - 1.
		int index = controller.fileWithEvent.imageProcessors.indexOf(imageProcessor);
		if (index == controller.imageFilters.size() - 1)
			return;

		boolean showFiltered = true;
		if (showFiltered) {
			ImageProcessor ip = imageProcessor;
			if (ip instanceof FloatProcessor) {
				float[] filteredPixels = (float[]) ip.getPixels();
				PixelsHistogram pHisto = PluginUtility.createHistogram("Filtered", filteredPixels);
				pHisto.color = color;
				histograms.add(pHisto);
			}
		}

		boolean showStatNormalized = false;
		if (showStatNormalized) {
			SamplePixelStats sStats = controller.fileWithEvent.samplePixelStats;
			if (sStats != null && index <= sStats.statsList.size()) {
				FileWithEvent tmpFwe = controller.fileWithEvent.makeCopy();
				tmpFwe.applyImageFilters(controller.imageFilters);
				ImageProcessor ip = tmpFwe.imageProcessors.get(index);
				if (ip instanceof FloatProcessor) {
					float[] filteredPixels = (float[]) ip.getPixels();
					PluginUtility.removeNegativeValues(filteredPixels);
					PixelStats stats = sStats.statsList.get(index);
					PluginUtility.normalizePixels(filteredPixels, stats.min, stats.max - stats.min);
					PixelsHistogram pHisto = PluginUtility.createHistogram("Stat Normalized", filteredPixels);
					pHisto.color = Color.red;
					histograms.add(pHisto);
				}
			}
		}
	}

	/**
	 * A float channel gets one histogram. The non-float overlay gets one per enabled earlier
	 * channel, in that channel's color, by recursion with doExtra false. A non-float channel that
	 * is not the overlay adds nothing, and nothing is added while no file is loaded.
	 */
	private void updateHistogram(int chan, int numSmooths, double initMax, Color color, boolean doExtra) {
		if (controller.fileWithEvent == null)
			return;

		ImageProcessor imageProcessor = controller.fileWithEvent.imageProcessors.get(chan);
		if (imageProcessor instanceof FloatProcessor)
			addExtraHistograms(imageProcessor, color);
		else if (chan == controller.imageFilters.size() - 1) // is overlay
		{
			// Update histograms for all enabled channels
			for (int i = 0; i < chan; i++) {
				ChannelFilters filters = controller.imageFilters.get(i);

				// Only show histograms for enabled channels
				if (!filters.enabled)
					continue;

				int smooths = 0;

				// Find the number of smooth operations of this channel
				for (PixelsFilter pFilter : filters) {
					if (pFilter.operation == ImagePixelsOperation.Smooth) {
						smooths = (int) Math.ceil(pFilter.value);
						break;
					}
				}

				// Use the channel color (or gray)
				Color chanColor = filters.channelColor;
				// A missing, no-fill or white color would not stand out on the white plot, so gray
				// is used instead.
				if (chanColor == null || ColorUtil.kColorOfNoFill.equals(chanColor) || Color.white.equals(chanColor))
					chanColor = Color.gray;

				// Update the histogram for this channel
				updateHistogram(i, smooths, initMax, chanColor, false);
			}
			return;
		}
	}

	/**
	 * Applies num passes of a 3-point moving average, alternating between two scratch arrays. One
	 * pass over [0, 3, 6, 9, 0] gives [0, 3, 6, 5, 0], because the end bins stay 0 in the freshly
	 * zeroed scratch arrays. A num of 0 returns the input array itself.
	 */
	private double[] smoothHistogram(int num, double[] histo) {
		if (num == 0)
			return histo;
		double[] tmp1 = new double[histo.length];
		double[] tmp2 = new double[histo.length];
		double[] srcHisto = histo;
		double[] destHisto = tmp1;
		for (int i = 0; i < num; i++) {
			for (int j = 1; j < srcHisto.length - 1; j++) {
				double t = (srcHisto[j - 1] + srcHisto[j] + srcHisto[j + 1]) / 3;
				destHisto[j] = t;
			}
			// The buffer just written becomes the next source, tmp1 after even passes and tmp2
			// after odd ones, so srcHisto always holds the latest result when the loop ends.
			srcHisto = ((i % 2 == 0) ? tmp1 : tmp2);
			destHisto = ((i % 2 == 0) ? tmp2 : tmp1);
		}
		return srcHisto;
	}

	/**
	 * Refreshes the preview, threshold markers, histograms and preview size for the given filters.
	 * Thresholds reset to 0 and 100 first, so a channel without Min or Max filters shows no
	 * markers.
	 */
	private void update(ChannelFilters filters) {
		if (controller.fileWithEvent == null)
			return;

		boolean hasChannels = controller.fileWithEvent.hasChannels();
		overlayCheckBox.setVisible(hasChannels);

		thresholdMin = 0;
		thresholdMax = 100;
		int chanNum = showOverlay ? controller.imageFilters.size() - 1 : controller.selectedChannel;
		imagePanel.update(controller.fileWithEvent.makeCopy(), controller.imageFilters, chanNum);

		int numSmooths = 0;
		for (PixelsFilter pFilter : filters) {
			// Min and Max are found by GUI name and turned into percents via the raw slider value
			// / 1000, so raw 25000 gives 25.
			if (pFilter.getGUI_Name().equals("Min"))
				thresholdMin = filterToSliderValue(pFilter.value, pFilter) / SLIDER_SCALE_DIVIDER;
			else if (pFilter.getGUI_Name().equals("Max"))
				thresholdMax = filterToSliderValue(pFilter.value, pFilter) / SLIDER_SCALE_DIVIDER;
			else if (pFilter.operation == ImagePixelsOperation.Smooth)
				numSmooths = (int) Math.ceil(pFilter.value);
		}

		clearHistograms();
		updateHistogram(controller.selectedChannel, numSmooths, 0, Color.gray, showExtraHistos);

		// Starts at 3x interpolation and steps down until the preview is at most 300 pixels tall
		// or the scale reaches 1; heights of 360 at 3x and 240 at 2x give 2x.
		int interpScale = 3;
		imagePanel.interpolationScale = interpScale;
		Dimension dim = controller.fileWithEvent.getInterpolatedImageSize(interpScale);
		while (dim.height > MAX_IMAGE_HEIGHT && interpScale > 1) {
			interpScale--;
			dim = controller.fileWithEvent.getInterpolatedImageSize(interpScale);
			imagePanel.interpolationScale = interpScale;
		}
		GuiFactory.setSizes(imagePanel, dim);
	}

	private void clearHistograms() {
		histograms.clear();
	}

	/**
	 * Pulls the selected channel's filter state into every control. isAdjusting both blocks
	 * re-entry and silences slider listeners while values are set, and it is cleared before the
	 * final repaint.
	 */
	public void adjust() {
		if (isAdjusting)
			return;
		isAdjusting = true;
		boolean isOverlay = controller.isOverlaySelected();
		for (String key : sliders.keySet()) {
			// The overlay view disables every slider first; later steps may enable some again.
			getSliderSet(key).setEnabled(!isOverlay);
		}
		ChannelFilters filters = controller.getSelectedImageChannel();
		update(filters);

		boolean hasInvert = false;
		boolean hasSharpen = false;
		boolean hasEdges = false;
		for (int i = 0; i < filters.size(); i++) {
			PixelsFilter filter = filters.get(i);
			hasInvert |= filter.operation == ImagePixelsOperation.Invert;
			hasSharpen |= filter.operation == ImagePixelsOperation.Sharpen;
			hasEdges |= filter.operation == ImagePixelsOperation.Edges;

			String key = filter.getGUI_Name();
			// Filters without a slider, such as Invert, Sharpen and Edges, yield a SliderSet of
			// nulls, so setValues does nothing for them.
			BasicFiltersPanel.SliderSet sliderSet = getSliderSet(key);
			int slVal = filterToSliderValue(filter.value, filter);
			sliderSet.setValues(true, slVal, null, filter.getDisplayNumber(filter.value));
		}

		// Runs after the per-filter loop, so its enabled states, names and mask values override
		// those just set for the min, max, smoothing and gamma sliders.
		adjustSlidersForMask();

		// Filter checkboxes are active only away from the overlay and not while the region mask is
		// edited on the mask channel; when inactive they are also shown unchecked.
		boolean showCboxes = !isOverlay && (!controller.imageFilters.useRegionMask || !controller.editingRegionMask || !filters.isRegionMaskChannel);
		invertCheckbox.setSelected(showCboxes && hasInvert);
		invertCheckbox.setEnabled(showCboxes);
		sharpenCheckBox.setSelected(showCboxes && hasSharpen);
		sharpenCheckBox.setEnabled(showCboxes);
		edgesCheckbox.setSelected(showCboxes && hasEdges);
		edgesCheckbox.setEnabled(showCboxes);

		// Remove Background is offered only for additive blending overlays, and Find Best
		// Threshold only once Remove Background is on.
		boolean canUseRegion = controller.imageFilters.overlayType == ImageOverlayType.AdditiveBlending;
		useRegionMaskCheckbox.setEnabled(canUseRegion);
		useRegionMaskCheckbox.setSelected(controller.imageFilters.useRegionMask);
		findBestThresholdCheckBox.setEnabled(canUseRegion && controller.imageFilters.useRegionMask);
		findBestThresholdCheckBox.setSelected(controller.imageFilters.findBestMaskThreshold);
		isAdjusting = false;
		tool.repaint();
	}

	/**
	 * Chooses which of the min, max, smoothing and gamma sliders are active and what they show.
	 * Outside mask editing on a normal channel all four drive filters, and the max slider only
	 * works there. Mask editing on the overlay turns gamma into the minimum sub-region size. Mask
	 * editing with the mask threshold editable turns min and smoothing into the mask threshold and
	 * smoothing.
	 */
	private void adjustSlidersForMask() {
		boolean isOverlay = controller.isOverlaySelected();

		boolean isEditingMask = controller.imageFilters.useRegionMask && controller.editingRegionMask;
		ChannelFilters channelFilters = controller.getSelectedImageChannel();

		boolean canAdjustSubRegionSize = isEditingMask && isOverlay;
		boolean canAdjustMaskThreshold = isEditingMask && channelFilters.isRegionMaskChannel && !controller.imageFilters.findBestMaskThreshold;

		boolean canAdjustMinThreshold = canAdjustMaskThreshold || (!isOverlay && !isEditingMask);
		boolean canAdjustSmooth = canAdjustMinThreshold;
		boolean canAdjustMaxThreshold = !isEditingMask && !isOverlay;
		boolean canAdjustGamma = canAdjustSubRegionSize || canAdjustMaxThreshold;

		String minThresholdTip = ImagePixelsOperation.Threshold.getBasicFilterDescription(false);
		String gammaTip = ImagePixelsOperation.GammaCorrection.getBasicFilterDescription(false);
		String smoothTip = ImagePixelsOperation.Smooth.getBasicFilterDescription(false);

		String gammaName = ImagePixelsOperation.GammaCorrection.getGUI_Name(false);
		String smoothName = ImagePixelsOperation.Smooth.getGUI_Name(false);

		if (canAdjustMaskThreshold) {
			minThresholdTip = "Set the pixel threshold value for the region mask";
			smoothTip = "Set the smoothing value for the region mask";
			smoothName = "R. Smooth";
		}
		if (canAdjustSubRegionSize) {
			gammaTip = "Set the minimum size (number of pixels) of a sub region";
			gammaName = "Rgn Min";
		}

		String key = ImagePixelsOperation.Threshold.getGUI_Name(false);
		BasicFiltersPanel.SliderSet sliderSet = getSliderSet(key);
		float regionMaskThreshold = channelFilters.regionMaskThreshold;
		// Inverse of the Threshold mapping in the slider listener: the threshold is normalised
		// into 0..1 across the min/max region range, then scaled by 100 and 1000 to the raw slider
		// range. E.g. 0.4025 gives (0.3975 / 0.795) * 100 * 1000 = 50000. When the mask threshold
		// is not editable, -1 leaves the slider position unchanged, because setValues only moves
		// the slider for non-negative values.
		double sliderVal = canAdjustMaskThreshold ? (((regionMaskThreshold - minRegionThresholdForSlider) / (maxRegionThresholdForSlider - minRegionThresholdForSlider) * 100f) * 1000f) : -1.0f;
		String sliderValueString = canAdjustMaskThreshold ? PixelStats.decFormat.format(regionMaskThreshold) : null;
		sliderSet.setValues(canAdjustMinThreshold, (int) sliderVal, null, sliderValueString);
		sliderSet.setTooltips(minThresholdTip);

		// The max slider is only enabled or disabled, and its label gets its normal name back.
		key = ImagePixelsOperation.Threshold.getGUI_Name(true);
		sliderSet = getSliderSet(key);
		sliderSet.setValues(canAdjustMaxThreshold, -1, key, null);

		key = ImagePixelsOperation.Smooth.getGUI_Name(false);
		sliderSet = getSliderSet(key);
		// Reverses the step/5 smoothing mapping, e.g. smoothing 11 gives 11 / 20 * 100000 = 55000.
		// A smoothing of 0 yields 0, which moves the slider to its start.
		sliderVal = isEditingMask ? (channelFilters.regionMaskSmoothing / 20.0 * SLIDER_SCALE) : -1;
		sliderValueString = isEditingMask ? Integer.toString(channelFilters.regionMaskSmoothing) : null;
		sliderSet.setValues(canAdjustSmooth, (int) sliderVal, smoothName, sliderValueString);
		sliderSet.setTooltips(smoothTip);

		key = ImagePixelsOperation.GammaCorrection.getGUI_Name(false);
		sliderSet = getSliderSet(key);
		// Reverses the 2 * step mapping: a size of 74 gives 74 / 200 * 100000 = 37000.
		sliderVal = canAdjustSubRegionSize ? (controller.imageFilters.subRegionSizeThreshold / 200.0 * SLIDER_SCALE) : -1;
		sliderValueString = isEditingMask ? Integer.toString(controller.imageFilters.subRegionSizeThreshold) : null;
		sliderSet.setValues(canAdjustGamma, (int) sliderVal, gammaName, sliderValueString);
		sliderSet.setTooltips(gammaTip);
	}

	/**
	 * Builds a fresh holder on each call; an unknown key gives null fields, which the SliderSet
	 * methods skip.
	 */
	public SliderSet getSliderSet(String key) {
		BasicFiltersPanel.SliderSet set = new SliderSet();
		set.slider = sliders.get(key);
		set.label = sliderLabels.get(key);
		set.valueLabel = sliderValueFields.get(key);
		return set;
	}

	/**
	 * Groups a slider with its title and value labels so they are enabled, labelled and given tips
	 * together; any member may be null.
	 */
	public class SliderSet {
		public JSlider slider;
		public JLabel label;
		public JLabel valueLabel;

		/**
		 * A null title or value text keeps the current text, while the enabled state always
		 * applies to each member present.
		 */
		public void setValues(boolean enabled, int val, String l, String v) {
			if (slider != null) {
				// Only non-negative values move the slider. Callers pass -1 to change only the
				// enabled state and labels.
				if (val >= 0)
					slider.setValue(val);
				slider.setEnabled(enabled);
			}
			if (label != null) {
				if (l != null)
					label.setText(l);
				label.setEnabled(enabled);
			}
			if (valueLabel != null) {
				if (v != null)
					valueLabel.setText(v);
				valueLabel.setEnabled(enabled);
			}
		}

		public void setEnabled(boolean enabled) {
			if (slider != null)
				slider.setEnabled(enabled);
			if (label != null)
				label.setEnabled(enabled);
			if (valueLabel != null)
				valueLabel.setEnabled(enabled);
		}

		/**
		 * The value label keeps its tooltip; only the slider and title get the new text.
		 */
		public void setTooltips(String t) {
			if (slider != null)
				slider.setToolTipText(t);
			if (label != null)
				label.setToolTipText(t);
		}

	}
}
