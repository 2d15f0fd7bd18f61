/*
 * Drives a JavaFX panel that clusters each sample's bead population into one cluster per analyte
 * and lets the user map the analytes to the gates it found. Choosing parameters, smoothing,
 * cluster count or 1D/2D mode updates the shared Context, and the Context calls back into
 * propertyChangeImpl, which reruns clustering or refreshes the view. runAnalyteClustering runs on
 * the FX thread: it cancels any previous job, strips the old cluster nodes from every sample, then
 * starts an UpdateClustering worker thread that clusters all samples and pairs the clusters with
 * the analytes in ID order. The AtomicReference calculationThread holds the single running job and
 * also serves as the lock and wait/notify monitor that hands off between the FX thread and the
 * worker. The next-step button is enabled only once every analyte in every sample has a distinct
 * gate.
 */
package com.fensaza.plugins.cba.javafx.panels.clustering;

import com.fensaza.plugins.cba.classes.AnalyteCBA;
import com.fensaza.plugins.cba.classes.CBA;
import com.fensaza.plugins.cba.classes.PopulationCBA;
import com.fensaza.plugins.cba.classes.SampleCBA;
import com.fensaza.plugins.cba.clustering.FensaZaContourClustering;
import com.fensaza.plugins.cba.clustering.FensaZaPeakFinderClustering;
import com.fensaza.plugins.cba.clustering.PointConnector;
import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.javafx.application.ApplicationController;
import com.fensaza.plugins.cba.javafx.dictionary.ClusteringConstants;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixComboBox;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixToggleButton;
import com.fensaza.plugins.cba.javafx.panels.beads.AbstractContextController;
import com.fensaza.plugins.cba.javafx.utilities.TableViewUtilities;
import com.fensaza.plugins.cba.utilities.FensaZaGraphUtilities;
import com.fensaza.plugins.cba.utilities.MathUtilities;
import com.fensaza.plugins.cba.utilities.PopulationUtilities;
import com.fensaza.plugins.cba.utilities.StatisticsUtils;
import com.jfoenix.controls.JFXListCell;
import com.jfoenix.controls.JFXTextField;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.ParameterList;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.NodeList;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.StatisticNode;
import com.treestar.lib.i18n.StatKey;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Callback;

public abstract class ClusteringPanelController extends AbstractContextController implements PropertyChangeListener
{
	@FXML
	private VBox RightVBox;

	@FXML
	private VBox LeftVBox;

	@FXML
	private AnchorPane RootAnchorPane;

	@FXML
	private JFoenixButton KitNameButton;

	@FXML
	private JFoenixButton AnalyteCountButton;

	@FXML
	private TableView<AnalyteCBA> AnalytesTable;

	@FXML
	private Text SelectedSampleName;

	@FXML
	private ImageView ClustersGateImageView;

	@FXML
	private JFXTextField SmoothingNumberField;

	@FXML
	private JFoenixButton IncreaseSmoothingButton;

	@FXML
	private JFoenixButton DecreaseSmoothingButton;

	@FXML
	private JFoenixToggleButton TwoDimensionalToggleButton;

	@FXML
	private JFXTextField ClustersNumberField;

	@FXML
	private JFoenixButton IncreaseClustersButton;

	@FXML
	private JFoenixButton DecreaseClustersButton;

	@FXML
	private JFoenixButton ClusteringNextStepButton;

	@FXML
	private JFoenixComboBox<SampleCBA> SamplesComboBox;

	@FXML
	private JFoenixButton PreviousSampleButton;

	@FXML
	private JFoenixButton NextSampleButton;

	@FXML
	private JFoenixComboBox<GParameter> ReporterComboBox;

	@FXML
	private Text ClusteringParameterXTitle;

	@FXML
	private JFoenixComboBox<GParameter> XAxisComboBox;

	@FXML
	private Text ClusteringParameterYTitle;

	@FXML
	private JFoenixComboBox<GParameter> YAxisComboBox;

	@FXML
	private Text ClustersNumberFieldTitle;

	@FXML
	private JFoenixButton RunClusteringButton;

	// flag used to prevent listeners from reacting while this panel
	// is still stabilizing after load
	private boolean adjusting = false;

	/**
	 * Holds the one clustering job that is running, or null when none is. Its own monitor guards
	 * the slot: runAnalyteClustering waits on it and the job's finally block clears it and calls
	 * notifyAll.
	 */
	private AtomicReference<UpdateClustering> calculationThread = new AtomicReference<>();

	protected ClusteringPanelController(Context context)
	{
		super(context);
	}

	public void initialize(URL url, ResourceBundle rb)
	{
		// While adjusting is true, the selection listeners and handleIs2DClusteringSideEffects
		// call runAnalyteClustering, and those calls return at once. Setting up all the controls
		// therefore starts no clustering until the single run after the finally block.
		adjusting = true;
		try
		{
			// When the Context has no regressions yet, the kit-selection modal is opened before
			// the rest of the panel is set up.
			if (context.getRegressions()
					.isEmpty())
				context.setCurrentModal(ApplicationController.ModalType.SELECT_CBA_KIT);

			// Must run before the listeners below read context parameters, because it selects the
			// X, Y and reporter parameters that clustering and the image depend on.
			initializeParameterComboBox();

			setInitialClusterCountValue();

			setInitialSmoothingFactorValue();

			addTableCellFactories();

			addContextMenuAnalytesTable();

			addCurrentSampleChangeListeners();

			addSmoothingFieldTextFormatter();

			handleIs2DClusteringSideEffects();

			// The toggle and the Context property are bound both ways, so a change on either side
			// updates the other. The smoothing controls are enabled only in 2D mode, because 1D
			// peak-finding ignores smoothing.
			TwoDimensionalToggleButton.selectedProperty()
					.bindBidirectional(context.getIs2DClusteringProperty());
			IncreaseSmoothingButton.disableProperty()
					.bind(context.getIs2DClusteringProperty()
							.not());
			DecreaseSmoothingButton.disableProperty()
					.bind(context.getIs2DClusteringProperty()
							.not());
			SmoothingNumberField.disableProperty()
					.bind(context.getIs2DClusteringProperty()
							.not());

			// Each side column takes half the root width, and the gate image is scaled to the
			// right column's width and to two thirds of its height.
			LeftVBox.prefWidthProperty()
					.bind(RootAnchorPane.widthProperty()
							.divide(2));
			RightVBox.prefWidthProperty()
					.bind(RootAnchorPane.widthProperty()
							.divide(2));

			ClustersGateImageView.fitWidthProperty()
					.bind(RightVBox.widthProperty());

			ClustersGateImageView.fitHeightProperty()
					.bind(RightVBox.heightProperty()
							.divide(1.5));
		}
		finally
		{
			adjusting = false;
		}

		// Placed after the finally block so that it is the first call to pass the adjusting guard.
		runAnalyteClustering();
	}

