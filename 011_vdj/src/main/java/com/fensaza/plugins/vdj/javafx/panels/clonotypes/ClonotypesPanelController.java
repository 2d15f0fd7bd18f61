/*
 * Drives the clonotypes view: a sortable, multi-select table over the experiment's clonotypes,
 * whose selection and the cells of the selected clonotypes are copied into the shared
 * ContextClonotypes. An analysis sub-panel loaded from FXML fills AnalysisPane and is rebuilt
 * whenever the shared analysis type changes, whether through the combo box, the next and previous
 * buttons or the context itself. Gating writes a CSV built from a sample's cell ids and the chosen
 * clonotypes' cell ids, merges it into the FensaZa sample as a new parameter, range-gates that
 * parameter under the plugin's parent node and links the new population back to a clonotype.
 * initialize configures the table before setting its items, so the selection listeners already
 * exist when the first row is selected.
 */
package com.fensaza.plugins.vdj.javafx.panels.clonotypes;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.ClonotypeVDJ;
import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.classes.VDJ_Explorer;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.javafx.application.ApplicationController;
import com.fensaza.plugins.vdj.javafx.controllers.JavaFXController;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixComboBox;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.cells.ClonotypesCellsAnalysisPanelController;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.charts.ClonotypesChartsAnalysisPanelController;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.mcpastcr.McPASTCRAnalysisPanelController;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.analysis.tbadb.TBAdbAnalysisPanelController;
import com.fensaza.plugins.vdj.javafx.panels.clonotypes.context.ContextClonotypes;
import com.fensaza.plugins.vdj.javafx.utilities.ComboBoxUtilities;
import com.fensaza.plugins.vdj.javafx.utilities.JavaFXStylingUtilities;
import com.fensaza.plugins.vdj.javafx.utilities.SnapshotUtilities;
import com.fensaza.plugins.cba.javafx.utilities.TableViewUtilities;
import com.fensaza.plugins.vdj.utilities.FensaZaImportUtilities;
import com.fensaza.plugins.cba.utilities.StringUtils;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/**
 * Controller for the clonotypes panel: a sortable, multi-select table of the experiment's
 * clonotypes above a swappable analysis pane, plus actions that turn selected clonotypes into
 * FensaZa gates.
 */
public class ClonotypesPanelController extends JavaFXController {

	/**
	 * Both contexts are process-wide singletons shared with the analysis sub-panels; this
	 * controller reads the experiment from context and writes the selection, its cells and the
	 * analysis type into contextClonotypes.
	 */
	ContextVDJ context = ContextVDJ.getInstance();
	ContextClonotypes contextClonotypes = ContextClonotypes.getInstance();

	@FXML
	private TableView<ClonotypeVDJ> ClonotypesTable;

	@FXML
	private AnchorPane AnalysisPane;

	@FXML
	private JFoenixButton GateClonotypesButton;
	
	@FXML
	private JFoenixButton SelectedClonotypesButton;

	@FXML
	private JFoenixButton PreviousAnalysisButton;

	@FXML
	private JFoenixComboBox<AnalysisType> AnalysisCombobox;

	@FXML
	private JFoenixButton NextAnalysisButton;

	/**
	 * Stepping the combo box changes the analysis type it is bound to, and the listener on that
	 * property reloads the pane, so no panel is loaded here directly.
	 */
	@FXML
	void handleNextAnalysis(ActionEvent event) {
		ComboBoxUtilities.nextItem(AnalysisCombobox);
	}

	@FXML
	void handlePreviousAnalysis(ActionEvent event) {
		ComboBoxUtilities.previousItem(AnalysisCombobox);
	}

	@FXML
	void handleGateClonotypes(ActionEvent event) {
		gateAllClonotypes();
	}

	/**
	 * Selection controls are hidden only while the snapshot is taken and shown again straight
	 * after, so the captured image leaves them out.
	 */
	@FXML
	void handleSnapshotAnalysisPane(ActionEvent event) {
		contextClonotypes.setShowSelectionControls(false);
		SnapshotUtilities.snapshotAddLayoutEditor(AnalysisPane, context.getWorkspace(),
				"Clonotypes_" + StringUtils.getSaltString(4));
		contextClonotypes.setShowSelectionControls(true);
	}

