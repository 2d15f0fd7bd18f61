package com.treestar.fensaza.application.derivedparameters;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.AlgebraicParameter;
import com.treestar.fensaza.core.DerivedParameter;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's derived parameter node: the node under a sample node that holds a derived
 * parameter ("DerivedParameter" element; type "algebraic" computes its formula). When updated it
 * computes the values and adds them to the sample as the parameter of that name; the stand-in
 * recomputes as soon as the node is marked dirty.
 */
public class DerivedParameterNode extends AppNode {

	private final DerivedParameter fParameter;
	private Sample fSample;

	/**
	 * Makes the node of the parameter described by the element.
	 */
	public DerivedParameterNode(Workspace workspace, SElement element) {
		super(workspace);
		String name = element.getString("name");
		fParameter = "algebraic".equalsIgnoreCase(element.getString("type")) ? new AlgebraicParameter(name, element)
				: new DerivedParameter(name, element);
		fName = name;
		fElement = element;
	}

	/**
	 * Returns the derived parameter.
	 */
	public DerivedParameter getParameter() {
		return fParameter;
	}

	/**
	 * Sets the sample the parameter is computed for (done when the node joins a sample node).
	 */
	public void setSample(Sample sample) {
		fSample = sample;
	}

	/**
	 * Computes the parameter after the node joined its sample node.
	 */
	public void postAdd() {
		updateIfDirty();
	}

	@Override
	public void setDirty() {
		super.setDirty();
		updateIfDirty();
	}

	/**
	 * Computes the values and adds them to the sample (keeping the parameter's transform).
	 */
	public void updateIfDirty() {
		if (!fDirty || fSample == null) {
			return;
		}
		double[] values = fParameter.compute(fSample);
		if (values != null) {
			GParameter p = fSample.addDerivedParameter(fParameter.getParameterName(), values, null);
			fParameter.setTransform(p.getTransform());
		}
		fDirty = false;
	}
}