	private void addSmoothingFieldTextFormatter()
	{
		// Strips every character that is not a digit or a dot, e.g. "1.5a" becomes "1.5". The
		// nested setText fires this listener again with text that is already clean, so the second
		// pass changes nothing.
		SmoothingNumberField.textProperty()
				.addListener((observable, oldValue, newValue) ->
				{
					String formattedValue = newValue.replaceAll("[^\\d.]", "");
					SmoothingNumberField.setText(formattedValue);
				});
	}

	private void addContextMenuAnalytesTable()
	{
		ContextMenu contextMenu = new ContextMenu();
		MenuItem menuItemApplyIDToAllSamples = new MenuItem("Apply ID to Each Samples' Matching Analyte");

		// Both menu actions change analytes of other samples as well, so the table is refreshed
		// afterwards to show the new values for the visible sample.
		menuItemApplyIDToAllSamples.setOnAction((e) ->
		{
			applyIDToAllSamples();
			AnalytesTable.refresh();
		});
		contextMenu.getItems().add(menuItemApplyIDToAllSamples);


		MenuItem menuItemApplyClustersToAllSamples = new MenuItem("Apply Cluster to Each Samples' Matching Analyte");
		menuItemApplyClustersToAllSamples.setOnAction((e) ->
		{
			applyClusterPopNodeToAllSamples();
			AnalytesTable.refresh();
		});
		contextMenu.getItems().add(menuItemApplyClustersToAllSamples);

		MenuItem menuItemReset = new MenuItem("Reset");
		contextMenu.getItems().add(menuItemReset);

		menuItemApplyClustersToAllSamples.onActionProperty()
				.addListener((observable) ->
				{
					applyClusterPopNodeToAllSamples();
				});


		// Only a secondary (right) click opens the menu, at the pointer's screen position.
		AnalytesTable.addEventHandler(MouseEvent.MOUSE_CLICKED, event ->
		{
			if (event.getButton() == MouseButton.SECONDARY)
			{
				contextMenu.show(AnalytesTable, event.getScreenX(), event.getScreenY());
			}
		});
	}

	/**
	 * For each visible analyte that has a gate, every sample's analyte with the same name (case
	 * ignored) gets that sample's population with the same cluster index. For example, if row
	 * "IL-6" sits on cluster 2, then "il-6" in every other sample is moved to that sample's
	 * cluster 2. Samples that lack either match are left as they are.
	 */
	private void applyClusterPopNodeToAllSamples()
	{
		ObservableList<AnalyteCBA> analyteCBAs = AnalytesTable.getItems();

		for (AnalyteCBA analyteCBA : analyteCBAs)
		{
			String analyteCBAName = analyteCBA.getName();

			PopulationCBA populationCBA = analyteCBA.getPopulationCBA();
			if (populationCBA != null)
			{
				PopNode popNode = populationCBA.getPopNode();
				// A population without a PopNode ends the whole method here, so later rows are not
				// processed and the refresh below does not run.
				if (popNode == null)
					return;

				int toMatchClusterIndex = populationCBA.getClusterIndex();

				ObservableList<SampleCBA> sampleCBAList = context.getSampleCBAList();
				for (SampleCBA sampleCBA : sampleCBAList)
				{
					ObservableList<AnalyteCBA> analyteCBAS = sampleCBA.getAnalytes();
					AnalyteCBA matchingAnalyte = analyteCBAS.stream()
							.filter(analyte -> analyte.getName()
									.equalsIgnoreCase(analyteCBAName))
							.findFirst()
							.orElse(null);

					ObservableList<PopulationCBA> clusterPopNodes = sampleCBA.getPopulations();
					PopulationCBA matchingClusterPopNode = clusterPopNodes.stream()
							.filter(clusterPopulation ->
							{
								int clusterIndex = clusterPopulation.getClusterIndex();
								if (clusterIndex == toMatchClusterIndex)
									return true;
								return false;

							})
							.findFirst()
							.orElse(null);

					if (matchingAnalyte != null && matchingClusterPopNode != null)
					{
						matchingAnalyte.setPopulationCBA(matchingClusterPopNode);
					}
				}
			}

		}
		refreshSelectedSampleComponents();

	}

	/**
	 * Copies each visible analyte's ID to the analyte of the same name in every sample, but only
	 * in samples that also have a population whose name matches this row's gate name (case
	 * ignored). The matched population itself is not changed.
	 */
	private void applyIDToAllSamples()
	{
		ObservableList<AnalyteCBA> analyteCBAs = AnalytesTable.getItems();

		for (AnalyteCBA analyteCBA : analyteCBAs)
		{
			String analyteCBAName = analyteCBA.getName();

			PopulationCBA populationCBA = analyteCBA.getPopulationCBA();
			if (populationCBA != null)
			{
				PopNode popNode = populationCBA.getPopNode();
				// As in applyClusterPopNodeToAllSamples, a missing PopNode returns from the
				// method, which skips the remaining rows and the refresh.
				if (popNode == null)
					return;

				String clusterPopName = popNode.getName();

				ObservableList<SampleCBA> sampleCBAList = context.getSampleCBAList();
				for (SampleCBA sampleCBA : sampleCBAList)
				{
					ObservableList<AnalyteCBA> analyteCBAS = sampleCBA.getAnalytes();
					AnalyteCBA matchingAnalyte = analyteCBAS.stream()
							.filter(analyte -> analyte.getName()
									.equalsIgnoreCase(analyteCBAName))
							.findFirst()
							.orElse(null);

					ObservableList<PopulationCBA> clusterPopNodes = sampleCBA.getPopulations();
					PopulationCBA matchingClusterPopNode = clusterPopNodes.stream()
							.filter(clusterPopulation -> clusterPopulation.getName()
									.equalsIgnoreCase(clusterPopName))
							.findFirst()
							.orElse(null);
					if (matchingAnalyte != null && matchingClusterPopNode != null)
					{
						matchingAnalyte.setId(analyteCBA.getId());
					}
				}
			}

		}
		refreshSelectedSampleComponents();
	}

