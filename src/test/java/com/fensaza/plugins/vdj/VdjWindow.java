package com.fensaza.plugins.vdj;

import static testsupport.Gui.fx;
import static testsupport.Gui.waitFor;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.fensaza.plugins.vdj.classes.VDJ_Explorer;
import com.fensaza.plugins.vdj.javafx.JavaFXInSwing;
import com.treestar.fensaza.core.Sample;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import testsupport.StandIn;

/**
 * Test helper: starts the VDJ Explorer on a stand-in sample the way the host does, writes the vendor
 * files of the tests, and reaches the window's nodes and controllers.
 */
class VdjWindow {

	static final String BD_HEADER = "Cell_Index,Total_VDJ_Read_Count,Total_VDJ_Molecule_Count,TCR_Paired_Chains,BCR_Paired_Chains,Cell_Type_Experimental,"
			+ "TCR_Alpha_Gamma_V_gene_Dominant,TCR_Alpha_Gamma_J_gene_Dominant,TCR_Alpha_Gamma_C_gene_Dominant,TCR_Alpha_Gamma_CDR3_Nucleotide_Dominant,TCR_Alpha_Gamma_CDR3_Translation_Dominant,TCR_Alpha_Gamma_Read_Count,TCR_Alpha_Gamma_Molecule_Count,"
			+ "TCR_Beta_Delta_V_gene_Dominant,TCR_Beta_Delta_D_gene_Dominant,TCR_Beta_Delta_J_gene_Dominant,TCR_Beta_Delta_C_gene_Dominant,TCR_Beta_Delta_CDR3_Nucleotide_Dominant,TCR_Beta_Delta_CDR3_Translation_Dominant,TCR_Beta_Delta_Read_Count,TCR_Beta_Delta_Molecule_Count,"
			+ "BCR_Heavy_V_gene_Dominant,BCR_Heavy_D_gene_Dominant,BCR_Heavy_J_gene_Dominant,BCR_Heavy_C_gene_Dominant,BCR_Heavy_CDR3_Nucleotide_Dominant,BCR_Heavy_CDR3_Translation_Dominant,BCR_Heavy_Read_Count,BCR_Heavy_Molecule_Count,"
			+ "BCR_Light_V_gene_Dominant,BCR_Light_J_gene_Dominant,BCR_Light_C_gene_Dominant,BCR_Light_CDR3_Nucleotide_Dominant,BCR_Light_CDR3_Translation_Dominant,BCR_Light_Read_Count,BCR_Light_Molecule_Count";

	/**
	 * The fields follow BD_HEADER after its first six columns: 7 alpha, 8 beta, 8 heavy, 7 light.
	 */
	static final String TCR_A = "TRAV1-2,TRAJ33,TRAC,TGTGCTGTGAGA,CAVRDSNYQLIW,120,12,TRBV7-9,TRBD1,TRBJ2-7,TRBC2,TGTGCCAGCAGT,CASSLGQAYEQYF,150,15,,,,,,,0,0,,,,,,0,0";
	/**
	 * B has an empty beta D gene, which the TBAdb filter checks.
	 */
	static final String TCR_B = "TRAV12-2,TRAJ37,TRAC,TGTGCAATGAGA,CAMREGNTGKLIF,80,8,TRBV19,,TRBJ2-7,TRBC2,TGTGCCAGCAGT,CASSIRSSYEQYF,90,9,,,,,,,0,0,,,,,,0,0";
	static final String TCR_C = "TRAV8-1,TRAJ9,TRAC,TGTGCCGTGAAT,CAVNTGGFKTIF,40,4,TRBV6-5,TRBD2,TRBJ1-2,TRBC1,TGTGCCAGCAGC,CASSPDRGGYTF,60,6,,,,,,,0,0,,,,,,0,0";
	static final String BCR_A = ",,,,,0,0,,,,,,,0,0,IGHV3-23,IGHD6-19,IGHJ4,IGHM,TGTGCGAGAGAT,CARDGYSSGWYFDYW,300,30,IGKV1-39,IGKJ4,IGKC,TGTCAGCAGTAT,CQQYNSYPLTF,200,20";

