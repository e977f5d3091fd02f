/*
 * Builds ClusteredGraph objects from graph files and from bundled or downloaded data sets.
 * getInstance picks a format-specific subclass from the URL suffix. The base class's
 * doInBackground returns null, so a plain Reader yields no graph as a worker. Each static read
 * method parses one source (line-based text, an HTML table, or XML through SAX), creates nodes
 * under the graph root, adds edges and positions, and ends by initializing the graph. Every static
 * reader catches its exceptions, prints or logs them, and still returns a graph holding whatever
 * was built before the failure.
 */
package cgv.io;

import cgv.clustering.QuadTreeClustering;
import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.datastructures.Node;
import cgv.layout.Layout;
import cgv.threading.SwingWorkerEx;
import cgv.util.Util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.vecmath.Point2f;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the general reader class that implements the swing worker interface and can even instantiate specific reader classes. 
 */
public class Reader extends SwingWorkerEx<ClusteredGraph,Void> {

    /**
     * Source location set only by the constructor; getPath, getFile and the data-set accessors all
     * derive their results from its string form.
     */
    protected URL fileUrl;

    /**
     * Runs two bundled readers and discards the graphs they return.
     */
    public static void main(String args[]) {
        Reader.readICD10(Reader.class.getResource("/data/ICD-10/icd10cm_tabular_2011.xml"));
        Reader.readTulipGraph();
    }

    /**
     * Matches on the end of the full URL string, so a URL with a trailing query or fragment falls
     * through to the base Reader. The suffixes cannot shadow each other: "x.wadj_t" does not end
     * with ".wadj". ".graphml", ".gml" and ".xml" all go to GraphMLReader. Any unknown suffix
     * yields a base Reader, whose doInBackground returns null.
     */
    public static Reader getInstance(URL f) {
        Reader r;

        if (f.toString().endsWith(".wadj"))
            r = new AdjacencyReader(f);
        else if (f.toString().endsWith(".org"))
            r = new ORGReader(f);
        else if (f.toString().endsWith(".dot"))
            r = new DotReader(f);
        else if (f.toString().endsWith(".graphml"))
            r = new GraphMLReader(f);
        else if (f.toString().endsWith(".gml"))
            r = new GraphMLReader(f);
        else if (f.toString().endsWith(".xml"))
            r = new GraphMLReader(f);
        else if (f.toString().endsWith(".xgmml"))
            r = new XGMMLReader(f);
        else if (f.toString().endsWith(".wadj_t"))
            r = new WadjTReader(f);
        else if (f.toString().endsWith(".wlis"))
            r = new WlisReader(f);
        else
            r = new Reader(f);

        return r;
    }

    /**
     * Protected, so instances come from getInstance or from subclass constructors.
     */
    protected Reader(URL f) {
        fileUrl = f;
    }

    /** Closes a reader or stream that may be null, on every way out of a read. */
    protected static void close(Closeable c) {
        // An IOException thrown by close is dropped, so cleanup never replaces the exception that
        // ended the read.
        if (c != null) try { c.close(); } catch (IOException e) {}
    }

    @Override
    protected ClusteredGraph doInBackground() throws Exception {
        // Base behaviour for unrecognised files; format subclasses override this to return their
        // parsed graph.
        return null;
    }

    public String getPath() {
        // Strips the trailing run of non-slash characters, keeping the final slash:
        // "file:/d/g/a.dot" gives "file:/d/g/". A URL ending in '/' comes back unchanged.
        return fileUrl.toString().replaceAll("[^/]+$","");
    }

    public String getFile() {
        // The greedy ".+/" removes everything up to and including the last slash:
        // "file:/d/g/a.dot" gives "a.dot".
        return fileUrl.toString().replaceAll(".+/","");
    }

    public String getDataSetName() {
        // Text before the first dot, so "net.v2.graphml" gives "net" rather than "net.v2".
        return getFile().split("\\.")[0];
    }

    public String getDataSetExtension() {
        // Everything after the data-set name, leading dot included: "net.v2.graphml" gives
        // ".v2.graphml".
        return getFile().substring(getDataSetName().length());
    }


