/*
 * Sets up the beads panel, which lists the context's SampleCBA items in a single-selection table,
 * shows a scatter image of the selected sample and creates a density gate in the background for
 * each sample that lacks one. initialize sets up layout bindings, columns and the selection
 * listener before it fills the table and selects the first row, so that selection loads the first
 * image. Each gate task runs on its own thread and hands the table refresh and image reload back
 * to the FX thread through Platform.runLater. Clicking the image opens the parent population of
 * the selected sample's bead gate, and the next-step button switches the context to the clustering
 * panel.
 */
package com.fensaza.plugins.cba.javafx.panels.beads;

import com.fensaza.plugins.cba.classes.SampleCBA;
import com.fensaza.plugins.cba.clustering.TwoDimensionalDensityGate;
import com.fensaza.plugins.cba.context.Context;
import com.fensaza.plugins.cba.javafx.application.ApplicationController;
import com.fensaza.plugins.cba.javafx.jfoenix.JFoenixButton;
import com.fensaza.plugins.cba.utilities.FensaZaGraphUtilities;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public abstract class BeadsPanelController extends AbstractContextController
{
	@FXML
    private VBox SamplesTableVBox;
	
    @FXML
    private AnchorPane BeadsPanelAnchorPane;
    
    @FXML
    private VBox BeadsGateImageVBox;
    
    @FXML
    private TableView<SampleCBA> SamplesTable;
    
    @FXML
    private ImageView BeadsGateImageView;
    
    @FXML
    private Text SelectedSampleName;
    
    @FXML
    private JFoenixButton EditBeadGateButton;
    
    @FXML
    private JFoenixButton BeadsNextStepButton;
    
    public BeadsPanelController(Context context)
    {
    	// The superclass rejects a null context with IllegalArgumentException and registers this
    	// controller as a property change listener on it.
    	super(context);
    }
    
    @Override  
    public void initialize(URL url, ResourceBundle rb) 
    {
    	ObservableList<SampleCBA> sampleCBAList = this.context.getSampleCBAList();
    	
    	//Make the beads image view the height/width of the window
    	this.bindBeadsGateImageViewToWindowSize();
    	
    	//Set Table Cell Factories
    	this.addTableCellFactories();
    	
    	// The listener must be attached before the items are added and the first row is selected,
    	// or the initial selection would not load an image.
    	this.addCurrentSampleChangeListeners();
    	
    	this.SamplesTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    	
    	// Gate tasks start before the table is filled, but their table refresh and image reload
    	// are queued with Platform.runLater, so they run later on the FX thread.
    	this.createBeadGates();
    	
    	this.SamplesTable.getItems().addAll(sampleCBAList);
    	// With an empty sample list nothing is selected, so no image is loaded.
    	this.SamplesTable.getSelectionModel().selectFirst();
    	this.SamplesTable.requestFocus();
    	
    	//Add onMouseClickedListener to beads gate image
    	this.BeadsGateImageView.setOnMouseClicked(event -> this.openCurrentSampleBeadGate());
   }
    
    //Initialize Table Column Cell Factories
    private void addTableCellFactories()
    {
    	/*---Samples Table---*/
    	
    	//Name Column
    	TableColumn<SampleCBA,SampleCBA> samplesTableNameColumn =  new TableColumn<>("Name");
    	samplesTableNameColumn.setPrefWidth(300);
    	// The whole SampleCBA is the cell value, so the cell factory can read both the name and
    	// the bead gate node.
    	samplesTableNameColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue()));
        samplesTableNameColumn.setCellFactory(column -> {
            return new TableCell<SampleCBA, SampleCBA>() {
                @Override
                protected void updateItem(SampleCBA item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused for different rows, so the row style is cleared first to
                    // drop highlighting left from a previous item.
                    if (this.getTableRow() != null) this.getTableRow().setStyle("");

                    if (item == null || empty) {
                        setText(null);
                        setStyle("");
                    } else {
                    		setText(item.getName());
                    		PopNode beadsPopNode = item.getBeadsPopNode();
                    		if(beadsPopNode != null)
                    		{
                        		double frequency = beadsPopNode.getFrequency();
                        		System.out.println(item.getName() + " : " + frequency);
                        		// A bead gate frequency at or below 0.5 highlights the row in
                        		// translucent red with white text, so 0.3 is highlighted and 0.6
                        		// is not. A sample with no bead node keeps the style cleared
                        		// above.
                        		if(frequency <= 0.5)
                        		{
                                	this.getTableRow().setTextFill(Color.WHITE);
                                	this.getTableRow().setStyle("-fx-background-color: rgba(255, 0, 0, 0.15);");
                        		}
                        		else
                        		{
                        			this.setTextFill(Color.BLACK);
                        			this.getTableRow().setStyle("");
                        		}
                    		}
                    }
                }
            };
        });
        
        //Beads Gate Column
        TableColumn<SampleCBA,String> samplesTableBeadsGateColumn = new TableColumn<>("Beads Gate");
    	samplesTableBeadsGateColumn.setPrefWidth(100);
    	samplesTableBeadsGateColumn.setStyle("-fx-alignment: CENTER;");
    	// The text depends only on whether the bead node exists. The column is still added to the
    	// table but starts hidden.
    	samplesTableBeadsGateColumn.setCellValueFactory(cellData -> {
            PopNode beadsPopNode = cellData.getValue().getBeadsPopNode();
            if (beadsPopNode == null) 
            {
                return new SimpleStringProperty("Not Gated");
            } 
            else 
            {
                return new SimpleStringProperty("Gated");
            }
        });
    	
    	samplesTableBeadsGateColumn.setVisible(false);
    	
    	//Is Standard Column
    	TableColumn<SampleCBA,String> isStandardColumn =  new TableColumn<>("Standard");
    	isStandardColumn.setPrefWidth(100);
    	isStandardColumn.setStyle("-fx-alignment: CENTER;");
    	isStandardColumn.setCellValueFactory(cellData -> { 
    		boolean isStandard = cellData.getValue().getIsStandard();
    		// Samples not marked as standard show as Test.
    		String standardDisplayString = "Test";
    		if(isStandard) standardDisplayString = "Standard";
    		return new SimpleStringProperty(standardDisplayString);
        });
    	
    	this.SamplesTable.getColumns().addAll(samplesTableNameColumn, samplesTableBeadsGateColumn,isStandardColumn);
    }
    
    private void addCurrentSampleChangeListeners()
    {
    	//Code to display new content when samples Table selection changes
        this.SamplesTable.getSelectionModel().selectedItemProperty().addListener((ChangeListener<SampleCBA>) (observable, oldValue, newValue) ->
        {
            // A null new value occurs when the selection is cleared; the previous image then stays
            // on screen.
            if(newValue != null)
            {
            		this.setCurrentSampleBeadsImage();
            }
        });
    }
    
    private void setCurrentSampleBeadsImage()
    {
    	SampleCBA sampleCBA = this.SamplesTable.getSelectionModel().getSelectedItem();
		if(sampleCBA != null)
		{
			Sample sample = sampleCBA.getSample();
			// The scatter image is rebuilt from the sample on each selection and converted from a
			// Swing BufferedImage into a JavaFX image.
			BufferedImage image = FensaZaGraphUtilities.getScatterBufferedImage(sample);
	    		WritableImage writableImage = SwingFXUtils.toFXImage(image, null);
    			this.BeadsGateImageView.setImage(writableImage);
		}
    }
    
    private void createBeadGates()
    {
    	ObservableList<SampleCBA> sampleCBAList = this.context.getSampleCBAList();
    	 //Make bead gates that have not already been made
        sampleCBAList.forEach(sampleCBA -> {
        	// Only samples without a bead node get a task, and each such sample gets its own
        	// thread, so five ungated samples start five threads at once.
        	if(sampleCBA.getBeadsPopNode() == null)
        	{
	        	Task<Void> task = new Task<Void>() {
	        		@Override protected Void call()
	        		{
	        			Sample sample = sampleCBA.getSample();
	        			System.out.println("CREATE BEAD GATES");
	        			PopNode beadsPopNode = TwoDimensionalDensityGate.createTwoDimensionalDensityGateOnScatter(sample,0.01,"CBA_Beads");
	            		System.out.println(beadsPopNode);
	            		// A sample whose gate cannot be created disables the next-step button.
	            		// Nothing in this class re-enables it.
	            		if(beadsPopNode == null)
	            			Platform.runLater(() -> BeadsNextStepButton.setDisable(true));
	            		// Table refresh and image are marshalled to the FX thread, since the task
	            		// runs off it. The image is reloaded for whatever sample is selected when the
	            		// task finishes, not necessarily the one just gated.
	            		Platform.runLater(() -> {
	                        //Update table views cells
	                		SamplesTable.refresh();
	                		setCurrentSampleBeadsImage();
	                    });
	                    return null;
	                }
	             };
	             // The thread is started directly rather than through an executor, so the tasks
	             // run concurrently and finish in no fixed order.
	             new Thread(task).start();
        	}
        });
    }
    
    private void bindBeadsGateImageViewToWindowSize()
    {
    	// The image box and the table box are each bound to half the anchor pane's width, and each
    	// child is bound to fill its box, so both halves resize with the window.
    	this.BeadsGateImageVBox.prefWidthProperty().bind(this.BeadsPanelAnchorPane.widthProperty().divide(2));
    	this.BeadsGateImageView.fitWidthProperty().bind(this.BeadsGateImageVBox.widthProperty());
    	this.BeadsGateImageView.fitHeightProperty().bind(this.BeadsGateImageVBox.heightProperty());
    	
    	this.SamplesTableVBox.prefWidthProperty().bind(this.BeadsPanelAnchorPane.widthProperty().divide(2));
    	this.SamplesTable.prefWidthProperty().bind(this.SamplesTableVBox.widthProperty());
    	this.SamplesTable.prefHeightProperty().bind(this.SamplesTableVBox.heightProperty());
    }
    
    private void openCurrentSampleBeadGate()
    {
    	SampleCBA selectedSampleCBA = this.SamplesTable.getSelectionModel().getSelectedItem();
		if(selectedSampleCBA != null)
		{
			PopNode beadsPopNode = selectedSampleCBA.getBeadsPopNode();
			if(beadsPopNode != null)
			{
				// The parent population of the bead gate is opened in its workspace, not the gate
				// itself. If there is no selection, bead node or parent, the click does nothing.
				PopNode parentPopNode = beadsPopNode.getParentPop();
				if(parentPopNode != null)
				{
					parentPopNode.open(parentPopNode.getWorkspace());
				}
			}
		}
    }
    
    /*---NEXT STEP BUTTON CLICK---*/
    @FXML
    void handleBeadsNextStepButtonClick(ActionEvent event)
    {
    	// Moving on only sets the current panel on the shared context; no check on gate state is
    	// made here beyond the button's disabled flag.
    	this.context.setCurrentPanel(ApplicationController.PanelType.CLUSTERING);
    }
}
