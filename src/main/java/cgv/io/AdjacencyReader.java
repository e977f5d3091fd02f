package cgv.io;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.layout.Layout;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads adjacency files (lines like {@code id: adj(weight), adj(weight);}) together
 * with their optional label and dfs map files.
 */
public class AdjacencyReader extends Reader
{
  /**
   * Line-count thresholds for preprocessData. Below 2560 the file is read as is, below 250000
   * external tools build a hierarchy, and above that the process exits.
   */
  private static final int NORMAL_USE_LIMIT = 2560;
  private static final int TOO_BIG_TO_USE_LIMIT = 250000;
  
  /**
   * Passed to antichain.exe after the .wadj and .bfs paths, in this order.
   */
  private static final int AC_SIZE1 = 1026;
  private static final int AC_THRESHOLD = 3072;
  private static final int AC_SIZE2 = 256;

  /**
   * Limiting boundaries for data partial reads
   */
  private long minSpan = Long.MIN_VALUE;
  /**
   * The full long range filters nothing. The span only applies when readSpanOnly is set.
   */
  private long maxSpan = Long.MAX_VALUE;

  private boolean readSpanOnly = false;
  private int ACLevel = -1;
  private Node hookNode = null;
  private ClusteredGraph hookClusteredGraph = null;
  
  /**
   * Node lookup by id string, shared by the adjacency and label reads. In span mode it starts out
   * holding the hook graph's nodes, so those are referenced again rather than created anew.
   */
  protected final HashMap<String, Node> nodes = new HashMap<String, Node>();


  /**
   * Constructor to read a complete data set.
   * 
   * @param fileUrl			location
   */
  protected AdjacencyReader(URL fileUrl)
  {
  	super(fileUrl);
  }

  
  /**
   * Constructor designed to read portions of data from files and insert the new
   * subgraph below the given hook node.
   * 
   * @param minSpan			span
   * @param maxSpan			span
   * @param hookNode		target node
   */
  public AdjacencyReader(
      URL fileUrl,
  		long minSpan,
  		long maxSpan,
      ClusteredGraph hookClusteredGraph,
  		Node hookNode)
  {
  	super(fileUrl);
		this.minSpan = minSpan;
		this.maxSpan = maxSpan;
  	this.hookNode = hookNode;
		this.hookClusteredGraph = hookClusteredGraph;
		
  	// create a plain search node-map reflecting the existing hookNodes
  	for (Node n: hookClusteredGraph.getAllNodes()) nodes.put(n.id, n);

  	// Only this constructor turns on span reading.
  	readSpanOnly = true;
  }


