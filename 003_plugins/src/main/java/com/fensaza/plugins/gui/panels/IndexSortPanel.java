/*
 * Draws a plate of wells as a grid, with one cell for each pairing of a row id and a column id,
 * plus a header row and a header column of labels, and turns mouse presses into well selections.
 * The constructor reads the row and column id lists from the browser's info and sizes the panel to
 * match. Painting draws the labels and grid lines first and then the wells on top. A well's id is
 * its row id followed by its column id, and both painting and click handling use that key for the
 * info maps and the browser calls.
 */
package com.fensaza.plugins.gui.panels;

import com.fensaza.plugins.gui.IndexSortBrowser;
import com.fensaza.plugins.model.IndexSortInfo;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.gui.GuiFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JPanel;

public class IndexSortPanel extends JPanel implements MouseListener {

	public IndexSortBrowser indexSortBrowser;
	private IndexSortInfo indexSortInfo;
	private int numRows;
	private int numColumns;
	public boolean drawGrid = true;

	private static final int CELL_SIZE = 50;

	public IndexSortPanel(IndexSortBrowser browser) {
		indexSortBrowser = browser;
		indexSortInfo = indexSortBrowser.getIndexSortInfo();
		numRows = indexSortInfo.rowIds.size();
		numColumns = indexSortInfo.columnIds.size();
		addMouseListener(this);

		// One extra cell holds the header, and 25 pixels are added as margin, so 12 columns give
		// (12 + 1) * 50 + 25 = 675 pixels wide.
		int w = (numColumns + 1) * CELL_SIZE + 25;
		int h = (numRows + 1) * CELL_SIZE + 25;
		Dimension dim = new Dimension(w, h);

		GuiFactory.setSizes(this, dim);
		this.setBackground(Color.white);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// The grid is painted before the wells so that the well circles and selection fills lie
		// over the labels and lines.
		paintGrid(g);
		paintWells(g);
	}

	/**
	 * A well with no population, or a population with no color, is drawn in gray.
	 */
	private Color getColor(String wellId) {
		String pop = indexSortInfo.wellToPopulationsMap.get(wellId);
		Color color = indexSortInfo.populationsToColorMap.get(pop);
		return color == null ? Color.gray : color;
	}

	private void paintWells(Graphics g) {

		g.setFont(FontUtil.BoldDialog12);
		FontMetrics metrics = g.getFontMetrics();

		// Cell j spans (j+1)*50 to (j+2)*50, so its centre is j*50 + 75; column 0 is centred at x
		// = 75.
		int offset = 25 + CELL_SIZE;
		// A diameter of 37 with a half of 18 leaves roughly a six-pixel gap between each circle
		// and its cell edges.
		int diameter = CELL_SIZE - 13;
		int halfDiameter = diameter / 2;

		for (int i = 0; i < numRows; i++) {
			String rowId = indexSortInfo.rowIds.get(i);
			for (int j = 0; j < numColumns; j++) {
				String columnId = indexSortInfo.columnIds.get(j);
				// The well id is the concatenation of the two ids, such as "B" + "3" giving "B3",
				// and must match the keys used in the info maps and in handleMouseClick.
				String wellId = rowId + columnId;

				boolean isSelected = indexSortBrowser.isWellSelected(wellId);

				int centerX = j * CELL_SIZE + offset;
				int centerY = i * CELL_SIZE + offset;

				if (isSelected) {
					g.setColor(Color.yellow);
					// The yellow fill starts one pixel inside the cell and is one pixel smaller,
					// so the grid lines stay visible around a selected well.
					g.fillRect((j + 1) * CELL_SIZE + 1, (i + 1) * CELL_SIZE + 1, CELL_SIZE - 1, CELL_SIZE - 1);
				}

				g.setColor(getColor(wellId));
				List<Integer> events = indexSortInfo.wellEventsMap.get(wellId);

				if (events != null && events.size() > 0) {
					// draw filled shape
					g.fillOval(centerX - halfDiameter, centerY - halfDiameter, diameter, diameter);
					// draw event count
					String ct = Integer.toString(events.size());
					// The count is centred on the circle by moving the text left by half its width
					// and moving the baseline down by half its height.
					Rectangle2D rect = metrics.getStringBounds(ct, g);
					int x = centerX - (int) (rect.getWidth() / 2.0);
					int y = centerY + (int) (rect.getHeight() / 2.0);
					g.setColor(Color.black);
					g.drawString(ct, x, y);
				} else {
					// draw outlined shape
					g.drawOval(centerX - halfDiameter, centerY - halfDiameter, diameter, diameter);
				}
			}
		}

	}