	/**
	 * The factories and listeners are attached before anything is selected, so the initial
	 * selections below are written back into the Context through the listeners.
	 */
	private void initializeParameterComboBox()
	{
		addParameterComboBoxFactories(XAxisComboBox);
		addParameterComboBoxFactories(YAxisComboBox);
		addParameterComboBoxFactories(ReporterComboBox);

		initializeSampleComboBox();

		addReporterComboBoxListeners();
		addClusteringXParameterComboBoxListeners();
		addClusteringYParameterComboBoxListeners();

		// X passes -1, so no positional pick is made and the name search runs, while Y asks for
		// the third parameter when the Context has no earlier choice.
		GParameter idealReporterParameter = findReporterParameter(context.getReporterParameter());
		ReporterComboBox.getSelectionModel()
				.select(idealReporterParameter);
		// select the red laser
		XAxisComboBox.getSelectionModel()
				.select(findFirstClusterParameter(context.getClusteringXParameter(), -1));
		YAxisComboBox.getSelectionModel()
				.select(findFirstClusterParameter(context.getClusteringYParameter(), 2));
	}


	/**
	 * The Context's current reporter wins if it is the same object (identity, not equals) as an
	 * entry in the list. Failing that, the first name that contains "pe" or "yellow" in lower case
	 * is used, e.g. ["FITC-A", "PE-A"] gives "PE-A". Failing that, the first entry is used, which
	 * requires a non-empty list.
	 */
	private GParameter findReporterParameter(GParameter g)
	{
		List<GParameter> parameters = XAxisComboBox.getItems();
		// if  reporter was already selected it is available on this list
		for (GParameter parameter : parameters)
		{
			if (parameter == g)
			{
				return g;
			}
		}
		// otherwise choose first whose name contains PE or Yellow
		for (GParameter parameter : parameters)
		{
			if (!parameter.getName().toLowerCase().contains("pe")
					&& !parameter.getName().toLowerCase().contains("yellow"))
			{
				continue;
			}
			return parameter;
		}
		// return the very first one
		return parameters.get(0);
	}

	/**
	 * The lookup order is: the same object as g; then the entry at index, when index is not -1 and
	 * in range; then the first name containing "apc", or containing "red" without "far"; and last,
	 * the second entry when there are more than two, otherwise the first. For example, with
	 * ["FITC-A", "PE-A"] and no match, the result is "FITC-A".
	 */
	private GParameter findFirstClusterParameter(GParameter g, int index)
	{
		List<GParameter> parameters = XAxisComboBox.getItems();
		// if the parameter was already selected it is available on this list
		for (GParameter parameter : parameters)
		{
			if (parameter == g)
			{
				return g;
			}
		}
		// pick item at given index
		if (index != -1 && index < parameters.size())
		{
			return parameters.get(index);
		}

		// otherwise choose first whose name contains APC or Red
		for (GParameter parameter : parameters)
		{
			String parameterName = parameter.getName().toLowerCase();
			// && binds tighter than ||, so "apc" matches on its own, and the "far" exclusion
			// applies only to the "red" test.
			if (parameterName.contains("apc") || parameterName.contains("red") && !parameterName.contains("far"))
			{
				return parameter;
			}
		}
		// otherwise fall back to the second or the first one
		return parameters.size() > 2 ? parameters.get(1) : parameters.get(0);
	}

	/**
	 * The parameter lists come only from the first sample, so the sample list must not be empty.
	 * Compensated parameters are used when that sample has any, otherwise its fluorescent
	 * parameters. All three combo boxes get the same list.
	 */
	private void initializeSampleComboBox()
	{
		ObservableList<SampleCBA> sampleCBAList = context.getSampleCBAList();
		SamplesComboBox.getItems()
				.setAll(sampleCBAList);
		SamplesComboBox.getSelectionModel()
				.selectFirst();

		Sample sample = sampleCBAList.get(0)
				.getSample();
		ParameterList compensatedParameters = sample.getCompensatedParameters();
		if (compensatedParameters.isEmpty())
		{
			ParameterList fluorescentParameters = sample.getFluorescentParameters();
			ReporterComboBox.getItems()
					.addAll(fluorescentParameters);
			YAxisComboBox.getItems()
					.addAll(fluorescentParameters);
			XAxisComboBox.getItems()
					.addAll(fluorescentParameters);
		}
		else
		{
			ReporterComboBox.getItems()
					.addAll(compensatedParameters);
			YAxisComboBox.getItems()
					.addAll(compensatedParameters);
			XAxisComboBox.getItems()
					.addAll(compensatedParameters);
		}
	}

	/**
	 * One factory shows each GParameter by name. It also makes the button cell, by calling it with
	 * a null ListView, so the closed combo box shows the same name as the dropdown.
	 */
	private void addParameterComboBoxFactories(ComboBox<GParameter> comboBox)
	{
		Callback<ListView<GParameter>, ListCell<GParameter>> factory = new Callback<ListView<GParameter>, ListCell<GParameter>>()
		{
			@Override
			public JFXListCell<GParameter> call(ListView<GParameter> param)
			{
				final JFXListCell<GParameter> cell = new JFXListCell<GParameter>()
				{
					public void updateItem(GParameter item, boolean empty)
					{
						super.updateItem(item, empty);
						if (item != null)
						{
							setText(item.getName());
							setGraphic(null);
						}
						else
						{
							setText(null);
							setGraphic(null);
						}
					}
				};
				return cell;
			}
		};

		comboBox.setCellFactory(factory);
		comboBox.setButtonCell(factory.call(null));
	}

	/**
	 * A null selection, such as during clearing, is ignored. Otherwise the Context is updated, and
	 * it reports the change back through propertyChangeImpl. The X and Y listeners below follow
	 * the same pattern.
	 */
	private void addReporterComboBoxListeners()
	{
		ReporterComboBox.getSelectionModel()
				.selectedItemProperty()
				.addListener((observable, oldValue, newValue) ->
				{
					if (newValue != null)
					{
						context.setReporterParameter(newValue);
					}
				});
	}

