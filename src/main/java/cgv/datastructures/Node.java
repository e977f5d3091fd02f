package cgv.datastructures;

import cgv.layout.Layout;
import cgv.util.Range;
import cgv.visualcomponents.AbstractViewPanel;
import cgv.visualcomponents.DefaultViewNodeContext;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

import javax.vecmath.Point2f;

public class Node extends Element {

	public static final String N_SIZE = "SIZE";
	public static final String N_DEGREE = "DEGREE";
	public static final String N_LOCAL_DEGREE = "LOCAL_DEGREE";
	public static final String N_WEIGHT = "WEIGHT";
	public static final String N_PEEL="PEEL";
	
	public static final String N_CONNECTED_COMPONENT = "CC";
	
	public static final String N_VSPAN_LO = "VSPAN_LO";
	public static final String N_VSPAN_HI = "VSPAN_HI";

	/** time associated with a node */
	public static final String N_TIME="TIME";
	
	/** cluster which a node involves */
	public static final String N_CLUSTER="CLUSTER";
	
	/** color of a node */
	public static final String N_COLOR="COLOR";
	
	public static final String N_MRV = "MRV";
	public static final String N_DENSITY = "DENSITY";
	
	public static final String N_WD = "WD";
	public static final String N_GWD = "GWD";
	
	public static final String N_RATIO_D_GD = "RATIO:D/GD";
	public static final String N_RATIO_WD_GWD = "RATIO:WD/GWD";
	
	
	/**
	 * This enum is used to indicate the type of this node. A Plain node
	 * is a node directly corresponding to a node of the graph. Other node
	 * types indicate that this node represents a cluster or technology
	 * specific kind of node, which might contain whole subgraphs or redundant
	 * local information.
	 */
	public enum NodeType {
		Root,
		Plain, Clone, SubTree, ConnectedComponent, 
		BiConnectedComponent, MCLCluster, ContractionCluster, Bucket
	}
	
	/**
	 * The id of this node.
	 */
	public String id = null;

	/**
	 * The node type. A Plain node if it represents a node of the original
	 * graph. The type indicates a special aggregation as cluster node. 
	 */
	private NodeType nodeType = NodeType.Plain;
	
	/**
	 * A label of this node. If it is not set, it is aggregated from the
	 * keywords or the id on first access.
	 */
	private String label = null;
	
	/**
	 * The parent of this node. Null, if it has no parent node.
	 */
	private Node parent = null;
	
	/**
	 * Whether this node is currently expanded within a visualization.
	 */
	private boolean isExpanded = false;
	
	private int depth = -1;
	
	/**
	 * The set of modifications this node has been affected from since the
	 * cached unmodifiable lists were last rebuilt.
	 */
	private enum Modification { Parent, Children, Edges, ConnectedNodes };
	/**
	 * Dirty flags for the cached unmodifiable lists. Each getter rebuilds its snapshot only when
	 * its flag is set, so a returned list does not reflect later changes. The set itself is the
	 * lock for this node's lists.
	 */
	private Set<Modification> modifications = 
		new HashSet<Modification>(EnumSet.of(Modification.Children, 
											 Modification.Edges, 
											 Modification.ConnectedNodes));
	
	/**
	 * The list of children of this node. Empty if it has no children.
	 */
	private final ArrayList<Node> children = new ArrayList<Node>();
	private List<Node> unmodifiableChildren;
	
	private final ArrayList<String> keywords = new ArrayList<String>();

	/**
	 * The edges connected to this node.
	 */
	private final ArrayList<Edge> edges = new ArrayList<Edge>();
	private List<Edge> unmodifiableEdges;
	
