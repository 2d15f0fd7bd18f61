/*
 * Builds the control strip along the top of the image browser window and keeps it in step with the
 * shared GUI state. The constructor builds every widget once; each widget either hands its event
 * to a shared action on the controller's action manager or changes a setting on the controller,
 * the browser or the static ML_GUI_Mgr flags and then asks them to refresh. After state changes
 * elsewhere, callers run adjust(), adjustImageDisplaySettings(), updateRowColumnLabels() and
 * updateChooseImageChannelsComboBox() to pull the current values back into the widgets. Several
 * widgets are kept in fields only so that these refresh methods can reach them later.
 */
package com.fensaza.plugins.gui.panels;

import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.IconMgr;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ImageBrowserController;
import com.fensaza.plugins.gui.ImageBrowserParameterController;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.ParameterComboBoxContainer;
import com.fensaza.plugins.gui.actions.ImageBrowserActionName;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.ImageOverlayType;
import com.fensaza.plugins.util.ImageBrowserOperation;
import com.fensaza.plugins.util.PluginGUIState;
import com.fensaza.plugins.util.PluginPrefs;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.VBox;
import com.treestar.lib.gui.XAxisComboBox;
import com.treestar.lib.gui.color.ColorMenu;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.swing.FJCheckBox;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.gui.text.FontManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/**
 * Horizontal panel holding the row and column paging controls on the left and three stacked rows
 * of view, display and sort controls on the right.
 */
public class ImageBrowserOperationsPanel extends JPanel  {
	/**
	 * Set in the constructor and never reassigned; the listeners below reach the window through
	 * this reference when they fire.
	 */
	public ImageBrowser2 browser;
	/**
	 * Taken from the browser so that this panel and the browser drive the same controller, which
	 * holds the paging indexes, display settings and shared actions.
	 */
	public ImageBrowserController controller;
	private XAxisComboBox sortParametersComboBox;
	private FJComboBox chooseImageChannelsComboBox;

	private FJCheckBox sortAscendingCheckBox, alignImagesCheckBox, autoScaleCheckBox, showMainChannelsViewCheckBox;
	private FJCheckBox randomCheckBox;
	private FJCheckBox showEventsCheckBox;

	private FJCheckBox showImageSetsCheckBox;
	private FJCheckBox showSubRegionsCheckBox, showRegionEdgesCheckBox, showRegionConnectionsCheckBox, showRegionCentroidsCheckBox;

	/**
	 * Public so that other classes can show or hide these groups; the region panel is also toggled
	 * by adjustImageDisplaySettings().
	 */
	public JPanel columnsPanel, regionOperationsPanel;
	private JLabel rowsLabel, columnsLabel, prevNextLabel;
	private JButton bdrcUploadDownloadButton, indexSortImportButton, snapshotImagesButton;
	private JRadioButton channelsViewX1Button, channelsViewX2Button;
	private JRadioButton channelsButton, tableButton;
	/**
	 * Used as the fixed width of the Rows, Columns and Prev/Next labels so that the three stacked
	 * button rows line up.
	 */
	private static final int buttonLabelWidth = 60;//+/- buttons + label width

	/**
	 * The filters combo box only exists after initComponents() has built it, so the combo refresh
	 * must come second; passing false selects the plugin's current filter set rather than keeping
	 * whatever is selected.
	 */
	public ImageBrowserOperationsPanel(ImageBrowser2 browser) {
		this.browser = browser;
		this.controller = browser.controller;
		initComponents();
		updateChooseImageChannelsComboBox(false);
	}

