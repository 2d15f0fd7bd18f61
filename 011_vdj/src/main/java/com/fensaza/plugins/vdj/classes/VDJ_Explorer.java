/*
 * Connects the plugin host to a JavaFX window. promptForOptions stores the query element in a
 * static field and arms a run. invokeAlgorithm, when armed, records the plugin folder, writes the
 * FXML layouts there and then schedules the Swing frame on the event thread. The static getters
 * find the sample, workspace, group and parent node from the stored query, so they only work after
 * promptForOptions has run. getElement and setElement save and restore the folder and the run
 * flags, and getName adds a random suffix on its first call.
 */
package com.fensaza.plugins.vdj.classes;

import com.fensaza.plugins.vdj.javafx.JavaFXInSwing;
import com.fensaza.plugins.vdj.utilities.JarUtilities;
import com.fensaza.plugins.cba.utilities.StringUtils;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Group;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.SampleList;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * FensaZa population plugin that copies its FXML layouts into the plugin folder and opens the
 * JavaFX window from Swing; most state is static so the UI classes can reach it without an
 * instance.
 */
public class VDJ_Explorer implements PopulationPluginInterface
{
    private static final String pluginVersion = "4.3";

    /**
     * Set by promptForOptions and read by every static lookup below; until then it is null, and
     * that null is what the lookups pass to FJPluginHelper.
     */
    private static SElement fcmlQueryElementThis;
    private static String parameter = "";
    private static String pluginFolder = "";
    /**
     * Static, so the suffix is shared by all instances; the first getName call of each instance
     * replaces it.
     */
    private static String runID = "1"; // ID to prevent loader from caching
    private String pluginName = "VDJ_Explorer";
    private Icon gIcon = null;
    private boolean pluginFinalized = false;
    /**
     * Armed by promptForOptions and cleared by invokeAlgorithm, so each prompt allows one run; it
     * is also saved with the element and restored from it.
     */
    private boolean runAgain = false;
    private String sampleParameter = "";

    private boolean nameSet = false;

    public static Sample getSample()
    {
        return (FJPluginHelper.getSample( fcmlQueryElementThis ));
    }

    public static String getSampleName()
    {
        return (getSample().getName());
    }

    public static Group getCurrentGroup()
    {
        return (getWorkspace().getGroupMgr().getCurrentGroup());
    }

    public static List <Group> getWorkspaceGroups() {
        return (FJPluginHelper.getSample( fcmlQueryElementThis ).getWorkspace().getGroupMgr().getGroups());
    }

    public static PopNode getParentNode()
    {
        PopNode popNode = FJPluginHelper.getParentPopNode(fcmlQueryElementThis);
        // With no parent population the sample's own node is returned, so callers get the sample
        // node rather than null.
        if (popNode == null) { popNode = FJPluginHelper.getSample( fcmlQueryElementThis ).getSampleNode() ; }
        return popNode ;
    }

    public static String getSampleGroupName() {
        return (FJPluginHelper.getSample( fcmlQueryElementThis ).getWorkspace().getGroupMgr().getCurrentGroup().getName());
    }

    public static File getPluginFolderCSVFile(String name)
    {
        // For the name "clones" this gives pluginFolder/clones.csv; pluginFolder stays empty until
        // invokeAlgorithm or setElement fills it.
        return (new File(getPluginFolderPath(), name + ".csv")) ;
    }

    public static String getPluginFolderPath() {
        return pluginFolder ;
    }

    public static File getPluginFolder() {
        return (new File(pluginFolder)) ;
    }

    public static Workspace getWorkspace()
    {
        return FJPluginHelper.getSample( fcmlQueryElementThis ).getWorkspace();
    }

    public static Sample findSample( Sample sample )
    {
        // Returns this workspace's entry that has the same file URI as the given sample.
        return getWorkspace().getSampleMgr().findSample( sample.getFileUri() );
    }

    public static List <Sample> getCurrentGroupSamples()
    {
        Group currentGroup = getCurrentGroup() ;
        SampleList samples = currentGroup.getSampleList();
        // Copies the group's SampleList into a new List through a stream.
        List<Sample> sampleList = samples.stream().collect(Collectors.toList());
        return(sampleList) ;
    }

    public static String getVersionName() {
        return("v" + pluginVersion) ;
    }

    @Override
    public String getName()
    {
        // Only the first call builds the name, as VDJ_Explorer_ followed by the suffix; later
        // calls return the stored name, so the name stays the same for each instance. getElement
        // also calls this, so saving an instance fixes its name.
        if (!nameSet) { // this forces the loader to load a new copy
            runID = StringUtils.getSaltString(4);
            pluginName = pluginName + "_" + runID ;
            nameSet = true ;
            return (pluginName) ;
        } else return this.pluginName;
    }

    @Override
    public String getVersion()
    {
        return pluginVersion;
    }

    @Override
    public SElement getElement()
    {
        // write whatever needs to be saved for restart
        SElement result = new SElement( getName() );
        // After invokeAlgorithm, parameter and pluginFolder hold the same absolute path. runAgain
        // is saved too, so a prompt that has not yet been followed by a run stays armed after a
        // restore.
        result.setString( "parameter", parameter );
        result.setString("sampleParameter", sampleParameter);
        result.setBool("pluginFinalized", pluginFinalized);
        result.setString("pluginFolder", pluginFolder);
        result.setBool("runAgain", runAgain) ;
        return result;
    }

