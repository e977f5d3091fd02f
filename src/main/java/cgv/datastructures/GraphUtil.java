package cgv.datastructures;

import cgv.threading.SwingWorkerEx;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Stack;

/**
 * Util class containing static algorithms
 * 
 * 
 */
public class GraphUtil {

    /**
     * Enum to determine the density of a graph
     */
    public enum Density {
        LINEAR, LOG, SQRT, COMPLETE, UNKNOWN
    }

    /**
     * method to determine the density of a graph based on its number of nodes and edges. The
     * possible values are <code>LINEAR</code> a graphs number of edges is linear depending on the
     * number of nodes, <code>LOG</code> the number of edges is in the order of n*log(n),
     * <code>SQRT</code> the number of edges is in the order of n*sqrt(n), <code>COMPLETE</code>
     * every possible edge between the nodes is existing or UNKNOWN. The function uses the midpoints
     * between n and n*log(n) and between n*log(n) and n*sqrt(n) as the interval bounds.
     * 
     * @param v
     *            nodes of the graph
     * @param e
     *            edges of the graph
     * @return the density of the graph
     */
    public static Density getDensity(int v, int e) {
        // This runs before the interval tests, so a complete graph is never reported as SQRT. v=0
        // or v=1 with e=0 counts as complete.
        if (e == v * (v - 1) / 2) {
            return Density.COMPLETE;
        }
        float vLogV = 0;
        if (v > 0) {
            // This is log base 2 by change of base. The guard avoids log(0), which would make the
            // product NaN.
            vLogV = (float) (v * Math.log(v) / Math.log(2));
        }
        float vSqrtV = (float) (v * Math.sqrt(v));

        // The bounds are midpoints. For example, v=16 gives vLogV=64 and vSqrtV=64: e<40 is
        // LINEAR, 40<=e<64 is LOG, and e>=64 is SQRT. Complete for this v is 120 and is checked
        // first.
        if (e < v + (vLogV - v) / 2) {
            return Density.LINEAR;
        } else if (v + (vLogV - v) / 2 <= e && vLogV + (vSqrtV - vLogV) / 2 > e) {
            return Density.LOG;
        } else if (e >= vLogV + (vSqrtV - vLogV) / 2) {
            return Density.SQRT;
        }

        return Density.UNKNOWN;
    }

    /**
     * compute the connected components of the provided collection of nodes. Only edges between
     * nodes with the same parent are followed.
     * 
     * @param nodeCollection
     *            the collection of all nodes to be considered
     * @param sw
     *            the SwingWorker
     * @return the collection of connected components. the map maps indices to the found connected
     *         components
     */
    public static LinkedHashMap<Integer, HashSet<Node>> computeConnectedComponents(
            Collection<Node> nodeCollection, SwingWorkerEx<?, ?> sw) {
        // The copy leaves the caller's collection untouched. Insertion order makes component
        // numbers, starting at 1, follow the input order.
        LinkedHashSet<Node> nodeList = new LinkedHashSet<Node>(nodeCollection);
        LinkedHashMap<Integer, HashSet<Node>> connectedComponents = new LinkedHashMap<Integer, HashSet<Node>>();
        HashSet<Edge> visitedEdges = new HashSet<Edge>();
        int compCount = 0;
        while (!nodeList.isEmpty()) {
            compCount++;
            connectedComponents.put(compCount, new HashSet<Node>());
            Stack<Node> nodeStack = new Stack<Node>();
            nodeStack.push(nodeList.iterator().next());
            while (!nodeStack.isEmpty()) {
                Node n = nodeStack.pop();
                connectedComponents.get(compCount).add(n);
                nodeList.remove(n);
                for (Edge edge : n.getEdges()) {
                    Node edgeNode = edge.getOpposite(n);
                    // Because of this check, components never cross levels of the hierarchy.
                    if (edgeNode.getParent() != n.getParent()) {
                        continue;
                    }
                    // A node can be pushed again through another edge before it is popped; the set
                    // insert absorbs the repeat. Neighbours outside the given collection are never
                    // followed.
                    if (!visitedEdges.contains(edge) && nodeList.contains(edgeNode)) {
                        visitedEdges.add(edge);
                        nodeStack.push(edgeNode);
                    }
                }
            }
        }
        visitedEdges.clear();
        nodeList.clear();
        return connectedComponents;
    }

    /**
     * get the LeastCommonAncestor. This method walks exactly two times upwards the tree, worst case
     * the complete depth
     * 
     * @param u
     *            first node
     * @param v
     *            second node
     * @return the LCA of u and v
     */
    public static Node getLeastCommonAncestor(Node u, Node v) {
        Node node = (u.getDepth() < v.getDepth()) ? u : v;
        HashSet<Node> ancestorsOfFirstNode = new HashSet<Node>();
        // The root is never added. If the only shared ancestor is the root, the result is null. A
        // node counts as its own ancestor.
        while (node.getParent() != null) {
            ancestorsOfFirstNode.add(node);
            node = node.getParent();
        }
        // When the depths are equal, the first walk starts from v and this one starts from u.
        node = (u.getDepth() < v.getDepth()) ? v : u;
        while (node.getParent() != null) {
            if (ancestorsOfFirstNode.contains(node)) {
                return node;
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * get the number of edges between the given nodes
     * 
     * @param nodeList
     *            the list of considered nodes
     * @return the number of edges between the given nodes
     */
    public static int getNumberOfEdgesBetweenNodes(Collection<Node> nodeList) {
        return collectEdgesBetweenNodes(nodeList, null);
    }

    /**
     * collects all edges between the given nodes
     * 
     * @param nodeList
     *            the nodes for which to get all edges between them
     * @param edgeList
     *            if != null then all between edges are added to this list
     * @return the amount of edges between the given nodes
     */
    public static int collectEdgesBetweenNodes(Collection<Node> nodeList,
            Collection<Edge> edgeList) {
        if (edgeList != null) {
            // The list is cleared first, so afterwards it holds only the edges found by this call.
            edgeList.clear();
        }
        // Each node leaves this set before its neighbours are checked, so an edge between two
        // given nodes is counted once. For example, {A,B,C} with A-B and B-C gives 2. Parallel
        // edges between one pair count once.
        HashSet<Node> notVisitedNodes = new HashSet<Node>(nodeList);
        HashSet<Node> fromNodes = new HashSet<Node>(nodeList);
        int edgeCount = 0;
        for (Node from : fromNodes) {
            notVisitedNodes.remove(from);
            HashSet<Node> toNodes = new HashSet<Node>(from.getConnectedNodes());
            toNodes.retainAll(notVisitedNodes);
            for (Node to : toNodes) {
                if (fromNodes.contains(to)) {
                    if (edgeList != null) {
                        edgeList.add(from.getEdgeTo(to));
                    }
                    edgeCount++;
                }
            }
        }
        return edgeCount;
    }
}
