/*
 * Tests of the VDJ window on a sample built from CellRanger-style files that
 * VdjWindow.writeCellRanger writes into the JUnit temp folder: files[0] opens as the sample and
 * files[1] holds the contig annotations. Steps go through VdjWindow's helpers and fx, which runs
 * code on the JavaFX thread, and results are read from the ContextVDJ singleton. Each test opens
 * its own window and closeWindow closes it afterwards.
 */
package com.fensaza.plugins.vdj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testsupport.Gui.fx;
import static testsupport.Gui.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.ClonotypeVDJ;
import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.javafx.panels.populations.PopulationsPanelController;
import com.fensaza.plugins.vdj.javafx.panels.populations.context.ContextPopulationsPanel;
import com.treestar.fensaza.core.Sample;

import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import testsupport.StandIn;

/**
 * Import of the TENX manufacturer's contig annotations on a sample of cell barcodes, and gating of a
 * clonotype of them.
 */
class VdjCellRangerTest {

	@TempDir
	Path dir;

	@AfterEach
	void closeWindow() throws Exception {
		VdjWindow.close();
	}

	@Test
	void importsCellRangerContigsAndGatesAClonotype() throws Exception {
		File[] files = VdjWindow.writeCellRanger(dir);
		Sample sample = VdjWindow.open(files[0]);
		ContextVDJ context = ContextVDJ.getInstance();
		// The sample's population is filled in later, so the test waits for its 8 cell ids.
		waitFor(() -> context.getPopulation().getCellIds().size() == 8);
		assertEquals(VDJ.Manufacturer.TENX, context.getSample().getManufacturer());

		Object metadataPanel = VdjWindow.controllerOf("AddMetadataFileButton");
		// parseManufacturerMetadata is called by name on the panel's controller, standing in for
		// the file chooser, and returns true on success.
		assertEquals(true, VdjWindow.call(metadataPanel, "parseManufacturerMetadata", files[1]));
		ExperimentVDJ experiment = context.getExperiment();
		// The annotations give 3 clonotypes and 13 cells, more cells than the sample's 8.
		assertEquals(3, experiment.getClonotypes().size());
		assertEquals(13, experiment.getCells().size());

		VdjWindow.fire("ClonotypesPanelButton", false);
		@SuppressWarnings("unchecked")
		TableView<ClonotypeVDJ> table = (TableView<ClonotypeVDJ>) VdjWindow.node("ClonotypesTable");
		fx(() -> {
			for (int i = 0; i < table.getItems().size(); i++) {
				// Selects the clonotype whose heavy CDR3 is CAMREGNTGKLIF.
				if ("CAMREGNTGKLIF".equals(table.getItems().get(i).getHeavyCDR3())) {
					table.getSelectionModel().clearAndSelect(i);
				}
			}
			return null;
		});
		VdjWindow.fire("GateClonotypesButton", false);
		// Gating adds a child population named heavy CDR3, underscore, light CDR3, holding 2
		// events.
		waitFor(() -> StandIn.child(sample.getSampleNode(), "CAMREGNTGKLIF_CASSIRSSYEQYF") != null);
		assertEquals(2, StandIn.child(sample.getSampleNode(), "CAMREGNTGKLIF_CASSIRSSYEQYF").getCount());

		// the single-chain barcode of clonotype2 costs none of the other cells' chains: POPULATIONS >
		// CELLS shows both chains of the two gated cells
		VdjWindow.fire("PopulationsPanelButton", false);
		@SuppressWarnings("unchecked")
		TableView<PopulationVDJ> populations = (TableView<PopulationVDJ>) VdjWindow.node("PopulationsTable");
		PopulationVDJ gated = populations.getItems().stream().filter(p -> p.getPopulationName().equals("CAMREGNTGKLIF_CASSIRSSYEQYF")).findFirst().get();
		waitFor(() -> gated.getCellsCount().intValue() == 2);
		ToggleButton edit = (ToggleButton) VdjWindow.node("EditButton");
		// Turning edit mode on, including the population, then turning edit mode off is what makes
		// the panel take up the inclusion.
		fx(() -> { edit.setSelected(true); gated.setInclude(true); edit.setSelected(false); return null; });
		fx(() -> { ContextPopulationsPanel.getInstance().setAnalysisType(PopulationsPanelController.AnalysisType.CELLS); return null; });
		@SuppressWarnings("unchecked")
		TableView<CellVDJ> cells = (TableView<CellVDJ>) VdjWindow.node("CellsTable");
		waitFor(() -> !cells.getItems().isEmpty());
		// 4 rows for the 2 gated cells.
		assertEquals(4, fx(() -> cells.getItems().size()));

		// a close request of the context closes the window
		fx(() -> { context.setCloseRequest(true); return null; });
		// Setting the context's close request must hide the JavaFX stage.
		waitFor(() -> !com.fensaza.plugins.vdj.javafx.JavaFXInSwing.jfxStage.isShowing());
	}

	@Test
	void importsContigsWithoutARawConsensusIdColumn() throws Exception {
		File[] files = VdjWindow.writeCellRanger(dir);
		// Cuts each line, the header included, at its last comma, which drops the last column of
		// the annotations.
		List<String> lines = Files.readAllLines(files[1].toPath()).stream().map(l -> l.substring(0, l.lastIndexOf(','))).collect(Collectors.toList());
		Files.write(files[1].toPath(), lines);
		Sample sample = VdjWindow.open(files[0]);
		ContextVDJ context = ContextVDJ.getInstance();
		waitFor(() -> context.getPopulation().getCellIds().size() == 8);

		Object metadataPanel = VdjWindow.controllerOf("AddMetadataFileButton");
		assertEquals(true, VdjWindow.call(metadataPanel, "parseManufacturerMetadata", files[1]));
		assertEquals(3, context.getExperiment().getClonotypes().size());
		// a file parsed again is refused, and the sample keeps its one VDJ_DATA gate
		assertEquals(false, VdjWindow.call(metadataPanel, "parseManufacturerMetadata", files[1]));
		assertEquals(1, sample.getSampleNode().getAllGates().stream().filter(p -> p.getName().equals("VDJ_DATA")).count());
	}
}
