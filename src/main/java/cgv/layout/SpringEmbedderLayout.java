package cgv.layout;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.datastructures.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point2f;
import javax.vecmath.Vector2f;

/**
 * An intuitive, force-directed graph drawing algorithm based on the
 * physical metaphor of nodes being charged particles interacting
 * via electrical forces and edges being springs connecting these particles.
 *
 * By creating the forces, the algorithm places the particles in the drawing
 * plane. Here, forces are treated as 2D vectors, composed by two, force in
 * x and force in y.
 * <br>
 * <br>
 * This implementation always treats the world as 2D and it is optimized with the
 * use of an Octree
 *
 */
public class SpringEmbedderLayout extends Layout{
    /**
     * Only edges whose endpoints share a parent, plus the extra edges that join connected
     * components; a set, so an edge reached from both of its endpoints is kept once.
     */
    private Set<Edge> edges; //list of edges
    private List<Node> nodes; //list of nodes

    /**
     * Result map; computeLayout returns this same instance and clears nothing in it.
     */
    private HashMap<Node, Point2f> layout; //maps nodes to current layout
    private HashMap<Node, Vector2f> forces; //maps nodes to forces

    private float repulsive = 1.0f; //related to springEmbedder theory
    private float intAttract = 0.5f; //related to springEmbedder theory: the "spring constant"
    private float displacement = 1000.0f;
    private int cTemp = 2000; //number of iterations

    //Octree
    private Octree octree;
    /**
     * Per node [x, y, z]: spring forces are added here first, then the octree adds repulsion to
     * the same array.
     */
    private HashMap<Node, float[]> octForces = new HashMap<>(); //maps nodes to forces as arrays of 3
    /**
     * Each node ends up mapped to the deepest cell it was placed in.
     */
    private HashMap<Node, Octree> octCells = new HashMap<>(); //map of nodes to cells(Octrees)

    protected SpringEmbedderLayout(Node layoutRootNode, LayoutWorker lw) {
        super(layoutRootNode, lw);
    }

