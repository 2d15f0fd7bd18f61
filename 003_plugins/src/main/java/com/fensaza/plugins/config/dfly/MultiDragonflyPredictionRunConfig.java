package com.fensaza.plugins.config.dfly;

import com.treestar.lib.xml.SElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Dragonfly prediction over several tasks, each added as its own dataset in the JSON config.
 */
public class MultiDragonflyPredictionRunConfig extends DragonflyPredictionModelRunConfig {

    // Properties specific to a Dragonfly prediction run.
    public List<String> dragonflyTasks = new ArrayList<>(); // prediction task name, e.g., "Cell_Subsets" or "Custom".
    /**
     * Must be index-aligned with dragonflyTasks and at least as long, or building the JSON throws
     * IndexOutOfBoundsException.
     */
    public List<Integer> taskIds = new ArrayList<>();  // prediction task id, associated with the task name.

    @Override
    public SElement getElement() {
        SElement result = super.getElement();
        int i = 0;
        for (String task : dragonflyTasks) {
            // Each task is stored as a child element of the result.
            SElement elem = new SElement("DragonflyTask");
            elem.setString("dragonflyTask", task);
            if (i < taskIds.size()) {
                elem.setString("taskId", String.valueOf(taskIds.get(i)));
            }
            i++;
            result.addContent(elem);
        }
        return result;
    }

    @Override
    public void setElement(SElement elem) {
        if (elem == null) {
            return;
        }
        super.setElement(elem);
        // Task ids are restored alongside the task names so both lists stay aligned.
        dragonflyTasks.clear();
        taskIds.clear();
        for (SElement e : elem.getChildren("DragonflyTask")) {
            String s = e.getString("dragonflyTask");
            if (!s.isEmpty()) {
                dragonflyTasks.add(s);
                String id = e.getString("taskId");
                if (!id.isEmpty()) {
                    taskIds.add(Integer.parseInt(id));
                }
            }
        }
    }

    @Override
    public JSONObject writeJSONScriptProperties(String scriptFileName) throws IOException {
        // Use JSONObject
        JSONObject json = super.writeJSONScriptProperties(scriptFileName);
        try {
            JSONArray datasets = json.getJSONArray("datasets");
            // These datasets follow the single-task dataset that the parent adds when
            // dragonflyTask is set.
            for (int i=0; i<dragonflyTasks.size(); i++) {
                String task = dragonflyTasks.get(i);
                int tid = taskIds.get(i);
                JSONObject datasetObj = makeDatasetObject(task, tid);
                datasets.put(datasetObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