  @Override
  protected ClusteredGraph doInBackground()
	{
  	// Preprocessing runs for full reads only. It may point fileUrl at a generated file, or set it
  	// to null on failure.
  	if (!readSpanOnly)
		{
	    long start = System.currentTimeMillis();
	    String msg = "Preprocessing";
			Logger.getLogger("cgv").info(msg);
			setMessage(msg);
			setProgress(0);
			preprocessData();

			// ok, if still there
			if (fileUrl == null) return null;
  	}

		final ClusteredGraph clusteredGraph = new ClusteredGraph();
		if (!clusteredGraph.dataFiles.contains(fileUrl)) clusteredGraph.dataFiles.add(fileUrl);
		String path = getPath();
		String dataset = getDataSetName();
		String ext = getDataSetExtension();
    long start = System.currentTimeMillis();
    String msg = "Reading file(s)";
		Logger.getLogger("cgv").info(msg);
		setMessage(msg);
		setProgress(0);
		
		
		if (readSpanOnly)
		{
			String file = "";

			// read from top level data file
			if (hookNode.ACLevel == 0)
			{
				// tradeoff: each span read actually does 2 requests, which is slow!
				file = path + dataset + ext.replace(".top", ".bottom");
				// Level given to every node created during this read.
				ACLevel = 1;
				try
				{
					// The file is opened only to test that it exists. If the .bottom file cannot
					// be opened, the span comes from the file without the level tag, at level 2.
					new BufferedReader(
							new InputStreamReader(new URL(file).openStream())).close();
				}
				catch (IOException e) {file = path + dataset + ext.replace(".top", ""); ACLevel = 2;}
				try {fileUrl = new URL(file); if (!clusteredGraph.dataFiles.contains(fileUrl)) clusteredGraph.dataFiles.add(fileUrl);}
        catch (MalformedURLException e) {e.printStackTrace();}
			}
  
			// read from bottom level data file
			else if (hookNode.ACLevel == 1)
			{
	    	
				// For example, ".bottom.dfs.wadj" becomes ".dfs.wadj".
				String replace = (ext.startsWith(".top")) ? ".top" : ".bottom";
				file = path + dataset + ext.replace(replace, "");
				ACLevel = 2;
				try {new BufferedReader(
						new InputStreamReader(new URL(file).openStream())).close();}
				catch (IOException e) {Logger.getLogger("cgv").severe(
						"Loading span from file '" + file + "' failed"); return null;}
				try {fileUrl = new URL(file); if (!clusteredGraph.dataFiles.contains(fileUrl)) clusteredGraph.dataFiles.add(fileUrl);}
        catch (MalformedURLException e) {e.printStackTrace();}
			}
			
			// there is no level below the dfs level
			else if (hookNode.ACLevel == 2) return null;

			// Labels must follow the adjacency read, because readLAB rejects ids that are not
			// already in the node map.
			readADJ(file, clusteredGraph);
			readLAB(file + ".labels", clusteredGraph);
			readVAR(file + ".vars.txt", clusteredGraph);
			

			// in the exploration case, also read the singletons file if it exists
			path = getPath();
			dataset = getDataSetName();
			ext = getDataSetExtension();
			file = path + dataset + ".singletons" + ext;

			try {
			  new BufferedReader(
				  	new InputStreamReader(new URL(file).openStream())).close();
			  readADJ(file, clusteredGraph);
			  readLAB(file + ".labels", clusteredGraph);
			  readVAR(file + ".vars.txt", clusteredGraph);
			} catch (IOException e) {}
		}
		else
		{
			// decide the hierarchical subdivision level based on the URL
			if (ext.startsWith(".top")) ACLevel = 0;
			else if (ext.startsWith(".bottom")) ACLevel = 1;
			else if (ext.startsWith(".dfs")) ACLevel = 2;
	
			// the given file itself
			String file = path + dataset + ext;
			readADJ(file, clusteredGraph);
			readLAB(file + ".labels", clusteredGraph);
			readVAR(file + ".vars.txt", clusteredGraph);
			
			// singletons file is optional
			file = path + dataset + ".singletons" + ext;
		  try {
			  new BufferedReader(
				  	new InputStreamReader(new URL(file).openStream())).close();
			  readADJ(file, clusteredGraph);
			  readLAB(file + ".labels", clusteredGraph);
			  readVAR(file + ".vars.txt", clusteredGraph);
		  } catch (IOException e) {}

		  // dfs mapping is also optional
		  file = path + dataset + ".dfs.map";
		  // readMAP returns 0 without logging when the map file cannot be opened.
		  readMAP(file, clusteredGraph);

		  // dfs bottom mapping is also optional
		  file = path + dataset + ".dfs.bottom.map";
		  readMAP(file, clusteredGraph);
		}

  	// some informative message, end the progress
    Logger.getLogger("cgv").info("Finished reading " + clusteredGraph.getNumberOfNodes() +
        " node(s) and " + clusteredGraph.getNumberOfEdges() + "edge(s) (" +
        (System.currentTimeMillis() - start) + "ms)");

    // Order matters: processing, then initialization, then compaction, and only then is the result
    // hooked below the hook node.
    if (isCancelled()) return null;
    if (!processClusteredGraph(clusteredGraph)) return null;
    if (!clusteredGraph.initialize(this)) return null;
    
    // collapse hierarchies of nodes without children
    clusteredGraph.getRoot().compact();

    // if requested, hook new data below the hook node
    if (readSpanOnly) hookClusteredGraph.hookClusteredGraphBelowNode(hookNode, clusteredGraph);

    return clusteredGraph;
	}


