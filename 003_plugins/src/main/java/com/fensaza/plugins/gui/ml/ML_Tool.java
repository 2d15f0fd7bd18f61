/*
 * A Swing window hosts three tabbed panels for training neural-net models, classifying
 * subpopulations and showing results. Below them sits a row with a help button, a status label, a
 * cancel button and a close button. The frame owns an ML_ToolController built from the given
 * ML_Mgr and listens to the controller's PropertyChangeSupport. Events fired through the
 * controller set the status text, show or hide the cancel button, and refresh the three panels'
 * plugin tables. Each time the window is shown, the controller's state is reloaded and
 * ML_ToolOpened is fired. The frame also builds popup menu entries that explain one event's
 * prediction with a chosen model on a background thread.
 */
package com.fensaza.plugins.gui.ml;

import com.bric.swing.QDialog;
import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.IconMgr;
import com.fensaza.plugins.gui.ImageBrowser;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ImageBrowserController;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetPredictionPanel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetTrainingPanel;
import com.fensaza.plugins.gui.panels.ml.ShowPredictionsPanel;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.fensaza.plugins.util.ML_Operation;
import com.fensaza.plugins.util.ml.ExplanationModelRunConfig;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.WSPropertyChange;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.util.Pair;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public class ML_Tool extends JFrame implements PropertyChangeListener {
	public static final int D_WIDTH = 1100;
	public static final int D_HEIGHT = 850;
	public ML_ToolController controller;
	public NeuralNetTrainingPanel trainingPanel;
	public NeuralNetPredictionPanel predictionPanel;
	public ShowPredictionsPanel showPredictionsPanel;
	private FJLabel infoMessage;
	public JButton cancelButton;

	public ML_Tool(ML_Mgr mgr) {
		super("Machine Learning Tools");
		controller = new ML_ToolController(mgr);
		
		setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		initComponents();
		// The listener is registered only after initComponents, because propertyChange
		// dereferences infoMessage and cancelButton, and both are created inside makeOkRow.
		controller.propertyChange.addPropertyChangeListener(this);
		Dimension dim = new Dimension(D_WIDTH, D_HEIGHT);
		setSize(dim);		
		setPreferredSize(dim);	
		setIconImage(ML_GUI_Mgr.getIconImage("ML_Tool")); 
		// The preferred size was just set to 1100x850, so pack keeps that size instead of
		// shrinking the frame to its contents.
		pack();
	}
	
	protected void initComponents() {
		Container contentPane = getContentPane();
		// contentPane and panel are the same container, so the background and the vertical
		// BoxLayout both apply to the content pane.
		Container panel = getContentPane();
		contentPane.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
	
		
		// The panels are stored in fields before any event can arrive, because predictionAdded
		// calls updatePluginsTable on all three.
		trainingPanel = new NeuralNetTrainingPanel(this);
		predictionPanel = new NeuralNetPredictionPanel(this);
		showPredictionsPanel = new ShowPredictionsPanel(this);
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
		tabbedPane.add("Train New Model", trainingPanel);
		tabbedPane.add("Classify Subpopulations", predictionPanel);
		tabbedPane.add("Show Results", showPredictionsPanel);
		tabbedPane.setAlignmentX(0);
		tabbedPane.setForeground(Color.black);
		tabbedPane.setFont(ML_Panel.textFont);
		
		
		panel.add(tabbedPane);
		JComponent okRow = makeOkRow();
		okRow.setAlignmentX(LEFT_ALIGNMENT);
		panel.add(okRow);
	}
	
	/**
	 * Lays the row out left to right: help, a 20px gap, the status label, then glue that pushes
	 * cancel and close to the right edge, with 20px gaps between them. This method also assigns
	 * the infoMessage and cancelButton fields.
	 */
	private JComponent makeOkRow() {	
		JButton helpButton = makeMLHelpButton();
		helpButton.setAlignmentY(Component.TOP_ALIGNMENT);
		
		JButton okButton = ML_Panel.makeButton("Close", null);
		okButton.setAlignmentY(Component.TOP_ALIGNMENT);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Close only hides the frame, and the false branch of the setVisible override
				// skips the state reload.
				setVisible(false);
			}
		});


		infoMessage = new FJLabel("");
		infoMessage.setAlignmentY(Component.TOP_ALIGNMENT);
		infoMessage.setFont(new Font("SansSerif", Font.ITALIC, 14));
		infoMessage.setForeground(Color.blue);
		
		cancelButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getImageFileNotFoundIcon(), "Cancel the running task");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button hides itself at once instead of waiting for the next event, where
				// propertyChange would hide it anyway once the cancellation is reported.
				getMgr().cancelAllTasks();
				cancelButton.setVisible(false);
			}
		});
		cancelButton.setAlignmentY(Component.TOP_ALIGNMENT);
		// The button starts hidden and is shown by propertyChange only while the manager reports
		// running tasks.
		cancelButton.setVisible(false);
		
		return ImageBrowser.createHBox(
				helpButton,
				Box.createHorizontalStrut(20),
				infoMessage,
				Box.createHorizontalGlue(),
				cancelButton,
				Box.createHorizontalStrut(20),
				okButton,
				Box.createHorizontalStrut(20)
				); 
	}

	private JButton makeMLHelpButton() {
		final ML_Tool myself = this;
		JButton doHelpButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getHelpIcon(), "Show instructions on how to set up and use machine learning features (hold shift key to set your python path)");
		doHelpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Holding Shift while clicking switches this button from opening the help page to
				// editing the python command path.
				boolean setPythonPath = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
				if (setPythonPath) {
					String pythonPath = SDialogs.ask(
							"Enter the path to your 'python' command",
							ML_Mgr.getPythonCommand(),
							myself);
					// The prompt is prefilled with the current command. A null or empty answer
					// leaves the setting unchanged, and a path that does not exist on disk shows
					// an error and is not stored.
					if (pythonPath != null && pythonPath.isEmpty() == false ) {
						File python = new File(pythonPath);
						if (python.exists()) {
							ML_Mgr.setPythonCommand(pythonPath);
						}
						else {
							SDialogs.notifyForce(new DictKey("Python path does not exist."), QDialog.ERROR_MESSAGE, myself);
						}
					}
				}
				else {	
					// The help file is resolved relative to the manager's plugin folder.
					File folder = getCellViewPluginFolder();
					File helpFile = getMgr().scriptFileMgr.getHelpMLFile(folder);
					ML_GUI_Mgr.showWebFile(helpFile, "");				
				}
			}			
		});
		return doHelpButton;
	}

	public ML_Mgr getMgr() {
		return controller.mlMgr;
	}

	public Workspace getWorkspace() {
		return controller.getWorkspace();
	}


	/**
	 * Turns controller and workspace events into status text. For the Creating*Images operations
	 * the image count travels in the old value. For example, CreatingTrainingImages with old value
	 * 250 and new value X shows "Training in progress (X) : Creating 250 image files". The cancel
	 * button's visibility is recomputed after every event, including events no branch handles.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// A new value equal to "Cancelled" replaces the finished message in the two Finish
		// branches and keeps the cancel button hidden.
		boolean cancelled = "Cancelled".equals(evt.getNewValue());
		boolean finished = false;
		
		if (ML_Operation.CreatingTrainingImages.matches(evt)) {
			Integer ct = (Integer) evt.getOldValue();
			infoMessage.setText(new StringBuilder("Training in progress (")
					.append(evt.getNewValue()).append(") : ")
					.append("Creating ").append(ct).append(" image files")
					.toString());
		}
		else if (ML_Operation.StartTraining.matches(evt)) {
			infoMessage.setText(new StringBuilder("Training in progress (")
					.append(evt.getNewValue()).append(") : ")
					.append("Executing Python script")
					.toString());
		}
		else if (ML_Operation.FinishTraining.matches(evt)) {
			finished = true;
			String txt = new StringBuilder("Finished training model ").append(evt.getNewValue()).toString();
			if (cancelled) {
				txt = "Training cancelled";
			}
			infoMessage.setText(txt);			
		}
		else if (ML_Operation.CreatingPredictionImages.matches(evt)) {
			Integer ct = (Integer) evt.getOldValue();
			infoMessage.setText(new StringBuilder("Prediction in progress (")
					.append(evt.getNewValue()).append(") : ")
					.append("Creating ").append(ct).append(" image files")
					.toString());
		}
		else if (ML_Operation.StartPredicting.matches(evt)) {
			infoMessage.setText(new StringBuilder("Prediction in progress (")
					.append(evt.getNewValue()).append(") : ")
					.append("Executing Python script")
					.toString());
		}
		else if (ML_Operation.FinishPrediction.matches(evt)) {
			finished = true;
			String txt = new StringBuilder("Finished prediction: ").append(evt.getNewValue()).toString();
			if (cancelled) {
				txt = "Prediction cancelled";
			}
			infoMessage.setText(txt);			
		}
		else if (ML_Operation.PredictionAdded.matches(evt)) {
			predictionAdded();
		}
		else if (ML_Operation.Calculation.matches(evt)) {
			// For Calculation the new value is cast to String, so whoever fires this operation
			// must pass text.
			infoMessage.setText((String) evt.getNewValue());
		}
		else if (WSPropertyChange.APPNODE_CHILD_REMOVED.toString().equals(evt.getPropertyName())
				&& (evt.getOldValue() instanceof ExternalPopNode)) {
			// if a user deletes a plugin Population node that we managed,
			// and it has a plugin in an XML element, we must
			// notify the other tabbed pane items
			ExternalPopNode eNode = (ExternalPopNode) evt.getOldValue();
			SElement e = eNode.getElement().getChild("BD_CellView_Lens");
			if (e != null) {
				// recreate the plugin so we can get its popId
				BD_CellView_Lens plugin = new BD_CellView_Lens();
				plugin.setElement(e);
				// fire an event so the other results windows will update their lists
				controller.firePropertyChange(ML_Operation.PluginRemoved, null, plugin);
			}
		}
		
		// Finish events always hide the button. Any other event shows it only when nothing was
		// cancelled and the manager still has at least one task.
		if (finished) {
			cancelButton.setVisible(false);
		}
		else {
			cancelButton.setVisible(!cancelled && getMgr().numberOfTasks() > 0);
		}
		
	}
	
	/**
	 * The controller's plugin list is refreshed first, so the three tables rebuild from the
	 * updated list.
	 */
	private void predictionAdded() {
		controller.updateAllPluginNodes();
		trainingPanel.updatePluginsTable(null);
		predictionPanel.updatePluginsTable(null);
		showPredictionsPanel.updatePluginsTable(null);	
	}
	
	public File getCellViewPluginFolder() {
		return controller.mlMgr.pluginFolder;
	}


	/**
	 * State is reloaded on every show, even when the window is already visible. The reload comes
	 * before the ML_ToolOpened event so listeners read fresh lists.
	 */
	public void setVisible(boolean b) {
		// refresh the state and announce that the tool has been opened
		if (b) {
			controller.initializeState();	
			controller.firePropertyChange(ML_Operation.ML_ToolOpened, null, this);
		}
		super.setVisible(b);
	}
	
	/**
	 * Formats with at most four decimals and drops trailing zeros, so 0.91234567 becomes "0.9123"
	 * and 0.5 becomes "0.5".
	 */
	private static DecimalFormat  decFormat = new DecimalFormat("#.####");
	
	/**
	 * Returns null when there are no training runs, so callers must check for null before showing
	 * the menu.
	 */
	public JPopupMenu makeExplanationPopup(
			final FileWithEvent fwe, final ImageBrowser2 gui) {
		List<ML_TrainingRun> models = controller.getAllTrainingRuns();
		if (models.isEmpty()) {
			// the user has no models yet
			return null;
		}
		
		JPopupMenu menu = new JPopupMenu();
		menu.setBackground(Color.white);

		addExplanationMenuItem(fwe, gui, menu);
		
		return menu;
	}
	

	public void addExplanationMenuItem(final FileWithEvent fwe,
			final ImageBrowser2 gui, JPopupMenu menu) {
		List<ML_TrainingRun> models = controller.getAllTrainingRuns();
		if (models.isEmpty()) {
			// the user has no models yet
			return;
		}
		// This item has no action listener and only serves as a heading for the model entries
		// added below it.
		final JMenuItem item = new JMenuItem("Explain Prediction from Model");
		item.setFont(getFont());
		
		menu.addSeparator();
		menu.add(item);
		menu.addSeparator();
		
		BD_CellView_Lens cellViewPlugin = gui.controller.cellViewPlugin;
		// A config is built for each model while the menu is created and captures the event
		// number, so clicking an entry runs with the settings as they were when the menu was
		// built.
		for (ML_TrainingRun trainingRun : models) {
			final ExplanationModelRunConfig config = new ExplanationModelRunConfig();
			config.updateConfig(trainingRun, cellViewPlugin, getWorkspace(), true);
			config.eventNum = fwe.event;
			
			// the menu item
			String name = new StringBuilder("    ").append(trainingRun.getName()).toString();
			
			// get the accuracy and loss stats from when model was created
			double[] stats = trainingRun.getAccuracyStats();
			// Indices 1 and 3 are shown as validation accuracy and loss, so the stats array needs
			// at least four entries. For example, 0.87654321 at index 1 and 0.312 at index 3 give
			// the tooltip "Validation accuracy: 0.8765 loss: 0.312".
			String valAcc = decFormat.format(stats[1]);
			String valLoss = decFormat.format(stats[3]);
			
			JMenuItem modelItem = new JMenuItem(name);
			modelItem.setToolTipText(new StringBuilder("Validation accuracy: ")
				.append(valAcc).append(" loss: ").append(valLoss).toString());
			menu.add(modelItem);
			modelItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					doExplanation(fwe, config, gui.controller);
				}						
			});
		} 
	}
	
	/**
	 * Runs on a new thread named "Neural Net Explain " plus the file name, so the Swing event
	 * thread is not held while the script runs.
	 */
	private void doExplanation(final FileWithEvent fwe, final ExplanationModelRunConfig config, 
			final ImageBrowserController controller) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				List<File> plotFiles = config.getPlotFiles(fwe);
				List<Pair<File, Dimension>> files = new ArrayList<>();

				// Plot files already present for this event are reused. Otherwise the explanation
				// runs and the folder is checked again, and if it still holds no plots the task
				// ends without reporting.
				if (plotFiles.isEmpty()) {
					ML_Mgr.getInstance(getWorkspace()).doExplanation(config);
					plotFiles = config.getPlotFiles(fwe);
				}
				if (plotFiles.isEmpty()) {
					return;
				}
				for (File file : plotFiles) {
					Dimension dim = new Dimension(500, 500);
					Pair<File, Dimension> pair = new Pair<>(file, dim);
					files.add (pair);
				}
				// The report goes through the GUI manager with the browser's controller, so the
				// explanation is shown in the image browser the menu came from.
				ML_GUI_Mgr.getInstance(getWorkspace()).reportExplanationRun(fwe, config, controller);  
			}			
		};
		Thread  thread = new Thread(task, new StringBuilder("Neural Net Explain ")
				.append(fwe.getFileName()).toString() );
		thread.start();
	}

}