	/**
	 * The sort row is built last, after the views row, so snapshotImagesButton already exists when
	 * the Show Image Sets listener in the sort row changes its tooltip.
	 */
	private void initComponents() {
		setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS ));

		add(Box.createHorizontalStrut(20));
		add(makeRowColumnsPanel());

		JPanel viewsRadioPanel = makeViewsRadioFiltersAttachSnapButtonsPanel();
		JPanel eventsRandomImages = makeShowEventsCenterAutoFitCheckboxesPanel();
		JPanel sortRow = makeSortParametersRandomGatePanel();

		// The three rows are aligned individually before being stacked, and the stack is aligned
		// again so that they start at the same left edge.
		ML_GUI_Mgr.setAlignments(viewsRadioPanel, eventsRandomImages, sortRow);
		VBox vbox = new VBox(viewsRadioPanel, eventsRandomImages, sortRow);
		ML_GUI_Mgr.setAlignments(vbox);
		add(vbox);
	}

	/**
	 * The local sortAscendingCheckBox and randomCheckBox point to the same objects that the helper
	 * methods store in the fields, so adjust() later updates these exact boxes.
	 */
	private JPanel makeSortParametersRandomGatePanel() {
		FJCheckBox sortAscendingCheckBox = makeSortAscendingCheckBox();
		sortParametersComboBox = makeSortParametersComboBox();
		FJCheckBox randomCheckBox = makeRandomCheckBox();
		JButton closeAllGUIsButton = makeCloseAllGUIsButton();

		HBox hbox = new HBox(sortAscendingCheckBox, sortParametersComboBox, randomCheckBox);

		ML_GUI_Mgr.setAlignments(sortParametersComboBox, randomCheckBox, hbox);
		// Builds the region overlay checkboxes, which read controller.imageDisplaySettings, so
		// that object must already be set on the controller at this point.
		JPanel imageSettingsDisplayPanel = makeImageDisplaySettingsPanel();
		hbox.add(imageSettingsDisplayPanel);

		showImageSetsCheckBox = ML_GUI_Mgr.makeCheckbox("Show Image Sets", browser.isMultiSelectionMode, "Show the current Image Set and unlock to add images");
		// Toggling image sets flips multi-selection mode on the browser and then refreshes it in
		// order: panel visibility first, then the image file list, then layout and repaint, so
		// that the reloaded files are laid out in the panels that are now visible. The snapshot
		// tooltip changes to describe the shift/control behaviour that applies in this mode.
		showImageSetsCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				browser.isMultiSelectionMode = showImageSetsCheckBox.isSelected();
				snapshotImagesButton.setToolTipText(browser.isMultiSelectionMode ? "Take a snapshot of the image set and display in the layout editor (hold shift or control key to show plots with mouse over images instead)" : ImageBrowserActionName.SnapshotForLayoutEditor.getTooltip());
				browser.setImagePanelsVisibility();
				browser.updateImageFiles(true, true, true);
				browser.adjust();
				browser.repaint();
			}
		});

		// With a linked event-to-file mapping, image sets cannot be switched, so the box stays
		// disabled.
		boolean isLinkedMapping = controller.getPlugin().eventToFileMapping.linkedMapping != null;
		showImageSetsCheckBox.setEnabled(!isLinkedMapping);

		ML_GUI_Mgr.setAlignments(showImageSetsCheckBox);
		// Glue on both sides centres the image set checkbox between the sort controls and the
		// close button.
		hbox.add(Box.createHorizontalGlue());
		hbox.add(showImageSetsCheckBox);
		hbox.add(Box.createHorizontalGlue());
		hbox.add(closeAllGUIsButton);
		hbox.add(Box.createHorizontalStrut(5));
		return hbox;
	}

	private JPanel makeRowColumnsPanel() {
		columnsPanel = makeColumnsPanel();
		// The column controls are hidden while the channels view is shown and visible in the wall
		// view.
		columnsPanel.setVisible(!controller.cellViewPlugin.guiState.showChannelsView);
		JPanel rowsPanel = makeRowsPanel();
		JPanel prevNextPanel = makePrevNextPanel();

		ML_GUI_Mgr.setAlignments(columnsPanel, rowsPanel, prevNextPanel);
		// Rows come first, then columns, then paging.
		VBox vbox = new VBox(rowsPanel, columnsPanel, prevNextPanel);
		ML_GUI_Mgr.setAlignments(vbox);
		return vbox;
	}

	private JPanel makeViewsRadioFiltersAttachSnapButtonsPanel() {
		JRadioButton[] viewsButtons = makeChannelsWallViewRadioButtons();
		JButton imageFiltersButton = makeImageFiltersButton();
		JButton attachToGraphWindowButton = makeAttachToGraphWindowButton();
		JButton saveButton = makeSaveImageButton();

		// The two struts keep the view radio buttons apart from the tool buttons and leave a small
		// gap at the right edge.
		HBox hbox = new HBox(viewsButtons[0], viewsButtons[1], Box.createHorizontalStrut(40), imageFiltersButton, attachToGraphWindowButton, saveButton, Box.createHorizontalStrut(5));

		// The download button is added only for this image source; otherwise
		// bdrcUploadDownloadButton stays null.
		if (controller.cellViewPlugin.isBDRCImages) {
			bdrcUploadDownloadButton = makeDownloadButton();
			ML_GUI_Mgr.setAlignments(bdrcUploadDownloadButton);

			hbox.add(Box.createHorizontalStrut(10));
			hbox.add(bdrcUploadDownloadButton);
		}
		// The index sort button needs both conditions; when either fails, indexSortImportButton
		// stays null.
		if (controller.popNode.isSampleNode() && controller.cellViewPlugin.hasIndexSortInfo()) { //sample node with index sort info
			indexSortImportButton = makeIndexSortButton();
			ML_GUI_Mgr.setAlignments(indexSortImportButton);

			hbox.add(Box.createHorizontalStrut(10));
			hbox.add(indexSortImportButton);
		}

		FJComboBox chooseFiltersCombo = makeImageFiltersComboBox();
		JLabel filtersLabel = new JLabel("Filters Sets");
		filtersLabel.setOpaque(false);
		filtersLabel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		filtersLabel.setToolTipText("The current set of filters and colors for each channel");
		filtersLabel.setFont(ML_GUI_Mgr.textFont);
		HBox filtersComboBox = new HBox(filtersLabel, chooseFiltersCombo);
		ML_GUI_Mgr.setAlignments(filtersComboBox);
		hbox.add(Box.createHorizontalStrut(10));
		hbox.add(filtersComboBox);

		hbox.add(Box.createHorizontalGlue());
		// The ML button is always created and aligned but is added only when the static showMLTool
		// flag is set at build time, so changing the flag later does not add it.
		JButton mlDialogButton = makeMLDialogButton();
		ML_GUI_Mgr.setAlignments(mlDialogButton);
		if (ML_GUI_Mgr.showMLTool) {
			hbox.add(mlDialogButton);
			hbox.add(Box.createHorizontalStrut(5));
		}
		// The help button stays at the far right, after the glue that pushes it and the ML button
		// away from the filters combo box.
		JButton helpButton = makeBrowserHelpButton();
		ML_GUI_Mgr.setAlignments(helpButton);
		hbox.add(helpButton);

		hbox.add(Box.createHorizontalStrut(5));
		return hbox;
	}

	private JPanel makeShowEventsCenterAutoFitCheckboxesPanel() {
		showEventsCheckBox = makeShowEventsCheckBox();
		// These two boxes are kept in fields because adjust() re-syncs them from the static
		// ML_GUI_Mgr flags they start from.
		alignImagesCheckBox = ML_GUI_Mgr.makeCheckbox("Center Images", ML_GUI_Mgr.alignImagesPanelRows, ImageBrowserActionName.CenterImagesInWall.getTooltip());
		alignImagesCheckBox.addActionListener(controller.actionMgr.centerImagesInWallAction);
		autoScaleCheckBox = ML_GUI_Mgr.makeCheckbox("AutoFit Image", ML_GUI_Mgr.autoScaleSingleImageViewPanel, ImageBrowserActionName.AutoFitHighResImage.getTooltip());
		autoScaleCheckBox.addActionListener(controller.actionMgr.autoFitHighResImageAction);
		HBox hbox = new HBox(showEventsCheckBox, alignImagesCheckBox, autoScaleCheckBox);
		FJCheckBox showMainChannelsCheckBox = makeShowMainChannelsViewCheckBox();
		JPanel channelsViewSizePanel = makeChannelsSizeRadioButtonsPanel();

		ML_GUI_Mgr.setAlignments(showMainChannelsCheckBox);
		hbox.add(Box.createHorizontalStrut(10));
		hbox.add(showMainChannelsCheckBox);
		hbox.add(Box.createHorizontalStrut(10));
		hbox.add(channelsViewSizePanel);
		return hbox;
	}

	/**
	 * Plus and minus change the column count by 1, or by 2 when shift is held; the label between
	 * them gets a tooltip with the current count from updateRowColumnLabels().
	 */
	private JPanel makeColumnsPanel() {
		JButton plus = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getPlusIcon(), "Increase the number of columns displayed (hold shift key for two columns at a time)");
		plus.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Shift is read from the event modifiers as a bit test, for example a shift-click
				// gives a nonzero SHIFT_MASK bit and so a step of 2.
				boolean extra = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
				controller.incrementNumColumns(extra ? 2 : 1);
			}
		});
		columnsLabel = ML_GUI_Mgr.makeLabel("Columns", "Change the number of columns displayed");
		SwingUtil.setSizes(new Dimension(buttonLabelWidth, ML_GUI_Mgr.buttonSize), columnsLabel);
		columnsLabel.setHorizontalAlignment(SwingConstants.CENTER);
		JButton minus = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getMinusIcon(), "Decrease the number of columns displayed (hold shift key for two columns at a time)");
		minus.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean extra = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
				controller.decrementNumColumns(extra ? 2 : 1);
			}
		});
		return new HBox(plus, columnsLabel, minus);
	}

	/**
	 * Same layout as the columns panel, but a shift-click changes the row count by 5 instead of 2.
	 */
	private JPanel makeRowsPanel() {
		JButton plus = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getPlusIcon(), "Increase the number of rows displayed (hold shift key for five rows at a time)");
		plus.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean extra = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
				controller.incrementNumRows(extra ? 5 : 1);
			}
		});
		rowsLabel = ML_GUI_Mgr.makeLabel("Rows", "Change the number of rows displayed");
		SwingUtil.setSizes(new Dimension(buttonLabelWidth, ML_GUI_Mgr.buttonSize), rowsLabel);
		rowsLabel.setHorizontalAlignment(SwingConstants.CENTER);
		JButton minus = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getMinusIcon(), "Decrease the number of rows displayed (hold shift key for five rows at a time)");
		minus.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean extra = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
				controller.decrementNumRows(extra ? 5 : 1);
			}
		});
		return new HBox(plus, rowsLabel, minus);
	}

	/**
	 * Prev is placed before the label and next after it, so the row reads backward to forward;
	 * home resets the whole wall through the browser.
	 */
	private JPanel makePrevNextPanel() {
		JButton next = makeNextImagesButton();
		JButton prev = makePrevImagesButton();
		prevNextLabel = ML_GUI_Mgr.makeLabel("Prev/Next", "Display the previous or next page of images");
		SwingUtil.setSizes(new Dimension(buttonLabelWidth, ML_GUI_Mgr.buttonSize), prevNextLabel);
		prevNextLabel.setHorizontalAlignment(SwingConstants.CENTER);
		JButton homeButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getHomeIcon(), "Reset image wall");
		homeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				browser.setImageWallToHome();
			}
		});
		// The 3-pixel strut separates the home button from the paging arrows.
		return new HBox(prev, prevNextLabel, next, Box.createHorizontalStrut(3), homeButton);
	}

	private JButton makeSaveImageButton() {
		// Stored in a field so that the Show Image Sets listener can swap its tooltip between the
		// single-image and image-set descriptions.
		snapshotImagesButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getSnapshotIcon(), ImageBrowserActionName.SnapshotForLayoutEditor.getTooltip());
		snapshotImagesButton.addActionListener(controller.actionMgr.snapshotForLayoutEditorAction);		
		return snapshotImagesButton;
	}

	/**
	 * A plain click closes every open image viewer. A shift-click first calls
	 * PluginPrefs.setPrivatePrefs(browser) and closes only if that call returns true, so a false
	 * return leaves all windows open.
	 */
	private JButton makeCloseAllGUIsButton() {
		JButton closeAllButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getCloseAllIcon(), "Close all the open image viewer windows");
		closeAllButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean setPrefs = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
				boolean doClose = true;
				if (setPrefs) {
					doClose = PluginPrefs.setPrivatePrefs(browser);
				}
				if (doClose) {
					ML_GUI_Mgr.getInstance(getWorkspace()).closeAllGUIs();
				}
			}
		});
		return closeAllButton;
	}

	private JButton makeAttachToGraphWindowButton() {
		JButton plotButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getPlotIcon(), ImageBrowserActionName.OpenPlotWithMouseOver.getTooltip());
		plotButton.addActionListener(controller.actionMgr.openPlotWithMouseOverAction);
		return plotButton;
	}

	/**
	 * Starts from the saved showRandom state; adjust() later disables it for well events and uses
	 * it to disable the sort controls.
	 */
	private FJCheckBox makeRandomCheckBox() {
		randomCheckBox = ML_GUI_Mgr.makeCheckbox("Random images", controller.cellViewPlugin.guiState.showRandom, ImageBrowserActionName.ShowRandomImages.getTooltip());
		randomCheckBox.addActionListener(controller.actionMgr.showRandomImagesAction);
		return randomCheckBox;
	}

	private FJCheckBox makeShowEventsCheckBox() {
		FJCheckBox showEventsCheckBox = ML_GUI_Mgr.makeCheckbox("Show Event Numbers", ML_GUI_Mgr.showEventNums, ImageBrowserActionName.ShowEventNumbers.getTooltip());
		showEventsCheckBox.addActionListener(controller.actionMgr.showEventNumbersAction);
		return showEventsCheckBox;
	}

	private FJCheckBox makeSortAscendingCheckBox() {
		sortAscendingCheckBox = ML_GUI_Mgr.makeCheckbox("Sort Ascending", controller.cellViewPlugin.guiState.sortAscending, ImageBrowserActionName.SortAscending.getTooltip());
		sortAscendingCheckBox.addActionListener(controller.actionMgr.sortAscendingAction);
		return sortAscendingCheckBox;
	}

	private FJCheckBox makeShowMainChannelsViewCheckBox() {
		showMainChannelsViewCheckBox = ML_GUI_Mgr.makeCheckbox("Show Main Image Channels", ML_GUI_Mgr.showMainChannelsView, ImageBrowserActionName.ShowHighResChannels.getTooltip());
		showMainChannelsViewCheckBox.addActionListener(controller.actionMgr.showHighResChannelsAction);
		return showMainChannelsViewCheckBox;
	}

	/**
	 * The two size buttons share a ButtonGroup, so only one can be selected. Each writes the
	 * static mainChannelsViewScale and pushes the change through ML_GUI_Mgr.updateSettings, so
	 * every window that reads that scale is affected, not just this one.
	 */
	private JPanel makeChannelsSizeRadioButtonsPanel() {
		channelsViewX2Button = ML_GUI_Mgr.makeRadioButton("x 2", "Show channel images twice the size", ML_GUI_Mgr.showMainChannelsView, ML_GUI_Mgr.mainChannelsViewScale == 2);
		channelsViewX2Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ML_GUI_Mgr.mainChannelsViewScale = 2;
				ML_GUI_Mgr.getInstance(getWorkspace()).updateSettings(getMLMgr(), true);
			}
		});
		channelsViewX1Button = ML_GUI_Mgr.makeRadioButton("x 1", "Show channel images in actual size", ML_GUI_Mgr.showMainChannelsView, ML_GUI_Mgr.mainChannelsViewScale == 1);
		channelsViewX1Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ML_GUI_Mgr.mainChannelsViewScale = 1;
				ML_GUI_Mgr.getInstance(getWorkspace()).updateSettings(getMLMgr(), true);
			}
		});
		ButtonGroup group = new ButtonGroup();
		group.add(channelsViewX2Button);
		group.add(channelsViewX1Button);
		ML_GUI_Mgr.setAlignments(channelsViewX2Button,channelsViewX1Button);
		return new HBox(channelsViewX2Button,channelsViewX1Button);
	}

	/**
	 * Pass setComboBox as true when the sort comes from outside this panel, so the combo box shows
	 * the new parameter before the browser re-sorts; the combo's own selection calls pass false
	 * because it already shows the choice.
	 */
	public void sortByParameter(String pName, boolean setComboBox) {
		if (setComboBox) {
			sortParametersComboBox.setSelectedItem(pName);
			sortParametersComboBox.repaint();
		}
		browser.sortByParameter(pName);
	}

	/**
	 * Both radio buttons fire the same action, which works out the chosen view on its own; the
	 * ButtonGroup keeps exactly one selected. The array returns them in the order channels then
	 * wall, which is how the caller lays them out.
	 */
	private JRadioButton[] makeChannelsWallViewRadioButtons() {
		channelsButton = ML_GUI_Mgr.makeRadioButton("Channels View", null, true, getGUIState().showChannelsView);
		channelsButton.addActionListener(controller.actionMgr.showImageWallChannelsAction);
		tableButton = ML_GUI_Mgr.makeRadioButton("Wall View", null, true, !getGUIState().showChannelsView);
		tableButton.addActionListener(controller.actionMgr.showImageWallChannelsAction);
		ButtonGroup group = new ButtonGroup();
		group.add(channelsButton);
		group.add(tableButton);
		JRadioButton[] result = new JRadioButton[2];
		result[0] = channelsButton;
		result[1] = tableButton;

		ML_GUI_Mgr.setAlignments(channelsButton, tableButton);
		return result;
	}

	private JButton makeMLDialogButton() {
		JButton doTrainingButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getMLPredictingIcon(), ImageBrowserActionName.OpenMLTool.getTooltip());
		doTrainingButton.addActionListener(controller.actionMgr.openMLToolAction);
		return doTrainingButton;
	}

	private JButton makeImageFiltersButton() {
		JButton imgFiltersButtons = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getFiltersIcon(), ImageBrowserActionName.OpenImageFilterTool.getTooltip());
		imgFiltersButtons.addActionListener(controller.actionMgr.openImageFilterToolAction);
		return imgFiltersButtons;
	}

	/**
	 * Scrolls the image panel back to its top-left corner before paging, so the new page is viewed
	 * from its start; a shift-click advances three pages instead of one.
	 */
	private JButton makeNextImagesButton() {
		JButton next = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getNextPageIcon(),"Next page of images");
		next.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The viewport's current rectangle keeps its size but is moved to (0, 0), so
				// scrollRectToVisible scrolls the panel to its origin.
				Rectangle view = browser.imagesPanelScrollPane.getViewport().getViewRect();
				view.setLocation(0, 0);
				browser.imagesPanel.scrollRectToVisible(view);
				boolean extra = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
				controller.nextImages(extra ? 3 : 1);
			}
		});
		return next;
	}

	/**
	 * Mirrors the next button: reset the scroll to the origin, then step back one page, or three
	 * with shift.
	 */
	private JButton makePrevImagesButton() {
		JButton prev = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getPrevPageIcon(), "Previous page of images");
		prev.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Rectangle view = browser.imagesPanelScrollPane.getViewport().getViewRect();
				view.setLocation(0, 0);
				browser.imagesPanel.scrollRectToVisible(view);
				boolean extra = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
				controller.prevImages(extra ? 3 : 1);
			}
		});
		return prev;
	}

	/**
	 * Starts empty; updateChooseImageChannelsComboBox() fills it with the saved filter set names.
	 */
	private FJComboBox makeImageFiltersComboBox() {
		Dimension dim = new Dimension(210, 30);
		String[] names = new String[0];
		chooseImageChannelsComboBox = new FJComboBox(names, dim);
		chooseImageChannelsComboBox.setFont(ML_GUI_Mgr.textFont);
		chooseImageChannelsComboBox.setOpaque(false);
		chooseImageChannelsComboBox.setToolTipText("Choose a new set of filters to use");
		chooseImageChannelsComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The image channels key is read from the mapping before the selected set is made
				// current, and that same key is then passed to applyFilters.
				String selected = (String) chooseImageChannelsComboBox.getSelectedItem();
				String key = controller.cellViewPlugin.eventToFileMapping.getImageChannelsKey();
				getMLMgr().setCurrentImageFilters(selected, controller.cellViewPlugin.eventToFileMapping);
				getMLMgr().applyFilters(key);
			}
		});
		chooseImageChannelsComboBox.setFocusable(false);
		return chooseImageChannelsComboBox;
	}

	/**
	 * Rebuilds the filter set list from the saved names and selects one. With keepSelection true,
	 * the name that was selected before the rebuild is kept; with false, the plugin's current
	 * filter set name is used. Any name that is not in the new list falls back to
	 * ImageFilters.DEFAULT, for example a kept selection "Old" that is no longer saved. Selection
	 * is set with a quiet call, and the second argument is false.
	 */
	public void updateChooseImageChannelsComboBox(boolean keepSelection) {
		List<String> names = getMLMgr().getSavedImageFiltersNames(controller.cellViewPlugin);
		String filtersName = "";
		if (keepSelection) {
			// The selection must be read before removeAllItemsQuietly below clears the list, or it
			// would be lost.
			filtersName = (String) chooseImageChannelsComboBox.getSelectedItem();
		}
		// A combo box with nothing selected returns null, which becomes "Default" here before the
		// list check below.
		filtersName = (filtersName == null) ? "Default" : filtersName;

		chooseImageChannelsComboBox.removeAllItemsQuietly();
		for (String name : names) {
			chooseImageChannelsComboBox.addItemQuietly(name);
		}
		if (!keepSelection) {
			// If no current filter set is found, the earlier value is kept and the membership
			// check below decides the name.
			ImageFilters filters = getMLMgr().getCurrentImageFilters(controller.cellViewPlugin);
			filtersName = (filters == null) ? filtersName : filters.name;
		}
		if (!names.contains(filtersName)) {
			filtersName = ImageFilters.DEFAULT;
		}
		chooseImageChannelsComboBox.setSelectedItemQuietly(filtersName,false);
	}

	/**
	 * The parameter list comes from a parameter controller built on the browser's population node,
	 * so the choices are that node's parameters.
	 */
	private XAxisComboBox makeSortParametersComboBox() {
		ImageBrowserParameterController ctlr = new ImageBrowserParameterController(browser.getPopNode(), browser.controller);
		ParameterComboBoxContainer container = new ParameterComboBoxContainer(ctlr);
		sortParametersComboBox = new XAxisComboBox(FontManager.getRelativeFont(0), container);
		Dimension comboDim = new Dimension(220, 22);
		GuiFactory.setSizes(sortParametersComboBox, comboDim);
		// The minimum width is set after the fixed size so that the layout can shrink the box down
		// to 20 pixels when space is short.
		SwingUtil.setMinimumWidth(20, sortParametersComboBox);
		// An empty saved sort parameter means no sort has been chosen yet, and the box shows
		// "Event #".
		if (controller.cellViewPlugin.guiState.sortParameter.isEmpty()) {
			sortParametersComboBox.setSelectedItem("Event #");
		} else {
			sortParametersComboBox.setSelectedItem(controller.cellViewPlugin.guiState.sortParameter);
		}
		return sortParametersComboBox;
	}

	//BDRC specific
	private JButton makeDownloadButton() {
		JButton uploaderButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getBDRCDownloadIcon(), "Download all images for this population to your local cache");
		uploaderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.doDownloadAll();
			}
		});
		return uploaderButton;
	}

	private JButton makeIndexSortButton() {
		Icon icon = IconMgr.iconMgr.getIndexSortIcon();
		JButton iSortButton = ML_GUI_Mgr.makeButton(icon, ImageBrowserActionName.OpenIndexSortBrowser.getTooltip());
		iSortButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				browser.openIndexSortBrowser();
			}
		});
		return iSortButton;
	}

	/**
	 * Wires the shared make-image-files-gate action to a text button rather than an icon.
	 */
	private JButton makeImageFilesGateButton() {
		JButton imagesGateButton = ML_GUI_Mgr.makeButton("Make Image Files Gate", ImageBrowserActionName.MakeImageFilesGate.getTooltip());
		imagesGateButton.addActionListener(controller.actionMgr.makeImageFilesGateAction);
		return imagesGateButton;
	}

	/**
	 * The help file is resolved inside the plugin folder, and the call is also given a web
	 * address.
	 */
	private JButton makeBrowserHelpButton() {
		JButton doHelpButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getHelpIcon(), "Show instructions on how to use the CellView Lens Images Browser window");
		doHelpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File helpFile = getMLMgr().scriptFileMgr.getHelpImagesBrowserFile(getMLMgr().pluginFolder);
				ML_GUI_Mgr.showWebFile(helpFile, "https://docs.example/cellview-lens/");
			}
		});
		return doHelpButton;
	}

	/**
	 * Adds a right-click colour chooser to one region overlay checkbox. The popup shows a blank
	 * item painted in that overlay's current colour; choosing it opens the shared ColorMenu, and a
	 * picked colour is written into the matching field of controller.imageDisplaySettings and
	 * announced with a property change so the images redraw.
	 */
	private void addCheckboxMouseListener(final FJCheckBox checkbox) {
		MouseListener listener = new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {}

			// Called from both mousePressed and mouseReleased because Swing reports
			// isPopupTrigger() on press on some platforms and on release on others; checking both
			// makes right-click work everywhere.
			protected void handleMouseClick(final MouseEvent event) {
				if (event.isPopupTrigger()) {
					// No menu is shown while the overlay for this checkbox is switched off.
					if (checkbox == showRegionEdgesCheckBox && !controller.imageDisplaySettings.drawSubRegionEdges) return;
					if (checkbox == showRegionConnectionsCheckBox && !controller.imageDisplaySettings.drawSubRegionConnections) return;
					if (checkbox == showRegionCentroidsCheckBox && !controller.imageDisplaySettings.drawSubRegionCentroids) return;

					final JPopupMenu menu = new JPopupMenu();
					// The single space gives the item some size so its colour background can be
					// seen.
					final JMenuItem item = new JMenuItem(" ");//create blank menu to show color
					// Black is only a default: each of the three checkboxes that get this listener
					// replaces it with its stored colour.
					Color color = Color.black;
					if (checkbox == showRegionEdgesCheckBox) color = controller.imageDisplaySettings.edgesColor;
					else if (checkbox == showRegionConnectionsCheckBox) color = controller.imageDisplaySettings.connectionsColor;
					else if (checkbox == showRegionCentroidsCheckBox) color = controller.imageDisplaySettings.centroidColor;
					item.setForeground(color);
					item.setBackground(color);
					menu.setBackground(color);
					final Color chooserColor = color;
					item.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							final ColorMenu cm = ColorMenu.getInstance();
							ColorMenu.ColorMenuListener menuListener = new ColorMenu.ColorMenuListener() {
								@Override
								public void colorSelected() {
									Color newColor = cm.getColor();
									// A null colour from the menu leaves the setting unchanged and
									// fires no change event.
									if (newColor == null) return;
									if (checkbox == showRegionEdgesCheckBox) controller.imageDisplaySettings.edgesColor = newColor;
									else if (checkbox == showRegionConnectionsCheckBox) controller.imageDisplaySettings.connectionsColor = newColor;
									else if (checkbox == showRegionCentroidsCheckBox) controller.imageDisplaySettings.centroidColor = newColor;
									// The old and new values false and true differ, which ensures
									// the change event is actually sent.
									controller.firePropertyChange(ImageBrowserOperation.ToggleImageDisplaySettings,false,true);
								}
							};
							cm.setOwner(menuListener);
							// The chooser opens on the colour that was current when the popup was
							// built.
							cm.setColor(chooserColor);
							cm.setUseNoFill(false);
							Point location = cm.getSelectedLocation();
							// The menu is placed at the clicked component, offset by the negated
							// selected-cell location, so the currently selected colour appears at
							// that point.
							cm.show(event.getComponent(), -location.x, -location.y);
						}
					});
					menu.add(item);
					// Shown at the mouse position relative to the checkbox that was clicked.
					menu.show((Component)event.getSource(), event.getX(), event.getY());
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				handleMouseClick(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				handleMouseClick(e);
			}

			@Override
			public void mouseEntered(MouseEvent e) {}

			@Override
			public void mouseExited(MouseEvent e) {}
		};
		checkbox.addMouseListener(listener);
	}

	//must call after initializing imageSettings
	private JPanel makeImageDisplaySettingsPanel() {
		// The smaller 10-point font sets the four region checkboxes apart from the main controls.
		Font font = new Font("SansSerif", Font.PLAIN, 10);
		// Only the Edges, Connections and Centroids boxes get the colour popup; the Regions box
		// toggles region drawing only.
		showSubRegionsCheckBox = ML_GUI_Mgr.makeCheckbox("Regions", controller.imageDisplaySettings.drawSubRegions, ImageBrowserActionName.ShowSubRegions.getTooltip());
		showSubRegionsCheckBox.addActionListener(controller.actionMgr.showSubRegionsAction);
		showSubRegionsCheckBox.setFont(font);
		showSubRegionsCheckBox.setAlignmentY(0.5f);

		showRegionEdgesCheckBox = ML_GUI_Mgr.makeCheckbox("Edges", controller.imageDisplaySettings.drawSubRegionEdges, ImageBrowserActionName.ShowRegionEdges.getTooltip());
		showRegionEdgesCheckBox.addActionListener(controller.actionMgr.showRegionEdgesAction);
		showRegionEdgesCheckBox.setFont(font);
		showRegionEdgesCheckBox.setAlignmentY(0.5f);
		addCheckboxMouseListener(showRegionEdgesCheckBox);

		showRegionConnectionsCheckBox = ML_GUI_Mgr.makeCheckbox("Connections", controller.imageDisplaySettings.drawSubRegionConnections, ImageBrowserActionName.ShowRegionConnections.getTooltip());
		showRegionConnectionsCheckBox.addActionListener(controller.actionMgr.showRegionConnectionsAction);
		showRegionConnectionsCheckBox.setFont(font);
		showRegionConnectionsCheckBox.setAlignmentY(0.5f);
		addCheckboxMouseListener(showRegionConnectionsCheckBox);

		showRegionCentroidsCheckBox = ML_GUI_Mgr.makeCheckbox("Centroids", controller.imageDisplaySettings.drawSubRegionCentroids, ImageBrowserActionName.ShowRegionCentroids.getTooltip());
		showRegionCentroidsCheckBox.addActionListener(controller.actionMgr.showRegionCentroidsAction);
		showRegionCentroidsCheckBox.setFont(font);
		showRegionCentroidsCheckBox.setAlignmentY(0.5f);
		addCheckboxMouseListener(showRegionCentroidsCheckBox);

		// Kept in a field because adjustImageDisplaySettings() shows or hides this whole group.
		regionOperationsPanel = new HBox(showSubRegionsCheckBox, showRegionEdgesCheckBox, showRegionConnectionsCheckBox, showRegionCentroidsCheckBox, Box.createHorizontalGlue());
		ML_GUI_Mgr.setAlignments(regionOperationsPanel);
		regionOperationsPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		return regionOperationsPanel;
	}

	/**
	 * Re-syncs every widget from the shared state after an action changes it. Random mode or well
	 * events disable the sort controls, well events also disable the random box, and
	 * multi-selection mode disables autofit and the main channels controls. The size radios are
	 * enabled only while the main channels view is shown outside multi-selection mode.
	 */
	public void adjust() {//maintain correct button state
		channelsButton.setSelected(getGUIState().showChannelsView);
		tableButton.setSelected(!getGUIState().showChannelsView);
		boolean isRandom = controller.cellViewPlugin.guiState.showRandom;
		randomCheckBox.setSelected(isRandom);
		sortAscendingCheckBox.setSelected(controller.cellViewPlugin.guiState.sortAscending);
		// Computed once, since both the random box and the sort controls depend on it.
		boolean isWellEvents = controller.useWellEvents();
		randomCheckBox.setEnabled(!isWellEvents);
		sortAscendingCheckBox.setEnabled(!isRandom && !isWellEvents);
		sortParametersComboBox.setEnabled(!isRandom && !isWellEvents);
		showEventsCheckBox.setSelected(ML_GUI_Mgr.showEventNums);
		alignImagesCheckBox.setSelected(!ML_GUI_Mgr.alignImagesPanelRows);
		autoScaleCheckBox.setSelected(ML_GUI_Mgr.autoScaleSingleImageViewPanel);
		autoScaleCheckBox.setEnabled(!browser.isMultiSelectionMode);
		showMainChannelsViewCheckBox.setSelected(ML_GUI_Mgr.showMainChannelsView);
		showMainChannelsViewCheckBox.setEnabled(!browser.isMultiSelectionMode);
		channelsViewX1Button.setEnabled(ML_GUI_Mgr.showMainChannelsView && !browser.isMultiSelectionMode);
		channelsViewX1Button.setSelected(ML_GUI_Mgr.mainChannelsViewScale == 1);
		channelsViewX2Button.setEnabled(ML_GUI_Mgr.showMainChannelsView && !browser.isMultiSelectionMode);
		channelsViewX2Button.setSelected(ML_GUI_Mgr.mainChannelsViewScale == 2);
		adjustImageDisplaySettings();
	}

	/**
	 * Region controls make sense only for region-mask filters with additive blending while the
	 * last channel, the overlay, is selected; for example, with four filter entries,
	 * selectedChannel must be 3.
	 */
	public void adjustImageDisplaySettings() {
		boolean hasSubRegions = browser.imageFilters.useRegionMask && browser.imageFilters.overlayType == ImageOverlayType.AdditiveBlending;
		boolean isOverlayChannel = browser.imageFilters.selectedChannel == browser.imageFilters.size()-1; //overlay
		regionOperationsPanel.setVisible(hasSubRegions && isOverlayChannel);
	}

	/**
	 * Rows and columns show their counts only in tooltips. The paging tooltip turns the first and
	 * last image indexes into event numbers, using index-sort numbering when the plugin has index
	 * sort data, for example "Image 12 - 36 of 500".
	 */
	public void updateRowColumnLabels(int numImages) {
		rowsLabel.setToolTipText(Integer.toString(getGUIState().numImageRows) + " rows");
		columnsLabel.setToolTipText(Integer.toString(getGUIState().numImageColumns) + " columns");
		int ct = controller.getEventCount();
		int start = controller.cellViewPlugin.getEventNumberAtIndex(controller.firstImageIndex, controller.cellViewPlugin.hasIndexSortInfo());
		int last = controller.cellViewPlugin.getEventNumberAtIndex(controller.lastImageIndex, controller.cellViewPlugin.hasIndexSortInfo());
		String msg = "Image "+start+" - "+last+" of "+ct;
		prevNextLabel.setToolTipText(msg);
	}

	/**
	 * These accessors all go through the controller, so they reflect whatever the controller holds
	 * when they are called.
	 */
	public ML_Mgr getMLMgr() {
		return controller.getMLMgr();
	}
	
	public Workspace getWorkspace() {
		return controller.getWorkspace();
	}
	
	public PluginGUIState	getGUIState() {
		return controller.cellViewPlugin.guiState;
	}

}
