/*
 * Table model with one row per ML training run, showing its name, network name and four formatted
 * accuracy and loss figures. Network names are looked up by script file path in a map. updateModel
 * fills that map first from each run's creation file and then from the given network list, so a
 * network's own name wins for a shared path.
 */
package com.fensaza.plugins.gui.ml;

import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.model.ml.ML_NeuralNetwork;
import com.fensaza.plugins.model.ml.ML_TrainingRun;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class MLModelTableModel extends AbstractTableModel
{
	/**
	 * Rounds to at most four decimals and drops trailing zeros and a leading zero, e.g. 0.91234
	 * shows as ".9123" and 1.0 as "1".
	 */
	private static DecimalFormat decFormat = new DecimalFormat("#.####");
	public static final String[] ColumnNames =
		{ "Name", "Convolutional NN", "Training Accuracy", "Validation Accuracy", "Training Loss", "Validation Loss"};
	/**
	 * Widths pair with ColumnNames index for index.
	 */
	public static final int[] ColumnWidths =
		{  240,   335,   138,   148,   115,   120 };
	public List<ML_TrainingRun> trainingRuns;
	/**
	 * updateModel only adds or overwrites entries, so paths from earlier calls stay mapped.
	 */
	public Map<String, String> modelNames = new HashMap<String, String>();

	public MLModelTableModel(List<ML_TrainingRun> runs, List<ML_NeuralNetwork>models)
	{
		updateModel(runs,models);
	}

	/**
	 * Replaces the row list by reference and fires no table change event itself.
	 */
	public void updateModel(List<ML_TrainingRun> runs, List<ML_NeuralNetwork>models)
	{
		trainingRuns = runs;
		for (ML_TrainingRun modelRun : runs)
		{
			String fPath = modelRun.getModelScriptFilePath();
			String name = ML_Mgr.getNeuralNetworkName(modelRun.runConfig.neuralNetworkCreationFile);
			modelNames.put(fPath, name);
		}
		for (ML_NeuralNetwork model : models)
		{
			modelNames.put(model.filePath, model.name);
		}
	}

	@Override
	public int getRowCount()
	{
		return trainingRuns.size();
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
		ML_TrainingRun run = trainingRuns.get(rowIndex);
		if (run == null)
			return result;
		// Stats are read by index 0 to 3 as training accuracy, validation accuracy, training loss
		// and validation loss, matching columns 2 to 5.
		double stats[] = run.getAccuracyStats();
		switch (columnIndex)
		{
		case 0:
			result = run.getName() + (ML_Mgr.isSharedModel(run.runConfig) ? " (shared)" : "");
			break;
		case 1:
			// Yields null when the run's script path was never put in the map.
			result = modelNames.get(run.getModelScriptFilePath());
			break;
		case 2:
			result = decFormat.format(stats[0]);
			break;
		case 3:
			result = decFormat.format(stats[1]);
			break;
		case 4:
			result = decFormat.format(stats[2]);
			break;
		case 5:
			result = decFormat.format(stats[3]);
			break;
		}
		
		return result;
	}

}
