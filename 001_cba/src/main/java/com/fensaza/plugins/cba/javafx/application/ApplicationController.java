/*
 * Runs the main window's navigation between analysis panels and its modal dialogs, all sharing one
 * context object. A navigation button handler only stores the chosen panel in the context; the
 * currentPanelChange event that arrives in propertyChangeImpl then loads that panel's FXML with a
 * new controller into CurrentPanelPane and highlights its button. Modals take the same event
 * route: SELECT_CBA_KIT builds a JFoenix dialog layered on the root anchor pane, and any other
 * modal type removes the root children whose id matches the previous modal's name. One panel
 * controller and one modal controller are held at a time, and each is disposed of when replaced or
 * unloaded.
 */
package com.fensaza.plugins.cba.javafx.application;

import com.fensaza.plugins.cba.classes.CBA;
import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.cba.javafx.modals.selectCBAKit.SelectCBAKitModalController;
import com.fensaza.plugins.cba.javafx.panels.analytes.AnalytesPanelController;
import com.fensaza.plugins.cba.javafx.panels.beads.AbstractContextController;
import com.fensaza.plugins.cba.javafx.panels.beads.BeadsPanelController;
import com.fensaza.plugins.cba.javafx.panels.clustering.ClusteringPanelController;
import com.fensaza.plugins.cba.javafx.panels.concentrations.ConcentrationsPanelController;
import com.fensaza.plugins.cba.javafx.panels.curvefit.CurveFitPanelController;
import com.fensaza.plugins.cba.javafx.panels.samples.SamplesPanelController;
import com.fensaza.plugins.cba.javafx.panels.settings.SettingsPanelController;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

/**
 * Abstract, so it is instantiated through a subclass, as the panel and modal controllers below
 * are; the context given to the constructor is passed on to every controller this class creates.
 */
public abstract class ApplicationController extends AbstractContextController {
	// FXML objects
	@FXML
    private AnchorPane ApplicationAnchorPane;
    /**
     * Shows the current panel's title, which setSelectedButton takes from PanelType.toString(),
     * for example "CURVE FIT".
     */
    @FXML
    private JFoenixButton CurrentPanelTitleButton;
    /**
     * After setMainPanelFXML it holds exactly one child, the root of the current panel, because
     * that method clears the pane before adding.
     */
    @FXML
    private Pane CurrentPanelPane;
    @FXML
    private JFoenixButton SamplesPanelButton;
    /**
     * Its text is set once in initialize; no handler for it appears here.
     */
    @FXML
    private JFoenixButton VersionButton;
    @FXML
    private JFoenixButton BeadsPanelButton;
    @FXML
    private JFoenixButton ClusteringPanelButton;
    @FXML
    private JFoenixButton AnalytesPanelButton;
    @FXML
    private JFoenixButton ConcentrationsPanelButton;
    @FXML
    private JFoenixButton CurveFitPanelButton;
    @FXML
    private JFoenixButton SettingsPanelButton;
    
    // Controllers
    private AbstractContextController mainController;
    /**
     * Controller of the open modal dialog, or null when none is shown; like mainController above
     * it, it is disposed of whenever a new one replaces it, and unloadCurrentModal also sets it
     * back to null.
     */
    private AbstractContextController modalController;
    
    // ENUMS
    public enum PanelType {
    	/**
    	 * The toString value serves as both the title text and the node id of the panel root;
    	 * SAMPLES and CURVE_FIT override it, and the rest use the constant name.
    	 */
    	SAMPLES { @Override public String toString() { return "SAMPLES AND STANDARDS"; }}, BEADS, CLUSTERING, 
    	CONCENTRATIONS, CURVE_FIT { @Override public String toString() { return "CURVE FIT"; }}, ANALYTES, SETTINGS
    }
    
    /**
     * Only SELECT_CBA_KIT opens a dialog; loadModal treats every other value, NONE included, as a
     * request to close the previous modal. The constant name becomes the dialog's node id and,
     * with underscores turned to spaces, its heading.
     */
    public enum ModalType {
    	SELECT_CBA_KIT, WARNING, SAVE, NOTIFICATION, OPEN, NONE;
    }
    
    // CONSTRUCTOR
    public ApplicationController(Context context) {super(context);}
    
