/*
 * Implements a Swing window for editing the per-channel filter sets that a plugin applies to its
 * images. The window has a channel-image column on the left and, on the right, channel rows, a
 * filter-set chooser, overlay-type radios and two sliders. Every user action goes to the
 * controller, and the window listens on the controller's property-change support. propertyChange
 * then dispatches on the ImageFilterToolOperation that was fired and refreshes the matching
 * controls. adjust() copies model state back into the controls under the isAdjusting flag, so
 * slider listeners triggered by that copy do not record undo states. The channel rows, and every
 * list that mirrors them, are indexed by overlay position, and the last row is the overlay itself.
 */
package com.fensaza.plugins.gui;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.actions.ImageFilterToolActionMgr;
import com.fensaza.plugins.gui.actions.ImageFilterToolActionName;
import com.fensaza.plugins.gui.panels.AdvancedFiltersPanel;
import com.fensaza.plugins.gui.panels.BasicFiltersPanel;
import com.fensaza.plugins.gui.panels.ImageChannelsPanel;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.ImageOverlayType;
import com.fensaza.plugins.model.PixelsFilter;
import com.fensaza.plugins.util.ImageFilterToolOperation;
import com.fensaza.plugins.util.ImagePixelsOperation;
import com.fensaza.plugins.util.PixelStats;
import com.fensaza.plugins.util.PluginUtility;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.VBox;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.swing.FJCheckBox;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.gui.text.FJTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as both the frame and the only PropertyChangeListener it registers on the controller, so
 * every model change it reacts to arrives through propertyChange.
 */
public class ImageFilterTool extends JFrame implements PropertyChangeListener
{
	/**
	 * Created first in the constructor and holds all model state read here, such as imageFilters,
	 * selectedChannel, displayChannel and fileWithEvent; its actionMgr is assigned right after
	 * creation because the menu bar and several buttons take their listeners from it.
	 */
	public ImageFilterToolController controller;
    protected JSlider slider;
    protected JSlider opacitySlider;
	protected JLabel sliderLabel;
	protected JLabel opacitySliderLabel;
    protected ImageChannelsPanel imagePanel;
	protected FJComboBox chooseImageChannelsComboBox; 
	protected FJCheckBox textColorCheckBox;
	protected FJCheckBox useMouseOverScaleCheckBox;
	/**
	 * Assigned by makeDeleteFilterButton; adjust() shows it only in the advanced view and enables
	 * it only for a selected filter that is not one of the basic ones.
	 */
	protected JButton deleteButton;
	protected JRadioButton basicFiltersViewButton, advancedFiltersViewButton;
	protected JPanel leftPanel;
	protected JPanel rightPanel;
	protected JPanel zoomButtonsPanel;
	/**
	 * The radio strip for switching views; adjust() and updateCurrentImageChannels show or hide it
	 * from ML_GUI_Mgr.showExtraFiltersView.
	 */
	protected JPanel topViewPanel;	// contained by scrollPane
	protected BasicFiltersPanel basicFiltersPanel;
	protected AdvancedFiltersPanel advancedFiltersPanel;
	protected JScrollPane scrollPane;
	protected JComponent buttonsPanel;
	protected FJTextField sliderValueField;
	protected FJTextField opacityValueField;
	private JRadioButton transparentOverlayButton;
	private JRadioButton solidOverlayButton;
	private JRadioButton additiveBlendingButton;
	
    /**
     * Set while adjust() or updateFiltersList() push model values into controls. The slider
     * listeners skip adding undo states while it is true, and adjust() returns at once if it is
     * already set, which stops re-entry when a control it updates fires back into it.
     */
    public boolean isAdjusting = false;
    /**
     * Chooses which of the two filter panels is visible; the Basic/Extra radios flip it and fire
     * UpdateCurrentImageChannels, whose handler reapplies panel visibility and runs adjust().
     */
    public boolean showBasicFiltersView = true;   

	/**
	 * Filled by makeChannelEntryRow; adjust() hides every one of them while the overlay type is
	 * additive blending.
	 */
	private List<JButton> upDownButtons = new ArrayList<>();	// up and down buttons for channels
	
	/**
	 * Standard row height shared by text fields, combo box and radio strip sizing.
	 */
	public static final int TEXT_HEIGHT = 30;
	
	// dimensions
	public static final int D_WIDTH = 820;
	public static final int D_HEIGHT = 380;

	// fonts
	private static Font labelFont = new Font("SansSerif", Font.PLAIN, 14);
	private static Font textFont = new Font("SansSerif", Font.PLAIN, 11);
	
	// margin
	private static int margin = 20;

    private static final String OPACITY_OVERLAY_LABEL = "Overlay Opacity for This Channel";
    private static final String OPACITY_OVERLAY_TIP = "Set the opacity (or transparency) for this channel when adding to the overlay";
    private static final String SOLID_OVERLAY_LABEL = "Pixel Overlay Threshold for This Channel";
    private static final String SOLID_OVERLAY_TIP = "Pixels above this % threshold are displayed for this channel";

	/**
	 * This list and the three below are parallel: makeChannelEntryRow appends one entry per row,
	 * so index i in each refers to the row at overlay position i. displayChannelButtons is filled
	 * only for rows built with a radio button, so it stays empty in the single-row layout.
	 */
	protected List<FJCheckBox> channelCheckboxes = new ArrayList<>();
	public List<JTextField> channelNames = new ArrayList<>();
	protected List<CellViewColorMenuButton> channelColors = new ArrayList<>();
	protected List<JRadioButton> displayChannelButtons = new ArrayList<>();
    
	/**
	 * The order matters: the controller and its action manager must exist before createMenuBar and
	 * initComponents, which read controller.actionMgr. The listener is registered only after all
	 * components exist, so no event reaches propertyChange while fields are still null. pack()
	 * then sizes the frame to the layout's preferred size.
	 */
	public ImageFilterTool(ML_Mgr mlMgr, BD_CellView_Lens cellViewPlugin)
	{
		super("Image Filters");

		this.controller = new ImageFilterToolController(mlMgr, cellViewPlugin);
		controller.actionMgr = new ImageFilterToolActionMgr(this);
		
		setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		
		JMenuBar menuBar = controller.actionMgr.createMenuBar();
		setJMenuBar(menuBar);
		initComponents();
		setIconImage(ML_GUI_Mgr.getIconImage("ImageFilterTool"));

	    controller.propertyChange.addPropertyChangeListener(this);

	    setSize(new Dimension(D_WIDTH, D_HEIGHT));

		pack();
	}
	
	/**
	 * Delegates to the GUI manager for the browser's workspace, which decides how the tool window
	 * is shown for the given event.
	 */
	public static void open(ImageBrowser2 browser, ML_Mgr mlMgr, FileWithEvent fwe)
	{
		ML_GUI_Mgr guiMgr = ML_GUI_Mgr.getInstance(browser.getWorkspace());
		guiMgr.showImageFilterTool(browser, mlMgr, fwe);
	}

