package cgv.datastructures;

import java.util.EventListener;

/**
 * This interface is designed to listen to events that influence the graph, such as opening or
 * closing nodes.
 * 
 * 
 */
public interface GraphListener extends EventListener {

    /**
     * This method is triggered right before a graph event is sent.
     * 
     * @param event
     *            the graph event
     */
    public void beforeGraphEvent(GraphEvent event);

    /**
     * This method is triggered right after a graph event was sent
     * 
     * @param event
     *            the graph event
     */
    public void afterGraphEvent(GraphEvent event);
}