    // Methods
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	// The first panel is loaded directly rather than through context.setCurrentPanel, so no
    	// currentPanelChange event is needed at start-up. FXMLLoader calls initialize after
    	// injecting the @FXML fields, which this call and the version text rely on.
    	loadSamplesPanel();
    	String versionName = CBA.getVersionName();
    	VersionButton.setText(versionName);
    }
    
    @Override
    public void propertyChangeImpl(PropertyChangeEvent evt) {
    	// Events with any other property name are ignored; the casts assume the event's values are
    	// ModalType or PanelType constants.
    	switch(evt.getPropertyName()) {
			case "currentModalChange":
				// The old value is passed along because closing a modal needs the previous modal's
				// name to find its nodes.
				loadModal((ModalType) evt.getNewValue(), (ModalType) evt.getOldValue());
				break;
			case "currentPanelChange":
				loadCurrentPanel((PanelType) evt.getNewValue());
			    break;
    	}
    }
    
    private void loadModal(ModalType modalType, ModalType previousModalType) {
    	switch(modalType) {    
		    case SELECT_CBA_KIT:
				loadSelectCBAKitModal();
		        break;
		    default:
		    	// For example, a change from SELECT_CBA_KIT to NONE removes the root children
		    	// whose id is "SELECT_CBA_KIT".
		    	unloadCurrentModal(previousModalType);
		}
    }
    
    private void loadSelectCBAKitModal() {
    	ModalType modalType = ModalType.SELECT_CBA_KIT;
    	// The anonymous subclass only forwards initialize to super; FXMLLoader calls it once the
    	// modal's FXML fields are injected.
    	SelectCBAKitModalController controller  = new SelectCBAKitModalController(context) {
			public void initialize(URL url, ResourceBundle rb) {super.initialize(url, rb);}
    	};
    	
    	String fxmlPath = getModalFXMLPath(modalType);
    	setModalFXML(fxmlPath, controller, modalType.toString());
    }
    
    // CURRENT PANEL 
    private void setContextCurrentPanel(PanelType panelType) {
    	// Nothing is loaded here; loading happens in loadCurrentPanel when a currentPanelChange
    	// event reaches propertyChangeImpl. Any value not matched above maps to SETTINGS.
    	switch(panelType){
	        case SAMPLES:
	            context.setCurrentPanel(PanelType.SAMPLES);
	            break;
	        case BEADS:
	            context.setCurrentPanel(PanelType.BEADS);
	            break;
	        case CLUSTERING:
	            context.setCurrentPanel(PanelType.CLUSTERING);
	            break;
	        case CONCENTRATIONS:
	            context.setCurrentPanel(PanelType.CONCENTRATIONS);
	            break;
	        case CURVE_FIT:
	            context.setCurrentPanel(PanelType.CURVE_FIT);
	            break;
	        case ANALYTES:
	            context.setCurrentPanel(PanelType.ANALYTES);
	            break;
	        default:
	        	context.setCurrentPanel(PanelType.SETTINGS);
	    }
    }
    private void loadCurrentPanel(PanelType panelType) {	
    	// SETTINGS is reached through the default branch, so any value without its own case loads
    	// the settings panel.
    	switch(panelType){
	        case SAMPLES:
	            loadSamplesPanel();
	            break;
	        case BEADS:
	            loadBeadsPanel();
	            break;
	        case CLUSTERING:
	            loadClusteringPanel();
	            break;
	        case CONCENTRATIONS:
	            loadConcentrationsPanel();
	            break;
	        case CURVE_FIT:
	            loadCurveFitPanel();
	            break;
	        case ANALYTES:
	        	loadAnalytesPanel();
	            break;
	        default:
	        	loadSettingsPanel();
	    }
    }
   
    /**
     * Each handler is wired by name from the FXML, so renaming one means changing the onAction
     * attribute too.
     */
    @FXML
    void handleOpenSamplesPanel(ActionEvent event) {setContextCurrentPanel(PanelType.SAMPLES);}
    private void loadSamplesPanel() {
    	PanelType panelType = PanelType.SAMPLES;
    	// The button and title are updated before the FXML loads, so they change even if loading
    	// fails.
    	setSelectedButton(panelType);
    	
    	SamplesPanelController controller  = new SamplesPanelController(context) {
			public void initialize(URL url, ResourceBundle rb) {super.initialize(url, rb);}
    	};
    	
    	String fxmlPath = getPanelFXMLPath(panelType);
    	setMainPanelFXML(fxmlPath, controller, panelType.toString());
    }
    
    @FXML
    void handleOpenBeadsPanel(ActionEvent event) {setContextCurrentPanel(PanelType.BEADS);}
    public void loadBeadsPanel() {
    	PanelType panelType = PanelType.BEADS;
    	setSelectedButton(panelType);
    	
    	BeadsPanelController controller  = new BeadsPanelController(context) {
			public void initialize(URL url, ResourceBundle rb) {super.initialize(url, rb);}
    	};
    	
    	String fxmlPath = getPanelFXMLPath(panelType);
    	setMainPanelFXML(fxmlPath, controller, panelType.toString());
    }
    
    @FXML
    void handleOpenClusteringPanel(ActionEvent event) {setContextCurrentPanel(PanelType.CLUSTERING);}
    private void loadClusteringPanel() {
    	PanelType panelType = PanelType.CLUSTERING;
    	setSelectedButton(panelType);
    	
    	ClusteringPanelController controller  = new ClusteringPanelController(context) {
			public void initialize(URL url, ResourceBundle rb) {super.initialize(url, rb);}	
    	};
    	
    	String fxmlPath = getPanelFXMLPath(panelType);
    	setMainPanelFXML(fxmlPath, controller, panelType.toString());
    }

    @FXML
    void handleOpenAnalytesPanel(ActionEvent event) {setContextCurrentPanel(PanelType.ANALYTES);}
    private void loadAnalytesPanel() {
    	PanelType panelType = PanelType.ANALYTES;
    	setSelectedButton(panelType);
    	
    	AnalytesPanelController controller  = new AnalytesPanelController(context) {
			public void initialize(URL url, ResourceBundle rb) {super.initialize(url, rb);}	
    	};
    	
    	String fxmlPath = getPanelFXMLPath(panelType);
    	setMainPanelFXML(fxmlPath, controller, panelType.toString());
    }
    
    /**
     * The handler name must match the FXML onAction attribute exactly as spelled here.
     */
    @FXML
    void handleOpenConcetrationsPanel(ActionEvent event) {setContextCurrentPanel(PanelType.CONCENTRATIONS);}
    private void loadConcentrationsPanel() {
    	PanelType panelType = PanelType.CONCENTRATIONS;
    	setSelectedButton(panelType);
    
    	ConcentrationsPanelController controller  = new ConcentrationsPanelController(context) {
			public void initialize(URL url, ResourceBundle rb) {super.initialize(url, rb);}
    	};
    	
    	String fxmlPath = getPanelFXMLPath(panelType);
    	setMainPanelFXML(fxmlPath, controller, panelType.toString());
    }
    
    @FXML
    void handleOpenCurveFitPanel(ActionEvent event) {setContextCurrentPanel(PanelType.CURVE_FIT);}
    private void loadCurveFitPanel() {
    	PanelType panelType = PanelType.CURVE_FIT;
    	setSelectedButton(panelType);
    	
    	CurveFitPanelController controller  = new CurveFitPanelController(context) {
			public void initialize(URL url, ResourceBundle rb) {super.initialize(url, rb);}
		};
		
    	String fxmlPath = getPanelFXMLPath(panelType);		
    	setMainPanelFXML(fxmlPath, controller, panelType.toString());
    }
    
    @FXML
    void handleOpenSettingsPanel(ActionEvent event) {setContextCurrentPanel(PanelType.SETTINGS);}
    private void loadSettingsPanel() {
    	PanelType panelType = PanelType.SETTINGS;
    	setSelectedButton(panelType);
    	
    	SettingsPanelController controller  = new SettingsPanelController(context) {
			public void initialize(URL url, ResourceBundle rb) {super.initialize(url, rb);}
		};
		
    	String fxmlPath = getPanelFXMLPath(panelType);		
    	setMainPanelFXML(fxmlPath, controller, panelType.toString());
    }
    
    /**
     * loadModal only calls this for SELECT_CBA_KIT, so the empty-string branch is not reached from
     * there.
     */
    private String getModalFXMLPath(ModalType modalType) {
    	switch(modalType) {    
		    case SELECT_CBA_KIT:
				return "SelectCBAKitModal.fxml";
		    default:
		    	return "";
		}
    }
    
    /**
     * These are bare file names; getApplicationFXMLLoader resolves them against the plugin folder.
     * Any value not matched above, SETTINGS included, gets the settings file.
     */
    private String getPanelFXMLPath(PanelType panelType) {
    	switch(panelType){
	        case SAMPLES:
	            return "SamplesPanel.fxml";
	        case BEADS:
	        	return "BeadsPanel.fxml"; 
	        case CLUSTERING:
	        	return "ClusteringPanel.fxml";
	        case CONCENTRATIONS:
	        	return "ConcentrationsPanel.fxml";
	        case CURVE_FIT:
	        	return "CurveFitPanel.fxml";
	        case ANALYTES:
	        	return "AnalytesPanel.fxml";
	        default:
	        	return "SettingsPanel.fxml";
	    }
    }
    
    private void setModalFXML(String path, AbstractContextController controller, String id) {
    	FXMLLoader fxmlLoader = getApplicationFXMLLoader(path, controller);
    	// The modal FXML's root element must be a JFXDialogLayout or this cast throws.
    	JFXDialogLayout dialogContent = (JFXDialogLayout) fxmlLoader.getRoot();
    	StackPane stackPane = new StackPane();
    	// The id is what unloadCurrentModal later matches to remove this modal's container.
    	stackPane.setId(id);
		dialogContent.autosize();
		dialogContent.setPadding(new Insets(0, 40, 20, 40));
    	// Binding to the root pane's size makes the dialog's overlay cover the whole window as it
    	// resizes.
    	stackPane.prefWidthProperty().bind(ApplicationAnchorPane.widthProperty());
    	stackPane.prefHeightProperty().bind(ApplicationAnchorPane.heightProperty());
    	JFXDialog dialog = new JFXDialog(stackPane, dialogContent, JFXDialog.DialogTransition.NONE);
    	// The child count is taken before the add, so the container goes at the end of the list
    	// and is drawn above the panel content.
    	int dialogIndex = ApplicationAnchorPane.getChildren().size();
    	// Clicks on the overlay do not close the dialog; it closes only through a later modal
    	// change event.
    	dialog.setOverlayClose(false);
    	dialog.setPrefWidth(dialogContent.getPrefWidth());
    	dialog.setPrefHeight(dialogContent.getPrefHeight());
    	// For example the id "SELECT_CBA_KIT" gives the heading "SELECT CBA KIT".
    	Text header = new Text(id.replace("_", " "));
    	header.setStyle("-fx-font: 14pt Roboto;");
    	dialogContent.setHeading(header);
    	
    	// The previous modal controller is disposed of before the new one takes its place.
    	if (modalController != null) {modalController.dispose();}
    	modalController = controller;
    	
    	ApplicationAnchorPane.getChildren().add(dialogIndex, stackPane);
    	dialog.show();
    }
    
    private void unloadCurrentModal(ModalType modalType) {
    	String id = modalType.toString();
    	
    	// Keeps every child whose id matches the closing modal ignoring case; children with no id
    	// or with some other id survive. Panel roots live in
    	// CurrentPanelPane, not here, so they are not touched by this filter.
    	FilteredList<Node> nodes = ApplicationAnchorPane.getChildren().filtered(node -> {
    	    if (node != null && node.getId() != null) {
    	        return node.getId().equalsIgnoreCase(id);
    	    }
    	    return false;
    	});
    	
    	// Disposal and the null reset happen even when no matching nodes are found.
    	if (modalController != null) {modalController.dispose();}
    	modalController = null;
    	
    	ApplicationAnchorPane.getChildren().removeAll(nodes);
    }
    
    private void setMainPanelFXML(String path, AbstractContextController controller, String id) {
    	FXMLLoader fxmlLoader = getApplicationFXMLLoader(path, controller);
    	// The panel FXML's root element must be an AnchorPane or this cast throws.
    	AnchorPane childAnchorPane = (AnchorPane) fxmlLoader.getRoot();
    	childAnchorPane.setId(id);
    	
    	// Binding to CurrentPanelPane's size makes the panel fill that area and follow window
    	// resizes.
    	childAnchorPane.prefWidthProperty().bind(CurrentPanelPane.widthProperty());
    	childAnchorPane.prefHeightProperty().bind(CurrentPanelPane.heightProperty());
    	
    	// The outgoing panel's controller is disposed of before its root is removed from the
    	// scene.
    	if (mainController != null) {mainController.dispose();}
    	mainController = controller;
    	
    	// Clearing first keeps a single panel root in CurrentPanelPane; without it panels would
    	// stack on each other.
    	CurrentPanelPane.getChildren().clear();
    	CurrentPanelPane.getChildren().add(childAnchorPane);
    }
    
    private FXMLLoader getApplicationFXMLLoader(String path, Initializable controller) {
    	try {
    		// Builds a file URL from the plugin folder path and the FXML file name, so the FXML is
    		// read from disk and not from the classpath.
    		URL url = Paths.get(CBA.getPluginFolderPath(), path).toUri().toURL();
    		FXMLLoader fxmlLoader = new FXMLLoader();
	        
	        // Classes named in the FXML are resolved through this class's loader, the one that
	        // loaded the plugin's controls.
	        fxmlLoader.setClassLoader(ApplicationController.class.getClassLoader());
	        fxmlLoader.setLocation(url);
	        // Since the controller is set in code, the FXML must not also declare fx:controller,
	        // or FXMLLoader rejects the load.
	        fxmlLoader.setController(controller);
	        
	        // load builds the scene graph, injects the controller's @FXML fields and then calls
	        // its initialize.
	        fxmlLoader.load();
	        
	        return fxmlLoader;
		} catch (IOException e) {
			// On an IOException the stack trace is printed and null is returned in place of a
			// loader.
			e.printStackTrace();
			return null;
		}
    }
    
    private void setSelectedButton(PanelType panelType) {
    	// All seven navigation buttons are reset to transparent first, so only the chosen one
    	// keeps the highlight colour.
    	SamplesPanelButton.setStyle("-fx-background-color: transparent;");
    	BeadsPanelButton.setStyle("-fx-background-color: transparent;");
    	ClusteringPanelButton.setStyle("-fx-background-color: transparent;");
    	AnalytesPanelButton.setStyle("-fx-background-color: transparent;");
    	ConcentrationsPanelButton.setStyle("-fx-background-color: transparent;");
    	CurveFitPanelButton.setStyle("-fx-background-color: transparent;");
    	SettingsPanelButton.setStyle("-fx-background-color: transparent;");
    	
    	// Besides the highlight, the chosen button is enabled and its panel's toString value
    	// becomes the title; the default branch covers SETTINGS.
    	switch(panelType){
	        case SAMPLES:
	        	SamplesPanelButton.setDisable(false);
	        	SamplesPanelButton.setStyle("-fx-background-color: #315daf;");
	        	CurrentPanelTitleButton.setText(PanelType.SAMPLES.toString());
	            break;
	        case BEADS:
	        	BeadsPanelButton.setDisable(false);
	        	BeadsPanelButton.setStyle("-fx-background-color: #315daf;");
	        	CurrentPanelTitleButton.setText(PanelType.BEADS.toString());
	            break;
	        case CLUSTERING:
	        	ClusteringPanelButton.setDisable(false);
	        	ClusteringPanelButton.setStyle("-fx-background-color: #315daf;");
	        	CurrentPanelTitleButton.setText(PanelType.CLUSTERING.toString());
	            break;
	        case CONCENTRATIONS:
	        	ConcentrationsPanelButton.setDisable(false);
	        	ConcentrationsPanelButton.setStyle("-fx-background-color: #315daf;");
	        	CurrentPanelTitleButton.setText(PanelType.CONCENTRATIONS.toString());
	            break;
	        case CURVE_FIT:
	        	CurveFitPanelButton.setDisable(false);
	        	CurveFitPanelButton.setStyle("-fx-background-color: #315daf;");
	        	CurrentPanelTitleButton.setText(PanelType.CURVE_FIT.toString());
	            break;
	        case ANALYTES:
	        	AnalytesPanelButton.setDisable(false);
	        	AnalytesPanelButton.setStyle("-fx-background-color: #315daf;");
	        	CurrentPanelTitleButton.setText(PanelType.ANALYTES.toString());
	            break;
	        default:
	        	SettingsPanelButton.setDisable(false);
	        	SettingsPanelButton.setStyle("-fx-background-color: #315daf;");
	        	CurrentPanelTitleButton.setText(PanelType.SETTINGS.toString());
	    }
    }
}