	/**
	 * The name uses the enum constant's name(), not its toString, so for TBADB under a parent node
	 * called Lymph the file is Clonotypes_Lymph_TBADB.png.
	 */
	@FXML
	void handleExportSnapshotAnalysisPane(ActionEvent event) {
		contextClonotypes.setShowSelectionControls(false);
		AnalysisType analysisType = AnalysisCombobox.getValue();
		String imageName = "Clonotypes_"
				+ VDJ_Explorer.getParentNode().getName()
				+ "_" + analysisType.name() + ".png";
		SnapshotUtilities.snapshotExportImage(getStage(), AnalysisPane, imageName);
		contextClonotypes.setShowSelectionControls(true);
	}
	
	/**
	 * Gates only the rows currently selected in the table, each as its own population.
	 */
	private void gateAllClonotypes() {
		ObservableList<ClonotypeVDJ> clonotypes = ClonotypesTable.getSelectionModel().getSelectedItems();
		gateClonotypes(clonotypes);
	}
	
	/**
	 * Varargs form that wraps the given clonotypes in a list and gates each one separately.
	 */
	private void gateClonotypes(ClonotypeVDJ... clonotypes) {
		ObservableList<ClonotypeVDJ> clonotypesList = FXCollections.observableArrayList(clonotypes);
		gateClonotypes(clonotypesList);
	}

	/**
	 * Each clonotype is gated on its own background Task, so several selections start several
	 * threads at once and finish in no set order; the check, merge and gate steps run one task at
	 * a time. Clonotypes with no SampleVDJ are skipped silently.
	 */
	private void gateClonotypes(ObservableList<ClonotypeVDJ> clonotypes) {
		// Each task captures its own clonotype from the loop variable, so tasks share no loop
		// state.
		for (ClonotypeVDJ clonotypeVDJ : clonotypes) {
			Task<Void> task = new Task<Void>() {
				@Override
				protected Void call() {
					SampleVDJ sampleVDJ = clonotypeVDJ.getSampleVDJ();
					
					// A clonotype without a SampleVDJ ends its task here, producing no population
					// and no error.
					if(sampleVDJ != null) {
						// Get all the CellIds Cells for this Sample
						List<String> sampleCellIds = sampleVDJ.getCellIds();
						
						// Get the Clonotype CellIds
						List<String> clonotypeCellIds = clonotypeVDJ.getCellIds();
	
						String heavyCDR3 = clonotypeVDJ.getHeavyCDR3();
						String lightCDR3 = clonotypeVDJ.getLightCDR3();
						// The population is named after both CDR3 strings, so heavy CASSL and
						// light CQQY give CASSL_CQQY, and the merged CSV parameter is
						// CASSL_CQQY_vdj.
						String clonotypePopulationName = heavyCDR3 + "_" + lightCDR3;
						
						Sample sample = sampleVDJ.getSample();
						SampleNode sampleNode = sample.getSampleNode();
						// The existence check and the gate run together under one lock, so a task
						// sees any population gated by an earlier task.
						synchronized (ClonotypesPanelController.this) {
							// Two clonotypes with the same CDR3 pair in one sample map to the same
							// name, so only the first task to take the lock writes and gates; the
							// second finds the child and does nothing.
							AppNode child = sampleNode.findChild(clonotypePopulationName);
							if(child == null) {
								// Write CellIds to CSV file
								File exportedFile = FensaZaImportUtilities.writePopulationCSV(sampleCellIds, clonotypeCellIds, clonotypePopulationName + "_vdj");

								// Merge CellIds File and Gate
								mergeAndGateCellIdsFile(exportedFile, clonotypeVDJ, sampleVDJ, clonotypePopulationName, clonotypePopulationName + "_vdj");
							}
						}
					}

					return null;
				}
			};
			
			// The loop returns before any gate exists; an exception thrown inside call is kept by
			// the Task and is not reported here.
			new Thread(task).start();
		}
	}