	/**
	 * Writes the BD Rhapsody sample (cell ids 101-112) and its per-cell VDJ file: clonotype A in
	 * cells 101-103, B in 104-105, C in 106, a BCR clonotype in 107-108, no chains in 109.
	 */
	static File[] writeRhapsody(Path dir) throws Exception {
		List<String> sample = new ArrayList<>();
		sample.add("Cell_Index,CD3,CD19");
		for (int i = 101; i <= 112; i++) {
			// Example: cell 101 gets CD3 = 707 % 50 = 7 and CD19 = 303 % 40 = 23.
			sample.add(i + "," + (i * 7 % 50) + "," + (i * 3 % 40));
		}
		File sampleFile = StandIn.writeCsv(dir, "Demo_MolsPerCell.csv", sample.toArray(new String[0]));
		// Cells 110-112 have no row here, so they are in the sample without VDJ data.
		File vdjFile = StandIn.writeCsv(dir, "Demo_VDJ_perCell.csv",
				"##BD Targeted Rhapsody Analysis Pipeline",
				"##Analysis Date: 2026-01-01",
				BD_HEADER,
				"101,270,27,True,False,T_CD8_memory," + TCR_A,
				"102,270,27,True,False,T_CD8_memory," + TCR_A,
				"103,270,27,True,False,T_CD8_naive," + TCR_A,
				"104,170,17,True,False,T_CD4_memory," + TCR_B,
				"105,170,17,True,False,T_CD4_memory," + TCR_B,
				"106,100,10,True,False,T_CD4_naive," + TCR_C,
				"107,500,50,False,True,B," + BCR_A,
				"108,500,50,False,True,B," + BCR_A,
				"109,0,0,False,False,Natural_killer," + ",,,,,0,0,,,,,,,0,0,,,,,,,0,0,,,,,,0,0");
		return new File[] { sampleFile, vdjFile };
	}

	/**
	 * Writes the BD metrics file of the experiment.
	 */
	static File writeRhapsodyMetrics(Path dir) throws Exception {
		return StandIn.writeCsv(dir, "Demo_VDJ_metrics.csv",
				"BD Targeted Rhapsody Analysis Pipeline Version 1.9",
				"Analysis Date: 2026-01-01",
				"Sample: Demo",
				"Reference: GRCh38",
				"Reads_Cellular_Aligned_to_VDJ,Reads_CDR3_Valid_Unfiltered,Reads_CDR3_Valid_Putative,Pct_Reads_CDR3_Valid_from_Putative_Cells,Reads_CDR3_Valid_Putative_Corrected,Pct_Reads_CDR3_Valid_Corrected_from_Putative_Cells,Mean_Reads_CDR3_Valid_Corrected_per_Putative_Cell,Molecules_Unfiltered,Molecules_Corrected_Putative,Mean_Molecules_Corrected_per_Putative_Cell",
				"5000,4000,3500,87.5,3300,82.5,120.5,900,800,60.2",
				"Chain_Type,Reads_CDR3_Valid_Unfiltered,Reads_CDR3_Valid_Putative,Pct_Reads_CDR3_Valid_from_Putative_Cells,Reads_CDR3_Valid_Putative_Corrected,Pct_Reads_CDR3_Valid_Corrected_from_Putative_Cells,Mean_Reads_CDR3_Valid_Corrected_per_Putative_Cell,Molecules_Unfiltered,Molecules_Corrected_Putative,Mean_Molecules_Corrected_per_Putative_Cell",
				"TCR_Alpha,1200,1100,80,1000,75,50,300,250,20",
				"TCR_Beta,1400,1300,82,1200,77,55,350,300,22",
				"BCR_Heavy,900,800,70,700,65,40,200,150,15",
				"Cell_Type_Experimental,Number_cells,TCR_Paired_Chains_Percent,BCR_Paired_Chains_Percent",
				"T_CD8_memory,40,80,0",
				"T_CD4_naive,30,70,0");
	}

