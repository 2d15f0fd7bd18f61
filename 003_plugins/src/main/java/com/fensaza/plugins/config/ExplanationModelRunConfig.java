/*
 * Extends the prediction run settings to explain one event. It writes an explain properties file
 * that adds the event number, then reads what the run left in the images folder. The plot,
 * prediction XML and probability lookups all find their files by the event number zero-padded to
 * the mapping's event length. buildFigsForLayout gathers the image, the probabilities and the
 * plots and stacks them into one figure group in the editor.
 */
package com.fensaza.plugins.config;

import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.FileWithEvent;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.FigFactory;
import com.treestar.layout.presentation.FigGroup;
import com.treestar.layout.presentation.FigImage;
import com.treestar.layout.presentation.FigList;
import com.treestar.layout.presentation.FigStyledText;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.util.Pair;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ExplanationModelRunConfig extends PredictionModelRunConfig {
	/**
	 * Event to explain, written as EXPLAIN_EVENT_NUM.
	 */
	public int eventNum;
	
	public File getExplanationPropertiesFile() {
		// Built once with task "explain" and cached in the inherited field, so a later change to
		// eventNum reaches the file only if that field is cleared.
		if (predictionPropertiesFile == null) {
			predictionPropertiesFile = createPropertiesFile("explain");
		}
		return predictionPropertiesFile;
	}
	
	@Override
	public int getExplainEventNumber() {
		return eventNum;
	}
	
	public List<File> getPlotFiles(FileWithEvent fwe) {
		List<File> plotFiles = new ArrayList<>();
		// Builds a zero-padded format: an event length of 8 gives "%08d", so event 42 becomes
		// "00000042".
		final String fmtCmd = new StringBuilder("%0").append(cellViewPlugin.eventToFileMapping.eventLength).append("d").toString();
		String sub = String.format(fmtCmd, fwe.event);
		// A missing folder yields an empty list rather than an error.
		if (!imagesFolder.exists()) {
			return plotFiles;
		}
		// Keeps files whose names begin with the padded event and contain Conv2D, in whatever
		// order listFiles returns them.
		for (File file : imagesFolder.listFiles()) {
			String fName = file.getName();
			if (fName.startsWith(sub) && fName.contains("Conv2D")) {
				plotFiles.add(file);
			}
		}
		return plotFiles;
	}
	
	public File getPredictionFile(FileWithEvent fwe) {
		final String fmtCmd = new StringBuilder("%0").append(cellViewPlugin.eventToFileMapping.eventLength).append("d").toString();
		String sub = String.format(fmtCmd, fwe.event);
		// Uses the same padding as getPlotFiles, so event 42 maps to 00000042.prediction.xml;
		// returns null when that file is absent.
		File file = new File(imagesFolder, sub + ".prediction.xml");
		return file.exists() ? file : null;
	}
	
	public File getPredictionImageFile(FileWithEvent fwe) {
		String fweName = fwe.getFileName();
		// Only a .tiff name is changed, so 00000042.tiff is looked up as 00000042.png and other
		// names are used unchanged.
		if (fweName.endsWith(".tiff")) {
			fweName = fweName.substring(0, fweName.length() - ".tiff".length()) + ".png";
		}
		File imageFile = new File(imagesFolder, fweName);
		return imageFile.exists() ? imageFile : null;
	}

	public List<Pair<String, Double>> getPredictionProbabilities(FileWithEvent fwe) {
		List<Pair<String, Double>> result = new ArrayList<>();
		File file = getPredictionFile(fwe);
		if (file == null) {
			return result;
		}
		XMLUtil xu = new XMLUtil();
		SElement predictionXML = xu.fileToElement(file);
		if (predictionXML == null) {
			return result;
		}
		// The element text is a comma list of numbers paired by position with classNames:
		// "0.9,0.1" with "A,B" gives (A,0.9) and (B,0.1).
		String txt = predictionXML.getText();
		StringTokenizer probabilitiesTokenizer = new StringTokenizer(txt, ",");
		StringTokenizer classNamesTokenizer = new StringTokenizer(classNames, ",");
		// Pairing stops at the end of the shorter list, and the first token that does not parse
		// also ends it, keeping the pairs already added.
		while (probabilitiesTokenizer.hasMoreTokens() && classNamesTokenizer.hasMoreElements()) {
			String probabilityStr = probabilitiesTokenizer.nextToken();
			String className = classNamesTokenizer.nextToken();
			try {
				double probability = Double.parseDouble(probabilityStr);
				Pair<String, Double> probPair = new Pair<>(className, probability);
				result.add(probPair);
			} catch (NumberFormatException e) {
				break;
			}
		}
		return result;
	}
	
	public FigGroup buildFigsForLayout(Editor ed, FileWithEvent fwe, String layoutName) {
		File imageFile = getPredictionImageFile(fwe);
		List<Pair<String, Double>> probabilities = getPredictionProbabilities(fwe);
		List<File> plotFiles = getPlotFiles(fwe);
		List<Pair<File, Dimension> > files = new ArrayList<>();
		// All plots use a fixed size.
		for (File file : plotFiles) {
			Dimension dim;
			dim = new Dimension(600, 600);
			Pair<File, Dimension> pair = new Pair<>(file, dim);
			files.add(pair);
		}
		FigList figList = new FigList();
		// Layout trace: the header is placed at (0,0). With a header height of 30, the image goes
		// at y 40. With an event width of 128, the table goes at x 148. With a table height of
		// 100, the plots start at (0,160) and each step right by 605.
		Point location = new Point();
		Font font = FontUtil.SansSerif14;
		Font headerFont = new Font("SansSerif", Font.BOLD, 20);
		// Add File name
		String headerHtml = new StringBuilder("Image File: ").append(fwe.getFileName()).toString();
		FigStyledText modelHeader = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, headerHtml);
		modelHeader.setFont(headerFont);
		modelHeader.setAutoFitToText(true);
		figList.add(modelHeader);
		
		// Move location to below modelHeader.
		location.move(location.x, location.y + modelHeader.getHeight() + 10);
		// Add image
		if (imageFile != null) {
			try {
				URL url = imageFile.toURI().toURL();
				FigImage figImage = ML_GUI_Mgr.makeFigImage(location, url, ed);
				if (figImage != null) {
					figList.add(figImage);
				}
				// Advances by the event width from fwe, not the loaded image's width, and only
				// when an image file exists; otherwise the table starts at x 0.
				location.move(location.x + fwe.getWidth() + 20, location.y);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		// Put probabilities to the right of the image.
		FigStyledText probabilitiesTable = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, buildProbabilitiesTable(probabilities));
		probabilitiesTable.setFont(font);
		probabilitiesTable.setAutoFitToText(true);
		figList.add(probabilitiesTable);
		// Reset location.
		location = new Point(0, location.y + probabilitiesTable.getHeight() + 20);
		// Add the plots.
		for (int i = 0; i < files.size(); i++) {
			Pair<File, Dimension> entry = files.get(i);
			// Add image
			try {
				URL url = entry.getKey().toURI().toURL();
				FigImage figImage = ML_GUI_Mgr.makeFigImage(location, url, ed);
				figList.add(figImage);
				// Each plot advances by its fixed 600 width plus a 5 pixel gap, so all plots sit
				// in one row.
				location.move(location.x + entry.getValue().width + 5, location.y);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		// The group is registered with the editor's fig layer before it is returned.
		FigGroup group = new FigGroup(ed, figList, false, true, 0);
		ed.getFigLayer().addFigID(group);
		return group;
	}
	
	private String buildProbabilitiesTable(List<Pair<String, Double>> probabilities) {
		StringWriter sWriter = new StringWriter();
		sWriter.append("<table><tr><td colspan=\"2\"><b>");
		sWriter.append("Probabilities");
		sWriter.append("</b></td></tr>");
		// Prints at most four fraction digits and drops trailing zeros.
		DecimalFormat decFormat = new DecimalFormat("#.####");
		for (Pair<String, Double> entry : probabilities) {
			sWriter.append("<tr><td>").append(entry.getKey()).append("</td>");
			sWriter.append("<td>").append(decFormat.format(entry.getValue())).append("</td></tr>");
		}
		sWriter.append("</table>");
		return sWriter.toString();
	}
	
	@Override
	public void writeScriptProperties(BufferedWriter scriptFileWriter, String task) throws IOException {
		// Parent properties come first, then the event number, so EXPLAIN_EVENT_NUM follows the
		// common keys.
		super.writeScriptProperties(scriptFileWriter, task);
		String explainEventNum = Integer.toString(eventNum);
		writeProperty("EXPLAIN_EVENT_NUM", explainEventNum, scriptFileWriter);
	}
	
	@Override
	protected File getPropertiesFile() {
		return getExplanationPropertiesFile();
	}
		
}