	/**
	 * Builds the whole component tree once: a centered view-switch strip, the basic filters panel,
	 * and a left/right row inside a vertically scrolling pane, with the help and apply buttons
	 * kept below the scroll area. The advanced panel is also created here and stored in its field
	 * for later use.
	 */
	protected void initComponents()
	{
		Container contentPane = getContentPane();
		
		// Panel for Main Window
		JPanel rootPanel = new JPanel();
		rootPanel.setOpaque(false);
		rootPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		rootPanel.setLayout(new BoxLayout(rootPanel, BoxLayout.Y_AXIS));

		// Both filter panels exist before the side panels are built, and their visibility comes
		// from showBasicFiltersView, so only one of the two is shown at a time.
		basicFiltersPanel = new BasicFiltersPanel(this);
		basicFiltersPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		basicFiltersPanel.setVisible(showBasicFiltersView);

		advancedFiltersPanel = new AdvancedFiltersPanel(this);
		advancedFiltersPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		advancedFiltersPanel.setVisible(!showBasicFiltersView);
		
		JPanel leftRightPanel = new JPanel();
		leftRightPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		leftRightPanel.setLayout(new BoxLayout(leftRightPanel, BoxLayout.X_AXIS));
		
		// left panel
		leftPanel = makeLeftPanel();
		leftPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		leftRightPanel.add(leftPanel);
		leftRightPanel.add(Box.createHorizontalStrut(margin));
		
		// right panel
		rightPanel = makeRightPanel();
		rightPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		leftRightPanel.add(rightPanel);
		leftRightPanel.add(Box.createHorizontalStrut(margin));
		
		JPanel filtersViewRadioButtons = makeFiltersViewRadioPanel();
		GuiFactory.setSizes(filtersViewRadioButtons, new Dimension(180, TEXT_HEIGHT));
		// Horizontal glue on both sides centers the 180-pixel radio strip in the available width.
		topViewPanel = new HBox(Box.createHorizontalGlue(), filtersViewRadioButtons, Box.createHorizontalGlue());

		// set alignments for proper parent alignment
		ML_GUI_Mgr.setAlignments(topViewPanel, filtersViewRadioButtons, advancedFiltersPanel, basicFiltersPanel, leftRightPanel);
		
		VBox topPanel = new VBox(topViewPanel, basicFiltersPanel, leftRightPanel);
		topPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		topPanel.setOpaque(true);
		
		// simple scroll pane
		scrollPane = new JScrollPane(topPanel,
			    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
			    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);


		JButton applyButton = makeApplyButton();
		JButton helpButton = makeFiltersHelpButton();
		ML_GUI_Mgr.setAlignments(helpButton, applyButton);
		
		// The glue pushes the apply button to the far right while help stays at the left edge
		// after a 10-pixel strut.
		buttonsPanel = new HBox(Box.createHorizontalStrut(10), helpButton, Box.createHorizontalGlue(), applyButton);
		buttonsPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		buttonsPanel.setOpaque(true);
	    buttonsPanel.setBorder(null);

		// The vertical glue sits between the scroll pane and the buttons, so the buttons stay at
		// the bottom of the frame outside the scrolling area.
		rootPanel.add(scrollPane);
		rootPanel.add(Box.createVerticalGlue());
		rootPanel.add(buttonsPanel);
		
		contentPane.add(rootPanel);
	}

	/**
	 * Stores zoomButtonsPanel in its field because getTopLeftPanelHeight later reads its height
	 * when changeSize recomputes the frame height.
	 */
	private JPanel makeLeftPanel()
	{
		zoomButtonsPanel = makeZoomPanel();
		imagePanel = new ImageChannelsPanel(this);
		ML_GUI_Mgr.setAlignments(zoomButtonsPanel, imagePanel);
		
		return new VBox(zoomButtonsPanel, imagePanel);
	}

	/**
	 * Estimates the height above the channel images for changeSize. These component heights are
	 * real only after layout has run.
	 */
	private int getTopLeftPanelHeight()
	{
		return advancedFiltersPanel.getTopPanelHeight() +
			zoomButtonsPanel.getHeight();
	}
	
	public ML_Mgr getMLMgr()
	{
		return controller.mlMgr;
	}
	public Workspace getWorkspace()
	{
		return controller.getWorkspace();
	}

