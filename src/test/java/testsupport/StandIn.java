package testsupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.fensaza.main.PluginRunner;

/**
 * Test helper: writes small CSV samples, opens them in a stand-in workspace and runs a plug-in
 * on a population the way the stand-in's Main does.
 */
public class StandIn {

	/**
	 * Writes a CSV file (lines joined by newlines) into the folder.
	 */
	public static File writeCsv(Path dir, String name, String... lines) throws IOException {
		Path p = dir.resolve(name);
		// Each line, the last one too, ends with the system line separator.
		Files.write(p, Arrays.asList(lines), StandardCharsets.UTF_8);
		return p.toFile();
	}

	/**
	 * Opens a new workspace holding the CSV samples (plug-in output goes to a folder beside them).
	 */
	public static Workspace openWorkspace(File... csvFiles) throws IOException {
		// With no files the workspace is returned empty and its plug-in folder is not set.
		Workspace ws = FJApplication.getInstance().newWorkspace();
		for (File f : csvFiles) {
			ws.getSampleMgr().addSample(f);
			// Set for every sample, so with files in different folders the last file's folder is
			// used.
			ws.setPluginFolder(new File(f.getParentFile(), "plugins").getAbsolutePath());
		}
		return ws;
	}

	/**
	 * Writes one CSV sample into the folder and returns it opened in a new workspace.
	 */
	public static Sample openSample(Path dir, String name, String... lines) throws IOException {
		Workspace ws = openWorkspace(writeCsv(dir, name, lines));
		return ws.getSampleMgr().getSamples().get(0);
	}

	/**
	 * Runs the plug-in on the population as Main does: plug-in node, promptForOptions (skipped
	 * when prompt is false), CSV export, invokeAlgorithm, results applied to the workspace.
	 */
	public static ExternalAlgorithmResults run(PopulationPluginInterface plugin, PopNode pop, boolean prompt) throws IOException {
		return PluginRunner.run(plugin, pop, prompt);
	}

	/**
	 * Returns the child population with the name, or null.
	 */
	public static PopNode child(PopNode parent, String name) {
		for (PopNode p : parent.collectPopNodes()) {
			// The parent check keeps only direct children, however deep collectPopNodes reaches;
			// the first child with the name wins.
			if (p.getParent() == parent && p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}
}
