package com.fensaza.plugins.util.ml;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.fensaza.plugins.model.ml.PredictionGate;
import com.fensaza.plugins.model.ml.PredictionRun;
import com.fensaza.plugins.util.ML_Operation;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.WSPropertyChange;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AndNode;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.NodeList;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.util.Pair;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ML_PluginUtility
{
    // run prediction on each loaded model for a CNN model.
    public static void doAllPredictions(BD_CellView_Lens cellViewPlugin, PredictionModelRunConfig config)
    {
        PopNode node = config.popNode;
        Workspace ws = node.getWorkspace();
        ML_Mgr mgr = ML_Mgr.getInstance(ws);
        ML_GUI_Mgr guiMgr = ML_GUI_Mgr.getInstance(ws);
        // Does nothing if the plugin's external pop node is no longer in the workspace.
        ExternalPopNode eNode = ML_Mgr.findExternalPopNode(mgr.workspace, cellViewPlugin.popId);
        if (eNode == null)
        {
            return;
        }

        mgr.updateTrainingRuns();
        cellViewPlugin.state = MLPluginState.Ready;

        List<ML_TrainingRun> trainingRuns = ML_Mgr.getAllTrainingRuns();
        for (int i = 0; i < trainingRuns.size(); i++)
        {
            ML_TrainingRun trainingRun = trainingRuns.get(i);
            doPrediction(trainingRun, cellViewPlugin, config);
            // After each prediction, the plugin is rebuilt from the node's stored XML, so the next
            // run and listeners see the updated prediction runs. If the XML is missing, the old
            // instance is kept.
            SElement elem = eNode.getElement().getChild("BD_CellView_Lens");
            if (elem != null )
            {
                BD_CellView_Lens plugin = new BD_CellView_Lens();
                plugin.setElement(elem);
                cellViewPlugin = plugin;
            }
            else
            {
                System.out.println("ML_PluginUtility.doAllPredictions did not find XML for " + cellViewPlugin.popId);
            }
            guiMgr.firePropertyChange(ws, ML_Operation.PredictionAdded, null, cellViewPlugin);
        }
        guiMgr.firePropertyChange(ws, ML_Operation.Calculation, null, "Finished calculating all predictions");
    }

    /**
     * Does all predictions and calculates prediction statistics for a CNN model
     *
     * @param cellViewPlugin       The cell view plugin associated with the predictions
     * @param config                       The config that contains information about the prediction run (training data, certain folders and files, etc)
     * @param calcPrecisionRecallFromTrainers    Flag that when true uses extracted cells from trainers to calculate precision/recall
     * @param writeCSVFile Flag that when true writes the reported statistics to a CSV file
     * @param outputPDF Flag that when true outputs the reported statistics as PDF
     */
    public static void doAllPredictionsAndCalcPrecisionRecall(
            BD_CellView_Lens cellViewPlugin,
            PredictionModelRunConfig config,
            boolean calcPrecisionRecallFromTrainers,
            boolean writeCSVFile,
            boolean outputPDF
    )
    {
        PopNode node = config.popNode;
        Workspace ws = node.getWorkspace();
        ML_Mgr mgr = ML_Mgr.getInstance(ws);
        ML_GUI_Mgr guiMgr = ML_GUI_Mgr.getInstance(ws);
        ExternalPopNode eNode = ML_Mgr.findExternalPopNode(mgr.workspace, cellViewPlugin.popId);
        if (eNode == null)
        {
            return;
        }

        mgr.updateTrainingRuns();
        cellViewPlugin.state = MLPluginState.Ready;

        List<ML_TrainingRun> trainingRuns = ML_Mgr.getAllTrainingRuns();
        // TreeMap keeps the reported stats sorted by AND-gate name across all training runs.
        Map<String, Pair<Double, Double>> allStatsMap = new TreeMap<>();
        for (int i = 0; i < trainingRuns.size(); i++)
        {
            ML_TrainingRun trainingRun = trainingRuns.get(i);
            // do prediction and get the prediction config so we can give the prediction file to calc precisionRecall
            PredictionModelRunConfig predConfig = doPrediction(trainingRun, cellViewPlugin, config);
            SElement elem = eNode.getElement().getChild("BD_CellView_Lens");
            if (elem != null )
            {
                BD_CellView_Lens plugin = new BD_CellView_Lens();
                plugin.setElement(elem);
                cellViewPlugin = plugin;
            }
            else
            {
                System.out.println("ML_PluginUtility.doAllPredictions did not find XML for " + cellViewPlugin.popId);
            }

            if (calcPrecisionRecallFromTrainers)
            {
                guiMgr.firePropertyChange(ws, ML_Operation.Calculation, null, "Calculating precision and recall stats");
                Map<String, Map<String, PopNode>> predPopsMap = createPrecisionRecallGates(trainingRun, cellViewPlugin, predConfig);

                if (BD_CellView_Lens.debug && predPopsMap != null)
                {
                    for (Map.Entry<String, Map<String, PopNode>> entry1 : predPopsMap.entrySet())
                    {
                        System.out.println(entry1.getKey());
                        for (Map.Entry<String, PopNode> entry2 : entry1.getValue().entrySet())
                        {
                            System.out.println("    " + entry2.getKey() + " : " + entry2.getValue().getCount());
                        }
                    }
                }

                if (predPopsMap != null && !predPopsMap.isEmpty())
                {
                    Map<String, Pair<Double, Double>> statsMap = new HashMap<>();

                    // Find the population names used; they will be in common for all of predPopsMap's values
                    Set<String> popNames = null;
                    // Only the first submap's keys are taken; every submap was filled from the
                    // same training gates, so all submaps share those keys.
                    for (Map<String, PopNode> subMap : predPopsMap.values())
                    {
                        popNames = subMap.keySet();
                        break;
                    }
                    if (popNames == null)
                    {
                        continue;
                    }
                    for (Map.Entry<String, Map<String, PopNode>> entry : predPopsMap.entrySet())
                    {
                        for (String popName : popNames)
                        {
                            // if the gate's prediction name ends with the popName, this is the matching pair
                            if (entry.getKey().endsWith(popName))
                            {
                                Pair<Double, Double> stats = calcPrecisionRecall(predPopsMap, entry.getKey(), popName);
                                statsMap.put(entry.getKey(), stats);
                                if (BD_CellView_Lens.debug)
                                {
                                    System.out.println(entry.getKey() + " precision=" + stats.getKey() + " recall=" + stats.getValue());
                                }
                            }
                        }
                    }

                    // Add new statsMap to allStatsMap to report batch results later
                    allStatsMap.putAll(statsMap);
                    guiMgr.firePropertyChange(ws, ML_Operation.PredictionAdded, null, cellViewPlugin);
                }
                else
                {
                    guiMgr.firePropertyChange(ws, ML_Operation.PredictionAdded, null, cellViewPlugin);
                }
            }
            else
            {
                guiMgr.firePropertyChange(ws, ML_Operation.PredictionAdded, null, cellViewPlugin);
            }
        }

        if (calcPrecisionRecallFromTrainers)
        {
            guiMgr.reportPredictionStats(
                    node.getSample(),
                    cellViewPlugin.popPath,
                    allStatsMap,
                    ws,
                    writeCSVFile,
                    outputPDF);
        }
        guiMgr.firePropertyChange(ws, ML_Operation.Calculation, null, "Finished calculating all predictions");
    }

    /**
     * Find the name from truthNodes that shares the longest common ending with the name of predPop.
     * Returns an empty string if no truth node name ends with the same character as predPop's name.
     */
    public static String findCorrespondingPopulationName(PopNode predPop, List<PopNode> truthNodes)
    {
        String predName = predPop.getName();
        String result = "";

        // find which truth node has the most ending characters in common with predName
        int maxMatch = 0;
        for (PopNode truthNode : truthNodes)
        {
            String truthName = truthNode.getName();
            int truthNameIndex = truthName.length()-1;
            int predNameIndex = predName.length()-1;
            int matchIndex = 0;
            do
            {
                if (predName.charAt(predNameIndex) != truthName.charAt(truthNameIndex))
                {
                    break;
                }
                matchIndex++;
                predNameIndex--;
                truthNameIndex--;
            } while (predNameIndex >= 0 && truthNameIndex >= 0);

            if (matchIndex > maxMatch)
            {
                maxMatch = matchIndex;
                result = truthName;
            }
        }

        return result;
    }

    // Calculate the precision and recall values for each set of same names population pairs in all lists
    public static void calcPrecisionRecall(List<PopNode> predictionNodes, List<PopNode> truthNodes)
    {
        // Assumes predictionNodes is non-empty and that all nodes share one workspace, sample and
        // parent.
        Workspace ws = predictionNodes.get(0).getWorkspace();
        Sample sample = predictionNodes.get(0).getSample();

        Map<String, Map<String, PopNode>> predPopsMap = createPrecisionRecallGates(predictionNodes, truthNodes);
        Map<String, Pair<Double, Double>> statsMap = new HashMap<>();

        // Calculate precision and recall for each matching population of predPopsMap and truthNodes
        for (PopNode predNode : predictionNodes)
        {
            String predName = predNode.getName();
            String matchingTruthName = findCorrespondingPopulationName(predNode, truthNodes);

            // When no truth name matches, matchingTruthName is "", which matches no gate, so T and
            // M stay 0 and both stats come out as 0.0.
            Pair<Double, Double> stats = calcPrecisionRecall(predPopsMap, predName, matchingTruthName);
            statsMap.put(predName, stats);
        }
        ML_GUI_Mgr guiMgr = ML_GUI_Mgr.getInstance(ws);
        String popPath = predictionNodes.get(0).getParent().getAnalysisPathString();
        guiMgr.reportPredictionStats(sample, popPath, statsMap, ws, false, false);
    }

    // For each node in predictionNodes, create the AND node between it and each of the truthNodes
    // so we can calculate the resulting nodes' precision and recall stats.
    private static Map<String, Map<String, PopNode>> createPrecisionRecallGates(List<PopNode> predictionNodes, List<PopNode> truthNodes)
    {
        Workspace ws = predictionNodes.get(0).getWorkspace();
        Sample sample = predictionNodes.get(0).getSample();
        Map<String, Map<String, PopNode>> predPopsMap = new HashMap<>();

        for (PopNode predNode : predictionNodes)
        {
            String predName = predNode.getName();
            Map<String, PopNode> subMap = new HashMap<>();
            predPopsMap.put(predName, subMap);

            for (PopNode truthNode : truthNodes)
            {
                String truthName = truthNode.getName();
                // make an AND node with pred and truth so we can later count its size
                NodeList truthSubPops = new NodeList();
                truthSubPops.add(truthNode);
                truthSubPops.add(predNode);
                AndNode andNode = new AndNode(ws, sample, truthSubPops);
                andNode.setName(predName + "." + truthName);

                // Each AND node is added under the prediction node's parent and updated before it
                // is stored, so its count is current when the stats are calculated.
                predNode.getParent().addAnalysisNode(andNode);
                andNode.update();
                subMap.put(truthName, andNode);

                ws.firePropertyChange(predNode, WSPropertyChange.APPNODE_CHILD_ADDED, null, andNode);
            }
        }
        return predPopsMap;
    }

    // Compute the precision and recall stats for the prediction gate probPopName AND'd with the truth gate
    // truePopName in the predPopsMap created above.
    //  precision = T / (T + F)
    //  recall = T / (T + M)
    //
    // T = true positive
    // F = false positive
    // M = false negative (miss)
    private static Pair<Double, Double> calcPrecisionRecall(Map<String, Map<String, PopNode>> predPopsMap, String probPopName, String truePopName)
    {
        int T, F, M;
        T = 0;
        F = 0;
        M = 0;

        // Each submap is keyed by truth gate name. T comes from the evaluated prediction gate AND
        // the true gate. F is that prediction gate AND every other truth gate. M is every other
        // prediction gate AND the true gate. For example, T = 80, F = 20 and M = 40 give precision
        // 0.8 and recall about 0.667.
        for (Map.Entry<String, Map<String, PopNode>> entry : predPopsMap.entrySet())
        {
            // the key is the name of a prediction gate; its values are that gate AND'd with each truth gate
            String theName = entry.getKey();
            if (theName.equals(probPopName))
            {
                // it's the prediction gate being evaluated; count its AND'd pops
                for (Map.Entry<String, PopNode> innerEntry : entry.getValue().entrySet())
                {
                    String trueGateName = innerEntry.getKey();
                    if (trueGateName.equals(truePopName))
                    {
                        // the trueGate AND'd with the probability gate gives us a subset we can now count
                        T =  innerEntry.getValue().getCount();
                    }
                    else
                    {
                        // any other truth gate AND'd with the probability gate counts as a false positive
                        F += innerEntry.getValue().getCount();
                    }
                }
            }
            else
            {
                // another prediction gate; its AND with truePopName counts as false negatives (misses)
                for (Map.Entry<String, PopNode> innerEntry : entry.getValue().entrySet())
                {
                    String trueGateName = innerEntry.getKey();
                    if (trueGateName.equals(truePopName))
                    {
                        M += innerEntry.getValue().getCount();
                    }
                }
            }
        }

        double denom = T + F;
        // A zero denominator yields 0.0 instead of NaN.
        double precision = denom == 0 ? 0.0 : T / denom;
        denom = T + M;
        double recall = denom == 0 ? 0.0 : T / denom;

        return new Pair<>(precision, recall);
    }

    private static Map<String, Map<String, PopNode>> createPrecisionRecallGates(ML_TrainingRun trainingRun, BD_CellView_Lens cellViewPlugin, PredictionModelRunConfig config)
    {
        Workspace ws = config.popNode.getWorkspace();

        // Find the truth nodes
        Map<String, PopNode> trainingGateNodes = new HashMap<>();
        for (String id : trainingRun.getTrainerIds())
        {
            ExternalPopNode eNode = ML_Mgr.findExternalPopNode(ws, id);
            if (eNode != null)
            {
                PopNode parent = eNode.getParentPop();
                // Trainers sharing a parent population name are merged into one truth node, and
                // the first one found is kept.
                PopNode existing = trainingGateNodes.get(parent.getName());
                if (existing == null)
                {
                    trainingGateNodes.put(parent.getName(), parent);
                }
            }
        }

        // get the prediction nodes in the sample node
        SampleNode sampleNode = cellViewPlugin.getSample(ws).getSampleNode();

        // The lookup requires an exact match on both the run name and the threshold value; when
        // nothing matches, null is returned and the caller skips the stats.
        PredictionRun predRun = cellViewPlugin.getPredictionInfo().findPredictionRun(trainingRun.getName(), config.probabilityThresholdValue);
        if (predRun == null)
        {
            System.out.println("ML_PluginUtility.calcPrecisionRecallGates did not find " + trainingRun.getName());
            return null;
        }

        // Get a list of the prediction positive nodes
        Map<String, Map<String, PopNode>> predictionGateNodes = new HashMap<>();
        for (PredictionGate gate : predRun.predictionGates)
        {
            AppNode probNode = sampleNode.findAnalysisNodeDeep(gate.gatingNodePath);
            if (probNode != null && probNode.isPopNode())
            {
                // create intersect node for each training gate and the prediction
                Map<String, PopNode> map = new HashMap<>();
                predictionGateNodes.put(probNode.getName(), map);
                for (PopNode node : trainingGateNodes.values())
                {
                    // Edits the truth node's own element in place before cloning it under the
                    // prediction node, dropping its subpopulations and owning group so the copy
                    // holds just that gate.
                    SElement e = node.getElement();
                    e.removeChild("Subpopulations");
                    e.setString("owningGroup", "");
                    PopNode newNode = new PopNode(ws, e);
                    ((PopNode)probNode).addNodeAndUpdate(newNode);
                    map.put(node.getName(), newNode);
                }
                ws.inval();
                ws.repaint();
            }
        }

        return predictionGateNodes;
    }

    // Blocks until the prediction has been run, so don't call from the main GUI thread.
    private static PredictionModelRunConfig doPrediction(ML_TrainingRun trainingRun, BD_CellView_Lens cellViewPlugin, PredictionModelRunConfig rootConfig)
    {
        Workspace ws = rootConfig.popNode.getWorkspace();
        ML_Mgr mgr = ML_Mgr.getInstance(ws);
        // A fresh config is made for each training run; only the threshold and delete-folder
        // setting are copied from rootConfig.
        PredictionModelRunConfig predConfig = new PredictionModelRunConfig();

        // set up the prediction config from the training run and the root config
        predConfig.updateConfig(trainingRun, cellViewPlugin, ws, true);
        predConfig.probabilityThresholdValue = rootConfig.probabilityThresholdValue;
        predConfig.deletePredictionFolder = rootConfig.deletePredictionFolder;
        String path = predConfig.outputPredictionFile.getAbsolutePath();
        cellViewPlugin.addPredictionRun(trainingRun.getName(), predConfig.probabilityThresholdValue, predConfig.outputPredictionFile.getAbsolutePath(), ws);

        mgr.doPrediction(predConfig);
        if (BD_CellView_Lens.debug) System.out.println("ML_PluginUtility.doPrediction finished doPrediction for " + predConfig.selectedModel.runConfig.runName);
        // A ".done" marker next to the output file signals success. It is deleted here so that a
        // later run's success is not mistaken for this one.
        File file = new File(path + ".done");
        if (file.exists())
        {
            file.delete();
            mgr.updatePluginState(cellViewPlugin, MLPluginState.Predicted);
        }
        else
        {
            System.out.println("ML_PluginUtility.doPrediction outputPredictionFile does not exist: " + path);
        }

        return predConfig;
    }

    public static PredictionRun getPredictionRun(SElement element, String name, double threshold)
    {
        if (element != null)
        {
            for (SElement elem : element.getChildren())
            {
                if (elem.getString("modelRun").equals(name))
                {
                    double thold = elem.getDouble("probabilityThresholdValue");
                    // Thresholds are compared with exact double equality, so the value must
                    // round-trip unchanged through the XML.
                    if (threshold == thold)
                    {
                        PredictionRun predRun = new PredictionRun();
                        predRun.setElement(elem);
                        return predRun;
                    }
                }
            }
        }

        System.out.println("ML_PluginUtility.getPredictionRun did not find " + name);
        return null;
    }
}