	/**
	 * The zoom buttons reach changeSize and imagePanel.repaint only indirectly, through the
	 * controller's IncreaseImageSize and DecreaseImageSize events. The checkbox starts from
	 * ML_GUI_Mgr.useCustomMouseOverScale and is re-synced from it in adjust() and on
	 * SetMouseOverScale.
	 */
	private JPanel makeZoomPanel()
	{
		JButton zoomInButton = makeButton(IconMgr.iconMgr.getZoomInIcon(),
				"Increase the size of the images");
		zoomInButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				controller.increaseImageSize();
			}
		});
		
		JButton zoomOutButton = makeButton(IconMgr.iconMgr.getZoomOutIcon(),
				"Decrease the size of the images");
		zoomOutButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				controller.decreaseImageSize();
			}
		});

		// makeDeleteFilterButton also stores the button in the deleteButton field, so this local
		// and the field are the same object.
		JButton deleteButton = makeDeleteFilterButton();
		deleteButton.setAlignmentX(Component.LEFT_ALIGNMENT);

		useMouseOverScaleCheckBox = new FJCheckBox("MouseOver Scale");
		useMouseOverScaleCheckBox.setOpaque(false);
		useMouseOverScaleCheckBox.setToolTipText("Use the current zoom scaling for the mouse over image");
		useMouseOverScaleCheckBox.setSelected(ML_GUI_Mgr.useCustomMouseOverScale);
		useMouseOverScaleCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				controller.setMouseOverScale(useMouseOverScaleCheckBox.isSelected());
			}
		});
		
		return new HBox(zoomOutButton, zoomInButton,
				Box.createHorizontalStrut(5),
				useMouseOverScaleCheckBox,
				Box.createHorizontalStrut(30),
				deleteButton);
	}
	
	/**
	 * Brings the radio pair in line with showBasicFiltersView when the flag changed elsewhere than
	 * through the radios themselves.
	 */
	private void updateFiltersViewRadioButtons()
	{
		basicFiltersViewButton.setSelected(showBasicFiltersView);
		advancedFiltersViewButton.setSelected(!showBasicFiltersView);
	}
	
	/**
	 * Each radio sets the flag and then fires UpdateCurrentImageChannels, passing the opposite
	 * boolean as the old value so the old and new values always differ. The actual panel swap
	 * happens in updateCurrentImageChannels.
	 */
	private JPanel makeFiltersViewRadioPanel()
	{
		basicFiltersViewButton = new JRadioButton("Basic");
		basicFiltersViewButton.setToolTipText("Show a simple interface to adjust smoothing and contrast for each channel");
		basicFiltersViewButton.setOpaque(false);
		basicFiltersViewButton.setFont(ML_GUI_Mgr.textFont);
		basicFiltersViewButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showBasicFiltersView = true;
				controller.firePropertyChange(ImageFilterToolOperation.UpdateCurrentImageChannels, !showBasicFiltersView, showBasicFiltersView);
			}
		});			

		advancedFiltersViewButton = new JRadioButton("Extra");
		advancedFiltersViewButton.setToolTipText("Show an advanced interface to create more complex sequences of filters");
		advancedFiltersViewButton.setOpaque(false);
		advancedFiltersViewButton.setFont(ML_GUI_Mgr.textFont);
		advancedFiltersViewButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showBasicFiltersView = false;
				controller.firePropertyChange(ImageFilterToolOperation.UpdateCurrentImageChannels, !showBasicFiltersView, showBasicFiltersView);
			}
		});			

		// The ButtonGroup makes the two views mutually exclusive; updateFiltersViewRadioButtons
		// then selects the one matching the current flag.
		ButtonGroup group = new ButtonGroup();
		group.add(basicFiltersViewButton);
		group.add(advancedFiltersViewButton);
		
		updateFiltersViewRadioButtons();
		HBox hbox = new HBox(false, basicFiltersViewButton, advancedFiltersViewButton);

		return hbox;
	}
	/**
	 * True only in the advanced view with a selected filter whose operation needs a value. For
	 * example, in the basic view it returns false even if a filter is selected, and a filter whose
	 * operation needs no value also gives false.
	 */
	protected boolean isFilterSliderEnabled()
	{
		if (showBasicFiltersView)
			return false;
		
		PixelsFilter filter = advancedFiltersPanel.getSelectedValue();
		if (filter == null)
			return false;
		
		return filter.operation.needsValue();
	}

	// mostly everything else here
	private JPanel makeRightPanel()
	{
		// The multi-row layout, with display radios and reorder arrows, is used only when the
		// plugin has channels and there is more than one filter entry. Otherwise a single row 0
		// without a radio is built, and the rows are filled here because makeChannelFields, which
		// would do it, is not called.
		JPanel channelEnableCheckboxes = null;
		if (controller.cellViewPlugin.hasChannels() && controller.imageFilters.size() > 1)
		{
			channelEnableCheckboxes = makeChannelFields();
			channelEnableCheckboxes.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		else
		{
			channelEnableCheckboxes = new VBox();
			JPanel channelRow = makeChannelEntryRow(0, false);
			channelRow.setAlignmentX(Component.LEFT_ALIGNMENT);
			channelEnableCheckboxes.add(channelRow);
			updateChannelEntryRows();
		}
		
		// Text Color
		textColorCheckBox = new FJCheckBox("Set Text Color White");
		textColorCheckBox.setOpaque(false);
		textColorCheckBox.setToolTipText("Set the event number text color to white in the image wall");
		// Maps the checkbox to white or black and hands the color to the controller; the checkbox
		// is re-synced from the model on SetTextColor and in adjust().
		textColorCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				Color color = textColorCheckBox.isSelected() ? Color.white : Color.black;
				controller.setTextColor(color);
			}
		});

		JButton newButton = makeNewFiltersButton();
		JButton duplicateButton = makeDuplicateFiltersButton();
		JButton renameButton = makeRenameFiltersButton();
		makeSaveFiltersButton();
		makeResetFiltersButton();
		JButton deleteFiltersButton = makeDeleteFiltersSetButton();
		
		Dimension dim = new Dimension(210, TEXT_HEIGHT);
		// The combo box starts with no items. updateChooseImageChannelsComboBox fills it from the
		// saved set names when a filter-set event arrives. Selecting an item passes the name to
		// the controller, which switches the current set.
		String[] names = new String[0];
		chooseImageChannelsComboBox = new FJComboBox(names, dim);
		chooseImageChannelsComboBox.setFont(labelFont);
		chooseImageChannelsComboBox.setOpaque(false);
		chooseImageChannelsComboBox.setToolTipText("Choose a new set of filters to use");
		chooseImageChannelsComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				controller.updateCurrentImageFilters((String)chooseImageChannelsComboBox.getSelectedItem());
			}
		});
			
		JLabel label = new JLabel("Filters Sets");
		label.setOpaque(false);
		label.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		label.setToolTipText("The current set of filters and colors for each channel");
		label.setFont(labelFont);
		
		// Both file buttons are forced to 24x24 after makeButton has given them the default small
		// size.
		JButton exportButton = makeExportFiltersButton();
		JButton importButton = makeImportFiltersButton();
		dim = new Dimension(24, 24);
		GuiFactory.setSizes(exportButton, dim);
		GuiFactory.setSizes(importButton, dim);
		
		HBox hbox = new HBox(label, chooseImageChannelsComboBox, exportButton, importButton);

		ML_GUI_Mgr.setAlignments(newButton, renameButton, duplicateButton, textColorCheckBox, deleteFiltersButton);
		JPanel hbox2 = new HBox(textColorCheckBox, newButton, renameButton,
				duplicateButton, deleteFiltersButton);

		JPanel overlaysTypePanel = makeOverlayTypeRadioButtonsPanel();
		JPanel opacitySliderPanel = makeOpacitySliderPanel();
		JPanel filtersSliderPanel = makeFilterSliderPanel();
		// The overlay-type radios only make sense with channels, so they are hidden otherwise.
		overlaysTypePanel.setVisible(controller.cellViewPlugin.hasChannels());
		
		// set alignments for proper parent alignment
		ML_GUI_Mgr.setAlignments(hbox, channelEnableCheckboxes, hbox2, overlaysTypePanel, opacitySliderPanel, filtersSliderPanel);

		// Top to bottom: set chooser, channel rows, set buttons, overlay type, opacity slider,
		// filter slider. The struts add 10 pixels around the overlay radios.
		return new VBox(
			hbox,
			channelEnableCheckboxes,
			hbox2,
			Box.createVerticalStrut(10),
			overlaysTypePanel,
			Box.createVerticalStrut(10),
			opacitySliderPanel,
			filtersSliderPanel);
	}
	/**
	 * Copies enabled state, name and color into the rows in overlay order. Without channels only
	 * row 0 is filled. An empty name shows the 1-based channel number, so channel 0 appears as
	 * "1", and a null color shows the no-fill color. It requires the row lists to hold at least
	 * numChannels entries.
	 */
	private void updateChannelEntryRows()
	{
		ImageFilters iChannels = controller.imageFilters.getChannelFiltersInOverlayOrder(); 
		final int numChannels = controller.cellViewPlugin.hasChannels() ? iChannels.size() : 1;
		for (int i = 0; i < numChannels; i++)
		{
			ChannelFilters channel = iChannels.get(i);
			channelCheckboxes.get(i).setSelected(channel.enabled);
			String chanName = channel.channelName;
			if (chanName.isEmpty())
			{
				chanName = Integer.toString(channel.channel+1);
			}
			channelNames.get(i).setText(chanName);
			Color color = channel.channelColor == null ? ColorUtil.kColorOfNoFill : channel.channelColor;
			channelColors.get(i).setColor(color);
		}
		
	}
	/**
	 * Appends one entry to channelCheckboxes, channelNames and channelColors, and to
	 * displayChannelButtons when addRadio is set, so the caller's loop order fixes each row's
	 * index. Every listener captures that fixed index, which is a row position rather than a
	 * channel number.
	 */
	private JPanel makeChannelEntryRow(final int index, boolean addRadio)
	{
		FJCheckBox cbox = new FJCheckBox();
		cbox.setOpaque(false);
		cbox.setToolTipText("Click to include this channel in the Overlay and to display in Channels View");
		cbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				controller.setChannelEnable(index, cbox.isSelected());
			}
		});
		channelCheckboxes.add(cbox);
		// The checkbox is always stored so the lists stay aligned, but null is passed to the row
		// instead of it when there is only one filter entry.
		FJCheckBox enableCheckBox = (controller.imageFilters.size() == 1) ? null : cbox;
		
		
		Dimension dim = new Dimension(250, TEXT_HEIGHT+5);
		JTextField entry = new JTextField(); 
		entry.setFont(labelFont);
		entry.setOpaque(false);
		entry.setToolTipText("Change the name of the channel here");
		entry.setSize(dim);
		entry.setPreferredSize(dim);
		entry.setMaximumSize(dim);
		channelNames.add(entry);
		
		// The radio listener first clears the tooltip on the button at the old displayChannel. It
		// then stores the row index as both displayChannel and imageFilters.selectedChannel,
		// records an undo step named after the channel at that overlay position, and puts the
		// tooltip on the new button. This requires displayChannel to be a valid index into
		// displayChannelButtons.
		JRadioButton displayChannelButton = null;
		if (addRadio)
		{
			displayChannelButton = new JRadioButton();
			displayChannelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
				{
					displayChannelButtons.get(controller.displayChannel).setToolTipText(null);
					controller.displayChannel = index;
					controller.imageFilters.selectedChannel = index;
					ChannelFilters filters = controller.imageFilters.getChannelFiltersInOverlayOrder().get(index);
					controller.addUndoState("Select display channel " + filters.channelName);
					displayChannelButtons.get(controller.displayChannel).setToolTipText("This is the channel displayed in the image wall");
				}
			});
			displayChannelButtons.add(displayChannelButton);
		}
		
		// The color button receives the row index as well, and its listener sends the chosen color
		// to the controller for that row.
		final CellViewColorMenuButton colorButton = new CellViewColorMenuButton(false, controller, index);
		colorButton.setOpaque(false);
		colorButton.setToolTipText("Set the color to highlight this channel (hold shift to reset to no color)");
		colorButton.setAlignmentY(Component.TOP_ALIGNMENT);		
		colorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				controller.setChannelColor(index, colorButton.getColor());
			}
		});
		GuiFactory.setSizes(colorButton, new Dimension(24, 24));
		channelColors.add(colorButton);
		
		// center the row components vertically
		cbox.setAlignmentY(Component.CENTER_ALIGNMENT);
		entry.setAlignmentY(Component.CENTER_ALIGNMENT);
		colorButton.setAlignmentY(Component.CENTER_ALIGNMENT);

		JButton upButton = null;
		// The first row has nothing above it, so it gets no up arrow.
		if (index > 0)
		{
			upButton = makeButton(IconMgr.iconMgr.getUpArrowIcon(), 
					"Move this channel up one spot");
			upButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					controller.moveChannel(index, true);
				}
			});			
			SwingUtil.setSizes(new Dimension(12, 13), upButton);
			upDownButtons.add(upButton);
		} 
		JButton downButton = null;
		// For example, with four entries (three channels plus the overlay) the bound is index < 2,
		// so rows 0 and 1 get down arrows, while row 2 (the last channel) and row 3 (the overlay)
		// do not.
		if (index < controller.imageFilters.size()-2)	// -2 for overlay, not minus 1 since you can't go past overlay
		{
			downButton = makeButton(IconMgr.iconMgr.getDownArrowIcon(), 
					"Move this channel down one spot");
			downButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					controller.moveChannel(index, false);
				}
			});			
			SwingUtil.setSizes(new Dimension(12, 13), downButton);
			upDownButtons.add(downButton);
		}
		
		// Either arrow may be null here when the row is at an end of the list.
		VBox buttonBox = new VBox(upButton, Box.createVerticalStrut(2), downButton);
		HBox hbox = new HBox(enableCheckBox, colorButton, entry);
		if (addRadio) 
			hbox.add(displayChannelButton);
		// The last row, the overlay in the multi-row layout, gets no arrow column. In the
		// single-row layout index 0 equals size - 1 when there is one entry, so no arrows are
		// added either.
		if (index != controller.imageFilters.size() - 1)
			hbox.add(buttonBox);
		return hbox;
	}
	/**
	 * Copies each row's text back onto the channel at the same overlay position; an empty field
	 * keeps the stored name. Called just before applyAllFilters, so names typed but not yet
	 * committed by focus loss are included.
	 */
	private void updateChannelNames() 
	{
		ImageFilters iChannels = controller.imageFilters.getChannelFiltersInOverlayOrder();
		for (int i = 0; i < channelNames.size(); i++) 
		{
			String name = channelNames.get(i).getText();
			if (name != null && !name.isEmpty()) 
			{
				iChannels.get(i).channelName = name;
			}
		}
		
	}
	/**
	 * Builds one row per filter entry, overlay included, groups the display radios, selects the
	 * one at imageFilters.selectedChannel, and adds listeners to the name fields. The last row's
	 * color button is disabled because it is the overlay.
	 */
	private JPanel makeChannelFields()
	{
		VBox vbox = new VBox();

		for (int i = 0; i < controller.imageFilters.size(); i++)
		{
			JPanel channelRow = makeChannelEntryRow(i, true);
			channelRow.setAlignmentX(Component.LEFT_ALIGNMENT);
			vbox.add(channelRow);
		}
		
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < displayChannelButtons.size(); i++)
		{
			JRadioButton button = displayChannelButtons.get(i);
			group.add(button);
		}
		// Requires selectedChannel to index an existing radio, which holds when it is below
		// imageFilters.size().
		JRadioButton button = displayChannelButtons.get(controller.imageFilters.selectedChannel);
		button.setSelected(true);
		button.setToolTipText("This is the channel displayed in the image wall");
		// add key listeners to text fields so images update when you delete/change name
		KeyListener listener = new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {}
			@Override
			public void keyPressed(KeyEvent e) {}
			@Override
			public void keyReleased(KeyEvent e) 
			{
				imagePanel.repaint();
				
			}
		};
		for (int i = 0; i < channelNames.size(); i++)
		{
			JTextField f = channelNames.get(i);
			f.addKeyListener(listener);
			final int index = i;
			final JTextField chanNameField = f;
			FocusListener focusListener = new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {	}
				@Override
				public void focusLost(FocusEvent e) 
				{
					// The outer test reads the entry by storage index, while the entry actually
					// renamed is looked up by overlay position. The inner check returns when that
					// entry is missing or already has this name, so no undo state is added for an
					// unchanged name.
					if (!chanNameField.getText().equals(controller.imageFilters.get(index).channelName))
					{
						ChannelFilters filters = controller.imageFilters.getChannelFiltersAtOverlayIndex(index);
						String txt = chanNameField.getText();
						if (filters == null || txt.equals(filters.channelName))
							return; 

						filters.channelName = txt;
						controller.addUndoState("Set channel name to " + txt);
					}
				}
			};
			chanNameField.addFocusListener(focusListener);
		}
		// The last entry is the overlay channel, whose color cannot be set.
		if (controller.imageFilters.size() > 1)
		{
			channelColors.get(controller.imageFilters.size() - 1).setEnabled(false);
			channelColors.get(controller.imageFilters.size() - 1).setToolTipText("Cannot set color of overlay channel");
		}
		
		// Fills the new rows from the model; this must come after all rows exist because it
		// indexes the row lists.
		updateChannelEntryRows();
		return vbox;
	}

	/**
	 * Shift-click shows the controller's undo/redo state instead of applying. A plain click first
	 * flushes the name fields into the model, then applies all filters.
	 */
	private JButton makeApplyButton()
	{
		JButton applyButton = new JButton("Apply Filters To Workspace");
		applyButton.setOpaque(false);
		applyButton.setToolTipText("Click to apply filters to all plugin node images");
		applyButton.setFont(textFont);
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				final boolean shift = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
				if (shift) 
				{
					controller.showUndoRedoState();
				} 
				else 
				{
					updateChannelNames();
					controller.applyAllFilters();
				}
			}
		});
		
		return applyButton;
	}
	/**
	 * The help file location comes from the script file manager for the plugin folder and is
	 * passed to ML_GUI_Mgr.showWebFile together with a fallback web address.
	 */
	private JButton makeFiltersHelpButton()
	{
		final JButton doHelpButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getHelpIcon(), 
				"Show instructions on how to use the CellView Lens Image Filters tool");
		doHelpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				File helpFile = getMLMgr().scriptFileMgr.getHelpFiltersToolFile(getMLMgr().pluginFolder);
				ML_GUI_Mgr.showWebFile(helpFile, "https://help.example/plugins/image-filter-tools/");
			}
		});			
		return doHelpButton;
	}

	/**
	 * myself captures the frame because inside the anonymous listener this refers to the listener,
	 * not the window.
	 */
	private JButton makeSaveFiltersButton()
	{
		JButton saveButton = new JButton("Save Filters");
		saveButton.setOpaque(false);
		saveButton.setToolTipText("Save the current set of filters by name");
		saveButton.setFont(textFont);
		final ImageFilterTool myself = this;
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				controller.saveFilter(myself);
			}
		});		
		
		return saveButton;
	}
	/**
	 * This button and the next two reuse listener objects held by the action manager, so
	 * controller.actionMgr must already be assigned, as the constructor does before
	 * initComponents.
	 */
	private JButton makeNewFiltersButton()
	{
		JButton newButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getNewIcon(),
				ImageFilterToolActionName.NewFilter.getTooltip());
		newButton.addActionListener(controller.actionMgr.newFiltersAction);
		return newButton;
	}

	private JButton makeRenameFiltersButton()
	{
		JButton renameButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getRenameIcon(),
				ImageFilterToolActionName.RenameFilter.getTooltip());
		renameButton.addActionListener(controller.actionMgr.renameFiltersAction);
		return renameButton;
	}

	private JButton makeDuplicateFiltersButton()
	{
		JButton dupButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getDuplicateIcon(),
				ImageFilterToolActionName.DuplicateFilter.getTooltip());
		dupButton.addActionListener(controller.actionMgr.duplicateFiltersAction);
		return dupButton;
	}

	/**
	 * Resets all filters and colors through the controller; the resulting ResetImageFilters event
	 * refreshes the combo box and channel rows.
	 */
	private JButton makeResetFiltersButton()
	{
		JButton saveButton = new JButton("Reset");
		saveButton.setOpaque(false);
		saveButton.setToolTipText("Reset all filters and colors for each channel");
		saveButton.setFont(textFont);
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				controller.resetFilters();
			}
		});		
		
		return saveButton;
	}

	/**
	 * The button is resized to ML_GUI_Mgr.buttonSize square, replacing the 25x25 size that
	 * makeButton gives it.
	 */
	private JButton makeDeleteFiltersSetButton()
	{
		final JButton deleteFiltersSetButton = makeButton(IconMgr.iconMgr.getDeleteFiltersSetIcon(),
				"Delete the current filters set");
		final ImageFilterTool myself = this;
		deleteFiltersSetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				controller.deleteFiltersSet(myself);
			}
		});
		Dimension dim = new Dimension(ML_GUI_Mgr.buttonSize, ML_GUI_Mgr.buttonSize);
		GuiFactory.setSizes(deleteFiltersSetButton, dim);
		return deleteFiltersSetButton;
	}

	private JButton makeExportFiltersButton()
	{
		final JButton exportButton = makeButton(IconMgr.iconMgr.getExportFiltersIcon(),
				ImageFilterToolActionName.SaveFiltersToFile.getTooltip());
		final ImageFilterTool myself = this;
		exportButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				controller.exportImageFilters(myself);
			}
		});
		return exportButton;
	}
	/**
	 * When the plugin has no image-wall filters, the tooltip mentions the shift option. A
	 * shift-click then builds a new set from a data-record keyword; otherwise the click imports
	 * from a file. The condition is checked again at click time, so it follows the plugin's state
	 * at that moment.
	 */
	private JButton makeImportFiltersButton()
	{
		String tip = ImageFilterToolActionName.LoadFiltersFromFile.getTooltip();
		if (!PluginUtility.hasImageWallFilters(controller.cellViewPlugin, getMLMgr()))
		{
			tip += " (Hold shift key to create new Filters Set from BDCHORUSDATARECORD keyword)";
		}
		final JButton importButton = makeButton(IconMgr.iconMgr.getImportFiltersIcon(), tip);
		final ImageFilterTool myself = this;
		importButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0 && 
							!PluginUtility.hasImageWallFilters(controller.cellViewPlugin, getMLMgr()))
					{
						controller.addImageWallFiltersFromKeyword();
					}
					else
					{
						controller.importImageFilters(myself);
					}
				}
			});
		return importButton;
	}
	
	/**
	 * Rebuilds the chooser from the saved set names for this plugin and then selects the current
	 * set's name.
	 */
	public void updateChooseImageChannelsComboBox()
	{
		List<String> names = controller.mlMgr.getSavedImageFiltersNames(controller.cellViewPlugin);
		chooseImageChannelsComboBox.removeAllItemsQuietly();
		for (String name: names)
		{
			chooseImageChannelsComboBox.addItemQuietly(name);
		}
		chooseImageChannelsComboBox.setSelectedItemQuietly(controller.imageFilters.name, true);
	}
	/**
	 * Brackets the refill with isAdjusting so listeners that check the flag treat the resulting
	 * selection changes as programmatic, then clears the flag.
	 */
	public void updateFiltersList(boolean selectFirst)
	{
		isAdjusting = true;
		advancedFiltersPanel.updateFiltersList(selectFirst);
		isAdjusting = false;
	}
	
	private JButton makeDeleteFilterButton()
	{
		deleteButton = new JButton("Delete Selected Filters");
		deleteButton.setOpaque(false);
		deleteButton.setToolTipText("Delete selected filters from the image filter stack");
		deleteButton.setFont(textFont);
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				deleteSelectedFilter();
			}
		});		
		
		return deleteButton;
	}
	
	/**
	 * Delegates to the advanced panel, which owns the filter stack list and its selection.
	 */
	private void deleteSelectedFilter()
	{
		advancedFiltersPanel.deleteSelectedFilter();
	}
	/**
	 * A null event is ignored. Otherwise the filter list is refreshed with its first entry
	 * selected, the controller loads the event, and then the image panel re-applies the filters to
	 * the new image.
	 */
	public void updateFileWithEvent(FileWithEvent fwe, BD_CellView_Lens plugin)
	{
		if (fwe == null)
			return;
		
		updateFiltersList(true);	
		controller.updateFileWithEvent(fwe, plugin);
		imagePanel.applyFilters();
	}

	/**
	 * The field is read-only and 55 pixels wide; slider listeners write the formatted value into
	 * it.
	 */
	public FJTextField makeSliderValueField()
	{
		FJTextField field = new FJTextField();
		field.setFont(textFont);
		field.setAlignmentY(Box.BOTTOM_ALIGNMENT);
		final Dimension valueDim = new Dimension(55, TEXT_HEIGHT);
		GuiFactory.setSizes(field, valueDim);
		field.setEditable(false);
		return field;		
	}
	public JLabel makeSliderLabel(String title, String tip)
	{
	      JLabel label = new JLabel(title);
	      label.setOpaque(false);
	      label.setFont(labelFont);
	      label.setAlignmentX(Component.LEFT_ALIGNMENT);
	      if (tip != null && !tip.isEmpty())
	    	  label.setToolTipText(tip);
	      
	      return label;
	}
	/**
	 * The label starts empty; adjustFiltersSlider sets its text and tooltip from the selected
	 * filter's operation.
	 */
	protected JPanel makeFilterSliderPanel()
	{
	      sliderLabel = makeSliderLabel("", null);
	      
	      sliderValueField = makeSliderValueField();
	      slider = makeSlider(sliderValueField);
	      slider.setAlignmentX(Component.LEFT_ALIGNMENT);
	      
	      HBox hbox = new HBox(slider, sliderValueField);
		  hbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		  
	      return new VBox(sliderLabel, hbox);
	}
	/**
	 * Shows the slider only when a value-taking filter is selected and at least one of these
	 * holds: the opacity slider is enabled, there is a single filter entry, or the overlay is
	 * solid or additive. With such a filter, it rebuilds the tick labels from the operation's
	 * default range and moves the slider to the filter's current value.
	 */
	protected void adjustFiltersSlider()
	{
		final boolean isFilterSliderEnabled = isFilterSliderEnabled();
		
	    // show the slider only for a selected filter that takes a value
	    final boolean showSlider = isFilterSliderEnabled && (controller.isOpacitySliderEnabled() || 
	    		controller.imageFilters.size() == 1 || this.isSolidOverlay() || this.isAdditiveBlendingOverlay());
	    sliderLabel.setVisible(showSlider);
	    slider.setVisible(showSlider);
	    sliderValueField.setVisible(showSlider);
	    
	    final boolean filterSliderEnabled = showBasicFiltersView ? false : isFilterSliderEnabled();
	    sliderLabel.setEnabled(filterSliderEnabled);
   	    slider.setEnabled(filterSliderEnabled);
   	    sliderValueField.setEnabled(filterSliderEnabled);

    	PixelsFilter filter = advancedFiltersPanel.getSelectedValue();
    	if (showBasicFiltersView || filter == null)
    		return;
    	
    	if (isFilterSliderEnabled)
    	{
    		// With the default sliderScale of 100 this gives major ticks every 10 and minor ticks
    		// every 5 steps.
    		slider.setMajorTickSpacing(sliderScale / 10);  // 10% increments for showing labels
    		slider.setMinorTickSpacing(sliderScale / 20);  // 5% increments
    		slider.setPaintLabels(true);
    		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
    		// Labels are placed every 10 steps (0 through 90); the label at sliderScale is added
    		// after the loop with its own formatting.
    		for (int i = 0; i < sliderScale; i += 10)
    		{
    			double val = sliderToFilterValue(i, filter);
    			String fVal = filter.getDisplayNumber(val);
    			labelTable.put(i, new JLabel(fVal));
    		}
    		double last = sliderToFilterValue(sliderScale, filter);
			String fVal = PixelsFilter.getFormattedNumber(last, false);
    		labelTable.put(sliderScale, new JLabel(fVal));
    		slider.setLabelTable(labelTable);

		    String txt = filter.operation.toString();
		    // Threshold filters are labelled Max or Min according to filter.extra.
		    if (filter.operation == ImagePixelsOperation.Threshold)
		    {
		    	txt += (filter.extra ? " Max" : " Min");
		    }
		    sliderLabel.setText(txt);
		    sliderLabel.setToolTipText(filter.operation.getDescription());
		    // Usually reached from adjust() while isAdjusting is set, so the change listener that
		    // setValue may fire updates the filter without adding an undo state.
		    int slVal = filterToSliderValue(filter.value, filter);
			slider.setValue(slVal);
			sliderValueField.setText(filter.getDisplayNumber(filter.value));
    	}
    	else
    	{
    		sliderLabel.setText("X");
    	}
 	}
	/**
	 * The label text set here is replaced by adjustOpacitySlider with the opacity or threshold
	 * wording, depending on the overlay type.
	 */
	protected JPanel makeOpacitySliderPanel()
	{
	      opacitySliderLabel = makeSliderLabel("Overlay Opacity for This Channel",
                                               "Set the opacity (or transparency) for this channel when adding to the overlay");

	      opacitySlider = makeOpacitySlider();
	      opacitySlider.setAlignmentX(Component.LEFT_ALIGNMENT);
	      opacityValueField = makeSliderValueField();
	      final HBox hbox = new HBox(opacitySlider, opacityValueField);
		  hbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		  
	      return new VBox(opacitySliderLabel, hbox);		
	}
	/**
	 * Shows the selected channel's overlay threshold for solid overlays, or its opacity for the
	 * other types, as a whole percent; a value of 0.456 becomes 45. When the controller disables
	 * the slider, the overlay channel shows 0 with blank text, and in solid mode the first enabled
	 * channel shows 100. The whole control is hidden for additive blending.
	 */
	protected void adjustOpacitySlider()
	{
		final boolean isSolidOverlay = isSolidOverlay();
		final boolean isAdditiveBlendingOverlay = isAdditiveBlendingOverlay();
		boolean overlayChannelSelected = controller.selectedChannel == controller.imageFilters.size() - 1;
		boolean isOpacitySliderEnabled = controller.isOpacitySliderEnabled();
	    opacitySliderLabel.setEnabled(isOpacitySliderEnabled);
	    opacitySlider.setEnabled(isOpacitySliderEnabled);
	    opacityValueField.setEnabled(isOpacitySliderEnabled);
	    
		 ChannelFilters filters = controller.getSelectedImageChannel();
		 int val = (int) ((isSolidOverlay ? filters.overlayThreshold : filters.overlayOpacity) * 100f);
		 String valText = Integer.toString(val) + " %";
	     if (isSolidOverlay)
	     {
	    	 opacitySliderLabel.setText(SOLID_OVERLAY_LABEL);
	    	 opacitySliderLabel.setToolTipText(SOLID_OVERLAY_TIP);
	    	 if (!isOpacitySliderEnabled) // then it's locked at off or full
	    	 {
	 			// The first enabled channel in overlay order is compared by channel number with
	 			// selectedChannel; if no channel is enabled, channel 0 is used.
	 			ChannelFilters firstSelectedFilters = controller.imageFilters.getFirstEnabledChannelFiltersInOverlayOrder();
				int firstSelectedIndex = firstSelectedFilters == null ? 0 : firstSelectedFilters.channel;

				boolean isFirstAlt = isSolidOverlay && controller.selectedChannel == firstSelectedIndex;
	    		 val = overlayChannelSelected ? 0 : isFirstAlt ? 100 : val;
	    		 valText = overlayChannelSelected ? "" : isFirstAlt ? "100" : valText;
	    	 }
	     }
	     else
	     {
	    	 opacitySliderLabel.setText(OPACITY_OVERLAY_LABEL);
	    	 opacitySliderLabel.setToolTipText(OPACITY_OVERLAY_TIP);
	    	 if (!isOpacitySliderEnabled) // then it's locked at off or full
	    	 {
	    		 val = overlayChannelSelected ? 0 : val;
	    		 valText = overlayChannelSelected ? "" : valText;
	    	 }
	     }
	     // If the position changes, the opacity slider's listener stores val/100 back into the
	     // channel's threshold or opacity; under adjust() this happens with isAdjusting set, so no
	     // undo state is recorded.
	     opacitySlider.setValue(val);
	     opacityValueField.setText(valText);
	     opacitySlider.setVisible(!isAdditiveBlendingOverlay);
	     opacityValueField.setVisible(!isAdditiveBlendingOverlay);
	     opacitySliderLabel.setVisible(!isAdditiveBlendingOverlay);
	}

	/**
	 * Each radio asks the controller to change the overlay type. The resulting SetOverlayType
	 * event runs adjust(), which re-selects the matching radio and reshapes the sliders. The
	 * buttons are stacked blended, then transparent, then solid.
	 */
	private JPanel makeOverlayTypeRadioButtonsPanel()
	{
		transparentOverlayButton = new JRadioButton("Transparent Overlay");
		transparentOverlayButton.setToolTipText("Construct overlay with adjustable opacity for each channel in order");
		transparentOverlayButton.setOpaque(false);
		transparentOverlayButton.setFont(ML_GUI_Mgr.textFont);
		transparentOverlayButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				controller.setOverlayType(ImageOverlayType.Transparent);
			}
		});			

		solidOverlayButton = new JRadioButton("Solid Overlay");
		solidOverlayButton.setToolTipText("Construct overlay with solid layers for each channel in order");
		solidOverlayButton.setOpaque(false);
		solidOverlayButton.setFont(ML_GUI_Mgr.textFont);
		solidOverlayButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				controller.setOverlayType(ImageOverlayType.Solid);

			}
		});			

		additiveBlendingButton = new JRadioButton("Blended Overlay");
		additiveBlendingButton.setToolTipText("Construct overlay by blending pixel color from each channel");
		additiveBlendingButton.setOpaque(false);
		additiveBlendingButton.setFont(ML_GUI_Mgr.textFont);
		additiveBlendingButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				controller.setOverlayType(ImageOverlayType.AdditiveBlending);
			}
		});			

		ButtonGroup group = new ButtonGroup();
		group.add(transparentOverlayButton);
		group.add(solidOverlayButton);
		group.add(additiveBlendingButton);
		
		ML_GUI_Mgr.setAlignments(transparentOverlayButton, solidOverlayButton, additiveBlendingButton);
		return new VBox(additiveBlendingButton, transparentOverlayButton, solidOverlayButton);
	}

	
	/**
	 * Number of integer slider steps that sliderToFilterValue and filterToSliderValue map onto
	 * each operation's default value range.
	 */
	public int sliderScale = 100;
	/**
	 * The listener converts the position into the selected filter's value, shows it, and asks the
	 * controller to rebuild the processing for the selected channel. It adds an undo state only
	 * when neither isAdjusting nor a drag is in progress, so one drag yields a single entry when
	 * the knob is released.
	 */
	protected JSlider makeSlider(FJTextField valueField)
	{
		JSlider slider = new JSlider(JSlider.HORIZONTAL,
                                     0, sliderScale, 2);
		slider.setOpaque(false);
		final Dimension dim = new Dimension(200, 60);
		slider.setSize(dim);
		slider.setPreferredSize(dim);
		slider.setMaximumSize(dim);
		slider.setMinimumSize(dim);
        slider.setMajorTickSpacing(10);
        slider.setMinorTickSpacing(2);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        slider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e)
			{
		    	PixelsFilter filter = advancedFiltersPanel.getSelectedValue();
				if (filter == null)
					return;
				
		        int sliderVal = slider.getValue();
			    filter.value = sliderToFilterValue(sliderVal, filter);
			    valueField.setText(filter.getDisplayNumber(filter.value));
				controller.updateImageProcessorForSelectedChannel();

				repaint();
				if (!isAdjusting && !slider.getValueIsAdjusting())
				{
					controller.addUndoState("Adjust " + filter.getGUI_Name() + " to " + filter.getDisplayNumber(filter.value));
				}
			}
		});
		return slider;
	}
	/**
	 * The slider runs from 0 to 100 percent. Its listener writes position/100 into
	 * overlayThreshold for solid overlays and into overlayOpacity otherwise, so 75 becomes 0.75,
	 * with the same undo rule as the filter slider.
	 */
	protected JSlider makeOpacitySlider()
	{
		JSlider slider = new JSlider(JSlider.HORIZONTAL,
                0, 100, 50);
		slider.setOpaque(false);
		final Dimension dim = new Dimension(200, 60);
		slider.setSize(dim);
		slider.setPreferredSize(dim);
		slider.setMaximumSize(dim);
		slider.setMinimumSize(dim);
        slider.setMajorTickSpacing(10);
        slider.setMinorTickSpacing(2);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        slider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e)
			{
		        int sliderVal = slider.getValue();
		        ChannelFilters imageChannel = controller.getSelectedImageChannel();
		        boolean isSolidOverlay = controller.imageFilters.overlayType == ImageOverlayType.Solid;
				if (isSolidOverlay)
					imageChannel.overlayThreshold = sliderVal /100f;
				else
					imageChannel.overlayOpacity = sliderVal / 100f;
		        opacityValueField.setText(Integer.toString(sliderVal) + " %");
				repaint();
				if (!isAdjusting && !slider.getValueIsAdjusting())
				{
					String overlayAdjustment = isSolidOverlay ? "overlay threshold" : "overlay opacity";
					float newValue = isSolidOverlay ? imageChannel.overlayThreshold : imageChannel.overlayOpacity;
					controller.addUndoState("Adjust " + overlayAdjustment + " to " + newValue);
				}
			}
		});
		return slider;
	}

	/**
	 * Maps the slider position linearly onto the operation's default range. For example, with a
	 * range of 0 to 50 and sliderScale 100, position 30 gives 0 + 0.3 * 50 = 15.
	 */
	protected double sliderToFilterValue(int sliderVal, PixelsFilter filter)
	{
		final double[] minMax = filter.operation.getDefaultMinMax();
		final double range = minMax[1] - minMax[0];

		final double fraction = (double) sliderVal / (double) sliderScale;
		return minMax[0] + fraction * range;
	}

	/**
	 * Inverse of sliderToFilterValue, truncated toward zero. For example, 15.7 in a 0 to 50 range
	 * normalizes to 0.314, then 31.4, which gives 31; converting back yields 15.5, not the
	 * original value.
	 */
	protected int filterToSliderValue(double value, PixelsFilter filter)
	{
		final double[] minMax = filter.operation.getDefaultMinMax();
		final double normalized = (value - minMax[0]) / (minMax[1] - minMax[0]);
		return (int) (normalized * sliderScale);
	}
	
	/**
	 * Pushes model state into every control: the overlay radios, the view strip, the active filter
	 * panel, both sliders, the reorder arrows, the display radio, the delete button and both
	 * checkboxes. In the basic view it first has the model update its basic filters before the
	 * basic panel reads them. isAdjusting covers the whole pass and is cleared at the end.
	 */
	public void adjust()
	{
		if (isAdjusting)
			return;
		
		isAdjusting = true;
		final boolean overlayChannelSelected = controller.selectedChannel == controller.imageFilters.size() - 1;
		final boolean isTransparentOverlay = this.isTransparentOverlay();
		final boolean isSolidOverlay = this.isSolidOverlay();
		final boolean isAdditiveBlendingOverlay = this.isAdditiveBlendingOverlay();
		transparentOverlayButton.setSelected(isTransparentOverlay);
		solidOverlayButton.setSelected(isSolidOverlay);
		additiveBlendingButton.setSelected(isAdditiveBlendingOverlay);
		
		topViewPanel.setVisible(ML_GUI_Mgr.showExtraFiltersView);
		if (showBasicFiltersView)
		{
			this.controller.imageFilters.updateToBasicImageFilters();
			basicFiltersPanel.adjust();
		}
		else
		{
			// Filters cannot be added to the overlay channel, so the add buttons are disabled
			// while it is selected.
			advancedFiltersPanel.enableAddFilterButtons(!overlayChannelSelected);
		}
		adjustOpacitySlider();
		adjustFiltersSlider();
		for (JButton upDownButton : upDownButtons)
		{
			upDownButton.setVisible(!isAdditiveBlendingOverlay);
		}
		// displayChannel must index an existing radio button; with a single-row layout this list
		// is empty and nothing is selected.
		if (!displayChannelButtons.isEmpty())
			displayChannelButtons.get(controller.displayChannel).setSelected(true);
		
		PixelsFilter filter = advancedFiltersPanel.getSelectedValue();
		deleteButton.setVisible(!showBasicFiltersView);
		deleteButton.setEnabled(!showBasicFiltersView && filter != null && !filter.isOneOfBasicFilters());
		textColorCheckBox.setSelected(this.controller.imageFilters.isTextColorWhite());
		useMouseOverScaleCheckBox.setSelected(ML_GUI_Mgr.useCustomMouseOverScale);
		adjustUndoRedo();
		isAdjusting = false;
	}

	/**
	 * Routes the undo/redo refresh to whichever filter panel is currently visible.
	 */
	public void adjustUndoRedo()
	{
		if (showBasicFiltersView)
			basicFiltersPanel.adjustUndoRedo();
		else
			advancedFiltersPanel.adjustUndoRedo();
	}

	public void updateImageFiltersLabel()
	{
		basicFiltersPanel.updateImageFiltersLabel();
		advancedFiltersPanel.updateImageFiltersLabel();
	}
	
	/**
	 * The controller is told first, so getSelectedImageChannel already returns the new channel.
	 * The name field at that channel's overlay position is then highlighted; for example,
	 * overlayOrder 2 turns the third field light gray and all others white. The filter list is
	 * then rebuilt with its first filter selected.
	 */
	public void channelSelected(int index)
	{
		controller.channelSelected(index);		

		ChannelFilters filters = controller.getSelectedImageChannel();
		int overlayIndex = filters.overlayOrder;
		for (int i = 0; i < channelNames.size(); i++)
		{
			if (i == overlayIndex)
				channelNames.get(i).setBackground(Color.lightGray);
			else 
				channelNames.get(i).setBackground(Color.white);
		}
		advancedFiltersPanel.enableAddFilterButtons(!controller.isOverlaySelected()); 
		basicFiltersPanel.updateImageFiltersLabel();
		advancedFiltersPanel.updateImageFiltersLabel();
		updateFiltersList(true);
	}

	/**
	 * The controller fires ToggleChannelImageEnable, and propertyChange then updates the checkbox
	 * of the matching row.
	 */
	public void channelDoubleClicked(int index)
	{
		controller.toggleChannelImageEnable(index);
	}
	
	private static int buttonSize = 25;
	public static Dimension smallButtonDim = new Dimension(buttonSize, buttonSize);

	/**
	 * Builds borderless 25x25 icon buttons used for the zoom, arrow, set and file buttons.
	 */
	public static JButton makeButton(Icon icon, String tip)
	{
		JButton button = new JButton(icon);
		button.setOpaque(false);
		button.setBorder(null);
		SwingUtil.setSizes(smallButtonDim, button);
		button.setToolTipText(tip);
		return button;
	}

	public double getFilterToolScale()
	{
		return controller.mlMgr.filterToolScale;
	}
	public ImageFilters getImageChannelsInOverlayOrder()
	{
		return controller.imageFilters.getChannelFiltersInOverlayOrder();
	}
	/**
	 * Does nothing until the current event has an image loaded.
	 */
	public void applyFilters()
	{
		if (controller.fileWithEvent.imagePlus != null)
        	controller.fileWithEvent.applyImageFilters(controller.imageFilters);
	}
	/**
	 * The zoom tooltip is refreshed even when no image is loaded. The new height is the taller
	 * column plus 90, and the frame gets 130 more at the fixed width. For example, left 300 and
	 * right 350 give h = 440, a frame of 820x570, and two columns of 410x440 each; 410 is half of
	 * D_WIDTH.
	 */
	protected void changeSize()
	{
		// show the current scale in the tooltip
		useMouseOverScaleCheckBox.setToolTipText("Use the current zoom scaling for the mouse over image (" + getMLMgr().filterToolScale + ")");
		if (controller.fileWithEvent == null || controller.fileWithEvent.imagePlus == null)
			return;
		
		final int rightHeight = rightPanel.getHeight();
		final int leftHeight = this.getTopLeftPanelHeight() + this.imagePanel.getImagesHeight();

		int h = Math.max(leftHeight, rightHeight) + 90;
	    Dimension dim = new Dimension(D_WIDTH, h + 130);
	    setSize(dim);
	    setPreferredSize(dim);
		dim = new Dimension(410, h);
	    leftPanel.setPreferredSize(dim);
	    rightPanel.setPreferredSize(dim);
	    
	    revalidate();
	    repaint();
	}
	/**
	 * Events that change image size, applied filters or channel visibility, which need only the
	 * image panel repainted.
	 */
	protected boolean shouldUpdateImagePanel(PropertyChangeEvent evt)
	{
        return ImageFilterToolOperation.IncreaseImageSize.matches(evt) ||
    	        ImageFilterToolOperation.DecreaseImageSize.matches(evt) ||
    	        ImageFilterToolOperation.ApplyAllFilters.matches(evt) ||
    	        ImageFilterToolOperation.HideDisabledChannels.matches(evt);
	}
	/**
	 * Events whose effects need the whole frame repainted, checked after all specific handling in
	 * propertyChange.
	 */
	protected boolean shouldRepaint(PropertyChangeEvent evt)
	{
        return ImageFilterToolOperation.UpdateCurrentImageChannels.matches(evt) || 
        		ImageFilterToolOperation.SetChannelEnable.matches(evt) ||
				ImageFilterToolOperation.ToggleSetRegionMaskChannel.matches(evt) ||
        		ImageFilterToolOperation.SetChannelColor.matches(evt) ||
        		ImageFilterToolOperation.MoveChannel.matches(evt) ||
        		ImageFilterToolOperation.SetTextColor.matches(evt) ||
        		ImageFilterToolOperation.SetOverlayType.matches(evt) ||
        		ImageFilterToolOperation.SetMouseOverScale.matches(evt) ||
        		ImageFilterToolOperation.SetOverlayType.matches(evt) ||
        		ImageFilterToolOperation.RemoveBackground.matches(evt) ||
        		ImageFilterToolOperation.FindBestMaskThreshold.matches(evt) ;
	}
	/**
	 * Refreshes menu state, reloads the current event (which also rebuilds the filter list and
	 * reapplies filters), refills the rows, and swaps panel visibility. adjust() comes last so it
	 * reads the final state.
	 */
	private void updateCurrentImageChannels()
	{
		controller.actionMgr.setMenuItemsEnabled(controller);
		updateFileWithEvent(controller.fileWithEvent, controller.cellViewPlugin);
		updateChannelEntryRows();
	    updateFiltersViewRadioButtons();
		topViewPanel.setVisible(ML_GUI_Mgr.showExtraFiltersView);
	    advancedFiltersPanel.setVisible(!showBasicFiltersView);
	    basicFiltersPanel.setVisible(showBasicFiltersView);
		adjust();
	}
	/**
	 * The first chain handles at most one operation. The later independent checks can add
	 * adjust(), an image-panel repaint, a row refresh for moved channels and a frame repaint, so
	 * one event may trigger several. For example, SetChannelEnable with hidden disabled channels
	 * causes changeSize, adjust(), an image-panel repaint and a frame repaint.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (ImageFilterToolOperation.AddFilter.matches(evt))
	    {
	    	// The event's new value is the added filter. The list is refreshed without
	    	// auto-selecting the first entry so the new filter can be selected, and then the image
	    	// is refiltered.
	    	PixelsFilter imgFilter = (PixelsFilter)evt.getNewValue();
	    	updateFiltersList(false);		
	    	advancedFiltersPanel.setSelectedValue(imgFilter, true);
			imagePanel.applyFilters();
	    }
	    else if (ImageFilterToolOperation.DeleteFilter.matches(evt))
	    {
	    	// The new value is the number of filters removed. The list and image are reloaded only
	    	// when it is positive, but the controls are always re-synced.
	    	int num = (Integer)evt.getNewValue();
			if (num > 0)
			{
		    	updateFiltersList(true);
				updateFileWithEvent(controller.fileWithEvent, controller.cellViewPlugin);
			}
	        adjust();
	    }
	    else if   (ImageFilterToolOperation.SaveImageFilters.matches(evt) ||
		        (ImageFilterToolOperation.ImportImageChannels.matches(evt) || 
		        		ImageFilterToolOperation.UpdateCurrentImageChannels.matches(evt) ||
		        		ImageFilterToolOperation.ResetImageFilters.matches(evt) ||
		        		ImageFilterToolOperation.RenameFilter.matches(evt) ||
		        		ImageFilterToolOperation.NewFilter.matches(evt) ||
		        		ImageFilterToolOperation.DuplicateFilter.matches(evt) ||
		        		ImageFilterToolOperation.DeleteImageFilters.matches(evt)))
	    {
	    	// The chooser is refreshed before the channels, so new, renamed or deleted set names
	    	// appear together with the set now in use.
	    	updateChooseImageChannelsComboBox();
	    	this.updateCurrentImageChannels();
	    }
	    else if (ImageFilterToolOperation.AddUndoState.matches(evt))
	    {
	    	if (controller.actionMgr != null) 
	    	{
	    		controller.actionMgr.setMenuItemsEnabled(controller);
			}
	    	adjustUndoRedo();
	    }
	    else if (ImageFilterToolOperation.ToggleChannelImageEnable.matches(evt))
	    {
	    	// The event carries a storage index, which is mapped to overlayOrder because the
	    	// checkboxes are in overlay order. For example, a channel stored at 0 with
	    	// overlayOrder 2 updates the third checkbox.
	    	int index = (Integer) evt.getNewValue();
			ChannelFilters imageChannel = controller.imageFilters.get(index);
			index = imageChannel.overlayOrder;
	    	channelCheckboxes.get(index).setSelected(imageChannel.enabled);
	    }
	    else if (ImageFilterToolOperation.IncreaseImageSize.matches(evt) ||
	        ImageFilterToolOperation.DecreaseImageSize.matches(evt) ||
	    	(ML_GUI_Mgr.hideDisabledImageChannels && ImageFilterToolOperation.SetChannelEnable.matches(evt)))
	    {
	        // Hiding disabled channels changes how many images are shown, so an enable change
	        // resizes the window the same way zooming does.
	        changeSize();
	    }
	    else if (ImageFilterToolOperation.SetMouseOverScale.matches(evt))
	    {
	        useMouseOverScaleCheckBox.setSelected(ML_GUI_Mgr.useCustomMouseOverScale);
	    }
	    else if (ImageFilterToolOperation.SetChannelColor.matches(evt))
	    {
			updateCurrentImageChannels();
	    }
		else if (ImageFilterToolOperation.SetTextColor.matches(evt))
		{
			textColorCheckBox.setSelected(this.controller.imageFilters.isTextColorWhite());
		}
		else if (ImageFilterToolOperation.RemoveBackground.matches(evt) || 
				ImageFilterToolOperation.FindBestMaskThreshold.matches(evt) )
		{
			// Only the mask-threshold search reloads the event before both operations refresh and
			// re-sync the basic panel.
			if (ImageFilterToolOperation.FindBestMaskThreshold.matches(evt))
				updateFileWithEvent(controller.fileWithEvent, controller.cellViewPlugin);
			this.basicFiltersPanel.updateImagePanel();
			this.basicFiltersPanel.adjust();
		}
	    if (ImageFilterToolOperation.SetChannelEnable.matches(evt) ||
	    	ImageFilterToolOperation.SetOverlayType.matches(evt))
	    {
	    	adjust();
	    }
	    if (shouldUpdateImagePanel(evt))
	    {
	    	imagePanel.repaint();
	    }
	    if (ImageFilterToolOperation.MoveChannel.matches(evt))
	    {
			// After a move the rows show different channels, while the arrow listeners keep their
			// fixed row indexes, so the rows are refilled from the new overlay order.
			updateChannelEntryRows();
			basicFiltersPanel.adjust();
			adjust();			
	    }
		if (shouldRepaint(evt))
	    {
	    	repaint();
	    }
	}
	
	/**
	 * The overlay channel is always the last entry, at index size - 1.
	 */
	public boolean isOverlayChannelSelected()
	{
		if (controller.selectedChannel == controller.imageFilters.size() - 1)
			return true;
		else
			return false;
	}

	public boolean isSolidOverlay() 
	{
		if (this.controller.imageFilters.overlayType == ImageOverlayType.Solid)
			return true;
		else
			return false;
	}
	public boolean isTransparentOverlay() 
	{
		if (this.controller.imageFilters.overlayType == ImageOverlayType.Transparent)
			return true;
		else
			return false;
	}
	public boolean isAdditiveBlendingOverlay()
	{
		if (this.controller.imageFilters.overlayType == ImageOverlayType.AdditiveBlending)
			return true;
		else
			return false;
	}
	/**
	 * Prefers the controller's sample statistics, then the plugin mapping's sample, and returns
	 * null when neither exists.
	 */
	public List<PixelStats> getPixelsStatsList()
	{
		if (controller.samplePixelStats != null)
			return controller.samplePixelStats.statsList;
		
		if (controller.cellViewPlugin.eventToFileMapping.samplePixelStats != null)
			return controller.cellViewPlugin.eventToFileMapping.samplePixelStats.statsList;
		
		return null;
	}
}