	private void addClusteringYParameterComboBoxListeners()
	{
		YAxisComboBox.getSelectionModel()
				.selectedItemProperty()
				.addListener((observable, oldValue, newValue) ->
				{
					if (newValue != null)
					{
						context.setClusteringYParameter(newValue);
					}
				});
	}

	private void addClusteringXParameterComboBoxListeners()
	{
		XAxisComboBox.getSelectionModel()
				.selectedItemProperty()
				.addListener((observable, oldValue, newValue) ->
				{
					if (newValue != null)
					{
						context.setClusteringXParameter(newValue);
					}
				});
	}

	private void addCurrentSampleChangeListeners()
	{
		SamplesComboBox.getSelectionModel()
				.selectedItemProperty()
				.addListener((observable, oldValue, newValue) ->
				{
					if (newValue != null)
					{
						refreshSelectedSampleComponents();
					}
				});

	}

	/**
	 * Every call makes a new SortedList view over the sample's analytes and binds its comparator
	 * to the table, so sorting by a column header keeps working after the sample changes. It then
	 * redraws the gate image: a 1D histogram of the X parameter, or, in 2D mode, a bivariate plot
	 * of X against Y when Y is set. A null image leaves the previous picture in place.
	 */
	private void refreshSelectedSampleComponents()
	{
		SampleCBA selectedSampleCBA = SamplesComboBox.getSelectionModel()
				.getSelectedItem();
		if (selectedSampleCBA != null)
		{
			SortedList<AnalyteCBA> analytes = selectedSampleCBA.getAnalytes()
					.sorted();
			if (analytes != null)
			{
				AnalytesTable.setItems(analytes);
				analytes.comparatorProperty()
						.bind(AnalytesTable.comparatorProperty());
				AnalytesTable.refresh();

				PopNode beadsPopNode = selectedSampleCBA.getBeadsPopNode();

				GParameter clusteringXParameter = context.getClusteringXParameter();
				GParameter clusteringYParameter = context.getClusteringYParameter();
				boolean is2DClustering = context.getIs2DClustering();

				if (beadsPopNode != null
						&& clusteringXParameter != null)
				{
					if (is2DClustering == false)
					{
						BufferedImage bufferedImage =
								FensaZaGraphUtilities.getUnivariateHistogramImage(clusteringXParameter, beadsPopNode);
						if (bufferedImage != null)
						{
							WritableImage writableImage = SwingFXUtils.toFXImage(bufferedImage, null);
							ClustersGateImageView.setImage(writableImage);
						}
					}
					else if (clusteringYParameter != null)
					{
						BufferedImage bufferedImage =
								FensaZaGraphUtilities.getBivariateHistogramImage(clusteringXParameter, clusteringYParameter, beadsPopNode);
						if (bufferedImage != null)
						{
							WritableImage writableImage = SwingFXUtils.toFXImage(bufferedImage, null);
							ClustersGateImageView.setImage(writableImage);
						}
					}
					// The next-step check runs only when the selected sample has a beads node and
					// an X parameter.
					checkAllAnalytesAreAssignedAPopulation();
				}
			}
		}
	}

	/**
	 * The check passes only when, for every sample, every analyte has a PopulationCBA with a
	 * PopNode and no two analytes in that sample share a PopNode name. For example, two analytes
	 * both gated to a node named "P1" disable the button. An empty sample list leaves the button
	 * enabled.
	 */
	private void checkAllAnalytesAreAssignedAPopulation()
	{
		ObservableList<SampleCBA> samples = context.getSampleCBAList();

		boolean disabled = false;
		// iterate through the samples
		for (SampleCBA sampleCBA : samples)
		{
			// get the analytes from the sample
			ObservableList<AnalyteCBA> analytes = sampleCBA.getAnalytes();

			List<String> populationNames = new ArrayList<String>();
			// Reset for each sample; the first sample that fails stops the check.
			disabled = false;
			for (AnalyteCBA analyteCBA : analytes)
			{
				PopulationCBA populationCBA = analyteCBA.getPopulationCBA();
				// check if the populationCBA is non-null
				if (analyteCBA.getPopulationCBA() == null)
				{
					disabled = true;
					break;
				}
				// check if the population is not selected
				PopNode popNode = populationCBA.getPopNode();
				if (popNode == null)
				{
					disabled = true;
					break;
				}
				if (populationNames.contains(popNode.getName()))
				{
					disabled = true;
					break;
				}
				populationNames.add(popNode.getName());
			}
			// Stops at the first failing sample so that the later samples' reset of disabled
			// cannot clear it.
			if (disabled)
				break;
		}

		ClusteringNextStepButton.setDisable(disabled);
	}

