package cgv.datastructures;

import cgv.clustering.BiConnectedComponentClustering;
import cgv.clustering.BucketClustering;
import cgv.clustering.ConnectedComponentClustering;
import cgv.clustering.MarkovClustering;
import cgv.clustering.PeelOneClustering;
import cgv.filtering.AndFilter;
import cgv.filtering.Filter;
import cgv.filtering.FilterFactory;
import cgv.filtering.OrFilter;
import cgv.filtering.RangeFilter;
import cgv.filtering.ThresholdFilter;
import cgv.interaction.GraphCommand;
import cgv.interaction.History;
import cgv.io.AdjacencyReader;
import cgv.layout.Layout;
import cgv.threading.SwingWorkerEx;
import cgv.threading.SwingWorkerScheduler;
import cgv.visualcomponents.AbstractViewPanel;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
  * This class implements the underlying data structure to represent a clustered 
  * graph with an associated hierarchy.<br><br>
  * A graph is modelled by a set of {@link Node}s (item <tt>nodes</tt>) and a
  * set of {@link Edge}s (item <tt>edges</tt>). Each graph has a unique root node
  * (item <tt>root</tt>). 
 */
public class ClusteredGraph {

  /** Aggregate type defining the aggregate operation to use. */
  public enum Aggregate { SUM, COUNT, AVG, MIN, MAX };

  /** Contains mappings between aggregate parameter names and aggregate types */
  static HashMap<String, Aggregate> parameterToAggregate = new HashMap<String, Aggregate>();

  // Statics
  /** The shared empty clustered graph. Initialized in emptyClusteredGraph(). */
  private static ClusteredGraph emptyClusteredGraph = null;

  // Unique values and identifiers
  /** The number of nodes in this clustered graph. */
  private long nodeCount;
  /** The number of edges in this clustered graph. */
  private long edgeCount;

  // Nodes, Edges, Events and Listeners
  /** A set of nodes of this clustered graph. */
  private final HashSet<Node> nodes;
  /** A set of node identifiers used in this clustered graph. */
  private final HashSet<String> nodeIds;
  /** A set of edges of this clustered graph. */
  private final HashSet<Edge> edges;
  /** A set of registered listeners for GraphEvents.*/
  private final WeakHashMap<GraphListener, Void> listeners;

  /** The file(s) from which this tree was initialized. Usually this will be a single file. */
  public final ArrayList<URL> dataFiles;

  // Hierarchy
  /** The hierarchy of this clustered graph. */
  private Node root;

  /** The cached antichain nodes. */
  private ArrayList<Node> antiChainNodes;
  /** The unmodifiable cached antichain nodes. */
  private List<Node> unmodifiableAntiChainNodes;
  /** The cached antichain edges. */
  private ArrayList<Edge> antiChainEdges;
  /** The unmodifiable cached antichain edges. */
  private List<Edge> unmodifiableAntiChainEdges;
  /** Maximal depth of this clustered graph. This depth needs to be recomputed when nodes open/close. */
  private int maxDepth;
  /** Set once the inner nodes hold the sums of their leaves, so that a later run starts afresh. */
  private boolean aggregated;

  // Selection
  /** Currently active element of this clustered graph. */
  private Element activeElement;
  /** Number of currently selected nodes. */
  private int selectedNodesCount;
  /** Number of currently selected edges. */
  private int selectedEdgesCount;
  /** Flag whether active element is locked. */
  private boolean isActiveElementLocked;

  // DFS
  /** DFS parent map. */
  public final HashMap<Long, Long> dfsParentMap;

  // Attributes
  /** Node attribute manager associated to this clustered graph. */
  final AttributeManager nodeAttributes;
  /** Edge attribute manager associated to this clustered graph. */
  final AttributeManager edgeAttributes;

  // Filters
  /** Root node filter which holds all node filters. */
  private Filter nodeFilterRoot;
  /** Edge filter which holds all edge filters. */
  private Filter edgeFilterRoot;
  /** Change listener to be notified if the filters are changed. */
  private final ChangeListener filterChangeListener;

  // Views
  /** Set of view classes compatible with this clustered graph. */
  final HashSet<Class<?>> compatibleViews;

