/*
 * Ordered tests that share one VDJ window, one Rhapsody sample and the ContextVDJ singleton for
 * the whole class, so each test starts from the state the earlier ones left. The experiment made
 * in test 2 feeds the cells, clonotypes and populations tests. Gates added in tests 3 and 4 show
 * up as populations in test 5, and test 6 exports the COMPARISON view test 5 left open. Steps run
 * on the JavaFX thread through fx or Platform.runLater, private members are reached through
 * VdjWindow's field and call helpers, and waitFor polls for results that background tasks fill in.
 */
package com.fensaza.plugins.vdj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Gui.fx;
import static testsupport.Gui.waitFor;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.ClonotypeVDJ;
import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.ClonotypesPanelController;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.context.ContextClonotypes;
import com.fensaza.plugins.vdj.javafx.panels.populations.PopulationsPanelController;
import com.fensaza.plugins.vdj.javafx.panels.populations.context.ContextPopulationsPanel;
import com.fensaza.plugins.vdj.javafx.tables.ColorPickerCell;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.classes.TBAdbEntry;
import com.fensaza.plugins.vdj.statistics.JensenShannonDivergence;
import com.fensaza.plugins.vdj.vendors.bd.RhapsodyCellVDJ;
import com.treestar.fensaza.application.leditor.Layout;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.Chart;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import testsupport.StandIn;

