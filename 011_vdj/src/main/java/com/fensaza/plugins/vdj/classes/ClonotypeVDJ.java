package com.fensaza.plugins.vdj.classes;

import com.fensaza.plugins.vdj.dictionary.VDJ;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Groups the cells that share one heavy and light chain pairing. The heavy and light slots hold
 * whichever records act as primary and secondary, not only BCR heavy and light chains.
 */
public class ClonotypeVDJ {

    private final ObjectProperty<ExperimentVDJ> experiment = new SimpleObjectProperty<>();
    private ObjectProperty<PopulationVDJ> population = new SimpleObjectProperty<>();
    /**
     * Gives an empty string, not null, when there is no population or it has no node, so it can be
     * shown as text directly.
     */
    private Binding<String> populationName =
        Bindings.createObjectBinding(
            () -> population.getValue() != null && population.getValue().getPopNode() != null ?
                       population.getValue().getPopNode().getName() : "", population);
    /**
     * Tracks only the population property itself. A node set later on an existing population does
     * not update this until the population is set again.
     */
    private BooleanBinding gated =
        Bindings.createBooleanBinding(
            () -> population.getValue() != null && population.getValue().getPopNode() != null, population);
    private ObjectProperty<SampleVDJ> sampleVDJ = new SimpleObjectProperty<>();
    private ListProperty<CellVDJ> cells = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Recomputed whenever the list changes. It counts distinct cell IDs, so several chain records
     * of one cell count once.
     */
    private Binding<Number> cellsCount = Bindings.createObjectBinding(this::getUniqueCellCount, cells);
    private ObjectProperty<VDJ.Type> type = new SimpleObjectProperty<>();
    private StringProperty ID = new SimpleStringProperty();

    private ObjectProperty<CellVDJ> heavy = new SimpleObjectProperty<>();
    private Binding<VDJ.ChainType> heavyChainType =
        Bindings.createObjectBinding(() -> heavy.get() == null ? null : heavy.get().getChain(), heavy);
    private Binding<String> heavyChainTypeName =
        Bindings.createObjectBinding(() -> heavyChainType.getValue() == null ? null : heavyChainType.getValue().toString(), heavyChainType);
    private Binding<String> heavyCDR3 =
        Bindings.createObjectBinding(() -> heavy.get() == null ? null : heavy.get().getCDR3(), heavy);

    private ObjectProperty<CellVDJ> light = new SimpleObjectProperty<>();
    private Binding<VDJ.ChainType> lightChainType = Bindings.createObjectBinding(() -> light.get() == null ? null : light.get().getChain(), light);
    private Binding<String> lightChainTypeName =
        Bindings.createObjectBinding(() -> lightChainType.getValue() == null ? null : lightChainType.getValue().toString(), lightChainType);
    private Binding<String> lightCDR3 =
        Bindings.createObjectBinding(() -> light.get() == null ? null : light.get().getCDR3(), light);

    /**
     * Null unless both chains are present. For example, TCR_ALPHA with TCR_BETA gives
     * "TCR_ALPHA_TCR_BETA", using each type's toString.
     */
    private Binding<String> heavyLightChainName = Bindings.createObjectBinding(() -> heavyChainTypeName.getValue() != null && lightChainTypeName.getValue() != null ?
                                                                      heavyChainTypeName.getValue() + "_" + lightChainTypeName.getValue() : null, heavyChainTypeName, lightChainTypeName);
    /**
     * True only when both heavy and light are set; the chain types are not checked.
     */
    private final Binding<Boolean> isComplete = Bindings.createObjectBinding(() -> heavy.get() != null && light.get() != null, heavy, light);

    public ClonotypeVDJ(ExperimentVDJ experimentVDJ) {
        this.experiment.set(experimentVDJ);
    }

    public ClonotypeVDJ(ExperimentVDJ experimentVDJ, SampleVDJ sampleVDJ) {
        this.experiment.set(experimentVDJ);
        this.sampleVDJ.set(sampleVDJ);
    }

    public ClonotypeVDJ(ExperimentVDJ experimentVDJ, SampleVDJ sampleVDJ, String clonotypeID) {
        this.experiment.set(experimentVDJ);
        this.sampleVDJ.set(sampleVDJ);
        this.ID.set(clonotypeID);
    }

    /**
     * Uses a list, so each check scans every ID seen so far; the cost grows with the square of the
     * cell count. A null ID is kept as one distinct value.
     */
    private Number getUniqueCellCount() {
        if (this.cells.get() != null && this.sampleVDJ != null) {
            List<String> uniqueCells = new ArrayList<>();
            for (CellVDJ cellVDJ : this.cells) {
                String id = cellVDJ.getID();
                if (!uniqueCells.contains(id)) {
                    uniqueCells.add(id);
                }
            }
            return uniqueCells.size();
        }

        return 0;
    }

    public boolean isGated() {
        return this.gated.get();
    }

