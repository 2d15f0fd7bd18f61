/*
 * Checks the FlowMeans plugin end to end through the StandIn helpers: a sample is built from
 * generated CSV lines, the plugin runs with its options dialog answered by OK, and the per-event
 * "FlowMeans" parameter it adds shows how events were clustered. One test expects three
 * well-separated blobs of 60 events to get one id per blob and three different ids. Another
 * repeats a run in a fresh folder after deleting the first run's folder. The last expects a fixed
 * error message for a sample file that was never written.
 */
package com.fensaza.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.lib.xml.SElement;

import testsupport.DialogAnswerer;
import testsupport.StandIn;

/**
 * FlowMeans run the way the stand-in host runs it: options dialog, events exported, the R
 * template run by R (with the stand-in flowMeans), the cluster CSV joined to the sample.
 */
public class FlowMeansTest {

	@TempDir
	Path dir;

	@Test
	public void threeSeparatedClustersGetOneClusterIdEach() throws Exception {
		// The fixed seed makes the Gaussian points the same on every run, so the expected grouping
		// is repeatable.
		Random random = new Random(7);
		// Centres are at least about 720 apart while each axis spreads by 15, so no two blobs can
		// touch.
		double[][] centres = {{100, 100}, {500, 800}, {900, 200}};
		List<String> lines = new ArrayList<>();
		lines.add("FSC-A,SSC-A");
		for (double[] c : centres) {
			for (int i = 0; i < 60; i++) {
				lines.add((c[0] + 15 * random.nextGaussian()) + "," + (c[1] + 15 * random.nextGaussian()));
			}
		}
		Sample sample = StandIn.openSample(dir, "three.csv", lines.toArray(new String[0]));
		try (DialogAnswerer a = new DialogAnswerer(null, "OK")) {
			StandIn.run(new FlowMeans(), sample.getSampleNode(), true); // all parameters, at most 10 clusters
		}
		GParameter cluster = sample.getParameter("FlowMeans");
		Set<Double> ids = new HashSet<>();
		for (int c = 0; c < 3; c++) {
			// Events keep file order, so events c * 60 to c * 60 + 59 form blob c; the first one's
			// id is the reference for the other 59.
			double id = cluster.getValue(c * 60);
			for (int i = 0; i < 60; i++) {
				assertEquals(id, cluster.getValue(c * 60 + i));
			}
			ids.add(id);
		}
		// Three distinct ids means no two blobs were merged into one cluster.
		assertEquals(3, ids.size());
	}

	@Test
	public void secondRunWorksAfterTheFirstRunsFolderIsGone() throws Exception {
		for (String run : new String[] {"first", "second"}) {
			Path runDir = dir.resolve(run);
			runDir.toFile().mkdirs();
			List<String> lines = new ArrayList<>();
			lines.add("FSC-A,SSC-A");
			for (int i = 0; i < 60; i++) {
				// Even events sit low and odd events sit high in both columns, so events 0 and 1
				// fall in different groups.
				lines.add((i % 2 == 0 ? 100 : 900) + i * 0.1 + "," + (i % 2 == 0 ? 100 : 900) + i * 0.1);
			}
			Sample sample = StandIn.openSample(runDir, "two.csv", lines.toArray(new String[0]));
			try (DialogAnswerer a = new DialogAnswerer(null, "OK")) {
				StandIn.run(new FlowMeans(), sample.getSampleNode(), true);
			}
			GParameter cluster = sample.getParameter("FlowMeans");
			assertNotEquals(cluster.getValue(0), cluster.getValue(1));
			// Reverse order lists children before their folders, so each folder is already empty
			// when it is deleted; the second pass then runs with the first folder gone.
			Files.walk(runDir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test
	public void missingSampleFileIsReported() {
		File missing = dir.resolve("none.csv").toFile();
		// Calls invokeAlgorithm directly with a path that was never written, so the dialog and the
		// export are skipped.
		assertEquals("Sample did not exist", new FlowMeans().invokeAlgorithm(new SElement("FcmlQuery"), missing, dir.toFile()).getErrorMessage());
	}
}