    /**
     * Reads a bundled parenthesised text file. Only "(nodes" and "(edge" lines that come before
     * the first "(property" line add anything to the graph. Every node is a direct child of the
     * root, and every edge is undirected with weight 1.
     */
    public static ClusteredGraph readTulipGraph() {
	    ClusteredGraph cg = new ClusteredGraph();
        Node root = cg.getRoot();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(Reader.class.getResourceAsStream("/data/social network/socialnetwork.tlp")));
            String line;
            StringBuilder data = new StringBuilder();
            boolean doProperties = false;

	        while ((line = reader.readLine()) != null) {
		        line = line.trim();
                if (line.length() == 0) continue;
                // Lines starting with ';' are skipped as comments.
                if (line.startsWith(";")) continue;

                // Splitting on whitespace or ')' turns "(edge 5 1 2)" into ["(edge","5","1","2"].
                // Trailing empty strings are dropped, so the last id loses its closing
                // parenthesis.
                String[] tokens = line.split("\\s|\\)");

                if (!doProperties) {
                    if (tokens[0].equals("(nodes")) {
                        for (int i = 1; i < tokens.length; i++) {
                            String nodeId = tokens[i];
                            Node n = cg.createNode(Node.NodeType.Plain, nodeId);
                            n.setParent(root);
                        }
                    }
                    else if (tokens[0].equals("(edge")) {
                        // tokens[1], the edge's own id, is ignored. findNode can only resolve ids
                        // declared by an earlier "(nodes" line.
                        Edge e = cg.createEdge(cg.findNode(tokens[2]), cg.findNode(tokens[3]), false);
                        e.setWeight(1);
                    }
                    else if (tokens[0].equals("(property")) {
                        // The flag is never reset, so any nodes or edge lines after the first
                        // property block are ignored.
                        doProperties = true;
                    }
                }

                data.append(line);
            }

            reader.close();            

            data.toString();
            Pattern pattern = Pattern.compile("\\(([^\\(]+)(.*)\\)(.*)");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Processing runs before initialize, and both run even if reading failed part way.
        cg.processGraph(true,null);
        cg.initialize(null);