	private void addTableCellFactories()
	{
		TableColumn<AnalyteCBA, String> samplesTableNameColumn = new TableColumn<>("Name");
		samplesTableNameColumn.setPrefWidth(150);
		samplesTableNameColumn.setStyle("-fx-alignment: CENTER-LEFT;");
		samplesTableNameColumn.setCellValueFactory(cellData ->
		{
			if (cellData.getValue() == null)
				return new SimpleStringProperty("NA");
			return cellData.getValue()
					.getNameProperty();
		});

		TableColumn<AnalyteCBA, PopulationCBA> populationColumn = new TableColumn<>("Gate");
		populationColumn.setPrefWidth(150);
		populationColumn.setCellValueFactory(cellData -> cellData.getValue()
				.populationProperty());
		// Replaced by the second setCellFactory below, so the custom cell that loads each row's
		// own populations is the one in use.
		populationColumn.setCellFactory(ComboBoxTableCell.forTableColumn());
		populationColumn.setOnEditCommit(event ->
		{
			event.getTableView()
					.getItems()
					.get(event.getTablePosition()
							.getRow())
					.setPopulationCBA(event.getNewValue());

			checkAllAnalytesAreAssignedAPopulation();
		});
		// Before the editor opens, its choices are filled with the populations of the sample that
		// owns this row's analyte, so only that sample's clusters can be picked.
		populationColumn.setCellFactory(column -> new ComboBoxTableCell()
		{
			@Override
			public void startEdit()
			{
				TableRow<AnalyteCBA> currentRow = getTableRow();
				AnalyteCBA analyteCBA = currentRow.getItem();
				SampleCBA sampleCBA = analyteCBA.getSampleCBA();
				ObservableList<PopulationCBA> populations = sampleCBA.getPopulations();
				this.getItems()
						.setAll(populations);
				super.startEdit();
			}
		});


		TableColumn<AnalyteCBA, String> clusterCountColumn = new TableColumn<>("Count");
		clusterCountColumn.setPrefWidth(75);
		clusterCountColumn.setStyle("-fx-alignment: CENTER;");
		clusterCountColumn.setCellValueFactory(cellData ->
		{
			AnalyteCBA analyteCBA = cellData.getValue();
			if (analyteCBA == null)
				return new SimpleStringProperty("NA");

			PopulationCBA populationCBA = analyteCBA.getPopulationCBA();
			if (populationCBA == null)
				return new SimpleStringProperty("NA");

			PopNode popNode = populationCBA.getPopNode();
			if (popNode == null)
				return new SimpleStringProperty("NA");

			return new SimpleStringProperty(popNode.getCount() + "");
		});

		TableColumn<AnalyteCBA, String> medianColumn = new TableColumn<>("MFI");
		medianColumn.setPrefWidth(150);
		medianColumn.setStyle("-fx-alignment: CENTER;");
		medianColumn.setCellValueFactory(cellData ->
		{
			AnalyteCBA analyteCBA = cellData.getValue();
			if (analyteCBA == null)
				return new SimpleStringProperty("NA");

			StatisticNode analyteCBAReporterMedian = analyteCBA.getReporterMedian();
			if (analyteCBAReporterMedian == null)
				return new SimpleStringProperty("NA");

			// The reporter median is rounded to two decimals before being shown.
			double reporterMedian = MathUtilities.roundTwoDecimal(analyteCBAReporterMedian.getValue());

			return new SimpleStringProperty(reporterMedian + "");
		});


		// ID Column (centered)
		TableColumn<AnalyteCBA, String> idColumn = new TableColumn<>("ID");
		idColumn.setPrefWidth(100);
		idColumn.setStyle("-fx-alignment: CENTER;");
		idColumn.setCellValueFactory(cellData -> cellData.getValue()
				.getIdProperty());
		idColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		// After an ID is edited, clusters are re-applied across samples by cluster index. The
		// edited row's own gate is unchanged until the next clustering run re-pairs analytes by
		// ID.
		idColumn.setOnEditCommit(event ->
		{
			event.getTableView()
					.getItems()
					.get(event.getTablePosition()
							.getRow())
					.setId(event.getNewValue());

			applyClusterPopNodeToAllSamples();
		});
		idColumn.setEditable(true);

		AnalytesTable.setEditable(true);

		AnalytesTable.getColumns()
				.addAll(samplesTableNameColumn, idColumn, populationColumn, clusterCountColumn, medianColumn);

		AnalytesTable.getSelectionModel()
				.setSelectionMode(SelectionMode.MULTIPLE);

		// The table is sorted by ID by default, which is the same order convertPopulations uses to
		// pair analytes with clusters.
		AnalytesTable.getSortOrder()
				.addAll(idColumn);

		TableViewUtilities.setAutoFitColumnContent(AnalytesTable);
		TableViewUtilities.setDisableReorderColumns(AnalytesTable);

	}

	@Override
	public void propertyChangeImpl(PropertyChangeEvent evt)
	{
		switch (evt.getPropertyName())
		{
			// A value outside the MIN/MAX smoothing range is rejected by setting the Context back
			// to the old value. A value inside the range is shown in the field and starts a new
			// clustering run. Any exception, such as a cast failing on the event value, is
			// swallowed, and the view is not refreshed.
			case "smoothingFactorChange":
			{
				// update the smoothing number field
				try
				{
					double newSmoothingFactor = (double) evt.getNewValue();
					if (newSmoothingFactor > ClusteringConstants.MAX_SMOOTHING_FACTOR || newSmoothingFactor < ClusteringConstants.MIN_SMOOTHING_FACTOR)
					{
						double oldSmoothingFactor = (double) evt.getOldValue();
						context.setSmoothingFactor(oldSmoothingFactor);
					}
					else
					{
						// The step buttons' disable state is bound to the 2D flag in initialize, so
						// the limits are kept by the range check above, not by disabling them.
						SmoothingNumberField.setText(newSmoothingFactor + "");
						runAnalyteClustering();
					}
					refreshSelectedSampleComponents();
				}
				catch (Exception e)
				{
				}
				break;
			}
			// The increase button is enabled only below MAX_CLUSTER_COUNT and the decrease button
			// only above MIN_CLUSTER_COUNT. A count change updates the field and the view, but it
			// does not rerun clustering here.
			case "clusterCountChange":
			{
				// update the cluster count field
				try
				{
					int newClusterCount = (int) evt.getNewValue();

					if (newClusterCount < ClusteringConstants.MAX_CLUSTER_COUNT)
					{
						IncreaseClustersButton.setDisable(false);
					}
					else
					{
						IncreaseClustersButton.setDisable(true);
					}

					if (newClusterCount > ClusteringConstants.MIN_CLUSTER_COUNT)
					{
						DecreaseClustersButton.setDisable(false);
					}
					else
					{
						DecreaseClustersButton.setDisable(true);
					}

					ClustersNumberField.setText(newClusterCount + "");
					refreshSelectedSampleComponents();
				}
				catch (Exception e)
				{
				}
				break;
			}
			case "clusteringXParameterChange":
			case "clusteringYParameterChange":
			case "reporterParameterChange":
			{
				runAnalyteClustering();
				break;
			}
			// A new kit updates the kit button label, then reapplies the 1D/2D control states,
			// which also reruns clustering.
			case "regressionsChange":
			{
				KitNameButton.setText(context.getKitCBA()
						.getName());
				handleIs2DClusteringSideEffects();
				break;
			}
		}
	}

