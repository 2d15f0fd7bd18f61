package com.treestar.fensaza.engine.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in of the host's R runner: runs an R script with <code>R CMD BATCH</code> in the script's
 * folder and keeps its <code>.Rout</code> output file. R packages that the stand-in replaces (their
 * plain R sources ship as resources beside this class, e.g. <code>flowMeans/</code>) are installed
 * once per run of the program into a temporary library that the R run is given.
 */
public class RFlowCalculator {

	/** The R packages that the stand-in ships as sources. */
	private static final String[][] gStandInPackages = {
		{"flowMeans", "DESCRIPTION", "NAMESPACE", "LICENSE", "R/flowMeans.R"}
	};
	private static File gLibrary = null;

	private File fRoutFile = null;

	/**
	 * Runs the script through <code>R CMD BATCH</code> and waits for R to finish; the output goes to
	 * the script's name with <code>.Rout</code> in place of <code>.R</code>.
	 */
	public void executeRBatch(File rScriptFile) {
		String name = rScriptFile.getName();
		if (name.endsWith(".R")) name = name.substring(0, name.length() - 2);
		fRoutFile = new File(rScriptFile.getAbsoluteFile().getParentFile(), name + ".Rout");
		try {
			ProcessBuilder pb = new ProcessBuilder("R", "CMD", "BATCH", "--no-save", "--no-restore",
					rScriptFile.getAbsolutePath(), fRoutFile.getAbsolutePath());
			pb.directory(rScriptFile.getAbsoluteFile().getParentFile());
			File library = getStandInLibrary();
			if (library != null) pb.environment().put("R_LIBS", library.getAbsolutePath());
			pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
			Process p = pb.start();
			if (!p.waitFor(30, TimeUnit.MINUTES)) p.destroyForcibly();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the output of the last run under the name <code>&lt;script&gt;.Rout.txt</code> and
	 * returns it, or null when there is none.
	 */
	public File renameROutFile() {
		if (fRoutFile == null || !fRoutFile.exists()) return null;
		File kept = new File(fRoutFile.getPath() + ".txt");
		return fRoutFile.renameTo(kept) ? kept : null;
	}

	/**
	 * Deletes the output file of the last run.
	 */
	public void deleteROutFile() {
		if (fRoutFile != null) fRoutFile.delete();
	}

	/** Installs the stand-in R packages once, into a temporary library. */
	private static synchronized File getStandInLibrary() throws IOException, InterruptedException {
		if (gLibrary != null) return gLibrary;
		File root = Files.createTempDirectory("fensaza-R").toFile();
		File library = new File(root, "library");
		library.mkdirs();
		for (String[] pkg : gStandInPackages) {
			File source = new File(root, pkg[0]);
			for (int i = 1; i < pkg.length; i++) {
				File target = new File(source, pkg[i]);
				target.getParentFile().mkdirs();
				try (InputStream in = RFlowCalculator.class.getResourceAsStream(pkg[0] + "/" + pkg[i])) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			Process p = new ProcessBuilder("R", "CMD", "INSTALL", "--no-docs", "--no-html", "-l", library.getAbsolutePath(), source.getAbsolutePath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			p.waitFor(5, TimeUnit.MINUTES);
		}
		gLibrary = library;
		return gLibrary;
	}

	/**
	 * Writes the derived parameter CSV of a sample into the folder ("sampleName.DP.csv": the rows of
	 * the given CSV, at most numEvents of them after its header) and returns its reference.
	 */
	public com.treestar.lib.file.FJFileRef generateDerivedParameterCSVFile(com.treestar.lib.file.FJFileRef csvFile, int numEvents, String sampleName, String outputFolder) throws IOException {
		java.util.List<String> lines = Files.readAllLines(csvFile.getLocalFile().toPath());
		File out = new File(outputFolder, sampleName + ".DP.csv");
		Files.write(out.toPath(), lines.subList(0, Math.min(lines.size(), numEvents + 1)));
		return new com.treestar.lib.file.FJFileRef(out);
	}

	/**
	 * Whether the program runs on Windows.
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
