/*
 * Parses a line-based dot-like file into a ClusteredGraph, then positions every node from its LON
 * and LAT attributes, preclusters with a quad tree, initializes the graph and installs one range
 * filter per attribute. While parsing, the latest node or edge line is remembered so that
 * following "key = value" lines attach their attribute to it. Edge lines look up their endpoints
 * by name among nodes declared on earlier lines.
 */
package cgv.io;

import cgv.clustering.QuadTreeClustering;
import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.datastructures.Node;
import cgv.filtering.AndFilter;
import cgv.filtering.FilterFactory;
import cgv.filtering.OrFilter;
import cgv.filtering.RangeFilter;
import cgv.layout.Layout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point2f;

/**
 * Reader for a subset of graphviz' graph format (extended "*.dot").
 */
public class DotReader extends Reader
{
	protected DotReader(URL fileUrl)
	{
		super(fileUrl);
	}
	
	@Override
  protected ClusteredGraph doInBackground()
	{
		long start = System.currentTimeMillis();
    String msg = "Reading *.dot file";
		Logger.getLogger("cgv").info(msg);
		setMessage(msg);
		setProgressEx(0);

		final ClusteredGraph clusteredGraph = new ClusteredGraph();
		clusteredGraph.dataFiles.add(fileUrl);
		Node root = clusteredGraph.getRoot();
		// Node positions are set directly from attributes further down, so the root is marked as
		// already laid out.
		root.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);

		int edgeCount = 0;
		final HashMap<String, Node> nodes = new HashMap<String, Node>();

		BufferedReader reader = null;
		try {								
			reader = new BufferedReader(
					new InputStreamReader(fileUrl.openStream()));

			// skip the two header lines
			reader.readLine();
			reader.readLine();

			String line;
			// Edge lines clear lastNode and node lines clear lastEdge, so at most one of the two
			// is set at a time.
			Edge lastEdge = null;
			Node lastNode = null;
			
			while ((line = reader.readLine()) != null)
			{
				if (isCancelled()) return null;

				line = line.trim();
				if (line.length() == 0) continue;
				// Any line holding a closing brace, such as the end of the graph, is skipped
				// whole.
				if (line.contains("}")) continue;

				// Example: "a -> b [" splits into "a " and " b [", and cleaning the second part
				// gives "b". A "--" line is parsed the same way but makes an undirected edge.
				if (line.contains("->")) // e.g. source -> target [
				{
					String es[] = line.split("->");
					es[0] = es[0].trim();
					es[1] = es[1].replace("[", ""); es[1] = es[1].replace(";", ""); es[1] = es[1].trim();

					lastEdge = clusteredGraph.createEdge(nodes.get(es[0]), nodes.get(es[1]), true);	// directed
					lastNode = null;
					edgeCount++;
				}
				else if (line.contains("--")) // e.g. source -- target [
				{
					String es[] = line.split("--");
					es[0] = es[0].trim();
					es[1] = es[1].replace("[", ""); es[1] = es[1].replace(";", ""); es[1] = es[1].trim();

					lastEdge = clusteredGraph.createEdge(nodes.get(es[0]), nodes.get(es[1]), false);	// undirected
					lastNode = null;
					edgeCount++;
				}
				else if (line.contains("="))
				{
					// Example: "weight = 0.5" gives key "WEIGHT" and value "0.5". A value that is
					// not a float throws, which ends the whole read through the catch below with a
					// null result.
					String ns[] = line.split("=");
					ns[0] = ns[0].trim().toUpperCase(); ns[1] = ns[1].trim();
					
					if (lastEdge != null)	// must be edge prop
					{
						lastEdge.setAttributeValue(ns[0], Float.parseFloat(ns[1]));
					}
					else if (lastNode != null)	// must be node prop
						lastNode.setAttributeValue(ns[0], Float.parseFloat(ns[1]));
				}
				else if (line.contains("]"))
				{
					// possible end of attribute block, but whatever.
				}
				else // node definition
				{
					// Example: "n1 [" becomes node "n1". A repeated name replaces the earlier map
					// entry, so later edges reference the newer node.
					String ns = line;

					ns = ns.replace("[", ""); ns = ns.replace(";", ""); ns = ns.trim(); 
					lastNode = clusteredGraph.createNode(Node.NodeType.Plain, ns);
					lastNode.setParent(root);
					nodes.put(ns, lastNode);
					lastEdge = null;
				}
			}

			reader.close();
		}
		catch (Exception e) {
      Logger.getLogger("cgv").log(Level.SEVERE, "Loading from file '" + fileUrl + "' failed", e);
      return null;
    }
		finally {
			// closed on every way out, a cancel or a failed parse included
			close(reader);
		}

    // Each edge line created one edge.
    Logger.getLogger("cgv").info("Finished reading #" + nodes.size() + "nodes, " +
    		"#" + edgeCount + "edges, and attributes (" +
    		(System.currentTimeMillis() - start) + "ms)");
    
		// populate spatial representation info
		for (Node n: nodes.values())
		{
			n.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
			// LON becomes the x coordinate and LAT the y coordinate.
			n.setAbsoluteLocation(new Point2f(
					n.getFloatAttributeValue("LON"),
					n.getFloatAttributeValue("LAT")));
		}
		
		// precluster graph
		QuadTreeClustering qtc = new QuadTreeClustering(clusteredGraph, clusteredGraph.getRoot());
		qtc.cluster(null);

		// initialize pipeline
    if (!clusteredGraph.initialize(null)) return null;
    
		// activate all node attribute filters
    AndFilter andFilter = FilterFactory.newAndFilter();
    // Each attribute not skipped below gets its own or-filter holding a single range filter from
    // the attribute's minimum to its maximum. All of these are combined under one and-filter.
    for (String nodeAttr :  clusteredGraph.getNodeAttributes())
	  {
      // attributes that get no range filter
    	if (Node.N_SIZE.equals(nodeAttr)) continue;
    	if (Node.N_WEIGHT.equals(nodeAttr)) continue;
    	if (Node.N_LOCAL_DEGREE.equals(nodeAttr)) continue;
    	if ("LAT".equals(nodeAttr)) continue;
    	if ("LON".equals(nodeAttr)) continue;
      OrFilter orFilter = FilterFactory.newOrFilter();
      RangeFilter rangeFilter = FilterFactory.newRangeFilter(nodeAttr,
        clusteredGraph.getNodeAttributes().getMinimum(nodeAttr),
          clusteredGraph.getNodeAttributes().getMaximum(nodeAttr));
      orFilter.addFilter(rangeFilter);
      andFilter.addFilter(orFilter);
    }
    clusteredGraph.setNodeFilter(andFilter);
    
    // activate all edge attribute filters
    andFilter = FilterFactory.newAndFilter();
    for (String edgeAttr : clusteredGraph.getEdgeAttributes())
    {
    	// The edge weight attribute gets no range filter. Every other edge attribute is handled
    	// like the node attributes above.
    	if (Edge.E_WEIGHT.equals(edgeAttr)) continue;
      OrFilter orFilter = FilterFactory.newOrFilter();
      RangeFilter rangeFilter = FilterFactory.newRangeFilter(edgeAttr,
        clusteredGraph.getEdgeAttributes().getMinimum(edgeAttr),
          clusteredGraph.getEdgeAttributes().getMaximum(edgeAttr));
      orFilter.addFilter(rangeFilter);
      andFilter.addFilter(orFilter);
    }
    clusteredGraph.setEdgeFilter(andFilter);
    
    clusteredGraph.createFullExpandCommand(this, root.getChildren());
    return clusteredGraph;
	} 
}
