package cgv.datastructures;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A GraphEvent represents changes like opening or closing a compound node in the graph view. A
 * GraphEvent can concern a single or multiple elements and is not only focused on a single one.
 * 
 * 
 */
public class GraphEvent {

    /**
     * enum describing the different possible types of events
     */
    public enum EventType {
        NODE_OPENED, NODE_CLOSED, ELEMENT_ACTIVATED, NODE_FOCUSED, ELEMENT_LOCKED, ELEMENT_UNLOCKED,
        FILTER_CHANGED, DATA_CHANGED, NODE_SELECTED, NODE_DESELECTED
    }

    /** the possible sender of the event */
    private final Object source;
    /** the graph to which the event was sent */
    private final ClusteredGraph clusteredGraph;
    /**
     * storage for the nodes on which the event is based. For edge events it holds the source and
     * target of each edge
     */
    private final ArrayList<Node> nodes = new ArrayList<Node>();
    /** storage for the edges on which the event is based */
    private final ArrayList<Edge> edges = new ArrayList<Edge>();
    /** the major type of the event to determine how it has to be handled */
    private final EventType eventType;
    /** the type of the elements stored in the event */
    private final Class<?> elementType;
    /**
     * this variable can be set by listeners to cancel further processing of the event
     */
    private boolean cancelAction = false;

    /**
     * single element constructor. This constructor does not create a copy from the element but uses
     * the reference.
     * 
     * @param s
     *            the source
     * @param clustGraph
     *            the root of the graph
     * @param el
     *            the element on which the event is based on
     * @param e
     *            the type of the event
     */
    GraphEvent(Object s, ClusteredGraph clustGraph, Element el, EventType e) {
        source = s;
        clusteredGraph = clustGraph;
        // The kind is Edge only for an Edge instance; a null element is treated as a node, so the
        // node list then holds a single null entry.
        elementType = (el != null && el instanceof Edge) ? Edge.class : Node.class;
        if (elementType == Node.class) {
            this.nodes.add((Node) el);
        } else {
            this.edges.add((Edge) el);
            // For an edge event the node list holds both endpoints of the edge, source first and
            // then target.
            this.nodes.add(((Edge) el).getSource());
            this.nodes.add(((Edge) el).getTarget());
        }
        eventType = e;
    }

    /**
     * collection constructor. The elements of the collection are copied into the event's own
     * lists; the elements themselves are used by reference.
     * 
     * @param s
     *            the source
     * @param clustGraph
     *            the root of the graph
     * @param elc
     *            the elements on which the event is based on
     * @param e
     *            the type of the event
     */
    GraphEvent(Object s, ClusteredGraph clustGraph, Collection<? extends Element> elc, EventType e) {
        source = s;
        clusteredGraph = clustGraph;
        // Only the first element decides the kind. All elements must be of that kind, or the casts
        // below throw ClassCastException. An empty collection gives a node event with both lists
        // empty.
        elementType = (elc.size() > 0 && elc.iterator().next() instanceof Edge) ? Edge.class : Node.class;
        if (elementType == Node.class) {
            for (Element el : elc) {
                this.nodes.add((Node) el);
            }
        } else {
            for (Element el : elc) {
                this.edges.add((Edge) el);
                // Endpoints are appended per edge without removing duplicates. For example, edges
                // A-B and B-C give the nodes A, B, B, C, so the node list is always twice the edge
                // count.
                this.nodes.add(((Edge) el).getSource());
                this.nodes.add(((Edge) el).getTarget());
            }
        }
        eventType = e;
    }

    /**
     * @return the source
     */
    public Object getSource() {
        return source;
    }

    /**
     * get the root of the graph for which this event was fired.
     * 
     * @return the clusteredGraph
     */
    public ClusteredGraph getClusteredGraph() {
        return clusteredGraph;
    }

    /**
     * @return the element
     */
    public Element getElement() {
        // This throws IndexOutOfBoundsException when the event was built from an empty collection.
        return (elementType == Node.class) ? nodes.get(0) : edges.get(0);
    }

    /**
     * get the selected edge
     * 
     * @return the selected edge
     */
    public Edge getEdge() {
        // A node event never fills the edge list, so this throws IndexOutOfBoundsException for
        // node events.
        return edges.get(0);
    }

    /**
     * get the selected element as node
     * 
     * @return the selected Node
     */
    public Node getElementAsNode() {
        // For an edge event this is the source of the first edge, not the edge itself.
        return nodes.get(0);
    }

    /**
     * get the whole collection of elements of this event
     * 
     * @return the elements
     */
    public Collection<? extends Element> getElements() {
        // This returns the event's own list, not a copy, so changes made by a listener are seen by
        // every later listener.
        return (elementType == Node.class) ? this.nodes : this.edges;
    }

    /**
     * get the selected edges
     * 
     * @return the edges
     */
    public Collection<Edge> getEdges() {
        return this.edges;
    }

    /**
     * get the selected nodes
     * 
     * @return the nodes
     */
    public Collection<Node> getNodes() {
        return nodes;
    }

    /**
     * Method to cancel the processing of the Graph Event by any listeners.
     */
    public void cancelEvent() {
        // Nothing clears this flag, so once an event is canceled it stays canceled.
        cancelAction = true;
    }

    /**
     * returns true if the event got canceled
     * 
     * @return true if the event is canceled
     */
    public boolean isCanceled() {
        return cancelAction;
    }

    /**
     * @return true if this is a node opened event
     */
    public boolean isNodeOpenedEvent() {
        return eventType == EventType.NODE_OPENED;
    }

    /**
     * @return true if this is a node closed event
     */
    public boolean isNodeClosedEvent() {
        return eventType == EventType.NODE_CLOSED;
    }

    /**
     * @return true if this is an element activated event
     */
    public boolean isElementActivatedEvent() {
        return eventType == EventType.ELEMENT_ACTIVATED;
    }

    /**
     * @return true if this is an element locked event
     */
    public boolean isElementLockedEvent() {
        return eventType == EventType.ELEMENT_LOCKED;
    }

    /**
     * @return true if this is an element unlocked event
     */
    public boolean isElementUnlockedEvent() {
        return eventType == EventType.ELEMENT_UNLOCKED;
    }

    /**
     * @return true if this is a node focused event
     */
    public boolean isNodeFocusedEvent() {
        return eventType == EventType.NODE_FOCUSED;
    }

    /**
     * @return true if this is a filter changed event
     */
    public boolean isFilterChangedEvent() {
        return eventType == EventType.FILTER_CHANGED;
    }

    /**
     * @return true if this is a data changed event
     */
    public boolean isDataChangedEvent() {
        return eventType == EventType.DATA_CHANGED;
    }

    /**
     * @return true if this is a node selected event
     */
    public boolean isNodeSelectedEvent() {
        return eventType == EventType.NODE_SELECTED;
    }

    /**
     * @return true if this is a node deselected event
     */
    public boolean isNodeDeselectedEvent() {
        return eventType == EventType.NODE_DESELECTED;
    }

    /**
     * @return the major type
     */
    public EventType getEventType() {
        return eventType;
    }

}
