package com.fensaza.plugins.gui;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.panels.SingleImagePanel;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.util.Image2DHistogram;
import com.treestar.fensaza.application.graphwindow.AbstractGraphWinController;
import com.treestar.fensaza.application.graphwindow.GWFrame;
import com.treestar.fensaza.application.graphwindow.gatewindow.view.GatePanel;
import com.treestar.fensaza.application.graphwindow.view.FensaZaGraph;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.CoordinateTransformer;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.nodes.PopNode;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

/**
 * Hover tooltip for a FensaZa graph window: maps the mouse position onto a 256 x 256 histogram of
 * the X/Y parameters and shows the image of an event under it in a borderless frame.
 */
public class MouseImager implements MouseMotionListener, WindowListener {

    public AbstractGraphWinController controller; // controller of the graph being hovered over
    public ImageBrowser2 imageBrowser;
    private SingleImagePanel imagePanel;    
    private JFrame frame;   // top level component for this MouseImager
    public Image2DHistogram image2DHistogram;  // a histogram with 0 based XY coordinates bound by 256 x 256; uses histogramIndices to return to FCS space
    private GWFrame container; // to get the offset of the Graph Window for positioning the mouse over images
    private String param1, param2; // to determine if mouse imager needs to be recalculated
    private ImageFensaZaGraph imageGraph;
    public double scale = ML_GUI_Mgr.defaultMouseOverScale;
    private Workspace workspace;
    private boolean showMissingImageMsg = false;
    private final AtomicBoolean syncing = new AtomicBoolean(); // a resync runs off the event thread, one at a time
    
    public enum MouseOverPosition {TOP_LEFT, TOP, TOP_RIGHT, LEFT, RIGHT, BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT};
    
    

    /**
     * Only one imager is kept per graph: if one is already registered as a motion listener on the
     * graph it is returned as is, and the new channels and scale are ignored.
     */
    public static MouseImager attachToGraphWindow(final AbstractGraphWinController ctlr, final ImageBrowser2 ib, ImageFilters imgChannels, double scale) { 

        GatePanel gatePanel = ctlr.getGatePanel();
		FensaZaGraph graph = gatePanel.getFensaZaGraph();
        
		for (MouseMotionListener listener : graph.getMouseMotionListeners()) {
            if (listener instanceof MouseImager) {
            	return (MouseImager) listener;	// in case was already created, return it
            }
        }
        
        final MouseImager imager = new MouseImager(ctlr, ib, imgChannels, scale); // if not, create one
        // Registering as a window listener lets windowClosing unregister this imager and dispose
        // its frame when the graph window closes.
        ctlr.getFrame().addWindowListener(imager);	// add it so we can remove it from the plugin
        ML_GUI_Mgr.getInstance(ctlr.getWorkspace()).addMouseImager(imager);
        ctlr.getFrame().toFront(); // so we can do something with it immediately

        return imager;
	}

    public MouseImager(AbstractGraphWinController ctlr, ImageBrowser2 ib, ImageFilters imgChannels, double s) {
        controller = ctlr;
        imageBrowser = ib;
        scale = s;
        // The workspace is taken from the browser's population node, not from the graph
        // controller.
        workspace = imageBrowser.controller.popNode.getWorkspace();
        // sync w/ GraphWindow
        GatePanel gatePanel = controller.getGatePanel();
        // The cast requires the gate panel to sit in a GWFrame; its screen position is used later
        // to place the popup.
        container = (GWFrame)gatePanel.getTopLevelAncestor();

        GraphSpec gSpec = controller.getGraphSpec();
        param1 = gSpec.getXAxisName();
        param2 = gSpec.getYAxisName();

        showMissingImageMsg = getPlugin().hasIndexSortInfo();
        
        // Axis parameters missing from the plugin's list mean the data has to be recomputed for
        // these two parameters before a histogram can be built.
        if (!getPlugin().parameterNames.contains(param1) || !getPlugin().parameterNames.contains(param2)) {
        	// if params are not already in the list of ib, must have recalced on subset
        	// recalc params and events on this subset
        	syncParameterData();
        }

        initFrame();

        imageGraph = new ImageFensaZaGraph();
        imageGraph.attachToMouseImager(controller, this);
        
}    	

