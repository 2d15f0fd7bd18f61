/*
 * Builds the JavaFX options form for a gate search. A grid at the top holds spinners for the
 * maximum gate count, the F-measure beta and the downsampling limit. Below them sit three radio
 * buttons for the initialization and a boundary-optimization checkbox. Underneath, a split pane
 * puts a multi-select parameter list beside a tree table of populations. Everything is assembled
 * once in the constructor, and the caller reads the choices back through the getters.
 */
package com.fensaza.plugins.hyperfinder.gui.options;

import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;
import com.treestar.fensaza.core.nodes.PopNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * Provides a view for prompting for the parameters and options for the appropriate prediction/classification algorithm
 */
public class OptionsViewFX extends VBox {

    private ListView lstParameterNames;

    private final Spinner spinDownsample;
    private final Spinner spinNumGates;
    private final Spinner spinBeta;
    /**
     * Set by the radio button handlers, so it matches the last button clicked, or POLYTOPE if none
     * has been clicked since construction.
     */
    private OptionsModel.Initialization init;
    private final TreeTableView<PopNode> populationCBTree;
    private final CheckBox chkGBO;

    /**
     * Maps the selected tree items back to their PopNodes. The tree table keeps JavaFX's default
     * single selection mode unless a caller changes it through getPopulationCBTree, so the list
     * normally holds at most one population, or none if nothing is selected.
     */
    public List<PopNode> getSelectedPopulations() {
        return populationCBTree.
                getSelectionModel().
                getSelectedItems().
                stream().
                map(n -> n.getValue()).
                collect(Collectors.toList());
    }

	public CheckBox getChkGBO() {
		return chkGBO;
	}

	public OptionsModel.Initialization getInitialization() {
        return init;
    }
    public Spinner getSpinBeta() {
        return spinBeta;
    }
    public ListView<String> getLstParameterNames() {
        return lstParameterNames;
    }
    public Spinner getSpinNumGates() {
        return spinNumGates;
    }

    public Spinner getSpinDownsample() {
        return spinDownsample;
    }
    public TreeTableView<PopNode> getPopulationCBTree() {
        return populationCBTree;
    }