	/**
	 * Writes a TENX sample (8 barcodes) and its contig annotations: clonotype1 in the
	 * first three barcodes, clonotype2 in the next two, clonotype3 in the sixth, each cell with an
	 * alpha and a beta contig, and a seventh barcode with only an alpha contig of clonotype2.
	 */
	static File[] writeCellRanger(Path dir) throws Exception {
		String[] barcodes = { "AAACCTGAGAAGGCCT-1", "AAACCTGAGCTAACAA-1", "AAACCTGCAGTCGATT-1", "AAACGGGAGCGATGAC-1",
				"AAAGATGCACCCATTC-1", "AAAGCAAGTCTTGTCC-1", "AACCATGTCAGCATGT-1", "AACTCAGAGTCCATAC-1" };
		List<String> sample = new ArrayList<>();
		sample.add("barcode,CD3,CD8");
		for (int i = 0; i < barcodes.length; i++) {
			sample.add(barcodes[i] + "," + (10 + i) + "," + (20 + 2 * i));
		}
		File sampleFile = StandIn.writeCsv(dir, "tenx_sample.csv", sample.toArray(new String[0]));
		List<String> contigs = new ArrayList<>();
		contigs.add("barcode,is_cell,contig_id,high_confidence,length,chain,v_gene,d_gene,j_gene,c_gene,full_length,productive,cdr3,cdr3_nt,reads,umis,raw_clonotype_id,raw_consensus_id");
		String[][] clonotypes = {
				{ "clonotype1", "TRAV1-2,None,TRAJ33,TRAC", "CAVRDSNYQLIW", "TRBV7-9,TRBD1,TRBJ2-7,TRBC2", "CASSLGQAYEQYF" },
				{ "clonotype2", "TRAV12-2,None,TRAJ37,TRAC", "CAMREGNTGKLIF", "TRBV19,None,TRBJ2-7,TRBC2", "CASSIRSSYEQYF" },
				{ "clonotype3", "TRAV8-1,None,TRAJ9,TRAC", "CAVNTGGFKTIF", "TRBV6-5,TRBD2,TRBJ1-2,TRBC1", "CASSPDRGGYTF" } };
		// Only seven barcodes get contigs, so the eighth has none.
		int[] clonotypeOfCell = { 0, 0, 0, 1, 1, 2, 1 };
		for (int i = 0; i < clonotypeOfCell.length; i++) {
			String[] c = clonotypes[clonotypeOfCell[i]];
			contigs.add(barcodes[i] + ",True," + barcodes[i] + "_contig_1,True,550,TRA," + c[1] + ",True,True," + c[2] + ",TGTGCTGTG," + (900 + i) + "," + (9 + i) + "," + c[0] + "," + c[0] + "_consensus_1");
			// The seventh cell (clonotype2) gets the alpha contig only.
			if (i < 6) {
				contigs.add(barcodes[i] + ",True," + barcodes[i] + "_contig_2,True,560,TRB," + c[3] + ",True,True," + c[4] + ",TGTGCCAGC," + (1200 + i) + "," + (12 + i) + "," + c[0] + "," + c[0] + "_consensus_2");
			}
		}
		File contigFile = StandIn.writeCsv(dir, "filtered_contig_annotations.csv", contigs.toArray(new String[0]));
		return new File[] { sampleFile, contigFile };
	}

	/**
	 * Runs the VDJ Explorer on the sample node of the (first) sample of the file as the host does,
	 * cancels the file chooser the metadata panel opens on its own and waits for the window.
	 */
	static Sample open(File sampleFile) throws Exception {
		// jfxStage is static, so a window left from an earlier run is closed first.
		if (JavaFXInSwing.jfxStage != null) {
			fx(() -> { JavaFXInSwing.stageClose(); return null; });
		}
		Sample sample = StandIn.openWorkspace(sampleFile).getSampleMgr().getSamples().get(0);
		StandIn.run(new VDJ_Explorer(), sample.getSampleNode(), true);
		// The metadata panel opens a chooser on its own at start. Until it is cancelled the JavaFX
		// thread is held and the wait below would never pass.
		cancelFileChooser();
		waitFor(() -> JavaFXInSwing.jfxStage != null && JavaFXInSwing.jfxStage.isShowing());
		return sample;
	}

