/*
 * Table model with one row per neural network known to the tool's controller, showing entries from
 * each network's info map.
 */
package com.fensaza.plugins.gui.ml;

import com.fensaza.plugins.model.ml.ML_NeuralNetwork;

import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class ML_CNNTableModel extends AbstractTableModel
{
	public static final String[] ColumnNames =
		{ "Name", "Layers", "Loss Function", "Last Activation"};
	public static final int[] ColumnWidths =    {    370,      260,            300,              300 };
	
	public ML_Tool mlTool;
	public String cnnNames[];
	
	public ML_CNNTableModel(ML_Tool tool)
	{
		mlTool = tool;
		Set<String> keys = mlTool.controller.getAllNeuralNets().keySet();
		// Row order is fixed to the key set's order at construction, so networks added later get
		// no rows.
		cnnNames = keys.toArray(new String[keys.size()]);
	}

	@Override
	public int getRowCount()
	{
		return cnnNames.length;
	}
	
	@Override
	public int getColumnCount()
	{
		return ColumnNames.length;
	}
	
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// The network is looked up again on each call, so a name removed from the controller shows
		// "Unknown" in every column.
		ML_NeuralNetwork net = mlTool.controller.getAllNeuralNets().get(cnnNames[rowIndex]);
		String result = "";
		if (net == null)
		{
			result = "Unknown";
			return result;
		}
		String key = "";
		// The column index picks an info key by position, and past the end of infoKeys the key is
		// empty. Any missing value shows as "Unknown".
		if (columnIndex < ML_NeuralNetwork.infoKeys.length)
			key = ML_NeuralNetwork.infoKeys[columnIndex];
		String val = net.info.get(key);
		if (val != null)
			result = val;
		else
			result = "Unknown";
		return result;
	}

}