    /**
     * selectedParams only sets the initial list selection, and names missing from
     * availableParameters are ignored. rootNode must be non-null because its name and children are
     * read while the tree is built.
     */
    public OptionsViewFX(int maxSubsampleLimit, List<String> availableParameters, PopNode rootNode, List<String> selectedParams) {
        super();
        init = OptionsModel.Initialization.POLYGON;
		lstParameterNames = new ListView(FXCollections.observableList(availableParameters));
		lstParameterNames.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Preselects each index whose name equals some entry of selectedParams. For example,
		// available [FSC, SSC, CD3] with selected [CD3, X] selects only index 2. A name repeated
		// in the available list is selected at every position.
		IntStream.range(0, availableParameters.size()).filter(i-> selectedParams.stream().anyMatch(s->s.equals(availableParameters.get(i)))).forEachOrdered(i-> lstParameterNames.getSelectionModel().select(i));
		HyperfinderConfig.getInstance();
		// The gate count ranges from 1 to 128 in steps of 1 and starts at the configured default.
		// Beta ranges from 0.01 to 100 in steps of 0.01 and starts at 1.0.
		spinNumGates= new Spinner(1, 128, HyperfinderConfig.getInstance().DEFAULT_NUM_GATES, 1);
		spinBeta = new Spinner(0.01,100.0, 1.0,0.01);

		GridPane top = new GridPane();
		this.getChildren().add(top);
		// row and col are stepped up and down so each label lands directly above its spinner.
		// Gates go in column 0, beta in column 1 and downsampling in column 2, with labels in row
		// 0 and spinners in row 1.
		int row=0, col=0;
		Label label;
		label = new Label("Max number of gates:");
		top.add(label, col, row++);
		top.add(spinNumGates, col++,row--);
		label = new Label("F-measure beta:");
		top.add(label,col,row++);
		top.add(spinBeta, col++, row--);

		// Starts at maxSubsampleLimit, the top of its range, and steps by 10 down to 100.
		spinDownsample = new Spinner(100, maxSubsampleLimit, maxSubsampleLimit,10);
		top.add(new Label("Downsampling limit"), col, row++);
		top.add(spinDownsample,col,row);

		// Returns to column 0, row 2 for the algorithm section. The heading goes at row 2,
		// Polytope at (0,3) with the checkbox beside it at (1,3), Convex polygons at row 4 and
		// Hyper-rectangle at row 5.
		col-=2;
		row++;
		top.add(new Label("Gate finding algorithm:"), col, row++);

		RadioButton rbPolytope = new RadioButton("Polytope");
		RadioButton rbConvex = new RadioButton("Convex polygons");
		RadioButton rbHyperrect = new RadioButton("Hyper-rectangle");

		top.add(rbPolytope,col++,row);
		chkGBO = new CheckBox("Gate Boundary Optimization");
		top.add(chkGBO,col--,row++);
		top.add(rbConvex,col,row++);
		top.add(rbHyperrect,col,row++);

		// The buttons share no ToggleGroup, so each handler clears the other two by hand. Choosing
		// Polytope unchecks boundary optimization, while the other two check it; the user can
		// still toggle the checkbox afterwards.
		rbPolytope.setOnAction(e-> {init=OptionsModel.Initialization.POLYTOPE; rbConvex.setSelected(false); rbHyperrect.setSelected(false); chkGBO.setSelected(false);});
		rbConvex.setOnAction(e->{init=OptionsModel.Initialization.POLYGON; rbPolytope.setSelected(false); rbHyperrect.setSelected(false); chkGBO.setSelected(true);});
		rbHyperrect.setOnAction(e->{init = OptionsModel.Initialization.HYPERBOX; rbPolytope.setSelected(false); rbConvex.setSelected(false); chkGBO.setSelected(true);});

		// setSelected does not fire onAction, so this line only marks the button. init is assigned
		// on the next line, and the checkbox keeps its default unchecked state, which is what the
		// Polytope handler would produce.
		rbPolytope.setSelected(true);
		init = OptionsModel.Initialization.POLYTOPE;
        // Runs after every grid child exists, so labels, spinners, buttons and the checkbox all
        // get the 5-pixel margin.
        for (Node n : top.getChildren())
        {
            GridPane.setMargin(n, new Insets(5,5,5,5));
        }

		VBox bottomL = new VBox();
		bottomL.getChildren().add(new Label("Select parameters:"));
        ScrollPane sp1 = new ScrollPane(lstParameterNames); sp1.setFitToHeight(true); sp1.setFitToWidth(true);
        bottomL.getChildren().add(sp1);

        // build tree of populations, level by level
        TreeItem<PopNode> root = new TreeItem<>(rootNode);
        root.setExpanded(true);

        // Breadth-first walk: currLevel holds the items whose children are being added, and
        // nextLevel collects those new children. The loop stops once a level produces no children.
        // Every item is created expanded so the whole hierarchy is visible.
        List<TreeItem<PopNode>> currLevel = new ArrayList<>();
        List<TreeItem<PopNode>> nextLevel = new ArrayList<>();

        nextLevel.add(root);
		System.out.println("Building pop tree");
        do
        {
            currLevel.clear();
            currLevel.addAll(nextLevel);
            nextLevel.clear();
            for(TreeItem<PopNode> pn: currLevel)
            {
            	System.out.println("Parent: " + pn.getValue().getName());
            	System.out.println("Children: ");

				// Each direct child population becomes a child TreeItem of pn and is picked up by
				// nextLevel for the next pass.
				pn.getValue().getChildren().collectPopNodes().stream().forEach(n -> {
            		System.out.println("\t" + n.getName());
					TreeItem<PopNode> item= new TreeItem<>(n);
        			item.setExpanded(true);
        			pn.getChildren().add(item);
                });
                nextLevel.addAll(pn.getChildren());
            }
        }
        while(!nextLevel.isEmpty());
        populationCBTree = new TreeTableView<>();

        populationCBTree.setRoot(root);
        TreeTableColumn ttc = new TreeTableColumn("Population name");
        // Each cell wraps the PopNode's current name in a new property, so the column shows a
        // snapshot and does not follow later renames.
        ttc.setCellValueFactory(new Callback<TreeTableColumn.CellDataFeatures, ObservableValue>() {
			@Override
			public ObservableValue call(TreeTableColumn.CellDataFeatures cellDataFeatures) {
					return new SimpleStringProperty(((PopNode)cellDataFeatures.getValue().getValue()).getName());
				}
		});
		populationCBTree.getColumns().add(ttc);

		// The Size column shows getCount and is held between 75 and 150 pixels wide. The
		// constrained resize policy then fits the columns to the table width, leaving the rest of
		// the width to the name column.
		ttc = new TreeTableColumn("Size");
		ttc.setCellValueFactory(new Callback<TreeTableColumn.CellDataFeatures, ObservableValue>() {
			@Override
			public ObservableValue call(TreeTableColumn.CellDataFeatures cellDataFeatures) {
					return new SimpleIntegerProperty(((PopNode)cellDataFeatures.getValue().getValue()).getCount());
				}
		});
		ttc.setMaxWidth(150);
		ttc.setPrefWidth(100);
		ttc.setMinWidth(75);
		populationCBTree.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);

		populationCBTree.getColumns().add(ttc);

		VBox bottomR = new VBox();
        ScrollPane sp2 = new ScrollPane(populationCBTree); sp2.setFitToHeight(true); sp2.setFitToWidth(true);

		bottomR.getChildren().add(new Label("Select target population:"));
		bottomR.getChildren().add(sp2);

        // Both halves grow horizontally and both scroll panes grow vertically, so the list and the
        // tree fill the space the split pane gets from the outer VBox.
        HBox.setHgrow(bottomL, Priority.ALWAYS);
        HBox.setHgrow(bottomR, Priority.ALWAYS);
        VBox.setVgrow(sp1, Priority.ALWAYS);
        VBox.setVgrow(sp2, Priority.ALWAYS);

		SplitPane bottom = new SplitPane();
        VBox.setVgrow(bottom, Priority.ALWAYS);
		bottom.setOrientation(Orientation.HORIZONTAL);
		bottom.getItems().addAll(bottomL, bottomR);
		// The divider starts at 30% of the width, giving the parameter list the narrower left
		// side.
		bottom.setDividerPositions(.3);

		getChildren().add(bottom);
    }

}
