package com.treestar.fensaza.core.nodes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.WSPropertyChange;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.Gate;
import com.treestar.fensaza.core.Transform;
import com.treestar.fensaza.core.gates.GatingMLReader;
import com.treestar.fensaza.core.histogram.Histogram;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.i18n.StatKey;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's population: the events of its parent population that lie inside its
 * gate. Counts, frequencies and statistics are computed from the sample's events.
 */
public class PopNode extends GraphNode {

	protected Sample fSample;
	protected Gate fGate;
	protected GraphSpec fGraphSpec;
	private final String fIdentifier = UUID.randomUUID().toString();
	private int fStoredCount = -1;
	private int[] fEvents;
	private int[] fEventsFrom;
	private int fEventsVersion = -1;

	/**
	 * Makes a population with a gate; it joins a tree through addAnalysisNode / addNodeAndUpdate.
	 */
	public PopNode(String name, Gate gate, GraphSpec spec, Workspace workspace, Sample sample) {
		super(workspace);
		fName = name;
		fGate = gate;
		fGraphSpec = spec;
		fSample = sample;
	}

	/**
	 * Rebuilds a population tree (with no sample) from a saved "Population" element: its child
	 * populations, statistics and plug-in nodes.
	 */
	public PopNode(Workspace workspace, SElement element) {
		super(workspace);
		fName = element.getString("name");
		fStoredCount = element.getInt("count", -1);
		fElement = element;
		SElement gateElem = element.getChild("Gate");
		if (gateElem != null && gateElem.getChild() != null) {
			List<GatingMLReader.Entry> gates = GatingMLReader.read(gateElem.getChild().toString());
			if (!gates.isEmpty()) {
				fGate = gates.get(0).gate;
			}
		}
		for (SElement c : element.getChildren()) {
			if (c.getName().equals("Population")) {
				PopNode child = new PopNode(workspace, c);
				child.fParent = this;
				fChildren.add(child);
			} else if (c.getName().equals("Statistic")) {
				fChildren.add(new StatisticNode(StatKey.valueOf(c.getString("name")), c.getString("id"), c.getDouble("percent"), c.getString("expectedRange"), workspace, this));
			} else if (c.getName().equals("ExternalPopNode")) {
				// as the host, the plug-in is made from its class with the node's saved element
				ExternalPopNode node = new ExternalPopNode(this, c.getString("plugin"), c.getString("jar", null));
				node.setName(c.getString("name"));
				node.setElement(c);
				node.getPlugin();
				fChildren.add(node);
			}
		}
	}

	/**
	 * Makes a node of a sample with no gate (for sample and plug-in nodes).
	 */
	protected PopNode(Workspace workspace, Sample sample, String name) {
		super(workspace);
		fSample = sample;
		fName = name;
	}

	/**
	 * Returns the sample.
	 */
	public Sample getSample() {
		return fSample != null ? fSample : (fParent != null ? fParent.getSample() : null);
	}

	/**
	 * Returns the sample's root node.
	 */
	public SampleNode getSampleNode() {
		Sample s = getSample();
		return s == null ? null : s.getSampleNode();
	}

	/**
	 * Returns the gate, or null.
	 */
	public Gate getGate() {
		return fGate;
	}

	/**
	 * Returns the graph description, or null.
	 */
	public GraphSpec getGraphSpec() {
		// like the host, a population without its own graph shows the sample's first two parameters
		if (fGraphSpec == null && getSample() != null && getSample().getNParms() > 1) {
			String[] names = getSample().getParameterNames();
			fGraphSpec = new GraphSpec(names[0], names[1], com.treestar.lib.fjml.types.DisplayType.DotPlot);
		}
		return fGraphSpec;
	}

	/**
	 * Sets the graph description (as a graph window of the population does).
	 */
	public void setGraphSpec(GraphSpec spec) {
		fGraphSpec = spec;
	}

	private java.awt.Color fGateColor;

	/**
	 * Sets the color of the gate's outline; the stand-in keeps it.
	 */
	public void setGateColor(java.awt.Color color, boolean filled, com.treestar.lib.fjml.types.enumerations.LineWeight weight) {
		fGateColor = color;
	}

	/**
	 * Returns a unique id of the node.
	 */
	public String getIdentifier() {
		return fIdentifier;
	}

	/**
	 * Returns a short description (name, gate and count).
	 */
	public String getDescriptor() {
		return fName + (fGate == null ? "" : " [" + fGate + "]") + " " + getCount();
	}

