/*
 * Drives the CBA plug-in's JavaFX window end to end through ten tests run in @Order sequence, each
 * starting where the previous one left the window. The per-class lifecycle lets every test share
 * one workspace, one stage and one dialog answerer held in instance fields. start writes eight CSV
 * samples and opens them as a workspace; opensWindow runs the plug-in and records the stage. Later
 * tests find controls by CSS id through node and press buttons through fire, both on the JavaFX
 * thread via fx, and compare the window's results with the concentrations the samples were made
 * from. stop closes whatever window and frames remain.
 */
package com.fensaza.plugins.cba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Gui.fx;
import static testsupport.Gui.waitFor;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.fensaza.plugins.cba.classes.AnalyteCBA;
import com.fensaza.plugins.cba.classes.CBA;
import com.fensaza.plugins.cba.classes.KitCBA;
import com.fensaza.plugins.cba.classes.RegressionCBA;
import com.fensaza.plugins.cba.classes.SampleCBA;
import com.fensaza.plugins.cba.regression.CurveFitFunction;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.PolyGate;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.fjml.types.Keyword;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javax.swing.SwingUtilities;
import testsupport.DialogAnswerer;
import testsupport.StandIn;

/**
 * Walks the CBA window from the stand-in's plug-in run through its jobs, one test per job, on
 * bead-array samples made here: five standards of a 1:4 dilution series, a blank and two tests.
 * Beads sit in FSC/SSC above debris, four analyte clusters lie along APC-A and APC-Cy7-A, and
 * the PE-A reporter rises with the concentration (30 + 12 x concentration).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CBAWindowTest {

	/**
	 * Analyte names in the order used by APC and by each TESTS row; tests find an analyte's index
	 * here to look up its APC level and expected concentration.
	 */
	private static final String[] ANALYTES = {"IL-2", "IL-4", "IL-6", "IL-10"};
	private static final double[] APC = {8000, 30000, 80000, 160000};
	/**
	 * Each standard is a quarter of the one before (2500 / 4 = 625, 625 / 4 = 156.25, and so on),
	 * the same series the dilution button is expected to rebuild from 2500 with divider 4; every
	 * value is exact in binary, so the 1e-9 tolerances hold.
	 */
	private static final double[] STANDARDS = {2500, 625, 156.25, 39.0625, 9.765625};
	/**
	 * Per-analyte concentrations of Test_A and Test_B, indexed like ANALYTES; for example Test_A's
	 * IL-6 is 50, so its expected PE-A median is 30 + 12 x 50 = 630.
	 */
	private static final double[][] TESTS = {{1000, 400, 50, 800}, {20, 150, 1200, 100}};

	/**
	 * Temporary folder set in start, where writeSample writes every CSV file.
	 */
	private Path dir;
	private Workspace workspace;
	/**
	 * The CBA window under test, set by opensWindow and again by reopensAfterClose; node and fire
	 * look up controls in it, so neither can be used before it is set.
	 */
	private Stage stage;
	/**
	 * Answers OK to any dialog raised while the tests run; opened in start and closed first thing
	 * in stop.
	 */
	private DialogAnswerer answerer;

	@BeforeAll
	void start(@TempDir Path tempDir) throws Exception {
		dir = tempDir;
		List<File> files = new ArrayList<>();
		// Seeds 0 to 4 here, then 10, 11 and 12, give each file its own reproducible noise.
		for (int i = 0; i < STANDARDS.length; i++) {
			// A standard holds the same concentration for all four analytes.
			files.add(writeSample("Standard_" + (i + 1), new double[]{STANDARDS[i], STANDARDS[i], STANDARDS[i], STANDARDS[i]}, i));
		}
		// A fresh double[4] is all zeros, so the blank's beads sit at the base reporter level of
		// 30.
		files.add(writeSample("Standard_Blank", new double[4], 10));
		files.add(writeSample("Test_A", TESTS[0], 11));
		files.add(writeSample("Test_B", TESTS[1], 12));
		// The file order is relied on later: sample 0 is the node the plug-in is run on, and
		// samples 6 and 7 are read as the two tests in curveFit.
		workspace = StandIn.openWorkspace(files.toArray(new File[0]));
		answerer = new DialogAnswerer(null, "OK");
	}

	/** Closes CBA's window as its close button does, and its Swing frames, so that later tests meet none of them. */
	@AfterAll
	void stop() throws Exception {
		answerer.close();
		// stage stays null if opensWindow never ran, so no window lookup is done then.
		Stage open = stage == null ? null : fx(this::findStage);
		if (open != null) {
			fx(() -> {
				open.fireEvent(new javafx.stage.WindowEvent(open, javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST));
				return null;
			});
			// Polls until the stage reports it is hidden, so stop does not return with the window
			// still open.
			waitFor(() -> fx(() -> !open.isShowing()), "window closed after the tests");
		}
		// Disposal runs on the Swing event thread, and invokeAndWait keeps stop from returning
		// before every frame titled CBA is gone.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames()) {
				if ("CBA".equals(f.getTitle())) {
					f.dispose();
				}
			}
		});
	}

	/** Writes a sample: 50 debris, 10 off-scale events, 200 beads per analyte and the $CONC keyword. */
	private File writeSample(String name, double[] concentrations, long seed) throws Exception {
		Random r = new Random(seed);
		List<String> lines = new ArrayList<>();
		// Only concentrations[0] is written; for the standards all four entries are equal, so this
		// one keyword value is each analyte's concentration.
		lines.add("$CONC," + concentrations[0]);
		lines.add("FSC-A,SSC-A,APC-A,PE-A,APC-Cy7-A");
		// Debris lies at FSC 3000 to 20000 and SSC 1500 to 9500, well below the beads near FSC
		// 60000 and SSC 30000, with a low reporter of 20 to 60.
		for (int i = 0; i < 50; i++) {
			lines.add(String.format("%.1f,%.1f,%.1f,%.1f,%.1f", 3000 + 17000 * r.nextDouble(), 1500 + 8000 * r.nextDouble(),
					100 + 262000 * r.nextDouble(), 20 + 40 * r.nextDouble(), 100 + 262000 * r.nextDouble()));
		}
		// Five pairs of rows at the top (262143) and bottom (1) of the scale make the 10 off-scale
		// events.
		for (int i = 0; i < 5; i++) {
			lines.add("262143,262143,262143,262143,262143");
			lines.add("1,1,1,1,1");
		}
		for (int a = 0; a < ANALYTES.length; a++) {
			for (int i = 0; i < 200; i++) {
				// exp(0.15 x gaussian) has median 1, so the reporter median is 30 + 12 x
				// concentration; for the 2500 standard that is 30030.
				double mfi = (30 + 12 * concentrations[a]) * Math.exp(0.15 * r.nextGaussian());
				// APC-Cy7-A centres at 800 x 2.5^a, that is 800, 2000, 5000 and 12500, so the four
				// analytes also separate in the 2-D view.
				lines.add(String.format("%.1f,%.1f,%.1f,%.1f,%.1f", 60000 + 3000 * r.nextGaussian(), 30000 + 2000 * r.nextGaussian(),
						APC[a] * Math.exp(0.05 * r.nextGaussian()), mfi, 800 * Math.pow(2.5, a) * Math.exp(0.05 * r.nextGaussian())));
			}
		}
		return StandIn.writeCsv(dir, name + ".csv", lines.toArray(new String[0]));
	}

	@Test
	@Order(1)
	void opensWindow() throws Exception {
		// The plug-in is run on the first sample's node, Standard_1.
		StandIn.run(new CBA(), workspace.getSampleMgr().getSamples().get(0).getSampleNode(), true);
		waitFor(() -> fx(() -> findStage() != null), "CBA window"); // JavaFX may start late
		// Recorded so that node and fire look up controls in this window from here on.
		stage = fx(this::findStage);
		assertNotNull(node("#SamplesList"));
		assertEquals("v5.2.2", fx(() -> ((ButtonBase) node("#VersionButton")).getText()));
	}

	@Test
	@Order(2)
	void samplesAndStandards() throws Exception {
		ListView<SampleCBA> samples = node("#SamplesList");
		ListView<SampleCBA> standards = node("#StandardsList");
		// Five Standard_ files plus Standard_Blank are expected among the standards, leaving the
		// two tests as samples.
		waitFor(() -> fx(() -> standards.getItems().size() == 6), "standards found by name");
		assertEquals(2, fx(() -> samples.getItems().size()));
		fx(() -> {
			// Moves the first test into the standards, making seven.
			samples.getSelectionModel().select(0);
			((ButtonBase) node("#AddSampleButton")).fire();
			return null;
		});
		waitFor(() -> fx(() -> standards.getItems().size() == 7), "sample moved to standards");
		fx(() -> {
			// Clearing first leaves only the test sample selected when Remove fires, so no
			// standard moves with it.
			standards.getSelectionModel().clearSelection();
			standards.getSelectionModel().select(standards.getItems().stream().filter(s -> s.getName().startsWith("Test")).findFirst().get());
			((ButtonBase) node("#RemoveStandardButton")).fire();
			return null;
		});
		waitFor(() -> fx(() -> samples.getItems().size() == 2), "sample moved back");
		assertFalse(fx(() -> node("#SamplesNextStepButton").isDisabled()));
		fire("#SamplesNextStepButton");
	}

	@Test
	@Order(3)
	void beadGating() throws Exception {
		// Bead gates appear on every sample without a visible signal, so the wait polls the
		// workspace rather than the window.
		waitFor(() -> workspace.getSampleMgr().getSamples().stream().allMatch(s -> s.getSampleNode().findChild("CBA_Beads") != null), "bead gates");
		for (Sample sample : workspace.getSampleMgr().getSamples()) {
			PopNode beads = (PopNode) sample.getSampleNode().findChild("CBA_Beads");
			// Each sample has 800 beads; the range accepts up to 99 lost beads but fails if any
			// debris or off-scale event pushes the count past 800.
			assertTrue(beads.getCount() > 700 && beads.getCount() <= 800, sample.getName() + " beads " + beads.getCount());
		}
		waitFor(() -> fx(() -> ((ImageView) node("#BeadsGateImageView")).getImage() != null), "beads image");
		assertFalse(fx(() -> node("#BeadsNextStepButton").isDisabled()));
		fire("#BeadsNextStepButton");
	}

	@Test
	@Order(4)
	void selectKit() throws Exception {
		waitFor(() -> fx(() -> node("#KitsTable") != null), "kit modal");
		TableView<KitCBA> kits = node("#KitsTable");
		// Three kits are offered.
		assertEquals(3, fx(() -> kits.getItems().size()));
		fx(() -> {
			// Selecting row 1 before row 0 makes row 0 end up selected through a change of
			// selection, even if it was selected at the start.
			kits.getSelectionModel().select(1);
			kits.getSelectionModel().select(0);
			return null;
		});
		// The kit at row 0 holds the four analytes the samples were made with.
		assertEquals(4, fx(() -> ((ListView<?>) node("#KitAnalytesList")).getItems().size()));
		fire("#SelectKitButton");
		waitFor(() -> fx(() -> node("#KitsTable") == null), "kit modal closed");
		assertEquals("Demo Cytokine 4-Plex", fx(() -> ((ButtonBase) node("#KitNameButton")).getText()));
	}

	@Test
	@Order(5)
	void clustering() throws Exception {
		ComboBox<SampleCBA> samples = node("#SamplesComboBox");
		// The next-step button becomes enabled once 1-D clusters are assigned, which is the signal
		// this wait uses.
		waitFor(() -> fx(() -> !node("#ClusteringNextStepButton").isDisabled()), "1-D clusters assigned");
		assertEquals("PE-A", fx(() -> ((ComboBox<?>) node("#ReporterComboBox")).getValue().toString()));
		for (SampleCBA sampleCBA : fx(() -> new ArrayList<>(samples.getItems()))) {
			for (AnalyteCBA analyte : sampleCBA.getAnalytes()) {
				// Each analyte has 200 beads; 195 plus or minus 15 accepts 180 to 210.
				assertEquals(195, analyte.getPopulationCBA().getPopNode().getCount(), 15, sampleCBA.getName() + " " + analyte.getName());
			}
		}
		SampleCBA test = fx(() -> samples.getItems().stream().filter(s -> s.getName().startsWith("Test_A")).findFirst().get());
		for (AnalyteCBA analyte : test.getAnalytes()) {
			int a = java.util.Arrays.asList(ANALYTES).indexOf(analyte.getName());
			// Tolerance is 5% of the expected median; for Test_A's IL-2 that is 12030 plus or
			// minus 601.5.
			assertEquals(30 + 12 * TESTS[0][a], analyte.getReporterMedian().getValue(), 0.05 * (30 + 12 * TESTS[0][a]), analyte.getName());
		}
		// 2-D contours on APC-A against APC-Cy7-A, then back to the 1-D peaks
		fx(() -> {
			// APC-Cy7-A is picked as the Y axis before 2-D mode is switched on.
			ComboBox<Object> y = node("#YAxisComboBox");
			y.getSelectionModel().select(y.getItems().stream().filter(p -> p.toString().equals("APC-Cy7-A")).findFirst().get());
			((ToggleButton) node("#TwoDimensionalToggleButton")).fire();
			return null;
		});
		// Four decreases are expected to bring the smoothing field to 0.1.
		for (int i = 0; i < 4; i++) {
			fire("#DecreaseSmoothingButton");
		}
		assertEquals("0.1", fx(() -> ((TextField) node("#SmoothingNumberField")).getText()));
		Locale locale = Locale.getDefault();
		// Under a comma-decimal default locale, one increase and one decrease must still leave the
		// field reading 0.1 with a point.
		Locale.setDefault(Locale.GERMANY); // a comma as decimal separator
		try {
			fire("#IncreaseSmoothingButton");
			fire("#DecreaseSmoothingButton");
		} finally {
			// Restored in finally so later tests keep the original default locale even if a fire
			// call throws.
			Locale.setDefault(locale);
		}
		assertEquals("0.1", fx(() -> ((TextField) node("#SmoothingNumberField")).getText()));
		waitFor(() -> fx(() -> !node("#ClusteringNextStepButton").isDisabled() && samples.getItems().stream().allMatch(s -> s.getAnalytes().stream()
				.allMatch(a -> a.getPopulationCBA() != null && a.getPopulationCBA().getPopNode().getGate() instanceof PolyGate
						&& s.getBeadsPopNode().getChildren().contains(a.getPopulationCBA().getPopNode())))), "2-D clusters assigned"); // not the cleared run's
		for (AnalyteCBA analyte : test.getAnalytes()) {
			// More than 150 of each analyte's 200 beads must fall in its 2-D cluster.
			assertTrue(analyte.getPopulationCBA().getPopNode().getCount() > 150, analyte.getName() + " 2-D cluster");
		}
		fx(() -> {
			((ToggleButton) node("#TwoDimensionalToggleButton")).fire();
			return null;
		});
		// Switching back must replace every analyte's gate with a RangeGate again.
		waitFor(() -> fx(() -> !node("#ClusteringNextStepButton").isDisabled() && samples.getItems().stream().allMatch(s -> s.getAnalytes().stream()
				.allMatch(a -> a.getPopulationCBA() != null && a.getPopulationCBA().getPopNode().getGate() instanceof RangeGate))), "1-D clusters again");
		fire("#ClusteringNextStepButton");
		// Once the step is left, each cluster is found under CBA_Beads by its analyte's name.
		waitFor(() -> test.getSample().getSampleNode().findAnalysisNodeDeep("CBA_Beads/IL-10") != null, "clusters renamed to analytes");
	}

	@Test
	@Order(6)
	void standardConcentrations() throws Exception {
		waitFor(() -> fx(() -> node("#ConcentrationsTable") != null), "concentrations panel");
		TableView<SampleCBA> table = node("#ConcentrationsTable");
		// Rows 0 to 4 are the five standards in order and row 5 is the blank, with names keeping
		// their .csv ending.
		assertEquals("Standard_Blank.csv", fx(() -> table.getItems().get(5).getName()));
		// keyword for all standards
		fx(() -> {
			table.getSelectionModel().select(0);
			ComboBox<Keyword> keywords = node("#KeywordsComboBox");
			keywords.getSelectionModel().select(keywords.getItems().stream().filter(k -> k.getAttribute().equals("$CONC")).findFirst().get());
			((ButtonBase) node("#ParseConcentrationButton")).fire();
			return null;
		});
		for (int i = 0; i < STANDARDS.length; i++) {
			// Row i must now hold STANDARDS[i], read from its $CONC keyword.
			assertEquals(STANDARDS[i], fx(table.getItems().get(i)::getConcentration), 1e-9);
		}
		// a keyword that is no number leaves the start value as it is
		assertEquals("2500.0", fx(() -> {
			ComboBox<Keyword> keywords = node("#KeywordsComboBox");
			keywords.getSelectionModel().select(keywords.getItems().stream().filter(k -> k.getAttribute().equals("$FIL")).findFirst().get());
			return ((TextField) node("#DilutionValueField")).getText();
		}));
		// blank and dilution series
		fx(() -> {
			((ButtonBase) node("#ResetConcentrationsButton")).fire();
			table.getSelectionModel().select(5);
			((ToggleButton) node("#BlankToggleButton")).fire();
			table.getSelectionModel().select(0);
			((TextField) node("#DilutionValueField")).setText("2500");
			((TextField) node("#DilutionDividerField")).setText("4");
			((ButtonBase) node("#DiluteConcentrationButton")).fire();
			return null;
		});
		assertTrue(fx(() -> table.getItems().get(5).isBlank()));
		for (int i = 0; i < STANDARDS.length; i++) {
			assertEquals(STANDARDS[i], fx(table.getItems().get(i)::getConcentration), 1e-9);
		}
		fire("#ConcentrationsNextButton");
	}

	@Test
	@Order(7)
	void curveFit() throws Exception {
		waitFor(() -> fx(() -> node("#AbsoluteCountsTable") != null && node(".chart") != null), "curve fit panel");
		TableView<RegressionCBA> regressions = node("#AnalytesTable");
		ComboBox<CurveFitFunction> functions = node("#RegressionsComboBox");
		// Rodbard is the function shown first.
		assertEquals("Rodbard", fx(() -> functions.getValue().getName()));
		int count = fx(() -> functions.getItems().size());
		// Pressing Next once per function visits each of them, and the check below shows the last
		// press returns to Rodbard; every analyte's R-squared must exceed 0.9 under each.
		for (int f = 0; f < count; f++) {
			String name = fx(() -> functions.getValue().getName());
			for (RegressionCBA regression : fx(() -> new ArrayList<>(regressions.getItems()))) {
				assertTrue(regression.getRSquared() > 0.9, name + " " + regression.getName() + " R2 " + regression.getRSquared());
			}
			fire("#NextButton");
		}
		assertEquals("Rodbard", fx(() -> functions.getValue().getName()));
		assertEquals(3, fx(() -> ((javafx.scene.chart.LineChart<?, ?>) node(".chart")).getData().size()));
		for (int t = 0; t < TESTS.length; t++) {
			// Samples 6 and 7 are the tests; each gains a CBA_IL-2 parameter.
			Sample sample = workspace.getSampleMgr().getSamples().get(6 + t);
			assertNotNull(sample.getParameter("CBA_IL-2"));
		}
		for (RegressionCBA regression : fx(() -> new ArrayList<>(regressions.getItems()))) {
			int a = java.util.Arrays.asList(ANALYTES).indexOf(regression.getName());
			for (AnalyteCBA analyte : regression.getAnalytes()) {
				// Standards and the blank get t = -1 and are skipped; only the tests are checked,
				// within 10% of their made-up concentrations.
				int t = analyte.getSampleCBA().getName().startsWith("Test_A") ? 0 : analyte.getSampleCBA().getName().startsWith("Test_B") ? 1 : -1;
				if (t >= 0) {
					assertEquals(TESTS[t][a], analyte.calculateFittedCC(), 0.1 * TESTS[t][a], analyte.getSampleCBA().getName() + " " + regression.getName());
				}
			}
		}
		// a series from 25 puts the lower standards below 1: their logs keep the sign and the fit stays good
		diluteStandardsFrom("25");
		for (RegressionCBA regression : fx(() -> new ArrayList<>(regressions.getItems()))) {
			assertTrue(regression.getRSquared() > 0.9, "from 25 " + regression.getName() + " R2 " + regression.getRSquared());
		}
		// Restores the 2500 series so later tests see the original concentrations.
		diluteStandardsFrom("2500");
	}

	/** Goes back to the concentrations, sets the 1:4 series from the start value and returns to the curve fit. */
	private void diluteStandardsFrom(String start) throws Exception {
		// Opens the concentrations panel again and waits for its table before editing.
		fire("#ConcentrationsPanelButton");
		waitFor(() -> fx(() -> node("#ConcentrationsTable") != null), "concentrations panel again");
		fx(() -> {
			((TableView<?>) node("#ConcentrationsTable")).getSelectionModel().select(0);
			((TextField) node("#DilutionValueField")).setText(start);
			((TextField) node("#DilutionDividerField")).setText("4");
			((ButtonBase) node("#DiluteConcentrationButton")).fire();
			return null;
		});
		fire("#ConcentrationsNextButton");
		// Waits for the curve fit panel's table and chart to be rebuilt.
		waitFor(() -> fx(() -> node("#AbsoluteCountsTable") != null && node(".chart") != null), "curve fit panel again");
	}

	@Test
	@Order(8)
	void analytesReview() throws Exception {
		fire("#AnalytesPanelButton");
		waitFor(() -> fx(() -> node("#NextAnalyteButton") != null), "analytes panel");
		ComboBox<RegressionCBA> regressions = node("#RegressionsComboBox");
		TableView<AnalyteCBA> table = node("#AbsoluteCountsTable");
		assertEquals("IL-2", fx(() -> regressions.getValue().getName()));
		// Eight rows for IL-2: five standards, the blank and two tests.
		assertEquals(8, fx(() -> table.getItems().size()));
		// % Difference of a standard is (concentration - absolute count) / concentration x 100
		List<double[]> standards = fx(() -> {
			List<double[]> rows = new ArrayList<>();
			for (AnalyteCBA analyte : table.getItems()) {
				if (analyte.getSampleCBA().getIsStandard() && !analyte.getSampleCBA().isBlank()) {
					// Reads columns 2, 3 and 4 by position as concentration, absolute count and
					// the % Difference text, so reordering those columns breaks this check; for
					// example 625 and 600 give (625 - 600) / 625 x 100 = 4.0.
					rows.add(new double[]{((Number) table.getColumns().get(2).getCellData(analyte)).doubleValue(),
							((Number) table.getColumns().get(3).getCellData(analyte)).doubleValue(),
							Double.parseDouble((String) table.getColumns().get(4).getCellData(analyte))});
				}
			}
			return rows;
		});
		// The blank is excluded, leaving the five standards.
		assertEquals(5, standards.size());
		for (double[] row : standards) {
			assertEquals((row[0] - row[1]) / row[0] * 100, row[2], 0.1);
		}
		// Next moves from IL-2 to IL-4.
		fire("#NextAnalyteButton");
		assertEquals("IL-4", fx(() -> regressions.getValue().getName()));
		fire("#CurveFitPanelButton");
		waitFor(() -> fx(() -> node("#FinalizeButton") != null && node(".chart") != null), "curve fit panel again");
	}

	@Test
	@Order(9)
	void finalizeExports() throws Exception {
		fx(() -> {
			((TextField) node("#TestsDilutionField")).setText("1");
			return null;
		});
		fire("#FinalizeButton");
		// The workbook is searched for in the plug-in folder's subfolders by xls.
		File pluginFolder = new File(CBA.getPluginFolderPath());
		waitFor(() -> xls(pluginFolder) != null && xls(pluginFolder).length() > 0, "CBA_Concentrations.xls");
		waitFor(() -> fx(() -> !stage.isShowing()), "window closed");
		File out = xls(pluginFolder).getParentFile();
		// The summary, per-analyte tables and plots are expected in the same folder as the
		// workbook.
		waitFor(() -> new File(out, "CBA_Analytes_Summary.csv").length() > 0 && new File(out, "CBA_IL-10").length() > 0, "tables");
		assertTrue(new File(out, "IL-2.png").length() > 0);
		waitFor(() -> workspace.getLayoutEditor().getLayouts().stream().anyMatch(l -> l.getName().equals("CBA")), "layout");
		Thread.sleep(500);
		try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls(pluginFolder)))) {
			Sheet sheet = book.getSheet("AbsoluteCounts");
			// Row 0 is the header, with Final CC in column 5.
			assertEquals("Final CC", sheet.getRow(0).getCell(5).getStringCellValue());
			int found = 0;
			for (Row row : sheet) {
				String name = row.getCell(0).getStringCellValue();
				// The header and standard rows give t = -1 and are skipped.
				int t = name.startsWith("Test_A") ? 0 : name.startsWith("Test_B") ? 1 : -1;
				if (t >= 0) {
					// Compared with the IL-10 concentrations, 800 for Test_A and 100 for Test_B,
					// within 10%.
					assertEquals(TESTS[t][3], Double.parseDouble(row.getCell(5).getStringCellValue()), 0.1 * TESTS[t][3], name);
					found++;
				}
			}
			assertEquals(2, found);
		}
	}

	@Test
	@Order(10)
	void reopensAfterClose() throws Exception {
		StandIn.run(new CBA(), workspace.getSampleMgr().getSamples().get(0).getSampleNode(), true);
		// The new window must differ from the stage that finalize closed.
		waitFor(() -> fx(() -> findStage() != null && findStage() != stage), "second CBA window");
		stage = fx(this::findStage);
		// The second run finds the same six standards by name.
		waitFor(() -> fx(() -> ((ListView<?>) node("#StandardsList")).getItems().size() == 6), "samples of the second run");
		fx(() -> {
			stage.fireEvent(new javafx.stage.WindowEvent(stage, javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST));
			return null;
		});
		waitFor(() -> fx(() -> !stage.isShowing()), "second window closed");
	}

	private static File xls(File pluginFolder) {
		// Only direct subfolders are searched, and the first holding the workbook wins; listFiles
		// returns null when the folder cannot be read, which gives null here.
		File[] dirs = pluginFolder.listFiles(File::isDirectory);
		if (dirs != null) {
			for (File d : dirs) {
				File f = new File(d, "CBA_Concentrations.xls");
				if (f.isFile()) {
					return f;
				}
			}
		}
		return null;
	}

	/** The showing CBA window (found by a node only CBA's view has), or null. */
	private Stage findStage() {
		for (Window w : Window.getWindows()) {
			if (w instanceof Stage && w.getScene() != null && w.getScene().lookup("#ConcentrationsPanelButton") != null) {
				return (Stage) w;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T extends Node> T node(String selector) {
		// lookup returns null when no node matches; the cast is unchecked, so a wrong type fails
		// only where the caller uses the result; must run on the JavaFX thread after stage is set.
		return (T) stage.getScene().lookup(selector);
	}

	private void fire(String selector) throws Exception {
		// Presses the button on the JavaFX thread; a missing node or one that is not a ButtonBase
		// makes the call throw.
		fx(() -> {
			((ButtonBase) node(selector)).fire();
			return null;
		});
	}
}