	/**
	 * Runs on whichever thread calls it: gate tasks call it inside the controller lock, while
	 * gateSelectedClonotypes calls it on the JavaFX thread with no lock. Nothing happens when the
	 * sample is null or the merge returns false.
	 */
	private void mergeAndGateCellIdsFile(File exportedFile, ClonotypeVDJ clonotypeVDJ,
								SampleVDJ sampleVDJ, String clonotypePopulationName, String parameterName) {
		Sample sample = sampleVDJ.getSample();
		if(sample != null) {
			boolean mergedFile = FensaZaImportUtilities.mergeCSVFileToSample(exportedFile, sample);

			if (mergedFile) {
				PopNode pluginPopNode = VDJ_Explorer.getParentNode();
				// The gate uses the merged parameter with bounds 5500 and 6500 and is created
				// under VDJ_Explorer's parent node.
				PopNode positivePopNode = FensaZaImportUtilities.rangeGatePopulation(pluginPopNode,
						parameterName, clonotypePopulationName, 5500d, 6500d);

				ExperimentVDJ experimentVDJ = clonotypeVDJ.getExperiment();
				// Links the new gate back to the clonotype, which is what the GATED column reads
				// through isGatedProperty; the link is set on the JavaFX application thread.
				PopulationVDJ populationVDJ = new PopulationVDJ(experimentVDJ, sampleVDJ, positivePopNode, clonotypeVDJ);
				Platform.runLater(() -> clonotypeVDJ.setPopulation(populationVDJ));
				
				// Marks the parent node and everything that depends on it dirty, then updates it,
				// so the tree is refreshed after the new gate is added.
				pluginPopNode.setDirtyWithAllDependents();
				pluginPopNode.updateIfDirty();
			}
		}
	}

