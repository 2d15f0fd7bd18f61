/*
 * Serializes a gating strategy into a Gating-ML XML string. Each gate becomes a PolygonGate whose
 * parent_id is the previous gate's ID, so the gates form a chain in their stored order. Each
 * vertex is mapped from bin space to a raw value through the Binner, then to a scale value through
 * the sample parameter's transform.
 */
package com.fensaza.plugins.hyperfinder.algorithms;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.lib.xml.SElement;

public class GatingMLGenerator {
	
	/**
	 * For example, gates on CD3 and CD4 with target Lymph/CD3/CD4 and run r1 get the ID "HyFi_CD3
	 * vs CD4 target=3_CD4 runID=r1".
	 */
	public static String convertGatesToGateML(GatingStrategy gatingStrategy, String targetPopName, Sample sample, String runID){

		SElement gateML = new SElement("gating:Gating-ML");    		
		String parent_gateID = null;
		    		
		for (PolygonGateResult gate : gatingStrategy.getGates()){
			
			// Only the text before the first " :: " is used, both for the name and for the
			// parameter lookup.
			String[] dim1 = gate.paramName1.split(" :: ");
			String[] dim2 = gate.paramName2.split(" :: ");
			String[] tpNames = targetPopName.split("[/]");

			
			//trim channel names that carry additional text in parentheses
			String gateName1 = dim1[0];
	        // "CD3 (PE-A) (x)" becomes "CD3 (PE-A)". The regex then removes everything from
	        // "(Comp" to the last "A)", so "CD8 (Comp-APC-A)" becomes "CD8 ".
	        if ( gateName1.contains( ") (" ) )
	        	gateName1 = gateName1.split( "\\) \\(" )[0] + ")";
	        gateName1 = gateName1.replaceAll( "\\(Comp.*A\\)", "" );

			String gateName2 = dim2[0];
	        if ( gateName2.contains( ") (" ) )
	        	gateName2 = gateName2.split( "\\) \\(" )[0] + ")";
	        gateName2 = gateName2.replaceAll( "\\(Comp.*A\\)", "" );
	        
			String gateID = 
				String.format(
					"%s%s vs %s target=%s runID=%s",
					"HyFi_",
					gateName1,
					gateName2,
					tpNames.length+"_"+tpNames[tpNames.length-1],
					runID
				);
			addGatingML(  dim1[0],   dim2[0], gate, gateID, parent_gateID, gateML, sample, gatingStrategy.getBinner() );
			// The next gate is nested under this one.
			parent_gateID = gateID;
		}

		return gateML.toString();
	}
	
	
	/**
	 * Appends one PolygonGate with fixed display attributes, two named dimensions and one vertex
	 * per polygon point to the gate element.
	 */
	private static void addGatingML(String dimX, String dimY, PolygonGateResult pg, String gateID, String parentGateID, SElement gate, Sample sample, Binner binner
	) {
		// Top level gate element:
		SElement polygonGateElem = new SElement("gating:PolygonGate");
		polygonGateElem.setString("gating:id", gateID);
		polygonGateElem.setString("gateResolution", "1024");
		polygonGateElem.setString("userDefined", "1");
		polygonGateElem.setString("quadID", "-1");
		polygonGateElem.setString("lineWeight", "Normal" );
		polygonGateElem.setString("isTinted", "0");
		polygonGateElem.setString("tint", "#404040");
		polygonGateElem.setString("eventsInside", "1");
		if (parentGateID!=null)
			polygonGateElem.setString("gating:parent_id",parentGateID);		
		gate.addContent(polygonGateElem);

		SElement dimElemX = new SElement("gating:dimension");
		polygonGateElem.addContent(dimElemX);
		SElement fcsDimElemX = new SElement("data-type:fcs-dimension");
		GParameter p1 = sample.getParameter(dimX);
		if (p1==null){
			System.out.println("p1 is null:" + dimX);
			// The fallback cuts at " (" followed by the name's first three characters, so "CD4
			// (CD4-FITC-A)" is retried as "CD4"; the name needs at least three characters.
			String trimmed = dimX.split( " \\("+dimX.substring( 0, 3 ) )[0];
			p1 = sample.getParameter(trimmed);
			if (p1==null)
				System.out.println("p1 is still  null:" + trimmed);
		}
		try{
			// If both lookups fail, the dimension is added without a name, and every x coordinate
			// below is added without a value.
			fcsDimElemX.setString("data-type:name", p1.getName());
		}
		catch(NullPointerException ne){
			System.err.println( "Null parameter:"+dimX );
		}
		dimElemX.addContent(fcsDimElemX);

		SElement dimElemY = new SElement("gating:dimension");
		polygonGateElem.addContent(dimElemY);
		SElement fcsDimElemY = new SElement("data-type:fcs-dimension");
		GParameter p2 = sample.getParameter(dimY);
		if (p2==null){
			System.out.println("p2 is null:" + dimY);
			String trimmed = dimY.split( " \\("+dimY.substring( 0, 3 ) )[0];
			p2 = sample.getParameter(trimmed);
			if (p2==null)
				System.out.println("p2 is still  null:" + trimmed);
		}
		try{
			fcsDimElemY.setString("data-type:name", p2.getName());
		}
		catch(NullPointerException ne){
			System.err.println( "Null parameter:"+dimY );
		}
		dimElemY.addContent(fcsDimElemY);


		for (int i = 0; i < pg.getPolygon().npoints; i++ ) {
			SElement vertex = new SElement("gating:vertex");
			polygonGateElem.addContent(vertex);

			SElement coordX = new SElement("gating:coordinate");
			try{
				// The bin index is mapped to a raw value for the gate's column, then converted to
				// the parameter's scale value.
				coordX.setDouble("data-type:value", p1.getTransform().channelToScale(
						binner.convertScaledBinToRaw( pg.getPolygon().xpoints[i],pg.colX )  
				));
			}catch(NullPointerException ne){
				ne.printStackTrace();
			}
			vertex.addContent(coordX);

			SElement coordY = new SElement("gating:coordinate");
			try{
				coordY.setDouble("data-type:value", p2.getTransform().channelToScale(
						binner.convertScaledBinToRaw( pg.getPolygon().ypoints[i],pg.colY )  
				));
			}catch(NullPointerException ne){
				ne.printStackTrace();
			}
			vertex.addContent(coordY);
		}	
	}
}
