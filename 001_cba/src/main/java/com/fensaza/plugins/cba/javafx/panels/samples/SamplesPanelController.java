/*
 * Drives a two-list JavaFX panel that splits the current group's samples into plain samples and
 * standards, based on each SampleCBA's isStandard flag. Initialization first wires up list
 * behaviour, then builds the shared context list and attaches property listeners to its entries,
 * and finally flags samples whose names suggest controls. Buttons and double-clicks only change
 * the flag; the property listener does the actual removal and insertion on the FX thread. The Next
 * button opens the beads panel only when more than two standards exist and no sample lacks one of
 * the first sample's parameters.
 */
package com.fensaza.plugins.cba.javafx.panels.samples;

import com.fensaza.plugins.cba.classes.CBA;
import com.fensaza.plugins.cba.classes.SampleCBA;
import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.javafx.application.ApplicationController;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.cba.javafx.panels.beads.AbstractContextController;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXListCell;
import com.jfoenix.controls.JFXListView;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Group;
import com.treestar.fensaza.core.ParameterList;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.SampleList;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.util.Callback;

/**
 * Abstract, so a subclass supplies the concrete controller; the context inherited from
 * AbstractContextController holds the SampleCBA list shared with the panel's handlers.
 */
public abstract class SamplesPanelController extends AbstractContextController {

    @FXML
    private AnchorPane SamplesAnchorPane;

    @FXML
    private JFoenixButton SamplesSortAscending;

    @FXML
    private JFoenixButton SamplesSortDescending;

    @FXML
    private JFoenixButton AddSampleButton;

    @FXML
    private JFoenixButton AddAllSamplesButton;

    @FXML
    private JFoenixButton RemoveStandardButton;

    @FXML
    private JFoenixButton RemoveAllStandardsButton;

    @FXML
    private JFoenixButton StandardsSortAscending;

    @FXML
    private JFoenixButton StandardsSortDescending;

    @FXML
    private JFoenixButton SamplesNextStepButton;

    @FXML
    private JFXListView<SampleCBA> StandardsList;

    @FXML
    private JFXListView<SampleCBA> SamplesList;

    /**
     * Set when any sample lacks one of the first sample's parameters; nothing in this class clears
     * it, so once set it keeps the Next button disabled for this controller's lifetime.
     */
    private boolean samplesMissingParameter;

    public SamplesPanelController(Context context) {
        super(context);
    }

    /**
     * Initializes the samples panel by adding listeners, populating the sample lists and
     * marking samples with control names as standards.
     *
     * @param url            the url
     * @param resourceBundle the resource bundle
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The order matters. The standards-list listener must exist before the lists are filled,
        // so the first fill already applies the Next-button rule. The property listeners added in
        // initializeSampleCBAList must exist before control-name matching flips isStandard,
        // otherwise those samples would not be moved to the standards list.
        addListViewListeners();
        addSampleCBAListListeners();
        initializeSampleCBAList();
        findSamplesWithControlNames();
    }

    /**
     * Marks samples with control names in their name as standards.
     */
    private void findSamplesWithControlNames() {
        // Matching lowercases both sides, so "STD" matches "std" anywhere in a name; for example
        // "Ctrl_02" becomes "ctrl_02", which contains "ctrl", and is flagged. A name matching
        // several entries is just set true again.
        List<String> controlNames = new ArrayList<>();
        controlNames.add("ref");
        controlNames.add("control");
        controlNames.add("ctrl");
        controlNames.add("standard");
        controlNames.add("STD");

        for (SampleCBA sampleCBA : SamplesList.getItems()) {
            for (String name : controlNames) {
                if (sampleCBA.getName().toLowerCase().contains(name.toLowerCase())) {
                    // Only the flag is set here; the move between lists is left to the isStandard
                    // property listener, which queues it with Platform.runLater.
                    sampleCBA.setIsStandard(true);
                }
            }
        }
    }

