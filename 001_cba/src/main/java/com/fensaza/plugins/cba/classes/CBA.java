/*
 * Plugin entry point that the host application calls through its population plugin interface.
 * promptForOptions stores the query element and sets runAgain. invokeAlgorithm then checks that
 * the Java runtime major version is at least 17 and records the plugin folder. It copies the FXML,
 * CSS, bead library and font resources out of the jar into that folder, takes a Context copied
 * from the last closed window or a new one, and opens the JavaFX-in-Swing window later on the
 * Swing event thread. Static fields share the query element and folder path with the rest of the
 * plugin through static helpers, and a close request saves the context for the next run.
 */
package com.fensaza.plugins.cba.classes;

import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.javafx.JavaFXInSwing;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Group;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.xml.SElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class CBA implements PopulationPluginInterface, PropertyChangeListener {

    /**
     * Static and overwritten by every promptForOptions and invokeAlgorithm call, so the static
     * helpers below always read the element from the most recent call.
     */
    private static SElement fcmlQueryElementThis;
    /**
     * Holds the absolute plugin folder path, the same value as pluginFolder; getPluginFolderPath
     * returns it.
     */
    private static String cbaParameter = "";
    private static String pluginFolder = "";
    private final String pluginName = "CBA";
    private final static String pluginVersion = "5.2.2";
    private Icon gIcon = null;
    private boolean pluginFinalized = false;
    /**
     * invokeAlgorithm does its work only while this is true. It is cleared only after the version
     * check passes, so a failed check leaves it set.
     */
    private boolean runAgain = false;
    private String sampleParameter = "";
    private Context context = null;
    /**
     * Static so the saved context outlives the plugin instance and is reused by the next run in
     * the same JVM.
     */
    private static Context lastContext = null;

    public static final Context getLastSaved() {
        return lastContext;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        switch (propertyName) {
            case "closeRequestChange":
                boolean closeRequest = (boolean) evt.getNewValue();
                if (closeRequest) {
                    lastContext = context.clone();

                    context.removePropertyChangeListener(this);
                    context = null;
                }
                break;
        }
    }

    public static Group getCurrentGroup() {
        // Reaches the workspace through the stored query element's sample and returns whichever
        // group is current there.
        return getWorkspace().getGroupMgr().getCurrentGroup();
    }

    public static List<Group> getWorkspaceGroups() {
        return FJPluginHelper.getSample(fcmlQueryElementThis).getWorkspace().getGroupMgr().getGroups();
    }

    /**
     * When the plugin is applied directly to a sample there is no parent population, so the
     * sample's own node is returned instead.
     */
    public static PopNode getParentNode() {
        PopNode popNode = FJPluginHelper.getParentPopNode(fcmlQueryElementThis);
        if (popNode == null) {
            return FJPluginHelper.getSample(fcmlQueryElementThis).getSampleNode();
        }
        return popNode;
    }

    public static String getSampleGroupName() {
        return FJPluginHelper.getSample(fcmlQueryElementThis).getWorkspace().getGroupMgr().getCurrentGroup().getName();
    }

    public static File getPluginFolderCSVFile(String CSVName) {
        return new File(getPluginFolderPath(), CSVName + ".csv");
    }

    public static String getPluginFolderPath() {
        return cbaParameter;
    }

    public static Workspace getWorkspace() {
        if (fcmlQueryElementThis != null) {

            Sample sample = FJPluginHelper.getSample(fcmlQueryElementThis);
            if (sample != null) {
                return sample.getWorkspace();
            }

        }
        return null;
    }

    /**
     * Finds the workspace's own Sample object with the same file URI as the given one.
     */
    public static Sample getSample(Sample sample) {
        return getWorkspace().getSampleMgr().findSample(sample.getFileUri());
    }

    public static String getVersionName() {
        return "v" + pluginVersion;
    }

    @Override
    public String getName() {
        return pluginName;
    }

    @Override
    public String getVersion() {
        return pluginVersion;
    }

    @Override
    public SElement getElement() {
        SElement result = new SElement(getName());
        result.setString("cbaParameter", cbaParameter);
        result.setString("sampleParameter", sampleParameter);
        result.setBool("pluginFinalized", pluginFinalized);
        result.setString("pluginFolder", pluginFolder);
        result.setBool("runAgain", runAgain);
        return result;
    }

    @Override
    public void setElement(SElement savedState) {
        cbaParameter = savedState.getString("cbaParameter", cbaParameter);
        pluginFolder = savedState.getString("pluginFolder", pluginFolder);
        runAgain = savedState.getBool("runAgain", runAgain);
        sampleParameter = savedState.getString("sampleParameter", sampleParameter);
        pluginFinalized = savedState.getBool("pluginFinalized", pluginFinalized);
    }

    @Override
    public Icon getIcon() {
        // Loaded once and cached. If the image resource is absent the icon stays null, and the
        // lookup is tried again on the next call.
        if (gIcon == null) {
            URL url = this.getClass().getClassLoader().getResource("CBASmall.png");
            if (url != null) {
                gIcon = new ImageIcon(url);
            }
        }
        return gIcon;
    }

    @Override
    public boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames) {
        fcmlQueryElementThis = fcmlQueryElement;
        runAgain = true;

        return true;
    }

    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File pluginFolder) {
        // When not armed, returns a new, unfilled result without touching the folder or opening a
        // window.
        if (!runAgain) {
            return new ExternalAlgorithmResults();
        }

        try {
            // For "17.0.2" the major version is 17 and passes. For "1.8.0_292" it is 1 and fails.
            // A parse error is caught and handled the same way, with a notice and no window.
            String version = System.getProperty("java.version");
            System.out.println("java version: " + version);
            int v;
            // Takes the major version from the text before the first dot, or the whole text when
            // there is no dot (for example "17").
            v = Integer.parseInt(version.indexOf(".") < 0 ? version : version.substring(0, version.indexOf(".")));
            if (v < 17) {
                throw new IllegalStateException();
            }
        } catch (Throwable ex) {
            SDialogs.notify("Plugin compatible with Fensaza 10.10 or higher");
            return new ExternalAlgorithmResults();
        }

        runAgain = false;
        fcmlQueryElementThis = fcmlQueryElement;
        // Both static paths must be set before collectFXMLFiles, because getJarFiles writes into
        // pluginFolder.
        cbaParameter = pluginFolder.getAbsolutePath();
        CBA.pluginFolder = pluginFolder.getAbsolutePath();
        collectFXMLFiles();

        Context lastSaved = getLastSaved();
        // Works on a copy, so edits in the new window leave the saved snapshot untouched until the
        // next close request.
        context = lastSaved != null ? lastSaved.clone() : new Context();
        // Registers this listener so the close request reaches propertyChange.
        context.addPropertyChangeListener(this);

        // The frame is built on the Swing event thread after invokeAlgorithm has returned, and the
        // double posting puts it behind events queued in the meantime.
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
            JavaFXInSwing frame = new JavaFXInSwing(context);
            frame.initializeSwingJFrame();
        }));

        return new ExternalAlgorithmResults();
    }

    @Override
    public ExportFileTypes useExportFileType() {
        // No exported sample file is requested, so sampleFile carries no data for this plugin.
        return ExportFileTypes.NONE;
    }

    @Override
    public List<String> getParameters() {
        // Requests no parameters and adds none.
        return new ArrayList<>();
    }

    private void collectFXMLFiles() {

        // Maps each output file name to its classpath location. The order of HashMap iteration
        // does not matter because each file is copied on its own.
        HashMap<String, String> pathMap = new HashMap<>();
        pathMap.put("Application.fxml", "/com/fensaza/plugins/cba/javafx/application/Application.fxml");

        pathMap.put("AnalytesPanel.fxml", "/com/fensaza/plugins/cba/javafx/panels/analytes/AnalytesPanel.fxml");
        pathMap.put("BeadsPanel.fxml", "/com/fensaza/plugins/cba/javafx/panels/beads/BeadsPanel.fxml");
        pathMap.put("ClusteringPanel.fxml", "/com/fensaza/plugins/cba/javafx/panels/clustering/ClusteringPanel.fxml");
        pathMap.put("ConcentrationsPanel.fxml", "/com/fensaza/plugins/cba/javafx/panels/concentrations/ConcentrationsPanel.fxml");
        pathMap.put("SamplesPanel.fxml", "/com/fensaza/plugins/cba/javafx/panels/samples/SamplesPanel.fxml");
        pathMap.put("CurveFitPanel.fxml", "/com/fensaza/plugins/cba/javafx/panels/curvefit/CurveFitPanel.fxml");
        pathMap.put("SettingsPanel.fxml", "/com/fensaza/plugins/cba/javafx/panels/settings/SettingsPanel.fxml");

        pathMap.put("SelectCBAKitModal.fxml", "/com/fensaza/plugins/cba/javafx/modals/selectCBAKit/SelectCBAKitModal.fxml");

        pathMap.put("jfx-button.css", "/com/fensaza/plugins/cba/css/controls/jfx-button.css");
        pathMap.put("jfx-toggle-button.css", "/com/fensaza/plugins/cba/css/controls/jfx-toggle-button.css");
        pathMap.put("jfx-combo-box.css", "/com/fensaza/plugins/cba/css/controls/jfx-combo-box.css");

        pathMap.put("BD_CBA_Bead_Library.xml", "/com/fensaza/plugins/cba/resources/BD_CBA_Bead_Library.xml");

        pathMap.put("materialdesignicons-webfont.ttf", "/de/jensd/fx/glyphs/materialdesignicons/materialdesignicons-webfont.ttf");

        for (String name : pathMap.keySet()) {
            String path = pathMap.get(name);
            getJarFiles(path, name);
        }
    }

    /**
     * Copies one text resource line by line, ending every line with a newline, into the plugin
     * folder; a font is copied byte for byte. Always returns true, and a resource that is missing
     * is skipped.
     */
    public boolean getJarFiles(String internalPath, String name) {

        String scriptLine;
        InputStream scriptStream = CBA.class.getResourceAsStream(internalPath);
        File outFile = new File(pluginFolder, name);

        // A font is binary, so it is copied byte for byte and replaces any file already there.
        if (scriptStream != null && name.endsWith(".ttf")) {
            try (InputStream fontStream = scriptStream) {
                Files.copy(fontStream, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                Logger.getLogger(CBA.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (scriptStream != null) {

            StringWriter scriptWriter = new StringWriter();
            BufferedReader rTemplateReader = null;
            try {
                // Reader and writer use the platform default charset.
                rTemplateReader = new BufferedReader(
                        new InputStreamReader(scriptStream));
            } catch (Exception ex) {
            }
            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(outFile.getAbsolutePath())));
            } catch (FileNotFoundException ex) {
                Logger.getLogger(CBA.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (bw != null) {
                try {

                    // Lines are joined with '\n', so Windows line endings in a resource become
                    // plain newlines in the copy.
                    while ((scriptLine = rTemplateReader.readLine()) != null) {
                        scriptWriter.append(scriptLine).append('\n');
                    }

                    bw.write(scriptWriter.toString());
                    bw.close();
                    // Return values are not checked here, and a failure only leaves that file
                    // missing or stale.
                    return true;
                } catch (IOException ex) {
                }
            }
        }
        return true;
    }

}
