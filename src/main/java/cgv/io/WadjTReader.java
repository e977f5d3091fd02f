package cgv.io;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.filtering.AndFilter;
import cgv.filtering.FilterFactory;
import cgv.filtering.OrFilter;
import cgv.filtering.ThresholdFilter;
import cgv.layout.Layout;

import java.net.URL;
import java.util.logging.Logger;

/**
 * reads wadj_t files and handles them as a fixed clustering
 */
public class WadjTReader extends AdjacencyReader {
	
	/**
	 * Hide constructor from outside the package
	 */
	protected WadjTReader(URL fileUrl){
		super(fileUrl);
	}

	@Override
	protected ClusteredGraph doInBackground() {
		
		String msg = "Reading *.wadj_t file";
		Logger.getLogger("cgv").info(msg);
		setMessage(msg);
		setProgressEx(0);

		ClusteredGraph clusteredGraph = new ClusteredGraph();
		clusteredGraph.getRoot().setLayoutStatus(Layout.LayoutStatus.NO_LAYOUT);
		clusteredGraph.dataFiles.add(fileUrl);
		
		// fill graph's root with nodes and feed the map
		readADJ(fileUrl.toString(),clusteredGraph);
		// load label file
		readLAB(getPath() + getDataSetName() + getDataSetExtension().replace("_t","") + ".labels", clusteredGraph);
		// first and second pass of init
		if (!clusteredGraph.initialize(this)) 
			return null;
		// create undo/redo command for "hierarchy" of nodes
		clusteredGraph.createExpandCollapseCommand(this,clusteredGraph.getRoot().getChildren());

		// show only the nodes of time step 1
		ThresholdFilter tf = FilterFactory.newThresholdFilter(
			Node.N_TIME,ThresholdFilter.Predicate.EQUALS,1);
		OrFilter of = FilterFactory.newOrFilter();
		of.addFilter(tf); 
		AndFilter af = FilterFactory.newAndFilter();
		af.addFilter(of);
		clusteredGraph.setNodeFilter(af);
		
		return clusteredGraph;
	}
	
	/**
	 * the first entry of a line is the time step
	 */
	@Override
	protected Object handleFirstNode(ClusteredGraph clusteredGraph, String firstNodeStr) {
		Integer time = Integer.parseInt(firstNodeStr);
		return time;
	}

	@Override
	protected Object handleAdjacentNode(ClusteredGraph clusteredGraph, String adjacentNodeStr) {

		Node node;

		//there is no node with this id yet... create it
		if (!nodes.containsKey(adjacentNodeStr)) {
			node = clusteredGraph.createNode(Node.NodeType.Plain,adjacentNodeStr);
			node.setParent(clusteredGraph.getRoot());
			nodes.put(node.id,node);
		} 
		//the node exists already... use the existing one
		else {
			node = nodes.get(adjacentNodeStr);
		}
		
		return node;
	}

	@Override
	protected void handleEdge(ClusteredGraph clusteredGraph, Object timeStep, 
								Object node, String weightStr) {
		
		int cluster = Integer.parseInt(weightStr);
		((Node)node).setAttributeValue(Node.N_CLUSTER, cluster);
		((Node)node).setAttributeValue(Node.N_TIME, ((Integer)timeStep).intValue());
		
	}
	
}
