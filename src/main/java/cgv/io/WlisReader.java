package cgv.io;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.layout.Layout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.logging.Logger;

/**
 * reads wlis files
 */
public class WlisReader extends AdjacencyReader
{
  /**
   * Hide constructor from outside the package
   */
  protected WlisReader(URL fileUrl)
  {
    super(fileUrl);
  }

  @Override
  protected ClusteredGraph doInBackground()
  {
    String msg = "Reading *.wlis file";
    Logger.getLogger("cgv").info(msg);
    setMessage(msg);
    setProgressEx(0);

    ClusteredGraph clusteredGraph = new ClusteredGraph();
    clusteredGraph.getRoot().setLayoutStatus(Layout.LayoutStatus.NO_LAYOUT);
    clusteredGraph.dataFiles.add(fileUrl);

    // fill graph's root with nodes and feed the map; a file that cannot be read gives no graph
    if (readWLIS(fileUrl.toString(),clusteredGraph) < 0)
      return null;
    // load label file
    readLAB(getPath() + getDataSetName() + getDataSetExtension() + ".labels", clusteredGraph);
    // call init routine of subclass
    if (!processClusteredGraph(clusteredGraph)) 
	return null;
    // first and second pass of init
    if (!clusteredGraph.initialize(this)) 
      return null;
    // create undo/redo command for "hierarchy" of nodes
    clusteredGraph.createExpandCollapseCommand(this,clusteredGraph.getRoot().getChildren());

    return clusteredGraph;
  }
  
	/**
	 * This routine handles wlis files which contain edges in the traditional way.
	 * An edge is represented by two separate nodes indicating the source and the target 
	 * of the edge, followed by its weight. The entries have to be on the same line,
	 * separated by whitespace.
	 * 
	 * @param file - path of load file
	 * @return error code: -1=error, 0=okay
	 */
	protected int readWLIS(String file, ClusteredGraph clusteredGraph) {
		
		BufferedReader reader = null;
		try {
			
			//-----------------------------------
			// BufferedReader
			//-----------------------------------
			URL url = new URL(file);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			
			//-----------------------------------
			// Local variables
			//-----------------------------------
			String zeile;
			
			Node source, target;
			String sourceId, targetId, weightStr;
			String[] data;
			
			//-----------------------------------
			// Line by line
			//-----------------------------------
			while ((zeile = reader.readLine()) != null) {

				// blank lines are skipped, and fields may be separated by several spaces
				if (zeile.trim().length() == 0) continue;
				data = zeile.trim().split("\\s+");
				sourceId = data[0].trim();
				targetId = data[1].trim();
				weightStr = data[2].trim();

				//there is no node with this id yet... create it
				if (!nodes.containsKey(sourceId)) {
					source = clusteredGraph.createNode(Node.NodeType.Plain,sourceId);
					source.setParent(clusteredGraph.getRoot());
					nodes.put(sourceId,source);
				} 
				//the node exists already... use the existing one
				else {
					source = nodes.get(sourceId);
				}
				
				//there is no node with this id yet... create it
				if (!nodes.containsKey(targetId)) {
					target = clusteredGraph.createNode(Node.NodeType.Plain,targetId);
					target.setParent(clusteredGraph.getRoot());
					nodes.put(targetId,target);
				} 
				//the node exists already... use the existing one
				else {
					target = nodes.get(targetId);
				}
				
				//exclude edges from node to itself
				if (!source.equals(target)) {
					clusteredGraph.createEdge(source, target, false).setWeight(Float.parseFloat(weightStr));
				}
				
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
