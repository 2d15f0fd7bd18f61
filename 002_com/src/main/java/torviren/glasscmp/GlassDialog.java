/*
 * Provides an undecorated dialog with a transparent background, whose visible body is a GlassPanel
 * that holds a content panel for callers, a painted title label, a close label and eight thin edge
 * and corner strips. The JDialog constructor calls dialogInit, which builds the component tree and
 * adds a resize listener that reshapes the window to the GlassPanel outline. Pressing the
 * GlassPanel and dragging moves the window through initLoc and initDrag. Pressing a strip
 * snapshots size, position and pointer through initializeWindowDrag, and that strip's drag handler
 * then rebuilds bounds from those snapshots, clamped to the minimum and maximum sizes. The
 * content-pane and background accessors are overridden so that callers always get panMain and the
 * window reports a fully transparent background.
 */
package torviren.glasscmp;

import com.sun.awt.AWTUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MenuComponent;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class GlassDialog extends javax.swing.JDialog {

    private static final long serialVersionUID = 10L;

    /**
     * Ignores its argument, so the dialog can only become undecorated, and only while not yet
     * displayable. Once pack() in initComponents has made it displayable, the call does nothing,
     * so later callers never reach the superclass method, which rejects this change on a
     * displayable window.
     */
    @Override
    public void setUndecorated(boolean val) {
        if (!this.isDisplayable()) {
            super.setUndecorated(true);
        }
    }

    /**
     * The JDialog constructor runs dialogInit before this class's field initializers. The
     * components therefore already exist when super returns, and winInitSize is then taken from
     * the size the dialog had at the end of dialogInit.
     */
    public GlassDialog(Frame parent, boolean modal) {
        super(parent, modal);
    }

    /**
     * Dialog location and on-screen pointer position recorded when the GlassPanel body is pressed;
     * the move handler does nothing until both are set.
     */
    private Point initLoc;
    private Point initDrag;
    /**
     * Size at the start of a resize drag. Each resize handler computes the new width and height
     * from this snapshot plus the pointer travel, never from the current size.
     */
    private Dimension winInitSize = new Dimension(getWidth(), getHeight());
    /**
     * Screen position of the dialog at the start of a resize drag; the handlers use it to keep the
     * edges that are not being dragged in place.
     */
    private Point winInitPoint = new Point(0, 0);
    /**
     * Screen pointer position at the resize press, and null until a strip has been pressed at
     * least once; the guarded resize handlers check it before measuring travel.
     */
    private Point dragInitPoint;

    /**
     * Works with getBackground below, which always returns opaqueColor, so no color passed in here
     * reaches the window.
     */
    @Override
    public void setBackground(Color c) {
        // the dialog background always stays transparent
    }

    /**
     * A null rectangle returns here instead of reaching the superclass, so the setBounds(null)
     * call in initComponents changes nothing. The N and NE resize handlers pass through this
     * overload.
     */
    @Override
    public void setBounds(Rectangle r) {
        if (r == null) {
            return;
        }
        super.setBounds(r);
    }

    /**
     * Pass-through. The W, NW and SW handlers use this form because they move the left edge as
     * well as resizing.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
    }

    @Override
    public void setSize(Dimension d) {
        super.setSize(d);
    }

    /**
     * Pass-through. The E, SE and S handlers use it; setSize keeps the current location, so the
     * top-left corner stays put while they resize.
     */
    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
    }

    /**
     * Callers that add children get panMain rather than the real root content pane, so their
     * components land inside the GlassPanel frame. The real pane is reached only through
     * super.getContentPane() in dialogInit.
     */
    @Override
    public Container getContentPane() {
        return panMain;
    }

    @Override
    public void setContentPane(Container c) {
        // the content pane is fixed to panMain
    }

    @Override
    protected void dialogInit() {
        super.dialogInit();
        // Set before initComponents packs the dialog, because the override forwards only while the
        // dialog is not yet displayable.
        this.setUndecorated(true);
        // Assigns every component field. Those fields have no initializers, so the
        // field-initialization pass that follows the constructor's call to dialogInit leaves them
        // as assigned here.
        initComponents();
        // super.getContentPane() is needed here, because this class's getContentPane returns
        // panMain, which is a child of panBackground. Adding a container into its own child is
        // rejected.
        super.getContentPane().add(panBackground, BorderLayout.CENTER);
        // Each resize, including those caused by the drag handlers, recomputes the window shape
        // from panBackground at the new width and height. The shape is applied only when per-pixel
        // translucency is supported, and any exception is swallowed so that resizing continues
        // with the previous shape.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                final Shape s = panBackground.getShape(getWidth(), getHeight());
                if (AWTUtilities.isTranslucencySupported(AWTUtilities.Translucency.PERPIXEL_TRANSLUCENT)) {
                    try {
                        AWTUtilities.setWindowShape(GlassDialog.this, s);
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }

    @Override
    public JLayeredPane getLayeredPane() {
        return super.getLayeredPane();
    }

    /**
     * Lays out panBackground as a GridBag grid: W and E strips in columns 0 and 4 spanning the top
     * two rows, N and the title label in the top cell of column 1, the close label at column 3,
     * panMain in the middle row over columns 1 to 3, and S beneath it. It ends with pack(), which
     * makes the dialog displayable.
     */
    private void initComponents() {

        panBackground = new GlassPanel();
        jLabel2 = new JLabel();
        // Subclassed only to return a fixed toString label; its remove overrides forward unchanged
        // to JPanel.
        panMain = new JPanel() {
            @Override
            public String toString() {
                return "cGlassDialog's content pane";
            }

            @Override
            public void remove(Component comp) {
                super.remove(comp);
            }

            @Override
            public synchronized void remove(MenuComponent popup) {
                super.remove(popup);
            }

            @Override
            public void removeAll() {
                super.removeAll();
            }

            @Override
            public void remove(int index) {
                super.remove(index);
            }

        };
        S = new JPanel();
        SE = new JPanel();
        NE = new JPanel();
        NW = new JPanel();
        W = new JPanel();
        E = new JPanel();
        SW = new JPanel();
        N = new JPanel();
        // Paints the title without calling super.paintComponent, so only the text is drawn. A
        // faint copy (alpha 20 of 255) goes one pixel right and one pixel lower as a shadow, then
        // the main text at alpha 200. The baseline comes from the label height: with the 18-pixel
        // height set below, the shadow sits at y=17 and the text at y=16.
        jLabel3 = new JLabel() {

            @Override
            public void paintComponent(Graphics g) {
                // Resetting the background on every paint keeps the label on the transparent
                // color.
                this.setBackground(opaqueColor);
                Graphics2D g2 = (Graphics2D) g;
                g2.setPaint(new Color(20, 20, 70, 20));
                g2.drawString(this.getText(), 1, getHeight() - 1);
                g2.setPaint(new Color(20, 20, 70, 200));
                g2.drawString(this.getText(), 0, getHeight() - 2);
            }

        };

        // Goes through the setTitle override, so the painted label shows "Find" too; jLabel3
        // already exists at this point.
        setTitle("Find");
        setBounds(null);
        setForeground(Color.white);
        // The resize handlers read this 200x200 floor back through getMinimumSize on each drag
        // step.
        setMinimumSize(new Dimension(200, 200));
        setUndecorated(true);

        panBackground.setMaximumSize(new Dimension(5000, 5000));
        panBackground.setMinimumSize(new Dimension(175, 43));
        // Presses that reach panBackground itself start a window move; dragging then shifts the
        // dialog by the pointer travel.
        panBackground.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                cGlassPanel10MousePressed(evt);
            }
        });
        panBackground.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                cGlassPanel10MouseDragged(evt);
            }
        });
        panBackground.setLayout(new GridBagLayout());

        // The icon resource is loaded again on every hover change by the two handlers at the end
        // of the class.
        jLabel2.setIcon(new ImageIcon(getClass().getResource("/btnCloseDlg.png"))); // NOI18N
        jLabel2.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent evt) {
                jLabel2MouseEntered(evt);
            }
            public void mouseExited(MouseEvent evt) {
                jLabel2MouseExited(evt);
            }
            public void mouseReleased(MouseEvent evt) {
                jLabel2MouseReleased(evt);
            }
        });
        // Column 3 of the top row, anchored west, with a 7-pixel right inset keeping the close
        // label off the E strip's side.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 0, 0, 7);
        panBackground.add(jLabel2, gridBagConstraints);

        panMain.setBackground(GlassPanel.BG_COLOR);
        panBackground.setBackground(opaqueColor);
        panMain.setMinimumSize(new Dimension(10, 10));
        panMain.setPreferredSize(new Dimension(500, 500));
        panMain.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                panMainMouseClicked(evt);
            }
            public void mouseEntered(MouseEvent evt) {
                panMainMouseEntered(evt);
            }
            public void mousePressed(MouseEvent evt) {
                panMainMousePressed(evt);
            }
        });
        panMain.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                panMainMouseDragged(evt);
            }
        });

        // Middle row across columns 1 to 3, filling both ways with weight on both axes, so panMain
        // takes up the growth when the dialog is resized.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets(5, 2, 3, 4);
        panBackground.add(panMain, gridBagConstraints1);

        S.setBackground(opaqueColor);
        S.setMaximumSize(new Dimension(2000, 10));
        S.setMinimumSize(new Dimension(5, 5));
        // Non-opaque, so the strip paints nothing and works only as an invisible grab area; its
        // cursor shows the resize direction.
        S.setOpaque(false);
        S.setPreferredSize(new Dimension(5, 5));
        S.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        S.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent evt) {
                SMouseEntered(evt);
            }
            public void mousePressed(MouseEvent evt) {
                SMousePressed(evt);
            }
        });
        S.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                SMouseDragged(evt);
            }
        });

        // The GroupLayout holds just one gap (minimum 0, preferred 489 by 5, maximum
        // Short.MAX_VALUE), so the childless strip has a preferred size and can still stretch.
        GroupLayout SLayout = new GroupLayout(S);
        S.setLayout(SLayout);
        SLayout.setHorizontalGroup(
            SLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 489, Short.MAX_VALUE)
        );
        SLayout.setVerticalGroup(
            SLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 5, Short.MAX_VALUE)
        );

        // Bottom row under panMain, stretched horizontally across the same three columns, with a
        // 3-pixel bottom inset.
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.gridwidth = 3;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints2.insets = new Insets(0, 0, 3, 0);
        panBackground.add(S, gridBagConstraints2);

        SE.setBackground(opaqueColor);
        SE.setMaximumSize(new Dimension(10, 10));
        SE.setMinimumSize(new Dimension(7, 7));
        SE.setOpaque(false);
        SE.setPreferredSize(new Dimension(7, 7));
        SE.setRequestFocusEnabled(false);
        SE.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        SE.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent evt) {
                SEMouseEntered(evt);
            }
            public void mousePressed(MouseEvent evt) {
                SEMousePressed(evt);
            }
        });
        SE.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                SEMouseDragged(evt);
            }
        });

        GroupLayout SELayout = new GroupLayout(SE);
        SE.setLayout(SELayout);
        SELayout.setHorizontalGroup(
            SELayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 7, Short.MAX_VALUE)
        );
        SELayout.setVerticalGroup(
            SELayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 7, Short.MAX_VALUE)
        );

        // Bottom-right cell, column 4 of row 2, next to the end of S.
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 4;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints3.insets = new Insets(0, 0, 2, 2);
        panBackground.add(SE, gridBagConstraints3);
        NE.setBackground(opaqueColor);
        NE.setMinimumSize(new Dimension(7, 7));
        NE.setOpaque(false);
        NE.setPreferredSize(new Dimension(7, 7));
        NE.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
        NE.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                NEMousePressed(evt);
            }
        });
        NE.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                NEMouseDragged(evt);
            }
        });

        GroupLayout NELayout = new GroupLayout(NE);
        NE.setLayout(NELayout);
        NELayout.setHorizontalGroup(
            NELayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 7, Short.MAX_VALUE)
        );
        NELayout.setVerticalGroup(
            NELayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 7, Short.MAX_VALUE)
        );

        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints2.insets = new Insets(2, 0, 0, 2);
        panBackground.add(NE, gridBagConstraints2);
        NW.setBackground(opaqueColor);
        NW.setMinimumSize(new Dimension(7, 7));
        NW.setOpaque(false);
        NW.setPreferredSize(new Dimension(7, 7));
        NW.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
        NW.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                NWMousePressed(evt);
            }
        });
        NW.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                NWMouseDragged(evt);
            }
        });

        GroupLayout NWLayout = new GroupLayout(NW);
        NW.setLayout(NWLayout);
        NWLayout.setHorizontalGroup(
            NWLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 7, Short.MAX_VALUE)
        );
        NWLayout.setVerticalGroup(
            NWLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 7, Short.MAX_VALUE)
        );

        // Top-left cell with a 2-pixel inset from the top and left borders.
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints2.insets = new Insets(2, 2, 0, 0);
        panBackground.add(NW, gridBagConstraints2);

        W.setBackground(opaqueColor);
        W.setMinimumSize(new Dimension(5, 5));
        W.setOpaque(false);
        W.setPreferredSize(new Dimension(5, 5));
        W.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        W.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                WMousePressed(evt);
            }
        });
        W.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                WMouseDragged(evt);
            }
        });

        GroupLayout WLayout = new GroupLayout(W);
        W.setLayout(WLayout);
        WLayout.setHorizontalGroup(
            WLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 5, Short.MAX_VALUE)
        );
        WLayout.setVerticalGroup(
            WLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 309, Short.MAX_VALUE)
        );

        // Left column spanning rows 0 and 1 and stretched vertically; weighty 1 lets these rows
        // absorb extra height.
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.gridheight = 2;
        gridBagConstraints2.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new Insets(7, 1, 0, 0);
        panBackground.add(W, gridBagConstraints2);
        E.setBackground(opaqueColor);
        E.setMaximumSize(new Dimension(10, 2000));
        E.setMinimumSize(new Dimension(5, 5));
        E.setOpaque(false);
        E.setPreferredSize(new Dimension(5, 5));
        E.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        E.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent evt) {
                EMouseEntered(evt);
            }
            public void mousePressed(MouseEvent evt) {
                EMousePressed(evt);
            }
        });
        E.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                EMouseDragged(evt);
            }
        });

        GroupLayout ELayout = new GroupLayout(E);
        E.setLayout(ELayout);
        ELayout.setHorizontalGroup(
            ELayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 5, Short.MAX_VALUE)
        );
        ELayout.setVerticalGroup(
            ELayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 309, Short.MAX_VALUE)
        );

        // Right-hand counterpart of W: column 4, spanning rows 0 and 1, stretched vertically.
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 4;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.gridheight = 2;
        gridBagConstraints2.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints2.anchor = GridBagConstraints.EAST;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new Insets(7, 0, 0, 2);
        panBackground.add(E, gridBagConstraints2);
        SW.setMinimumSize(new Dimension(7, 7));
        SW.setOpaque(false);
        SW.setPreferredSize(new Dimension(7, 7));
        SW.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
        SW.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                SWMousePressed(evt);
            }
        });
        SW.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                SWMouseDragged(evt);
            }
        });

        GroupLayout SWLayout = new GroupLayout(SW);
        SW.setLayout(SWLayout);
        SWLayout.setHorizontalGroup(
            SWLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 7, Short.MAX_VALUE)
        );
        SWLayout.setVerticalGroup(
            SWLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 7, Short.MAX_VALUE)
        );

        // Bottom-left cell, column 0 of row 2.
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints2.insets = new Insets(0, 2, 2, 0);
        panBackground.add(SW, gridBagConstraints2);
        N.setBackground(opaqueColor);
        N.setMinimumSize(new Dimension(5, 5));
        N.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        N.setOpaque(false);
        N.setPreferredSize(new Dimension(5, 5));
        N.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent evt) {
                NMouseEntered(evt);
            }
            public void mousePressed(MouseEvent evt) {
                NMousePressed(evt);
            }
        });
        N.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                NMouseDragged(evt);
            }
        });

        GroupLayout NLayout = new GroupLayout(N);
        N.setLayout(NLayout);
        NLayout.setHorizontalGroup(
            NLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 440, Short.MAX_VALUE)
        );
        NLayout.setVerticalGroup(
            NLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 5, Short.MAX_VALUE)
        );

        // Top row, column 1, stretched horizontally. The title label added next is placed in this
        // same cell.
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = GridBagConstraints.NORTH;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new Insets(2, 0, 0, 0);
        panBackground.add(N, gridBagConstraints2);
        // GridBagLayout ignores maximum sizes, so fill HORIZONTAL with weightx 1 still widens the
        // label across its cell, while 18 stays its height.
        jLabel3.setFont(new Font("Tahoma", 1, 12));
        jLabel3.setForeground(new Color(50, 50, 70, 127));
        jLabel3.setMaximumSize(new Dimension(25, 18));
        jLabel3.setMinimumSize(new Dimension(25, 18));
        jLabel3.setPreferredSize(new Dimension(25, 18));
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new Insets(2, 4, 0, 0);
        panBackground.add(jLabel3, gridBagConstraints2);

        panBackground.setDoubleBuffered(true);
        panMain.setDoubleBuffered(true);
        panMain.setOpaque(true);
        // Makes the dialog displayable; from here on the setUndecorated override no longer
        // forwards.
        pack();
    }

    /**
     * Alpha is 0, so this color is fully transparent. The dialog reports it as its background, and
     * panBackground and the edge strips use it too.
     */
    private static final Color opaqueColor = new Color(0, 0, 0, 0);
    /**
     * Scratch values refreshed from getMinimumSize and getMaximumSize at the start of each resize
     * step; nothing else reads them.
     */
    private Dimension min;
    private Dimension max;
    private JPanel E;
    private JPanel N;
    private JPanel NE;
    private JPanel NW;
    private JPanel S;
    private JPanel SE;
    private JPanel SW;
    private JPanel W;
    private GlassPanel panBackground;
    private JLabel jLabel2;

    private JLabel jLabel3;
    private JPanel panMain;

    /**
     * Always returns the transparent color, whatever setBackground was given.
     */
    public Color getBackground() {
        return opaqueColor;
    }

    /**
     * New location is the location at the press plus the pointer travel since then. Example:
     * dialog at (100,100), press at (150,120), pointer now at (170,130), so the dialog moves to
     * (120,110).
     */
    private void cGlassPanel10MouseDragged(MouseEvent evt) {
        Point currLoc = evt.getLocationOnScreen();
        if (initLoc != null && initDrag != null) {
            setLocation((int) (initLoc.getX() + (currLoc.getX() - initDrag.getX())), (int) (initLoc.getY() + (currLoc.getY() - initDrag.getY())));
        }
    }

    /**
     * Both values are taken in screen coordinates, so moving the window during the drag doesn't
     * distort the measured travel.
     */
    private void cGlassPanel10MousePressed(MouseEvent evt) {
        initLoc = getLocation();
        initDrag = evt.getLocationOnScreen();
    }

    /**
     * Keeps the bottom edge fixed while moving the top. With dy as the vertical travel, height is
     * the initial height minus dy, clamped to the minimum and maximum, and y is moved by dy within
     * matching bounds. Example: y=100, height 300, minimum 200. A travel of -50 gives y=50 and
     * height 350. A travel of +150 gives height 200 and y=200, so the bottom stays at 400.
     */
    private void NMouseDragged(MouseEvent evt) {
        min = getMinimumSize();
        max = getMaximumSize();
        int newheight = Math.min(max.height, Math.max(winInitSize.height - (evt.getYOnScreen() - dragInitPoint.y), min.height));
        int newy = Math.max(Math.min(winInitPoint.y + (evt.getYOnScreen() - dragInitPoint.y), winInitPoint.y + (winInitSize.height - min.height)), winInitPoint.y + (winInitSize.height - max.height));
        Rectangle r = new Rectangle(winInitPoint.x, newy, winInitSize.width, newheight);
        setBounds(r);

    }

    private void NMousePressed(MouseEvent evt) {
        initializeWindowDrag(evt);
    }

    private void NMouseEntered(MouseEvent evt) {
    }

    /**
     * Keeps the right edge fixed, as in W: x follows the horizontal travel, limited so that the
     * width stays between the minimum and maximum. Example: x=100, width 400, minimum 200, travel
     * +250 gives x=300 and width 200, right edge still 500. Height is the initial height plus the
     * vertical travel, capped only at the maximum, with the top at the press position.
     */
    private void SWMouseDragged(MouseEvent evt) {
        min = getMinimumSize();
        max = getMaximumSize();
        int newx = Math.max(winInitPoint.x + (winInitSize.width - max.width), Math.min(winInitPoint.x + (evt.getXOnScreen() - dragInitPoint.x), winInitPoint.x + (winInitSize.width - min.width)));
        int newheight = Math.min(max.height, Math.min(winInitSize.height + (evt.getYOnScreen() - dragInitPoint.y), max.height));
        int newwid = Math.min(max.width, Math.max(winInitSize.width - (evt.getXOnScreen() - dragInitPoint.x), min.width));
        setBounds(newx, winInitPoint.y, newwid, newheight);
    }

    private void SWMousePressed(MouseEvent evt) {
        initializeWindowDrag(evt);
    }

    /**
     * setSize keeps the location, so the left edge stays and only the width changes. Example:
     * width 400, dragged 30 right gives 430; dragged 250 left gives 150, which is raised to 200.
     */
    private void EMouseDragged(MouseEvent evt) {
        // dragInitPoint stays null until some strip has been pressed, and the handler would
        // otherwise dereference it.
        if (null == evt || null == winInitSize || null == dragInitPoint) {
            return;
        }
        min = getMinimumSize();
        max = getMaximumSize();
        int newwid = Math.min(max.width, Math.max(winInitSize.width + (evt.getXOnScreen() - dragInitPoint.x), min.width));
        setSize(newwid, winInitSize.height);
    }

    private void EMousePressed(MouseEvent evt) {
        initializeWindowDrag(evt);
    }

    private void EMouseEntered(MouseEvent evt) {
    }

    /**
     * Same horizontal computation as SW: x and width move together so the right edge stays fixed.
     * Height and top stay at their values from the press.
     */
    private void WMouseDragged(MouseEvent evt) {
        if (null == evt || null == winInitSize || null == dragInitPoint) {
            return;
        }
        min = getMinimumSize();
        max = getMaximumSize();
        int newx = Math.max(winInitPoint.x + (winInitSize.width - max.width), Math.min(winInitPoint.x + (evt.getXOnScreen() - dragInitPoint.x), winInitPoint.x + (winInitSize.width - min.width)));
        int newwid = Math.min(max.width, Math.max(winInitSize.width - (evt.getXOnScreen() - dragInitPoint.x), min.width));
        setBounds(newx, winInitPoint.y, newwid, winInitSize.height);
    }

    private void WMousePressed(MouseEvent evt) {
        initializeWindowDrag(evt);
    }

    /**
     * Combines the W horizontal rule with the N vertical rule, so the bottom-right corner stays
     * fixed. Both axes are clamped between the minimum and maximum size.
     */
    private void NWMouseDragged(MouseEvent evt) {
        if (null == evt || null == winInitSize || null == dragInitPoint) {
            return;
        }
        min = getMinimumSize();
        max = getMaximumSize();
        int newx = Math.max(winInitPoint.x + (winInitSize.width - max.width), Math.min(winInitPoint.x + (evt.getXOnScreen() - dragInitPoint.x), winInitPoint.x + (winInitSize.width - min.width)));
        int newy = Math.max(Math.min(winInitPoint.y + (evt.getYOnScreen() - dragInitPoint.y), winInitPoint.y + (winInitSize.height - min.height)), winInitPoint.y + (winInitSize.height - max.height));
        int newwid = Math.min(max.width, Math.max(winInitSize.width - (evt.getXOnScreen() - dragInitPoint.x), min.width));
        int newheight = Math.min(max.height, Math.max(winInitSize.height - (evt.getYOnScreen() - dragInitPoint.y), min.height));
        setBounds(newx, newy, newwid, newheight);
    }

    private void NWMousePressed(MouseEvent evt) {
        initializeWindowDrag(evt);
    }

    /**
     * Top edge follows the N rule, so the bottom stays fixed. Width grows with rightward travel,
     * clamped, while x stays at its value from the press.
     */
    private void NEMouseDragged(MouseEvent evt) {
        if (null == evt || null == winInitSize || null == dragInitPoint) {
            return;
        }
        min = getMinimumSize();
        max = getMaximumSize();
        int newheight = Math.min(max.height, Math.max(winInitSize.height - (evt.getYOnScreen() - dragInitPoint.y), min.height));
        int newy = Math.max(Math.min(winInitPoint.y + (evt.getYOnScreen() - dragInitPoint.y), winInitPoint.y + (winInitSize.height - min.height)), winInitPoint.y + (winInitSize.height - max.height));
        int newwid = Math.min(max.width, Math.max(winInitSize.width + (evt.getXOnScreen() - dragInitPoint.x), min.width));
        Rectangle r = new Rectangle(winInitPoint.x, newy, newwid, newheight);
        setBounds(r);

    }

    private void NEMousePressed(MouseEvent evt) {
        initializeWindowDrag(evt);
    }

    /**
     * Width is clamped between the minimum and maximum. Height is the initial height plus the
     * vertical travel, capped at the maximum. setSize keeps the top-left corner fixed.
     */
    private void SEMouseDragged(MouseEvent evt) {
        if (null == evt || null == winInitSize || null == dragInitPoint) {
            return;
        }
        min = getMinimumSize();
        max = getMaximumSize();
        int newwid = Math.min(max.width, Math.max(winInitSize.width + (evt.getXOnScreen() - dragInitPoint.x), min.width));
        int newheight = Math.min(max.height, Math.min(winInitSize.height + (evt.getYOnScreen() - dragInitPoint.y), max.height));
        setSize(newwid, newheight);
    }

    private void SEMousePressed(MouseEvent evt) {
        initializeWindowDrag(evt);
    }

    private void SEMouseEntered(MouseEvent evt) {
    }

    /**
     * Only the height changes: the initial height plus the vertical travel, capped at the maximum.
     * Width stays at its value from the press.
     */
    private void SMouseDragged(MouseEvent evt) {
        if (null == evt || null == winInitSize || null == dragInitPoint) {
            return;
        }
        min = getMinimumSize();
        max = getMaximumSize();
        int newheight = Math.min(max.height, Math.min(winInitSize.height + (evt.getYOnScreen() - dragInitPoint.y), max.height));
        setSize(winInitSize.width, newheight);
    }

    private void SMousePressed(MouseEvent evt) {
        initializeWindowDrag(evt);
    }

    private void SMouseEntered(MouseEvent evt) {
    }

    private void panMainMouseDragged(MouseEvent evt) {
    }

    private void panMainMousePressed(MouseEvent evt) {
    }

    private void panMainMouseEntered(MouseEvent evt) {
    }

    private void panMainMouseClicked(MouseEvent evt) {
    }

    /**
     * Fires on release, which AWT delivers to the component that received the press even if the
     * pointer has left it. With EXIT_ON_CLOSE the whole JVM exits; otherwise the dialog is only
     * hidden, not disposed.
     */
    private void jLabel2MouseReleased(MouseEvent evt) {
        if (getDefaultCloseOperation() == JDialog.EXIT_ON_CLOSE) {
            System.exit(0);
        } else {
            setVisible(false);
        }
    }

    /**
     * Restores the normal close icon when the pointer leaves; entering swaps in the highlighted
     * one.
     */
    private void jLabel2MouseExited(MouseEvent evt) {
        jLabel2.setIcon(new ImageIcon(this.getClass().getResource("/btnCloseDlg.png")));
        jLabel2.repaint();
    }

    private void jLabel2MouseEntered(MouseEvent evt) {
        jLabel2.setIcon(new ImageIcon(this.getClass().getResource("/btnCloseDlgHL.png")));
        jLabel2.repaint();
    }

    /**
     * Must run on the press before any resize drag. Each drag step measures travel from
     * dragInitPoint and rebuilds bounds from winInitSize and winInitPoint, so every step is
     * relative to the press, not to the previous step, and rounding errors don't build up.
     */
    private void initializeWindowDrag(MouseEvent evt) {
        winInitSize = getSize();
        winInitPoint = getLocationOnScreen();
        dragInitPoint = evt.getLocationOnScreen();
    }

    /**
     * Keeps the painted title label in step with the dialog title. jLabel3 must exist by the time
     * this is called; initComponents creates it before its own setTitle call.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        jLabel3.setText(title);
    }
}
