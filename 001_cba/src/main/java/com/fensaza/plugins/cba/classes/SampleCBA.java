/*
 * Wraps a Sample with CBA state: standard and blank flags, a dilution factor defaulting to 4.0, a
 * concentration, an order, analytes and populations. Only the standard flag reports changes
 * through PropertyChangeSupport, to listeners added with addPropertyChangeListener.
 * getBeadsPopNode finds a child node named CBA_BEADS_NAME under the sample's node.
 */
package com.fensaza.plugins.cba.classes;

import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SampleCBA implements Cloneable {
	public static final String IS_STANDARD = "isStandard";	
	public static final String CBA_BEADS_NAME = "CBA_Beads";
	
	/**
	 * Fires events only from setIsStandard under the IS_STANDARD name; other setters notify no one
	 * here.
	 */
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private BooleanProperty isStandard = new SimpleBooleanProperty(false);
	private Sample sample;	
	private SimpleDoubleProperty dilutionFactor = new SimpleDoubleProperty(4.0);
	private SimpleDoubleProperty concentration = new SimpleDoubleProperty(0.0);
    private SimpleIntegerProperty order = new SimpleIntegerProperty( 0 );
	
	private ObservableList<AnalyteCBA> analytes = FXCollections.observableArrayList();
	private ListProperty<PopulationCBA>  clusterPopNodes = new SimpleListProperty( FXCollections.observableArrayList() );
	private BooleanProperty isBlank = new SimpleBooleanProperty( false );


	public SampleCBA(Sample _sample) {
		sample = _sample;
	}
	public void setDilutionFactor(double _dilutionFactor) {
		dilutionFactor.set(_dilutionFactor);
	}
	
	public double getDilutionFactor() {
		return dilutionFactor.get();
	}
	
	public DoubleProperty getDilutionFactorProperty() {
		return dilutionFactor;
	}
	
	public Sample getSample() {
		return sample;
	}
	
	/**
	 * Returns null when there is no sample, or when the child named CBA_BEADS_NAME is missing or
	 * is not a PopNode.
	 */
	public PopNode getBeadsPopNode() {
		if (sample != null) {
			AppNode appNode = sample.getSampleNode().findChild(CBA_BEADS_NAME);
			if (appNode instanceof PopNode)
				return (PopNode) appNode;
		}
		return null;
	}

	/**
	 * Unlike getBeadsPopNode, this has no null check on sample.
	 */
	public String getName() {
		return sample.getName();
	}

	public void setIsStandard ( boolean isStandard )
	{
		// An event fires only on a real change, so its old value is always the negation of the new
		// one; for example false to true fires (false, true), and setting true again fires
		// nothing.
		if ( (this . isStandard . get ( )) != isStandard )
		{
			this . isStandard . set ( isStandard );
			this . changes . firePropertyChange ( IS_STANDARD, !isStandard, isStandard );
		}
	}


	public boolean isBlank ( )
	{
		return isBlank . get ( );
	}/*isBlank*/
	
	
	public void setIsBlank ( boolean _isBlank )
	{
		this . isBlank . set ( _isBlank );
	}/*setIsBlank*/

	public boolean getIsStandard ()
	{
		return isStandard. get();
	}
	
	public ObservableList<AnalyteCBA> getAnalytes() {
		return analytes;
	}
	
	/**
	 * setAll copies the elements into the existing list, so the list object stays the same and its
	 * listeners are notified.
	 */
	public void setAnalytes(ObservableList<AnalyteCBA> _value) {
		analytes . setAll( _value );
	}

	public ObservableList<PopulationCBA> getPopulations ( )
	{
		return clusterPopNodes . get ( );
	}
	
	public ListProperty <PopulationCBA>populationsProperty(){
		return clusterPopNodes;
	}

	public void setPopulations ( ObservableList<PopulationCBA> _value )
	{
		clusterPopNodes. setAll ( _value );
	}

	/**
	 * Builds a new list on each call, holding one PopNode per population in order; editing it does
	 * not change the populations.
	 */
	public ObservableList<PopNode> getPopNodes (  ) {
		return clusterPopNodes.stream().map(PopulationCBA::getPopNode).collect(Collectors.toCollection(FXCollections::observableArrayList));

	}
	
	public double getConcentration() {
		return concentration.doubleValue();
	}
	
	/**
	 * Unlike the other setters, this replaces the property object instead of setting its value.
	 */
	public void setConcentration(double _concentration) {
		concentration = new SimpleDoubleProperty(_concentration);
	}
	
	public int getOrder() {
		return order.get();
	}
	
	public void setOrder(int _order) {
		order.set(_order);
	}

	public void addPropertyChangeListener ( PropertyChangeListener propertyChangeListener )
	{
		changes.addPropertyChangeListener(propertyChangeListener);
	}
	
    public void removePropertyChangeListener ( PropertyChangeListener propertyChangeListener )
    {
        changes.removePropertyChangeListener(propertyChangeListener);
    }

	@Override
	public SampleCBA clone(){
		// The clone shares the same Sample and gets copies of the analyte and population lists
		// with the same elements. Dilution factor, concentration, order, blank flag and listeners
		// are not carried over, so the clone has 4.0, 0.0, 0, false and no listeners.
		SampleCBA cloneSampleCBA = new SampleCBA(sample);
		cloneSampleCBA.setIsStandard( getIsStandard() );
		cloneSampleCBA.setAnalytes( getAnalytes() );
		cloneSampleCBA.setPopulations( getPopulations() );
		return cloneSampleCBA;
	}

	@Override
	public String toString(){
		return getSample().getName();
	}

}
