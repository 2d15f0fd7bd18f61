/*
 * Table model with one prediction run per row, showing the shortened population path, model name,
 * image filter name, class count, timestamp and duration.
 */
package com.fensaza.plugins.gui.ml;

import com.fensaza.plugins.model.ml.ML_PredictionRun;
import com.fensaza.plugins.util.PluginUtility;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class MLPredictionTableModel extends AbstractTableModel
{
	public static final String[] ColumnNames =    { "Population", "Model", "Image Filters", "Classes", "Date", "Duration"};
	/**
	 * Widths pair with ColumnNames index for index.
	 */
	public static final int[] ColumnWidths =         {   455, 180, 140, 70, 210, 160};
	/**
	 * The constructor replaces this empty list with its argument, used directly rather than
	 * copied, so later changes to that list show in the table.
	 */
	public List<ML_PredictionRun> predictions = new ArrayList<ML_PredictionRun>();
	
	public MLPredictionTableModel(List<ML_PredictionRun> preds)
	{
		predictions = preds;
	}

	@Override
	public int getRowCount()
	{
		return predictions.size();
	}
	
	@Override
	public int getColumnCount()
	{
		return ColumnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		String result = "";
		ML_PredictionRun run = predictions.get(rowIndex);
		if (run == null)
			return result;

		switch (columnIndex)
		{
		case 0:
			result = PluginUtility.getShortPathString(run.pathString);
			break;
		case 1:
			// The model and filter columns are blank when the run has no training run attached.
			result = (run.modelRun == null) ? "" : run.modelRun.getName();
			break;
		case 2:
			result = (run.modelRun == null) ? "" : run.modelRun.getImageChannelsName();
			break;
		case 3:
			result = Integer.toString(run.getNumberOfClasses());
			break;
		case 4:
			result = run.getTimestampString();
			break;
		case 5:
			result = run.getDurationString();
			break;
		}
		
		return result;
	}

}