	/**
	 * In 1D mode, the Y axis, cluster count field and count buttons are disabled and their titles
	 * greyed. In 2D mode they are enabled with black titles. Clustering is then rerun, because the
	 * mode changes which algorithm is used.
	 */
	private void handleIs2DClusteringSideEffects()
	{
		boolean is2DClustering = context.getIs2DClustering();
		YAxisComboBox.setDisable(!is2DClustering);
		ClustersNumberField.setDisable(!is2DClustering);
		IncreaseClustersButton.setDisable(!is2DClustering);
		DecreaseClustersButton.setDisable(!is2DClustering);

		// if the is2DClustering is false change the color of the text
		// change the color according to the boolean passed in, if it is true the color should move to black
		if (is2DClustering == false)
		{
			ClusteringParameterYTitle.setStyle("-fx-fill: #9e9e9e;");
			ClustersNumberFieldTitle.setStyle("-fx-fill: #9e9e9e;");
		}
		else
		{
			ClusteringParameterYTitle.setStyle("-fx-fill: black;");
			ClustersNumberFieldTitle.setStyle("-fx-fill: black;");
		}
		runAnalyteClustering();
	}

	private void setInitialClusterCountValue()
	{
		int clusterCount = context.getClusterCount();
		ClustersNumberField.setText(clusterCount + "");
	}

	private void setInitialSmoothingFactorValue()
	{
		double smoothingFactor = context.getSmoothingFactor();
		SmoothingNumberField.setText(smoothingFactor + "");
	}

	@FXML
	void handleChangeSelectedSample(ActionEvent event)
	{

	}

	@FXML
	void handleCreateCustomKit(ActionEvent event)
	{

	}

	@FXML
	void handleReporterParameterChange(ActionEvent event)
	{

	}

	@FXML
	void handleXAxisParameterChange(ActionEvent event)
	{

	}

	@FXML
	void handleYAxisParameterChange(ActionEvent event)
	{

	}

	/**
	 * Reopens the kit-selection modal. The kit name is refreshed when the Context reports
	 * "regressionsChange".
	 */
	@FXML
	void handleSelectKIt(ActionEvent event)
	{
		context.setCurrentModal(ApplicationController.ModalType.SELECT_CBA_KIT);
	}

	/**
	 * The count buttons only change the Context, and the field and button limits follow from the
	 * "clusterCountChange" event.
	 */
	@FXML
	void handleIncreaseClusters(ActionEvent event)
	{
		int currentClusterCount = context.getClusterCount();
		context.setClusterCount(currentClusterCount + 1);
	}

	@FXML
	void handleDecreaseClusters(ActionEvent event)
	{
		int currentClusterCount = context.getClusterCount();
		context.setClusterCount(currentClusterCount - 1);
	}

	/**
	 * The sum is rounded to two decimals through DecimalFormat before it is stored, e.g.
	 * 0.30000000000000004 formats as ".30" and parses back as 0.3. Locale.ROOT keeps the decimal
	 * separator a dot, so Double.parseDouble can read the formatted text.
	 */
	@FXML
	void handleIncreaseSmoothing(ActionEvent event)
	{
		double currentSmoothingFactor = context.getSmoothingFactor();
		double newSmoothingFactor = (currentSmoothingFactor + ClusteringConstants.DEFAULT_SMOOTHING_FACTOR_STEP);

		DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		double newSmoothingFactorFormatted = Double.parseDouble(df.format(newSmoothingFactor));
		context.setSmoothingFactor(newSmoothingFactorFormatted);
	}

	@FXML
	void handleDecreaseSmoothing(ActionEvent event)
	{
		double currentSmoothingFactor = context.getSmoothingFactor();
		double newSmoothingFactor = (currentSmoothingFactor - ClusteringConstants.DEFAULT_SMOOTHING_FACTOR_STEP);
		DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		double newSmoothingFactorFormatted = Double.parseDouble(df.format(newSmoothingFactor));
		context.setSmoothingFactor(newSmoothingFactorFormatted);
	}

	@FXML
	void handleToggleTwoDimensionalClustering(ActionEvent event)
	{

	}

	@FXML
	void handleToggleTwoDimensionalGating(ActionEvent event)
	{
		handleIs2DClusteringSideEffects();
	}

	/**
	 * Queues the cluster renaming and switches to the concentrations panel. The renaming runs
	 * later on other threads, so the panel switch happens before it finishes.
	 */
	@FXML
	void handleClusteringNextStepButtonClick(ActionEvent event)
	{
		renameClustersToOwningSamplesID();
		context.setCurrentPanel(ApplicationController.PanelType.CONCENTRATIONS);
	}

	/**
	 * Open the graph of the beads population for the selected sample using the clustering parameters
	 */
	private void openClustersPopNode()
	{
		SampleCBA selectedSampleCBA = SamplesComboBox.getSelectionModel()
				.getSelectedItem();
		// if there isn't a sample selected, return
		if (selectedSampleCBA == null)
		{
			return;
		}

		// select the beads node
		PopNode beadsPopNode = selectedSampleCBA.getBeadsPopNode();
		// if the beads pop node hasn't been set, return
		if (beadsPopNode == null)
			return;

		PopNode parentPopNode = beadsPopNode;
		if (parentPopNode == null)
			return;

		// get the clustering parameters
		GParameter primaryParameter = context.getClusteringXParameter();
		GParameter secondaryParameter = context.getClusteringYParameter();
		// Both X and Y must be set even in 1D mode, where only X is plotted.
		boolean is2DClustering = context.getIs2DClustering();
		// if one of the parameters hasn't been selected, return
		if (primaryParameter == null || secondaryParameter == null)
			return;

		// create the graph spec
		GraphSpec graphSpec;
		// 2D mode opens a pseudocolor plot of X against Y on the beads node, and 1D mode opens a
		// histogram of X.
		if (is2DClustering)
		{
			graphSpec = PopulationUtilities.getPseudocolorGraphSpec(beadsPopNode, primaryParameter, secondaryParameter);
		}
		else
		{
			graphSpec = PopulationUtilities.getUnivariateHistogramGraphSpec(beadsPopNode, primaryParameter);
		}

		// if the graphSpec is valid, open the node
		if (graphSpec != null)
		{
			parentPopNode.openOriginalGraph(graphSpec, null, true);
		}
	}

	@FXML
	void onClustersImageViewClick(MouseEvent event)
	{
		openClustersPopNode();
	}


	/**
	 * Moves to the next sample and wraps from the last to the first, e.g. with 3 samples index 2
	 * goes to 0. handlePreviousButton wraps the other way, from 0 to the last index.
	 */
	@FXML
	void handleNextSample(ActionEvent event)
	{
		int selectedIndex = SamplesComboBox.getSelectionModel()
				.getSelectedIndex();
		int maxIndex = SamplesComboBox.getItems()
				.size() - 1;

		if (selectedIndex != maxIndex)
		{
			SamplesComboBox.getSelectionModel()
					.select(selectedIndex + 1);
		}
		else
		{
			SamplesComboBox.getSelectionModel()
					.select(0);
		}
	}