	private void paintGrid(Graphics g) {
		g.setFont(FontUtil.dlogBold16);
		g.setColor(Color.black);
		FontMetrics metrics = g.getFontMetrics();

		// draw row labels
		String firstRowId = indexSortInfo.rowIds.get(0);
		Rectangle2D rect = metrics.getStringBounds(firstRowId, g);
		// Row labels are centred on x = 25 using the width of the first row id, and the first
		// baseline falls in the middle of the first data row at y of about 75.
		int rowX = (int) (25 - rect.getWidth() / 2.0);
		int rowY = CELL_SIZE + (int) (25 + rect.getHeight() / 2.0);

		for (int i = 0; i < numRows; i++) {
			String rowId = indexSortInfo.rowIds.get(i);
			g.drawString(rowId, rowX, rowY);
			rowY += CELL_SIZE;
		}

		// draw column headers
		String firstColId = indexSortInfo.rowIds.get(0);
		rect = metrics.getStringBounds(firstColId, g);
		int colX = CELL_SIZE + (int) (25 - rect.getWidth() / 2.0);
		int colY = (int) (25 + rect.getHeight() / 2.0);

		for (int i = 0; i < numColumns; i++) {
			String columnId = indexSortInfo.columnIds.get(i);
			g.drawString(columnId, colX, colY);
			colX += CELL_SIZE;
		}

		if (drawGrid) {
			// draw horizontal lines
			g.setColor(Color.gray);
			// Lines stop 25 pixels short of the right edge, which matches the margin added in the
			// constructor.
			int w = getWidth() - 25;
			int y = CELL_SIZE;
			for (int i = 0; i < numRows; i++) {
				g.drawLine(CELL_SIZE, y, w, y);
				y += CELL_SIZE;
			}
			// The loop draws the top line of each row, and this line closes the bottom edge, so
			// numRows + 1 lines are drawn in all.
			g.drawLine(CELL_SIZE, y, w, y);

			// draw vertical lines
			int h = getHeight() - 25;
			int x = CELL_SIZE;
			for (int i = 0; i < numColumns; i++) {
				g.drawLine(x, CELL_SIZE, x, h);
				x += CELL_SIZE;
			}
			// This is the right edge, giving numColumns + 1 vertical lines.
			g.drawLine(x, CELL_SIZE, x, h);
		}
	}

	@Override
	public void mouseClicked(MouseEvent event) {

	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Selection happens on press, not on click, because mouseClicked does nothing.
		handleMouseClick(e);
	}

	private void handleMouseClick(MouseEvent event) {
		// Subtracting CELL_SIZE discounts the header cell; clicks in the header row or column map
		// to -1 by floor division.
		int x = Math.floorDiv(event.getX() - CELL_SIZE, CELL_SIZE);
		// For example, a press at (130, 80) gives x = floorDiv(80, 50) = 1 and y = floorDiv(30,
		// 50) = 0, which selects rowIds[0] + columnIds[1].
		int y = Math.floorDiv(event.getY() - CELL_SIZE, CELL_SIZE);

		String rowId = "";
		String colId = "";

		// A click in a header or past the last column or row leaves that part of
		// the id empty.
		if (x >= 0 && x < indexSortInfo.columnIds.size()) {
			colId = indexSortInfo.columnIds.get(x);
		}
		if (y >= 0 && y < indexSortInfo.rowIds.size()) {
			rowId = indexSortInfo.rowIds.get(y);
		}

		// A press in the header row gives just the column id, and a press in the corner gives an
		// empty string; either is passed to the browser as it stands.
		String wellId = rowId + colId;
		indexSortBrowser.selectWell(wellId);
	}

	@Override
	public void mouseReleased(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}
}