    // initialize the frame appearance and size; assumes valid frame
    private void initFrame() {
        frame = new JFrame();
        frame.setUndecorated( true );
        
        Container contentPane = frame.getContentPane();
        contentPane.setBackground(Color.white);

        // for the image panel

        imagePanel = new SingleImagePanel(imageBrowser.controller.cellViewPlugin.eventToFileMapping.eventLength);
        contentPane.add(imagePanel);
    }

    
    /**
     * Forces the browser to recompute using the current axis parameters, then reloads the events.
     * The one second sleep gives the reset time to complete before the events are read; if
     * interrupted, the reload is skipped.
     */
    private void syncParameterData() {
    	if (BD_CellView_Lens.debug) System.out.println("MouseImager.syncParameterData " + param1 + " and " + param2);
		
    	imageBrowser.controller.forceUpdateParameters(param1, param2);
    	imageBrowser.controller.forceResetAndUpdate();
    	try {
            Thread.sleep(1000);
            getPlugin().populateEventsFromFile(imageBrowser.controller.popNode.getCount(), imageBrowser.getWorkspace());
    	} catch (InterruptedException e) { e.printStackTrace(); }
			
    }
    
    

    
    public void mouseDragged(MouseEvent e) {
    }

    
    public void detachFromGraphWindow() {
    	imageGraph.removeMouseMotionListener(this);
    	imageGraph.setBorder(null);
    	ML_GUI_Mgr.getInstance(imageBrowser.getWorkspace()).removeMouseImager(this);
    	if (BD_CellView_Lens.debug) System.out.println("MouseImager.detachFromGraphWindow");
    }

    /**
     * Runs syncWithGraphWindow on a thread of its own, so that its wait and the reload of the
     * events keep off the event thread; while one runs, no other is started.
     */
    private void startSyncWithGraphWindow() {
    	if (syncing.compareAndSet(false, true)) {
    		new Thread(() -> {
    			try {
    				syncWithGraphWindow();
    			} finally {
    				syncing.set(false);
    			}
    		}).start();
    	}
    }

    // assume invalid control to this point so do check
    private void syncWithGraphWindow() {
    	imageGraph.setBorder(BorderFactory.createLineBorder(Color.yellow));
    	syncParameterData();
    	
    	if (BD_CellView_Lens.debug) System.out.println("MouseImager.syncWithGraphWindow calling make2DHistogram for " + param1 + " and " + param2);
      	image2DHistogram = getPlugin().make2DHistogram(param1, param2, controller.getSample());
      	if (image2DHistogram == null) {
      		if (BD_CellView_Lens.debug) System.out.println("MouseImager.syncWithGraphWindow histogram is null");
    		return;   	
	    }
      	
      	if (BD_CellView_Lens.debug) System.out.println("MouseImager.syncWithGraphWindow histogram retrieved");
      	imageGraph.setBorder(BorderFactory.createLineBorder(Color.green));

    }    
    
    
    
    
    /**
     * Picks one of eight placements for an image of w x h, based on which third of the plot the
     * point (x, y) falls in, then converts the result to screen coordinates. On a 300 px high
     * plot, y < 99 counts as top and y > 198 as bottom. A middle row never yields TOP or BOTTOM,
     * since the middle column falls to RIGHT.
     */
    public Point getMouseOverPosition(int x, int y, int w, int h) { 

    	int offset = 10;	// pixels from the data point to position next to it
        CoordinateTransformer ct = controller.getCoordinateTransformer();
        Dimension dim = ct.getFrameDimension();

        boolean isTop = y < dim.height * .33, isBottom = y > dim.height * .66, isLeft = x < dim.width * .33, isRight = x> dim.width * .66;
        MouseOverPosition position = MouseOverPosition.TOP_LEFT;

        if (isTop) {
        	if (isLeft) {
        		position = MouseOverPosition.TOP_LEFT;
        	} else if (isRight) {
        		position = MouseOverPosition.TOP_RIGHT;
        	} else {
        		position = MouseOverPosition.TOP;
        	}
        } else if (isBottom) {
        	if (isLeft) {
        		position = MouseOverPosition.BOTTOM_LEFT;
        	} else if (isRight) {
        		position = MouseOverPosition.BOTTOM_RIGHT;
        	} else {
        		position = MouseOverPosition.BOTTOM;
        	}
        } else {
        	// is mid height
        	position = isLeft ? MouseOverPosition.LEFT : MouseOverPosition.RIGHT;
        }

        switch (position) {
	        case TOP_LEFT:
	        	x -= offset;
	        	y -= h + offset + 5;
	        	break;
	        case TOP:
	        	x += w/2;
	        	y -= h + offset + 5;
	        	break;
	        case TOP_RIGHT:
	        	x += w + offset;
	        	y -= h + offset + 5;
	        	break;
	        case LEFT:
	        	x -= offset;
	        	y -= h/2;
	        	break;
	        case RIGHT:
	        	x += w + offset;
	        	y -= h/2;
	        	break;
	        case BOTTOM_LEFT:
	        	x -= offset;
	        	y += offset;
	        	break;
	        case BOTTOM:
	        	x += w/2 - offset;
	        	y += offset;
	        	break;
	        case BOTTOM_RIGHT:
	        	x += w + offset;
	        	y += offset;
	        	break;
	        default:	// just in case
	        	break;        	
        }
        
        // move into screen coordinates of the graph window
        x += container.getX();
		// The extra 100 px on y matches the offset used for the raw mouse position in mouseMoved;
		// both must change together.
		y += container.getY() + 100;
		
		return new Point(x,y);		
    }
    
    
    
    
    