	/**
	 * Returns the indices (into the sample) of the events of this population.
	 */
	public int[] getEvents() {
		Sample sample = getSample();
		if (sample == null) {
			return new int[0];
		}
		int[] from = fParent != null ? fParent.getEvents() : null;
		synchronized (this) {
			if (fEvents != null && !fDirty && fEventsFrom == from && fEventsVersion == sample.getDataVersion()) {
				return fEvents;
			}
			int[] in = from != null ? from : allEvents(sample.getTotal());
			int[] out = in;
			if (fGate != null) {
				int n = 0;
				int[] buf = new int[in.length];
				for (int e : in) {
					if (fGate.contains(sample, e)) {
						buf[n++] = e;
					}
				}
				out = java.util.Arrays.copyOf(buf, n);
			}
			fEvents = out;
			fEventsFrom = from;
			fEventsVersion = sample.getDataVersion();
			fDirty = false;
			return out;
		}
	}

	private static int[] allEvents(int n) {
		int[] a = new int[n];
		for (int i = 0; i < n; i++) {
			a[i] = i;
		}
		return a;
	}

	/**
	 * Returns the number of events.
	 */
	@Override
	public int getCount() {
		if (getSample() == null) {
			return Math.max(fStoredCount, 0);
		}
		return getEvents().length;
	}

	/**
	 * Returns the percent of the parent's events in this population (100 for a root).
	 */
	public double getFrequency() {
		if (fParent == null) {
			return 100;
		}
		int p = fParent.getCount();
		return p == 0 ? 0 : 100.0 * getCount() / p;
	}

	@Override
	public boolean isPopNode() {
		return true;
	}

	/**
	 * Tells whether this is a sample's root node.
	 */
	public boolean isSampleNode() {
		return false;
	}

	/**
	 * Tells whether this is an and/or node.
	 */
	public boolean isAndOrNode() {
		return false;
	}

	/**
	 * Returns a copy of the children.
	 */
	public NodeList getChildren() {
		synchronized (fChildren) {
			NodeList l = new NodeList();
			l.addAll(fChildren);
			return l;
		}
	}

	/**
	 * Returns the number of children.
	 */
	public int getChildCount() {
		synchronized (fChildren) {
			return fChildren.size();
		}
	}

	/**
	 * Returns child i.
	 */
	public AppNode getChild(int i) {
		synchronized (fChildren) {
			return fChildren.get(i);
		}
	}

	/**
	 * Adds a child node and updates it.
	 */
	public void addAnalysisNode(AppNode node) {
		addAnalysisNode(node, null, true);
	}

	/**
	 * Adds a child node; update recomputes it.
	 */
	public void addAnalysisNode(AppNode node, Object position, boolean update) {
		node.setParent(this);
		if (node instanceof PopNode && ((PopNode) node).fSample == null) {
			((PopNode) node).fSample = getSample();
		}
		synchronized (fChildren) {
			fChildren.add(node);
		}
		node.setDirty();
		if (fWorkspace != null) {
			fWorkspace.firePropertyChange(this, WSPropertyChange.APPNODE_CHILD_ADDED, null, node);
		}
	}

	/**
	 * Adds a child population and computes it.
	 */
	public void addNodeAndUpdate(PopNode node) {
		addAnalysisNode(node, null, true);
		node.update();
	}

	/**
	 * Removes a child node (and its subtree).
	 */
	public void removeAnalysisNode(AppNode node) {
		removeAnalysisNode(node, true);
	}

	/**
	 * Removes a child node (and its subtree).
	 */
	public void removeAnalysisNode(AppNode node, boolean update) {
		boolean removed;
		synchronized (fChildren) {
			removed = fChildren.remove(node);
		}
		if (removed && fWorkspace != null) {
			fWorkspace.firePropertyChange(this, WSPropertyChange.APPNODE_CHILD_REMOVED, node, null);
		}
	}

	/**
	 * Returns this population and all populations below it, depth first.
	 */
	public List<PopNode> collectPopNodes() {
		List<PopNode> list = new ArrayList<>();
		list.add(this);
		for (AppNode c : getActualChildren()) {
			if (c instanceof PopNode) {
				list.addAll(((PopNode) c).collectPopNodes());
			}
		}
		return list;
	}

	/**
	 * Returns all gated populations below this one, depth first.
	 */
	public List<PopNode> getAllGates() {
		List<PopNode> list = collectPopNodes();
		list.remove(this);
		list.removeIf(p -> p.getGate() == null);
		return list;
	}