    @Override
    public Map<Node, Point2f> computeLayout() {
        /*********************deploy, initialize and prepare*****************************************/
        layout = new HashMap<>();
        forces = new HashMap<>();
        nodes = new ArrayList<>(layoutRootNode.getChildren());
        edges = new HashSet<>();
        /************deploy edges******************************************************************/
            for (Node node1 : nodes){
                for (Edge e : node1.getEdges()) {
                    Node node2 = e.getOpposite(node1);
                    // Edges leaving the sibling group would pull toward nodes that are not laid
                    // out here.
                    if (node2.getParent() != node1.getParent()) continue; //ignore edges to nodes with another parent
                    edges.add(e);
                }
            }
        /************deploy edges to CCs***************************************************************/
        HashMap<Integer,HashSet<Node>> ccs = ClusteredGraph.computeConnectedComponents(nodes, lw);
        int ccCount = 0;
        for(int cc : ccs.keySet()){
            if(ccCount < ccs.size()-1){
                Node n = ccs.get(cc).iterator().next(); //first vertex from cc1
                Node m = ccs.get(cc + 1).iterator().next();//first vertex from cc2
                Edge e = new Edge(n, m);
                edges.add(e);
            }
            ccCount++;
        }
        // Reset on every call so the loop condition (> 0.002) holds on entry.
        displacement = 100.0f;
        if (nodes.size() > 1){
            int temp = cTemp;
            // Fixed seed: the same node order always gives the same start layout, each coordinate
            // in [-0.5, 0.5).
            Random rand = new Random(0);
            for (Node node : nodes){
                layout.put(node, new Point2f(rand.nextFloat() - 0.5f, rand.nextFloat() - 0.5f));
            }
        /*********************compute forces********************************************************/
            while (temp > 0 && displacement > 0.002){
                //create the octree
                octree = new Octree(1.2f, new float[]{0.0f, 0.0f, 0.0f}, new float[]{0.0f, 0.0f, 0.0f}, "");
                //save the graph in the tree, creating the structure
                octree.storeGraph();
                updateForces(temp);
                temp--;
        /*********************inform observers*******************************************************/
                if (lw != null) {
                    // Integer percentage of iterations done, e.g. cTemp 2000 and temp 1500 give
                    // 25.
                    lw.setProgressEx(100*(cTemp-temp)/(cTemp));
                    if(lw.isCancelled()){ //user has canceled, no further updates
                        break;
                    }
                    //pass on intermediate layout
		    HashMap<Node, Point2f> copy = new HashMap<>();
                    for(Node n : layout.keySet()){
			copy.put(n,(Point2f) layout.get(n).clone());
		    }
                    lw.publishIntermediateResults(copy);
                    Thread.yield();
                }
            }
        }
        else if (nodes.size() == 1){
            // One node goes to the origin; with no nodes the returned map is empty.
            layout.put(nodes.get(0), new Point2f(0.0f, 0.0f));
        }
        nodes.clear();
        edges.clear();
        return layout;
    }
    /**
     * Updates the displacements for all nodes
     *
     * @param temp the number of remaining iterations
     */
    private void updateForces(int temp){
        // Forces are rebuilt from zero on every iteration; nothing carries over.
        for (Node node : nodes) {
            forces.put(node, new Vector2f(0.0f, 0.0f));
            octForces.put(node, new float[]{0,0,0});
        }
        Vector2f vEdge = new Vector2f();
        Vector2f f = new Vector2f();
        for (Edge edge : edges){
            // Points from target to source. If both are at the same position, the normalized
            // vector is not a number; it is only used when edgeLength is not zero.
            vEdge.sub(layout.get(edge.getSource()), layout.get(edge.getTarget()));
            float edgeLength = vEdge.length();
            vEdge.normalize();
            // Dividing by local degree keeps a node with many edges from moving more. A degree of
            // 0 is clamped to 1 so it can't divide by zero.
            int normFactorTarget = edge.getTarget().getLocalDegree();
            if (normFactorTarget == 0) normFactorTarget = 1;
            int normFactorSource = edge.getSource().getLocalDegree();
            if (normFactorSource == 0) normFactorSource = 1;
            int modWeight;
            // A compressed edge pushes twice as hard as a stretched one pulls. Example: intAttract
            // 0.5, desired length 4, length 1 gives factor 0.5*2*(1-4) = -3, which moves target
            // away from source. Length 6 gives 0.5*1*2 = 1, which moves target toward source.
            if (edgeLength - getDesiredLength(edge) < 0){
                modWeight = 2;
            } else{
                modWeight = 1;
            }
            if (edgeLength != 0.0f){
                float factor = intAttract * modWeight * (edgeLength - getDesiredLength(edge));
                f.scale(factor / normFactorTarget, vEdge);
                forces.get(edge.getTarget()).add(f);
                octForces.get(edge.getTarget())[0] += f.x;
                octForces.get(edge.getTarget())[1] += f.y;
                f.scale(-factor / normFactorSource, vEdge);
                forces.get(edge.getSource()).add(f);
                octForces.get(edge.getSource())[0] += f.x;
                octForces.get(edge.getSource())[1] += f.y;
            }
        }
        for(Node node : nodes){
            // Returns the node's octForces array, which already holds the spring forces plus the
            // repulsion. set() keeps x and y, so this replaces the vectors built above with the
            // combined sum.
            float[] frc = octree.computeForceOnNode(node, new int[]{0});
            forces.get(node).set(frc);
        }
        //limit maximum displacement
        for (Node node : nodes) {
            // Caps each step at length 1000, e.g. a force of length 2500 is scaled by 0.4.
            float distance = forces.get(node).length();
            if (distance > 1000) {
                forces.get(node).scale(1000/distance);
            }
        }
        // Convergence measures each node's force minus the mean force, so a drift shared by all
        // nodes does not count. Example: forces (1,0) and (3,0) have mean (2,0), deviations 1 and
        // 1, displacement 1.
        float totalDisplacement = 0.0f;
        Vector2f displacementVector = new Vector2f(0.0f, 0.0f);
        float factor = 1.0f / nodes.size();
        for (Node node : nodes) {
            f.scale(factor, forces.get(node));
            displacementVector.add(f);
        }
        for (Node node : nodes) {
            f.negate(forces.get(node));
            f.add(displacementVector);
            totalDisplacement += f.length();
            // Nodes move by their full force, mean included.
            layout.get(node).add(forces.get(node));
        }
        displacement = totalDisplacement / nodes.size();
    }
    /**
     * Returns the desired length of an edge in world coordinates
     *
     * @param edge the Edge for which to compute the desired length
     * @return the length of the edge
     */
    private float getDesiredLength(Edge edge){
        // Twice the sum of the radii, e.g. radii 1 and 2 give 6.
        return 2*(edge.getTarget().getRadius() + edge.getSource().getRadius());
    }
    //------------------------------------------------------------------------------------------------------------
    //---OCTREE---------------------------------------------------------------------------------------------------
    /**
     * Octree Structure for clustering the graph into certain, not overlapping,
     * cubical cells
     *
     */
    private class Octree{
        ArrayList<Node> cellNodes = new ArrayList<>();
        /**
         * Index = (x >= cx ? 1 : 0) + (y >= cy ? 2 : 0) + (z < cz ? 4 : 0). All z are 0, so only
         * cells 0 to 3 are ever filled and the tree acts as a quadtree.
         */
        Octree subCells[] = {null,null,null,null,null,null,null,null};
        float[] topLeft; //corner [x, y, z]
        float[] bottomRight; // corner[x, y, z]
        float[] center = new float[]{0.0f, 0.0f, 0.0f}; //middle between topLeft and bottomRight
        float[] centerOfMass; //center of mass [x, y, z]
        int numberOfLeafNodes;
        boolean isEmpty = true;
        float theta;
        int depth;
        String name;
        /**
         * Coincident nodes can never be separated, so splitting stops at this depth.
         */
        final static int MAX_DEPTH = 20;
        private static final int X = 0;
        private static final int Y = 1;
        private static final int Z = 2;
        /**
         * Creates a new octree cell
         *
         * @param theta the threshold
         * @param topLeft the top-left vertex [x, y, z]
         * @param bottomRight the bottom-right vertex [x, y, z]
         * @param name the name of the cell, built from the sub cell indices along the path from the root
         */
        public Octree(float theta, float[] topLeft, float[] bottomRight, String name){
            this.name = name;
            this.topLeft = topLeft;
            this.bottomRight = bottomRight;
            this.theta = theta;
            center[X] = topLeft[X] + 0.5f*(bottomRight[X] - topLeft[X]);
            center[Y] = topLeft[Y] + 0.5f*(bottomRight[Y] - topLeft[Y]);
            center[Z] = topLeft[Z] + 0.5f*(bottomRight[Z] - topLeft[Z]);
        }
        public Node getNode(int index){
            return cellNodes.get(index);
        }
        public void addNodeToCell(Node node){
            cellNodes.add(node);
            isEmpty = false;
            octCells.put(node, this);
        }
        /**
         * Persist a graph in the octree structure
         *
         */
        public void storeGraph() {
            int[] currentDepth = {0};
            float maxSize = -Float.MAX_VALUE;
            float[] size = new float[3];
            // z bounds stay 0 because the layout is 2D.
            float[] tl = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, 0.0f};
            float[] br = new float[]{-Float.MAX_VALUE, -Float.MAX_VALUE, 0.0f};
            if (nodes != null) {
                for (Node n : nodes) {
                    Point2f pos = layout.get(n);
                    tl[X] = Math.min(tl[X], pos.x);
                    tl[Y] = Math.min(tl[Y], pos.y);
                    br[X] = Math.max(br[X], pos.x);
                    br[Y] = Math.max(br[Y], pos.y);
                }
                // The cell is a square with the longest side, centered on the bounds. Example: x
                // in [-1,3] and y in [0,1] give center (1,0.5) and maxSize 4, so x spans [-1,3]
                // and y spans [-1.5,2.5].
                for (int i = 0; i < 3; i++) {//x, y, z
                    size[i] = br[i] - tl[i];
                    center[i] = tl[i] + 0.5f*size[i];
                    maxSize = Math.max(maxSize, size[i]);
                }
                topLeft[X] = center[X] - 0.5f*maxSize;
                topLeft[Y] = center[Y] - 0.5f*maxSize;
                topLeft[Z] = 0.0f;
                bottomRight[X] = center[X] + 0.5f*maxSize;
                bottomRight[Y] = center[Y] + 0.5f*maxSize;
                bottomRight[Z] = 0.0f;
                for (Node n : nodes) {
                    addNodeToCell(n);
                }
                recursiveSubDivide(0, currentDepth);
                depth = currentDepth[0];
            }
        }
        /**
         * Call this after each iteration of the optimization to recursively recompute the space subdivision (Octree)
         *
         * @param curDepth 0 to MAX_DEPTH
         * @param treeDepth the maximum depth reached in the tree
         */
        private void recursiveSubDivide(int curDepth, int[] treeDepth) {
            // Recorded before distribution clears cellNodes; this is the number of nodes in the
            // whole subtree and the weight of this cell.
            numberOfLeafNodes = cellNodes.size();
            // Only cells with more than one node are split; treeDepth keeps the deepest level that
            // was split.
            if (cellNodes.size() > 1 && curDepth < MAX_DEPTH) {
                treeDepth[0] = Math.max(treeDepth[0], curDepth);
                distributeNodesOverSubCells();
                for (int i = 0; i < 8; i++) {
                    if (subCells[i] != null) {
                        subCells[i].recursiveSubDivide(curDepth + 1, treeDepth);
                    }
                }
            }
            // Runs after the children are done, so their centers of mass are already set.
            computeCenterOfMass();
        }
        /*
         * "distributes" the nodes of the current cell into its subCells
         */
        private void distributeNodesOverSubCells() {
            for (Node n : cellNodes) {
                float[] pos = new float[]{layout.get(n).x, layout.get(n).y, 0.0f};
                if (pos[X] < center[X]) {
                    if (pos[Y] < center[Y]) {
                        if (pos[Z] < center[Z]) {
                            addNodeToSubCell(n, 4);

                        } else {
                            addNodeToSubCell(n, 0);
                        }
                    } else { // y >= cy
                        if (pos[Z] < center[Z]) {
                            addNodeToSubCell(n, 6);
                        } else {
                            addNodeToSubCell(n, 2);
                        }
                    }
                } else { // x >= cx
                    if (pos[Y] < center[Y]) {
                        if (pos[Z] < center[Z]) {
                            addNodeToSubCell(n, 5);
                        } else {
                            addNodeToSubCell(n, 1);
                        }
                    } else { // y >= cy
                        if (pos[Z] < center[Z]) {
                            addNodeToSubCell(n, 7);
                        } else {
                            addNodeToSubCell(n, 3);
                        }
                    }
                }
            }
            // Nodes are kept only in leaves; isEmpty stays false for this cell.
            cellNodes.clear();
        }
        private void addNodeToSubCell(Node node, int subCell) {
            if (subCells[subCell] == null) {
                this.createNewSubCell(subCell);
            }
            subCells[subCell].addNodeToCell(node);
        }
        private boolean hasSubCells(){
            for(int i = 0; i < 8; i++){
                if (subCells[i] != null) return true;
            }
            return false;
        }
        private void createNewSubCell(int subCell) {
            Octree newCell = null;
            switch (subCell) {
                case 0:
                    newCell = new Octree(theta, new float[]{topLeft[X], topLeft[Y], topLeft[Z]}, new float[]{center[X], center[Y], center[Z]}, name + "0");
                    break;
                case 1:
                    newCell = new Octree(theta, new float[]{center[X], topLeft[Y], topLeft[Z]}, new float[]{bottomRight[X], center[Y], center[Z]}, name + "1");
                    break;
                case 2:
                    newCell = new Octree(theta, new float[]{topLeft[X], center[Y], topLeft[Z]}, new float[]{center[X], bottomRight[Y], center[Z]}, name + "2");
                    break;
                case 3:
                    newCell = new Octree(theta, new float[]{center[X], center[Y], topLeft[Z]}, new float[]{bottomRight[X], bottomRight[Y], center[Z]}, name + "3");
                    break;
                case 4:
                    newCell = new Octree(theta, new float[]{topLeft[X], topLeft[Y], center[Z]}, new float[]{center[X], center[Y], bottomRight[Z]}, name + "4");
                    break;
                case 5:
                    newCell = new Octree(theta, new float[]{center[X], topLeft[Y], center[Z]}, new float[]{bottomRight[X], center[Y], bottomRight[Z]}, name + "5");
                    break;
                case 6:
                    newCell = new Octree(theta, new float[]{topLeft[X], center[Y], center[Z]}, new float[]{center[X], bottomRight[Y], bottomRight[Z]}, name + "6");
                    break;
                case 7:
                    newCell = new Octree(theta, new float[]{center[X], center[Y], center[Z]}, new float[]{bottomRight[X], bottomRight[Y], bottomRight[Z]}, name + "7");
            }
            subCells[subCell] = newCell;
        }
        /**
         * Computes the center of mass of the cell, from its nodes for a leaf
         * cell or from the weighted centers of its sub cells otherwise.
         */
        private void computeCenterOfMass() {
            // Internal cells average their children's centers weighted by node count. Example: 1
            // node at (0,0) and 3 nodes centered at (4,0) give (3,0).
            centerOfMass = new float[]{0.0f, 0.0f, 0.0f};
            if (!hasSubCells()) {
                // Start of: Leaf only
                if (!isEmpty) {
                    for (Node n : cellNodes) {
                        Point2f pos = layout.get(n);
                        centerOfMass[X] += pos.x;
                        centerOfMass[Y] += pos.y;
                        centerOfMass[Z] += 0.0f;
                    }
                    centerOfMass[X] /= cellNodes.size();
                    centerOfMass[Y] /= cellNodes.size();
                    centerOfMass[Z] /= cellNodes.size();
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    if (subCells[i] != null) {
                        float[] m = new float[]{subCells[i].centerOfMass[X],
                                subCells[i].centerOfMass[Y],
                                subCells[i].centerOfMass[Z]
                        };
                        float norm = subCells[i].numberOfLeafNodes / (float) numberOfLeafNodes;
                        m[X] *= norm;
                        m[Y] *= norm;
                        m[Z] *= norm;
                        centerOfMass[X] += m[X];
                        centerOfMass[Y] += m[Y];
                        centerOfMass[Z] += m[Z];
                    }
                }
            }
        }
        /**
         * Recursively computes the force of the octree on node i
         *
         * @param node the node the force acts on
         * @param repulses counter of the applied repulsions
         * @return [x, y, z]
         */
        public float[] computeForceOnNode(Node node, int[] repulses) {
            float[] forceVect = new float[]{0.0f, 0.0f, 0.0f};

            if (openCell(node)) {
                for (int i = 0; i < 8; i++) {
                    if (subCells[i] != null) {
                        // Children add into the shared octForces array, so their return values are
                        // not needed.
                        subCells[i].computeForceOnNode(node, repulses);
                    }
                }
            }
            else {
                if (!isEmpty) {
                    Point2f pos = layout.get(node);
                    forceVect[X] = pos.x - centerOfMass[X];
                    forceVect[Y] = pos.y - centerOfMass[Y];
                    forceVect[Z] = 0.0f - centerOfMass[Z];
                    float distance = (float)Math.max(0.0,Math.sqrt(forceVect[X] * forceVect[X] + forceVect[Y] * forceVect[Y] + forceVect[Z] * forceVect[Z]));
                    if (distance != 0) {
                        forceVect[X] /= distance;
                        forceVect[Y] /= distance;
                        forceVect[Z] /= distance;
                    }
                    // Magnitude is nodes * repulsive / (distance + 0.1), e.g. 3 nodes at distance
                    // 1.9 push with 1.5. The 0.1 keeps it finite at distance 0. A node exactly at
                    // a cell's center of mass gets a zero direction and no push, which includes
                    // its own leaf.
                    float t = (float) (numberOfLeafNodes * repulsive * 1.0f / (distance + 0.1));
                    forceVect[X] *= t;
                    forceVect[Y] *= t;
                    forceVect[Z] *= t;
                    assert (!Float.isInfinite(forceVect[X]));
                    assert (!Float.isNaN(forceVect[X]));
                    assert (!Float.isInfinite(forceVect[Y]));
                    assert (!Float.isNaN(forceVect[Y]));
                    assert (!Float.isInfinite(forceVect[Z]));
                    assert (!Float.isNaN(forceVect[Z]));
                    if (!octForces.containsKey(node)) octForces.put(node, new float[]{0, 0, 0});
                    float[] forceOnNode = octForces.get(node);
                    assert (!Float.isInfinite(forceOnNode[X]));
                    assert (!Float.isNaN(forceOnNode[X]));
                    assert (!Float.isInfinite(forceOnNode[Y]));
                    assert (!Float.isNaN(forceOnNode[Y]));
                    assert (!Float.isInfinite(forceOnNode[Z]));
                    assert (!Float.isNaN(forceOnNode[Z]));
                    forceOnNode[X] += forceVect[X];
                    forceOnNode[Y] += forceVect[Y];
                    forceOnNode[Z] += forceVect[Z];
                    assert (!Float.isInfinite(forceOnNode[X]));
                    assert (!Float.isNaN(forceOnNode[X]));
                    assert (!Float.isInfinite(forceOnNode[Y]));
                    assert (!Float.isNaN(forceOnNode[Y]));
                    assert (!Float.isInfinite(forceOnNode[Z]));
                    assert (!Float.isNaN(forceOnNode[Z]));
                    repulses[0]++;
                }
            }
            return octForces.get(node);
        }

        /**
        * A cell must be opened if the side length of the cell divided by the
        * distance from node i to the center of mass is greater than the threshold theta
        * @param node the node the force acts on
        * @return true if cell must be opened
        */
        private boolean openCell(Node node){
                // Leaves are used whole, never opened.
                if(!hasSubCells() || isEmpty)
                return false;
            Point2f pos = layout.get(node);
            float dx = pos.x - centerOfMass[X];
            float dy = pos.y - centerOfMass[Y];
            float dz = 0.0f - centerOfMass[Z];
            float distance = (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
            if(distance > 0){
                // Cells whose center of mass is closer than 5 are always opened so near nodes get
                // detailed forces.
                if(distance < 5) return true;
                float xL = Math.abs(bottomRight[X] - topLeft[X]);
                float fraction = xL/distance;
                // Example with theta 1.2: width 10 at distance 8 gives 1.25, so the cell is
                // opened.
                return (fraction > theta);
            }
            return false;
        }
    }
}