	/**
	 * The analysis-type listener is registered before the first loadCurrentPanel, so every later
	 * type change, from the combo box or from the context, reloads the pane.
	 */
	public void initialize(URL location, ResourceBundle resources) {

		addContextCurrentPanelTypeListener();

		configureClonotypesTable();

		ObservableList<ClonotypeVDJ> clonotypes = context.getExperiment().getClonotypes();

		// The SortedList wraps the experiment's list, so header clicks reorder only this view; the
		// initial order comes from the CELLS column, which configureClonotypesTable makes the
		// descending sort column.
		SortedList<ClonotypeVDJ> sortedData = new SortedList<>(clonotypes);
		sortedData.comparatorProperty().bind(ClonotypesTable.comparatorProperty());
		ClonotypesTable.setItems(sortedData);

		// This fires the selected-items listener added in configureClonotypesTable, filling the
		// count button and the shared cells; with no clonotypes nothing is selected and both
		// buttons stay disabled.
		ClonotypesTable.getSelectionModel().selectFirst();

		// The bidirectional binding makes the combo show the type the context already holds and
		// writes any combo change back to the context, which triggers the reload listener.
		AnalysisCombobox.valueProperty().bindBidirectional(contextClonotypes.getAnalysisTypeProperty());

		ObservableList<AnalysisType> analysisTypes = getAnalysisTypes();
		AnalysisCombobox.setItems(analysisTypes);

		// selectedItem is null only when no row is selected, so both buttons are enabled with one
		// or more rows selected.
		GateClonotypesButton.disableProperty()
				.bind(ClonotypesTable.getSelectionModel().selectedItemProperty().isNull());
		SelectedClonotypesButton.disableProperty()
				.bind(ClonotypesTable.getSelectionModel().selectedItemProperty().isNull());

		
		// Passes the table's live selected-items list whenever the selected item changes; the
		// explicit call below covers the selection made before this listener was added.
		ClonotypesTable.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					ObservableList<ClonotypeVDJ> selectedClonotypes = ClonotypesTable.getSelectionModel().getSelectedItems();
					if (selectedClonotypes != null) {
						contextClonotypes.setClonotypes(selectedClonotypes);
					}
				});
		
		ObservableList<ClonotypeVDJ> selectedClonotypes = ClonotypesTable.getSelectionModel().getSelectedItems();
		if (selectedClonotypes != null) {
			contextClonotypes.setClonotypes(selectedClonotypes);
		}

		loadCurrentPanel();
	}

	/**
	 * Returns the constants in declaration order, CELLS, TBADB, CHARTS, which is the order the
	 * combo box lists them in.
	 */
	private ObservableList<AnalysisType> getAnalysisTypes() {
		ObservableList<AnalysisType> analysisTypes = FXCollections.observableArrayList();
		for(AnalysisType attribute : AnalysisType.values()) {
			analysisTypes.add(attribute);
		}
		return analysisTypes;
	}

	private void addContextCurrentPanelTypeListener() {
		contextClonotypes.getAnalysisTypeProperty().addListener((observable, oldValue, newValue) -> {
			loadCurrentPanel();
		});
	}

	/**
	 * Each case builds a fresh controller and FXML tree, so returning to an analysis starts it
	 * from scratch; a type with no case leaves the current pane unchanged.
	 */
	private void loadCurrentPanel() {
		AnalysisType analysisType = contextClonotypes.getAnalysisType();
		switch (analysisType) {
		case CELLS:
			loadCellsPanel();
			break;
		case TBADB:
			loadTBAdbAnalysisPanel();
			break;
		case CHARTS:
			loadChartsPanel();
			break;
		default:
			break;
		}
	}

	private void loadCellsPanel() {
		AnalysisType analysisType = AnalysisType.CELLS;
		// The anonymous subclass only forwards initialize, giving FXMLLoader a concrete controller
		// instance to inject into before it calls initialize.
		ClonotypesCellsAnalysisPanelController controller = new ClonotypesCellsAnalysisPanelController() {
			@Override
			public void initialize(URL url, ResourceBundle rb) {
				super.initialize(url, rb);
			}
		};
		String fxmlPath = getAnalysisPanelFXML(analysisType);
		setAnalysisPaneFXML(fxmlPath, controller, analysisType.toString());
	}

	private void loadChartsPanel() {
		AnalysisType analysisType = AnalysisType.CHARTS;
		ClonotypesChartsAnalysisPanelController controller = new ClonotypesChartsAnalysisPanelController() {
			@Override
			public void initialize(URL url, ResourceBundle rb) {
				super.initialize(url, rb);
			}
		};
		String fxmlPath = getAnalysisPanelFXML(analysisType);
		setAnalysisPaneFXML(fxmlPath, controller, analysisType.toString());
	}

	private void loadTBAdbAnalysisPanel() {
		AnalysisType analysisType = AnalysisType.TBADB;
		TBAdbAnalysisPanelController controller = new TBAdbAnalysisPanelController() {
			@Override
			public void initialize(URL url, ResourceBundle rb) {
				super.initialize(url, rb);
			}
		};
		String fxmlPath = getAnalysisPanelFXML(analysisType);
		setAnalysisPaneFXML(fxmlPath, controller, analysisType.toString());
	}

	private void loadMcPASTCRAnalysisPanel() {
		AnalysisType analysisType = AnalysisType.TBADB;
		McPASTCRAnalysisPanelController controller = new McPASTCRAnalysisPanelController() {
			@Override
			public void initialize(URL url, ResourceBundle rb) {
				super.initialize(url, rb);
			}
		};
		String fxmlPath = getAnalysisPanelFXML(analysisType);
		setAnalysisPaneFXML(fxmlPath, controller, analysisType.toString());
	}

	/**
	 * These are bare file names; getApplicationFXMLLoader resolves them against the plugin folder
	 * on disk, not the classpath.
	 */
	private String getAnalysisPanelFXML(AnalysisType analysisType) {
		switch (analysisType) {
		case CELLS:
			return "ClonotypesCellsAnalysisPanel.fxml";
		case TBADB:
			return "TBAdbAnalysisPanel.fxml";
		case CHARTS:
			return "ClonotypesChartsAnalysisPanel.fxml";
		default:
			return "";
		}
	}

	/**
	 * Binding the child's preferred size to AnalysisPane makes the loaded panel follow resizes;
	 * setAll leaves only the new panel, and the id is the type's toString, so TBADB gives TBAdb.
	 */
	private void setAnalysisPaneFXML(String path, JavaFXController controller, String id) {
		FXMLLoader fxmlLoader = getApplicationFXMLLoader(path, controller);
		AnchorPane childAnchorPane = fxmlLoader.getRoot();
		childAnchorPane.setId(id);
		childAnchorPane.prefWidthProperty().bind(AnalysisPane.widthProperty());
		childAnchorPane.prefHeightProperty().bind(AnalysisPane.heightProperty());
		AnalysisPane.getChildren().clear();
		AnalysisPane.getChildren().setAll(childAnchorPane);
	}

	/**
	 * Builds a file URL inside the plugin folder and loads with ApplicationController's class
	 * loader so classes named in the FXML resolve; on IOException the stack trace is printed and
	 * null is returned.
	 */
	private FXMLLoader getApplicationFXMLLoader(String path, JavaFXController controller) {
		try {
			URL url = Paths.get(VDJ_Explorer.getPluginFolderPath(), path).toUri().toURL();
			FXMLLoader fxmlLoader = new FXMLLoader();
			fxmlLoader.setClassLoader(ApplicationController.class.getClassLoader());
			fxmlLoader.setLocation(url);
			fxmlLoader.setController(controller);
			fxmlLoader.load();
			return fxmlLoader;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Columns are collected in a local list and installed with one setAll near the end, together
	 * with the sort order, multiple selection and an initial selectFirst.
	 */
	private void configureClonotypesTable() {
		ObservableList<TableColumn<ClonotypeVDJ, ?>> columns = FXCollections.observableArrayList();

		TableColumn<ClonotypeVDJ, VDJ.Type> chainColumn = new TableColumn<>("TYPE");
		chainColumn.setPrefWidth(50);
		chainColumn.setStyle("-fx-alignment: CENTER;");
		chainColumn.setCellValueFactory(param -> param.getValue().getTypeProperty());
		columns.add(chainColumn);

		TableColumn<ClonotypeVDJ, ClonotypeVDJ> primaryChainTypeColumn = new TableColumn<>("CHAINS");
		primaryChainTypeColumn.setPrefWidth(100);
		primaryChainTypeColumn.setStyle("-fx-alignment: CENTER;");
		// The cell value is the whole clonotype, so the cell factory can bind to both its heavy
		// and light properties.
		primaryChainTypeColumn.setCellValueFactory(param -> new SimpleObjectProperty<ClonotypeVDJ>(param.getValue()));
		// Each table cell owns two buttons in a VBox, created once and reused as the cell is
		// recycled for other rows.
		primaryChainTypeColumn.setCellFactory(col -> {

			JFoenixButton primaryChainTypeText = getJFoenixButton();
			JFoenixButton secondaryChainTypeText = getJFoenixButton();
			VBox buttonVBox = new VBox(primaryChainTypeText, secondaryChainTypeText);
			
			TableCell<ClonotypeVDJ, ClonotypeVDJ> addCell = new TableCell<ClonotypeVDJ, ClonotypeVDJ>() {
				@Override
				protected void updateItem(ClonotypeVDJ item, boolean empty) {
					super.updateItem(item, empty);
					if (!empty && item != null) {
						this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						this.setGraphic(buttonVBox);

						// Text fill is set white on a selected row and black otherwise, checked
						// against the row index when the cell is updated.
						ObservableList indices = ClonotypesTable.getSelectionModel().getSelectedIndices();
						int currentIndex = this.getIndex();
						if (indices.contains(currentIndex)) {
							primaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
							secondaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
						} else {
							primaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
							secondaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
						}

						// bind replaces any earlier binding on the reused button, so the cell
						// shows only the chain names of its current clonotype.
						primaryChainTypeText.textProperty().bind(item.getHeavyChainTypeNameProperty());
						secondaryChainTypeText.textProperty().bind(item.getLightChainTypeNameProperty());
					} else {
						this.setGraphic(null);
					}
				}
			};
			
			primaryChainTypeText.setMaxWidth(Double.MAX_VALUE);
			primaryChainTypeText.setMnemonicParsing(false);
			secondaryChainTypeText.setMaxWidth(Double.MAX_VALUE);
			secondaryChainTypeText.setMnemonicParsing(false);

			buttonVBox.setAlignment(Pos.CENTER);

			// Keeps the text colour in step when the selection changes but the cell is not
			// updated; the listener stays on the table's selected indices for as long as the table
			// lives.
			ClonotypesTable.getSelectionModel().getSelectedIndices().addListener((ListChangeListener<Integer>) c -> {
				ObservableList<? extends Integer> indices = c.getList();
				int currentIndex = addCell.getIndex();
				if (indices.contains(currentIndex)) {
					primaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
					secondaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
				} else {
					primaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
					secondaryChainTypeText.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
				}
			});

			return addCell;
		});
		columns.add(primaryChainTypeColumn);

		TableColumn<ClonotypeVDJ, ClonotypeVDJ> cdr3Column = new TableColumn<>("CDR3");
		cdr3Column.setPrefWidth(200);
		cdr3Column.setStyle("-fx-alignment: CENTER-LEFT;");
		cdr3Column.setCellValueFactory(param -> new SimpleObjectProperty<ClonotypeVDJ>(param.getValue()));
		cdr3Column.setCellFactory(col -> {
			JFoenixButton primaryCDR3Button = getJFoenixButton();
			JFoenixButton secondaryCDR3Button = getJFoenixButton();
			VBox buttonVBox = new VBox(primaryCDR3Button, secondaryCDR3Button);

			TableCell<ClonotypeVDJ, ClonotypeVDJ> addCell = new TableCell<ClonotypeVDJ, ClonotypeVDJ>() {
				@Override
				protected void updateItem(ClonotypeVDJ item, boolean empty) {
					super.updateItem(item, empty);
					if (!empty && item != null) {
						this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						this.setGraphic(buttonVBox);

						// Alignment is reapplied on every update so the stacked CDR3 strings stay
						// left aligned, matching the column's CENTER-LEFT style.
						buttonVBox.setAlignment(Pos.CENTER_LEFT);
						primaryCDR3Button.setAlignment(Pos.CENTER_LEFT);
						secondaryCDR3Button.setAlignment(Pos.CENTER_LEFT);

						ObservableList indices = ClonotypesTable.getSelectionModel().getSelectedIndices();
						int currentIndex = this.getIndex();
						if (indices.contains(currentIndex)) {
							primaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
							secondaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
						} else {
							primaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
							secondaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
						}

						// As in the CHARTS column, rebinding replaces the previous clonotype's
						// CDR3 text when the cell is reused.
						primaryCDR3Button.textProperty().bind(item.getHeavyCDR3Property());
						secondaryCDR3Button.textProperty().bind(item.getLightCDR3Property());
					} else {
						this.setGraphic(null);
					}
				}
			};

			// Same colour update as in the chains column, for the two CDR3 buttons.
			ClonotypesTable.getSelectionModel().getSelectedIndices().addListener((ListChangeListener<Integer>) c -> {
				ObservableList<? extends Integer> indices = c.getList();
				int currentIndex = addCell.getIndex();
				if (indices.contains(currentIndex)) {
					primaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
					secondaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("WHITE"));
				} else {
					primaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
					secondaryCDR3Button.setStyle(JavaFXStylingUtilities.getTextFillColorStyle("BLACK"));
				}
			});
			return addCell;
		});
		columns.add(cdr3Column);

		TableColumn<ClonotypeVDJ, Number> cellsCountColumn = new TableColumn<>("CELLS");
		cellsCountColumn.setPrefWidth(75);
		cellsCountColumn.setStyle("-fx-alignment: CENTER;");
		// The value is the clonotype's own binding, so the shown count and the sort follow any
		// change to it.
		cellsCountColumn.setCellValueFactory(param -> param.getValue().getCellsCountBinding());
		// DESCENDING takes effect once this column is put in the sort order below, so the
		// clonotypes with the most cells come first.
		cellsCountColumn.setSortType(TableColumn.SortType.DESCENDING);
		columns.add(cellsCountColumn);
		
		TableColumn<ClonotypeVDJ, Boolean> populationColumn = new TableColumn<>("GATED");
		populationColumn.setPrefWidth(75);
		populationColumn.setStyle("-fx-alignment: CENTER-LEFT;");
		populationColumn.setCellValueFactory(param -> param.getValue().isGatedProperty());
		columns.add(populationColumn);

		// On every selection change the cells of all selected clonotypes are gathered into a new
		// list; for three selected rows with 10, 4 and 1 cells the context gets 15 cells and the
		// button shows 3.
		ClonotypesTable.getSelectionModel().getSelectedItems().addListener((ListChangeListener<ClonotypeVDJ>) c -> {
			ObservableList<ClonotypeVDJ> clonotypes = ClonotypesTable.getSelectionModel().getSelectedItems();
			ObservableList<CellVDJ> cells = FXCollections.observableArrayList();
			for(ClonotypeVDJ clonotypeVDJ : clonotypes) {
				ObservableList<CellVDJ> clonotypeCells = clonotypeVDJ.getCells();
				cells.addAll(clonotypeCells);
			}
			SelectedClonotypesButton.setText(clonotypes.size()+"");
			contextClonotypes.setCells(cells);
		});
		
		// Each row gets its own context menu, and both actions work on the table's whole
		// selection, not only on the row that was clicked.
		ClonotypesTable.setRowFactory(tv -> {
			TableRow<ClonotypeVDJ> row = new TableRow<ClonotypeVDJ>();

			ContextMenu contextMenu = new ContextMenu();
			
			MenuItem gatePopulation = new MenuItem("Gate Clonotype");
			gatePopulation.setOnAction(event -> {
				ObservableList<ClonotypeVDJ> selectedClonotypes = ClonotypesTable.getSelectionModel().getSelectedItems();
				
				if(selectedClonotypes != null) {
					// Gates each selected clonotype separately, as the Gate button does.
					gateClonotypes(selectedClonotypes);
				}
			});
			contextMenu.getItems().add(gatePopulation);
			
			MenuItem gateFromClonotypes = new MenuItem("Gate from Clonotypes");
			gateFromClonotypes.setOnAction(event -> {
				gateSelectedClonotypes();
			});
			// The item follows the selection, so it is enabled only while exactly one row is selected.
			gateFromClonotypes.disableProperty().bind(Bindings.size(ClonotypesTable.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
			contextMenu.getItems().add(gateFromClonotypes);
			
			row.setContextMenu(contextMenu);

			return row;
		});

		TableViewUtilities.setDisableReorderColumns(ClonotypesTable);
		TableViewUtilities.removeGridLines(ClonotypesTable);

		ClonotypesTable.getColumns().setAll(columns);
		ClonotypesTable.getSortOrder().setAll(cellsCountColumn);
		ClonotypesTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// No items are set yet, so this selects nothing; initialize repeats the call after
		// installing the sorted items.
		ClonotypesTable.getSelectionModel().selectFirst();
	}

	/**
	 * Combines the selected clonotypes into one population with a generated VDJ_Selected_ name.
	 * The sample, its cell ids and the clonotype that the new population is linked to all come
	 * from the first selected clonotype that has a SampleVDJ.
	 */
	private void gateSelectedClonotypes() {
		ObservableList<ClonotypeVDJ> selectedClonotypes = ClonotypesTable.getSelectionModel().getSelectedItems();
		if(selectedClonotypes != null) {
			List<String> cellIds = new ArrayList<>();
			List<String> sampleCellIds = new ArrayList<>();
			SampleVDJ sampleVDJ = null;
			ClonotypeVDJ clonotypeVDJ = null;
			for(ClonotypeVDJ clonotype : selectedClonotypes) {
				SampleVDJ clonotypeVDJSampleVDJ = clonotype.getSampleVDJ();
				if(clonotypeVDJSampleVDJ == null) {
					continue;
				}
				if(sampleVDJ == null) {
					sampleVDJ = clonotypeVDJSampleVDJ;
				}
				if(clonotypeVDJ == null) {
					clonotypeVDJ = clonotype;
				}
				// sampleVDJ stays fixed to the first one found, so sampleCellIds is filled once
				// from it and later iterations skip the addAll.
				List<String> clonotypeSampleCellIds = sampleVDJ.getCellIds();
				if(sampleCellIds.isEmpty()) {
					sampleCellIds.addAll(clonotypeSampleCellIds);
				}
				List<String> clonotypeCellIds = clonotype.getCellIds();
				cellIds.addAll(clonotypeCellIds);
			}
			
			// Both stay null only when no selected clonotype had a SampleVDJ, in which case
			// nothing is written or gated.
			if(clonotypeVDJ != null && sampleVDJ != null) {
				String clonotypePopulationName = "VDJ_Selected_" + StringUtils.getSaltString(4);
				File exportedFile = FensaZaImportUtilities.writePopulationCSV(sampleCellIds, cellIds, clonotypePopulationName + "_vdj");
				mergeAndGateCellIdsFile(exportedFile, clonotypeVDJ, sampleVDJ, clonotypePopulationName, clonotypePopulationName + "_vdj");
			}
		}
	}

	/**
	 * The unlimited max width lets each button stretch to the full width of its VBox in the cell.
	 */
	private JFoenixButton getJFoenixButton() {
		JFoenixButton button = new JFoenixButton();
		button.setMaxWidth(Double.MAX_VALUE);
		return button;
	}

	/**
	 * Only TBADB overrides toString, returning TBAdb; CELLS and CHARTS keep their constant names,
	 * and toString is what loadCurrentPanel's helpers pass as the analysis pane id.
	 */
	public enum AnalysisType {
		CELLS, TBADB {
			@Override
			public String toString() {
				return "TBAdb";
			}
		}, CHARTS,
	}

	/**
	 * Clears the shared context lists when the JVM finalizes this controller, at a time the
	 * garbage collector chooses.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		contextClonotypes.getClonotypes().clear();
		contextClonotypes.getCells().clear();
	}
}