  // Constructor
  /** Creates an empty ClusteredGraph object and initializes this clustered graph */
  public ClusteredGraph() {
    // Set the aggregation function to use
    // Every instance writes the same entry into the static map, so repeated construction changes
    // nothing.
    parameterToAggregate.put(Node.N_SIZE, Aggregate.SUM);

    // Counters
    nodeCount = 0;
    edgeCount = 0;

    // Nodes, Edges, Events and Listeners
    nodes = new HashSet<Node>();
    nodeIds = new HashSet<String>();
    edges = new HashSet<Edge>();
    listeners = new WeakHashMap<GraphListener, Void>();
    dataFiles = new ArrayList<URL>();

    // Hierarchy
    root = null;
    antiChainNodes = new ArrayList<Node>();
    // The wrappers expose the lists read-only. updateAntiChain replaces lists and wrappers
    // together.
    unmodifiableAntiChainNodes = Collections.unmodifiableList(antiChainNodes);
    antiChainEdges = new ArrayList<Edge>();
    unmodifiableAntiChainEdges = Collections.unmodifiableList(antiChainEdges);
    maxDepth = -1;

    // Selection
    activeElement = null;
    selectedNodesCount = 0;
    selectedEdgesCount = 0;
    isActiveElementLocked = false;

    // DFS
    dfsParentMap = new HashMap<Long, Long>();

    // Attributes
    nodeAttributes = new AttributeManager();
    edgeAttributes = new AttributeManager();

    // Filters
    // The change listener is attached only through setNodeFilter and setEdgeFilter, so these
    // initial filters fire no filter events.
    nodeFilterRoot = FilterFactory.newAndFilter();
    edgeFilterRoot = FilterFactory.newAndFilter();
    // Set the change listener for both filters
    filterChangeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        fireFilterEvent();
      }
    };

    // Views
    compatibleViews = new HashSet<Class<?>>();

    // Create and expand the root node
    root = createNode(Node.NodeType.Root, "ROOT");
    // The root goes through createNode, so it is counted in nodes and carries the default
    // attributes. It starts expanded, so the antichain begins at its children.
    root.setExpanded(true);
  }

  // Creators
  /** Creates a new node with the specified <tt>type</tt> and <tt>id</tt> and adds it to the
    * set of nodes. */
  public Node createNode(Node.NodeType type, String id) {
    Node n = new Node(type, id);
    // The id should be unique
    if (nodeIds.contains(id)) {
      // A duplicate id is only logged. The node is still created, and nodeIds keeps a single entry
      // for the id.
      Logger.getLogger("cgv").warning("Duplicate Node ID '" + id + "'");
    }
    Logger.getLogger("cgv").finest("Node '" + id + "' created. [" + nodeCount + "]");
    nodes.add(n);
    nodeIds.add(id);
    // Attach node attribute manager as listener
    n.addElementListener(nodeAttributes);
    // Create specific attributes for the node
    n.setAttributeValue(Node.N_SIZE, 0);
    // The attribute manager is attached before these default values are written, so it observes
    // them.
    n.setAttributeValue(Node.N_WEIGHT, 1f);
    n.setAttributeValue(Node.N_DEGREE, 0);
    n.setAttributeValue(Node.N_LOCAL_DEGREE, 0);
    // Increase node counter of this clustered graph
    nodeCount++;

    // nodeCount counts creations, while getNumberOfNodes reports the size of the set.
    return n;
  }

  /** Creates a clone node of n with the specified <tt>cn</tt> and adds it to the
    * set of nodes. */
  public Node cloneNode(Node n, int cn) {
    // Example: cn 2 and id "7" give the id "CLONE_BCC2_7".
    return(createNode(Node.NodeType.Clone, "CLONE_BCC" + cn + "_" + n.id));
  }

  /** Creates a new edge between the given <tt>source</tt> and <tt>target</tt> nodes,
    * both of which must be created and added to this clustered graph. The type of edge
    * depends on the given <tt>isDirected</tt> argument. */
  public Edge createEdge(Node source, Node target, boolean isDirected) {
    // Self edges are not supported, only warn about them.
    if (source.equals(target)) {
      // Self-edges and duplicates are only logged. The edge is still created and registered at
      // both end nodes.
      Logger.getLogger("cgv").warning("Self-edge at node " + source + "! Self-edges are not supported.");
    }
    Edge e = new Edge(source, target, isDirected);
    // Whether an equal edge exists is decided by Edge.equals.
    if (edges.contains(e)) {
      Logger.getLogger("cgv").warning("Edge " + e + " already exists.");
    }
    source.addEdge(e);
    target.addEdge(e);
    Logger.getLogger("cgv").finest("Edge " + e + " created. [" + edgeCount + "]");
    edges.add(e);
    // Attach edge attribute manager as listener
    e.addElementListener(edgeAttributes);
    e.setAttributeValue(Edge.E_WEIGHT, 1f);
    // Increase edge counter of this clustered graph
    edgeCount++;
    return e;
  }

  /** Removes the specified edge from this clustered graph. */
  public void removeEdge(Edge e) {
    edges.remove(e);
    e.getSource().removeEdge(e);
    e.getTarget().removeEdge(e);
    Logger.getLogger("cgv").finest("Edge " + e + " removed. [" + edgeCount + "]");
    // Remove the edge attribute manager as listener
    e.removeElementListener(edgeAttributes);
    edgeCount--;
  }

  // Count queries
  /** Returns the number of nodes in this clustered graph. */
  public int getNumberOfNodes() {
    return nodes.size();
  }

  /** Returns the number of edges in this clustered graph. */
  public int getNumberOfEdges() {
    return edges.size();
  }

  // View classes
  /** Returns {@code true} if the given class can be used to view this clustered graph. */
  public boolean canBeViewedBy(Class<?> c) {
    return compatibleViews.contains(c);
  }

  // Initialization
  /**
   * Initializes this clustered graph without aggregating edges or parameters.
   * @param sw                        SwingWorkerEx to stream progress information (can be {@code null}).
   * @return boolean success          Whether the process was successful or not.
   */
  public boolean initializeFlat(SwingWorkerEx<?, ?> sw) {
    initSize();
    computeMINMAX();
    initFilter();
    updateAntiChain();
    return true;
  }

  /**
   * Initializes this clustered graph and performs several computations.
   * @param sw                        SwingWorkerEx to stream progress information (can be {@code null}).
   * @return boolean success          Whether the process was successful or not.
   */
  public boolean initialize(SwingWorkerEx<?, ?> sw) {
    // Initialize size values
    initSize();

    // Aggregate edges
    long millis = System.currentTimeMillis();
    String msg = "Aggregating edges";
    Logger.getLogger("cgv").info(msg);
    if (sw != null) {
      sw.setMessage(msg);
      sw.setProgressEx(0);
      if (sw.isCancelled()) {
        return false;
      }
    }
    // Macro edges must exist before parameters are aggregated.
    int eCount = computeMacroEdges(sw);
    Logger.getLogger("cgv").info("Finished aggregating #" + (eCount / 2) + " edges (" + (System.currentTimeMillis() - millis) + "ms)");

    // Aggregate parameters
    millis = System.currentTimeMillis();
    msg = "Aggregating parameters";
    Logger.getLogger("cgv").info(msg);
    if (sw != null) {
      sw.setMessage(msg);
      sw.setProgressEx(0);
      if (sw.isCancelled()) {
        return false;
      }
    }
    // computeAGGR runs computeMINMAX, and initFilter reads those bounds for the weight range
    // filter.
    computeAGGR();
    Logger.getLogger("cgv").info("Finished aggregating node parameters (" + (System.currentTimeMillis() - millis) + "ms)");
    if (sw != null) {
      sw.setProgressEx(100);
      if (sw.isCancelled()) {
        return false;
      }
    }

    // Label
    millis = System.currentTimeMillis();
    msg = "Checking labels";
    Logger.getLogger("cgv").info(msg);
    if (sw != null) {
      sw.setMessage(msg);
      sw.setProgressEx(0);
      if (sw.isCancelled()) {
        return false;
      }
    }
    computeLabels();
    Logger.getLogger("cgv").info("Finished checking labels (" + (System.currentTimeMillis() - millis) + "ms)");
    if (sw != null) {
      sw.setProgressEx(100);
      if (sw.isCancelled()) {
        return false;
      }
    }

    // Initialize the filters
    initFilter();

    // Update the antichain
    updateAntiChain();

    // Everything's fine
    return true;
  }

  /** initializes node and edge filters */
  private void initFilter() {
    AndFilter af;
    OrFilter of;

    // ... node
    af = FilterFactory.newAndFilter();
    of = FilterFactory.newOrFilter();
    // DEGREE > 0 hides nodes without antichain edges. DEGREE itself is filled in by
    // updateAntiChain, which runs afterwards.
    if (nodeAttributes.contains(Node.N_DEGREE)) {
      ThresholdFilter tf = FilterFactory.newThresholdFilter(Node.N_DEGREE, ThresholdFilter.Predicate.GREATER, 0);
      of.addFilter(tf);
    }
    af.addFilter(of);
    setNodeFilter(af);

    // ... edge
    af = FilterFactory.newAndFilter();
    of = FilterFactory.newOrFilter();
    if (edgeAttributes.contains(Edge.E_WEIGHT)) {
      // The range covers the full current WEIGHT bounds, so initially every edge passes.
      RangeFilter rf = FilterFactory.newRangeFilter(Edge.E_WEIGHT, edgeAttributes.getMinimum(Edge.E_WEIGHT), edgeAttributes.getMaximum(Edge.E_WEIGHT));
      of.addFilter(rf);
    }
    af.addFilter(of);
    setEdgeFilter(af);
  }

  /** Initializes the sizes of this clustered graph */
  private void initSize() {
    computeDFS_SIZE(root, new int[]{0});
  }

  // Hierarchy
  /** Returns the root node of this clustered graph. */
  public Node getRoot() {
    return root;
  }

  /** Returns the maximal depth of this clustered graph. */
  public int getMaxDepth() {
    // -1 means not yet computed. Once set, the value is cached until something resets it to -1.
    if (maxDepth == -1) {
      for (Node n : getGraphNodes()) {
        if (n.getDepth() > maxDepth) {
          maxDepth = n.getDepth();
        }
      }
    }
    return maxDepth;
  }

  /** Returns the least common ancestor of the two given nodes in the hierarchy. */
  public static Node getLeastCommonAncestor(Node u, Node v) {
    Node iterNode;
    HashSet<Node> ancestorsOfFirstNode = new HashSet<Node>();
    iterNode = (u.getDepth() < v.getDepth()) ? u : v;
    // The walk stops before the root, so the root is never collected. Two nodes whose only common
    // ancestor is the root yield the root, where the second walk ends. The shallower node itself
    // is collected, so it is returned when the other node lies below it.
    while (iterNode.getParent() != null) {
      ancestorsOfFirstNode.add(iterNode);
      iterNode = iterNode.getParent();
    }
    iterNode = (u.getDepth() < v.getDepth()) ? v : u;
    while (iterNode.getParent() != null) {
      if (ancestorsOfFirstNode.contains(iterNode)) {
        return iterNode;
      }
      iterNode = iterNode.getParent();
    }
    return iterNode;
  }

  // Nodes and Edges
  /**
   * Returns a list of current leaf nodes, i.e. nodes that are displayed in the graph view.
   * @return {@code List<Node>} leaves Current leaf nodes.
   */
  public List<Node> getGraphNodes() {
    return getRoot().getCurrentLeafNodes();
  }

  /**
   * Returns a list of all nodes in the hierarchy (not only leaf nodes).
   * @return {@code List<Node>} leaves All nodes in the hierarchy.
   */
  public List<Node> getAllNodes() {
    return getRoot().getDescendants();
  }

  // Listener
  /** Registers a new GraphListener for this clustered graph. */
  public void addGraphListener(GraphListener l) {
    // The WeakHashMap does not keep listeners alive. The null value is never read.
    if (!listeners.containsKey(l)) {
      listeners.put(l, null);
    }
  }

  /** Removes the given GraphListener for this clustered graph. */
  public void removeGraphListener(GraphListener l) {
    if (listeners.containsKey(l)) {
      listeners.remove(l);
    }
  }

  // Events
  /** Fires a GraphEvent of the given type before the action is actually performed. */
  private void fireBeforeGraphEvent(GraphEvent e) {
    // The requester is notified first if it is a registered listener, then all others, and it is
    // not notified twice.
    Object requester = e.getSource();
    if (listeners.containsKey(requester)) {
      ((GraphListener) requester).beforeGraphEvent(e);
    }
    for (GraphListener l : listeners.keySet()) {
      if (l == requester) {
        continue;
      }
      l.beforeGraphEvent(e);
    }
  }

  /**
   * Fires a GraphEvent of the given type after the action is actually performed. The
   * GraphEvent is published to the requester first, if it is a registered GraphListener,
   * henceafter, the GraphEvent is published to all other registered GraphListeners.
   */
  private void fireAfterGraphEvent(GraphEvent e) {
    Object requester = e.getSource();
    if (listeners.containsKey(requester)) {
      ((GraphListener) requester).afterGraphEvent(e);
    }
    for (GraphListener l : listeners.keySet()) {
      if (l == requester) {
        continue;
      }
      l.afterGraphEvent(e);
    }
  }

  // Transactions
  /** Create and invoke an expand/collapse command for the given node. */
  public GraphCommand createExpandCollapseCommand(Object requester, Node node) {
    if (node == null) {
      return null;
    }
    if (!node.isExpandable()) {
      return null;
    }
    if ((node.getParent() == null) && node.isExpanded()) {
      return null;
    }
    return(createAndInvokeGraphCommand(requester, GraphCommand.CommandType.EXPAND_COLLAPSE, Arrays.asList(node)));
  }

  /**
   * Creates and invokes an expand/collapse command for the given list of nodes.
   * @param requester                 Object from which the command is sent.
   * @param nc                        Nodes to expand or collapse.
   * @return GraphCommand             The command which was created.
   */
  public GraphCommand createExpandCollapseCommand(Object requester, Collection<Node> nc) {
    if (nc == null) {
      return null;
    }
    if (nc.size() == 0) {
      return null;
    }
    // Determine the list of nodes that this command affects
    ArrayList<Node> validNodes = new ArrayList<Node>();
    for (Node node : nc) {
      if (node == null) {
        continue;
        // If only one node is given, then don't expand/collapse if node is
        // not expandable. Otherwise, skip current leaf nodes.
      } else if (((nc.size() == 1) ? !node.isExpandable() : node.isCurrentLeaf())) {
        // A single node is accepted if it is expandable, even as a current leaf, which
        // expandCollapseNode then loads. With several nodes, current leaves are always skipped.
        continue;
      } else if ((node.getParent() == null) && node.isExpanded()) {
        continue;
      } else {
        validNodes.add(node);
      }
    }

    // The given list of nodes does not contain any candidate
    if (validNodes.size() == 0) {
      return null;
    }

    // Create and invoke the command
    return(createAndInvokeGraphCommand(requester, GraphCommand.CommandType.EXPAND_COLLAPSE, validNodes));
  }

  /** Expands all collapsed ancestors of the given node and issues an expand command for the topmost of them */
  public GraphCommand createDeepExpandCommand(Object requester, Node node) {
    if (node == null) {
      return null;
    }
    // A current leaf starts the walk at its parent, since the leaf itself is not opened.
    Node n = node.isCurrentLeaf() ? node.getParent() : node;
    Node lastUnexpanded = null;
    while (n != getRoot()) {
      if (!n.isExpanded()) {
        lastUnexpanded = n;
        // Ancestors are opened directly, without events or a command.
        n.setExpanded(true);
      }
      n = n.getParent();
    }
    if (lastUnexpanded == null) {
      return null;
    } else {
      // The topmost ancestor is closed again, so that the issued EXPAND_COLLAPSE command is what
      // opens it. null means every ancestor was already open and nothing changed.
      lastUnexpanded.setExpanded(false);
    }
    return(createAndInvokeGraphCommand(requester, GraphCommand.CommandType.EXPAND_COLLAPSE, Arrays.asList(lastUnexpanded)));
  }

  /** Opens all external (collapsed) nodes in the set of nodes reachable from the candidates list */
  public GraphCommand createFullExpandCommand(Object requester, Collection<Node> candidates) {
    // Check input for null and emptyness
    if (candidates == null) {
      return null;
    }
    if (candidates.size() == 0) {
      return null;
    }

    // List of nodes to open
    ArrayList<Node> nodesToOpen = new ArrayList<Node>();
    Stack<Node> nodeStack = new Stack<Node>();

    // Expand everything below all candidates
    for (Node n : candidates) {
      // Do nothing for current leaf nodes
      if (n.isCurrentLeaf() || n.isExpanded()) {
        continue;
      }
      // The candidate itself stays collapsed so that the command toggles it open. Everything below
      // it is opened directly.
      nodesToOpen.add(n);
      nodeStack.addAll(n.getChildren());
      while (!nodeStack.isEmpty()) {
        Node c = nodeStack.pop();
        if (!c.isCurrentLeaf()) {
          // Current leaves are never marked expanded. The walk ends at them.
          c.setExpanded(true);
          nodeStack.addAll(c.getChildren());
        }
      }
    }

    // List must at least contain one node to expand
    if (nodesToOpen.size() == 0) {
      return null;
    }

    // Create and invoke the command
    return(createAndInvokeGraphCommand(requester, GraphCommand.CommandType.EXPAND_COLLAPSE, nodesToOpen));
  }

  /** Closes all internal (expanded) nodes in the set of nodes reachable from the candidates list */
  public GraphCommand createFullCollapseCommand(Object requester, Collection<Node> candidates) {
    // Check input for null and emptyness
    if (candidates == null) {
      return null;
    }
    if (candidates.size() == 0) {
      return null;
    }

    boolean changeOccurred = false;

    // List of nodes to collapse
    ArrayList<Node> parentsToClose = new ArrayList<Node>();
    HashSet<Node> cand = new HashSet<Node>();
    // Candidates are grouped by parent. A parent is collapsed only when all of its children are
    // candidates. The HashSet drops duplicate candidates, so the size comparison stays correct.
    HashMap<Node, HashSet<Node>> candidatesToClose = new HashMap<Node, HashSet<Node>>();
    for (Node n : candidates) {
      if (!candidatesToClose.containsKey(n.getParent())) {
        candidatesToClose.put(n.getParent(), new HashSet<Node>());
      }
      candidatesToClose.get(n.getParent()).add(n);
    }

    // repeat until changes are no more applied
    do {
      // Do no changes in this iteration until something changes
      changeOccurred = false;

      // For each node which is a parent of some candidates and which has no other children
      cand.clear();
      cand.addAll(candidatesToClose.keySet());
      // This iterates over a copy, because the loop body adds and removes map keys.
      for (Node p : cand) {
        // Do nothing for root-node
        if (p == getRoot()) {
          continue;
        }
        // Do nothing if some siblings are not closed
        if (p.getChildCount() != candidatesToClose.get(p).size()) {
          continue;
        }
        // Update the list of parents to collapse
        parentsToClose.add(p);
        // A collapsed parent replaces its children in the result, so only the topmost closable
        // nodes are toggled. Example: if both children of G, namely P and Q, qualify, G ends up in
        // the list instead of P and Q.
        parentsToClose.removeAll(p.getChildren());

        // Add the parent of p to the candidates list
        if (!candidatesToClose.containsKey(p.getParent())) {
          candidatesToClose.put(p.getParent(), new HashSet<Node>());
        }
        // The collapsed parent becomes a candidate of its own parent. The loop repeats until no
        // further parent qualifies. The root never qualifies.
        candidatesToClose.get(p.getParent()).add(p);

        // Remove p from the candidates list
        candidatesToClose.get(p).clear();
        candidatesToClose.remove(p);

        // Something changed in this iteration
        changeOccurred = true;
      }
    } while (changeOccurred);

    // List must at least contain one node to collapse
    if (parentsToClose.size() == 0) {
      return null;
    }

    // Create and invoke the command
    return(createAndInvokeGraphCommand(requester, GraphCommand.CommandType.EXPAND_COLLAPSE, parentsToClose));
  }

  /**
   * Creates and invokes a select command for the given graph element.
   * @param requester                 Object from which the command is sent.
   * @param e                         Element to select.
   * @return GraphCommand             The command which was created.
   */
  public GraphCommand createSelectCommand(Object requester, Element e) {
    ArrayList<Element> candidates = new ArrayList<Element>();
    candidates.add(e);
    return(createSelectCommand(requester, candidates));
  }

  /**
   * Creates and invokes a select command for the not yet selected elements of the given collection.
   * @param requester                 Object from which the command is sent.
   * @param ec                        Collection of elements to select.
   * @return GraphCommand             The command which was created.
   */
  public GraphCommand createSelectCommand(Object requester, Collection<? extends Element> ec) {
    // Only elements not yet selected go into the command. null means nothing would change.
    ArrayList<Element> elementsToSelect = new ArrayList<Element>();
    for (Element e : ec) {
      if (!e.isSelected()) {
        elementsToSelect.add(e);
      }
    }

    // List must at least contain one element to select
    if (elementsToSelect.size() == 0) {
      return null;
    }

    // Create and invoke the command
    return(createAndInvokeGraphCommand(requester, GraphCommand.CommandType.SELECT, elementsToSelect));
  }

  /** Creates and invokes a deselect command for the given graph element. */
  public GraphCommand createDeselectCommand(Object requester, Element e) {
    ArrayList<Element> candidates = new ArrayList<Element>();
    candidates.add(e);
    return(createDeselectCommand(requester, candidates));
  }

  /** Creates and invokes a deselect command for the given list of graph elements. */
  public GraphCommand createDeselectCommand(Object requester, Collection<? extends Element> ec) {
    ArrayList<Element> elementsToDeselect = new ArrayList<Element>();
    for (Element e : ec) {
      if (e.isSelected()) {
        elementsToDeselect.add(e);
      }
    }

    // List must at least contain one element to deselect
    if (elementsToDeselect.size() == 0) {
      return null;
    }

    // Create and invoke the command
    return(createAndInvokeGraphCommand(requester, GraphCommand.CommandType.DESELECT, elementsToDeselect));
  }

  /** Creates and invokes a graph command with the given attributes */
  private GraphCommand createAndInvokeGraphCommand(Object requester, GraphCommand.CommandType type, Collection<? extends Element> ec) {
    // The command is handed to the shared History, which performs it.
    GraphCommand tc = new GraphCommand(requester, this, type, ec);
    History.getInstance().issueCommand(tc);
    return tc;
  }

  // Active element
  public Element getActiveElement() {
    return activeElement;
  }

  /** Returns the currently active node of this clustered graph, {@code null} if no node is active. */
  public Node getActiveNode() {
    return ((activeElement == null) || !(activeElement instanceof Node)) ? null : (Node) activeElement;
  }

  /** Returns the currently active edge of this clustered graph, {@code null} if no edge is active. */
  public Edge getActiveEdge() {
    return ((activeElement == null) || !(activeElement instanceof Edge)) ? null : (Edge) activeElement;
  }

  /** Sets the active element to the specified element. */
  public boolean setActiveElement(Object requester, Element element) {
    // Returns false without events when the active element is locked or unchanged.
    if (isActiveElementLocked()) {
      return false;
    }
    if (element == activeElement) {
      return false;
    }
    GraphEvent e = new GraphEvent(requester, this, element, GraphEvent.EventType.ELEMENT_ACTIVATED);
    fireBeforeGraphEvent(e);
    if (e.isCanceled()) {
      return false;
    }
    activeElement = element;
    fireAfterGraphEvent(e);
    return true;
  }

  /** Returns true if the active element is locked */
  public boolean isActiveElementLocked() {
    return isActiveElementLocked;
  }

  /** locks the active element, i.e. does not allow to set a new node to active */
  public void lockActiveElement(Object requester) {
    lockUnlockActiveElement(requester, true);
  }

  /** unlocks the active element, i.e. allows to set a new node to active */
  public void unlockActiveElement(Object requester) {
    lockUnlockActiveElement(requester, false);
  }

  /** locks or unlocks the active element */
  public void lockUnlockActiveElement(Object requester, boolean lock) {
    // Nothing happens without an active element or when the lock state already matches.
    if (activeElement == null) {
      return;
    }
    if (isActiveElementLocked == lock) {
      return;
    }
    GraphEvent e = new GraphEvent(requester, this, activeElement, lock ? GraphEvent.EventType.ELEMENT_LOCKED : GraphEvent.EventType.ELEMENT_UNLOCKED);
    fireBeforeGraphEvent(e);
    if (e.isCanceled()) {
      return;
    }
    isActiveElementLocked = lock;
    fireAfterGraphEvent(e);
  }

  // Selected nodes
  public boolean hasSelectedNodes() {
    return selectedNodesCount > 0;
  }

  /**
   * Select the elements from the given collection.
   * @param ec   Elements to select
   */
  public void selectElements(Object requester, Collection<? extends Element> ec) {
    selectDeSelectElements(requester, ec, true);
  }

  /**
   * Deselect the elements from the given collection.
   * @param ec   Elements to deselect
   */
  public void deSelectElements(Object requester, Collection<? extends Element> ec) {
    selectDeSelectElements(requester, ec, false);
  }

  /**
   * Select or deselect elements from the given collection.
   * @param select  Select if {@code true}, deselect if {@code false}
   */
  private void selectDeSelectElements(Object requester, Collection<? extends Element> ec, boolean select) {
    if (ec == null) {
      return;
    }
    if (ec.size() == 0) {
      return;
    }
    // The event carries the active element, not the elements being changed. The event type is
    // NODE_SELECTED or NODE_DESELECTED for edges too.
    GraphEvent e = new GraphEvent(requester, this, activeElement, select ? GraphEvent.EventType.NODE_SELECTED : GraphEvent.EventType.NODE_DESELECTED);
    fireBeforeGraphEvent(e);
    if (e.isCanceled()) {
      return;
    }
    for (Element el : ec) {
      assert (nodes.contains(el) || edges.contains(el))
             : "Element to be de/selected is not in the graph: " + el;
      el.setSelected(select);
    }
    // Update node selection count
    Element el = ec.iterator().next();
    // The whole collection is counted as nodes or as edges according to its first element, so each
    // call should pass a single kind. The counts also assume every element actually changes state.
    if (el instanceof Node) {
      selectedNodesCount += (select ? 1 : -1) * ec.size();
    } else {
      selectedEdgesCount += (select ? 1 : -1) * ec.size();
    }
    fireAfterGraphEvent(e);
  }

  // Methods
  /**
   * Expands or collapses the node to view the children of this node or hide the
   * children of this node, depending on whether the node is expanded or collapsed.
   * If the node is a current leaf node, the data below the node is loaded first.
   * @param requester                 Object from which the command is sent.
   * @param node                      Node to be expanded or collapsed.
   */
  public void expandCollapseNode(Object requester, Node node) {
    if (node == null) {
      return;
    }

    // Finish if clustered graph is flat
    if ((node.getParent() == null) && node.isExpanded()) {
      return;
    }

    // Check if node can be expanded or collapsed
    if (!node.isExpandable()) {
      return;
    }

    // It's an inner node and can be expanded or collapsed immediately
    if (!node.isCurrentLeaf()) {
      // Inner nodes toggle synchronously, and the event type follows the state before the toggle.
      GraphEvent e = new GraphEvent(requester, this, node, node.isExpanded() ? GraphEvent.EventType.NODE_CLOSED : GraphEvent.EventType.NODE_OPENED);
      fireBeforeGraphEvent(e);
      if (e.isCanceled()) {
        return;
      }
      node.setExpanded(!node.isExpanded());
      updateAntiChain();
      fireAfterGraphEvent(e);
    } // It's a leaf node and has to be loaded before it can be expanded.
    else {
      final GraphEvent e = new GraphEvent(requester, this, node, GraphEvent.EventType.DATA_CHANGED);
      fireBeforeGraphEvent(e);
      if (e.isCanceled()) {
        return;
      }

      // A current leaf is filled in the background by reading its node span from the first data
      // file, so dataFiles must not be empty here.
      final AdjacencyReader reader = new AdjacencyReader(dataFiles.get(0), node.getNodeSpanLow(), node.getNodeSpanHigh(), this, node);
      reader.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          // Invoked when the SwingWorker state changes.
          // Expand the node once the reader is done.
          if (evt.getPropertyName().equals("state") && evt.getNewValue() == SwingWorker.StateValue.DONE) {
            try {
              ClusteredGraph cg = reader.get();
              if (cg != null) {
                // The DATA_CHANGED after-event is sent only when the reader produced a graph. An
                // exception or a null result leaves the node unchanged.
                fireAfterGraphEvent(e);
                GraphEvent ge = new GraphEvent(requester, ClusteredGraph.this, node, node.isExpanded() ? GraphEvent.EventType.NODE_CLOSED : GraphEvent.EventType.NODE_OPENED);
                fireBeforeGraphEvent(ge);
                if (ge.isCanceled()) {
                  return;
                }
                // The toggle happens only after a second, cancellable before-event.
                node.setExpanded(!node.isExpanded());
                updateAntiChain();
                fireAfterGraphEvent(ge);
              }
              // Force garbage collection
              System.gc();
            } catch (Exception ex) {
              Logger.getLogger("cgv").log(Level.SEVERE, "Fetching the clustered graph span below node '" + node.id + "' caused an error: " + ex.getMessage(), ex);
            }
          }
        }
      });
      SwingWorkerScheduler.getInstance().enqueueTask(reader);
    }
  }

  /**
   * Expands or collapses the given list of nodes to view the children of these nodes.
   * Current leaf nodes are skipped. The first remaining node in the list determines
   * whether the nodes in the list are expanded or collapsed.
   * @param requester                 Object from which the command is sent.
   * @param nc                        Nodes to expand or collapse.
   */
  public void expandCollapseNodes(Object requester, Collection<Node> nc) {
    if (nc == null) {
      return;
    }
    if (nc.size() == 0) {
      return;
    }
    // A single node goes through expandCollapseNode, which can also load a current leaf. Larger
    // collections never load.
    if (nc.size() == 1) {
      expandCollapseNode(requester, nc.iterator().next());
      return;
    }
    ArrayList<Node> nodeList = new ArrayList<Node>();
    for (Node node : nc) {
      if (node.isCurrentLeaf()) {
        continue;
      }
      if ((node.getParent() == null) && node.isExpanded()) {
        continue;
      }
      nodeList.add(node);
    }
    if (nodeList.size() == 0) {
      return;
    }
    // The first node decides the event type, but every node toggles its own state. A mixed list
    // therefore opens some nodes and closes others.
    GraphEvent e = new GraphEvent(requester, this, nodeList, nodeList.get(0).isExpanded() ? GraphEvent.EventType.NODE_CLOSED : GraphEvent.EventType.NODE_OPENED);
    fireBeforeGraphEvent(e);
    if (e.isCanceled()) {
      return;
    }
    for (Node node : nodeList) {
      node.setExpanded(!node.isExpanded());
    }
    updateAntiChain();
    fireAfterGraphEvent(e);
  }

  /** Updates the antichain of this clustered graph */
  private void updateAntiChain() {
    // Fresh lists and wrappers are built on every update. A list returned earlier by
    // getAntichainNodes or getAntichainEdges keeps showing the previous antichain.
    antiChainNodes = new ArrayList<Node>();
    unmodifiableAntiChainNodes = Collections.unmodifiableList(antiChainNodes);
    antiChainEdges = new ArrayList<Edge>();
    unmodifiableAntiChainEdges = Collections.unmodifiableList(antiChainEdges);
    Stack<Node> ns = new Stack<Node>();
    ns.add(getRoot());
    while (!ns.isEmpty()) {
      Node n = ns.pop();
      // The antichain consists of the collapsed nodes whose ancestors are all expanded. Because
      // the root is expanded, the walk starts at its children.
      if (n.isExpanded()) {
        ns.addAll(n.getChildren());
      } else {
        antiChainNodes.add(n);
      }
    }
    // DEGREE depends on the antichain edges, so it is recomputed right after they are collected.
    GraphUtil.collectEdgesBetweenNodes(antiChainNodes, antiChainEdges);
    computeDEGREE();
  }

  /**
   * Announces the given node to be the node to focus the view on. Only a change
   * event is sent, no other changes are applied to the graph.
   * @param requester                 Object from which the command is sent.
   * @param node                      Node to focus.
   */
  public void focusNode(Object requester, Node node) {
    if (node == null) {
      return;
    }
    // Focusing changes nothing in the graph. Listeners can only cancel or observe it.
    GraphEvent e = new GraphEvent(requester, this, node, GraphEvent.EventType.NODE_FOCUSED);
    fireBeforeGraphEvent(e);
    if (e.isCanceled()) {
      return;
    }
    fireAfterGraphEvent(e);
  }

  /**
   * Announces the given nodes to be the nodes to focus the view on. Only a change
   * event is sent, no other changes are applied to the graph.
   * @param requester                 Object from which the command is sent.
   * @param nc                        Nodes to focus.
   */
  public void focusNodes(Object requester, Collection<Node> nc) {
    if ((nc == null) || (nc.size() == 0)) {
      return;
    }
    GraphEvent e = new GraphEvent(requester, this, nc, GraphEvent.EventType.NODE_FOCUSED);
    fireBeforeGraphEvent(e);
    if (e.isCanceled()) {
      return;
    }
    fireAfterGraphEvent(e);
  }

  // Query
  /** Returns the node with the given id or null if there is no such node */
  public Node findNode(String id) {
    // The hierarchy below the root is searched, not the nodes set. With duplicate ids the first
    // one reached is returned.
    Stack<Node> nodeStack = new Stack<Node>();
    nodeStack.add(root);
    while (!nodeStack.isEmpty()) {
      Node n = nodeStack.pop();
      if (id.equals(n.id)) {
        return n;
      }
      nodeStack.addAll(n.getChildren());
    }
    return null;
  }

  /** Returns the color to be used to render the given graph element. */
  public Color getElementColor(Element e, String attribute) {
    if (attribute != null) {
      if (attribute.equals(Node.N_COLOR)) {
        // COLOR holds a packed RGB int and bypasses the colour mapper.
        return new Color(e.getIntAttributeValue(Node.N_COLOR));
      }
      float max = (e instanceof Node) ? nodeAttributes.getMaximum(attribute).floatValue() : edgeAttributes.getMaximum(attribute).floatValue();
      float min = (e instanceof Node) ? nodeAttributes.getMinimum(attribute).floatValue() : edgeAttributes.getMinimum(attribute).floatValue();
      float r = (max - min);
      Object o = e.getAttributeValue(attribute);
      final Float val = (o != null) ? ((Number) o).floatValue() : 0.0f;
      // The value is normalised to t = (val - min) / range. Example: min 2, max 10, value 6 gives
      // 0.5. A zero range maps to 0, and a missing value counts as 0.
      float t = (r != 0) ? (val - min) / r : 0.0f;

      return (e instanceof Node) ? nodeAttributes.getColorMapper(attribute).getColor(t) : edgeAttributes.getColorMapper(attribute).getColor(t);
    }
    return Color.MAGENTA;
  }

  // Attributes
  /** Returns the node attribute manager. */
  public AttributeManager getNodeAttributes() {
    return nodeAttributes;
  }

  /** Returns true if the given node is filtered out. */
  public boolean isNodeFiltered(Node n) {
    return !nodeFilterRoot.canPass(n);
  }

  /** Returns the node filter root filter. */
  public Filter getNodeFilter() {
    return nodeFilterRoot;
  }

  /** Sets the node filter to the given filter and updates all listeners. */
  public void setNodeFilter(Filter f) {
    nodeFilterRoot = f;
    // Only the new filter gets the change listener.
    nodeFilterRoot.addChangeListener(filterChangeListener);
    fireFilterEvent();
  }

  /** Returns the edge attribute manager. */
  public AttributeManager getEdgeAttributes() {
    return edgeAttributes;
  }

  /** Returns true if the given edge is filtered out. */
  public boolean isEdgeFiltered(Edge e) {
    return !edgeFilterRoot.canPass(e);
  }

  /** Returns the edge filter root filter. */
  public Filter getEdgeFilter() {
    return edgeFilterRoot;
  }

  /** Sets the edge filter to the given filter and updates all listeners. */
  public void setEdgeFilter(Filter f) {
    edgeFilterRoot = f;
    edgeFilterRoot.addChangeListener(filterChangeListener);
    fireFilterEvent();
  }

  /** Triggers a new filtering if a filter changed. */
  void fireFilterEvent() {
    // A filter change sends only an after-event, so it cannot be cancelled. The graph itself is
    // the requester.
    GraphEvent e = new GraphEvent(this, this, root, GraphEvent.EventType.FILTER_CHANGED);
    fireAfterGraphEvent(e);
  }

  // Processing
  /**
   * Method to process the underlying graph of the clustered graph. This method->
   * <ul>
   *   <li>computes the peel value of all current leaf nodes,</li>
   *   <li>clusters the clustered graph according the the Connected Component Clustering,</li>
   *   <li>clusters each larger connected component by Peel One, BCC and Markov Clustering, and</li>
   *   <li>optionally applies the Bucket Clustering.</li>
   * </ul>
   * @param doBucketing               Flag whether to apply the bucket clustering or not.
   * @param sw                        SwingWorkerEx to stream progress information (can be {@code null}).
   * @return boolean success          Whether the process was successful or not.
   */
  public boolean processGraph(boolean doBucketing, SwingWorkerEx<?, ?> sw) {
    // Compute the PEEL values for all nodes
    long millis = System.currentTimeMillis();
    String msg = "Computing peel";
    Logger.getLogger("cgv").info(msg);
    if (sw != null) {
      sw.setMessage(msg);
      sw.setProgressEx(0);
      if (sw.isCancelled()) {
        return false;
      }
    }
    // Cancellation returns false after any step. Clustering already applied to the hierarchy is
    // kept.
    computePEEL(getRoot(), sw);
    Logger.getLogger("cgv").info("Finished computing peel (" + (System.currentTimeMillis() - millis) + "ms)");
    if ((sw != null) && sw.isCancelled()) {
      return false;
    }

    // Connected components clustering
    millis = System.currentTimeMillis();
    msg = "CC clustering";
    Logger.getLogger("cgv").info(msg);
    if (sw != null) {
      sw.setMessage(msg);
      sw.setProgressEx(0);
      if (sw.isCancelled()) {
        return false;
      }
    }
    ConnectedComponentClustering ccc = new ConnectedComponentClustering(this, getRoot());
    ccc.cluster(sw);
    Logger.getLogger("cgv").info("Finished CC clustering (" + (System.currentTimeMillis() - millis) + "ms)");
    if ((sw != null) && sw.isCancelled()) {
      return false;
    }

    // Cluster each connected component separately
    for (Node cc : getRoot().getChildren()) {
      // Only connected components with more than 3 children are clustered further. Smaller ones
      // stay as the CC step left them.
      if (cc.getChildCount() > 3) {
        // Apply peel one clustering for all connected components with more than 3 elements
        millis = System.currentTimeMillis();
        msg = "Peel one clustering";
        Logger.getLogger("cgv").info(msg);
        if (sw != null) {
          sw.setMessage(msg);
          sw.setProgressEx(0);
          if (sw.isCancelled()) {
            return false;
          }
        }
        PeelOneClustering poc = new PeelOneClustering(this, cc);
        poc.cluster(sw);
        Logger.getLogger("cgv").info("Finished peel one clustering (" + (System.currentTimeMillis() - millis) + "ms)");
        if ((sw != null) && sw.isCancelled()) {
          return false;
        }

        // Cluster the connected component by BCC, then by MCL + contraction.
        millis = System.currentTimeMillis();
        msg = "BCC clustering";
        Logger.getLogger("cgv").info(msg);
        if (sw != null) {
          sw.setMessage(msg);
          sw.setProgressEx(0);
          if (sw.isCancelled()) {
            return false;
          }
        }
        // Compute the macro edges needed by the clustering
        computeMacroEdges(sw);
        // Macro edges are rebuilt before BCC and again before MCL, and cleared after each. This
        // lets every clustering see edges that match the current hierarchy.
        BiConnectedComponentClustering bcc = new BiConnectedComponentClustering(this, cc);
        int bccCount = bcc.cluster(sw);
        Logger.getLogger("cgv").info("Finished BBC clustering (" + (System.currentTimeMillis() - millis) + "ms)");
        if ((sw != null) && sw.isCancelled()) {
          return false;
        }
        clearMacroEdges();
        millis = System.currentTimeMillis();
        msg = "MCL + contraction";
        Logger.getLogger("cgv").info(msg);
        if (sw != null) {
          sw.setMessage(msg);
          sw.setProgressEx(0);
          if (sw.isCancelled()) {
            return false;
          }
        }
        computeMacroEdges(sw);
        // Apply the MCL on each BBC cluster, if BBC found more than one cluster
        if (bccCount > 1) {
          // With more than one BCC cluster, MCL runs on each cluster separately. Otherwise it runs
          // on the whole component.
          for (Node toCluster : cc.getChildren()) {
            MarkovClustering mc = new MarkovClustering(this, toCluster);
            mc.cluster(sw);
          }
        } else {
          MarkovClustering mc = new MarkovClustering(this, cc);
          mc.cluster(sw);
        }
        Logger.getLogger("cgv").info("Finished MCL + contraction (" + (System.currentTimeMillis() - millis) + "ms)");
        if ((sw != null) && sw.isCancelled()) {
          return false;
        }
        clearMacroEdges();
      }
    }

    // Apply bucket clustering if requested
    if (doBucketing) {
      millis = System.currentTimeMillis();
      msg = "Bucket clustering";
      Logger.getLogger("cgv").info(msg);
      if (sw != null) {
        sw.setMessage(msg);
        sw.setProgressEx(0);
        if (sw.isCancelled()) {
          return false;
        }
      }
      BucketClustering bc = new BucketClustering(this, getRoot());
      bc.cluster(sw);
      Logger.getLogger("cgv").info("Finished bucket clustering (" + (System.currentTimeMillis() - millis) + "ms)");
      if ((sw != null) && sw.isCancelled()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Computes the peel values for the current leaf nodes under the given parent node
   * by repeatedly removing the node with the minimal current degree.
   */
  public void computePEEL(Node parent, SwingWorkerEx<?, ?> sw) {
    // Weighted Peeling
    final boolean isWeightedPeeling = false;
    // Round PEEL values
    final boolean isRoundedPeeling = false;

    // Set of unremoved nodes
    ArrayList<Node> leaves = new ArrayList<Node>(parent.getCurrentLeafNodes());

    // Map node's currentDegree, initialize with local degree
    final HashMap<Node, Float> currentDegree = new HashMap<Node, Float>();
    // Peeling works only on the current leaves below parent. Each one starts with its local
    // degree, and PEEL is set to -1 to mark it as not yet removed.
    for (Node node : leaves) {
      currentDegree.put(node, (float) node.getLocalDegree());
      node.setAttributeValue(Node.N_PEEL, -1f);
    }

    // Current peel index
    float currentPeel = 0f;
    float roundedPeel = 0f;

    // Used by sort method on nodes
    final Comparator<Node> currentDegreeComparator = new Comparator<Node>() {
      public int compare(Node o1, Node o2) {
        // This compares the live currentDegree values, so the list must be re-sorted after every
        // change. Collections.sort is stable, so ties keep their previous order.
        return Float.compare(currentDegree.get(o1), currentDegree.get(o2));
      }
    };

    // Sort the nodes ascendingly by currentDegree
    Collections.sort(leaves, currentDegreeComparator);

    // Until all leaves are removed
    int i = 0;
    // The progress divisor is only used inside the loop, so an empty leaf list never divides by
    // zero.
    int size = leaves.size();
    while (!leaves.isEmpty()) {
      // New step of loop
      i++;
      // get element with minimum currentDegree
      Node currentNode = leaves.remove(0);
      // Peel is maximal currentDegree of removed nodes
      currentPeel = Math.max(currentDegree.get(currentNode), currentPeel);
      // decrease currentDegree of all nodes neighbor to currentNode
      for (Edge e : currentNode.getEdges()) {
        // only neighbors below the same parent
        Node edgeNode = e.getOpposite(currentNode);
        // Only neighbours with the same parent lower a degree. Edges leaving the cluster do not
        // count.
        if (edgeNode.getParent() != parent) {
          continue;
        }
        // get w(e)
        float peelWeight = isWeightedPeeling ? e.getWeight() : 1.0f;
        // update currentDegree values
        currentDegree.put(currentNode, currentDegree.get(currentNode) - peelWeight);
        // Both end degrees drop per edge. The removed node's own entry is no longer read because
        // it has left the list. Example on the path a-b-c: a is removed at degree 1 (peel 1), and
        // b drops to 1. c and b then also leave at degree at most 1, so all three get PEEL 1.
        currentDegree.put(edgeNode, currentDegree.get(edgeNode) - peelWeight);
      }
      // Sort in ascending order
      Collections.sort(leaves, currentDegreeComparator);
      // set PEEL value
      roundedPeel = (isRoundedPeeling ? Math.round(currentPeel) : currentPeel);
      // PEEL is the largest degree seen at removal time up to this step, so values never decrease
      // in removal order.
      currentNode.setAttributeValue(Node.N_PEEL, roundedPeel);
      if (sw != null) {
        sw.setProgressEx((int) (100f * i / size));
        if (sw.isCancelled()) {
          return;
        }
      }
    }
  }

  /**
   * Returns a map of numbered connected components of the given nodes. Only edges
   * between nodes having the same parent are followed.
   */
  public static LinkedHashMap<Integer, HashSet<Node>> computeConnectedComponents(Collection<Node> nodeCollection, SwingWorkerEx<?, ?> sw) {
    // The LinkedHashSet keeps the input order, so components are numbered from 1 in the order of
    // their first remaining node. An empty input yields an empty map.
    LinkedHashSet<Node> nodeList = new LinkedHashSet<Node>(nodeCollection);
    LinkedHashMap<Integer, HashSet<Node>> connectedComponents = new LinkedHashMap<Integer, HashSet<Node>>();
    HashSet<Edge> visitedEdges = new HashSet<Edge>();

    // Extract all connected components from the graph  
    int compCount = 0;
    while (!nodeList.isEmpty()) {
      compCount++;
      connectedComponents.put(compCount, new HashSet<Node>());
      // Fill stack with items
      Stack<Node> nodeStack = new Stack<Node>();
      // Each component is seeded with the first node not yet assigned to any component.
      nodeStack.push(nodeList.iterator().next());
      // Do a DFS with all nodes that are unvisited and have the same parent
      while (!nodeStack.isEmpty()) {
        // Add node to component
        Node n = nodeStack.pop();
        // Only edges to nodes with the same parent are followed, so nodes below different parents
        // always end up in different components.
        connectedComponents.get(compCount).add(n);
        nodeList.remove(n);
        // Push connected nodes to DFS (only neighbors with same parent)
        for (Edge edge : n.getEdges()) {
          Node edgeNode = edge.getOpposite(n);
          if (edgeNode.getParent() != n.getParent()) {
            continue;
          }
          if (visitedEdges.contains(edge)) {
            continue;
          }
          // The membership test happens at push time. A node can therefore still be pushed twice
          // through two different edges, which the component's HashSet absorbs.
          if (!nodeList.contains(edgeNode)) {
            continue;
          }
          visitedEdges.add(edge);
          nodeStack.push(edgeNode);
        }
      }
    }

    visitedEdges.clear();
    nodeList.clear();
    return connectedComponents;
  }

  /**
   * Computes the DFS numbers for all nodes in the given subtree of the hierarchy
   * and sets the SIZE attribute of each non-root node to its DFS span.
   * @param node            node to start with
   * @param nodeNumber      current number for DFS
   */
  private void computeDFS_SIZE(Node node, int[] nodeNumber) {
    // increment dfs on node
    if (node.isCurrentLeaf()) {
      // Current leaves get consecutive numbers from the counter shared through the one-element
      // array. An inner node's low and high values bracket the numbers of the leaves below it.
      node.setLowDFS(nodeNumber[0]);
      node.setHighDFS(nodeNumber[0]);
      nodeNumber[0]++;
    } else {
      node.setLowDFS(nodeNumber[0]);
      for (Node c : node.getChildren()) {
        computeDFS_SIZE(c, nodeNumber);
      }
      // high is the next unused number, not the last leaf's number. Example: inner node B over
      // leaves c and d, visited after one earlier leaf, gets low 1, c gets 1, d gets 2, and B gets
      // high 3.
      node.setHighDFS(nodeNumber[0]);
    }
    Integer value = node.getDFSSpan();
    // Update SIZE value for graph node
    if (node != getRoot()) {
      // The root keeps the SIZE of 0 set in createNode.
      node.setAttributeValue(Node.N_SIZE, value);
    }
  }

  /** Generate label for all nodes. */
  private void computeLabels() {
    // Set the labels for all nodes
    for (Node node : nodes) {
      // force build of labels
      node.setLabel(null);
      node.getLabel();
    }
  }

  /** Calls SUM, AVG, LOCAL_DEGREE and MINMAX computations */
  private void computeAGGR() {
    computeSUM();
    computeAVG();
    computeLOCAL_DEGREE();
    computeMINMAX();
  }

  /**
   * Computes the attribute values of all inner-nodes by summing up the values of all
   * current leaf nodes below each inner node.
   */
  private void computeSUM() {
    // Every current leaf adds its value to each ancestor, the root included. Attributes in this
    // set are left untouched.
    HashSet<String> skipAttr = new HashSet<String>();
    skipAttr.add(Node.N_COLOR);
    skipAttr.add(Node.N_VSPAN_LO);
    skipAttr.add(Node.N_VSPAN_HI);
    skipAttr.add(Node.N_LOCAL_DEGREE);
    skipAttr.add(Node.N_DEGREE);
    // Add the value of each leaf to all its ancestors. On a later run, such as after a graph is
    // hooked below a node, an ancestor starts from 0 when it is first reached instead of adding
    // onto the earlier sums. SIZE keeps its value, since initSize sets it.
    HashSet<Node> started = new HashSet<Node>();
    for (Node n : getGraphNodes()) {
      for (Node m = n.getParent(); m != null; m = m.getParent()) {
        boolean first = started.add(m);
        for (String key : nodeAttributes) {
          if (skipAttr.contains(key)) {
            continue;
          }

          Class<?> attrType = nodeAttributes.getType(key);
          // Collect number from current node
          Object o1 = n.getAttributeValue(key);
          Number op1 = (o1 != null) ? ((Number) o1) : 0;
          // if first reached on a later run or not yet set, set number to zero ...
          if ((aggregated && first && !key.equals(Node.N_SIZE)) || !m.getAttributes().contains(key)) {
            // The ancestor's attribute starts as 0 so the addition has a start value. The sum is
            // then stored using the type registered in nodeAttributes.
            m.setAttributeValue(key, 0);
          }
          // Collect number from current parent
          Object o2 = m.getAttributeValue(key);
          Number op2 = (o2 != null) ? ((Number) o2) : 0;
          // Collect both numbers
          if (attrType == Integer.class) {
            m.setAttributeValue(key, op1.intValue() + op2.intValue());
          } else if (attrType == Long.class) {
            m.setAttributeValue(key, op1.longValue() + op2.longValue());
          } else if (attrType == Float.class) {
            m.setAttributeValue(key, op1.floatValue() + op2.floatValue());
          } else {
            m.setAttributeValue(key, op1.doubleValue() + op2.doubleValue());
          }
        }
      }
    }
    aggregated = true;
  }

  /**
   * Computes the attribute values of all inner-nodes by dividing their summed values
   * by the number of non-clone current leaf nodes below them. The average values are
   * determined in a top-down fashion.
   */
  private void computeAVG() {
    // SIZE and WEIGHT stay as the sums from computeSUM. The other numeric attributes of inner
    // nodes become averages.
    HashSet<String> skipAttr = new HashSet<String>();
    skipAttr.add(Node.N_SIZE);
    skipAttr.add(Node.N_COLOR);
    skipAttr.add(Node.N_VSPAN_LO);
    skipAttr.add(Node.N_VSPAN_HI);
    skipAttr.add(Node.N_LOCAL_DEGREE);
    skipAttr.add(Node.N_DEGREE);
    skipAttr.add(Node.N_WEIGHT);
    // Process computation in a top-down fashion
    Stack<Node> stack = new Stack<Node>();
    // Start with the root node
    stack.push(getRoot());
    // Traverse all inner nodes of the hierarchy
    while (!stack.isEmpty()) {
      Node n = stack.pop();
      // Skip leaf nodes
      if (n.isCurrentLeaf()) {
        continue;
      }
      stack.addAll(n.getChildren());
      // Compute the average of all required parameters.
      for (String key : nodeAttributes) {
        if (skipAttr.contains(key)) {
          continue;
        }
        float val = n.getFloatAttributeValue(key);
        if (Float.isNaN(val)) val = 0;
        // Each inner node divides only its own sum, using all current leaves below it, not just
        // its children.
        ArrayList<Node> gn = n.getCurrentLeafNodes();
        int numNodes = 0;
        for (Node m : gn) {
          // Clone leaves are left out of the divisor, although computeSUM added their values.
          // Example: a sum of 12 over three non-clone leaves becomes 4. Only clones below: all count.
          if (m.getNodeType() == Node.NodeType.Clone) continue;
          numNodes++;
        }
        val /= numNodes > 0 ? numNodes : gn.size();
        n.setAttributeValue(key, val);
      }
    }
  }

  private void computeLOCAL_DEGREE() {
    for (Node n : nodes) {
      n.setAttributeValue(Node.N_LOCAL_DEGREE, n.getLocalDegree());
    }
  }

  private void computeDEGREE() {
    int max = 0;
    for (Node n : antiChainNodes) {
      // All degrees are reset first, because the antichain, and with it the set of counted edges,
      // changes on every update.
      n.setAttributeValue(Node.N_DEGREE, 0);
    }
    for (Edge e : antiChainEdges) {
      int targetDegree = 1 + e.getTarget().getIntAttributeValue(Node.N_DEGREE);
      int sourceDegree = 1 + e.getSource().getIntAttributeValue(Node.N_DEGREE);
      e.getTarget().setAttributeValue(Node.N_DEGREE, targetDegree);
      e.getSource().setAttributeValue(Node.N_DEGREE, sourceDegree);
      max = Math.max(max, targetDegree);
      max = Math.max(max, sourceDegree);
    }
    // The DEGREE range always starts at 0 and ends at the largest degree in the current antichain.
    nodeAttributes.updateRange(Node.N_DEGREE, 0, max);
  }

  /** Compute the minimum and maximum values of all node and edge attributes. */
  private void computeMINMAX() {
    // nodes
    ArrayList<Element> elems = new ArrayList<Element>(nodes.size());
    // The root is skipped so that its aggregated values do not stretch the node ranges. Edges
    // touching the root are skipped for the same reason.
    for (Node n : nodes) {
      if (n == getRoot()) {
        continue;
      }
      elems.add(n);
    }
    nodeAttributes.updateRanges(elems);
    // edges
    elems.clear();
    elems.ensureCapacity(edges.size());
    for (Edge e : edges) {
      if ((e.getSource() == getRoot()) || (e.getTarget() == getRoot())) {
        continue;
      }
      elems.add(e);
    }
    edgeAttributes.updateRanges(elems);
  }

  /**
   * Computes macro edges between the ancestors of the end nodes of all edges between
   * current leaf nodes. Returns the number of aggregated edges, or -1 if cancelled.
   */
  private int computeMacroEdges(SwingWorkerEx<?, ?> sw) {
    // Returns the number of weight additions onto ancestor pairs, not the number of distinct macro
    // edges. Returns -1 when the worker is cancelled, leaving the macro edges built so far in
    // place.
    int aggNodeCount = 0;
    int aggEdgeCount = 0;
    // Compute the macroedges among all graph nodes
    Collection<Node> leaves = getGraphNodes();
    HashSet<Node> processedLeaves = new HashSet<Node>();
    for (Node from : leaves) {
      processedLeaves.add(from);
      for (Edge e : from.getEdgesToLeaves()) {
        Node to = e.getOpposite(from);
        // Each edge between two current leaves is handled from only one end. from is marked before
        // its edges are scanned, so self-edges are skipped as well.
        if (processedLeaves.contains(to)) {
          continue;
        }
        float weight = e.getWeight();
        // Walk up the hierarchy from both end nodes to create macro edges
        for (Node n = e.getSource(); n.getParent() != null; n = n.getParent()) {
          for (Node m = e.getTarget(); m.getParent() != null; m = m.getParent()) {
            // n == m happens once the walks reach a shared ancestor. The pair of the original end
            // nodes is skipped because the edge already exists.
            if ((n == m) || ((n == e.getSource()) && (m == e.getTarget()))) {
              continue;
            }
            // No macro edge links a cluster with one of its own descendants.
            if (m.isAncestor(n) || n.isAncestor(m)) {
              continue;
            }
            Edge macroEdge;
            if (!n.isConnectedTo(m)) {
              macroEdge = createEdge(n, m, e.isDirected());
              // A new macro edge starts at weight 0, so that the addition below leaves it holding
              // exactly the weights aggregated into it.
              macroEdge.setWeight(0f);
            } else {
              macroEdge = n.getEdgeTo(m);
              // An existing directed macro edge pointing the other way is replaced by an
              // undirected one. Its accumulated weight is carried over before this edge's weight
              // is added.
              if (macroEdge.isDirected() && (macroEdge.getSource() != n)) {
                removeEdge(macroEdge);
                Edge newUndirectedMacroEdge = createEdge(n, m, false);
                newUndirectedMacroEdge.setWeight(macroEdge.getWeight());
                macroEdge = newUndirectedMacroEdge;
              }
            }
            macroEdge.setWeight(macroEdge.getWeight() + weight);
            aggEdgeCount++;
          }
        }
      }
      aggNodeCount++;
      if (sw != null) {
        sw.setProgressEx((int) (100f * aggNodeCount / leaves.size()));
        if (sw.isCancelled()) {
          return -1;
        }
      }
    }

    return aggEdgeCount;
  }

  /**
   * Removes all macro edges, i.e. all edges not connecting two current leaf nodes.
   */
  public void clearMacroEdges() {
    Stack<Node> nodeStack = new Stack<Node>();
    nodeStack.push(root);
    while (!nodeStack.isEmpty()) {
      Node n = nodeStack.pop();
      // This iterates over a copy, because removeEdge changes the node's edge list.
      ArrayList<Edge> edgeList = new ArrayList<Edge>(n.getEdges());
      // Edges of current leaves are kept only toward other current leaves. All edges of inner
      // nodes are removed.
      if (n.isCurrentLeaf()) {
        for (Edge e : edgeList) {
          // Only edges between current leaf nodes are kept.
          if (!e.getOpposite(n).isCurrentLeaf()) {
            removeEdge(e);
          }
        }
      } else {
        for (Edge e : edgeList) {
          removeEdge(e);
        }
      }
      nodeStack.addAll(n.getChildren());
    }
  }

  /** Determines the bounds of the positions of the nodes in the given sub-hierarchy. */
  private void determineBounds(Node node, Point2D.Float p, Rectangle2D.Float bounds) {
    // Locations are stored relative to the parent. Adding the parent's absolute point gives this
    // node's absolute point, which is passed on to its children.
    Point2D.Float cp = new Point2D.Float(p.x + node.getRelativeLocation().x, p.y + node.getRelativeLocation().y);
    if (cp.x < bounds.x) {
      bounds.x = cp.x;
    }
    if (cp.y < bounds.y) {
      bounds.y = cp.y;
    }
    if (cp.x > bounds.width) {
      bounds.width = cp.x;
    }
    if (cp.y > bounds.height) {
      bounds.height = cp.y;
    }
    for (Node c : node.getChildren()) {
      determineBounds(c, cp, bounds);
    }
  }

  /** scale node positions (relative to their parent) to range 1000 x 1000 */
  public void scaleNodePositionsToFixedLayoutSize() {
    Rectangle2D.Float graphLayoutBounds = new Rectangle2D.Float();
    // The width and height fields start as running maxima of x and y. Seeding with MAX_VALUE and
    // -MAX_VALUE lets the first visited position set all four bounds.
    graphLayoutBounds.setFrame(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    determineBounds(root, new Point2D.Float(0f, 0f), graphLayoutBounds);
    // Set bounds to width/height
    graphLayoutBounds.width -= graphLayoutBounds.x;
    graphLayoutBounds.height -= graphLayoutBounds.y;
    // The larger extent is mapped to 1000. With extents 500 and 200 the scale is 0.5, so every
    // relative position is doubled.
    float scale = Math.max(graphLayoutBounds.width, graphLayoutBounds.height) / Layout.FIXEDLAYOUTSIZE;
    // The scale is 0 when all absolute positions coincide, for example with a single node.
    // Positions are then left unchanged instead of being divided by zero.
    if (scale != 0) {
      for (Node node : nodes) {
        node.setRelativeLocation(node.getRelativeLocation().x / scale, node.getRelativeLocation().y / scale);
      }
    }
  }

  // Antichain
  /**
   * Returns the current antichain node list of this clustered graph. Note that
   * the underlying list is only updated if the antichain changes and that the
   * list may contain nodes that are currently filtered out to be displayed.
   * @return List antichainNodes Current antichain node list.
   */
  public List<Node> getAntichainNodes() {
    return unmodifiableAntiChainNodes;
  }

  /**
   * Returns the current antichain edge list.
   * @return List antiChainEdges Current antichain edge list.
   */
  public List<Edge> getAntichainEdges() {
    return unmodifiableAntiChainEdges;
  }

  /**
   * Hook a clustered graph below a node. The given node has to be part of this clustered graph.
   * The children of the first node of the given clustered graph not having exactly one child are
   * attached to the given node. At last, all precalculated values are updated.
   * @param hookNode         Node to use as parent for the given clustered graph.
   * @param clusteredGraph   Clustered graph to hook below the given parent.
   */
  public synchronized void hookClusteredGraphBelowNode(Node hookNode, ClusteredGraph clusteredGraph) {
    // remove macro edges
    clusteredGraph.clearMacroEdges();
    // update view dependent information
    for (AbstractViewPanel view : getRoot().getCompatibleViews()) {
      // Views adapt the incoming graph before it is attached, after its macro edges were removed.
      view.makeClusteredGraphCompatibleWithView(clusteredGraph);
    }
    // hook the new node below this node
    clusteredGraph.getRoot().setParent(hookNode);
    // find a new root node, i.e. the first element not having exactly one child
    Node newRoot = clusteredGraph.getRoot();
    // Single-child chains at the top of the incoming graph are skipped. Example: root to X to {a,
    // b} attaches a and b to hookNode.
    while (newRoot.getChildCount() == 1) {
      newRoot = newRoot.getLeftMostChild();
    }
    // This graph's macro edges no longer match once the hierarchy changes. They are cleared, then
    // the aggregates, DFS spans and macro edges are rebuilt in that order. The cached depth is
    // reset too.
    Node.hookNodeListToNode(hookNode, newRoot.getChildren());
    // remove macro edges since they do not fit any more
    clearMacroEdges();
    // Reset height of the tree
    maxDepth = -1;
    // Recompute aggregated attributes
    computeAGGR();
    // Compute new DFS values
    initSize();
    // Compute macro edges
    computeMacroEdges(null);
  }

  /**
   * Returns the shared clustered graph representing an empty ClusteredGraph.
   * @return ClusteredGraph empty ClusteredGraph.
   */
  public static synchronized ClusteredGraph emptyClusteredGraph() {
    // The graph is created lazily and shared. The synchronized method ensures only one instance is
    // ever built.
    if (emptyClusteredGraph == null) {
      emptyClusteredGraph = new ClusteredGraph();
      // Initialize the sizes of the empty ClusteredGraph
      emptyClusteredGraph.initSize();
      // Initialize all other numerics
      emptyClusteredGraph.computeAGGR();
    }
    return emptyClusteredGraph;
  }

  /**
   * Creates a random graph for testing.
   */
  public static ClusteredGraph createRandomGraph() {
    ClusteredGraph g = new ClusteredGraph();
    Node[] nodes = new Node[100];
    for (int i = 0; i < nodes.length; ++i) {
      nodes[i] = g.createNode(Node.NodeType.Plain, Integer.toString(i));
      nodes[i].addKeyword("Node_" + i);
      nodes[i].setParent(g.getRoot());
    }
    // The fixed seed makes the random graph the same on every run.
    Random r = new Random(0);
    for (int i = 0; i < nodes.length * 4; ++i) {
      Node src = nodes[r.nextInt(nodes.length)];
      Node trg = nodes[r.nextInt(nodes.length)];
      // Random endpoints may repeat or coincide, so duplicate edges and self-edges only produce
      // warnings.
      Edge e = g.createEdge(src, trg, r.nextBoolean());
      // Gaussian weights can be negative.
      e.setWeight((float) r.nextGaussian());
    }

    g.initialize(null);
    return g;
  }
}