    /** 
     * When mouse moves, get the eventNum for that event from the histogram and
     * show the image at that point.
     */
    public void mouseMoved(MouseEvent me) {
    	GraphSpec gSpec = controller.getGraphSpec();
    	String p1 = gSpec.getXAxisName();
    	String p2 = gSpec.getYAxisName();
    	
    	// When an axis changes, this move only triggers a resync; the old axes' histogram is
    	// dropped until it is done. If the Y axis is empty (a 1D plot), the imager detaches itself
    	// instead.
    	if (!param1.equals(p1) || !param2.equals(p2)) {
    		if (p2== null || p2.isEmpty()) {
    			detachFromGraphWindow();
    		} else {
            	param1 = p1;
            	param2 = p2;
            	image2DHistogram = null;
            	startSyncWithGraphWindow();
    		}
    		return;
    	}

    	// A null histogram (sync failed or not yet done) triggers a retry, unless one is running,
    	// and shows nothing.
    	if (image2DHistogram == null) {
    		startSyncWithGraphWindow();
    		return;
    	}
         
        CoordinateTransformer ct = controller.getCoordinateTransformer();
        Dimension dim = ct.getFrameDimension();
        
        // get the x-coordinate from the (256x256) pseudo histogram; 
        int x = me.getX();
        int y = me.getY();
        // scale to range 256x256
        x = (int)((double)x/dim.width * 256.);
        y = (int)((double)y/dim.height * 256.);

        int [][] histogram = image2DHistogram.histogram;	
        int [][] histogramIndices = image2DHistogram.histogramIndices;
    	int event = -1, eventIndex = -1;		// event is a bin count of events; eventIndex is the bin of the first one
        
        // if the mouse is on a drawn pixel, it will get hit; need to check nearby pixels as well
        
        if (x >= 0 && x < 256 && y>=0 && y<256) {	
            // A value of -1 in a bin means no event there. The bin count and the index of the
            // bin's first event are read together.
            event = histogram[x][y];
            eventIndex = histogramIndices[x][y];
        }

        // If the exact bin is empty, the neighbouring bins are tried in a fixed order: right,
        // left, below, above, then the four diagonals. The chain stops at the first non-empty bin,
        // and each step runs only if that edge check passed.
        if (event == -1 && x >= 0 && x < 255 && y >= 0 && y < 256) {
            event = histogram[x + 1][y];	// try getting from one x over
            eventIndex = histogramIndices[x + 1][y];
            if (event == -1 && x > 0) {
                event = histogram[x - 1][y];
                eventIndex = histogramIndices[x - 1][y];
                if (event == -1 && y < 255) {
                    event = histogram[x][y + 1];
                    eventIndex = histogramIndices[x][y + 1];
                    if (event == -1 && y > 0) {
                        event = histogram[x][y - 1];
                        eventIndex = histogramIndices[x][y - 1];
                        if (event == -1) {
	                        event = histogram[x - 1][y - 1];
	                        eventIndex = histogramIndices[x - 1][y - 1];
                        	if (event == -1) {
	                        	event = histogram[x - 1][y + 1];
	                        	eventIndex = histogramIndices[x - 1][y + 1];
	                    		if (event == -1) {
		                        	event = histogram[x + 1][y - 1];
		                        	eventIndex = histogramIndices[x + 1][y - 1];
		                    		if (event == -1) {
		                            	event = histogram[x + 1][y + 1];
		                            	eventIndex = histogramIndices[x + 1][y + 1];
		                            }
	                            } 
	                        }
                        }
                    }
                }
            }
        }
        
        // Only a positive bin count shows an image. A count of 0 is treated like an empty bin.
        boolean vis = event>0;
        x = me.getX() + container.getX();
        y = me.getY() + container.getY() + 100; // mouse position, not the retrieved point
        

        if (vis) {
            int[] evtNums = {eventIndex, event};
            FileWithEvent fwe = getPlugin().getFileWithEvent(evtNums, workspace);

            if (fwe != null) {
            	updateImagePanel(fwe);
                int w = fwe.getWidth();
                int h = fwe.getHeight();
                Point position = getMouseOverPosition(me.getX(), me.getY(), w, h);	// get rect with delta added

                frame.setLocation(position.x, position.y);
            } else {
            	vis = false;
            }
            // if was looking for an image and didn't find one, and not showing message, don't show anything
            imageGraph.missingImage = (fwe == null && !showMissingImageMsg);
            imageGraph.x = me.getX();
            imageGraph.y = me.getY();
        } else {
        	// make sure it's not drawn
        	imageGraph.x = -1;
        	imageGraph.y = -1;
        }
        imageGraph.repaint();

        // The frame stays visible at all times; it is hidden by setting its opacity to 0, so it is
        // not recreated on every move.
        frame.setVisible( true );

        if (vis) {
        	frame.setOpacity(1f);
        } else {
        	frame.setOpacity(0f);
        }
    }

