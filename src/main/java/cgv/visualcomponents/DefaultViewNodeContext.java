package cgv.visualcomponents;

import cgv.datastructures.Node;

import java.util.HashSet;

/**
 * The DefaultViewNodeContext contains context information associated with nodes
 * which are used for visualization. It contains only default settings shared by
 * different visualizations. Subclasses of {@link AbstractViewPanel} which need
 * individual context information for each node can create
 * extended classes of this class which contain additional fields.
 */
public class DefaultViewNodeContext {
    
    /**
     * Final, so the set is filled and cleared in place and never replaced.
     */
    public final HashSet<Node> antichainConnectedNodes = new HashSet<Node>();
    /**
     * Starts at -1 rather than 0, so an untouched context can be told apart from one whose edge
     * weights sum to zero.
     */
    public float antichainEdgeWeightSum = -1;
    
    /**
     * Constructs a new DefaultViewNodeContext.
     */
    public DefaultViewNodeContext() {
    }
}