        return cg;
    }

    /**
     * Reads three bundled whitespace-separated files, one per time step i from 1 to 3. Each row
     * becomes a node placed directly under the root at a fixed position. Example: row "7 0.5 1.2 q
     * 1 3" in file 2 gives node "2_node_7" at (0.5, 1.2), with TIME 2, VISIBLE 1 and CLUSTER 3.
     * Column 3 is not read.
     */
    public static ClusteredGraph readTimeClusteredGraph() {
	    ClusteredGraph cg = new ClusteredGraph();
        Node root = cg.getRoot();
        HashMap<String,Node> clusters = new HashMap<String,Node>();

        // One try wraps all three files, so an exception in file 1 stops files 2 and 3 from being
        // read.
        try {
	    for (int i = 1; i <= 3; i++) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(Reader.class.getResourceAsStream("/data/time/1harmful_1harmless_data_"+i+".txt")));
		String line;

	        while ((line = reader.readLine()) != null) {
			// Echoes each raw line to standard output before parsing it.
			System.out.println(line);
		        line = line.trim();
                    if (line.length() == 0) continue;

	                String[] data = line.split("\\s+");

        	        String clusterId = i + "_cluster_" + data[5];
	                if (!clusters.containsKey(clusterId)) {
	                }

	                // Prefixing the id with the file index keeps equal row ids from different
	                // files apart as separate nodes.
	                String nodeId = i + "_node_"+data[0];
        	        Node n = cg.createNode(Node.NodeType.Plain, nodeId);
        	        n.setParent(root);
	                n.setAttributeValue(Node.N_TIME, i);
        	        n.setAttributeValue("VISIBLE", Integer.parseInt(data[4]));
	                n.setAttributeValue(Node.N_CLUSTER, Integer.parseInt(data[5]));
        	        // Coordinates come from the file, so each node, and the root afterwards, is
        	        // marked as already laid out.
        	        n.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
	                n.setRelativeLocation(Float.parseFloat(data[1]), Float.parseFloat(data[2]));
        	    }

		reader.close();
	    }
        } catch (Exception e) {
            e.printStackTrace();
        }

        root.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);

        cg.initialize(null);

        return cg;
    }

    /**
     * Parses a bundled DOT-like file, together with three side files read in lockstep. Each node
     * line consumes exactly one line from each of the longitude, latitude and betweenness files,
     * so those files must list values in the order the nodes are declared. Edge attribute lines
     * apply to the most recent edge. A quad-tree clustering pass then runs over the positioned
     * nodes before initialization.
     */
    public static ClusteredGraph readClimateGraph() {
	    ClusteredGraph cg = new ClusteredGraph();
        Node root = cg.getRoot();
        HashMap<String,Node> nodes = new HashMap<String,Node>();

        // the four readers are closed on every way out, a parse error included
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Reader.class.getResourceAsStream("/data/climate/cn.dot")));
            BufferedReader latReader = new BufferedReader(new InputStreamReader(Reader.class.getResourceAsStream("/data/climate/lat.txt")));
            BufferedReader lonReader = new BufferedReader(new InputStreamReader(Reader.class.getResourceAsStream("/data/climate/lon.txt")));
            BufferedReader btwReader = new BufferedReader(new InputStreamReader(Reader.class.getResourceAsStream("/data/climate/betweenness.txt")))) {
            String line;

            // The first two lines are skipped as the graph header.
            reader.readLine();
            reader.readLine();
            Edge lastEdge = null;

	        while ((line = reader.readLine()) != null) {
		        line = line.trim();
                if (line.length() == 0) continue;
                // Any line holding a closing brace is skipped.
                if (line.contains("}")) continue;

                if (line.contains("->")) {
                    String[] es = line.split("->");
                    es[0] = es[0].trim();
                    // "n1 -> n2 [" gives "n1" and "n2". Both endpoints must already be in the map,
                    // so nodes must be declared before the edges that use them.
                    es[1] = es[1].replace("[", "").trim();

                    lastEdge = cg.createEdge(nodes.get(es[0]), nodes.get(es[1]), true);                    
                } 
                else if (line.contains("=")) {
                    String[] keyVal = line.split("=");
                    keyVal[0] = keyVal[0].trim().toUpperCase();
                    keyVal[1] = keyVal[1].trim();

                    // Keys are upper-cased and values parsed as floats: "weight = 0.3" sets WEIGHT
                    // to 0.3f. An attribute line must follow an edge line, since lastEdge starts
                    // out null.
                    lastEdge.setAttributeValue(keyVal[0], Float.parseFloat(keyVal[1]));
                }
                else {
                    // Lines with ']' close an edge's attribute block and carry no node.
                    if (line.contains("]")) continue;
                    // Drops the final character, the statement terminator: "n12;" gives id "n12".
                    line = line.substring(0,line.length()-1);

                    float x = Float.parseFloat(lonReader.readLine());
                    float y = Float.parseFloat(latReader.readLine());
                    float b = Float.parseFloat(btwReader.readLine());

                    String nodeId = line;
                    Node n = cg.createNode(Node.NodeType.Plain, nodeId);
                    n.setParent(root);
                    // Longitude becomes the x coordinate and latitude becomes y.
                    n.setAbsoluteLocation(new Point2f(x, y));
                    n.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
                    n.setAttributeValue("LON", x);
                    n.setAttributeValue("LAT", y);
                    n.setAttributeValue("BETWEENNESS", b);
                
                    nodes.put(nodeId, n);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Positions come from the data, so the root is marked as laid out before clustering.
        root.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);

        // Clustering runs only after every node has its absolute location.
        QuadTreeClustering qtc = new QuadTreeClustering(cg, cg.getRoot());
        qtc.cluster(null);

        cg.initialize(null);

        return cg;
    }
    
    /**
     * Reads tab-separated rows with an id, name parts, a date field and up to three related ids.
     * Each node gets a keyword "name (year)" or "name (unknown)". Edges point from each related id
     * to the row's node, and are created only after all rows are read, so references to later rows
     * resolve. A second file then supplies an absolute position for each id, and the graph is
     * initialized flat.
     */
    public static ClusteredGraph readMathGraph() {
	    ClusteredGraph cg = new ClusteredGraph();
        Node root = cg.getRoot();
        HashMap<String,Node> nodes = new HashMap<String,Node>();
        HashMap<String,ArrayList<String>> edges = new HashMap<String,ArrayList<String>>();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(Reader.class.getResourceAsStream("/data/math/ancestors_of_jane_doe.txt"), "UTF-8"));
            String line;
            // matches() must cover the whole field, so the year must lead: "1901, x" gives 1901,
            // while "c. 1901" does not match.
            Pattern pat_year = Pattern.compile("(\\d{4}).*");

	        while ((line = reader.readLine()) != null) {
                String[] data = line.split("\t");

                String nodeId = data[0];
                String name = "";
                // Example: parts ["17","B","A","C"] give the name "A C B". If data[3] is empty the
                // name is "A B", and with only two columns it is just "B".
                if (data.length > 3 && data[3].length() != 0) name = data[2] + ' ' + data[3] + ' ' + data[1];
                else if (data.length > 2) name = data[2] + ' ' + data[1];
                else name = data[1];
                Node n = cg.createNode(Node.NodeType.Plain, nodeId);
                n.setParent(root);
                nodes.put(nodeId, n);
                // Every node gets a list, even an empty one, so the edge loop below visits all
                // nodes.
                edges.put(nodeId, new ArrayList<String>());

                if (data.length > 5) edges.get(nodeId).add(data[5]);
                if (data.length > 6) edges.get(nodeId).add(data[6]);
                if (data.length > 7) edges.get(nodeId).add(data[7]);

                if (data.length > 4) {
                    Matcher m = pat_year.matcher(data[4]);
                    if (m.matches()) {
                        int year = Integer.parseInt(m.group(1));
                        n.setAttributeValue("YEAR", year);
                        n.addKeyword(name + " (" + year + ")");
                    }
                    else {
                        System.out.println("NO YEAR FOR " + nodeId + " (" + name + ") [" + data[4] + "]");
                        n.addKeyword(name + " (unknown)");
                    }
                }
                else {
                    n.addKeyword(name + " (unknown)");
                }
            }

            reader.close();

            for (Map.Entry<String,ArrayList<String>> entry : edges.entrySet()) {
                String dr = entry.getKey();
                Iterator<String> advisors = entry.getValue().iterator();

                while (advisors.hasNext()) {
                    String advisor = advisors.next();
                    // Both ids must be nodes read from the first file; the related id is the edge
                    // source and the row's node the target.
                    cg.createEdge(nodes.get(advisor), nodes.get(dr), true);
                }
            }

            reader = new BufferedReader(new InputStreamReader(Reader.class.getResourceAsStream("/data/math/ancestors_of_jane_doe.layout.txt")));

	        while ((line = reader.readLine()) != null) {
                // Each layout line is "id x y" separated by single whitespace characters, and
                // every id must name a node from the first file.
                String[] data = line.split("\\s");

                String nodeId = data[0];
                String xS = data[1];
                String yS = data[2];

                nodes.get(nodeId).setAbsoluteLocation(new Point2f(Float.parseFloat(xS),Float.parseFloat(yS)));
            }

            reader.close();
            
            // Reached only if both files were read without an exception; otherwise the root keeps
            // its earlier layout status.
            root.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        cg.initializeFlat(null);

        return cg;
    }

    /**
     * Downloads an HTML page whose address can be overridden with the cgv.opennet.url system
     * property. Everything from the line containing "<th>Standort" onward is concatenated into one
     * buffer, with no separators, so the row regex can span the page's original line breaks. Each
     * table row whose cell text begins with "AP" becomes a node under the root, positioned from
     * that row's coordinate cell.
     */
    public static ClusteredGraph readOpenNetGraph() {
        String sWikiURL = System.getProperty("cgv.opennet.url", "http://wiki.opennet-initiative.de/index.php/Opennet_Nodes");
	    ClusteredGraph cg = new ClusteredGraph();
        Node root = cg.getRoot();

        try {
            URL page = new URL(sWikiURL);
            URLConnection conn = page.openConnection();
            InputStream stream = conn.getInputStream();
            BufferedReader input = new BufferedReader(new InputStreamReader(stream));
            StringBuffer buff = new StringBuffer();
            String line;

            // Skip everything before the node table header
            boolean vorspann = true;
						while ((line = input.readLine()) != null) {
                if (vorspann && line.contains("<th>Standort"))
                    vorspann = false;
                if (!vorspann)
                    buff.append(line);
            }

            input.close();

            // Groups 4 to 10 are the seven cells after the AP cell, so group 10 is the seventh of
            // them. Group 2 is the text after "AP" up to the next '<'.
            Pattern dataPattern = Pattern.compile("(.*?)>AP(.+?)<(.*?)\\/td><td>(.*?)<\\/td><td>(.*?)<\\/td><td>(.*?)<\\/td><td>(.*?)<\\/td><td>(.*?)<\\/td><td>(.*?)<\\/td><td>(.*?)<\\/td>(.*?)<\\/tr>");
            Matcher dataMatcher = dataPattern.matcher(buff);
            // Expects "N<a> E<b>" at the end of the cell, with comma decimals: "N54,1 E12,2" gives
            // x 54.1 and y 12.2.
            Pattern posPattern = Pattern.compile("N(.*?) E(.*?)$");

            while (dataMatcher.find()) {
                Node n = cg.createNode(Node.NodeType.Plain, "AP"+dataMatcher.group(2));
                n.setParent(root);

                String position = dataMatcher.group(10);
                
                Matcher posMatcher = posPattern.matcher(position);
                
                // Used as-is when the cell does not match the position pattern.
                float x = 54f;
                float y = 12f;
                if (posMatcher.find()) {
                    x = Float.parseFloat(posMatcher.group(1).replace(',','.'));
                    y = Float.parseFloat(posMatcher.group(2).replace(',','.'));
                }                

                n.setAbsoluteLocation(new Point2f(x,y));
                n.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
                // x holds the N value and y the E value, so LON is set from y and LAT from x.
                n.setAttributeValue("LON", y);
                n.setAttributeValue("LAT", x);
            }
           
        } catch (Exception e) {
            e.printStackTrace();
        }

        root.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);

        cg.initialize(null);

        return cg;
    }    

    /**
     * Reads a zip archive and parses only its first entry. Each branch or leaf element becomes a
     * node under the innermost open branch, tracked by a stack. Its id is a running counter,
     * unless an attribute element named labelAttr replaces it with that element's value. nodeCount
     * is a one-element array so the anonymous handler can update the shared counter.
     */
    public static ClusteredGraph readXMLClusteredGraph(URL url,String labelAttr) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        final Stack<Node> nodeStack = new Stack<Node>();
        final int[] nodeCount = new int[1];
        nodeCount[0] = 0;
        final ClusteredGraph cg = new ClusteredGraph();
        Node root = cg.getRoot();

        nodeStack.push(root);

        try {
            InputStream is = url.openStream();
            ZipInputStream zip = new ZipInputStream(is);
            zip.getNextEntry();
            // External general and parameter entities are switched off before the parser is
            // created.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sax = factory.newSAXParser();

            sax.parse(zip, new DefaultHandler() {
                public void startElement(String uri, String localName,String qName, Attributes attributes) {
                    if ("branch".equals(qName) || "leaf".equals(qName)) {
                        Node node = cg.createNode(Node.NodeType.Plain,""+nodeCount[0]);
                        node.setParent(nodeStack.peek());
                        nodeStack.push(node);
                        nodeCount[0]++;
                    }
                    if ("attribute".equals(qName)) {
                        String name = attributes.getValue("name");
                        // Applies to the innermost open branch or leaf, or to the root if no
                        // branch or leaf is open.
                        if (name.equals(labelAttr))
                        	nodeStack.peek().id = attributes.getValue("value");
                    }
                }
            
                public void endElement(String uri, String localName, String qName) {
                    if ("branch".equals(qName) || "leaf".equals(qName))
                    	nodeStack.pop();
                }
            });

            is.close();
        }
        catch(Exception ex) {
            Logger.getLogger("cgv").log(Level.SEVERE, "Loading clustered graph from URL '"+url+"' caused an expection: " + ex.getMessage(),ex);
        }

        Logger.getLogger("cgv").info(""+nodeCount[0]+" nodes have been read");
        nodeCount[0] = 0;
        cg.initialize(null);

        return cg;
    }

    /**
     * Nested node elements form the cluster hierarchy. A node element inside isRelatedTo is
     * instead a reference: its id is added to the relation set of the most recent node that had an
     * id. After parsing, every related pair is linked across both nodes' ancestor chains. Parallel
     * stacks track the current parent node and its id.
     */
    public static ClusteredGraph readACMHierarchy(URL url) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        final Stack<Node> nodeStack = new Stack<Node>();
        final Stack<String> idStack = new Stack<String>();
        final HashMap<String,Node> nodesById = new HashMap<String,Node>();
        final HashMap<String,HashSet<String>> edges = new HashMap<String,HashSet<String>>();
        final int[] nodeCount = new int[1];
        nodeCount[0] = 0;
        final ClusteredGraph cg = new ClusteredGraph();
        Node root = cg.getRoot();

        nodeStack.push(root);
        idStack.push(root.id);

        try {
            InputStream is = url.openStream();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sax = factory.newSAXParser();

            sax.parse(is, new DefaultHandler() {
            	boolean doEdge = false;
                String edgeSrcId = null;

                public void startElement(String uri, String localName,String qName, Attributes attributes) {
                    if ("node".equals(qName)) {
                    	String id = attributes.getValue("id");
                    	// The node with this id produces no node and no stack push.
                    	if (id!=null && id.equals("acmccs98")) return;

                    	if (!doEdge) {
	                        // With an id the label is "id label": id "D.2" and label "Software"
	                        // give "D.2 Software". Without an id, the parent's id is appended in
	                        // parentheses.
	                        String nodeId = id!=null?id+' '+attributes.getValue("label"):(attributes.getValue("label") + " (" + idStack.peek() + ")");

	                        Node node = cg.createNode(Node.NodeType.Plain,nodeId);
                            node.addKeyword(nodeId);
                            nodesById.put(id,node);

	                        if (id != null) {
                                edgeSrcId = id;
                                edges.put(id, new HashSet<String>());
                            }

                            node.setParent(nodeStack.peek());

                            String xs = attributes.getValue("x");
                            String ys = attributes.getValue("y");

                            // Only when both coordinates are present; a positioned child marks its
                            // parent cluster as laid out.
                            if (xs != null && ys != null) {
                                node.setRelativeLocation(Float.parseFloat(xs),Float.parseFloat(ys));
                                node.getParent().setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
                            }
                            nodeStack.push(node);
                            idStack.push(id);
                            nodeCount[0]++;
                        }
                        else {
                        	edges.get(edgeSrcId).add(id);
                        }
                    }
                    else if ("isRelatedTo".equals(qName)) {
                    	doEdge = true;
                    }
                }
            
                public void endElement(String uri, String localName, String qName) {
                    if ("node".equals(qName) && !doEdge) {
                    	// The emptiness checks keep an unmatched end tag from popping an empty
                    	// stack.
                    	if (!nodeStack.isEmpty()) nodeStack.pop();
                    	if (!idStack.isEmpty()) idStack.pop();
                    }
                    else if ("isRelatedTo".equals(qName)) {
                    	doEdge = false;
                    }
                }
            });

            is.close();
        }
        catch(Exception ex) {
            Logger.getLogger("cgv").log(Level.SEVERE, "Loading clustered graph from URL '"+url+"' caused an expection: " + ex.getMessage(),ex);
        }

        Logger.getLogger("cgv").info(""+nodeCount[0]+" nodes have been read");

        // For each related pair, every node on src's ancestor chain is paired with every node on
        // dst's chain; each loop stops at the first node without a parent. Example: A.1 under A,
        // related to B.2 under B, yields edges A.1-B.2, A.1-B, A-B.2 and A-B. A pair is skipped if
        // it is the same node, if either node is an ancestor of the other, or if isConnectedTo
        // already reports a link, so overlapping chains add no duplicate edge.
        for (Map.Entry<String,HashSet<String>> srcEntry : edges.entrySet()) {
            String srcId = srcEntry.getKey();
            Node src = nodesById.get(srcId);

            for (String dstId : srcEntry.getValue()) {
                Node dst = nodesById.get(dstId);

                // Add Edges between both nodes and all their ancestor clusters
                for (Node n = src; n.getParent()!=null; n = n.getParent()) {
                    for (Node m = dst; m.getParent()!=null; m = m.getParent()) {
                        if (n==m) continue;
						if (m.isAncestor(n) || n.isAncestor(m)) continue;
                        if (n.isConnectedTo(m)) continue;

                        cg.createEdge(n, m, false);
                    }

                }
            }
        }

        nodeCount[0] = 0;
        cg.initialize(null);

        return cg;
    }

    /**
     * readICD10(InputStream) catches its own parse errors, so this catch mainly sees failures of
     * opening the URL. In that case an empty graph is returned, carrying only the ICD-10 root
     * keyword.
     */
    public static ClusteredGraph readICD10(URL url) {
        try {
            return readICD10(url.openStream());
        }
        catch(Exception ex) {
            Logger.getLogger("cgv").log(Level.SEVERE, "Loading ICD-10 tree from URL '"+url+"' caused an expection: " + ex.getMessage(),ex);
        }
        ClusteredGraph cg = new ClusteredGraph();
        cg.getRoot().addKeyword("ICD-10");
        cg.initialize(null);
        return cg;
    }

    /**
     * Builds the ICD-10 tree from chapter, section and diag elements. A name element creates a
     * node under the current node and pushes it. A section's desc creates its node from a "label
     * (id)" pattern. Any other desc adds a keyword to the current node. The end of a chapter,
     * section or diag pops one entry from both stacks, which relies on each of those elements
     * having pushed exactly one node: chapters and diags through name, sections through desc.
     */
    public static ClusteredGraph readICD10(InputStream is) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The first group is greedy, so the last parenthesised part becomes the id: "A (b) (C)"
        // gives label "A (b)" and id "C".
        final Pattern inPara = Pattern.compile("(.+)\\((.+)\\)");
        final String emptyTag = "EMPTY";
        final Stack<String> tagStack = new Stack<String>();
        final Stack<Node> nodeStack = new Stack<Node>();
        final Stack<String> idStack = new Stack<String>();
        final int[] nodeCount = new int[1];
        nodeCount[0] = 0;
        final ClusteredGraph cg = new ClusteredGraph();
        Node root = cg.getRoot();
        root.addKeyword("ICD-10");

        nodeStack.push(root);
        idStack.push(root.id);
        // The sentinel means peek never fails on text that comes before the first chapter.
        tagStack.push(emptyTag);

        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sax = factory.newSAXParser();


            sax.parse(is, new DefaultHandler() {
                // SAX may deliver an element's text in several chunks, so characters appends, and
                // the buffer is reset at each name or desc start to keep earlier text out.
                StringBuilder textData = new StringBuilder();

                public void characters(char[] ch, int start, int length) throws SAXException {
                    textData.append(ch, start,length);    
                };
                public void startElement(String uri, String localName,String qName, Attributes attributes) {
                    if ("name".equals(qName))
                        textData = new StringBuilder();
                    else if ("desc".equals(qName))
                        textData = new StringBuilder();
                    else if ("diag".equals(qName) || "section".equals(qName) || "chapter".equals(qName))
                        tagStack.push(qName);
                }
            
                public void endElement(String uri, String localName, String qName) {
                    if ("name".equals(qName)) {
                        String nodeId = textData.toString();
                        
                        Node node = cg.createNode(Node.NodeType.Plain,nodeId);
                        node.setParent(nodeStack.peek());

                        nodeStack.push(node);
                        nodeCount[0]++;
                    }
                    else if ("desc".equals(qName)){
                        String desc = textData.toString();
                        
                        if (tagStack.peek().equals("section")) {
                            Matcher m = inPara.matcher(desc);
                            if (m.matches()) {
                                String label = m.group(1).trim();
                                // "Intestinal infectious diseases (A00-A09)" gives node
                                // "[A00-A09]" with keyword "[A00-A09] - Intestinal infectious
                                // diseases".
                                String nodeId = "[" + m.group(2) + "]";
                                Node node = cg.createNode(Node.NodeType.Plain,nodeId);
                                node.setParent(nodeStack.peek());
                                node.addKeyword(nodeId + " - " + label);
                                nodeStack.push(node);
                                nodeCount[0]++;
                            }
                            else {
                                Logger.getLogger("cgv").severe("Could not extract section id from '"+desc+"' !");
                            }
                        }
                        else {
                            String prefix;
                            // A chapter's name must parse as an integer; the prefix is
                            // Util.ArabicToRoman of that number.
                            if (tagStack.peek().equals("chapter"))
                                prefix = Util.ArabicToRoman(Integer.parseInt(nodeStack.peek().id));
                            else
                                prefix = nodeStack.peek().id;

                            nodeStack.peek().addKeyword(prefix + " - " + desc);                                
                        }
                    }

                    if ("diag".equals(qName) || "section".equals(qName) || "chapter".equals(qName)) {
                        tagStack.pop();
                        nodeStack.pop();
                    }
                }
            });

            is.close();
        }
        catch(Exception ex) {
            Logger.getLogger("cgv").log(Level.SEVERE, "Loading ICD-10 tree caused an expection: " + ex.getMessage(),ex);
            // On failure the stream is closed here; on success it was closed after parsing.
            close(is);
        }

        Logger.getLogger("cgv").info(""+nodeCount[0]+" nodes have been read");

        cg.initialize(null);

        return cg;
    }


    /**
     * Every GraphClass element becomes a node directly under the root, indexed by its id. Each
     * incl element adds a directed edge from its super class to its sub class, so both classes
     * must appear before the incl that names them. Positions are then computed with a
     * spring-embedder layout over the root and written back as absolute locations before
     * initialization.
     */
    public static ClusteredGraph readISGCI(URL url) {
        SAXParserFactory factory = SAXParserFactory.newInstance();

        final ClusteredGraph cg = new ClusteredGraph();
        Node root = cg.getRoot();
        
        final Stack<Node> nodeStack = new Stack<Node>();
        nodeStack.push(root);
        final HashMap<String,Node> nodesById = new HashMap<String,Node>();
        final int[] nodeCount = new int[1];
        nodeCount[0] = 0;

        try {
            InputStream is = url.openStream();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sax = factory.newSAXParser();

            sax.parse(is, new DefaultHandler() {
                public void startElement(String uri, String localName,String qName, Attributes attributes) {                    
                    if ("GraphClass".equals(qName)) {
                        Node n = cg.createNode(Node.NodeType.Plain,attributes.getValue("id"));
                        n.setParent(cg.getRoot());
                        nodesById.put(n.id,n);

                        nodeCount[0]++;
                    }
                    else if ("incl".equals(qName)) {
                        Node src = nodesById.get(attributes.getValue("super"));
                        Node trg = nodesById.get(attributes.getValue("sub"));
                        cg.createEdge(src, trg, true);
                    }                      
                }

                // Nothing is nested, so no state needs unwinding at element end.
                public void endElement(String uri, String localName, String qName) {}
            });

            is.close();
        }
        catch(Exception ex) {
            Logger.getLogger("cgv").log(Level.SEVERE, "Loading clustered graph from URL '"+url+"' caused an expection: " + ex.getMessage(),ex);
        }

        Logger.getLogger("cgv").info(""+nodeCount[0]+" nodes have been read");
        
		// Layout runs even if parsing failed, over whatever nodes were created.
		Layout l = Layout.getNewInstance(Layout.LayoutStyle.SPRING_EMBEDDER, root, null);
        Map<Node,Point2f> coords = l.computeLayout();
        
        for (Map.Entry<Node,Point2f> entry : coords.entrySet())
            entry.getKey().setAbsoluteLocation(entry.getValue());
		root.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);

        cg.initialize(null);
                
        return cg;
    }
}
