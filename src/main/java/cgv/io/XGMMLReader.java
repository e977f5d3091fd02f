/*
 * Loads an XGMML file into a new ClusteredGraph with a SAX parser, nesting nodes by element
 * structure: each node element becomes a child of the node whose element encloses it, or of the
 * graph's root at top level. Nodes are kept in a map by id, so an edge resolves its endpoints only
 * if both node elements came before it. Any exception while parsing is logged and gives a null
 * result; otherwise the graph is initialized and an expand/collapse command is built over the
 * root's children.
 */
package cgv.io;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.layout.Layout;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * reads graph files in xgmml format
 */
public class XGMMLReader extends Reader{

  /**
   * Hide constructor from outside the package
   */
  protected XGMMLReader(URL fileUrl){
    super(fileUrl);
  }

  @Override
  protected ClusteredGraph doInBackground() throws Exception{

    // init SAX
    SAXParserFactory factory = SAXParserFactory.newInstance();

    String msg = "Reading *.xgmml file";
    Logger.getLogger("cgv").info(msg);
    setMessage(msg);
    setProgressEx(0);

    ClusteredGraph clusteredGraph = new ClusteredGraph();
    clusteredGraph.getRoot().setLayoutStatus(Layout.LayoutStatus.NO_LAYOUT);
    clusteredGraph.dataFiles.add(fileUrl);
    // Id-to-node map shared with the anonymous handler below, which creates and looks up nodes
    // through it.
    HashMap<String,Node> nodes = new HashMap<String,Node>();

    try {

      // do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      InputStream inStream = fileUrl.openStream();
      SAXParser sax = factory.newSAXParser();

      sax.parse(inStream,new DefaultHandler()
	  {
	    String data = "";
	    // Node of the innermost open node element; starting at the root makes top-level nodes
	    // children of the root.
	    Node currentNode = clusteredGraph.getRoot();
	    Node edgeNode1 = null;
	    Node edgeNode2 = null;
	    boolean parseCharacters = false;

	    @Override
	    public void characters (char buf[], int offset, int len) throws SAXException {

	      if (!parseCharacters)
		return;

	      StringBuilder temp = new StringBuilder();
	      temp.append(buf,offset,len);
	      // now handle new data
	      data = data + temp.toString().trim();
	    }

	    @Override
	    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {


	      if (qName.equals("node")){

		String nodeId = attributes.getValue("id");
		// A repeated id reuses the existing node, so a later element adds another keyword to it
		// and moves it under the current enclosing node.
		if (!nodes.containsKey(nodeId)){
		  Node node = clusteredGraph.createNode(Node.NodeType.Plain, nodeId);
		  nodes.put(node.id,node);
		}
		Node node = nodes.get(nodeId);
		node.setLayoutStatus(Layout.LayoutStatus.NO_LAYOUT);
		node.addKeyword(attributes.getValue("label"));
		node.setParent(currentNode);
		// Descends into this node so nested node and att elements apply to it until its end tag.
		currentNode = node;
	      }
	      else if (qName.equals("edge")){
		// an endpoint that names no known node is null, and the load then fails
		edgeNode1 = nodes.get(attributes.getValue("source"));
		edgeNode2 = nodes.get(attributes.getValue("target"));
		// A missing weight attribute makes Float.parseFloat receive null and throw, which ends the
		// load with a null graph.
		clusteredGraph.createEdge(edgeNode1, edgeNode2, true).
		    setWeight(Float.parseFloat(attributes.getValue("weight")));
	      }
	      else if (qName.equals("att")){

		String attName = attributes.getValue("name");
		String value = attributes.getValue("value");
		// Only the att named farbe is used; it sets N_COLOR on the current node, or on the root if
		// outside any node element.
		if (attName.equals("farbe")){
		  currentNode.setAttributeValue(Node.N_COLOR, Integer.parseInt(value));
		}
	      }
	    }


	    @Override
	    public void endElement(String uri, String localName, String qName) throws SAXException {

	      // Steps back out to the node set as parent when this element opened, undoing the descent
	      // in startElement.
	      if (qName.equals("node"))
		currentNode = currentNode.getParent();
	    }
	  });
    }
    catch (Exception e) 
    {
      // Returns before initialize, so a partly filled graph is dropped.
      Logger.getLogger("cgv").severe("Loading from file '" + fileUrl + "' failed");

      return null;
    }

    // first and second pass of init
    if (!clusteredGraph.initialize(this))
      return null;
    // create undo/redo command for "hierarchy" of nodes
    clusteredGraph.createExpandCollapseCommand(this,clusteredGraph.getRoot().getChildren());

    return clusteredGraph;
  }
}