	/**
	 * Closes the window (JavaFX stage and Swing frame), so that later tests meet no window of it.
	 */
	static void close() throws Exception {
		if (JavaFXInSwing.jfxStage != null) {
			fx(() -> { JavaFXInSwing.stageClose(); return null; });
		}
		JFrame frame = JavaFXInSwing.swingJFrame;
		if (frame != null) {
			// The frame is disposed on the Swing event thread, and the stage is closed on the
			// JavaFX thread.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * Fires the button of the id in the window and cancels the file chooser it may open.
	 */
	static void fire(String id, boolean opensFileChooser) throws Exception {
		ButtonBase button = (ButtonBase) node(id);
		// Fired later rather than through fx, because a chooser it opens would hold the JavaFX
		// thread.
		Platform.runLater(button::fire);
		if (opensFileChooser) {
			cancelFileChooser();
		}
		// This empty task runs after the fired action, so the action has been handled when this
		// returns.
		fx(() -> null);
	}

	/**
	 * Fires the button of the text in the window.
	 */
	static void fireText(String text, boolean opensFileChooser) throws Exception {
		ButtonBase button = fx(() -> (ButtonBase) JavaFXInSwing.jfxStage.getScene().getRoot().lookupAll(".button").stream()
				.filter(n -> n instanceof ButtonBase && text.equals(((ButtonBase) n).getText())).findFirst().get());
		Platform.runLater(button::fire);
		if (opensFileChooser) {
			pressFileChooserButton(true);
		}
		fx(() -> null);
	}

	/**
	 * Waits for the native file chooser on the JavaFX thread and presses its Cancel button.
	 */
	static void cancelFileChooser() throws Exception {
		pressFileChooserButton(false);
	}

	/**
	 * Waits for the native file chooser on the JavaFX thread and presses its Open/Save button (the
	 * file it shows) or its Cancel button.
	 */
	static void pressFileChooserButton(boolean accept) throws Exception {
		waitFor(VdjWindow::fileChooserOpen);
		// The dialog shows on the JavaFX thread's stack before it is painted. The pause lets it
		// paint before the screen is captured.
		Thread.sleep(1000);
		Robot robot = new Robot();
		// the chooser's button bar is the lowest long run of its background colour on the screen;
		// Cancel and Open/Save sit at its right end
		java.awt.image.BufferedImage screen = robot.createScreenCapture(new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize()));
		for (int y = screen.getHeight() - 1; y >= 0; y--) {
			int run = 0;
			for (int x = 0; x < screen.getWidth(); x++) {
				run = (screen.getRGB(x, y) & 0xffffff) == 0xf6f5f4 ? run + 1 : 0;
				// A bar must be longer than 300 pixels and end here, at the screen edge or where
				// the colour changes. Only then is its right end known.
				if (run > 300 && (x + 1 == screen.getWidth() || (screen.getRGB(x + 1, y) & 0xffffff) != 0xf6f5f4)) {
					// These are fixed offsets from the right end of the bar, one for the accept
					// button and one for Cancel.
					robot.mouseMove(x - (accept ? 49 : 139), y - 23);
					robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
					robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
					waitFor(() -> !fileChooserOpen());
					return;
				}
			}
		}
		// Thrown when no row of the screen has such a run, so a chooser that never painted fails
		// the test.
		throw new AssertionError("no file chooser on the screen");
	}

	private static boolean fileChooserOpen() {
		// A native chooser runs nested on the JavaFX thread, so a CommonDialogs frame on that
		// thread's stack means one is open.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey().getName().equals("JavaFX Application Thread")) {
				for (StackTraceElement s : e.getValue()) {
					if (s.getClassName().contains("CommonDialogs")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the node of the id in the window.
	 */
	static Node node(String id) throws Exception {
		// Returns null if no node has the id.
		return fx(() -> JavaFXInSwing.jfxStage.getScene().lookup("#" + id));
	}

	/**
	 * Returns the controller behind the node's action handler (the controller the view was loaded
	 * with).
	 */
	static Object controllerOf(String id) throws Exception {
		EventHandler<ActionEvent> handler = ((ButtonBase) node(id)).getOnAction();
		// This depends on the private field names of the handler the view loader sets for an
		// "#method" action. A handler set in code lacks them and throws NoSuchFieldException.
		Field methodHandler = handler.getClass().getDeclaredField("handler");
		methodHandler.setAccessible(true);
		Object h = methodHandler.get(handler);
		Field controller = h.getClass().getDeclaredField("controller");
		controller.setAccessible(true);
		return controller.get(h);
	}

	/**
	 * Calls the controller's method of the name (declared in its view controller class) on the
	 * JavaFX thread.
	 */
	static Object call(Object controller, String name, Object... args) throws Exception {
		Method m = null;
		// The search goes from the class up, and stops at the first class that declares a match.
		// Methods are matched by name and argument count only, so overloads of the same arity are
		// not told apart.
		for (Class<?> c = controller.getClass(); m == null && c != null; c = c.getSuperclass()) {
			for (Method d : c.getDeclaredMethods()) {
				if (d.getName().equals(name) && d.getParameterCount() == args.length) {
					m = d;
				}
			}
		}
		Method method = m;
		method.setAccessible(true);
		return fx(() -> method.invoke(controller, args));
	}

	/**
	 * Returns the field of the controller (declared in its view controller class).
	 */
	static Object field(Object controller, String name) throws Exception {
		// The first class up the chain that declares the name wins, so a subclass field hides one
		// of the same name above it.
		for (Class<?> c = controller.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(controller);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(name);
	}
}
