/*
 * Drives the kit selection modal. On initialize it builds a kit table from readBDCBAKits, lets the
 * search field filter the table, and preselects either the first kit or the one named like the
 * context's current kit. Picking a row fills both analyte lists with separate lists of clones, and
 * the user can add or remove custom entries. Confirming copies the analytes of the active tab onto
 * every sample, groups the copies into regressions by name, and stores the regressions, the
 * cluster count and the kit in the context. The kitCBA field is shared by the selection listener,
 * analyte adding, the custom toggle and confirmation.
 */
package com.fensaza.plugins.cba.javafx.modals.selectCBAKit;

import com.fensaza.plugins.cba.classes.AnalyteCBA;
import com.fensaza.plugins.cba.classes.KitCBA;
import com.fensaza.plugins.cba.classes.RegressionCBA;
import com.fensaza.plugins.cba.classes.SampleCBA;
import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.javafx.application.ApplicationController;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixToggleButton;
import com.fensaza.plugins.cba.javafx.panels.beads.AbstractContextController;
import com.fensaza.plugins.cba.javafx.utilities.TableViewUtilities;
import com.fensaza.plugins.cba.utilities.CBAUtilities;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

/**
 * Reads and writes shared state through the context passed to the constructor; setting the current
 * modal type to NONE closes the modal.
 */
public class SelectCBAKitModalController extends AbstractContextController {

    /**
     * Kit most recently selected in the table, the kit taken from the context, or a custom kit
     * created when an analyte is added with none selected.
     */
    KitCBA kitCBA;

    /**
     * Stays null when readBDCBAKits returns null, and in that case the search listener does
     * nothing.
     */
    private FilteredList<KitCBA> filteredKits;
    ////////////////////////////////////////////////////////////////////
    // SelectCBAKitModal.fxml Elements
    ////////////////////////////////////////////////////////////////////

    @FXML
    private JFXTextField SelectedKitNameText;

    @FXML
    private JFXTextField SearchKitTextField;

    @FXML
    private TableView<KitCBA> KitsTable;

    @FXML
    private JFXListView<AnalyteCBA> CustomAnalytesList;

    @FXML
    private JFXTextField NewAnalyteNameTextField;

    @FXML
    private JFXTextField NewAnalyteIDTextField;

    @FXML
    private JFoenixButton AddNewAnalyteButton;

    @FXML
    private JFoenixButton RemoveSelectedAnalytesButton;

    @FXML
    private JFXListView<AnalyteCBA> KitAnalytesList;

    @FXML
    private JFoenixButton CancelSelectionButton;

    @FXML
    private JFoenixButton SelectKitButton;

    @FXML
    private JFoenixToggleButton KitCBAIsCustomButton;

    @FXML
    private Tab KitsTab;

    /**
     * Handler for the remove button; it removes the same entries as the list's Remove menu item
     * and also refreshes both lists.
     */
    @FXML
    void handleRemoveSelectedAnalytes(ActionEvent event) {

        removeSelectedAnalytes();

    }

    /**
     * Writes the toggle's state onto the current kit, if there is one.
     */
    @FXML
    void handleSetKitCBAIsCustom(ActionEvent event) {

        toggleKitIsCustom();

    }

    // Constructor
    public SelectCBAKitModalController(Context context) {
        super(context);

    }

    /**
     * Removes every selected entry from the custom list; multiple selection for that list is
     * enabled in addSelectedAnalytesContextMenu.
     */
    private void removeSelectedAnalytes() {

        ObservableList<AnalyteCBA> analytes = CustomAnalytesList.getSelectionModel().getSelectedItems();
        if (analytes == null) {
            return;
        }

        // removeAll drops every item that is equal to any selected one, so equal duplicates are
        // removed together.
        CustomAnalytesList.getItems().removeAll(analytes);

        KitAnalytesList.refresh();
        CustomAnalytesList.refresh();
    }