	@FXML
	void handlePreviousButton(ActionEvent event)
	{
		int selectedIndex = SamplesComboBox.getSelectionModel()
				.getSelectedIndex();
		int maxIndex = SamplesComboBox.getItems()
				.size() - 1;

		if (selectedIndex != 0)
		{
			SamplesComboBox.getSelectionModel()
					.select(selectedIndex - 1);
		}
		else
		{
			SamplesComboBox.getSelectionModel()
					.select(maxIndex);
		}
	}

	@FXML
	void handleRunClustering(ActionEvent event)
	{
		runAnalyteClustering();
	}

	/**
	 * Cancels the running job, if there is one, before the base class disposes. Samples already
	 * being clustered still finish.
	 */
	@Override
	public void dispose()
	{
		synchronized (calculationThread)
		{
			UpdateClustering last = calculationThread.get();
			if (last != null)
				last.setCancelled(true);
		}

		super.dispose();
	}

	private void runAnalyteClustering()
	{
		// Clustering must start from the FX thread, so a call from any other thread is re-posted
		// there and returns.
		if (!Platform.isFxApplicationThread())
		{
			Platform.runLater(() -> runAnalyteClustering());
			return;
		}

		if (adjusting)
		{
			return;
		}

		refreshSelectedSampleComponents();


		// Flags the current job as cancelled, then waits on the monitor up to 2 seconds per pass
		// until the job's finally block clears the slot. Because wait releases the lock, the
		// worker can take it in order to clear the slot and call notifyAll.
		synchronized (calculationThread)
		{
			for (UpdateClustering last = null; (last = calculationThread.get()) != null; )
			{
				try
				{
					last.setCancelled(true);
					System.out.println("waiting to previous thread to finish ...");
					calculationThread.wait(2000L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			Workspace workspace = CBA.getWorkspace();
			// Lets the workspace finish pending updates before old nodes are removed, and again
			// afterwards, so the new job starts on a settled node tree.
			waitForSynch(workspace);

			ObservableList<SampleCBA> sampleCBAList = context.getSampleCBAList();

			sampleCBAList.forEach((sampleCBA) ->
			{
				PopNode beadsNode = sampleCBA.getBeadsPopNode();
				if (beadsNode == null)
					return;

				NodeList children = beadsNode.getChildren();
				// Every child of each beads node is removed and the analytes' node references are
				// cleared, so stale clusters are gone before new ones are made.
				for (AppNode child : children)
				{
					beadsNode.removeAnalysisNode(child, false);
				}
				beadsNode.setDirtyWithAllDependents();
				sampleCBA.getAnalytes()
						.forEach(a -> a.clearNodes());
			});

			waitForSynch(workspace);

			// The new job is stored in the slot before its thread starts, so a later call can
			// always find and cancel it.
			calculationThread.set(new UpdateClustering(context));
			new Thread(calculationThread.get(), "Updating clustering")
					.start();
		}
	}

	/**
	 * For each sample, a separate thread renames every analyte's cluster PopNode to that analyte's
	 * name, skipping analytes without a population or node. Each thread then posts a workspace
	 * repaint back to the FX thread.
	 */
	private void renameClustersToOwningSamplesID()
	{
		final Context context = this.context;

		Platform.runLater(() ->
		{
			ObservableList<SampleCBA> sampleCBAList = context.getSampleCBAList();

			for (SampleCBA sampleCBA : sampleCBAList)
			{// Create a task to rename the cluster populations of this sample
				Task<Void> task = new Task<Void>()
				{
					@Override
					protected Void call()
					{
						// Iterate through the analytes for the current sample
						ObservableList<AnalyteCBA> analytes = sampleCBA.getAnalytes();

						for (AnalyteCBA analyteCBA : analytes)
						{
							PopulationCBA populationCBA = analyteCBA.getPopulationCBA();
							if (populationCBA == null)
								continue;

							PopNode clusterPopNode = populationCBA.getPopNode();
							if (clusterPopNode == null)
								continue;

							clusterPopNode.rename(analyteCBA.getName());
						}
						Platform.runLater(() -> CBA.getWorkspace()
								.paintAfterDeferredUpdate());
						return null;
					}
				};
				// Run the task in a new thread
				new Thread(task).start();
			}
		});
	}


	/**
	 * Background job that reclusters every sample. The FX thread sets cancelled and this job reads
	 * it from the parallel stream's worker threads.
	 */
	private class UpdateClustering implements Runnable
	{
		private Context context;
		private boolean cancelled;

		public UpdateClustering(Context context)
		{
			this.context = context;
		}

		public void setCancelled(boolean cancelled)
		{
			this.cancelled = cancelled;
		}

		@Override
		public void run()
		{
			Workspace workspace = CBA.getWorkspace();

			try
			{
				final ObservableList<SampleCBA> sampleCBAList = context.getSampleCBAList();

				GParameter primaryParameter = context.getClusteringXParameter();
				// Without an X parameter there is nothing to cluster. The finally block still
				// clears the slot, so a waiting caller is released.
				if (primaryParameter == null)
					return;

				System.out.println("RUNNING NEW CLUSTERING");

				// Samples are clustered in parallel, and each sample's populations are replaced
				// with the result of its own run.
				sampleCBAList.parallelStream()
						.forEach((sampleCBA) ->
						{
							// Cancellation is checked once per sample before it starts; a sample
							// already being clustered runs to completion. A sample without a
							// beads node has nothing to cluster.
							if (cancelled || sampleCBA.getBeadsPopNode() == null)
								return;

							ObservableList<PopulationCBA> newClusterPopNodes = runClustering(sampleCBA);
							sampleCBA.setPopulations(newClusterPopNodes);
						});
			}
			finally
			{
				// The slot is cleared here, off the FX thread, because runAnalyteClustering may be
				// holding that thread inside calculationThread.wait; the refresh is posted after.
				synchronized (calculationThread)
				{
					// The slot is cleared only if it still holds this job, so a finishing job
					// cannot wipe out a newer one.
					if (calculationThread.get() == this)
					{
						calculationThread.set(null);
						calculationThread.notifyAll();
					}
				}
				// Once the workspace has processed the new nodes, the table and image are
				// refreshed on the FX thread.
				Platform.runLater(() ->
				{
					waitForSynch(workspace);

					refreshSelectedSampleComponents();
				});
			}
		}

		/**
		 * 2D mode uses contour clustering on X and Y with the cluster count and smoothing factor.
		 * 1D mode uses peak finding on X alone, so count and smoothing have no effect there.
		 */
		private ObservableList<PopulationCBA> runClustering(SampleCBA sampleCBA)
		{
			GParameter primaryParameter = context.getClusteringXParameter();
			double smoothing = context.getSmoothingFactor();
			int clusterCount = context.getClusterCount();
			boolean is2DClustering = context.getIs2DClustering();

			PopNode beadsPopNode = sampleCBA.getBeadsPopNode();
			System.out.println("RUNNING CLUSTERING on " + sampleCBA.getName());

			ObservableList<PopNode> popNodes;
			if (is2DClustering)
			{
				GParameter secondaryParameter = context.getClusteringYParameter();
				popNodes = FensaZaContourClustering
						.runClustering(beadsPopNode, primaryParameter, secondaryParameter, clusterCount, smoothing);
			}
			else
			{
				popNodes = FensaZaPeakFinderClustering.runClustering(beadsPopNode, primaryParameter);
			}

			return convertPopulations(sampleCBA, popNodes);
		}

		/**
		 * Wraps each cluster node in a PopulationCBA and attaches median statistics for X, and for
		 * Y in 2D mode. It orders the clusters, then pairs the i-th cluster with the i-th analyte
		 * in ID order. For example, 3 clusters and 4 analytes with IDs A–D give A→0, B→1, C→2, and
		 * D gets no population. Clusters beyond the analyte count stay unassigned.
		 */
		private ObservableList<PopulationCBA> convertPopulations(SampleCBA sampleCBA,
																 ObservableList<PopNode> popNodes)
		{
			ArrayList<PopulationCBA> populations = new ArrayList<>();
			final ObservableList<PopulationCBA> sortedPopulations = FXCollections.observableArrayList();

			boolean is2DClustering = context.getIs2DClustering();

			for (PopNode popNode : popNodes)
			{
				PopulationCBA populationCBA = new PopulationCBA(popNode, sampleCBA);

				{
					GParameter primaryParameter = context.getClusteringXParameter();
					StatisticNode primaryParameterMedian =
							StatisticsUtils.createStatistic(popNode, primaryParameter, StatKey.Median);
					StatisticsUtils.addStatisticNode(popNode, primaryParameterMedian);
					populationCBA.setPrimaryParameterStatistic(primaryParameterMedian);
				}

				if (is2DClustering)
				{
					GParameter secondaryParameter = context.getClusteringYParameter();
					StatisticNode secondaryParameterMedian =
							StatisticsUtils.createStatistic(popNode, secondaryParameter, StatKey.Median);
					StatisticsUtils.addStatisticNode(popNode, secondaryParameterMedian);
					populationCBA.setSecondaryParameterStatistic(secondaryParameterMedian);
				}

				populations.add(populationCBA);
			}

			// In 2D mode PointConnector decides the cluster order. If it throws, the trace is
			// printed and the list stays empty, so no analyte gets a population. 1D clusters keep
			// the order the peak finder returned.
			if (is2DClustering)
			{
				try
				{
					PointConnector pointConnector = new PointConnector(populations);
					ArrayList<PopulationCBA> sortedByDistance = pointConnector.getSortedPopulations();

					sortedPopulations.addAll(sortedByDistance);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				sortedPopulations.addAll(populations);
			}

			// Get the sorted list of analytes
			List<AnalyteCBA> sortedAnalytes = sampleCBA.getAnalytes()
					.stream()
					.sorted(Comparator.comparing(AnalyteCBA::getId))
					.collect(Collectors.toList());

			GParameter reporterParameter = context.getReporterParameter();

			// Match the populations to the sorted analytes and set them
			for (int i = 0; i < sortedAnalytes.size(); i++)
			{
				AnalyteCBA analyteCBA = sortedAnalytes.get(i);
				if (analyteCBA != null && i < sortedPopulations.size())
				{
					PopulationCBA populationCBA = sortedPopulations.get(i);
					populationCBA.setAnalyteCBA(analyteCBA);
					analyteCBA.setPopulationCBA(populationCBA);
					// The cluster index recorded here is the key applyClusterPopNodeToAllSamples
					// uses to match clusters across samples.
					populationCBA.setClusterIndex(i);

					PopNode clusterPopNode = analyteCBA.getPopulationCBA()
							.getPopNode();
					if (clusterPopNode != null)
					{
						// The reporter median is created for the analyte's MFI column but is not
						// added to the node the way the X/Y medians are.
						StatisticNode medianStatisticNode = StatisticsUtils.createStatistic(clusterPopNode,
								reporterParameter, StatKey.Median);
						if (medianStatisticNode != null)
						{
							analyteCBA.setReporterMedian(medianStatisticNode);
						}
					}
				}
			}
			return sortedPopulations;
		}
	}

	/**
	 * Triggers a traversal update and a deferred workspace update, then polls every 200 ms until
	 * no sample has dirty nodes. On the FX thread this blocks the UI until the workspace has
	 * settled.
	 */
	private static void waitForSynch(Workspace workspace)
	{
		if (workspace == null)
			return;

		// !!!synchronization
		CBA.getParentNode()
				.updateTraversal();
		workspace.doDeferredUpdate();


		for (; getDirtyNodes(workspace) > 0; )
			try
			{
				Thread.currentThread();
				Thread.sleep(200L);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
	}

	/**
	 * Sums, across all samples that have a sample node, the dirty nodes each one collects, passing
	 * Integer.MAX_VALUE as the second argument. Samples without a sample node add nothing.
	 */
	private static int getDirtyNodes(Workspace workspace)
	{
		int size = 0;

		for (Sample sample : workspace.getSampleMgr()
				.getSamples())
		{
			if (sample.getSampleNode() == null)
				continue;
			List<AppNode> tmpNodes = new ArrayList<AppNode>();
			sample.getSampleNode()
					.collectDirtyNodes(tmpNodes, Integer.MAX_VALUE);
			size += tmpNodes.size();
		}

		return size;
	}

}
