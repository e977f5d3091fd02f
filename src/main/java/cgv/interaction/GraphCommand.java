/*
 * Wraps a single expand/collapse, select or deselect request on a clustered graph so that History
 * can run and reverse it. Execute passes the requester and stored elements to the matching graph
 * method. Undo calls the opposite method for selection, while for EXPAND_COLLAPSE it repeats the
 * same call that execute makes.
 */
package cgv.interaction;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Element;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents a command on the graph.
 * 
 */
public class GraphCommand extends Command {
	/**
	 * Possible types of graph commands.
	 */
	public enum CommandType {
		EXPAND_COLLAPSE, SELECT, DESELECT;
	}

	private final Object requester;
	private final ClusteredGraph clusteredGraph;
	private final CommandType type;
	private final ArrayList<? extends Element> elements;

	public GraphCommand(Object requester, ClusteredGraph clusteredGraph, CommandType type,
			Collection<? extends Element> elements) {
		this.requester = requester;
		this.clusteredGraph = clusteredGraph;
		this.type = type;
		// Copying the elements means later changes to the caller's collection cannot alter what is
		// redone or undone.
		this.elements = new ArrayList<>(elements);
	}

	@Override
	public void execute() {
		switch (type) {
		case EXPAND_COLLAPSE:
			// The raw cast removes the wildcard type, so this argument gets no compile-time
			// element type check.
			clusteredGraph.expandCollapseNodes(requester, (Collection) elements);
			break;
		case SELECT:
			clusteredGraph.selectElements(requester, elements);
			break;
		case DESELECT:
			clusteredGraph.deSelectElements(requester, elements);
			break;
		}
	}

	@Override
	public void undo() {
		switch (type) {
		case EXPAND_COLLAPSE:
			clusteredGraph.expandCollapseNodes(requester, (Collection) elements);
			break;
		case SELECT:
			clusteredGraph.deSelectElements(requester, elements);
			break;
		case DESELECT:
			clusteredGraph.selectElements(requester, elements);
			break;
		}
	}

	@Override
	public boolean undoable() {
		// Each of the three defined types returns true.
		switch (type) {
		case EXPAND_COLLAPSE:
			return true;
		case SELECT:
			return true;
		case DESELECT:
			return true;

		default:
			return false;
		}
	}
}
