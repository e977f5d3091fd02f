/*
 * Builds a ClusteredGraph from a GraphML document with a SAX parser. The anonymous handler holds
 * the parse state. Key elements fill two maps from key id to attribute name. Node elements are
 * hung under whichever node is open, so nested elements form the cluster hierarchy. Data elements
 * go to the open edge if there is one, else to the open node. The shared nodes map lets an id seen
 * first as an edge end, and later as a node element, resolve to one Node. After parsing, nodes
 * with LON and LAT are placed, then the graph is initialized and given its expand/collapse
 * command.
 */
package cgv.io;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.datastructures.Node;
import cgv.layout.Layout;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point2f;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GraphMLReader extends Reader {

	protected GraphMLReader(URL fileUrl) {
		super(fileUrl);
	}

	@Override
	protected ClusteredGraph doInBackground() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();

		String msg = "Reading *.graphml file";
		Logger.getLogger("cgv").info(msg);
		setMessage(msg);
		
		setProgressEx(0);
		
		final ClusteredGraph clusteredGraph = new ClusteredGraph();
		clusteredGraph.dataFiles.add(fileUrl);
		
		// Maps every id from node, source and target attributes to its Node; it outlives the
		// handler and is scanned again for LON/LAT after parsing.
		final HashMap<String, Node> nodes = new HashMap<String, Node>();

		try {
			InputStream inStream = fileUrl.openStream();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser sax = factory.newSAXParser();
			
			sax.parse(inStream, new DefaultHandler() {
				
				String data = "";
				
				// Works as a stack through parent links: opening a node descends into it and
				// closing it climbs back with getParent, so top-level nodes end up under the root.
				Node currentNode = clusteredGraph.getRoot();
				Edge currentEdge = null;
				String currentParam = null;
				
				Node edgeNode1 = null;
				Node edgeNode2 = null;
				
				// The maps are consulted when a data element opens, so keys must come before the
				// data that uses them; an unknown key leaves currentParam null and the value is
				// dropped.
				HashMap<String, String> keyToParamForNodes = new HashMap<String, String>();
				HashMap<String, String> keyToParamForEdges = new HashMap<String, String>();
				
				boolean parseCharacters = false;
				// Set by a graph element with edgedefault="directed" and used for every edge
				// created afterwards; nothing resets it to false.
				boolean isDirected = false;

				public void characters(char ch[], int start, int length) throws SAXException {
					if (!parseCharacters) return;
		            StringBuilder temp = new StringBuilder();
					temp.append(ch, start, length);
		            // SAX may deliver one text in several chunks, so the chunks are appended as
		            // they are, spaces at chunk borders included. The whole text is trimmed at
		            // the end of its element.
		            data += temp.toString();
		        }
	
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					if (qName.equals("node")) {
						String nodeId = attributes.getValue("id");
						// A node already created as an edge end is reused here, so that edge and
						// this element share one object, which now gets its parent.
						if (!nodes.containsKey(nodeId)) {
							Node node = clusteredGraph.createNode(Node.NodeType.Plain, nodeId);
							nodes.put(node.id, node);
						}
						Node node = nodes.get(nodeId);
						// A numeric id such as "42" gives the span 42..42; a non-numeric id throws
						// and the span stays as it was.
						try { node.setNodeSpan(Long.parseLong(nodeId), Long.parseLong(nodeId)); }
						catch (Exception e) {}
						
						node.setParent(currentNode);
	
						currentNode = node;
					} else if (qName.equals("edge")) {
						// Ends not yet seen are created here without a setParent call; a later
						// node element with the same id supplies the parent.
						if (nodes.containsKey(attributes.getValue("source"))) edgeNode1 =  nodes.get(attributes.getValue("source"));
						else {
							edgeNode1 = clusteredGraph.createNode(Node.NodeType.Plain, attributes.getValue("source"));
							nodes.put(edgeNode1.id, edgeNode1);
						}
						if (nodes.containsKey(attributes.getValue("target"))) edgeNode2 =  nodes.get(attributes.getValue("target"));
						else {
							edgeNode2 = clusteredGraph.createNode(Node.NodeType.Plain, attributes.getValue("target"));
							nodes.put(edgeNode2.id, edgeNode2);
						}
	
						currentEdge = clusteredGraph.createEdge(edgeNode1, edgeNode2, isDirected);
					} else if (qName.equals("data")) {
						parseCharacters = true;
						data = "";
						// currentEdge is cleared when the edge closes, so data after an edge goes
						// back to the node key map.
						if (currentEdge == null) {
							currentParam = keyToParamForNodes.get(attributes.getValue("key"));
						} else {
							currentParam = keyToParamForEdges.get(attributes.getValue("key"));
						}
					} else if (qName.equals("key")) {
						// A key without the optional 'for' serves nodes and edges alike.
						String keyFor = attributes.getValue("for");
						if (keyFor == null || keyFor.equals("node")) {
							keyToParamForNodes.put(attributes.getValue("id"), attributes.getValue("attr.name"));
						}
						if (keyFor == null || keyFor.equals("edge")) {
							keyToParamForEdges.put(attributes.getValue("id"), attributes.getValue("attr.name"));
						}
					} else if (qName.equals("graph")) {
						if ("directed".equals(attributes.getValue("edgedefault"))) {
							isDirected = true;							
						}
					}
				}
	
				public void endElement(String uri, String localName, String qName) throws SAXException {
					if (qName.equals("node")) {
						currentNode = currentNode.getParent();
					} else if (qName.equals("edge")) {
						currentEdge = null;
					} else if (qName.equals("data")) {
						parseCharacters = false;
						data = data.trim();
						
						if (currentParam == null) return;

						if (currentEdge == null) {
							// current node
							if (currentParam.equals("keywords") || currentParam.equals("name") || currentParam.equals("tooltip"))
							{
								// A value such as "graph,layout" becomes two keywords; the parts
								// are not trimmed, so spaces after commas are kept.
								currentNode.addKeywords(Arrays.asList(data.split(",")));
							}
							else if (currentParam.equals("posx") || currentParam.equals("x")) {
								// A non-numeric coordinate throws out of the handler, which ends
								// the parse and makes the method return null.
								Float value = new Float(data);
								currentNode.setRelativeLocation(value.floatValue(), currentNode.getRelativeLocation().y);
								currentNode.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);	
								currentNode.getParent().setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);								
							}
							else if (currentParam.equals("posy") || currentParam.equals("y")) {
								Float value = new Float(data);
								// The y value is stored negated, so posy 5 gives a relative y of
								// -5 while x is kept.
								currentNode.setRelativeLocation(currentNode.getRelativeLocation().x, -value.floatValue());
								currentNode.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
								currentNode.getParent().setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
							}
							else { // attempt to parse a number, otherwise ignore data
								// Other parameters are stored under the upper-cased name, so
								// attr.name "weight" becomes attribute "WEIGHT"; text that parses
								// as neither float nor integer is dropped.
								try {
									Float value = new Float(data);
									currentNode.setAttributeValue(currentParam.toUpperCase(), value.floatValue());
								} catch (NumberFormatException eFloat) { 
									try {
										Integer value = new Integer(data);
										currentNode.setAttributeValue(currentParam.toUpperCase(), value.intValue());
									} catch (NumberFormatException eInteger) {
										// no number, ignore
									}
								}
							}
						} else {
							// current edge
							try {
								Float value = new Float(data);
								currentEdge.setAttributeValue(currentParam.toUpperCase(), value.floatValue());
							} catch (NumberFormatException eFloat) { 
								try {
									Integer value = new Integer(data);
									currentEdge.setAttributeValue(currentParam.toUpperCase(), value.intValue());
								} catch (NumberFormatException eInteger) {
									// no number, ignore
								}
							}
						}
					} else if (qName.equals("key")) {
						
					}
				}
			});
		} catch (Exception e) {
			// Failures while opening or parsing, including those thrown by the handler, are logged
			// and give null.
			Logger.getLogger("cgv").log(Level.SEVERE, "Loading from file '" + fileUrl + "' failed", e);
			return null;
		}
		
		for (Node n : nodes.values()) {
			// A node with both LON and LAT, e.g. from keys named lon and lat, is placed absolutely
			// at (LON, LAT) and marked laid out along with its parent.
			if (n.hasAttribute("LON") && n.hasAttribute("LAT")) {
				n.setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
				n.setAbsoluteLocation(new Point2f(n.getFloatAttributeValue("LON"), n.getFloatAttributeValue("LAT")));
				n.getParent().setLayoutStatus(Layout.LayoutStatus.LAYOUT_DONE);
			}
		}
		
		
		if (!clusteredGraph.initialize(this)) return null;

		clusteredGraph.createExpandCollapseCommand(this, clusteredGraph.getRoot().getChildren());
		
		return clusteredGraph;
	}

}