    public ML_Mgr getMLMgr() {
    	return imageBrowser.getMLMgr();
    }
    
    public BD_CellView_Lens getPlugin() {
    	return imageBrowser.controller.cellViewPlugin;
    }
   
    private void updateImagePanel(FileWithEvent fwe) {
        // The frame and panel are sized to the image multiplied by scale. For example, a 64 x 64
        // image at scale 1.5 becomes 96 x 96.
        int w = (int)(fwe.getWidth() * scale);
        int h = (int)(fwe.getHeight() * scale);
        imagePanel.update(fwe, imageBrowser.getImageFilters(), ML_GUI_Mgr.showEventNums, scale);
          
        imagePanel.setSize(w, h);
        imagePanel.repaint();
        // assume it's found
        imageGraph.missingImage = false;
        frame.setSize(w, h);
    }    

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        ML_GUI_Mgr.getInstance(controller.getWorkspace()).removeMouseImager(this);  
        frame.setVisible(false);
        frame.dispose();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }
  
    /**
     * Shows a given event by locating its bin in the histogram and converting that bin back to
     * frame pixels. A null event, a missing histogram, or an event not in the histogram hides the
     * popup and resets the graph marker.
     */
    public void showEvent(FileWithEvent fwe) {
    	if (fwe == null || image2DHistogram == null) {
    		frame.setOpacity(0f);
    		imageGraph.reset();
    		if (BD_CellView_Lens.debug) System.out.println("MouseImager.showEvent fileWithEvent or image2DHistogram is null");
    		return;
    	}
        int[] coords = image2DHistogram.getCurrentXY(fwe.event);
        if (coords == null) {
        	frame.setOpacity(0f);
    		imageGraph.reset();
    		if (BD_CellView_Lens.debug) System.out.println("MouseImager.showEvent no coordinates found in image2DHistogram");
        	return;
        }
        
		controller.getJFrame().toFront();	
        
		CoordinateTransformer ct = controller.getCoordinateTransformer();
        Dimension dim = ct.getFrameDimension();
        int w = fwe.getWidth();
        int h = fwe.getHeight();
        
		// This is the inverse of the scaling in mouseMoved. For example, bin 128 on a 300 px wide
		// frame maps back to x = 150.
		double multX = dim.width/256.;		// do calc once
		double multY = dim.height/256.;

		updateImagePanel(fwe);

		// adjust for position
		int x = (int)(coords[0]*multX), y = (int)(coords[1]*multY);
        imageGraph.x = x;
        imageGraph.y = y;

		// Placement uses the unscaled image size, while the frame itself is sized with scale.
		Point position = getMouseOverPosition(x, y, w, h);
		frame.setLocation(position.x, position.y);

		imageGraph.repaint();

		frame.setVisible(true);
		frame.toFront();	// TODO -- is this affecting too many other windows?
		frame.setOpacity(1f);

	}
    
	public Workspace getWorkspace() {
		return imageBrowser.getWorkspace();
	}
	
	public PopNode getPopNode() {
		return imageBrowser.getPopNode();
	}

}