    public BooleanBinding isGatedProperty() {
        return this.gated;
    }

    public String getHeavyLightChainName() {
        return this.heavyLightChainName.getValue();
    }

    public Binding<String> getHeavyLightChainNameBinding() {
        return this.heavyLightChainName;
    }

    public String getPopulationName() {
        return this.populationName.getValue();
    }

    public Binding<String> getPopulationNameBinding() {
        return this.populationName;
    }

    public SampleVDJ getSampleVDJ() {
        return this.sampleVDJ.get();
    }

    public ExperimentVDJ getExperiment() {
        return this.experiment.get();
    }

    /**
     * Requires both heavy and light to be set. It always returns eight entries in the order V, D,
     * J, C for heavy, then light. Missing segments may appear as null entries.
     */
    public List<String> getAllGenes() {
        List<String> genes = new ArrayList<>();

        CellVDJ heavy = this.getHeavy();
        String variableHeavy = heavy.getVariable();
        genes.add(variableHeavy);
        String diversityHeavy = heavy.getDiversity();
        genes.add(diversityHeavy);
        String joiningHeavy = heavy.getJoining();
        genes.add(joiningHeavy);
        String constantHeavy = heavy.getConstant();
        genes.add(constantHeavy);

        CellVDJ light = this.getLight();
        String variableLight = light.getVariable();
        genes.add(variableLight);
        String diversityLight = light.getDiversity();
        genes.add(diversityLight);
        String joiningLight = light.getJoining();
        genes.add(joiningLight);
        String constantLight = light.getConstant();
        genes.add(constantLight);

        return genes;
    }

    /**
     * Requires both chains to be set. A null CDR3 appears as the text "null" in the result, e.g.
     * "CASS_null".
     */
    public String getPrimarySecondaryCDR3() {
        CellVDJ primaryCellVDJ = this.getHeavy();
        CellVDJ secondaryCellVDJ = this.getLight();
        String primaryCDR3 = primaryCellVDJ.getCDR3();
        String secondaryCDR3 = secondaryCellVDJ.getCDR3();
        return primaryCDR3 + "_" + secondaryCDR3;
    }

    /**
     * Compares CDR3 sequences ignoring case. Any null CDR3, on either side, gives false rather
     * than a match.
     */
    public boolean clonotypeMatch(CellVDJ primaryCellVDJ, CellVDJ secondaryCellVDJ) {
        String primaryCDR3 = primaryCellVDJ.getCDR3();
        String secondaryCDR3 = secondaryCellVDJ.getCDR3();
        String clonotypePrimaryCDR3 = this.getHeavyCDR3();
        String clonotypeSecondaryCDR3 = this.getLightCDR3();

        if ((clonotypePrimaryCDR3 != null) && (clonotypeSecondaryCDR3 != null) && (primaryCDR3 != null) &&
            (secondaryCDR3 != null)) {
            return clonotypePrimaryCDR3.equalsIgnoreCase(primaryCDR3) &&
                       clonotypeSecondaryCDR3.equalsIgnoreCase(secondaryCDR3);
        }

        return false;
    }

    /**
     * One entry per chain record, so the same cell ID can appear more than once; see
     * getUniqueCellCount.
     */
    public List<String> getCellIds() {
        return this.cells
                   .stream()
                   .map(CellVDJ::getID)
                   .collect(Collectors.toList());
    }

    /**
     * Gets the population.
     *
     * @return the clonotype's population.
     */
    public PopulationVDJ getPopulation() {
        return this.population.get();
    }

    /**
     * Sets the population.
     *
     * @param population
     *     a population to set for this clonotype.
     */
    public void setPopulation(PopulationVDJ population) {
        this.population.set(population);
    }

    /**
     * Gets the population property.
     *
     * @return the population property.
     */
    public ObjectProperty<PopulationVDJ> getPopulationVDJ() {
        return this.population;
    }

    /**
     * Gets the clonotype id.
     *
     * @return clonotype id
     */
    public String getID() {
        return ID.get();
    }

    /**
     * Sets the id.
     *
     * @param ID
     *     The clonotype id value
     */
    public void setID(String ID) {
        this.ID.set(ID);
    }

    /**
     * Gets the clonotype id property.
     *
     * @return the clonotype id property
     */
    public StringProperty getIDProperty() {
        return ID;
    }

    /**
     * Gets the clonotype type.
     *
     * @return the clonotype type.
     */
    public VDJ.Type getType() {
        return this.type.get();
    }

    /**
     * Sets the type.
     *
     * @param type
     *     a type to select for this clonotype.
     */
    public void setType(VDJ.Type type) {
        this.type.set(type);
    }

    public ObjectProperty<VDJ.Type> getTypeProperty() {
        return this.type;
    }

    /**
     * Gets the boolean value for if both heavy and light chains are present in the clonotype.
     *
     * @return isPaired
     */
    public Boolean isComplete() {
        return this.isComplete.getValue();
    }