	protected boolean processClusteredGraph(ClusteredGraph clusteredGraph)
	{
    // Only a full read passes true.
    return clusteredGraph.processGraph(!readSpanOnly, this);
	}

	
	protected int readADJ(String file, final ClusteredGraph clusteredGraph)
	{
		BufferedReader reader = null;
		try {
			URL url = new URL(file);

			reader = new BufferedReader(
					new InputStreamReader(url.openStream()));
			String zeile;
			int i1;

			while ((zeile = reader.readLine()) != null)
			{
				// an empty line, such as a trailing one, holds no node
				if (zeile.trim().length() == 0) continue;
				// find first node:  '<#>'
				i1 = zeile.indexOf(":");
				// A line without ':' makes this substring throw StringIndexOutOfBoundsException,
				// which the IOException handler does not catch.
				String firstNodeStr = zeile.substring(0, i1).trim();
				long id = Long.parseLong(firstNodeStr);

				// A source node outside the span is skipped together with all of its edges.
				if (readSpanOnly && (id < minSpan || id > maxSpan)) continue;
				zeile = zeile.substring(i1 + 1);

				Object node = handleFirstNode(clusteredGraph, firstNodeStr);
		
				// Consumes one comma-separated entry per pass. For " 1(0.5), 2(0.3);" the first
				// pass takes " 1(0.5)" and the second takes " 2(0.3)", leaving an empty rest that
				// ends the loop.
				while (!zeile.equals(";") && zeile.length() != 0)
				{
					// find edge, something like:  '<#>(0.92)'
					i1 = zeile.indexOf(",");
					if (i1 == -1) i1 = zeile.indexOf(";");
					String adjacentDataStr = zeile.substring(0, i1);
					zeile = zeile.substring(i1 + 1);
					i1 = adjacentDataStr.indexOf("(");
					// The entry has already been cut from the line, so skipping it here drops an
					// entry that has no weight in brackets.
					if (i1 < 0) continue;

					// entries without a weight in brackets are skipped above
					String adjacentNodeStr = adjacentDataStr.substring(0, i1).trim();
					adjacentDataStr = adjacentDataStr.substring(i1 + 1);
					i1 = adjacentDataStr.indexOf(")");
					String weightStr = adjacentDataStr.substring(0, i1);

					Object adjacentNode = handleAdjacentNode(clusteredGraph, adjacentNodeStr);

					handleEdge(clusteredGraph, node, adjacentNode, weightStr);
				}
			}

			reader.close();
		}
		catch (IOException e) {
      Logger.getLogger("cgv").severe("Loading from file '" + file + "' failed");
      return -1;
    }
		finally {
			// closed on the error paths too
			close(reader);
		}
		return 0;
	}

	
	protected Object handleFirstNode(ClusteredGraph clusteredGraph, String firstNodeStr)
	{
		Node node;

		/*
		 * Nodes that are already known are not created again, just referenced.
		 */
		if (!nodes.containsKey(firstNodeStr))
		{
			node = clusteredGraph.createNode(Node.NodeType.Plain, firstNodeStr);
			node.setParent(clusteredGraph.getRoot());
			nodes.put(node.id, node);
			
			// remember the hierarchy level the node was read from
			node.ACLevel = ACLevel;
		}
		else
			node = nodes.get(firstNodeStr);
		
		return node;
	}
	
	
	protected Object handleAdjacentNode(ClusteredGraph clusteredGraph, String adjacentNodeStr) throws IOException 
	{
		Node edgeNode;
		
		/*
		 * Nodes that are outside the current span are mapped up the hierarchy
		 * via the dfs parent map until an already known node is found.
		 */
		long id = Long.parseLong(adjacentNodeStr.trim());
		
		if (readSpanOnly && (id < minSpan || id > maxSpan))
		{
			long parent;
			// Walks up the hook graph's dfs parent map until it reaches a node already in the map,
			// so an edge to an out-of-span node attaches to its nearest known ancestor. For
			// example, 57 maps to 12, 12 maps to 3, and 3 is known, so the edge ends at 3. A break
			// in the chain throws, and readADJ then returns -1.
			for (parent = id; !nodes.containsKey("" + parent); parent = hookClusteredGraph.dfsParentMap.get(parent))
			{
				if (!hookClusteredGraph.dfsParentMap.containsKey(parent))
					throw new IOException("Could not find proper mapping for node '" +
				      adjacentNodeStr + "'. Possible error in map files.");
			}
			adjacentNodeStr = "" + parent;
		}

		if (!nodes.containsKey(adjacentNodeStr))
		{
			edgeNode = clusteredGraph.createNode(Node.NodeType.Plain, adjacentNodeStr);
			edgeNode.setParent(clusteredGraph.getRoot());
			nodes.put(edgeNode.id, edgeNode);
			
			// remember the hierarchy level the node was read from
			edgeNode.ACLevel = ACLevel;
		}
		else
			edgeNode = nodes.get(adjacentNodeStr);
		
		return edgeNode;
	}
	
	
	protected void handleEdge(ClusteredGraph clusteredGraph, Object node, Object adjacentNode, String weightStr)
	{
		// A weight that is not a number throws NumberFormatException here.
		Float weight = new Float(weightStr);
		// Adjacency edges are undirected.
		clusteredGraph.createEdge((Node)node, (Node)adjacentNode, false).setWeight(weight);
	}

	
	/*
	 * Opens node <label> files, reads information in a loop and tries to
	 * interpret them into existing node structures.
	 */
	protected int readLAB(String file, ClusteredGraph clusteredGraph)
	{
		BufferedReader reader = null;
		try
		{
			URL url = new URL(file);
			reader = new BufferedReader(
					new InputStreamReader(url.openStream()));
			String zeile;
			
			while ((zeile = reader.readLine()) != null)
			{
				// a blank line holds no label
				if (zeile.trim().length() == 0) continue;
				// find first node:  ' <x> '
				int i1 = zeile.indexOf("[");
				// The id is the text before the first '['. A line may read `5 [LABEL="x"]` or hold
				// a second '[' before the attributes, since a missing second '[' gives -1 and the
				// substring then starts at 0.
				String nodeId = zeile.substring(0, i1).trim();
				long id = Long.parseLong(nodeId);				
				if (readSpanOnly && (id < minSpan || id > maxSpan)) continue;
				
				zeile = zeile.substring(i1 + 1);

				// One unknown id aborts the rest of the file, and the method returns -1.
				if (!nodes.containsKey(nodeId))
					throw new IOException("Unknown node " + nodeId + " found.");
				Node node = nodes.get(nodeId);

				// find end of ' <x> [...] '
				i1 = zeile.indexOf("[");	// marks start of node title and attributes
				int i2 = zeile.indexOf("]");	// marks end of node title and attributes

				// grab inside of label: ' <x> [attributes...] '
				zeile = zeile.substring(i1 + 1, i2);
				HashMap<String, String> parameters = new HashMap<String, String>();
				
				while (zeile.length() > 0)
				{
					i1 = zeile.indexOf("=");
					String key = zeile.substring(0, i1).toUpperCase().trim();

					zeile = zeile.substring(i1 + 1);
					i1 = zeile.indexOf("\"");
					i2 = zeile.indexOf("\"", i1 + 1);
					String value = zeile.substring(i1 + 1, i2);
					zeile = zeile.substring(i2 + 1);
					// Drops the one separator character between pairs, as in `A="1" B="2"`.
					zeile = zeile.replaceFirst("\\s", "");
					// A repeated key keeps its last value. Entries are then applied in hash order,
					// not file order.
					parameters.put(key, value);
				}
				
				for (Map.Entry<String, String> entry : parameters.entrySet())
				{
					String key = entry.getKey(), value = entry.getValue();
					
					if (key.equals("LABEL"))
					{
						// For example, "graph_drawing+2" gives "graph", "drawing" and "2". Empty
						// pieces are dropped.
						String keywords[] = value.split("\\+|_|,");
						for (int i = 0; i < keywords.length; i++)
							if (keywords[i].length() > 0)
								node.addKeyword(keywords[i]);
					}
					else if (key.equals("WV") || key.equals("W"))
					{
						float val = Float.parseFloat(value);
						node.setAttributeValue(Node.N_WEIGHT, val);
					}
					else if (key.equals("URL"))
					{
						node.url = value;
					}
					else if (key.equals("GD"))
					{
						// Local degree from the edges already read, divided by GD. For example,
						// degree 4 and GD "8" give 0.5, while GD "0" gives Infinity or NaN.
						float val = node.getLocalDegree() / Float.parseFloat(value);
						node.setAttributeValue(Node.N_RATIO_D_GD, val);
					}
					else if (key.equals("WD"))
					{
						float val = Float.parseFloat(value);
						node.setAttributeValue(Node.N_WD, val);
					}
					else if (key.equals("GWD"))
					{
						float val = Float.parseFloat(value);
						node.setAttributeValue(Node.N_GWD, val);
					}
					else if (key.equals("VSIZE"))
					{
						int val = Integer.parseInt(value);
						node.setAttributeValue(Node.N_SIZE, val);
					}
					else if (key.equals("MRV"))
					{
						float val = Float.parseFloat(value);
						node.setAttributeValue(Node.N_MRV, val);
					}
					else if (key.equals("DENSITY"))
					{
						float val = Float.parseFloat(value);
						node.setAttributeValue(Node.N_DENSITY, val);
					}
					else if (key.equals("VSPAN"))
					{
						String spanStr[] = value.split("-");
						// For example, "100-250" sets the span 100 to 250.
						node.setNodeSpan(Long.parseLong(spanStr[0]), Long.parseLong(spanStr[1]));
					}
					else if (key.equals("X"))
					{
						node.getRelativeLocation().set(Float.parseFloat(value), node.getRelativeLocation().y);
						// Either coordinate marks the parent's layout as done.
						node.getParent().setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
					}
					else if (key.equals("Y"))
					{
						node.getRelativeLocation().set(node.getRelativeLocation().x, Float.parseFloat(value));
						node.getParent().setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
					}
					else if (key.equals("TYPE") || key.equals("SLE"))
					{
						// ignored attributes
					}
					else
					{
						/*
						 * Any other key becomes a numeric attribute with the name of
						 * the given key (all uppercase).
						 */
						float val = Float.parseFloat(value);
							node.setAttributeValue(key, val);
					}
				}
			}

			reader.close();
			
			// derive the weighted degree ratio once both values are known
			if (clusteredGraph
					.getNodeAttributes().getAttributes().containsAll(
					Arrays.asList(new String[] {Node.N_GWD, Node.N_WD})))
				for (Node n : nodes.values())
				{
					float gwd = n.getFloatAttributeValue(Node.N_GWD);
					float wd = n.getFloatAttributeValue(Node.N_WD);
					n.setAttributeValue(Node.N_RATIO_WD_GWD, (wd / gwd));
				}
		}
		catch (IOException e) {
      Logger.getLogger("cgv").severe("Loading from file '" + file + "' failed");
      return -1;
    }
		finally {
			// closed on the error paths too
			close(reader);
		}

		return 0;
	}
	

