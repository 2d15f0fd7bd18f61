package com.fensaza.plugins.gui;

import com.treestar.fensaza.application.graphwindow.AbstractGraphWinController;
import com.treestar.fensaza.application.graphwindow.gatewindow.view.GatePanel;
import com.treestar.fensaza.application.graphwindow.view.AbstractGraphContainer;
import com.treestar.fensaza.application.graphwindow.view.FensaZaGraph;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.lang.reflect.Field;

import javax.swing.BorderFactory;

/**
 * Graph that marks the point of the event whose image the mouse is hovering over in the image viewer.
 */
public class ImageFensaZaGraph extends FensaZaGraph {
//==================================================================================================================================
//  Attributes
//==================================================================================================================================

    public int x = -1;
    /**
     * Marker position in graph pixel coordinates; a negative x means no marker is drawn.
     */
    public int y = -1;
    public boolean missingImage = false;

//==================================================================================================================================
//  Accessors
//==================================================================================================================================

    /**
     * Replace the AbstractGraphWinContoller's FensaZaGraph with this graph.
     *
     */

    public void attachToMouseImager(AbstractGraphWinController ctlr, MouseImager imager) {

        // Remove the AbstractGraphWinController's FensaZaGraph.
        GatePanel gatePanel = ctlr.getGatePanel();
        FensaZaGraph graph = gatePanel.getFensaZaGraph();
        Container parent = graph.getParent();
        // The stock graph is removed from its parent, but its graph editor is still reused below
        // through init().
        parent.remove(graph);

        // And now add the MouseImager.
        // Swap this into the graph box. Do this using reflection.
        // If this code is giving errors check GatePanel.
        try {
            // fensaza.application.graphwindow.view.AbstractGraphContainer
            Field field = AbstractGraphContainer.class.getDeclaredField("fFensaZaGraph");
            field.setAccessible(true);
            field.set(gatePanel, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        parent.add(this);
        init(graph.getGraphEditor());
        addMouseMotionListener(imager);
        this.setBorder(BorderFactory.createLineBorder(Color.yellow));
    }

    public void reset() {
        x = -1;
        y = -1;
        repaint();
    }

//==================================================================================================================================
//  Draw the marker for the current point
//==================================================================================================================================

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        // If a point is set then draw a 10 pixel filled oval
        // centered on it.
        if (x >= 0) {
            // The original colour is restored afterwards so that later painting by the component
            // is not left red.
            Color saveColor = g.getColor();
            g.setColor(Color.red);
            // The 10 by 10 oval is centred on the point: a point at (100, 50) gives a box starting
            // at (95, 45).
            g.fillOval(x - 5, y - 5, 10, 10);
            if (ML_GUI_Mgr.crossHairForMouseOver) {
                // The crosshair bars are 40 by 4 pixels each, centred on the point, one horizontal
                // and one vertical.
                g.fillRect(x - 20, y - 2, 40, 4);
                g.fillRect(x - 2, y - 20, 4, 40);
            }
            if (missingImage) {
                g.drawString("Missing image file", x + 5, y - 10);
            }

            g.setColor(saveColor);
        }
    }
}