    @Override
    public void setElement(SElement savedState )
    {
        // read parameters back in
        parameter = savedState.getString( "parameter", parameter );
        // Each read passes the current value as its default, so attributes missing from the saved
        // element leave the field unchanged.
        pluginFolder = savedState.getString( "pluginFolder", pluginFolder);
        runAgain = savedState.getBool("runAgain", runAgain) ;
        sampleParameter = savedState.getString( "sampleParameter",sampleParameter );
        pluginFinalized = savedState.getBool("pluginFinalized",pluginFinalized );
    }

    @Override
    public Icon getIcon() {
        // The icon is loaded once and cached; if the resource is missing, gIcon stays null, the
        // lookup is retried on each call and null is returned.
        if (gIcon == null) {
            URL url = this.getClass().getClassLoader().getResource("com/fensaza/plugins/vdj/resources/VDJ_v2_Icon.png");
            if (url != null)
                gIcon = new ImageIcon(url);
        }
        return gIcon;
    }

    @Override
    public boolean promptForOptions( SElement fcmlQueryElement, List <String> parameterNames ) {
        // keep the query for later use in "JavaFXInSwing"
        fcmlQueryElementThis = fcmlQueryElement ;
        // Arms invokeAlgorithm for exactly one run; returning true accepts the options.
        runAgain = true ;
        return true;
    }

    @Override
    public ExternalAlgorithmResults invokeAlgorithm( SElement fcmlQueryElement, File sampleFile, File pluginFolder )
    {
        if (!runAgain) return(new ExternalAlgorithmResults()) ; // check if we want to run again or not
        // Clearing the flag before the work means a second call without a new prompt returns empty
        // results.
        runAgain = false ;
        parameter = pluginFolder.getAbsolutePath(); // assign this to the global variable to retrieve the plugin folder
        // The parameter named pluginFolder hides the static field, so this. is needed to store the
        // path where the static getters read it.
        this.pluginFolder = pluginFolder.getAbsolutePath();

        // Runs at once, before the frame is queued, so the layout files are written before
        // initializeSwingJFrame executes.
        collectFXMLFiles();

        // Swing and JavaFX
        SwingUtilities.invokeLater(() -> {
            // Queued on the Swing event thread; invokeAlgorithm returns its empty result without
            // waiting for the window.
            JavaFXInSwing.initializeSwingJFrame() ;
        });

        return (new ExternalAlgorithmResults());
    }

    @Override
    public ExportFileTypes useExportFileType() {
        // Asks the host for no export file type.
        return ExportFileTypes.NONE ;
    }

    @Override
    public List <String> getParameters() {
        // No parameters are requested; each call returns a new empty list.
        return(new ArrayList<>());
    }

    private void collectFXMLFiles() {
        // Maps each output file name to its classpath location; the key becomes the file's name
        // inside the plugin folder.
        HashMap<String, String> pathMap = new HashMap<>();

        pathMap.put("Application.fxml", "/com/fensaza/plugins/vdj/javafx/application/Application.fxml");

        pathMap.put("SettingsPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/settings/SettingsPanel.fxml");

        pathMap.put("MetadataPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/metadata/MetadataPanel.fxml");

        pathMap.put("CellsPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/cells/CellsPanel.fxml");

        pathMap.put("ClonotypesPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/clonotypes/ClonotypesPanel.fxml");

        pathMap.put("MetricsPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/metrics/MetricsPanel.fxml");

        pathMap.put("CreateExperimentModal.fxml", "/com/fensaza/plugins/vdj/javafx/modals/createExperiment/CreateExperimentModal.fxml");

        pathMap.put("WarningModal.fxml", "/com/fensaza/plugins/vdj/javafx/modals/warning/WarningModal.fxml");

        pathMap.put("ClonotypesCellsAnalysisPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/clonotypes/analysis/cells/ClonotypesCellsAnalysisPanel.fxml");

        pathMap.put("TBAdbAnalysisPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/clonotypes/analysis/tbadb/TBAdbAnalysisPanel.fxml");

        pathMap.put("McPASTCRAnalysisPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/clonotypes/analysis/mcpastcr/McPASTCRAnalysisPanel.fxml");

        pathMap.put("ClonotypesChartsAnalysisPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/clonotypes/analysis/charts/ClonotypesChartsAnalysisPanel.fxml");

        pathMap.put("PopulationsPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/populations/PopulationsPanel.fxml");

        pathMap.put("PopulationsCellsAnalysisPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/populations/analysis/cells/PopulationsCellsAnalysisPanel.fxml");

        pathMap.put("PopulationsChartsAnalysisPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/populations/analysis/charts/PopulationsChartsAnalysisPanel.fxml");

        pathMap.put("PopulationsClonotypesPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/populations/analysis/clonotypes/PopulationsClonotypesPanel.fxml");

        pathMap.put("PopulationsComparisonPanel.fxml", "/com/fensaza/plugins/vdj/javafx/panels/populations/analysis/comparison/PopulationsComparisonPanel.fxml");

        // HashMap order is unspecified, which does not matter here because each entry is written
        // on its own.
        for (String name : pathMap.keySet()) {

            String path = pathMap.get(name);

            File outFile = new File(getPluginFolder(), name);

            // Passes the classpath path and the target file to JarUtilities.getJarFile; the target
            // lies in the folder that invokeAlgorithm set just before.
            JarUtilities.getJarFile(path, outFile);

        }
    }
}
