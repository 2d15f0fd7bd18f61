/*
 * Swing frame that hosts the HyperFinder JavaFX views inside a JFXPanel. The constructor builds
 * the frame, while the progress and gating-strategy views are created later on the JavaFX thread
 * and handed to their controllers. Closing the window goes through a listener that asks before
 * interrupting an unfinished search. sizeAndShowFrame must be called separately to make the frame
 * visible.
 */
package com.fensaza.plugins.hyperfinder.gui;

import com.fensaza.plugins.hyperfinder.gui.gatingstrategy.GatingStrategyControllerFX;
import com.fensaza.plugins.hyperfinder.gui.gatingstrategy.GatingStrategyViewFX;
import com.fensaza.plugins.hyperfinder.gui.progress.ProgressControllerFX;
import com.fensaza.plugins.hyperfinder.gui.progress.ProgressViewFX;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * UI for HyperFinder.
 */

public class HyperFinderUI_FX extends JFrame {

    private ProgressControllerFX progressController;
    private GatingStrategyControllerFX gatingStrategyController;
    private String targetPopName;
    /**
     * Cached 16x16 icon shared by all frames; it stays null while the resource cannot be found.
     */
    private static ImageIcon myIcon = null;

    public HyperFinderUI_FX(ProgressControllerFX progressController,
                            GatingStrategyControllerFX gatingStrategyController,
                            String targetPopName) {
        this.gatingStrategyController = gatingStrategyController;
        this.progressController = progressController;
        this.targetPopName = targetPopName;
        initComponents();
    }

    /**
     * Sets the size of the FrameWindow and shows the frame.
     */
    public void sizeAndShowFrame() {
        System.out.println("sizing the frame");

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // On a 1920x1080 screen this gives 1632x918, placed at (144, 81) so the frame is centred.
        setSize(screenSize.width * 85 / 100, screenSize.height * 85 / 100);

        int x = (screenSize.width - getSize().width) / 2;
        int y = (screenSize.height - getSize().height) / 2;
        setLocation(x, y);

        this.setVisible(true);
    }


    /**
     * Builds the frame and embeds the JavaFX progress and gating strategy views.
     */
    private void initComponents()
    {
        System.out.println("HyperFinderUI::initComponents on " + Thread.currentThread().getName());
        try {
            // getIcon returns null when the logo resource is missing, so the resulting exception
            // is caught here and the frame simply has no icon.
            setIconImage(getIcon().getImage());

        } catch (NullPointerException e) {
            System.err.println("Icon is null - exception caught");
        }
        final JFXPanel jfxPanel = new JFXPanel();

        this.setLayout(new BorderLayout());
        add(jfxPanel);

        // With the default close action disabled, the listener below alone decides whether the
        // frame closes.
        this.setDefaultCloseOperation(HyperFinderUI_FX.DO_NOTHING_ON_CLOSE);
        setTitle("HyperFinder of " + targetPopName);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.out.println("HyperFinder Window Closing");
                if (!progressController.isAlgorithmDone()) {
                    // Answering No keeps both the window and the search running.
                    int result = JOptionPane.showConfirmDialog(null, "Are you sure that you want to cancel HyperFinder search?", "", JOptionPane.YES_NO_OPTION);
                    if (result == JOptionPane.YES_OPTION) {
                        progressController.interruptSearch();
                        setVisible(false);
                        dispose();
                    }
                } else {
                    setVisible(false);
                    dispose();
                }
            }

        });


        // JavaFX nodes must be created on the JavaFX thread. This block runs after the constructor
        // returns, so the controllers receive their views only some time after construction.
        Platform.runLater(() -> {

            GatingStrategyViewFX gsView = new GatingStrategyViewFX();
            ScrollPane sp = new ScrollPane(gsView);
            ProgressViewFX prog = new ProgressViewFX();
            Scene scene = new Scene(new VBox(prog, sp));

            // The scroll pane takes all spare height, while the progress view keeps its preferred
            // size.
            VBox.setVgrow(sp, Priority.ALWAYS);

            gatingStrategyController.setView(gsView);
            progressController.setUi(prog);
            jfxPanel.setScene(scene);

        });

    }

        public static ImageIcon getIcon() {
            if (myIcon == null) {
                // The lookup repeats on every call until the resource has been found once.
                URL url = HyperFinderUI_FX.class.getClassLoader().getResource("HyFi_logo.png");
                if (url != null) {
                    myIcon = new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH));
                } else {
                    myIcon = null;
                }
            }
            return myIcon;
        }


}