    /**
     * Populates the sample lists (standards and samples) with the samples of the current group
     * from {@code CBA}.
     */
    private void initializeSampleCBAList() {
        // Entries already in the context list keep their isStandard flags. A group sample is
        // wrapped only when no entry has the same name ignoring case, so "Tube1" is skipped if
        // "TUBE1" is already present.
        ObservableList<SampleCBA> sampleCBAList = context.getSampleCBAList();
        Group group = CBA.getCurrentGroup();
        SampleList samples = group.getSampleList();
        for (Sample sample : samples) {
            List<SampleCBA> filteredList = sampleCBAList.stream()
                                                        .filter(sampleCBA -> sampleCBA.getName()
                                                                                      .equalsIgnoreCase(sample.getName()))
                                                        .collect(Collectors.toList());
            if (filteredList.isEmpty()) {
                SampleCBA sampleCBA = new SampleCBA(sample);
                sampleCBAList.add(sampleCBA);
            }
        }

        for (SampleCBA sampleCBA : sampleCBAList) {
            // Every entry, old or new, gets a listener, so any later setIsStandard call can move
            // it between the two lists.
            sampleCBA.addPropertyChangeListener(propertyChangeEvent -> handleIsStandardPropertyChange(propertyChangeEvent));
        }

        List<SampleCBA> selectedSampleCBAList = sampleCBAList.stream()
                                                             .filter(sampleCBA -> !sampleCBA.getIsStandard())
                                                             .collect(Collectors.toList());

        // Each entry lands in exactly one list, chosen by its current flag; setAll replaces
        // whatever the lists held before.
        SamplesList.getItems().setAll(selectedSampleCBAList);

        List<SampleCBA> selectedStandardSamplesCBAList = sampleCBAList.stream()
                                                                      .filter(sampleCBA -> sampleCBA.getIsStandard())
                                                                      .collect(Collectors.toList());
        StandardsList.getItems().setAll(selectedStandardSamplesCBAList);

        // Button states are refreshed directly here because the property listener only refreshes
        // them after a flag change.
        shouldRemoveAllStandardsButtonDisable();
        shouldAddAllSamplesButtonDisable();
        checkSamplesMatchAllParameters();
    }