	/**
	 * Finds the population at the path ("A/B", names below the sample node), or null.
	 */
	public PopNode findAnalysisNodeDeep(String path) {
		for (PopNode p : getSampleNode() == null ? collectPopNodes() : getSampleNode().collectPopNodes()) {
			if (p.getAnalysisPathString().equals(path)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Renames the population.
	 */
	public void rename(String name) {
		fName = name;
		if (fWorkspace != null) {
			fWorkspace.firePropertyChange(this, WSPropertyChange.APPNODE_UPDATED, null, this);
		}
	}

	/**
	 * Opens the graph window of the population (the stand-in prints what it would show).
	 */
	public void openOriginalGraph() {
		System.out.println("Graph window: " + getSample().getName() + "/" + getAnalysisPathString() + " (" + getCount() + " events)");
	}

	/**
	 * Opens the graph window of the population with the graph spec (the stand-in prints it).
	 */
	public void openOriginalGraph(GraphSpec spec, Object unused, boolean show) {
		System.out.println("Graph window: " + getSample().getName() + "/" + getAnalysisPathString() + " (" + getCount() + " events) " + spec);
	}

	/**
	 * Opens the graph window of the population (a dot plot on the axes of its graph spec) and
	 * returns its controller.
	 */
	public Object open(Workspace workspace) {
		openOriginalGraph();
		if (java.awt.GraphicsEnvironment.isHeadless()) {
			return null;
		}
		return new com.treestar.fensaza.application.graphwindow.GraphWinController(this).openWindow();
	}

	/**
	 * Returns the histogram of the population on the parameter, in 256 channels.
	 */
	public Histogram getHistogram(String parameter) {
		return getHistogram(parameter, 256, false);
	}

	/**
	 * Returns the histogram of the population on the parameter: event counts in nbins channels of
	 * the parameter's display scale (transform); off-scale events count in the end channels.
	 */
	public Histogram getHistogram(String parameter, int nbins, boolean linear) {
		double[] counts = new double[nbins];
		GParameter p = getSample().getParameter(parameter);
		if (p != null) {
			for (int e : getEvents()) {
				double v = p.getValue(e);
				if (!Double.isNaN(v)) {
					int b = (int) (p.getTransform().scaleToChannel(v) / Transform.CHANNELS * nbins);
					counts[Math.max(0, Math.min(nbins - 1, b))]++;
				}
			}
		}
		return new Histogram(counts);
	}

	/**
	 * Returns the histogram of this population's own events on the parameter (as getHistogram).
	 */
	public Histogram getHistogramOfThis(String parameter, int nbins, boolean linear) {
		return getHistogram(parameter, nbins, linear);
	}

	/**
	 * Marks this node and all nodes below it for recomputing.
	 */
	public void setDirtyWithAllDependents() {
		setDirty();
		for (AppNode c : getActualChildren()) {
			if (c instanceof PopNode) {
				((PopNode) c).setDirtyWithAllDependents();
			} else {
				c.setDirty();
			}
		}
	}

	/**
	 * Recomputes the node now.
	 */
	public void update() {
		setDirty();
		getEvents();
		if (fWorkspace != null) {
			fWorkspace.firePropertyChange(this, WSPropertyChange.APPNODE_UPDATED, null, this);
		}
	}

	/**
	 * Recomputes the node.
	 */
	public void forceUpdate() {
		update();
	}

	/**
	 * Recomputes the node if it is marked.
	 */
	public void updateIfDirty() {
		if (fDirty) {
			update();
		}
	}

	/**
	 * Recomputes this node and the nodes below it.
	 */
	public void updateTraversal() {
		setDirtyWithAllDependents();
		update();
		for (AppNode c : getActualChildren()) {
			if (c instanceof PopNode) {
				((PopNode) c).updateTraversal();
			} else if (c instanceof StatisticNode) {
				((StatisticNode) c).updateTraversal();
			}
		}
	}

	/**
	 * Writes a "Gate" element into the query: the path of this population and the Gating-ML of
	 * the gates from the sample down to it.
	 */
	public void writeGateQuery(SElement query, Object unused) {
		SElement gate = new SElement("Gate");
		gate.setString("path", getAnalysisPathString());
		List<PopNode> chain = new ArrayList<>();
		for (PopNode p = this; p != null; p = p.getParent()) {
			if (p.getGate() != null) {
				chain.add(0, p);
			}
		}
		SElement gml = new SElement("gating:Gating-ML");
		String parentId = null;
		for (PopNode p : chain) {
			SElement g = p.getGate().toGatingML(p.getName());
			if (parentId != null) {
				g.setString("gating:parent_id", parentId);
			}
			parentId = p.getName();
			gml.addContent(g);
		}
		gate.addContent(gml);
		query.addContent(gate);
	}

	/**
	 * Returns the element of this population (name, count, gate) without its children.
	 */
	@Override
	public SElement getElementShallow() {
		SElement e = new SElement("Population");
		e.setString("name", fName);
		e.setInt("count", getCount());
		if (fGate != null) {
			SElement g = new SElement("Gate");
			g.addContent(fGate.toGatingML(fName));
			e.addContent(g);
		}
		return e;
	}

	/**
	 * Returns the element of this population with its child populations and nodes.
	 */
	@Override
	public SElement getElement() {
		SElement e = getElementShallow();
		for (AppNode c : getActualChildren()) {
			e.addContent(c.getElement());
		}
		return e;
	}

	@Override
	public String toString() {
		return fName + " (" + getCount() + ")";
	}
}
