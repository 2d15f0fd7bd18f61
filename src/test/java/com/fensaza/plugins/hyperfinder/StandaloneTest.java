/*
 * Feeds Standalone.main the files that a HyperFinder Polytope run leaves behind. The @BeforeAll
 * run writes them once into a shared temp dir. Each test then reruns Standalone on them, reads the
 * gates JSON back through Gson and scores it on the binned data.
 */
package com.fensaza.plugins.hyperfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fensaza.plugins.hyperfinder.algorithms.Binner;
import com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy;
import com.fensaza.plugins.hyperfinder.algorithms.PolygonGateResult;
import com.google.gson.Gson;


/**
 * The Standalone program on the three CSV files a HyperFinder plug-in run writes: it builds the
 * gates and writes the gates JSON that the plug-in reads back.
 */
public class StandaloneTest {

	@TempDir
	static Path dir;
	static File runDir;

	@BeforeAll
	static void pluginRunWritesTheFiles() throws Exception {
		HyperFinderJobsTest.run(HyperFinderJobsTest.gatedSample(dir), "Polytope", "CD3", "CD4", "CD8");
		// The folder holding the _binned.csv serves as the run folder for every later lookup.
		runDir = Files.walk(dir).map(Path::toFile).filter(f -> f.getName().endsWith("_binned.csv")).findFirst().get().getParentFile();
	}

	/**
	 * Runs Standalone without its window and checks the gates it wrote on the validation events.
	 */
	static void standalone(String method) throws Exception {
		File json = new File(runDir, Standalone.getHyperFinderGatingOutFileName("cells.csv"));
		// Removing an earlier JSON makes the isFile check below pass only on output written by
		// this call.
		json.delete();
		Standalone.main(new String[] { runDir.getPath(), "cells.csv", method, "false", "true", "4" });
		File err = new File(runDir, Standalone.getHyperFinderGatingErrFileName("cells.csv"));
		// A leftover error file means Standalone failed, and its text becomes the assertion
		// message.
		assertTrue(!err.exists(), err.exists() ? new String(Files.readAllBytes(err.toPath())) : "");
		assertTrue(json.isFile(), "no gates JSON");
		PolygonGateResult[] gates = new Gson().fromJson(new String(Files.readAllBytes(json.toPath())), PolygonGateResult[].class);
		for (PolygonGateResult g : gates) g.changePolygonShape(g.getVecLenWeights());
		Binner binner = Binner.deserealizeFromCSVs(new File(runDir, "cells.csv_binned.csv"),
				new File(runDir, "cells.csv_popAssignments.csv"), new File(runDir, "cells.csv_binningScales.csv"));
		// Three dimensions, one for each of CD3, CD4 and CD8 chosen in the plug-in run.
		assertEquals(3, binner.dim());
		assertEquals(400, binner.getNumPlotBins());
		// The gates must reach an F-measure above 0.9 on the validation events.
		double f = new GatingStrategy(gates, binner).getFMeasure_Validation().FMeasure;
		assertTrue(f > 0.9, method + " F=" + f);
	}

	@Test
	void polytopeGates() throws Exception {
		standalone("POLYTOPE");
	}
}