    /**
     * The selection listener is added before any items are set, so the selectFirst call below
     * already fires it and fills both analyte lists with the first kit's analytes.
     */
    public void initialize(URL location, ResourceBundle resources) {

        createCBAKitTable();
        addSelectedKitCBAListeners();
        addSearchKitFieldListener();
        addNewAnalyteTextFieldListeners();
        addSelectedAnalytesContextMenu();

        ObservableList<KitCBA> kits = CBAUtilities.readBDCBAKits();

        if (kits != null) {
            filteredKits = new FilteredList<>(kits);
            KitsTable.setItems(filteredKits);
            KitsTable.getSelectionModel().selectFirst();
        }

        TableViewUtilities.setDisableReorderColumns(KitsTable);

        SelectKitButton.disableProperty().bind(CustomAnalytesList.itemsProperty().isEqualTo(FXCollections.observableArrayList()));

        SelectKitButton.disableProperty().bind(KitAnalytesList.itemsProperty().isEqualTo(FXCollections.observableArrayList()));

        AddNewAnalyteButton.disableProperty().bind(NewAnalyteNameTextField.textProperty().isEmpty());

        // Remove stays disabled until at least one custom analyte is selected.
        RemoveSelectedAnalytesButton.disableProperty().bind(CustomAnalytesList.getSelectionModel().selectedItemProperty().isNull());

        // Local variable hides the field; the field takes the context kit when no table kit
        // matches it.
        KitCBA kitCBA = context.getKitCBA();

        // When the context already holds a kit, its name and its own analytes list (not a copy)
        // are shown. Selecting a matching row replaces those items only if the selection actually
        // changes, because the listener runs only on a change.
        if (kitCBA != null) {
            String kitCBAName = kitCBA.getName();

            SelectedKitNameText.setText(kitCBAName);

            ObservableList<AnalyteCBA> analyes = kitCBA.getAnalytes();

            CustomAnalytesList.setItems(analyes);

            // Looks the kit up by name, ignoring case: a context kit named "th1/th2 kit" selects a
            // row named "Th1/Th2 Kit". With no kit list there is nothing to match.
            KitCBA filteredKitCBA = kits == null ? null : kits.stream()
                    .filter(kit -> kit.getName().equalsIgnoreCase(kitCBAName))
                    .findFirst()
                    .orElse(null);

            if (filteredKitCBA != null) {
                KitsTable.getSelectionModel().select(filteredKitCBA);
            } else {
                // No table kit matches, so the field takes the context kit, which replaces the
                // first table kit that the listener stored during selectFirst.
                this.kitCBA = kitCBA;
            }

        }

    }

    /**
     * Builds the columns in code; setAll at the end replaces any columns declared in the FXML.
     */
    private void createCBAKitTable() {

        KitsTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        TableColumn<KitCBA, String> nameColumn = new TableColumn<>("Name");
        nameColumn.setPrefWidth(300);
        nameColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        nameColumn.setCellValueFactory(cellData -> cellData.getValue().getNameProperty());

        TableColumn<KitCBA, String> modelColumn = new TableColumn<>("Model");
        modelColumn.setPrefWidth(150);
        modelColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        modelColumn.setCellValueFactory(cellData -> cellData.getValue().getModelProperty());

        TableColumn<KitCBA, String> typeColumn = new TableColumn<>("Type");
        typeColumn.setPrefWidth(50);
        typeColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        typeColumn.setCellValueFactory(cellData -> cellData.getValue().getTypeProperty());

        TableColumn<KitCBA, String> descriptionColumn = new TableColumn<>("Description");
        descriptionColumn.setPrefWidth(150);
        descriptionColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        descriptionColumn.setCellValueFactory(cellData -> cellData.getValue().getDescriptionProperty());

        TableColumn<KitCBA, Number> analytesColumn = new TableColumn<>("Analytes #");
        analytesColumn.setPrefWidth(50);
        analytesColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        // Reads the count when the cell value is requested and wraps it in a new property, so it
        // shows the size of the analytes list at that moment.
        analytesColumn.setCellValueFactory(cellData -> {
            return new SimpleIntegerProperty(cellData.getValue().getAnalytes().size());
        });

        KitsTable.getColumns().setAll(nameColumn, modelColumn, typeColumn, descriptionColumn, analytesColumn);

    }