    /**
     * Returns the same binding as isComplete, despite the name.
     */
    public Binding<Boolean> getIsPairedProperty() {
        return this.isComplete;
    }

    /**
     * Gets the cells.
     *
     * @return the cells of this clonotype.
     */
    public ObservableList<CellVDJ> getCells() {
        return this.cells.get();
    }

    /**
     * Sets the cells.
     *
     * @param cells
     *     the cells to set for this clonotype.
     */
    public void setCells(ObservableList<CellVDJ> cells) {
        // Replaces the whole list. The count binding follows the new list, and later edits to the
        // old list are no longer tracked.
        this.cells.set(cells);
    }

    /**
     * Adds a single cell to this clonotype.
     *
     * @param cellVDJ
     *     the cell to add.
     */
    public void addCell(CellVDJ cellVDJ) {
        this.cells.add(cellVDJ);
    }

    public void removeCell(CellVDJ cellVDJ) {
        this.cells.remove(cellVDJ);
    }

    /**
     * Removes every record with this ID, ignoring case, so all chains of that cell go. A cell with
     * a null ID would throw here.
     */
    public void removeCellByCellId(String cellId) {
        this.cells.get().removeIf(cellVDJ -> cellVDJ.getID().equalsIgnoreCase(cellId));
    }

    // Returns a cell in associated cell list with the given cell ID
    public CellVDJ getCellVDJByCellId(String cellId) {
        return this.cells.get()
                   .stream()
                   .filter(cellVDJ -> cellVDJ.getID().equalsIgnoreCase(cellId))
                   .findAny()
                   .orElse(null);
    }

    // Returns true if list contains a cell
    public boolean hasCell(CellVDJ cellVDJ) {
        return this.cells.contains(cellVDJ);
    }

    public Number getCellsCount() {
        return this.cellsCount.getValue();
    }

    public Binding<Number> getCellsCountBinding() {
        return this.cellsCount;
    }

    /**
     * Gets the heavy chain.
     *
     * @return the heavy chain.
     */
    public CellVDJ getHeavy() {
        return this.heavy.get();
    }

    /**
     * Sets the heavy chain.
     *
     * @param heavy
     *     a heavy chain to set for this clonotype.
     */
    public void setHeavy(CellVDJ heavy) {
        this.heavy.set(heavy);
    }

    /**
     * Gets the heavy chain property.
     *
     * @return cell's heavy property.
     */
    public ObjectProperty<CellVDJ> getHeightProperty() {
        // Returns the heavy property, despite the name.
        return this.heavy;
    }

    /**
     * Returns chain type of heavy chain.
     */
    public VDJ.ChainType getHeavyChainType() {
        return this.heavyChainType.getValue();
    }

    /**
     * Returns chain type of heavy chain.
     */
    public Binding<VDJ.ChainType> getHeavyChainTypeProperty() {
        return this.heavyChainType;
    }

    /**
     * Returns chain name of heavy chain.
     */
    public Binding<String> getHeavyChainTypeNameProperty() {
        return heavyChainTypeName;
    }

    public String getHeavyChainTypeName() {
        return heavyChainTypeName.getValue();
    }

    /**
     * Get CDR3 string of heavy chain.
     */
    public String getHeavyCDR3() {
        return this.heavyCDR3.getValue();
    }

    /**
     * Gets the heavy chain CDR3 property value.
     *
     * @return cell's heavy CDR3 property.
     */
    public Binding<String> getHeavyCDR3Property() {
        return heavyCDR3;
    }

    /**
     * Gets the light chain.
     *
     * @return the light chain.
     */
    public CellVDJ getLight() {
        return this.light.get();
    }

    /**
     * Sets the light chain.
     *
     * @param light
     *     a light chain to set for this clonotype.
     */
    public void setLight(CellVDJ light) {
        this.light.set(light);
    }

    /**
     * Gets the light chain property.
     *
     * @return cell's light property.
     */
    public ObjectProperty<CellVDJ> getLightProperty() {
        return this.light;
    }

    /**
     * Returns chain type of light chain.
     */
    public VDJ.ChainType getLightChainType() {
        return this.lightChainType.getValue();
    }

    /**
     * Returns chain type of light chain.
     */
    public Binding<VDJ.ChainType> getLightChainTypeProperty() {
        return this.lightChainType;
    }

    /**
     * Returns chain name of light chain.
     */
    public Binding<String> getLightChainTypeNameProperty() {
        return lightChainTypeName;
    }

    public String getLightChainTypeName() {
        return lightChainTypeName.getValue();
    }

    /**
     * Get CDR3 string of light chain.
     */
    public String getLightCDR3() {
        return this.lightCDR3.getValue();
    }

    /**
     * Gets the light chain CDR3 property value.
     *
     * @return cell's light CDR3 property.
     */
    public Binding<String> getLightCDR3Property() {
        return lightCDR3;
    }

}