    /**
     * Checks that every sample has all parameters of the first sample; otherwise disables the
     * {@code SamplesNextStepButton} and shows a warning dialog.
     */
    private void checkSamplesMatchAllParameters() {
        // The names gathered from the first sample are later checked against every sample with
        // hasParameter, including the first sample itself.
        List<GParameter> parameters = new ArrayList<>();
        ObservableList<SampleCBA> sampleCBAList = context.getSampleCBAList();
        // An empty context list has nothing to compare, so the check ends here.
        // The first entry's parameters are the reference set for every other sample.
        if (sampleCBAList.isEmpty()) {
            return;
        }
        SampleCBA firstSampleCBA = sampleCBAList.get(0);
        Sample firstSample = firstSampleCBA.getSample();
        ParameterList firstSampleParameters = firstSample.getParameters(true);

        for (GParameter parameter : firstSampleParameters) {
            parameters.add(parameter); // this will have all the parameter names
        }

        for (SampleCBA sampleCBA : sampleCBAList) {
            Sample sample = sampleCBA.getSample();
            for (GParameter parameter : parameters) {
                if (!sample.hasParameter(parameter.getName())) {
                    // The flag keeps this button disabled when the standards-list listener
                    // reapplies the count rule.
                    samplesMissingParameter = true;
                    SamplesNextStepButton.setDisable(true);
                    // A new StackPane container and dialog are built for each missing sample and
                    // parameter pair, so two samples lacking the same parameter produce two
                    // separate warnings.
                    JFXDialogLayout content = new JFXDialogLayout();
                    content.setHeading(new Text("Warning"));
                    content.setBody(new Text("All Samples must contain all parameters to use CBA, " + parameter.getName() + " is missing."));
                    StackPane dialogContainer = new StackPane();
                    SamplesAnchorPane.getChildren().add(dialogContainer);
                    JFXDialog dialog = new JFXDialog();
                    dialog.setContent(content);
                    dialog.setDialogContainer(dialogContainer);
                    dialog.setOverlayClose(true);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Depending on the change to {@code isStandard} it will add/remove
     * {@code sampleCBA} to the corresponding list based on the new state of
     * {@code isStandard}.
     *
     * @param property the property that was changed
     */
    private void handleIsStandardPropertyChange(PropertyChangeEvent property) {
        // Events for any other property name are ignored.
        if (property.getPropertyName().equals("isStandard")) {
            SampleCBA sampleCBA = (SampleCBA) property.getSource();
            // The list edits are queued on the JavaFX application thread, so the lists change
            // after this handler returns, not during the setIsStandard call.
            Platform.runLater(() -> {
                ObservableList<SampleCBA> sampleItems = SamplesList.getItems();
                ObservableList<SampleCBA> standardItems = StandardsList.getItems();

                // The contains checks make repeated events harmless: a sample already in the right
                // list is neither duplicated nor removed twice. A moved sample is appended to the
                // end of its new list, regardless of any earlier sort.
                if (sampleCBA.getIsStandard()) {
                    if (sampleItems.contains(sampleCBA)) {
                        sampleItems.remove(sampleCBA);
                    }
                    if (!standardItems.contains(sampleCBA)) {
                        standardItems.add(sampleCBA);
                    }
                } else {
                    if (!sampleItems.contains(sampleCBA)) {
                        sampleItems.add(sampleCBA);
                    }
                    if (standardItems.contains(sampleCBA)) {
                        standardItems.remove(sampleCBA);
                    }
                }

                // Both button states follow list emptiness; for example, moving the last sample to
                // standards disables Add All and enables Remove All.
                shouldRemoveAllStandardsButtonDisable();
                shouldAddAllSamplesButtonDisable();
            });
        }
    }

    /**
     * Depending on whether or not the samples list is empty also
     * enables/disables the {@code AddAllSamplesButton}
     */
    private void shouldAddAllSamplesButtonDisable() {
        if (SamplesList.getItems().isEmpty()) {
            AddAllSamplesButton.setDisable(true);
        } else {
            AddAllSamplesButton.setDisable(false);
        }
    }

    /**
     * Depending on whether or not the standards list is empty also
     * enables/disables the {@code RemoveAllStandardsButton}
     */
    private void shouldRemoveAllStandardsButtonDisable() {
        if (StandardsList.getItems().isEmpty()) {
            RemoveAllStandardsButton.setDisable(true);
        } else {
            RemoveAllStandardsButton.setDisable(false);
        }
    }

    /**
     * Depending on how many samples are in the standards list it will enable/disable the {@code SamplesNextStepButton}
     */
    private void addSampleCBAListListeners() {
        // Any change to the standards list, including a sort, re-evaluates the Next button from
        // the list's current size.
        StandardsList.getItems()
                     .addListener((ListChangeListener) c -> shouldSamplesNextStepButtonDisable(StandardsList.getItems()
                                                                                                            .size()));
    }


    /**
     * Sets up selection modes, cell factories and selection listeners for the sample lists, and adds
     * MouseClicked listeners by which the {@code SampleCBA} state will be changed
     */
    private void addListViewListeners() {
        // Multiple selection lets the Add and Remove buttons act on several samples at once.
        SamplesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        StandardsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        StandardsList.setCellFactory(new Callback<ListView<SampleCBA>, ListCell<SampleCBA>>() {
            @Override
            public ListCell<SampleCBA> call(ListView<SampleCBA> param) {
                return new JFXListCell<SampleCBA>() {
                    @Override
                    public void updateItem(SampleCBA item, boolean empty) {
                        super.updateItem(item, empty);
                        // Text is set only for a real item, so each non-empty row shows the
                        // sample's name.
                        if (item != null && !empty) {
                            setText(item.getName());
                        }
                    }
                };
            }
        });

        SamplesList.setCellFactory(new Callback<ListView<SampleCBA>, ListCell<SampleCBA>>() {
            @Override
            public ListCell<SampleCBA> call(ListView<SampleCBA> param) {
                return new JFXListCell<SampleCBA>() {
                    @Override
                    public void updateItem(SampleCBA item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            setText(item.getName());
                        }
                    }
                };
            }
        });

        // selectedItemProperty only serves as the trigger; the count comes from the whole
        // selection, so selecting three items enables Remove and clearing the selection disables
        // it again.
        StandardsList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<SampleCBA> selectedStandards = StandardsList.getSelectionModel().getSelectedItems();
            if (selectedStandards != null) {
                shouldRemoveStandardButtonDisable(selectedStandards.size());
            }
        });

        SamplesList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<SampleCBA> selectedSamples = SamplesList.getSelectionModel().getSelectedItems();
            if (selectedSamples != null) {
                shouldAddSampleButtonDisable(selectedSamples.size());
            }
        });

