/*
 * Runs a script or command line through the platform shell, using cmd /C on Windows and /bin/sh -c
 * elsewhere. It stores the started Process in the ModelRunConfig and reads its combined output to
 * the end. It optionally keeps that output in fScriptOutput, then waits for the process to exit.
 * Failures are printed rather than thrown, so callers learn of them only through missing output.
 */
package com.fensaza.plugins.util;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.util.ml.ModelRunConfig;
import com.treestar.fensaza.engine.utility.RFlowCalculator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CommandsRunner {
	public String fScriptOutput = "";
	protected File fScriptFile = null;
	public boolean fDebugOutput = false;

	public CommandsRunner(boolean debug) {
		this.fDebugOutput = debug;
	}

	public void executeShellCommand(String interpreter, File file, ModelRunConfig modelRunConfig) {
		fScriptFile = file;
		List<String> commands = new ArrayList<String>();
		commands.add(interpreter);
		String prefix = "";
		String postfix = "";
		// The path is wrapped in double quotes on Windows and single quotes elsewhere so a path
		// with spaces stays one shell word; for example /tmp/my model.py becomes '/tmp/my
		// model.py'.
		if (RFlowCalculator.isWindows()) {
			prefix = postfix = "\"";
		} else {
			prefix = postfix = "'";
		}
		String arg = prefix + file.getAbsolutePath() + postfix;
		commands.add(arg);

		executeShellCommand(commands, true, modelRunConfig);
	}

	public void executeShellCommand(List<String> commands, boolean captureOutput, ModelRunConfig modelRunConfig) {
		if (commands == null || commands.isEmpty()) {
			System.err.println("No commands");
			return;
		}
		String cmd[] = null;

		try {
			String command = "";

			// Joins every element followed by a space into one string, so ["python", "'/a.py'"]
			// becomes "python '/a.py' ". The shell then splits it again, which is why elements
			// must already carry their own quoting.
			command = commands.stream().map((temp) -> temp + " ").reduce(command, String::concat);

			if (RFlowCalculator.isWindows()) {
				cmd = new String[] {
						"cmd",
						"/C",
						command
				};
			}
			else {
				cmd = new String[] {
						"/bin/sh",
						"-c",
						command
				};
			}

			int procResult = -99;

			if (BD_CellView_Lens.debug) {
				System.out.print("CommandsRunner.executeShellCommand ");
				for (String s : cmd) {
					System.out.print(s + " ");
				}
				System.out.println();
			}

			ProcessBuilder builder = new ProcessBuilder(cmd);
			// Merging stderr into stdout lets one reader drain everything, and the process is read
			// to the end before waitFor is called.
			builder.redirectErrorStream(true);

			// The running process is placed on the config, where anyone holding modelRunConfig can
			// reach it while output is still being read.
			modelRunConfig.process = builder.start();

			BufferedReader rd = new BufferedReader(new InputStreamReader(modelRunConfig.process.getInputStream()));
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line).append('\n');
				if (fDebugOutput)
					System.out.println(line);
			}

			if (captureOutput) {
				fScriptOutput = sb.toString();
			}

			try {
				// If the wait is interrupted, procResult keeps -99, which only reaches the debug
				// print.
				procResult = modelRunConfig.process != null ? modelRunConfig.process.waitFor() : 0;
			} catch (InterruptedException e) {
			}

			if (fDebugOutput)
				System.out.println("Finished executing script, process returned " + procResult);

		} catch (Exception e) {
			System.err.println("Failed to execute command.");
			if (cmd != null) {
				for (String cmd1 : cmd) {
					System.err.print(cmd1 + " ");
				}
			}
			System.err.println();
			e.printStackTrace();
		}
	}
}
