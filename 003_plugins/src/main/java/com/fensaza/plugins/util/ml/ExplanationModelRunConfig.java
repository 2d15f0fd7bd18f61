/*
 * Builds the layout figures that explain one event, and finds that event's files in imagesFolder.
 * The event number is zero-padded to eventLength and used as a file prefix. It locates the Conv2D
 * plot images and a prediction XML file whose comma-separated probabilities are paired in order
 * with classNames. buildFigsForLayout uses these lookups to place a header, then the PNG image and
 * a probability table side by side, then a row of plots. The explanation script is created once
 * and cached in the inherited predictionScriptFile field.
 */
package com.fensaza.plugins.util.ml;

import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.FileWithEvent;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.Fig;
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
import java.io.File;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ExplanationModelRunConfig extends PredictionModelRunConfig
{
    /**
     * Returned by getExplainEventNumber; no code here sets it.
     */
    public int eventNum;

    public File getExplanationScriptFile()
    {
        // The script is created only while the shared field is null. If that field already holds a
        // file, that file is returned and no explanation script is made.
        if (predictionScriptFile == null)
        {
            ML_Mgr mgr = ML_Mgr.getInstance(popNode.getWorkspace());
            File script = mgr.createExplanationScript(this);
            predictionScriptFile = script;
        }
        return predictionScriptFile;
    }

    @Override
    public int getExplainEventNumber()
    {
        return eventNum;
    }

    public List<File> getPlotFiles(FileWithEvent fwe)
    {
        List<File> plotFiles = new ArrayList<>();
        // For example, eventLength 5 and event 42 give the format "%05d" and the prefix "00042",
        // so only file names that start with 00042 and contain Conv2D are kept.
        String fmtCmd = "%0" + cellViewPlugin.eventToFileMapping.eventLength + "d";
        String sub = String.format(fmtCmd, fwe.event);
        // File.listFiles gives no order, so the plots may be laid out in any order.
        for (File file : imagesFolder.listFiles())
        {
            String fName = file.getName();
            if (fName.startsWith(sub) && fName.contains("Conv2D"))
            {
                plotFiles.add(file);
            }
        }
        return plotFiles;
    }

    public File getPredictionFile(FileWithEvent fwe)
    {
        String fmtCmd = "%0" + cellViewPlugin.eventToFileMapping.eventLength + "d";
        String sub = String.format(fmtCmd, fwe.event);
        File file = new File(imagesFolder, sub + ".prediction.xml");
        // A null result makes getPredictionProbabilities return an empty list.
        return file.exists() ? file : null;
    }

    public File getPredictionImageFile(FileWithEvent fwe)
    {
        String fweName = fwe.getFileName();
        // For example, "cell.tiff" becomes "cell.png". The check is case-sensitive, so other
        // names, including ".TIFF", are looked up unchanged.
        if (fweName.endsWith(".tiff"))
        {
            fweName = fweName.substring(0, fweName.length()-".tiff".length()) + ".png";
        }
        File imageFile = new File(imagesFolder, fweName);
        return imageFile.exists() ? imageFile : null;
    }

    public List<Pair<String, Double>> getPredictionProbabilities(FileWithEvent fwe)
    {
        List<Pair<String, Double>> result = new ArrayList<>();

        // Get the predicted probabilities for this probability image
        File file = getPredictionFile(fwe);
        if (file != null)
        {
            XMLUtil xMgr = new XMLUtil();
            SElement predictionXML = xMgr.fileToElement(file);
            if (predictionXML != null)
            {
                String txt = predictionXML.getText();

                StringTokenizer probabilitiesTokenizer = new StringTokenizer(txt, ",");
                StringTokenizer classNamesTokenizer = new StringTokenizer(classNames, ",");
                // Tokens are paired by position, and the loop stops at the shorter list. For
                // example, text "0.9,0.1" with classNames "A,B,C" gives (A,0.9) and (B,0.1).
                while (probabilitiesTokenizer.hasMoreTokens() && classNamesTokenizer.hasMoreElements())
                {
                    String probabilityStr = probabilitiesTokenizer.nextToken();
                    String className = classNamesTokenizer.nextToken();
                    try
                    {
                        double probability = Double.parseDouble(probabilityStr);
                        Pair<String, Double> probPair = new Pair<>(className, probability);
                        result.add(probPair);
                    }
                    catch (NumberFormatException e)
                    {
                        // A token that is not a number ends parsing, but the pairs read before it
                        // are kept.
                        break;
                    }
                }
            }
        }

        return result;
    }

    public FigGroup buildFigsForLayout(Editor ed, FileWithEvent fwe, String layoutName)
    {
        // imageFile may be null when no PNG exists, and the prediction image is then left out.
        File imageFile = getPredictionImageFile(fwe);
        List<Pair<String, Double>> probabilities = getPredictionProbabilities(fwe);
        List<File> plotFiles = getPlotFiles(fwe);
        List<Pair<File, Dimension>> files = new ArrayList<>();
        for (File file : plotFiles)
        {
            // Each plot gets a fixed 600-wide slot, and only the width is used later, to step x by
            // 605.
            Dimension dim = new Dimension(600, 600);
            Pair<File, Dimension> pair = new Pair<>(file, dim);
            files.add(pair);
        }

        FigList figList = new FigList(new Fig[0]);

        // Walks down and across as figures are placed: the header goes at (0,0), then y drops by
        // the header height plus 10.
        Point location = new Point();
        Font font = FontUtil.SansSerif14;
        Font headerFont = new Font("SansSerif", Font.BOLD, 20);

        // add the image file name as a title
        String headerHtml = "Image File: " + fwe.getFileName();
        FigStyledText modelHeader = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, headerHtml);
        modelHeader.setFont(headerFont);
        modelHeader.setAutoFitToText(true);
        figList.add(modelHeader);
        location.move(location.x, location.y + modelHeader.getHeight() + 10);

        // Add the prediction image
        try
        {
            URL url = imageFile != null ? imageFile.toURI().toURL() : null;
            FigImage figImage = url != null ? ML_GUI_Mgr.makeFigImage(location, url, ed) : null;
            if (figImage != null)
            {
                figList.add(figImage);
            }
            // x advances by the event width plus 20 even when no image was added, so the table
            // keeps the same position either way.
            location.move(location.x + fwe.getWidth() + 20, location.y);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        // Add the probabilities list
        FigStyledText probabilitiesTable = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, buildProbabilitiesTable(probabilities));
        probabilitiesTable.setFont(font);
        probabilitiesTable.setAutoFitToText(true);
        figList.add(probabilitiesTable);
        // The plot row starts at x 0, 20 below the bottom of the probability table.
        location = new Point(0, location.y + probabilitiesTable.getHeight() + 20);
        for (int i = 0; i < files.size(); i++)
        {
            Pair<File, Dimension> entry = files.get(i);
            // Add the plot image file
            try
            {
                File imgFile = entry.getKey();
                URL url = imgFile.toURI().toURL();
                FigImage figImage = ML_GUI_Mgr.makeFigImage(location, url, ed);
                figList.add(figImage);
                location.move(location.x + entry.getValue().width + 5, location.y);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
        boolean replaceAccordingToVersion = true;
        return new FigGroup(ed, figList, false, replaceAccordingToVersion, 0);
    }

    private String buildProbabilitiesTable(List<Pair<String, Double>> probabilities)
    {
        StringWriter sWriter = new StringWriter();
        sWriter.append("<table><tr><td colspan=\"2\"><b>");
        sWriter.append("Probabilities");
        sWriter.append("</b></td></tr>");

        // Shows at most four decimals and drops trailing zeros. For example, 0.123456 becomes
        // "0.1235" and 0.5 becomes "0.5".
        DecimalFormat decFormat = new DecimalFormat("#.####");
        for (Pair<String, Double> entry : probabilities)
        {
            sWriter.append("<tr><td>").append(entry.getKey()).append("</td>");
            sWriter.append("<td>").append(decFormat.format(entry.getValue())).append("</td></tr>");
        }
        sWriter.append("</table>");
        return sWriter.toString();
    }
}