	/**
	 * The list of neighboring nodes of this node.
	 */
	private final ArrayList<Node> connectedNodes = new ArrayList<Node>();
	private List<Node> unmodifiableConnectedNodes;
	
	
	/**
	 * Short information containing the id and the label of this node and the number
	 * of graph nodes it contains.
	 * @return id and label of this node
	 */
	@Override
	public String getShortInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append("<html><font face=\"Arial\">");
		// Prints the raw label field, which stays null until getLabel has aggregated it.
		sb.append("Label: ");sb.append(label);sb.append("<br>");
		sb.append("Id: ");sb.append(id);sb.append("<br>");
		sb.append("Size: ");sb.append(getAttributeValue(N_SIZE));sb.append("<br>");
		sb.append("</font></html>");
		return sb.toString();
	}
	
	/**
	 * Returns detailed information about this node.
	 * @return a String describing all necessary information about this node for the user
	 */
	@Override
	public String getLongInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append("Id: ");sb.append(id);sb.append("<br>");
		sb.append("Label: \"");sb.append(label);sb.append("\"<br>");
		sb.append("Current DFS span: ");
		sb.append(dfsNumbers.getLo());sb.append("-");sb.append(dfsNumbers.getHi());sb.append("<br>");
		sb.append("Original node span: ");sb.append(getNodeSpanLow());sb.append("-");sb.append(getNodeSpanHigh());sb.append("<br>");
		sb.append("Bounds: ");sb.append(getBounds());sb.append("<br>");
		sb.append("Position: ");sb.append(getAbsoluteLocation());sb.append("<br>");
		sb.append("Layout status: "); sb.append(getLayoutStatus());sb.append("<br>");
		for (String key : getAttributes()){
			// Every attribute value is cast to Number, so a non-numeric attribute throws
			// ClassCastException here.
			float val = ((Number)getAttributeValue(key)).floatValue();
			sb.append(String.format("<b>%s: </b>%.2f ", key, val));
		}
		sb.append("<br>");
		sb.append("Total number of graph nodes: ");sb.append(getAttributeValue(N_SIZE));sb.append("<br>");
		sb.append("Total number of edges: ");sb.append(getEdges().size());sb.append("<br>");
		return sb.toString();
	}

	// constructor
	Node(NodeType nodeType, String id) {
		this.id = id;
		this.nodeType = nodeType;
	}
	
	/**
	 * Sets the parent of this node to the assigned node. This operation also
	 * changes the children of previous and current parents.
	 * @param newParent The new parent of this node
	 */
	public void setParent(Node newParent){
		// Locks are taken in the order own node, old parent, new parent.
		synchronized (modifications) {
			if (parent != null){
				synchronized (parent.modifications) {
					parent.children.remove(this);
					parent.modifications.add(Modification.Children);
				}
			}
			parent = newParent;
			if (parent != null){
				synchronized (parent.modifications) {
					parent.children.add(this);
					parent.modifications.add(Modification.Children);
				}
			}
		}
	}

	/**
	 * @return the nodeType
	 */
	public NodeType getNodeType() {
		return nodeType;
	}

	/**
	 * Returns the parent of this node or null for a root node.
	 * @return the parent of this node
	 */
	public Node getParent(){
		synchronized (modifications) {
			return parent;
		}
	}
	
	/**
	 * Returns the number of children of this node.
	 * @return the number of children of this node
	 */
	public int getChildCount(){
		return getChildren().size();
	}
	
	/**
	 * @return true, if this node has children, otherwise false
	 */
	public boolean hasChildren(){
		return !getChildren().isEmpty();
	}
	
	/**
	 * @return the immutable list of children of this node
	 */
	public List<Node> getChildren(){
		synchronized(modifications) {
			if (modifications.contains(Modification.Children)) {
				unmodifiableChildren = Collections.unmodifiableList(new ArrayList<Node>(children));
				modifications.remove(Modification.Children);
			}
		}
		return unmodifiableChildren;
	}
	
	/**
	 * Removes the children of this node.
	 */
	public void clearChildren(){
		synchronized (modifications) {
			children.clear();
			modifications.add(Modification.Children);
		}
	}
	
	/**
	 * Returns the index of the given node c in the children as seen from this node.
	 * Please note that this index does not need to correspond to the DFS numbers,
	 * because this implementation updates the children associations of parent nodes
	 * from time to time.
	 * @param c a child node of this node
	 * @return the index of the child node
	 */
	public int indexOfChild(Node c){
		return getChildren().indexOf(c);
	}
	
	void addEdge(Edge e){
		if (e.getSource() == this || e.getTarget() == this){
			synchronized (modifications) {
				// Both lists grow together under one lock, which keeps their indices aligned for
				// getEdgeTo.
				edges.add(e);
				modifications.add(Modification.Edges);
				connectedNodes.add(e.getOpposite(this));
				modifications.add(Modification.ConnectedNodes);
			}
		}else{
			throw new IllegalArgumentException("Can only add edge to this node if edge is connected to this node.");
		}
	}

	void removeEdge(Edge e){
		synchronized (modifications) {
			edges.remove(e);
			modifications.add(Modification.Edges);
			connectedNodes.remove(e.getOpposite(this));
			modifications.add(Modification.ConnectedNodes);
		}
	}
	
	public List<Edge> getEdges(){
		synchronized (modifications) {
			if (modifications.contains(Modification.Edges)){
				unmodifiableEdges = Collections.unmodifiableList(new ArrayList<Edge>(edges));
				modifications.remove(Modification.Edges);
			}
		}
		return unmodifiableEdges;
	}
	
	/**
	 * Returns the edge from this node to the assigned target node.
	 * @param target the target node of the edge
	 * @return the edge between this node and the target
	 */
	public Edge getEdgeTo(Node target) {
		synchronized (modifications) {
			// Relies on edges and connectedNodes being parallel lists, with the opposite node of
			// edges[i] stored at connectedNodes[i], as addEdge appends them. An unconnected target
			// gives index -1, and get then throws IndexOutOfBoundsException.
			return getEdges().get(getConnectedNodes().indexOf(target));
		}
	}

	/**
	 * Checks if this node is connected to the passed node.
	 * @param target an arbitrary node
	 * @return true, if this node is directly connected to the passed node
	 */
	public boolean isConnectedTo(Node target){
		return getConnectedNodes().contains(target);
	}
	
	public List<Node> getConnectedNodes(){
		synchronized (modifications) {
			if (modifications.contains(Modification.ConnectedNodes)){
				unmodifiableConnectedNodes = Collections.unmodifiableList(new ArrayList<Node>(connectedNodes));
				modifications.remove(Modification.ConnectedNodes);
			}
		}
		return unmodifiableConnectedNodes;
	}
	
	public Collection<Node> getConnectedLeaves(){
		ArrayList<Node> connectedLeaves = new ArrayList<Node>();
		for (Edge e : getEdgesToLeaves()){
			connectedLeaves.add(e.getOpposite(this));
		}
		return connectedLeaves;
	}
	
	public Collection<Edge> getEdgesToLeaves(){
		ArrayList<Edge> leafEdges = new ArrayList<Edge>();
		for (Edge e : getEdges()){
			if (e.getOpposite(this).isCurrentLeaf()){
				leafEdges.add(e);
			}
		}
		return leafEdges;
	}
	
	void setLowDFS(int lo) {
		dfsNumbers.setLo(lo);
	}
	
	public int getLowDFS() {
		return dfsNumbers.getLo();
	}

	void setHighDFS(int hi) {
		dfsNumbers.setHi(hi);
	}
	
	public int getHighDFS() {
		return dfsNumbers.getHi();
	} 

	public int getDFSSpan(){
		return getHighDFS() - getLowDFS(); 
	}
	
	/**
	 * Stores the original node span in the graph into this node. The actual low
	 * and high values for the dfs interval may change, but this value is constant.
	 * @param lo the low value of the original node span
	 * @param hi the high value of the original node span
	 */
	public void setNodeSpan(long lo, long hi) {
		setAttributeValue(N_VSPAN_LO, (Long) lo);
		setAttributeValue(N_VSPAN_HI, (Long) hi);
	}

	/**
	 * @see #setNodeSpan(long, long)
	 * @return the original low value of the set of nodes which have been merged into this node
	 */
	public long getNodeSpanLow(){
		// Returns -1 when no span was stored.
		return (Long) (hasAttribute(N_VSPAN_LO) ? getAttributeValue(N_VSPAN_LO) : -1L);
	}

	/**
	 * @see #setNodeSpan(long, long)
	 * @see #getNodeSpanLow()
	 * @return the original high value of the set of nodes which have been merged into this node
	 */
	public long getNodeSpanHigh(){
		return (Long) (hasAttribute(N_VSPAN_HI) ? getAttributeValue(N_VSPAN_HI) : -1L);
	}

	public int getKeywordCount(){
		return keywords.size();
	}
	
	public String getKeyword(int i){
		return keywords.get(i);
	}
	
	public void addKeyword(String kwd){
		keywords.add(kwd);
	}

	public void addKeywords(Collection<String> kwds){
		keywords.addAll(kwds);
	}
	
	/*
	 * Stores the individual layouts, visual mappings etc. depending on this node
	 * and on the type of the view. Every view holds an own structure for the
	 * attached NodeViewContexts.
	 */
	private final HashMap<AbstractViewPanel, DefaultViewNodeContext> viewNodeContexts = 
											new HashMap<AbstractViewPanel, DefaultViewNodeContext>();
	
	/**
	 * One context per view. Attaching again for the same view replaces the old one.
	 */
	public void attachViewNodeContext(AbstractViewPanel view, DefaultViewNodeContext context){
		viewNodeContexts.put(view, context);
	}

	public DefaultViewNodeContext getViewNodeContext(AbstractViewPanel view){
		return viewNodeContexts.get(view);
	}
	
	/**
	 * The returned key set is a live view of the map and follows later attachments.
	 */
	public Set<AbstractViewPanel> getCompatibleViews(){
		return viewNodeContexts.keySet();
	}
	
	@Override
	public String toString() {
		return getLabel();
	}
	
	private final Range<Integer> dfsNumbers = new Range<Integer>(0, 0);
	
	private final Rectangle2D.Float bounds = new Rectangle2D.Float(0, 0, 0, 0); 
	private final Point2f relativeLocation = new Point2f(0, 0);
	private final Point2f absoluteLocation = new Point2f(-1, -1);
	private boolean isBoundsValid = false;
	private Layout.LayoutStatus layoutStatus = Layout.LayoutStatus.NO_LAYOUT;
	
	public final Point2f actualLocation = new Point2f(-1, -1);
	public float actualRadius = -1;
	public final float[] actualColor = {0, 0, 0, 0};
	public String url = null;
	public int ACLevel = -1;
	
	public Point2f getRelativeLocation() {
		return relativeLocation;
	}

	public void setRelativeLocation(Point2f p) {
		setRelativeLocation(p.x, p.y);
	}

	public void setRelativeLocation(float x, float y) {
		relativeLocation.set(x, y);
		// Invalidation comes before getAbsoluteLocation below, so that actualLocation receives the
		// recomputed value and not the stale cache.
		invalidateAbsoluteLocations();
		invalidateBounds();
		actualLocation.set(getAbsoluteLocation());
	}

	private boolean isAbsoluteLocationValid = false;
	
	/**
	 * Absolute position is the sum of relative locations up the parent chain. For relative (1,2),
	 * parent (10,0) and root (5,5), it is (16,7). The result is cached until
	 * invalidateAbsoluteLocations runs on this node or an ancestor.
	 */
	public Point2f getAbsoluteLocation() {
		if (!isAbsoluteLocationValid){
			absoluteLocation.set(relativeLocation);
			Node p = getParent();
			while (p != null){
				absoluteLocation.set(absoluteLocation.x + p.relativeLocation.x, absoluteLocation.y + p.relativeLocation.y);
				p = p.getParent();
			}
			isAbsoluteLocationValid = true;
		}
		return absoluteLocation;
	}

	public void setAbsoluteLocation(Point2f absLoc) {
		if (getParent() == null){
			relativeLocation.set(absLoc);
		}else{
			Point2f pa = getParent().getAbsoluteLocation();
			relativeLocation.set(absLoc.x - pa.x, absLoc.y - pa.y);
		}
		absoluteLocation.set(absLoc);
		actualLocation.set(absLoc);
		invalidateAbsoluteLocations();
		invalidateBounds();
	}
	
	private void invalidateAbsoluteLocations(){
		isAbsoluteLocationValid = false;
		for (Node c : getChildren()){
			c.invalidateAbsoluteLocations();
		}
	}
	
	private synchronized void invalidateBounds(){
		Node node = this;
		// Bounds of a node depend on its siblings and on its children, so invalidation starts at
		// the root and clears the whole tree. The descent stops below nodes whose bounds were
		// already invalid.
		while (node.getParent() != null){
			node = node.getParent();
		}
		Stack<Node> nodes = new Stack<Node>();
		nodes.add(node);
		while (!nodes.isEmpty()){
			node = nodes.pop();
			if (node.isBoundsValid){
				node.isBoundsValid = false;
				nodes.addAll(node.getChildren());
			}
		}
	}
	
	/**
	 * Sets the label for this node.
	 * @param label the new label of this node
	 * @see #getLabel()
	 */
	void setLabel(String label){
		this.label = label;
	}
	
	/**
	 * Returns the node label, which is either composed of its keywords and/or
	 * its id or its label if set manually.
	 * @return the label of this node
	 */
	public String getLabel(){
		if (label == null){
			aggregateLabel(N_MRV);
		}
		return label;
	}
	
	
	
	
	public int getDepth(){
		// A depth of -1 marks the cached depth as unknown. A root has depth 0.
		if (depth == -1){
			Node node = this;
			depth = 0;
			while (node.getParent() != null){
				node = node.getParent();
				depth++;
			}
		}		
		return depth;
	}
	
	public void invalidateDepth(){
		Stack<Node> nodes = new Stack<Node>();
		nodes.push(this);
		while (!nodes.isEmpty()){
			Node node = nodes.pop();
			node.depth = -1;
			nodes.addAll(node.getChildren());
		}
	}
	
	public int getLocalDegree(){
		int localDegree = 0;
		for (Edge e : getEdges()){
			// Counts only edges to siblings. For a root, other parentless neighbours count, since
			// both parents are null.
			if (e.getOpposite(this).getParent() == getParent())
				localDegree++;
		}
		return localDegree;
	}
	
	public void setLayoutStatus(Layout.LayoutStatus ls){
		layoutStatus = ls;
	}
	
	public Layout.LayoutStatus getLayoutStatus(){
		return layoutStatus;
	}
	
	/**
	 * Strict: a node is not its own ancestor, and null is never an ancestor.
	 */
	public boolean isAncestor(Node node){
		if (node == null)
			return false;
		Node n = this;
		while (n.getParent() != null){
			if (n.getParent() == node)
				return true;
			n = n.getParent();
		}
		return false;
	}
	
	/**
	 * Returns whether this node has more child nodes next to its 
	 * low and high dfs nodes which means that this node could be 
	 * expanded.
	 * @return <code>true</code>, if there exists at least one node between the low and high dfs value of this node, <code>false</code> otherwise
	 */
	public boolean isExpandable(){
		// True when either the current DFS interval or the original span covers more than one
		// number. With lo = hi and no stored span (both -1), the result is false.
		return dfsNumbers.getHi() - dfsNumbers.getLo() != 0 || 
				getNodeSpanHigh() - getNodeSpanLow() != 0;
	}
	
	/**
	 * Determines whether this node is a leaf respective to the current
	 * hierarchical state, i.e., whether this node is currently expanded or not.
	 * Hidden or expanded nodes have no children temporally.
	 * @return <code>true</code>, if this node has no children because it is hidden, <code>false</code> otherwise
	 */
	public boolean isCurrentLeaf(){
		return getChildCount() == 0;
	}

	/**
	 * @return whether this node is opened in the visualization
	 */
	public boolean isExpanded() {
		return isExpanded;
	}

	/**
	 * @param isOpen set this node opened in the visualization if true
	 */
	void setExpanded(boolean isOpen) {
		this.isExpanded = isOpen;
	}
	
	/**
	 * Computes the number of the leaf nodes where this node was partitioned 
	 * into, i.e., the number of leaf nodes in the hidden or closed subtree 
	 * of this node.
	 * @return the number of leaf nodes in the current graph or shown subgraph
	 */
	public int getCurrentSize(){
		return getCurrentLeafNodes().size();
	}
	
	/**
	 * @return the first child of this node's children
	 */
	public Node getLeftMostChild() {
		// Throws IndexOutOfBoundsException when there are no children.
		return getChildren().get(0);
	}
	
	/**
	 * @return the last child of this node's children
	 */
	public Node getRightMostChild() {
		// Holding the lock keeps both getChildren calls on the same snapshot.
		synchronized (modifications) {
			return getChildren().get(getChildren().size() - 1);
		}
	}
	
	/**
	 * @return the left sibling of this node
	 */
	public Node getLeftSibling(){
		synchronized (modifications) {
			if (getParent() == null) {
				return null;
			}
			synchronized (getParent().modifications) {
				int index = getParent().getChildren().indexOf(this);
				// The first child has no left sibling.
				if (index <= 0)
					return null;
				return getParent().getChildren().get(index-1);
			}
		}
	}
	
	/**
	 * @return the right sibling of this node
	 */
	public Node getRightSibling(){
		synchronized (modifications) {
			if (getParent() == null) {
				return null;
			}
			synchronized (getParent().modifications) {
				int index = getParent().getChildren().indexOf(this);
				if (index >= getParent().getChildren().size()-1)
					return null;
				else
					return getParent().getChildren().get(index+1);
			}
		}
	}
	
	/**
	 * Returns the first sibling from the left of this node or null,
	 * if no parent-child relationships exist, i.e., this node is a root.
	 * 
	 * @return the first node from the left
	 */
	public Node getLeftMostSibling(){
		synchronized (modifications) {
			if (getParent() == null) {
				return null;
			}
			synchronized (getParent().modifications) {
				return getParent().getLeftMostChild();
			}
		}
	}
	
	/**
	 * Returns the first sibling from the right of this node or null,
	 * if no parent-child relationships exist, i.e., this node is a root.
	 * @return the first node from the right
	 */
	public Node getRightMostSibling(){
		synchronized (modifications) {
			if (getParent() == null) {
				return null;
			}
			synchronized (getParent().modifications) {
				return getParent().getRightMostChild();
			}
		}
	}
	
	/**
	 * Returns a list of all children nodes, children of these children nodes etc.
	 * @return a list of all descendants of this node
	 */
	public ArrayList<Node> getDescendants(){
		// Depth-first order, excluding this node itself.
		ArrayList<Node> desc = new ArrayList<Node>();
		Stack<Node> nodes = new Stack<Node>();
		nodes.push(this);
		while (!nodes.isEmpty()){
			Node n = nodes.pop();
			for (Node c : n.getChildren()){
				desc.add(c);
				nodes.push(c);
			}
		}
		return desc;
	}
	
	/**
	 * Returns all currently leaf nodes are descendants of this node or this
	 * node itself, if it is a leaf of the current graph.
	 * 
	 * @return a list of nodes, which are current leaves
	 */
	public ArrayList<Node> getCurrentLeafNodes(){
		// Includes this node itself when it has no children.
		ArrayList<Node> leaves = new ArrayList<Node>();
		Stack<Node> nodes = new Stack<Node>();
		nodes.push(this);
		while (!nodes.isEmpty()){
			Node n = nodes.pop();
			if (n.isCurrentLeaf())
				leaves.add(n);
			else
				for (Node c : n.getChildren())
					nodes.push(c);
		}
		return leaves;
	}
	
	/**
	 * An edge between two leaves of this subtree appears twice, once from each end.
	 */
	public Collection<Edge> getAllLeafEdges(){
		ArrayList<Edge> allLeafEdges = new ArrayList<Edge>();
		for (Node leaf : getCurrentLeafNodes()){
			allLeafEdges.addAll(leaf.getEdgesToLeaves());
		}
		return allLeafEdges;
	}
	
	private void aggregateLabel(String weightingParameter){
		StringBuilder labelBuilder = new StringBuilder();
		// A node with no children, or one that carries its own keywords, is labelled from its
		// keywords, or from its id if it has none. A single child passes on its label, which may
		// recurse.
		if (getChildCount() == 0 || (getChildCount() > 0 && keywords.size() > 0)){
			if (!keywords.isEmpty()){
				int i = 0;
				for (String w : keywords){
					labelBuilder.append(w);
					if (++i < keywords.size())
						labelBuilder.append(", ");
				}
			}else{
				labelBuilder.append(id);
			}
		}else if (getChildCount() == 1){
			labelBuilder.append(getLeftMostChild().getLabel());
		}else{
			// Three passes: each word first gets the summed weighting attribute of the leaves that
			// carry it, with a missing attribute counting as 0. Each leaf then gets the mean of
			// its words' weights. Each word finally gets the sum of those leaf means.
			HashMap<String, Float> allWords = new HashMap<String, Float>();
			HashMap<Node, Float> nodeKeywordWeight = new HashMap<Node, Float>();
			ArrayList<Node> leaves = getCurrentLeafNodes();

			for (Node node : leaves){
				for (String w : node.keywords){
					if (!allWords.containsKey(w))
						allWords.put(w, 0f);
					Object o = node.getAttributeValue(weightingParameter);
					float val = o != null ? ((Number)o).floatValue() : 0;
					float weight = allWords.get(w) + val;
					allWords.put(w, weight);
				}
			}

			for (Node node : leaves){
				float sumWeight = 0;
				for (String w : node.keywords){
					sumWeight += allWords.get(w);
				}
				// A leaf without keywords gets 0/0, which is NaN in float arithmetic, but that
				// value adds to no word in the next pass.
				nodeKeywordWeight.put(node, sumWeight / node.keywords.size());
			}

			allWords.clear();
			for (Node node : leaves){
				float val = nodeKeywordWeight.get(node);
				for (String w : node.keywords){
					if (!allWords.containsKey(w))
						allWords.put(w, 0f);
					float weight = allWords.get(w) + val;
					allWords.put(w, weight);
				}
			}

			ArrayList<String> rankedWords = new ArrayList<String>(allWords.keySet());
			// Sorts descending by the final word weight, so the label takes the top words.
			Collections.sort(rankedWords, new Comparator<String>(){

				@Override
				public int compare(String o1, String o2) {
					return Float.compare(allWords.get(o2), allWords.get(o1));
				}
			});

			// Takes round(log2(leaf count)) words, capped by the number of distinct words. 2
			// leaves give 1 word, 3 give 2, and 8 give 3.
			int wordCount = Math.min(rankedWords.size(), (int)Math.round((Math.log(leaves.size()) / Math.log(2))));
			for (int i = 0; i < wordCount; ++i){
				labelBuilder.append(rankedWords.get(i));
				if (i < wordCount-1)
					labelBuilder.append(", ");
			}
		}
		// Falls back to the id when every branch produced nothing.
		if (labelBuilder.length() == 0){
			labelBuilder.append(id);
		}
		label = labelBuilder.toString();
	}
	
	public float getWeight() {
		float w = 0;
		for (Edge e : getEdges()) {
			// Sums only the weights of edges to siblings, with the same rule as getLocalDegree.
			if (e.getOpposite(this).getParent() != getParent())
				continue;
			w += e.getWeight();
		}
		return w;
	}
	
	public float getRadius(){
		Number sizeValue = (Number)getAttributeValue(N_SIZE);
		Float size = sizeValue != null ? sizeValue.floatValue() : null;
		// Without a stored size, the count of current leaves is used.
		if (size == null)
			size = (float) getCurrentSize(); 
		// Radius of a disc whose area is about half the size, never below 2. A size of 100 gives
		// about 3.99, and a size of 10 gives 2.
		return (float) Math.max(2, Math.sqrt(size / (2 * Math.PI)));
	}
	
	public synchronized Rectangle2D.Float getBounds(){
		if (!isBoundsValid){
			// compute bounds
			bounds.setFrame(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
			if (!isCurrentLeaf() && getLayoutStatus() == Layout.LayoutStatus.LAYOUT_DONE){
				for (Node c : getChildren()){
					java.awt.geom.Rectangle2D.Float cBounds = c.getBounds();
					if (cBounds.x < bounds.x)
						bounds.x = cBounds.x;
					if (cBounds.y < bounds.y)
						bounds.y = cBounds.y;
					// While the children are scanned, width and height hold the right and bottom
					// edges rather than sizes. The frame starts at MAX_VALUE and -MAX_VALUE so
					// that the first child replaces all four values. For children spanning x
					// 10..30 and 40..50, x ends at 10, width holds 50, and the subtraction below
					// gives 40.
					if (cBounds.x + cBounds.width > bounds.width)
						bounds.width = cBounds.x + cBounds.width;
					if (cBounds.y + cBounds.height > bounds.height)
						bounds.height = cBounds.y + cBounds.height;
				}
				bounds.width -= bounds.x;
				bounds.height -= bounds.y;
			}else{
				if (getParent() == null){
					bounds.setFrame(getAbsoluteLocation().x - 500, getAbsoluteLocation().y - 500, 1000, 1000);
				}else{
					Node p = getParent();
					// Walks up past single-child ancestors to the nearest one that has several
					// children to measure distances against.
					while (p.getChildCount() <= 1 && p.getParent() != null){
						p = p.getParent();
					}
					if (p.getChildCount() > 1){
						float minDist = Float.MAX_VALUE;
						for (Node c : p.getChildren()){
							if (isAncestor(c) || c == this) 
								continue;
							float dist = c.getAbsoluteLocation().distance(getAbsoluteLocation());
							// Scales the gap to a sibling by this node's share of the two radii,
							// so a larger node claims more of the space between them.
							float weight = getRadius() / (getRadius() + c.getRadius());
							dist *= weight;
							if (dist < minDist)
								minDist = dist;
						}
						// Half side of a square inscribed in a circle of radius minDist. For
						// minDist 10, a is about 7.07 and the square is about 14.14 wide.
						float a = (float) Math.sqrt(minDist * minDist / 2.0f);
						bounds.setFrame(getAbsoluteLocation().x - a, getAbsoluteLocation().y - a, 2 * a, 2 * a);
					}else{
						bounds.setFrame(getAbsoluteLocation().x - 500, getAbsoluteLocation().y - 500, 1000, 1000);
					}
				}
			}
			isBoundsValid = true;
		}
		return bounds;
	}
		
	public static void hookNodeListToNode(Node parent, Collection<Node> nodes){
		assert !nodes.contains(parent);
		ArrayList<Node> oldChildren = new ArrayList<Node>(parent.children);
		ArrayList<Node> nodeList = new ArrayList<Node>(nodes);
		// we have to set all current children to root nodes, because no clean state
		// may exist for pending modifications
		for (Node c : oldChildren){
			c.parent = null;
		}
		// replace child nodes by new set
		parent.children.clear();
		for (Node n : nodeList){
			n.setParent(parent);
		}
		// children which are root nodes now have to be deleted
		Stack<Node> nodeStack = new Stack<Node>();
		for (Node c : oldChildren){
			if (!parent.children.contains(c))
				nodeStack.push(c);
		}
		// Detached children take their whole subtrees with them: grandchildren are pushed before
		// clearChildren empties the list. Their edges are left in place.
		while (!nodeStack.isEmpty()){
			Node n = nodeStack.pop();
			n.setParent(null);
			nodeStack.addAll(n.children);
			n.clearChildren();
		}
		oldChildren.clear();
		nodeList.clear();
		// Depths of every node below parent may have changed, so their cached values are reset.
		parent.invalidateDepth();
	}

	public void compact(){
		synchronized(children) {
			Stack<Node> nodeStack = new Stack<Node>();
			nodeStack.push(this);
			while (!nodeStack.isEmpty()){
				Node n = nodeStack.pop();
				n.children.trimToSize();
				// Reorders each child list in the subtree by id, which changes indexOfChild and
				// the sibling results. A null id throws NullPointerException in compareById.
				Collections.sort(n.children, compareById);
				synchronized (n.modifications) { n.modifications.add(Modification.Children); }
				n.keywords.trimToSize();
				nodeStack.addAll(n.children);
			}
		}
	}
	
	/**
	 * Tests all descendants of the given node and all directly connected
	 * nodes (neighbors) of those nodes for equality. The set operation
	 * produces the set of all directly connected nodes not belonging to
	 * the set of descendants of this node. This set not belonging to
	 * our set of descendants we call lost nodes. If there exist such
	 * lost nodes, a severe message is logged, otherwise not.
	 */
	public void testForLostNodes(){
		// Lists neighbours of descendants that lie outside the descendant set. Only their count is
		// logged.
		HashSet<Node> allNodesInEdges = new HashSet<Node>();
		List<Node> allNodesInGraph = getDescendants();
		for (Node n : allNodesInGraph){
			allNodesInEdges.addAll(n.getConnectedNodes());
		}
		allNodesInEdges.removeAll(allNodesInGraph);
		if (allNodesInEdges.size() > 0){
			Logger logger = Logger.getLogger("cgv");
			logger.severe("During computations, "+allNodesInEdges.size()+
					" node(s) have been lost and are no longer connected to the clustered graph");
		}
	}
	
	public static Comparator<Node> compareById = new Comparator<Node>(){
		@Override
		public int compare(Node o1, Node o2) {
			return o1.id.compareTo(o2.id);
		}
	};
	
	/**
	 * Compares some nodes by its labels alphanumerically.
	 */
	public static Comparator<Node> compareByLabel = new Comparator<Node>(){
		@Override
		public int compare(Node o1, Node o2) {
			return o1.getLabel().compareTo(o2.getLabel());
		}
	};

}