        // A double-click relies on its first click having selected the row; with no selection the
        // getter returns null and nothing changes.
        SamplesList.setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                SampleCBA doubleClickedSampleCBA = SamplesList.getSelectionModel().getSelectedItem();
                if (doubleClickedSampleCBA != null) {
                    doubleClickedSampleCBA.setIsStandard(true);
                }
            }
        });

        // The reverse of the samples double-click: the clicked standard's flag is cleared, and the
        // listener moves it back to SamplesList.
        StandardsList.setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                SampleCBA doubleClickedSampleCBA = StandardsList.getSelectionModel().getSelectedItem();
                if (doubleClickedSampleCBA != null) {
                    doubleClickedSampleCBA.setIsStandard(false);
                }
            }
        });
    }

    /**
     * Enables/disables the {@code SamplesNextStepButton}
     *
     * @param standardsCount how many samples are currently in my standards list
     */
    private void shouldSamplesNextStepButtonDisable(int standardsCount) {
        // More than two means at least three standards: with 2 the button stays disabled, and with
        // 3 it is enabled unless a parameter is missing.
        if (standardsCount > 2 && !samplesMissingParameter) {
            SamplesNextStepButton.setDisable(false);
        } else {
            SamplesNextStepButton.setDisable(true);
        }
    }

    /***
     * Enables/disables the {@code RemoveStandardButton}
     *
     * @param itemsSelected how many sampleCBA in my standards list are currently selected.
     */
    private void shouldRemoveStandardButtonDisable(int itemsSelected) {
        // Called from the standards selection listener with the current selection size; zero
        // selected disables Remove.
        if (itemsSelected > 0) {
            RemoveStandardButton.setDisable(false);
        } else {
            RemoveStandardButton.setDisable(true);
        }
    }

    /***
     * Enables/disables the {@code AddSampleButton}
     *
     * @param itemsSelected how many sampleCBA in my samples list are currently selected.
     */
    private void shouldAddSampleButtonDisable(int itemsSelected) {
        if (itemsSelected > 0) {
            AddSampleButton.setDisable(false);
        } else {
            AddSampleButton.setDisable(true);
        }
    }

    @FXML
    void handleAddAllSamples(ActionEvent event) {
        // Flips every entry in the context list, not only those shown in SamplesList. Entries that
        // are already standards are set true again, and the contains checks keep the lists free of
        // duplicates.
        ObservableList<SampleCBA> sampleCBAList = context.getSampleCBAList();
        sampleCBAList.forEach(sampleCBA -> sampleCBA.setIsStandard(true));
    }

    @FXML
    void handleAddSelectedSample(ActionEvent event) {
        // Acts on the live selection; each flag change only queues its list move, so the selection
        // is not altered while this loop runs.
        ObservableList<SampleCBA> selectedSampleCBAList = SamplesList.getSelectionModel().getSelectedItems();
        selectedSampleCBAList.forEach(sampleCBA -> sampleCBA.setIsStandard(true));
    }

    @FXML
    void handleRemoveAllStandards(ActionEvent event) {
        // Mirror of handleAddAllSamples: every context entry is flagged back to a plain sample.
        ObservableList<SampleCBA> sampleCBAList = context.getSampleCBAList();
        sampleCBAList.forEach(sampleCBA -> sampleCBA.setIsStandard(false));
    }

    @FXML
    void handleRemoveSelectedStandard(ActionEvent event) {
        ObservableList<SampleCBA> selectedSampleCBAList = StandardsList.getSelectionModel().getSelectedItems();
        selectedSampleCBAList.forEach(sampleCBA -> sampleCBA.setIsStandard(false));
    }

    @FXML
    void handleSortStandardsAscending(ActionEvent event) {
        // compareTo is case-sensitive, so in ascending order "Zeta" sorts before "alpha" because
        // uppercase letters have lower code points.
        StandardsList.getItems().sort((a, b) -> a.getName().compareTo(b.getName()));
    }

    @FXML
    void handleSortStandardsDescending(ActionEvent event) {
        // Reversed operands give descending order; the sort also fires the standards-list
        // listener, which recomputes the Next button from the unchanged count.
        StandardsList.getItems().sort((a, b) -> b.getName().compareTo(a.getName()));
    }

    @FXML
    void handleSortSamplesAscending(ActionEvent event) {
        // Only the displayed order changes; samples moved here later are appended after the sorted
        // ones.
        SamplesList.getItems().sort((a, b) -> a.getName().compareTo(b.getName()));
    }

    @FXML
    void handleSortSamplesDescending(ActionEvent event) {
        SamplesList.getItems().sort((a, b) -> b.getName().compareTo(a.getName()));
    }

    @FXML
    void handleSamplesNextStepButtonClick(ActionEvent event) {
        // Reachable only while the button is enabled, meaning at least three standards and no
        // missing parameter; the panel switch goes through the shared context.
        context.setCurrentPanel(ApplicationController.PanelType.BEADS);
    }
}