    /**
     * Each newly selected kit becomes kitCBA and supplies the analytes for both lists.
     */
    private void addSelectedKitCBAListeners() {

        KitsTable.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {

                    KitCBA selectedKitCBA = newValue;

                    // newValue is null when the selection is cleared; in that case both lists keep
                    // their previous contents.
                    if (selectedKitCBA != null) {
                        String kitCBAName = selectedKitCBA.getName();

                        // A kit with no name leaves the name that was shown before in place.
                        if (kitCBAName != null)
                            SelectedKitNameText.setText(kitCBAName);

                        kitCBA = selectedKitCBA;

                        // Two separate lists are built, so adding or removing entries in the
                        // custom list leaves both the kit tab's list and the kit's own analytes
                        // list unchanged.
                        KitAnalytesList.setItems(selectedKitCBA.getAnalytes().
                                stream().
                                map(AnalyteCBA::clone).
                                collect(Collectors.toCollection(FXCollections::observableArrayList)));

                        KitAnalytesList.refresh();

                        CustomAnalytesList.setItems(selectedKitCBA.getAnalytes()
                                .stream()
                                .map(AnalyteCBA::clone)
                                .collect(Collectors.toCollection(FXCollections::observableArrayList))

                        );

                        CustomAnalytesList.refresh();
                    }
                }
        );

    }

    /**
     * Typing a search filters the kits shown in the table.
     */
    private void addSearchKitFieldListener() {

        // Replaces the predicate on every change with one that captures the new text. An empty
        // query matches every kit that has at least one non-null field, because any string
        // contains the empty string.
        SearchKitTextField.textProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if (filteredKits != null)
                        filteredKits.setPredicate(kitCBA -> {

                    String name = kitCBA.getName();
                    String description = kitCBA.getDescription();
                    String model = kitCBA.getModel();
                    String type = kitCBA.getType();

                    // Matches in both directions: field contains the query or the query contains
                    // the field; a null field does not match.
                    boolean containsName = matchesSearch(name, newValue);
                    boolean containsDescription = matchesSearch(description, newValue);
                    boolean containsModel = matchesSearch(model, newValue);
                    boolean containsType = matchesSearch(type, newValue);

                    return containsName || containsDescription || containsModel || containsType;
                }

        );
                }
        );
    }

    /**
     * Matching is case-sensitive. For example, the query "IL-6" matches the name "IL-6 Kit"
     * because the name contains it, and the query "Th1 panel v2" matches the type "Th1" because
     * the query contains it. An empty field matches any query.
     */
    private static boolean matchesSearch(String field, String query) {
        return field != null && (field.contains(query) || query.contains(field));
    }

    /**
     * Closes the modal without changing samples, regressions or the kit.
     */
    @FXML
    void handleCancelSelection(ActionEvent event) {
        context.setCurrentModal(ApplicationController.ModalType.NONE);
    }

    @FXML
    void handleSelectKit(ActionEvent event) {

        handleSelectKitCBA();

    }

    /**
     * Rebuilds the analytes of every sample and all regressions from the chosen list. For example,
     * 3 samples and analytes A and B give 6 clones, with each sample holding its own A and B, and
     * 2 regressions that each hold 3 clones; the cluster count becomes 2.
     */
    private void handleSelectKitCBA() {

        ObservableList<SampleCBA> samples = context.getSampleCBAList();

        // Starts from an empty list, so the regressions set on the context replace any earlier
        // ones rather than adding to them.
        ObservableList<RegressionCBA> regressions = FXCollections.observableArrayList();

        // When the kits tab is selected its analyte list is used; any other tab uses the custom
        // list.
        ObservableList<AnalyteCBA> selectedAnalytes = KitsTab.isSelected() ?
                KitAnalytesList.getItems() :
                CustomAnalytesList.getItems();

        for (SampleCBA sampleCBA: samples) {

            ObservableList<AnalyteCBA> newAnalytes = FXCollections.observableArrayList();

            for (AnalyteCBA analyteCBA: selectedAnalytes) {

                // Each sample gets its own clone, linked to that sample through setSampleCBA.
                AnalyteCBA clonedAnalyteCBA = analyteCBA.clone();
                clonedAnalyteCBA.setSampleCBA(sampleCBA, context);

                newAnalytes.add(clonedAnalyteCBA);

                String analyteName = analyteCBA.getName();

                // Groups regressions by name, ignoring case, so "IL-6" and "il-6" end up in one
                // regression named after whichever came first.
                RegressionCBA foundRegressionCBA = regressions.stream()
                        .filter((RegressionCBA regressionCBA) -> regressionCBA.getName().equalsIgnoreCase(analyteName))
                        .findAny()
                        .orElse(null);

                if (foundRegressionCBA != null) {
                    foundRegressionCBA.addAnalyte(clonedAnalyteCBA);
                } else {
                    RegressionCBA regressionCBA = new RegressionCBA(analyteName);
                    regressionCBA.addAnalyte(clonedAnalyteCBA);
                    regressions.add(regressionCBA);
                }

            }

            // Replaces the sample's previous analytes entirely.
            sampleCBA.setAnalytes(newAnalytes);

        }

        context.setRegressions(regressions);
        // One cluster for each chosen analyte.
        context.setClusterCount(selectedAnalytes.size());

        // kitCBA is null only if no kit was ever selected and no analyte was added. The name from
        // the text field is written onto the kit object itself, which for a table kit is the same
        // instance the table shows.
        if (kitCBA != null) {
            kitCBA.setName(SelectedKitNameText.getText());

            context.setKitCBA(kitCBA);
        }

        context.setCurrentModal(ApplicationController.ModalType.NONE);

    }

    /**
     * Pressing Enter in the name field adds the analyte, just as the add button does.
     */
    private void addNewAnalyteTextFieldListeners() {

        AddNewAnalyteButton.disableProperty().bind(NewAnalyteNameTextField.textProperty().isEmpty());

        NewAnalyteNameTextField.setOnKeyPressed((keyEvent) -> {
            if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                addNewAnalyte();
            }

        });

    }

    /**
     * The Remove menu item removes the selected entries as the remove button does, but it does not
     * refresh the lists.
     */
    private void addSelectedAnalytesContextMenu() {

        ContextMenu contextMenu = new ContextMenu();
        MenuItem removeMenuItem = new MenuItem("Remove");
        removeMenuItem.setOnAction(event -> {
            ObservableList<AnalyteCBA> analyteCBAS = CustomAnalytesList.getSelectionModel().getSelectedItems();
            if (analyteCBAS != null) {
                CustomAnalytesList.getItems().removeAll(analyteCBAS);
            }
        });

        contextMenu.getItems().addAll(removeMenuItem);

        CustomAnalytesList.setContextMenu(contextMenu);
        // Multiple selection lets both remove paths delete several analytes at once.
        CustomAnalytesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);


    }

    /**
     * Adds a custom analyte unless the name is empty or already present, ignoring case. A
     * duplicate name leaves the typed text in place, and the ID field may be empty.
     */
    private void addNewAnalyte() {

        if (NewAnalyteNameTextField.getText().isEmpty()) {
            return;
        }

        ObservableList<AnalyteCBA> selectedAnalytes = CustomAnalytesList.getItems();

        String analyteName = NewAnalyteNameTextField.getText();

        // Check that the analyte name does not already exist
        AnalyteCBA foundAnalyteCBA = selectedAnalytes.stream()
                .filter((AnalyteCBA analyteCBA) -> analyteCBA.getName().equalsIgnoreCase(analyteName))
                .findAny()
                .orElse(null);

        if (foundAnalyteCBA == null) {

            String id = NewAnalyteIDTextField.getText();
            String catalogNumber = "Custom";
            String analyteFlag = "false";

            // If there is no kit yet, a custom kit is created and kept in kitCBA, so later
            // analytes share it and confirmation stores it in the context.
            if (kitCBA == null) {
                kitCBA = getCustomKitCBA();
            }

            AnalyteCBA analyteCBA = new AnalyteCBA(kitCBA, id, catalogNumber, analyteName, analyteFlag, true);

            selectedAnalytes.add(analyteCBA);

            // Clearing the name disables the add button again through its binding.
            NewAnalyteNameTextField.clear();
        }


    }

    private void toggleKitIsCustom() {

        if (kitCBA != null)
            kitCBA.setIsCustom(KitCBAIsCustomButton.isSelected());

    }

    /**
     * Takes the name from the selected-kit text field when the kit is created; confirmation writes
     * the field's text onto the kit again in any case.
     */
    private KitCBA getCustomKitCBA() {
        String kitName = SelectedKitNameText.getText();
        String type = "Custom";
        String model = "Mixed";
        String description = "Custom Kit";

        return new KitCBA(kitName, type, model, description, true);
    }

    /**
     * Handler for the add button; pressing Enter in the name field calls the same method.
     */
    @FXML
    void handleAddNewAnalyte(ActionEvent event) {
        addNewAnalyte();
    }
}
