/*
 * Hosts the CBA JavaFX interface from a Swing JFrame and ties its shutdown to the shared Context.
 * initializeSwingJFrame builds the frame with an embedded JFXPanel, then schedules
 * initializeJavaFX on the JavaFX thread. That method loads Application.fxml from the plugin folder
 * with an ApplicationController on the same Context, styles it, and shows it in its own Stage.
 * Stage size changes above the minimums are copied onto the frame. Closing the stage, or a
 * CLOSE_REQUEST_CHANGE event with value true, ends in stageClose, while closing the frame only
 * hides the stage.
 */
package com.fensaza.plugins.cba.javafx;

import com.fensaza.plugins.cba.classes.CBA;
import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.javafx.application.ApplicationController;
import com.fensaza.plugins.cba.javafx.panels.beads.AbstractContextController;
import com.fensaza.plugins.cba.utilities.JarUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class JavaFXInSwing extends AbstractContextController implements PropertyChangeListener {
    private JFrame swingJFrame;
    private JFXPanel jfxPanel;
    private Stage jfxStage;

    /**
     * Used as the minimum size for both the frame and the stage, and as the threshold in the stage
     * size listeners.
     */
    private static int minimumWindowWidth = 1400;
    private static int minimumWindowHeight = 540;

    /**
     * Initial size applied to both the frame and the stage.
     */
    private static int INITIAL_WINDOW_HEIGHT = 800;
    private static int INITIAL_WINDOW_WIDTH = 1400;

    public JavaFXInSwing(Context context) {
        super(context);
    }

    public void initialize(URL location, ResourceBundle resources) {
    }

    /**
     * Order matters: the close request is set while context is still non-null, then the stage is
     * closed and the reference dropped. It needs jfxStage, so it works only after initializeJavaFX
     * has created the stage.
     */
    public void stageClose() {
        context.setCloseRequest(true);
        jfxStage.close();
        context = null;
    }

    /**
     * Initialize the swing JFrame.
     */
    public void initializeSwingJFrame() {
        swingJFrame = new JFrame("CBA");
        // The frame does not close itself; the listener below only hides the JavaFX stage, routed
        // through Platform.runLater because stage calls belong on the JavaFX thread.
        swingJFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        swingJFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                Platform.runLater(() -> {
                    jfxStage.hide();

                });
            }
        });
        swingJFrame.setLayout(new BorderLayout());
        // Creating a JFXPanel also starts the JavaFX runtime, which the Platform.runLater call at
        // the end of this method depends on.
        jfxPanel = new JFXPanel();
        swingJFrame.add(jfxPanel, BorderLayout.CENTER);
        swingJFrame.pack();
        swingJFrame.setSize(INITIAL_WINDOW_WIDTH, INITIAL_WINDOW_HEIGHT);
        swingJFrame.setMinimumSize(new Dimension(minimumWindowWidth, minimumWindowHeight));
        swingJFrame.setLocationRelativeTo(null);
        swingJFrame.setResizable(false);
        swingJFrame.setBackground(Color.BLACK);
        Platform.runLater(this::initializeJavaFX);
    }

    @Override
    public void propertyChangeImpl(PropertyChangeEvent evt) {
        switch (evt.getPropertyName()) {
            case Context.CLOSE_REQUEST_CHANGE:
                // The cast expects a Boolean, as setCloseRequest fires; a false value is ignored.
                boolean closeRequest = (boolean) evt.getNewValue();
                if (closeRequest) {
                    stageClose();
                }
        }
    }

    public void initializeJavaFX() {
        URL url;
        try {
            // Resolves Application.fxml inside the folder returned by CBA.getPluginFolderPath as a
            // file URL.
            url = Paths.get(CBA.getPluginFolderPath(), "Application.fxml")
                    .toUri()
                    .toURL();
            if (url == null) {
                return;
            }
            FXMLLoader fxmlLoader = new FXMLLoader();
            // Uses this plugin's class loader so that classes named in the FXML resolve from the
            // plugin.
            fxmlLoader.setClassLoader(JavaFXInSwing.class.getClassLoader());
            fxmlLoader.setLocation(url);
            ApplicationController applicationController = new ApplicationController(context) {
                @Override
                public void initialize(URL url, ResourceBundle rb) {
                    super.initialize(url, rb);
                }
            };
            // The controller is supplied in code, which gives it the shared context and requires
            // the FXML not to declare a controller of its own.
            fxmlLoader.setController(applicationController);
            fxmlLoader.load();
            Parent root = fxmlLoader.getRoot();
            Scene scene = new Scene(root);
            loadApplicationCss(scene);
            jfxStage = new Stage();
            jfxStage.setScene(scene);
            // Consuming the event stops the default close; stageClose runs later on the JavaFX
            // thread, marks the close request and then closes the stage itself.
            jfxStage.setOnCloseRequest(event -> {
                Platform.runLater(this::stageClose);
                event.consume();
            });
            // Copies the stage width onto the frame only above the minimum: a width of 1500
            // resizes the frame to 1500 at its current height, while 1400 leaves it unchanged.
            jfxStage.widthProperty().addListener((ChangeListener<Number>) (obs, oldWidth, newWidth) -> {
                if (newWidth.intValue() > minimumWindowWidth) {
                    swingJFrame.setSize(newWidth.intValue(), swingJFrame.getHeight());
                }
            });
            jfxStage.heightProperty().addListener((ChangeListener<Number>) (obs, oldHeight, newHeight) -> {
                if (newHeight.intValue() > minimumWindowHeight) {
                    swingJFrame.setSize(swingJFrame.getWidth(), newHeight.intValue());
                }
            });
            jfxStage.setResizable(true);
            jfxStage.setMinHeight(minimumWindowHeight);
            jfxStage.setMinWidth(minimumWindowWidth );
            jfxStage.setWidth(INITIAL_WINDOW_WIDTH);
            jfxStage.setHeight(INITIAL_WINDOW_HEIGHT);
            jfxStage.show();
        } catch (MalformedURLException ex) {
            JOptionPane.showMessageDialog(null, "Error in getting FXML file");
        } catch (IOException exception) {
            JOptionPane.showMessageDialog(null, "Error in JavaFX loading FXML");
        }
    }

    private static void loadApplicationCss(Scene scene) {
        List<String> stylesheets = new ArrayList<>();
        // Extracts the CSS from the plugin jar through JarUtilities; addStylesheet then resolves
        // the returned path string.
        String applicationCssPath = JarUtilities.ExportFileFromPluginJar("/com/fensaza/plugins/cba/javafx/application/Application.css");
        stylesheets.add(applicationCssPath);
        for (String stylesheet : stylesheets) {
            scene.getStylesheets().add(addStylesheet(stylesheet));
        }
    }

    /**
     * Get and add a stylesheet for a particular path
     *
     * @param stylesheet that has to be loaded
     * @return the string indicating the path from where the stylesheet is loaded
     */
    public static String addStylesheet(String stylesheet) {
        // Tries four lookups in turn, each failure, including a null URL from getResource, falling
        // through to the next, and returns an empty string if all of them fail.
        String sheet = "";
        try {
            sheet = JavaFXInSwing.class.getClassLoader().getResource(stylesheet).toExternalForm();
        } catch (Exception e) {
            try {
                // Keeps only the text after the last slash, so "/a/b/Application.css" becomes
                // "Application.css"; the two later attempts also use this shortened name.
                stylesheet = stylesheet.substring(stylesheet.lastIndexOf("/") + 1, stylesheet.length());
                sheet = JavaFXInSwing.class.getClassLoader().getResource(stylesheet).toExternalForm();
            } catch (Exception ex) {
                try {
                    sheet = CBA.class.getClassLoader().getResource(stylesheet).toExternalForm();
                } catch (Exception excep) {
                    try {
                        // Last resort: export the bare file name from the plugin jar; a failure
                        // here is swallowed and leaves sheet empty.
                        sheet = JarUtilities.ExportFileFromPluginJar(stylesheet);
                    } catch (Exception e1) {
                    }
                }
            }
        }
        return sheet;
    }
}
