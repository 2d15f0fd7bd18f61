package com.fensaza.plugins.model;

import com.treestar.lib.xml.SElement;

import java.util.Map;
import java.util.TreeMap;

/**
 * Class to keep track of the ImageSets for a sample.
 * Handles ImageSet name uniqueness, and writing them to the sample workspace tags.
 *
 */
public class SampleImageSets {
	public String sampleId="";
	/**
	 * TreeMap keeps sets sorted by name, which fixes the order they are written in getElement.
	 */
	public Map<String, ImageSet> imageSets = new TreeMap<>();

	public SampleImageSets(String id) {
		this.sampleId = id;
	}
	public SampleImageSets( SElement e ){
		setElement(e);
	}


	/** Returns whether the image set (by name) includes the event (by index)*/
	public boolean isSelected(String name, int evt) {
		ImageSet iSet = imageSets.get(name);
		if(iSet == null) {
			return false;
		}
		return iSet.containsEvent(evt);
	}


	/** Adds a (presumably named unique) image set.  if it exists, return the existing one */
	public ImageSet addNewImageSet(ImageSet inputSet) {
		ImageSet iSet = imageSets.get(inputSet.name);
		if(iSet != null) {
			return iSet;
		}
		imageSets.put(inputSet.name, inputSet);
		return inputSet;
	}
	
	/** Adds a named image set.  if it exists, return the existing one */
	public ImageSet addNewImageSet(String name) {
		ImageSet iSet = imageSets.get(name);
		if(iSet != null) {
			return iSet;
		}
		iSet = new ImageSet(name);
		imageSets.put(name, iSet);
		return iSet;
	}

	/** Adds a single event index to the named image set. If the image set does not exist it is created. */
	public void addEventToImageSet(String name, int evt) {
		ImageSet iSet = imageSets.get(name);
		if(iSet == null) {
			iSet = addNewImageSet(name);
		}
		iSet.addEvent(evt);
	}
	

	/** Removes the events (by index) from the named image set. Returns -1 if the image set does not exist. */
	public int removeEventsFromImageSet(String name, int[] evts) {
		ImageSet iSet = imageSets.get(name);
		if(iSet == null) {
			return -1;
		}
		return iSet.removeEvents(evts);
	}	


	/** Removes all the events from the named image set. */
	public void clearEventsInImageSet(String name) {
		ImageSet iSet = imageSets.get(name);
		if(iSet == null) {
			return;
		}
		iSet.clearEvents();
	}	


	/** Deletes the named image set. If no image sets remain, a default 'Images' set is added. */
	public void deleteImageSet(String name) {
		// Keeps at least one set present: removing the last one recreates an empty "Images" set.
		imageSets.remove(name);
		if(imageSets.isEmpty()) {
			addNewImageSet("Images");
		}
	}	

	/** Duplicates a named image set.  Clears the events (leaving the datafile name, etc). 
	 * @param name name of set to duplicate
	 * @return  returns new (unique) name
	 */
	public String duplicateImageSet(String name) {
		ImageSet iSet = imageSets.get(name);
		if(iSet == null) {
			return name;
		}
		// Copies via the element round trip so the duplicate keeps its settings; clearModel then
		// empties it.
		ImageSet iSet2 = new ImageSet(iSet.getElement());
		iSet2.clearModel();
		int ct =1;
		// The new name is derived from the set's own name field, which may differ from the lookup
		// key.
		iSet2.name = getUniqueName(iSet.name);
		imageSets.put(iSet2.name, iSet2);
		return iSet2.name;
	}

	/** Returns a Unique name based on the input parameter.  If 'Images' is already used, it tries Images_1, Images_2, etc. */
	public String getUniqueName(String name) {
		String n = name;
		int ct = 1;
		while(imageSets.get(n) != null) {
			n = name +"_"+ct;
			ct++;
		}
		return n;
	}


	/**  Renames a named image set and updates references to it from related image sets.  
	 * If the image set does not exist, does nothing
	**/
	public void renameImageSet(String oldName, String newName)  
	{
		ImageSet iSet = imageSets.get(oldName);
		if(iSet == null) {
			return;
		}
		String origName = iSet.name;

		// Related-name references are updated before the key changes; newName is not checked, so
		// an existing set with that name is replaced in the map.
		for(ImageSet iSet2 : imageSets.values()) {
			if(iSet2.relatedImageSetName.equals(origName) ) {
				iSet2.relatedImageSetName=newName;
			}
		}
		imageSets.remove(origName);
		
		iSet.name=newName;
		imageSets.put(newName, iSet);
	}


	/**  returns the ImageSet with that name (or null) */
	public ImageSet getImageSet(String name)
	{
		return imageSets.get(name);
	}


	
	
	/**  Returns the SElement that captures the image sets. */
	public SElement getElement() {
		SElement result = new SElement("SampleImageSets");
		result.setString("sampleID", sampleId );
		for(Map.Entry<String, ImageSet> entry : imageSets.entrySet()) {
			// Sets keyed by an empty name are kept in memory but never saved.
			if(entry.getKey().isEmpty()) {  //do not write any with empty name
				continue;
			}
			SElement selection = entry.getValue().getElement();
			result.addContent(selection);
		}
		
		return result;
	}

	/**  reloads the SElement that captures the image set selections.	 */
	public void setElement(SElement element) {
		// Keeps the current sampleId when the attribute is absent; loaded sets are added to any
		// existing ones, a duplicate name replacing the earlier entry.
		this.sampleId =element.getString("sampleID", sampleId);
		for (SElement selectElem : element.getChildren("ImageSet") ) {
			ImageSet iSet = new ImageSet(selectElem);
			imageSets.put(iSet.name, iSet);
		}
	}




}
