/*
 * Collects the options for training a new neural-net model and starts the training run through the
 * manager. The public fields hold the chosen options; extractPromptOptions fills them from the
 * sub-panels and checks them, and createModelRunConfig turns them into a TrainingModelRunConfig
 * and creates the run folders on disk. useExistingInputs toggles reuse of an earlier run's
 * "training" image folder. When reuse is switched on, it copies that run's image settings into the
 * fields and limits the plugin table to that run's trainers. adjust enables training when at least
 * two populations are selected, or existing inputs are in use, and a network is chosen.
 */
package com.fensaza.plugins.gui.panels.ml;

import com.bric.swing.QDialog;
import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.ml.ML_Tool;
import com.fensaza.plugins.gui.panels.ml.training.TrainingChooseNeuralNetPanel;
import com.fensaza.plugins.gui.panels.ml.training.TrainingConfigureParametersPanel;
import com.fensaza.plugins.gui.panels.ml.training.TrainingEnterNamePanel;
import com.fensaza.plugins.gui.panels.ml.training.TrainingSelectPopulationsPanel;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ml.ML_NeuralNetwork;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.fensaza.plugins.util.ML_Operation;
import com.fensaza.plugins.util.ml.TrainingModelRunConfig;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.i18n.DictKey;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class NeuralNetTrainingPanel extends ML_Panel {
    public String runName = "";
    /**
     * Defaults that createModelRunConfig copies into the config; useExistingInputs overwrites them
     * with an earlier run's values.
     */
    public int numImagesInTraining = 1000;
    public boolean deleteTrainingFolder = false;
    public int numEpochs = 10;
    public int imageWidth = 128;
    public int imageHeight = 128;
    /**
     * createModelRunConfig reads this field's filePath, so it must be set before a config is
     * built.
     */
    public ML_NeuralNetwork selectedNeuralNetwork = null;
    public boolean outputMultiChannelData = false;
    public boolean outputMultiChannelDataInterleaved = false;
    public boolean outputRawMultiChannelData = false;
    // Padding options
    public boolean randomPaddingPixels = false;
    /**
     * Only ever true when random padding is off; createModelRunConfig maps it to a white padding
     * color, and otherwise black.
     */
    public boolean whitePadding = false;

    // Use existing training images folder as input image folder
    public File existingTrainingInputsFolder = null;
    public File previousSaveModelDir = null;
    protected TrainingEnterNamePanel enterNamePanel;
    protected TrainingChooseNeuralNetPanel chooseNeuralNetPanel;
    protected TrainingConfigureParametersPanel configureParametersPanel;
    protected TrainingSelectPopulationsPanel selectPopulationsPanel;
    protected JButton trainingButton;

    public NeuralNetTrainingPanel(ML_Tool dlog) {
        super(dlog);
        // initializePanel creates the sub-panels that the following calls use; adjust also reads
        // the training button built there.
        initializePanel();
        enterNamePanel.updateInfoLabel();
        chooseNeuralNetPanel.selectFirstModel();
        configureParametersPanel.updateInfoLabel();
        adjust();
        updateCNNInfo();
    }

    @Override
    protected void initializePanel() {
        super.initializePanel();
        // Building the header also creates trainingButton.
        JComponent header = makeHeaderRow();

        enterNamePanel = new TrainingEnterNamePanel(this, true);
        chooseNeuralNetPanel = new TrainingChooseNeuralNetPanel(this, false);
        configureParametersPanel = new TrainingConfigureParametersPanel(this, false);
        selectPopulationsPanel = new TrainingSelectPopulationsPanel(this, false);

        add(header);

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        JScrollPane scrollPane = new JScrollPane(innerPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setAlignmentX(LEFT_ALIGNMENT);
        scrollPane.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        innerPanel.add(enterNamePanel);
        innerPanel.add(chooseNeuralNetPanel);
        innerPanel.add(configureParametersPanel);
        innerPanel.add(selectPopulationsPanel);
        innerPanel.add(Box.createVerticalGlue());

        add(scrollPane);

        for (int i = 0; i < getComponentCount(); i++) {
            ML_GUI_Mgr.setAlignments((JComponent) getComponent(i));
        }
    }

    private JComponent makeHeaderRow() {
        FJLabel label = new FJLabel("Create a New Model");
        label.setFont(labelFont);
        GuiFactory.setSizes(label, new Dimension(500, 30));

        makeTrainingButton();

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        panel.add(label);
        panel.add(trainingButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    private JButton makeTrainingButton() {
        trainingButton = ML_Panel.makeButton("Do Training", "Create a new model using the selected training populations");
        trainingButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // extractPromptOptions fills the fields and sets userMessage; when any check
                // fails, the message is shown as a warning and training is not started.
                if (!extractPromptOptions()) {
                    SDialogs.notify(userMessage, QDialog.WARNING_MESSAGE, mlTool);
                    return;
                }
                getMgr().initiateTraining(createModelRunConfig());
            }
        });
        return trainingButton;
    }

    /**
     * Works as a toggle. If existing inputs are already in use, it clears them and restores the
     * button text. Otherwise it asks for a folder, starting in the models folder, and accepts it
     * only if the folder is named exactly "training" and holds at least two subfolders. For
     * example, training/ containing classA and classB gives msg "/classA /classB ".
     */
    public void useExistingInputs() {

        boolean canUseExisting = false;
        List<File> subDirs = new ArrayList<File>();
        String msg = "";

        if (existingTrainingInputsFolder != null) {
            existingTrainingInputsFolder = null;
            selectPopulationsPanel.useExistingInputs("Use Previous Inputs", "Select a folder of training inputs from an earlier training run", "");
        } else {

            File dir = getMgr().getModelsFolder();

            dir = SDialogs.askUserDirectory(dir, new DictKey("Choose folder containing subfolders of training images (folder is named 'training')"), false);
            if (dir != null && dir.exists() && "training".equals(dir.getName())) {
                for (File f : dir.listFiles()) {
                    if (f.isDirectory()) {
                        subDirs.add(f);
                        msg += "/" + f.getName() + " ";
                    }
                }
            }

            // A cancelled dialog leaves dir null and skips both branches, so canUseExisting stays
            // false.
            if (dir != null && subDirs.size() < 2) {
                SDialogs.notify("Did not find subfolders of training images in\n" + dir.getAbsolutePath());
                msg = "";
            } else if (dir != null) {

                canUseExisting = true;
                existingTrainingInputsFolder = dir;
                selectPopulationsPanel.useExistingInputs("Cancel Previous Inputs", "No longer use existing subfolders of images for training", "");
                selectPopulationsPanel.updateExampleImages();
                configureParametersPanel.updateInfoLabel();

                // The parent of the training folder is the earlier run's model folder, and that
                // run's settings are loaded from it.
                File modelFolder = dir.getParentFile();
                ML_TrainingRun trainingRun = ML_TrainingRun.createModelRun(modelFolder);

                List<BD_CellView_Lens> plugins = getTrainingPlugins(trainingRun);

                updatePluginsTable(plugins);

                randomPaddingPixels = trainingRun.runConfig.randomPaddingPixels;
                outputMultiChannelData = trainingRun.runConfig.outputMultiChannelData;
                outputMultiChannelDataInterleaved = trainingRun.runConfig.outputMultiChannelDataInterleaved;
                outputRawMultiChannelData = trainingRun.runConfig.outputRawMultiChannelData;
                // Padding counts as white only when the stored color is white and random padding
                // is off.
                whitePadding = trainingRun.runConfig.paddingColor.equals(Color.white) && !randomPaddingPixels;

                imageWidth = trainingRun.runConfig.imageWidth;
                imageHeight = trainingRun.runConfig.imageHeight;
                numImagesInTraining = trainingRun.runConfig.numTrainingImages;

                configureParametersPanel.useExistingInputs(trainingRun);
            }
        }

        // The shared tail runs on every path, so after clearing or a failed choice the plugin
        // table is re-enabled and deleteTrainingFolder becomes true.
        selectPopulationsPanel.useExistingInputs(msg, !canUseExisting);
        deleteTrainingFolder = !canUseExisting;
        configureParametersPanel.useExistingInputs(!canUseExisting);
        enablePluginsTable(!canUseExisting);
        adjust();
    }

    public void updateCNNInfo() {
        chooseNeuralNetPanel.updateCNNInfo();
        selectPopulationsPanel.updateExampleImages();
    }

    public List<FileWithEvent> findExampleImageFiles() {
        List<FileWithEvent> files = new ArrayList<FileWithEvent>();
        for (BD_CellView_Lens p : getSelectedPlugins()) {
            FileWithEvent fwe = p.getFirstFileWithEvent(mlTool.getWorkspace());
            if (fwe == null) {
                // When a plugin has no event file yet, it loads up to 5 events (fewer if its count
                // is smaller) and tries again. Plugins that still have none are skipped, so the
                // list can be shorter than the selection.
                p.populateEventsFromFile(Math.min(p.count, 5), mlTool.getWorkspace(), false);
                fwe = p.getFirstFileWithEvent(mlTool.getWorkspace());
            }

            if (fwe != null) {
                files.add(fwe);
            }
        }
        return files;
    }

    public boolean extractPromptOptions() {
        userMessage = "";

        boolean useExistingInputs = existingTrainingInputsFolder != null;
        // Existing inputs already contain the class subfolders, so the two-population rule does
        // not apply to them.
        if (!useExistingInputs && getSelectedPlugins().size() < 2) {
            userMessage = "Must select at least two populations for training";
        }

        String s = enterNamePanel.inputName.getText();
        runName = s;
        // Check that name does not already exist
        for (String existingRun : getMgr().getTrainingRunNames()) {
            if (existingRun.equals(runName)) {
                userMessage = "\nThere already exists a training run with the name " + runName;
            }
        }

        configureParametersPanel.extractPromptOptions();
        // Existing inputs are never deleted, whatever the checkbox says.
        deleteTrainingFolder = useExistingInputs ? false : selectPopulationsPanel.deleteFolderCB.isSelected();
        chooseNeuralNetPanel.setSelectedNeuralNet();

        // True only when no check set a message.
        return userMessage.isEmpty();
    }

    private List<BD_CellView_Lens> getTrainingPlugins(ML_TrainingRun trainingRun) {
        List<BD_CellView_Lens> plugins = new ArrayList<BD_CellView_Lens>();
        // Plugins are returned in the order of the trainer IDs; a plugin is added for each ID
        // equal to its popId.
        for (String id : trainingRun.getTrainerIds()) {
            for (BD_CellView_Lens p : getAllPluginNodes()) {
                if (id.equals(p.popId))
                    plugins.add(p);
            }
        }
        return plugins;
    }

    public TrainingModelRunConfig createModelRunConfig() {
        TrainingModelRunConfig config = new TrainingModelRunConfig(null);

        // Reuse also requires that the chosen folder still exists on disk.
        boolean useExistingImages = existingTrainingInputsFolder != null && existingTrainingInputsFolder.exists();

        if (useExistingImages) {
            File modelFolder = existingTrainingInputsFolder.getParentFile();
            ML_TrainingRun existingTrainingRun = ML_TrainingRun.createModelRun(modelFolder);
            // The earlier run's config becomes the base, keeping its image size, padding and
            // channel options; only the inputs folder, trainers and deletion flag are overridden
            // here.
            config = existingTrainingRun.runConfig;
            config.existingTrainingInputsFolder = existingTrainingInputsFolder;
            config.trainers = getTrainingPlugins(existingTrainingRun);

            config.deleteTrainingFolder = false;

        } else {
            config.trainers = getSelectedPlugins();

            config.deleteTrainingFolder = deleteTrainingFolder;

            config.imageWidth = imageWidth;
            config.imageHeight = imageHeight;
            config.randomPaddingPixels = randomPaddingPixels;
            config.paddingColor = whitePadding ? Color.white : Color.black;

            config.outputMultiChannelData = outputMultiChannelData;
            config.outputMultiChannelDataInterleaved = outputMultiChannelDataInterleaved;
            config.outputRawMultiChannelData = outputRawMultiChannelData;
        }

        // These values apply in both cases, so even a reused config gets the new name, epochs,
        // image count, network and folders.
        config.runName = runName;
        config.numEpochs = numEpochs;
        config.numTrainingImages = numImagesInTraining;
        String plist = selectedNeuralNetwork.filePath;
        config.neuralNetworkCreationFile = new File(plist);
        // The run folder is named after runName inside the models folder, and it also serves as
        // the model and script folder.
        config.runFolder = new File(getMgr().getModelsFolder(), runName);

        config.modelFolder = config.runFolder;
        config.scriptFolder = config.runFolder;

        // Created before the training images folder, which in the new-inputs case lies inside it.
        config.runFolder.mkdirs();

        if (useExistingImages) {
            config.trainingImagesFolder = config.existingTrainingInputsFolder;
        } else {
            config.trainingImagesFolder = new File(config.runFolder, "training");
        }
        config.trainingImagesFolder.mkdirs();
        config.timestamp = System.currentTimeMillis();

        return config;
    }

    @Override
    public void adjust() {
        // More than one selected population, or an existing inputs folder, plus a chosen network,
        // are needed to enable training.
        boolean canTrain = getSelectedPlugins().size() > 1 || existingTrainingInputsFolder != null;
        canTrain &= chooseNeuralNetPanel.hasCNNSelection();

        trainingButton.setEnabled(canTrain);
        // Saving training populations depends only on at least two being selected, not on the
        // network choice.
        selectPopulationsPanel.saveTrainingPopsButton.setEnabled(getSelectedPlugins().size() > 1);
    }

    @Override
    protected void setSelectedPluginsFromTable() {
        super.setSelectedPluginsFromTable();
        selectPopulationsPanel.updateInfoLabel();
        selectPopulationsPanel.updateExampleImages();
    }

    public void propertyChange(PropertyChangeEvent evt) {

        if (ML_Operation.PluginAdded.matches(evt) || ML_Operation.PluginRemoved.matches(evt)
                || ML_Operation.ML_ToolOpened.matches(evt)) {
            updatePluginsTable(null);
            // Any change to plugins, or the tool being opened, drops the reuse of existing inputs,
            // because the plugin table has just been rebuilt.
            existingTrainingInputsFolder = null;
        }
    }
}