	private int readMAP(String file, ClusteredGraph clusteredGraph)
	{
		URL url = null;
		BufferedReader reader = null;
		try {
		  url = new URL(file);
		  reader = new BufferedReader(
		  	  new InputStreamReader(url.openStream()));
			reader.close();
  	} catch (IOException e) {
  		// silently ignore
  		return 0;
  	}
		
		
		try
		{
			url = new URL(file);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));

			String zeile;

			while ((zeile = reader.readLine()) != null)
			{
				// Expects "child parent" separated by one whitespace character.
				String ids[] = zeile.split("\\s");
				long child = Long.parseLong(ids[0]);
				long parent = Long.parseLong(ids[1]);
				
				// self mappings are skipped
				if (child != parent) clusteredGraph.dfsParentMap.put(child, parent);
			}

			reader.close();
		}
		catch (IOException e)
		{
			Logger.getLogger("cgv").severe("Loading from file '" + file + "' failed");
			return -1;
		}

		return 0;
	}
	

	private int readVAR(String file, ClusteredGraph clusteredGraph)
	{
		// variable files are not read yet
		return 0;
	}
 

	private void preprocessData()
	{
		try {
  		int nodeCount = 0;
			BufferedReader reader = new BufferedReader(new InputStreamReader(fileUrl.openStream()));
				while (reader.readLine() != null) nodeCount++;
			reader.close();
		  
			Logger.getLogger("cgv").info("" + nodeCount + " nodes found for preprocessing.");
			// Files that are already top or bottom dfs files are never preprocessed again.
			if (nodeCount < NORMAL_USE_LIMIT ||
					".top.dfs.wadj".equals(getDataSetExtension()) ||
					".bottom.dfs.wadj".equals(getDataSetExtension())) return;
			else if (nodeCount < TOO_BIG_TO_USE_LIMIT) {
				// The .bfs output of the contraction tool is built only if it is missing.
				File file = new File(fileUrl.getPath() + ".bfs");
				if (!file.exists()) {
					long start = System.currentTimeMillis();
		      String msg = "Computing contraction";
					Logger.getLogger("cgv").info(msg);
					setMessage(msg);
					setProgressEx(0);

					String cmds[] = new String[] {
						"contraction_wadj.exe",
						new File(fileUrl.getPath()).toString()
					};

					// standard output joins the error stream, so that draining one drains both
					Process ctrProc = new ProcessBuilder(cmds).redirectErrorStream(true).start();
				  InputStream in = ctrProc.getInputStream();
					while (in.read() != -1);
					in.close();

		      Logger.getLogger("cgv").info("Finished computing contraction (" +
		      		(System.currentTimeMillis() - start) + "ms)");
				}
				
				file = new File(fileUrl.getPath().replace(".wadj", ".top.dfs.wadj"));
				if (!file.exists()) {
					long start = System.currentTimeMillis();
		      String msg = "Computing antichains";
					Logger.getLogger("cgv").info(msg);
					setMessage(msg);
					setProgressEx(0);

					String cmds[] = new String[] {
						"antichain.exe",
						new File(fileUrl.getPath()).toString(),
						new File(fileUrl.getPath() + ".bfs").toString(),
						String.valueOf(AC_SIZE1), String.valueOf(AC_THRESHOLD),
						String.valueOf(AC_SIZE2)
					};

					// standard output joins the error stream, so that draining one drains both
					Process ctrProc = new ProcessBuilder(cmds).redirectErrorStream(true).start();
				  InputStream in = ctrProc.getInputStream();
					while (in.read() != -1);
					in.close();

		      Logger.getLogger("cgv").info("Finished computing antichains (" +
		      		(System.currentTimeMillis() - start) + "ms)");
				}
				
				// For example, "g.wadj" becomes "g.top.dfs.wadj". Every ".wadj" in the URL is
				// replaced.
				fileUrl = new URL(fileUrl.toString().replace(".wadj", ".top.dfs.wadj"));
			} else {
      	Logger.getLogger("cgv").severe("File '" + fileUrl +
      			"' is too big to process on a desktop machine. Aborting.");
      	// Ends the whole JVM with status 255.
      	System.exit(255);
			}
		} catch (Exception e) {
      Logger.getLogger("cgv").log(Level.SEVERE, "Preprocessing file '" + fileUrl +
      		"' caused an error: " + e.getMessage(), e);
			// A null fileUrl makes doInBackground return null.
			fileUrl = null;
		}
	}

}
