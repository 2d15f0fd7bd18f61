/*
 * Tracks training runs, predictions and extractions started elsewhere, each with its own daemon
 * Timer that ticks every pollingInterval ms. A start method records the job in a shared concurrent
 * collection, sets plugin state and creates that kind's timer only if none is running. Each tick
 * removes finished or cancelled jobs, updates plugin states or notifies listeners, then stops the
 * timer once its collection is empty. Predictions and extractions count as finished when a file
 * named after their output plus ".done" appears; that marker is deleted once seen. cancelAll only
 * sets flags; removal is left to later ticks.
 */
package com.fensaza.plugins;

import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.fensaza.plugins.util.ML_Operation;
import com.fensaza.plugins.util.ml.ExtractionConfig;
import com.fensaza.plugins.util.ml.MLPluginState;
import com.fensaza.plugins.util.ml.PredictionModelRunConfig;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.i18n.DictKey;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ML_Monitor {

	public ML_Mgr mlMgr;
	public ML_GUI_Mgr guiMgr;
	
	/**
	 * Each timer is null while its kind has nothing to watch; start methods create it, stop
	 * methods cancel it and set it back to null.
	 */
	private Timer trainerPollingTimer;
	private Timer predictorPollingTimer;
	private Timer extractionPollingTimer;
	
	/**
	 * Written by the start methods and emptied by the timer threads, hence the concurrent
	 * collection types.
	 */
	public List<ML_TrainingRun> trainingsInProgress = new CopyOnWriteArrayList<ML_TrainingRun>();
	public Map<String, PredictionModelRunConfig> predictionsInProgress = new ConcurrentHashMap<String, PredictionModelRunConfig>();
	public Map<String, ExtractionConfig> extractionsInProgress = new ConcurrentHashMap<String, ExtractionConfig>();
	
	/**
	 * Milliseconds, used as both first delay and period; it is read only when a timer is
	 * scheduled, so changes affect later timers only.
	 */
	public static long pollingInterval = 1000;

	public ML_Monitor(ML_Mgr mgr) {
		this.mlMgr = mgr;
		this.guiMgr = ML_GUI_Mgr.getInstance(this.mlMgr.workspace);
	}

	public void startTrainerPolling(ML_TrainingRun mlModel, List<BD_CellView_Lens> trainers) {
		// The run stays in mlMgr.trainingRuns for good, but leaves trainingsInProgress once a tick
		// sees it end.
		this.mlMgr.trainingRuns.add(mlModel);
		this.trainingsInProgress.add(mlModel);

		for (BD_CellView_Lens t : trainers) {
			t.populateEventsFromFile(this.mlMgr.workspace);
			this.mlMgr.updatePluginState(t, MLPluginState.Training);
		}

		// if polling has already started, return
		if (this.trainerPollingTimer != null)
			return;

		if (BD_CellView_Lens.debug) {
			System.out.println("ML_Mgr.startTrainerPolling");
		}

		// The daemon flag keeps this thread from holding the JVM open.
		trainerPollingTimer = new Timer("ML Training Task", true);
		final TimerTask t = new TimerTask() {
			@Override
			public void run() {
				List<ML_TrainingRun> removals = new ArrayList<ML_TrainingRun>();
				// This runs on the timer thread, while start methods may add to these collections
				// from another thread; the collections are concurrent so iteration stays safe.
				for (ML_TrainingRun mr : trainingsInProgress) {
					// A run with outputRawMultiChannelData set is removed on the first tick
					// whether or not it has finished.
					if (mr.runConfig.checkForCancel() || mr.isRunDone() || mr.runConfig.outputRawMultiChannelData) {
						removals.add(mr);
					}
				}

				for (ML_TrainingRun mr : removals) {
					trainingsInProgress.remove(mr);
					if (!mr.runConfig.isCancelled) {
						guiMgr.firePropertyChange(mlMgr.workspace, ML_Operation.NeuralNetModelAdded, null, mr);
					}

					for (String id : mr.getTrainerIds()) {
						mlMgr.updatePluginState(id, MLPluginState.Ready);
					}

					// A run that ended without being cancelled and was never saved is handled as a
					// failure: its output file is offered for viewing, or a plain error is shown
					// if none exists.
					if (!mr.isRunSaved() && !mr.runConfig.isCancelled) {
						File outputFile = mr.getRunOutputFile();
						if (outputFile.exists()) {
							if (SDialogs.confirm(new DictKey("Error running training script.\nShow output?"))) {
								try {
									Desktop.getDesktop().open(outputFile);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						} else {
							SDialogs.notify("Error running training script for " + mr.getName());
						}
					}
				}

				// Cancelling a Timer from inside its own task lets the running task finish, so the
				// check above stays safe here.
				if (trainingsInProgress.isEmpty()) {
					stopTrainerPolling();
				}
			}
		};
		trainerPollingTimer.schedule(t, pollingInterval, pollingInterval);
	}

	/**
	 * Rechecks emptiness because a start call may have added a job since the tick's check.
	 */
	private void stopTrainerPolling() {
		
		// don't stop until done or no runs are needed to be monitored
		if (!this.trainingsInProgress.isEmpty())
			return;

		// stop only if polling is active
		if (this.trainerPollingTimer != null) {
			if (BD_CellView_Lens.debug)
				System.out.println("ML_Mgr.stopTrainerPolling");
			
			this.trainerPollingTimer.cancel();
			this.trainerPollingTimer = null;
		}
	}

	public void startPredictorPolling(PredictionModelRunConfig config) {
		BD_CellView_Lens predictor = config.cellViewPlugin;
		File file = config.outputPredictionFile;
		
		predictor.populateEventsFromFile(this.mlMgr.workspace);
		this.mlMgr.updatePluginState(predictor, MLPluginState.Predicting);

		// The key doubles as the completion marker path, e.g. "/out/pred.csv" is watched as
		// "/out/pred.csv.done".
		this.predictionsInProgress.put(file.getAbsolutePath() + ".done", config);

		// if prediction monitoring has already started, return
		if (this.predictorPollingTimer != null)
			return;

		if (BD_CellView_Lens.debug) {
			System.out.println("ML_Mgr.startPredictorPolling");
		}
		
		predictorPollingTimer = new Timer("ML Prediction Task", true);
		final TimerTask t = new TimerTask() {
			@Override
			public void run() {
				// The break handles at most one finished prediction per tick, so three finished
				// together take three ticks, about three seconds at 1000 ms.
				for (String f : predictionsInProgress.keySet()) {
					PredictionModelRunConfig predictionConfig = predictionsInProgress.get(f);
					File file = new File(f);
					if (predictionConfig.checkForCancel() || file.exists()) {
						if (file.exists()) {
							file.delete();
						}
						
						predictionsInProgress.remove(f);
						// Cancelled predictions are also set to Predicted.
						mlMgr.updatePluginState(predictionConfig.cellViewPlugin, MLPluginState.Predicted);
						break;
					}
				}
				
				if (predictionsInProgress.isEmpty()) {
					stopPredictorPolling();
				}
			}
		};
		predictorPollingTimer.schedule(t, pollingInterval, pollingInterval);
	}

	private void stopPredictorPolling() {
		
		// don't stop until done or no runs are needed to be monitored
		if (!this.predictionsInProgress.isEmpty())
			return;

		// stop only if polling is active
		if (this.predictorPollingTimer != null) {
			if (BD_CellView_Lens.debug)
				System.out.println("ML_Mgr.stopPredictorPolling");
			this.predictorPollingTimer.cancel();
			this.predictorPollingTimer = null;
		}
	}

	/**
	 * Only flags are set here; the jobs leave their collections and the timers stop on later
	 * ticks.
	 */
	public void cancelAll() {
		for (ML_TrainingRun t : this.trainingsInProgress) {
			t.runConfig.isCancelled = true;
		}
		
		for (PredictionModelRunConfig p : this.predictionsInProgress.values()) {
			p.isCancelled = true;
		}
	}
	
	public void startExtractionPolling(ExtractionConfig config) {
		File file = config.outputPredictionFile;

		// Same marker scheme as predictions, with an optional listener instead of a plugin state
		// change.
		this.extractionsInProgress.put(file.getAbsolutePath() + ".done", config);

		// if extraction monitoring has already started, return
		if (this.extractionPollingTimer != null)
			return;

		if (BD_CellView_Lens.debug) {
			System.out.println("ML_Monitor.startExtractionPolling");
		}
		
		extractionPollingTimer = new Timer("CVW Extraction Task", true);
		final TimerTask t = new TimerTask() {
			@Override
			public void run() {
				for (String f : extractionsInProgress.keySet()) {
					ExtractionConfig extractionConfig = extractionsInProgress.get(f);
					File file = new File(f);
					if (extractionConfig.checkForCancel() || file.exists()) {
						
						if (file.exists()) {
							file.delete();
						}
						
						// The listener runs on the timer thread, before removal, and also for
						// cancelled extractions.
						if (extractionConfig.listener != null)
							extractionConfig.listener.extractionComplete(extractionConfig);
						
						extractionsInProgress.remove(f);
						break;
					}
				}
				
				if (extractionsInProgress.isEmpty()) {
					stopExtractionPolling();
				}
			}
		};
		extractionPollingTimer.schedule(t, pollingInterval, pollingInterval);
	}

	private void stopExtractionPolling() {
		
		// don't stop until done or no runs are needed to be monitored
		if (!this.extractionsInProgress.isEmpty())
			return;

		// stop only if polling is active
		if (this.extractionPollingTimer != null) {
			if (BD_CellView_Lens.debug)
				System.out.println("ML_Mgr.stopExtractionPolling");
			this.extractionPollingTimer.cancel();
			this.extractionPollingTimer = null;
		}
	}
}
