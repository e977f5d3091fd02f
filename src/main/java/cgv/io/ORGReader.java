/*
 * Loads a graph split over several text files named by an index file. The index holds key and file
 * name line pairs. Keys starting with ANTICHAINFILE add URLs to the graph's data files. DATA,
 * CONTAINS, WEIGHTEDEDGES, VARS and KEYWORDS name files resolved against the index file's
 * directory. They are read in that order, because nodes created from DATA are looked up by id in
 * all later files, and progress and cancellation are checked between steps. Optional MAP files
 * then fill the DFS parent map, a pass over the hierarchy sets each node's layout status, and the
 * graph is initialized.
 */
package cgv.io;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.layout.Layout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ORGReader extends Reader {

	protected ORGReader(URL fileUrl) {
		super(fileUrl);
	}

	@Override
	protected ClusteredGraph doInBackground() {
		long millis = System.currentTimeMillis();

		String msg = "Reading *.org files";
		Logger.getLogger("cgv").info(msg);
		setMessage(msg);
		setProgress(0);

		ClusteredGraph clusteredGraph = new ClusteredGraph();
		// Provisional only: the traversal near the end sets the root's status again from its
		// children.
		clusteredGraph.getRoot().setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
		HashMap<String, Node> nodes = new HashMap<>();

		// Adjacency sets used only to skip repeated pairs in the WEIGHTEDEDGES file.
		HashMap<Node, HashSet<Node>> edges = new HashMap<>();

		InputStream inStream = null;
		BufferedReader reader = null;
		URL url = null;

		// Retrieve list of input files
		try {
			url = new URL(fileUrl.toString());
		} catch (MalformedURLException e) {
			Logger.getLogger("cgv").log(Level.SEVERE, "Loading from file '" + fileUrl + "' failed", e);
			return null;
		}

		HashMap<String, String> fileNames = new HashMap<>();
		try {
			inStream = url.openStream();
			reader = new BufferedReader(new InputStreamReader(inStream));

			String base = url.toExternalForm();
			// Keeps everything up to the last slash, so an index at file:/data/set.org gives the
			// base file:/data/ for every listed file.
			base = base.substring(0, base.lastIndexOf('/')+1);

			String key, fileName;
			// Read two lines at a time, key then file name; a trailing odd line is ignored and a
			// later duplicate key replaces an earlier one.
			while (true) {
				key = reader.readLine();
				fileName = reader.readLine();
				if (key == null || fileName == null) break;

				if (key.toUpperCase().startsWith("ANTICHAINFILE")) {
					URL u = null;
					// try to interpret as standard URL
					try { u = new URL(fileName); }
					catch (MalformedURLException urlEx) { /* ignore */ }

					// if that fails try a "classic" file path
					if (u == null) {
						try {
							u = new URL("file://"+fileName);
						} catch (MalformedURLException urlEx) {
							Logger.getLogger("cgv").warning("Referenced antichain file '"+fileName+"' is not a valid URL.");
						}
					}

					// if some URL was found, add this file as a data file to this graph
					if (u != null) clusteredGraph.dataFiles.add(u);
				} else {
					fileNames.put(key, base + fileName);
				}
			}
		} catch (IOException e) {
			Logger.getLogger("cgv").severe("Loading from file '" + fileUrl + "' failed");
			return null;
		} finally {
			close(reader);
		}

		// (1) DATA

		try {
			url = new URL(fileNames.get("DATA"));
		} catch (MalformedURLException e) {
			Logger.getLogger("cgv").severe("Loading from file '" + fileNames.get("DATA") + "' failed");
			return null;
		}

		String zeile;
		int start; int end;

		try {
			inStream = url.openStream();
			reader = new BufferedReader(new InputStreamReader(inStream));

			// The header starts with a number that is parsed and discarded, then column names
			// matched exactly: "12 PosX PosY AC" gives PosX 0, PosY 1, AC 2.
			zeile = reader.readLine();

			start = 0;
			end = zeile.indexOf(" ");
			Integer.parseInt(zeile.substring(start, end));
			zeile = zeile.substring(end+1);

			List<String> keys = Arrays.asList(zeile.split("\\s"));

			int xPosIndex = -1;
			int yPosIndex = -1;
			int minSpanIndex = -1;
			int maxSpanIndex = -1;
			int ACLevelIndex = -1;

			String key;
			for (int i = 0; i < keys.size(); i++) {
				key = keys.get(i);
				if (key.equals("PosX")) xPosIndex = i;
				else if (key.equals("PosY")) yPosIndex = i;
				else if (key.equals("MinSpan")) minSpanIndex = i;
				else if (key.equals("MaxSpan")) maxSpanIndex = i;
				else if (key.equals("AC")) ACLevelIndex = i;
			}

			// Each row is a quoted id, then values in header order: with the header above, "n1"
			// 3.5 2.0 1 creates n1 at (3.5, 2.0) with ACLevel 1. PosX and PosY must be in the
			// header, since index -1 fails here.
			while ((zeile = reader.readLine()) != null) {
				start = zeile.indexOf("\"");
				end = zeile.indexOf("\"", start+1);
				String nodeId = zeile.substring(start+1, end);

				zeile = zeile.substring(end+1).trim();

				String [] data = zeile.split("\\s");

				String xs = data[xPosIndex];
				String ys = data[yPosIndex];

				Node node = clusteredGraph.createNode(Node.NodeType.Plain, nodeId);

				try {
					// The MinSpan column becomes the first span argument and MaxSpan the second;
					// missing or unparsable values leave the span unset.
					if (minSpanIndex >= 0 && maxSpanIndex >= 0) {
						String maxs = data[minSpanIndex];
						String mins = data[maxSpanIndex];
						node.setNodeSpan(Long.parseLong(maxs), Long.parseLong(mins));
					}
				}
				catch (Exception e) {}

				if (ACLevelIndex >= 0) {
					String acl = data[ACLevelIndex];
					node.ACLevel = Integer.parseInt(acl);
				}

				float x = new Float(xs).floatValue();
				float y = new Float(ys).floatValue();

				// A NaN coordinate leaves the node at its default location instead of storing NaN.
				if (!Float.isNaN(x) && !Float.isNaN(y)) {
					node.setRelativeLocation(x, y);
				}

				nodes.put(node.id, node);
			}	
		} catch (IOException e) {
			Logger.getLogger("cgv").severe("Loading from file '" + fileNames.get("DATA") + "' failed");
			return null;
		} finally {
			close(reader);
		}

		setProgress(25);
		if (isCancelled()) return null;

		// (2) CONTAINS (hierarchy)

		try {
			url = new URL(fileNames.get("CONTAINS"));
		} catch (MalformedURLException e) {
			Logger.getLogger("cgv").severe("Loading from file '" + fileNames.get("CONTAINS") + "' failed");
			return null;
		}

		try {
			inStream = url.openStream();
			reader = new BufferedReader(new InputStreamReader(inStream));

			int numNewNodes = 0;

			// Each line names a quoted child, then a quoted parent; the child must already exist
			// from DATA, or child is null and setParent fails.
			while ((zeile = reader.readLine()) != null) {
				// get child
				start = zeile.indexOf("\"");
				end = zeile.indexOf("\"", start+1);
				String childName = zeile.substring(start+1, end);		
				zeile = zeile.substring(end+1);

				// get parent
				start = zeile.indexOf("\"");
				end = zeile.indexOf("\"", start+1);
				String parentName = zeile.substring(start+1, end);
				zeile = zeile.substring(end+1);

				Node child = nodes.get(childName); 
				Node parent = null;

				// A real node named SUPERNODE takes precedence over the root alias, since the map
				// is checked first.
				if (nodes.containsKey(parentName)) {
					parent = nodes.get(parentName);
				} else if (parentName.equals("SUPERNODE")) {
					parent = clusteredGraph.getRoot();
				} else {
					// Unknown parents are created under the root and spread along x: the first
					// lands at (10, 0), the second at (20, 0).
					Logger.getLogger("cgv").warning("Parent node '" +  parentName + "' not found");
					Node newNode = clusteredGraph.createNode(Node.NodeType.Plain, parentName);
					nodes.put(parentName, newNode);
					newNode.setParent(clusteredGraph.getRoot());
					numNewNodes++;
					newNode.setRelativeLocation(numNewNodes*10, 0.0F);
					parent = newNode;
				}

				child.setParent(parent);
			}

		} catch (IOException e) {
			Logger.getLogger("cgv").severe("Loading from file '" + fileNames.get("CONTAINS") + "' failed");
			return null;
		} finally {
			close(reader);
		}

		setProgress(50);
		if (isCancelled()) return null;

		// (3) WEIGHTED EDGES

		int edgeCount = 0;

		try {
			url = new URL(fileNames.get("WEIGHTEDEDGES"));		
		} catch (MalformedURLException e) {
			Logger.getLogger("cgv").severe("Loading from file '" + fileNames.get("WEIGHTEDEDGES") + "' failed");
			return null;
		}

		try {
			inStream = url.openStream();
			reader = new BufferedReader(new InputStreamReader(inStream));

			while ((zeile = reader.readLine()) != null) {
				// get first node
				start = zeile.indexOf("\"");
				end = zeile.indexOf("\"", start+1);

				String sNode1 = zeile.substring(start+1, end);		
				zeile = zeile.substring(end+1);

				// get second node
				start = zeile.indexOf("\"");
				end = zeile.indexOf("\"", start+1);
				String sNode2 = zeile.substring(start+1, end);
				zeile = zeile.substring(end+1);

				// The weight is the text after the first space following the second id, so "a" "b"
				// 0.5 gives 0.5.
				start = zeile.indexOf(" ");
				String sWeight = zeile.substring(start+1);

				Node node1 = nodes.get(sNode1);
				Node node2 = nodes.get(sNode2);
				Float weight = new Float(sWeight);

				// Edges are undirected, so a pair already seen in either order is skipped; "a" "b"
				// after "b" "a" adds nothing and is not counted.
				if ((edges.containsKey(node1) && edges.get(node1).contains(node2)) ||
						(edges.containsKey(node2) && edges.get(node2).contains(node1))) continue;

				clusteredGraph.createEdge(node1, node2, false).setWeight(weight);

				if (!edges.containsKey(node1)) edges.put(node1, new HashSet<>());
				if (!edges.containsKey(node2)) edges.put(node2, new HashSet<>());

				edges.get(node1).add(node2);
				edges.get(node2).add(node1);
				edgeCount++;
			}

			for (HashSet<Node> o : edges.values()) o.clear();
			edges.clear();
		} catch (IOException e) {
			Logger.getLogger("cgv").severe("Loading from file '" + fileNames.get("WEIGHTEDEDGES") + "' failed");
			return null;
		} finally {
			close(reader);
		}

		setProgress(75);
		if (isCancelled()) return null;

		// (4) VARIABLES

		try {
			url = new URL(fileNames.get("VARS"));
		} catch (MalformedURLException e) {
			Logger.getLogger("cgv").severe("Loading from file '" + fileNames.get("VARS") + "' failed");
			return null;
		}

		try {
			inStream = url.openStream();
			reader = new BufferedReader(new InputStreamReader(inStream));

			// The first header token is dropped; the rest are attribute names split on single
			// spaces, and names containing MCLCLUSTER get no index.
			zeile = reader.readLine();
			zeile = zeile.substring(zeile.indexOf(" ")+1);

			Vector<String> keys = new Vector<>();
			{
				for (String k : Arrays.asList(zeile.split(" "))) {
					if (k.contains("MCLCLUSTER")) continue; // MCL cluster, ignore (and do not count!)
					keys.add(k);
				}
			}

			HashMap<Integer, String> indexToKey = new HashMap<>();

			for (int i = 0; i < keys.size(); i++) indexToKey.put(i, keys.get(i));

			while ((zeile = reader.readLine()) != null) {
				// get node
				start = zeile.indexOf("\"");
				end = zeile.indexOf("\"", start+1);
				String sNode = zeile.substring(start+1, end);		

				// Skips the closing quote and one separator character, so the values start right
				// after the id.
				zeile = zeile.substring(end+2);

				String [] data = zeile.split(" ");

				// Values past the last named column are ignored; quotes around a value are
				// removed, and "%" marks a missing value that sets nothing.
				for (int i = 0; i < data.length; i++) {
					if (i < keys.size()) {
						start = data[i].indexOf("\"");
						end = data[i].indexOf("\"", start+1);
						if (start > -1 && end > -1) data[i] = data[i].substring(start+1, end);

						if (data[i].equals("%")) continue;

						String key = indexToKey.get(i);

						// Each value must parse as a float, and the node id must exist from DATA.
						float value = new Float(data[i]);

						nodes.get(sNode).setAttributeValue(key, value);
					}
				}		
			}

		} catch (IOException e) {
			Logger.getLogger("cgv").severe("Loading from file '" + fileNames.get("VARS") + "' failed");
			return null;
		} finally {
			close(reader);
		}

		setProgress(95);
		if (isCancelled()) return null;


		// (5) KEYWORDS

		try {
			url = new URL(fileNames.get("KEYWORDS"));
		} catch (MalformedURLException e) {
			Logger.getLogger("cgv").severe("Loading from file '" + fileNames.get("KEYWORDS") + "' failed");
			return null;
		}

		try {
			inStream = url.openStream();
			reader = new BufferedReader(new InputStreamReader(inStream));

			// Lines are a quoted id, a word count and that many quoted words, e.g. "n1" 2 "graph"
			// "tree".
			while ((zeile = reader.readLine()) != null) {
				// get node id
				start = zeile.indexOf("\"");
				end = zeile.indexOf("\"", start+1);
				String nodeId = zeile.substring(start+1, end);		
				zeile = zeile.substring(end+1);	

				Vector<String> words = new Vector<>();

				start = zeile.indexOf(" ");
				end = zeile.indexOf(" ", start+1);

				// Here zeile starts with the space after the id, so start is 0: for ' 2 "a" "b"'
				// end is 2 and the count is "2".
				if (end == -1) { // only the word count follows; keywords are taken from the node id
					String num = zeile.substring(start+1); // how many words will follow?
					int n = Integer.parseInt(num);
					if (n != 0) {
						// For example, id "graph,tree" with count 2 gives the keywords graph and
						// tree; a count of 0 adds none.
						String [] w = nodeId.split(",");

						words.addAll(Arrays.asList(w));

						if (n != words.size()) {
						}
					}
				} else {
					String num = zeile.substring(start+1, end); // how many words will follow?
					zeile = zeile.substring(end);

					int n = Integer.parseInt(num);

					for (int i = 0; i < n; i++) {
						start = zeile.indexOf("\"");
						end = zeile.indexOf("\"", start+1);

						String w = zeile.substring(start+1, end);

						words.add(w);
						zeile = zeile.substring(end+1);			
					}

					if (n != words.size()) {
					}
				}

				Node node = nodes.get(nodeId);
				node.addKeywords(words);
			}

		} catch (IOException e) {
			Logger.getLogger("cgv").severe("Loading from file '" + fileNames.get("KEYWORDS") + "' failed");
			return null;
		} finally {
			close(reader);
		}

		// additional MAP files

		if (clusteredGraph.dataFiles.size() > 0) {
			// fileUrl is reassigned to the first antichain file before the MAP names are built
			// from getPath and getDataSetName, and the warning below reports this new value; an
			// exception in the first read also skips the second.
			fileUrl = clusteredGraph.dataFiles.get(0);
			String path = getPath();
			String dataset = getDataSetName();

			try {
				String file = path + dataset + ".dfs.map";
				readMAP(file, clusteredGraph);

				file = path + dataset + ".dfs.bottom.map";
				readMAP(file, clusteredGraph);
			} catch (Exception ex) {
				Logger.getLogger("cgv").warning("MAP files referenced from ORG file '" + fileUrl + "' could not be read");
			}
		}

		Stack<Node> nodeStack = new Stack<Node>();
		nodeStack.add(clusteredGraph.getRoot());

		// Depth-first over the whole hierarchy: a node gets LAYOUT_DONE when at least one child
		// has a nonzero relative location, otherwise NO_LAYOUT, so every leaf ends as NO_LAYOUT.
		while (!nodeStack.isEmpty()) {
			Node n = nodeStack.pop();

			boolean hasLayout = false;
			for (Node c : n.getChildren()) {
				hasLayout |= (c.getRelativeLocation().x != 0 || c.getRelativeLocation().y != 0);
			}
			n.setLayoutStatus(hasLayout ? Layout.LayoutStatus.LAYOUT_DONE : Layout.LayoutStatus.NO_LAYOUT);

			nodeStack.addAll(n.getChildren());
		}

		setProgress(100);
		if (isCancelled()) return null;

		Logger.getLogger("cgv").info("Finished reading #" + nodes.size() + "nodes, #" + edgeCount + "edges, and attributes (" +
										(System.currentTimeMillis()-millis)+"ms)");

		if (!clusteredGraph.initialize(this)) return null;

		// The root is put back at the origin after initialization.
		clusteredGraph.getRoot().setRelativeLocation(0.0F, 0.0F);

		clusteredGraph.createExpandCollapseCommand(this, clusteredGraph.getRoot().getChildren());

		return clusteredGraph;
	}

	/**
	 * Reads one whitespace-separated child and parent long pair per line into dfsParentMap,
	 * skipping pairs that are equal. A file that cannot be opened counts as absent and returns 0,
	 * an I/O error while reading returns -1, and the caller ignores the result.
	 */
	private int readMAP(String file, ClusteredGraph clusteredGraph) {
		URL url = null;	
		BufferedReader reader = null;

		// This first open only checks that the file is readable; it is closed at once and reopened
		// below.
		try {
			url = new URL(file);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			reader.close();
		} catch (IOException e) {
			return 0;
		}

		String zeile;

		try {
			url = new URL(file);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));

			while ((zeile = reader.readLine()) != null) {
				String [] ids = zeile.split("\\s");

				// A line such as "7 3" records 3 as the DFS parent of 7; a non-numeric value
				// throws NumberFormatException to the caller.
				long child = Long.parseLong(ids[0]);
				long parent = Long.parseLong(ids[1]);

				if (child != parent) clusteredGraph.dfsParentMap.put(child, parent);
			}

			reader.close();
		} catch (IOException e) {
			Logger.getLogger("cgv").severe("Loading from file '" + file + "' failed");
			return -1;
		} finally {
			close(reader);
		}

		return 0;
	}
}
