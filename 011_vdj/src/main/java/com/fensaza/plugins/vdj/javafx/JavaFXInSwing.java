/*
 * Opens the plugin's JavaFX window from an FXML layout in the plugin folder and creates a Swing
 * frame that holds an embedded JFXPanel. initializeSwingJFrame runs on the calling thread. It
 * resets the shared context singletons, builds the frame, then queues initializeJavaFX on the FX
 * thread, which loads the layout, styles the scene and shows the stage. The frame, panel and stage
 * live in static fields that listeners on both toolkits read, and the stage's width and height
 * changes are copied onto the frame. Closing the stage goes through stageClose, reached from the
 * stage's own close request or from a context event.
 */
package com.fensaza.plugins.vdj.javafx;

import com.fensaza.plugins.vdj.classes.VDJ_Explorer;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.javafx.application.ApplicationController;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.context.ContextClonotypes;
import com.fensaza.plugins.vdj.javafx.panels.populations.context.ContextPopulationsPanel;
import com.fensaza.plugins.vdj.utilities.JarUtilities;
import com.sun.javafx.css.StyleManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public class JavaFXInSwing {

    //Swing window frame that hosts JFXPanel
    public static JFrame swingJFrame;

    public static JFXPanel jfxPanel;
    /**
     * Null means no window exists. It is set in initializeJavaFX and cleared when the Swing frame
     * closes.
     */
    public static Stage jfxStage;

    /**
     * These minimums bound both the frame and the stage. The size listeners copy only values
     * strictly above them.
     */
    private static int minimumWindowWidth = 1400;
    private static int minimumWindowHeight = 540;

    private static int INITIAL_WINDOW_HEIGHT = 800;
    private static int INITIAL_WINDOW_WIDTH = 1400;

    /**
     * Reached through the FX queue from the stage's close request and from a context close event.
     */
    public static void stageClose() {
        jfxStage.close();
    }

    public static void initializeSwingJFrame() {

        // A new window is built only when there is no stage or the last one is hidden. Otherwise
        // the call does nothing.
        if (jfxStage == null || !jfxStage.isShowing()) {
            ContextVDJ contextVDJ = ContextVDJ.getInstance();
            // The listeners of an earlier window would load its panels and modals again.
            contextVDJ.setChanges(new PropertyChangeSupport(contextVDJ));
            // The context singletons are reset before any panel is built, so the new window starts
            // from fresh state.
            contextVDJ.reset();

            ContextPopulationsPanel contextPopulationsPanel = ContextPopulationsPanel.getInstance();
            contextPopulationsPanel.reset();

            ContextClonotypes contextClonotypes = ContextClonotypes.getInstance();
            contextClonotypes.reset();

            final String version = VDJ_Explorer.getVersionName();

            swingJFrame = new JFrame(version);
            // The frame does not close itself. The adapter below disposes it and clears the shared
            // fields.
            swingJFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            swingJFrame.addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent windowEvent) {

                    swingJFrame.dispose();
                    // The stage is kept in a local before the field is cleared, so the queued
                    // lambda still hides that stage.
                    final Stage stage = jfxStage;
                    jfxStage = null;
                    swingJFrame = null;
                    javafx.application.Platform.runLater(() -> {
                        if (stage != null) {
                            stage.hide();
                        }
                    });
                }
            });

            swingJFrame.setLayout(new BorderLayout());
            // Creating a JFXPanel starts the JavaFX runtime, which must be running before the
            // runLater call below.
            jfxPanel = new JFXPanel();
            jfxPanel.setName(version);
            swingJFrame.add(jfxPanel, BorderLayout.CENTER);

            swingJFrame.pack();
            //Set size of window
            swingJFrame.setSize(INITIAL_WINDOW_WIDTH, INITIAL_WINDOW_HEIGHT);
            swingJFrame.setMinimumSize(new Dimension(minimumWindowWidth, minimumWindowHeight));
            swingJFrame.setLocationRelativeTo(null);
            swingJFrame.setResizable(false);
            swingJFrame.setBackground(Color.WHITE);

            // JavaFX objects must be created on the FX application thread, so stage setup is
            // queued there.
            Platform.runLater(() -> {
                initializeJavaFX();
            });
        }
    }

    private static void addContextCloseRequestListener() {
        ContextVDJ contextVDJ = ContextVDJ.getInstance();

        // Only a "CLOSE_REQUEST_CHANGE" event whose new value is true closes the stage; the name
        // match ignores case. A null new value would fail on unboxing.
        contextVDJ.addPropertyChangeListener((PropertyChangeEvent event) -> {
            if (event.getPropertyName().equalsIgnoreCase("CLOSE_REQUEST_CHANGE")) {
                boolean closeRequest = (Boolean) event.getNewValue();
                if (closeRequest) {
                    stageClose();
                }
            }
        });
    }

    public static void initializeJavaFX() {
        try {
            // The layout is read from a file in the plugin folder, not from the jar. A bad path
            // surfaces as an IOException from load.
            URL url = Paths.get(VDJ_Explorer.getPluginFolderPath(), "Application.fxml").toUri().toURL();
            if (url == null) {
                return;
            }

            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setClassLoader(JavaFXInSwing.class.getClassLoader());
            fxmlLoader.setLocation(url);

            ApplicationController applicationController = new ApplicationController() {
                @Override
                public void initialize(URL url, ResourceBundle rb) {
                    super.initialize(url, rb);
                }
            };

            // The controller is set before load so the loader binds this instance to the FXML.
            fxmlLoader.setController(applicationController);
            fxmlLoader.load();

            Parent root = fxmlLoader.getRoot();

            Scene scene = new Scene(root);

            loadApplicationCss(scene);

            jfxStage = new Stage();
            jfxStage.setScene(scene);

            // Defer the close to the FX queue and consume the original request
            jfxStage.setOnCloseRequest((javafx.stage.WindowEvent we) -> {
                Platform.runLater(() -> {
                    stageClose();
                });
                we.consume();
            });

            // For example, a new width of 1600 resizes the frame to 1600 by its current height. A
            // width of exactly 1400 is not copied.
            jfxStage.widthProperty().addListener((obs, oldVal, newWidth) -> {
                if (newWidth.intValue() > minimumWindowWidth) {
                    swingJFrame.setSize(newWidth.intValue(), swingJFrame.getHeight());
                }
            });

            jfxStage.heightProperty().addListener((obs, oldVal, newHeight) -> {
                if (newHeight.intValue() > minimumWindowHeight) {
                    swingJFrame.setSize(swingJFrame.getWidth(), newHeight.intValue());
                }
            });

            jfxStage.setResizable(true);
            jfxStage.setMinHeight(minimumWindowHeight);
            jfxStage.setMinWidth(minimumWindowWidth);

            jfxStage.setWidth(INITIAL_WINDOW_WIDTH);
            jfxStage.setHeight(INITIAL_WINDOW_HEIGHT);

            // The listener is added to the change support that initializeSwingJFrame installed, so
            // listeners from earlier windows are gone.
            addContextCloseRequestListener();

            jfxStage.show();
        } catch (MalformedURLException ex) {
            JOptionPane.showMessageDialog(null, "Error in getting FXML file");
        } catch (IOException exception) {
            JOptionPane.showMessageDialog(null, "Error in JavaFX loading FXML");
        }
    }

    /**
     * Each stylesheet is added to this scene and also registered process-wide as a user-agent
     * stylesheet through StyleManager.
     */
    private static void loadApplicationCss(Scene scene) {
        //Load other stylesheets here
        List<String> stylesheets = new ArrayList<>();

        String applicationCssPath = JarUtilities.ExportFileFromPluginJar("/com/fensaza/plugins/vdj/javafx/application/Application.css");
        stylesheets.add(applicationCssPath);

        for (String stylesheet : stylesheets) {
            scene.getStylesheets().add(stylesheet);
            StyleManager.getInstance().addUserAgentStylesheet(stylesheet);
        }
    }

    /**
     * Four lookups are tried in order, and any exception, including a null resource, falls through
     * to the next. For example, "a/b/x.css" is first looked up whole with this class's loader. It
     * is then cut to "x.css" and retried with the same loader, then with VDJ_Explorer's loader,
     * and finally exported from the plugin jar under that short name. If all four fail, the result
     * is an empty string.
     */
    public static String addStylesheet(String stylesheet) {
        String sheet = "";
        try {
            sheet = JavaFXInSwing.class.getClassLoader().getResource(stylesheet).toExternalForm();
        } catch (Exception e) {
            try {
                stylesheet = stylesheet.substring(stylesheet.lastIndexOf("/") + 1, stylesheet.length());
                sheet = JavaFXInSwing.class.getClassLoader().getResource(stylesheet).toExternalForm();
            } catch (Exception ex) {
                try {
                    sheet = VDJ_Explorer.class.getClassLoader().getResource(stylesheet).toExternalForm();
                } catch (Exception excep) {
                    try {
                        sheet = JarUtilities.ExportFileFromPluginJar(stylesheet);
                    } catch (Exception e1) {
                    }
                }
            }
        }
        return sheet;
    }
}