/**
 * The VDJ Explorer's jobs on a BD Rhapsody sample, from the host's start of the plug-in: the
 * window, an experiment with its metrics and the vendor import, the cells, clonotypes and
 * populations panels and the snapshots.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VdjExplorerTest {

	/**
	 * Static, so one temp folder serves every test in the class and outlives each single test.
	 */
	@TempDir
	static Path dir;
	static File[] files;
	static Sample sample;
	/**
	 * The context singleton is taken when the class loads and is shared by all tests.
	 */
	static ContextVDJ context = ContextVDJ.getInstance();

	@BeforeAll
	static void openWindow() throws Exception {
		files = VdjWindow.writeRhapsody(dir);
		sample = VdjWindow.open(files[0]);
	}

	@AfterAll
	static void closeWindow() throws Exception {
		VdjWindow.close();
	}

	@Test
	@Order(1)
	void windowOpensOnTheSample() throws Exception {
		assertEquals("METADATA", ((Labeled) VdjWindow.node("CurrentPanelTitleButton")).getText());
		assertEquals(sample, context.getSample().getSample());
		// The sample's population fills in later; it must reach 12 cell ids, among them 107.
		waitFor(() -> context.getPopulation().getCellIds().size() == 12);
		assertTrue(context.getPopulation().hasCellId("107"));
		// the window's style sheet is exported from the plug-in into its folder
		String css = fx(() -> com.fensaza.plugins.vdj.javafx.JavaFXInSwing.jfxStage.getScene().getStylesheets().get(0));
		// The stylesheet is a file URI, and the file it names must exist and not be empty.
		assertTrue(new File(new java.net.URI(css)).length() > 0, css);
	}

	@Test
	@Order(2)
	void createExperimentWithMetricsAndImportRhapsody() throws Exception {
		VdjWindow.fire("MetricsPanelButton", false);
		VdjWindow.fire("AddExperimentButton", false);
		Object create = VdjWindow.controllerOf("CreateExperimentButton");
		// The experiment the create dialog is filling in, read from its private field.
		ExperimentVDJ created = (ExperimentVDJ) VdjWindow.field(create, "experimentVDJ");
		// what the metrics file chooser hands on
		File metrics = VdjWindow.writeRhapsodyMetrics(dir);
		// Parses the metrics file directly into the experiment, as the dialog's file chooser would
		// once a file is picked.
		assertTrue(com.fensaza.plugins.vdj.vendors.bd.utilities.RhapsodyVDJMetricsUtilities.parseRhapsodyVDJMetricsCSVFile(metrics, created));
		fx(() -> { created.setMetricsFile(metrics); return null; });
		VdjWindow.fire("CreateExperimentButton", false);
		assertTrue(context.getExperiments().contains(created));

		// the metrics chart of the new experiment
		Object metricsPanel = VdjWindow.controllerOf("AddExperimentButton");
		@SuppressWarnings("unchecked")
		TableView<ExperimentVDJ> experiments = (TableView<ExperimentVDJ>) VdjWindow.field(metricsPanel, "ExperimentsTable");
		fx(() -> { experiments.getSelectionModel().clearAndSelect(experiments.getItems().indexOf(created)); return null; });
		@SuppressWarnings("unchecked")
		BarChart<String, Number> chart = (BarChart<String, Number>) VdjWindow.field(metricsPanel, "MetricsBarChart");
		// First bar of the first series, the aligned-read count of 5000.
		XYChart.Data<String, Number> first = chart.getData().get(0).getData().get(0);
		assertEquals("Reads_Cellular_Aligned_to_VDJ", first.getXValue());
		assertEquals(5000.0, first.getYValue().doubleValue());
		// Moving to the next metric with a null event leaves 3 bars in the series.
		VdjWindow.call(metricsPanel, "handleNextMetric", (Object) null);
		assertEquals(3, chart.getData().get(0).getData().size());

		// ANALYZE opens the experiment's metadata panel; the BD file is what its chooser hands on
		javafx.application.Platform.runLater(() -> { context.setExperiment(created); context.setCurrentPanel(com.fensaza.plugins.vdj.javafx.application.ApplicationController.PanelType.METADATA); });
		VdjWindow.cancelFileChooser();
		Object metadataPanel = VdjWindow.controllerOf("AddMetadataFileButton");
		assertEquals(true, VdjWindow.call(metadataPanel, "parseManufacturerMetadata", files[1]));
		// The BD file adds 4 clonotypes and 18 cells to the new experiment.
		assertEquals(4, created.getClonotypes().size());
		assertEquals(18, created.getCells().size());
		ClonotypeVDJ a = created.getClonotypes().stream().filter(c -> "CAVRDSNYQLIW".equals(c.getHeavyCDR3())).findFirst().get();
		assertEquals("CASSLGQAYEQYF", a.getLightCDR3());
		// Clonotype A pairs heavy CDR3 CAVRDSNYQLIW with light CDR3 CASSLGQAYEQYF and has 6 cell
		// ids.
		assertEquals(6, a.getCellIds().size());
	}

	@Test
	@Order(3)
	void gatedCellsBecomeAPopulationOfTheSelectedCount() throws Exception {
		VdjWindow.fire("CellsPanelButton", false);
		@SuppressWarnings("unchecked")
		TableView<CellVDJ> table = (TableView<CellVDJ>) VdjWindow.node("CellsTable");
		List<String> selected = fx(() -> {
			table.getSelectionModel().clearSelection();
			for (int i = 0; i < table.getItems().size(); i++) {
				String id = table.getItems().get(i).getID();
				if (id.equals("101") || id.equals("104") || id.equals("107") || id.equals("108")) {
					table.getSelectionModel().select(i);
				}
			}
			// Ids are made distinct before counting, so more than one row with the same id still
			// counts once.
			return table.getSelectionModel().getSelectedItems().stream().map(CellVDJ::getID).distinct().collect(Collectors.toList());
		});
		assertEquals(4, selected.size());
		// Gates before and after are compared; what is left after removeAll is the one new gate.
		List<PopNode> before = sample.getSampleNode().getAllGates();
		VdjWindow.fire("GateFromSelection", false);
		List<PopNode> added = sample.getSampleNode().getAllGates();
		added.removeAll(before);
		assertEquals(1, added.size());
		assertTrue(added.get(0).getName().startsWith("VDJ_"));
		// The new gate's name starts with VDJ_ and it holds the 4 selected cells.
		assertEquals(4, added.get(0).getCount());
	}

	@Test
	@Order(4)
	void clonotypesTableGatingChartsAndTBAdb() throws Exception {
		VdjWindow.fire("ClonotypesPanelButton", false);
		Object panel = VdjWindow.controllerOf("GateClonotypesButton");
		@SuppressWarnings("unchecked")
		TableView<ClonotypeVDJ> table = (TableView<ClonotypeVDJ>) VdjWindow.node("ClonotypesTable");
		assertEquals(4, table.getItems().size());
		int a = fx(() -> {
			for (int i = 0; i < table.getItems().size(); i++) {
				if ("CAVRDSNYQLIW".equals(table.getItems().get(i).getHeavyCDR3())) {
					table.getSelectionModel().clearAndSelect(i);
					return i;
				}
			}
			return -1;
		});
		assertTrue(a >= 0);

		// per-clonotype gating (background task); the GATED column's link is set on the JavaFX thread
		List<Boolean> linkedOnFx = new CopyOnWriteArrayList<>();
		// Records on which thread each change to A's population link happens.
		table.getItems().get(a).getPopulationVDJ().addListener((o, was, is) -> linkedOnFx.add(Platform.isFxApplicationThread()));
		VdjWindow.fire("GateClonotypesButton", false);
		waitFor(() -> StandIn.child(sample.getSampleNode(), "CAVRDSNYQLIW_CASSLGQAYEQYF") != null);
		// Gating A gives a child with 3 events, though A lists 6 cell ids.
		assertEquals(3, StandIn.child(sample.getSampleNode(), "CAVRDSNYQLIW_CASSLGQAYEQYF").getCount());
		waitFor(() -> !linkedOnFx.isEmpty());
		// Exactly one change, made on the JavaFX thread.
		assertEquals(List.of(true), linkedOnFx);

		// pooled gating of clonotypes A and B
		fx(() -> {
			for (int i = 0; i < table.getItems().size(); i++) {
				if ("CAMREGNTGKLIF".equals(table.getItems().get(i).getHeavyCDR3())) {
					// select adds B to the selection, so A and B are both selected.
					table.getSelectionModel().select(i);
				}
			}
			return null;
		});
		VdjWindow.call(panel, "gateSelectedClonotypes");
		// The pooled gate's name starts with VDJ_Selected_; it holds 3 events of A plus 2 of B, 5
		// in all.
		PopNode pooled = sample.getSampleNode().getAllGates().stream().filter(p -> p.getName().startsWith("VDJ_Selected_")).findFirst().get();
		assertEquals(5, pooled.getCount());

		// charts of the selection (background task)
		ContextClonotypes clonotypes = ContextClonotypes.getInstance();
		fx(() -> { clonotypes.setAnalysisType(ClonotypesPanelController.AnalysisType.CHARTS); return null; });
		Pane graph = (Pane) VdjWindow.node("GraphPane");
		// Charts are built by a background task, so the test waits until the pane holds one.
		waitFor(() -> graph.getChildren().stream().anyMatch(n -> n instanceof Chart));

		// cells of the selection
		fx(() -> { clonotypes.setAnalysisType(ClonotypesPanelController.AnalysisType.CELLS); return null; });
		@SuppressWarnings("unchecked")
		TableView<CellVDJ> cells = (TableView<CellVDJ>) VdjWindow.node("CellsTable");
		// 10 cell rows for A and B together.
		assertEquals(10, cells.getItems().size());

		// TBAdb entries of the selection
		fx(() -> { clonotypes.setAnalysisType(ClonotypesPanelController.AnalysisType.TBADB); return null; });
		@SuppressWarnings("unchecked")
		TableView<TBAdbEntry> tbadb = (TableView<TBAdbEntry>) VdjWindow.node("DataTable");
		// The database view lists 4 entries for the A and B selection and 2 once A alone is
		// selected, X00 among them.
		waitFor(() -> tbadb.getItems().size() == 4);
		// selecting clonotype A filters the database to its CDR3s and genes
		fx(() -> { table.getSelectionModel().clearAndSelect(a); return null; });
		waitFor(() -> tbadb.getItems().size() == 2);
		assertTrue(tbadb.getItems().stream().anyMatch(e -> "X00".equals(e.getICDname())));
		// empty fields match nothing: C gives X01 only; B (no beta D gene) gives X00 and X03 but not
		// X01, whose light fields are empty
		fx(() -> { table.getSelectionModel().clearAndSelect(row(table, "CAVNTGGFKTIF")); return null; });
		// Clonotype C alone matches 1 entry.
		waitFor(() -> tbadb.getItems().size() == 1);
		fx(() -> { table.getSelectionModel().clearAndSelect(row(table, "CAMREGNTGKLIF")); return null; });
		waitFor(() -> tbadb.getItems().stream().anyMatch(e -> "X03".equals(e.getICDname())));
		// B ends with exactly X00 and X03.
		assertEquals(Set.of("X00", "X03"), fx(() -> tbadb.getItems().stream().map(TBAdbEntry::getICDname).collect(Collectors.toSet())));
	}

	/**
	 * Returns the row index of the first clonotype with the given heavy CDR3, or -1 when there is
	 * none.
	 */
	private static int row(TableView<ClonotypeVDJ> table, String heavyCDR3) {
		for (int i = 0; i < table.getItems().size(); i++) {
			if (heavyCDR3.equals(table.getItems().get(i).getHeavyCDR3())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	@Order(5)
	void populationsTableChartsCellsClonotypesAndDivergence() throws Exception {
		VdjWindow.fire("PopulationsPanelButton", false);
		@SuppressWarnings("unchecked")
		TableView<PopulationVDJ> table = (TableView<PopulationVDJ>) VdjWindow.node("PopulationsTable");
		// One row per gate of the sample node plus one more.
		assertEquals(1 + sample.getSampleNode().getAllGates().size(), table.getItems().size());
		PopulationVDJ clonotypeA = table.getItems().stream().filter(p -> p.getPopulationName().equals("CAVRDSNYQLIW_CASSLGQAYEQYF")).findFirst().get();
		PopulationVDJ pooled = table.getItems().stream().filter(p -> p.getPopulationName().startsWith("VDJ_Selected_")).findFirst().get();
		// Cell counts are filled in later: 3 for A and 5 for the pool.
		waitFor(() -> clonotypeA.getCellsCount().intValue() == 3 && pooled.getCellsCount().intValue() == 5);
		// a refresh sets the population's lists on the JavaFX thread, where its counts are bound
		List<Boolean> setOnFx = new CopyOnWriteArrayList<>();
		// Records on which thread the cell id list changes.
		clonotypeA.getCellIds().addListener((ListChangeListener<String>) c -> setOnFx.add(Platform.isFxApplicationThread()));
		// Called from the test thread, yet the listener must see the change on the JavaFX thread.
		clonotypeA.refreshCellIds();
		waitFor(() -> !setOnFx.isEmpty());
		assertEquals(List.of(true), setOnFx);

		// include the two populations (edit mode on and off publishes them)
		javafx.scene.control.ToggleButton edit = (javafx.scene.control.ToggleButton) VdjWindow.node("EditButton");
		fx(() -> {
			edit.setSelected(true);
			clonotypeA.setInclude(true);
			pooled.setInclude(true);
			edit.setSelected(false);
			return null;
		});
		ContextPopulationsPanel populations = ContextPopulationsPanel.getInstance();
		// Exactly the two included populations are taken up.
		assertEquals(2, populations.getPopulations().size());

		Pane graph = (Pane) VdjWindow.node("GraphPane");
		// Waits for an XY chart with one series per included population.
		waitFor(() -> graph.getChildren().stream().anyMatch(n -> n instanceof XYChart && ((XYChart<?, ?>) n).getData().size() == 2));

		// each cell record counts once: V genes of A's 3 cells and of the pool's 5 cells, per bar
		// and summed in the pie's slices
		@SuppressWarnings("unchecked")
		XYChart<String, Number> bars = (XYChart<String, Number>) graph.getChildren().get(0);
		// Bar values are summed per V gene within each series. A's 3 cells give TRAV1-2 3 and
		// TRBV7-9 3; the pool's 5 cells add TRAV12-2 2 and TRBV19 2.
		assertEquals(Set.of("{TRAV1-2=3.0, TRBV7-9=3.0}", "{TRAV1-2=3.0, TRAV12-2=2.0, TRBV19=2.0, TRBV7-9=3.0}"), fx(() -> bars.getData().stream()
				.map(s -> new TreeMap<>(s.getData().stream().collect(Collectors.groupingBy(XYChart.Data::getXValue, Collectors.summingDouble(d -> d.getYValue().doubleValue())))).toString())
				.collect(Collectors.toSet())));
		ComboBox<?> chartType = (ComboBox<?>) VdjWindow.node("ChartTypeCombobox");
		// The last chart type is expected to be the pie chart looked for below.
		fx(() -> { chartType.getSelectionModel().selectLast(); return null; });
		PieChart pie = (PieChart) waitFor(() -> graph.getChildren().stream().filter(n -> n instanceof PieChart && !((PieChart) n).getData().isEmpty()).findFirst().orElse(null));
		// Each pie slice is the sum over both populations, e.g. TRAV1-2 3 + 3 = 6.
		assertEquals("{TRAV1-2=6.0, TRAV12-2=2.0, TRBV19=2.0, TRBV7-9=6.0}",
				fx(() -> new TreeMap<>(pie.getData().stream().collect(Collectors.toMap(PieChart.Data::getName, PieChart.Data::getPieValue))).toString()));

		fx(() -> { populations.setAnalysisType(PopulationsPanelController.AnalysisType.CELLS); return null; });
		@SuppressWarnings("unchecked")
		TableView<CellVDJ> cells = (TableView<CellVDJ>) VdjWindow.node("CellsTable");
		// 16 rows for the 8 cells of the two populations (3 + 5).
		waitFor(() -> cells.getItems().size() == 16);

		fx(() -> { populations.setAnalysisType(PopulationsPanelController.AnalysisType.CLONOTYPES); return null; });
		@SuppressWarnings("unchecked")
		TableView<ClonotypeVDJ> clonotypes = (TableView<ClonotypeVDJ>) VdjWindow.node("ClonotypesTable");
		// 2 clonotypes in the two populations together.
		waitFor(() -> clonotypes.getItems().size() == 2);

		// Jensen-Shannon divergence of A and the pool: distinct clonotypes split the pool 3:2
		fx(() -> { populations.setAnalysisType(PopulationsPanelController.AnalysisType.COMPARISON); return null; });
		Pane heatmap = (Pane) VdjWindow.node("GraphPane");
		waitFor(() -> heatmap.lookupAll("#VALUE").size() == 2);
		Node value = heatmap.lookupAll("#VALUE").iterator().next();
		// V genes weighted by molecules: A {TRAV1-2 36, TRBV7-9 45}, pool {36, 45, TRAV12-2 16, TRBV19 18}
		assertEquals(0.17, Double.parseDouble(((Labeled) value).getText()));

		// V genes whose keys share a hash bucket ("Aa", "BB") are paired by name, whatever order
		// each population met them in: 3:1 against 1:3 molecules
		Object comparison = VdjWindow.controllerOf("PopulationsNamesToggleButton");
		// The private method is called by name on two populations built from the same two genes in
		// opposite order.
		double divergence = (double) VdjWindow.call(comparison, "calculateJensenShannonDivergence", population("Aa", "BB"), population("BB", "Aa"));
		// Molecule counts 3 and 1 give shares of 3/4 = 0.75 and 1/4 = 0.25, so the expected value
		// is the divergence of (0.75, 0.25) from (0.25, 0.75).
		assertEquals(JensenShannonDivergence.run(new double[] { 0.75, 0.25 }, new double[] { 0.25, 0.75 }), divergence, 1e-9);
	}

	/**
	 * A population of TCR alpha cells with the V genes: 3 molecules for the first, 1 for the second.
	 */
	private static PopulationVDJ population(String first, String second) {
		// One TCR alpha cell per gene, so the population has two cells.
		ObservableList<CellVDJ> cells = FXCollections.observableArrayList();
		for (String gene : new String[] { first, second }) {
			RhapsodyCellVDJ cell = new RhapsodyCellVDJ(null, null);
			cell.setChain(VDJ.ChainType.TCR_ALPHA);
			cell.setTCR_Alpha_Gamma_V_gene_Dominant(gene);
			cell.setTCR_Alpha_Gamma_Molecule_Count(gene.equals(first) ? 3 : 1);
			cells.add(cell);
		}
		PopulationVDJ population = new PopulationVDJ(null, null, null);
		population.setCells(cells);
		return population;
	}

	@Test
	@Order(6)
	void snapshotGoesToTheLayoutEditorAsPng() throws Exception {
		// Fires the button by its text; the snapshot becomes the current layout, whose name starts
		// with Populations_.
		VdjWindow.fireText("TO LAYOUT", false);
		Layout layout = sample.getWorkspace().getLayoutEditor().getCurLayout();
		assertNotNull(layout);
		assertTrue(layout.getName().startsWith("Populations_"));
		File png = new File(layout.getImageUrls().get(0).toURI());
		assertNotNull(ImageIO.read(png));

		// PNG export: the save dialog opens on the desktop folder (here the home folder) with the
		// pane's name
		String home = System.getProperty("user.home");
		// user.home points at the temp folder while the dialog opens, so the PNG lands there;
		// finally restores it.
		System.setProperty("user.home", dir.toString());
		try {
			VdjWindow.fireText("EXPORT PNG", true);
		} finally {
			System.setProperty("user.home", home);
		}
		// The name is Populations_, the sample node's name and the COMPARISON view that test 5
		// left selected.
		File exported = dir.resolve("Populations_" + sample.getSampleNode().getName() + "_COMPARISON.png").toFile();
		assertNotNull(ImageIO.read(exported));
	}

	@Test
	@Order(7)
	void populationColourPickersComeBackWhenTheListFillsAgain() throws Exception {
		@SuppressWarnings("unchecked")
		TableView<PopulationVDJ> table = (TableView<PopulationVDJ>) VdjWindow.node("PopulationsTable");
		List<PopulationVDJ> items = fx(() -> new java.util.ArrayList<>(table.getItems()));
		// Empties the table, then fills it again with the same items, with a layout after each
		// step so the table rebuilds its cells.
		fx(() -> { table.getItems().clear(); table.layout(); return null; });
		fx(() -> { table.getItems().setAll(items); table.layout(); return null; });
		// Every item must again have a ColorPickerCell that is not empty and shows its graphic.
		assertEquals(items.size(), (long) fx(() -> table.lookupAll(".table-cell").stream()
				.filter(n -> n instanceof ColorPickerCell && !((ColorPickerCell) n).isEmpty() && ((ColorPickerCell) n).getGraphic() != null).count()));
	}

	@Test
	@Order(8)
	void analyzeOpensTheExperimentOfItsRow() throws Exception {
		VdjWindow.fire("MetricsPanelButton", false);
		Object metricsPanel = VdjWindow.controllerOf("AddExperimentButton");
		@SuppressWarnings("unchecked")
		TableView<ExperimentVDJ> experiments = (TableView<ExperimentVDJ>) VdjWindow.field(metricsPanel, "ExperimentsTable");
		ExperimentVDJ current = context.getExperiment();
		// Needs an experiment other than the current one that has no metadata files.
		ExperimentVDJ other = context.getExperiments().stream().filter(e -> e != current && e.getMetadataFiles().isEmpty()).findFirst().get();
		// ANALYZE in the other experiment's row while the current one is selected opens the other
		// one; it has no metadata yet, so its file chooser opens
		fx(() -> { experiments.getSelectionModel().clearAndSelect(experiments.getItems().indexOf(current)); return null; });
		// Waits until the row's ANALYZE button has been rendered and returns it.
		ButtonBase analyze = waitFor(() -> fx(() -> {
			for (Node n : experiments.lookupAll(".button")) {
				Node cell = n;
				// Climbs from the button up its parents to the enclosing table cell, whose row
				// tells which experiment the button belongs to.
				while (cell != null && !(cell instanceof TableCell)) {
					cell = cell.getParent();
				}
				if (n instanceof ButtonBase && "ANALYZE".equals(((ButtonBase) n).getText()) && ((TableCell<?, ?>) cell).getTableRow().getItem() == other) {
					return (ButtonBase) n;
				}
			}
			return null;
		}));
		// Fired without waiting, since the file chooser it opens is then closed by
		// cancelFileChooser.
		javafx.application.Platform.runLater(analyze::fire);
		VdjWindow.cancelFileChooser();
		assertEquals(other, context.getExperiment());
	}
}
