/*
 * Describes one output column per region-mask measurement, giving each its display name and a
 * formatted value read from a RegionMask. getAllColumns fixes the column order, and
 * getAllColumnNames and composeImageParametersFileRow both walk it, so header names and row values
 * line up by index. Each getColumnValue call also raises that constant's maxValue, which is shared
 * state on the enum singleton and persists across rows until resetMaxValues is called.
 */
package com.fensaza.plugins.model;

import com.fensaza.plugins.util.PixelStats;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public enum RegionMaskColumn {
	Region_Mask_Area,
	Region_Mask_Circumference,
	Number_of_Subregions,
	Avg_Distance_Between_Subregions,
	Min_Subregion_Area,
	Max_Subregion_Area;
	
	/**
	 * Integer.MIN_VALUE means no value has been seen yet, so the first getColumnValue call always
	 * replaces it.
	 */
	public int maxValue = Integer.MIN_VALUE;
	
	private void resetMaxValue() {
		maxValue = Integer.MIN_VALUE;
	}
	
	public static void resetMaxValues() {
		for(RegionMaskColumn col : RegionMaskColumn.values()) {
			col.resetMaxValue();
		}
	}
	
	/**
	 * "Unknown" is returned only for a constant that has no case in this switch.
	 */
	public  String getColumnName() {
		String result = "Unknown";
		switch(this) {
			case Region_Mask_Area:
				result = "Region Mask Area";
				break;
			case Region_Mask_Circumference:
				result = "Region Mask Circumference";
				break;
			case Number_of_Subregions:
				result = "Number of Subregions";
				break;
			case Avg_Distance_Between_Subregions:
				result = "Avg Distance Between Subregions";
				break;
			case Min_Subregion_Area:
				result = "Min Subregion Area";
				break;
			case Max_Subregion_Area:
				result = "Max Subregion Area";
				break;
		}
		return result;
	}


	public String getColumnValue(RegionMask mask) {
		String result = "Unknown";
		switch(this) {
		case Region_Mask_Area:
			if(mask.pixelArea > maxValue)
				maxValue = mask.pixelArea;
			result = Integer.toString(mask.pixelArea);
			break;
		case Region_Mask_Circumference:
			if(mask.getPixelCircumference() > maxValue)
				maxValue = mask.getPixelCircumference();
			result = Integer.toString(mask.getPixelCircumference());
			break;
		case Number_of_Subregions:
			if(mask.subRegionsMap.size() > maxValue)
				maxValue = mask.subRegionsMap.size();
			result = Integer.toString(mask.subRegionsMap.size());
			break;
		case Avg_Distance_Between_Subregions:
			// The comparison uses the double, but the stored value is truncated: an average of
			// 12.7 stores 12, and a later 12.3 still exceeds 12 and stores 12 again.
			if(mask.getAvgDistance() > maxValue)
				maxValue = (int) mask.getAvgDistance();			
			result = PixelStats.decFormat.format(mask.getAvgDistance());
			break;
		case Min_Subregion_Area:
			if(mask.getMinSubRegionArea() > maxValue)
				maxValue = mask.getMinSubRegionArea();
			result = Integer.toString(mask.getMinSubRegionArea());
			break;
		case Max_Subregion_Area:
			if(mask.getMaxSubRegionArea() > maxValue)
				maxValue = mask.getMaxSubRegionArea();
			result = Integer.toString(mask.getMaxSubRegionArea());
			break;
		}
		return result;
	}

	/**
	 * Gets all the members of the enum as a list
	 * @return  all columns returned in correct column order
	 */
	public static List<RegionMaskColumn> getAllColumns() {
		// The order added here sets both the header order and the row value order.
		List<RegionMaskColumn> result = new ArrayList<RegionMaskColumn>();			
		result.add(Region_Mask_Area);
		result.add(Region_Mask_Circumference);
		result.add(Number_of_Subregions);
		result.add(Avg_Distance_Between_Subregions);
		result.add(Min_Subregion_Area);
		result.add(Max_Subregion_Area);
		return result;
	}


	public static List<String> getAllColumnNames() {
		List<String> result = new ArrayList<>();	
		for(RegionMaskColumn col : RegionMaskColumn.getAllColumns()) {
			result.add(col.getColumnName());
		}
		return result;
	}


	public static String composeImageParametersFileRow(FileWithEvent fwe) {
		StringWriter result = new StringWriter();
		List<RegionMaskColumn> columns = RegionMaskColumn.getAllColumns();
		for(int i = 0; i <columns.size(); i++) {
			RegionMaskColumn col = columns.get(i);
			result.append(col.getColumnValue(fwe.regionMask));
			// Separators go only between values, so six columns give five ", " separators and no
			// trailing comma before the newline.
			if( i < columns.size() -1) {
				result.append(", ");
			}
		}
		result.append("\n");
		
		return result.toString();
		
	}
	
}
