package cgv.edgerouting;

import cgv.datastructures.Edge;
import cgv.datastructures.Node;
import cgv.util.GeomUtil;
import cgv.visualcomponents.GraphViewPanel;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.vecmath.Point2f;

/**
 * <p>This class inspects a collection of edges on a given graph, and creates
 * port-based edge groups. For these edge groups, it will create a number of
 * ports on the nodes of the graph. The nodes can appear in parent/child
 * relationship.</p>
 * 
 */
public class PortBasedRouting {
  /**
   * Denotes whether edges should be grouped <i>directed</i>.
   * With <i>directed grouping</i> only edges in equal direction entering
   * and/or leaving the same cluster will be grouped together. If this is false,
   * then all edges whose source/target vertices have the same parent are
   * grouped together.
   */
  private boolean directedGrouping = false;

  /**
   * This HashSet contains all edges that will be fully drawn, as they have
   * source and target nodes with the same parent. These edges are intended to
   * be routed between the nodes by the default method.
    */
  private final HashSet<Edge> intraClusterEdges = new HashSet<Edge>();

  /**
   * This HashSet contains all edges whose target vertex has a different parent
   * vertex, i.e., all edges that should be routed via ports. Note that these
   * edges can include edges that should be drawn from a parent to one of it's
   * children.
   */
  private final HashSet<Edge> interClusterEdges = new HashSet<Edge>();

  /**
   * This HashSet contains all EdgeGroups;
   */
  private final HashSet<EdgeGroup> edgeGroups = new HashSet<EdgeGroup>();

  /**
   * HashMap mapping edges to their associated EdgeGroup (if existent, null
   * otherwise).
   */
  private final HashMap<Edge, EdgeGroup> groupOfEdge =
      new HashMap<Edge, EdgeGroup>();

  /**
   * This list contains all ports for all edge groups.
   */
  private final ArrayList<Port> ports = new ArrayList<Port>();

  /**
   * This hashmap maps a port to all edge groups associated to it.
   */
  private final HashMap<Port, HashSet<EdgeGroup>> associatedGroupsOfPort =
      new HashMap<Port, HashSet<EdgeGroup>>();

  /**
   * Cache containing the hulls of nodes during computePortLocations(),
   * to reduce computational effort.
   */
  private final HashMap<Node, Vector<Point2f>> hullCache =
      new HashMap<Node, Vector<Point2f>>();
  
  private Port activePort = null;
  
  public void setActivePort(Port activePort) {
	this.activePort = activePort;
}
  
  public Port getActivePort() {
	return activePort;
}

  /**
   * Clears all data structures needed for calculation. This method drops the
   * connection to the graph and therefore will make calculated data
   * inaccessable. However this is no problem since on calling {@link
   * #update(Collection)} method the data structures will be rebuilt from scratch by the
   * new graph.
   */
  private void clear() {
    intraClusterEdges.clear();
    interClusterEdges.clear();

    edgeGroups.clear();
    groupOfEdge.clear();
    ports.clear();
    associatedGroupsOfPort.clear();
  }
  
  /**
   * Rebuilds all routing state from the given edges. Each edge ends up in exactly one of the two
   * edge sets, and only inter-cluster edges get a group. Ports are collected only after every edge
   * is grouped, so each group's ports are added once even when the group holds many edges.
   */
  public void update(Collection<Edge> edges) {
    clear();

    for (Edge edge : edges) {
      Node source = edge.getSource();
      Node target = edge.getTarget();

      // can draw as usual?
      if (source.getParent() == target.getParent()) {
        intraClusterEdges.add(edge);
      }
      // requires port based drawing
      else {
        interClusterEdges.add(edge);

        // add it to a group (find existing or create a new one for it)
        EdgeGroup group = EdgeGroup.findOrCreateGroupForEdge(edge, directedGrouping, edgeGroups);
        group.addEdge(edge);
        groupOfEdge.put(edge, group);
      }
    }

    // Holds only when the input has no repeated edges, since the sets collapse duplicates.
    assert (edges.size() == interClusterEdges.size() + intraClusterEdges.size());

    // collect all ports of the groups we created
    for (EdgeGroup group : edgeGroups) {
      ports.addAll(group.getPorts());
    }
  }

  /**
   * Returns the ports an edge should be drawn with, in the edge's direction.
   * @param e
   * @return
   */
  public List<Port> getPortsOfEdge(Edge e) {
    // Only edges that were inter-cluster in the last update have a group. For any other edge grp
    // is null and the next line throws a NullPointerException.
    EdgeGroup grp = groupOfEdge.get(e);
    ArrayList<Port> edgePorts = new ArrayList<Port>(grp.getPorts());

    // reverse ports if they are in the wrong order.
    if (grp.getSource() == e.getTarget() ||
        grp.getSource() == e.getTarget().getParent())
    {
      Collections.reverse(edgePorts);
    }

    return edgePorts;
  }

  /**
   * Returns intra-cluster edges.
   * @return
   */
  public Collection<Edge> getIntraClusterEdges() {
    return intraClusterEdges;
  }

  /**
   * Returns inter-cluster edges.
   * @return 
   */
  public Collection<Edge> getInterClusterEdges() {
    return interClusterEdges;
  }

  /**
   * Returns all ports of all groups.
   * @return
   */
  public List<Port> getPorts() {
    return ports;
  }

  /**
   * Returns the Group of a given edge.
   * @param e
   * @return
   */
  public EdgeGroup getGroupOfEdge(Edge e) {
    return groupOfEdge.get(e);
  }


  /**
   * Computes the port locations of all ports, based on their associated edge
   * groups.
   * @param gvp
   * @param inflateBy
   */
  public void computePortLocations(GraphViewPanel gvp, float inflateBy) {
    // remove everything from the hull cache
    hullCache.clear();

    // Requires update() to have run first. A group stays valid only if every one of its ports
    // finds an intersection. A port that fails is left invalid and keeps its previous location.
    for (EdgeGroup group : edgeGroups) {
      // make group valid till port
      group.setValid(true);

      // compute average line direction
      Line2D.Float avgEdge = group.getAverageEdge();

      // for all ports
      for (Port port : group.getPorts()) {
        // Marked invalid first so that a failed intersection leaves the port unusable.
        port.setValid(false);

        // find intersection with inflated hull
        Vector<Point2f> hull;
        
        // Hulls are cached per cluster node for this call only. Each node's hull is computed and
        // inflated once, even when many ports share it.
        if (!hullCache.containsKey(port.getClusterNode())) {
          hull = gvp.computeHullFor(port.getClusterNode());
          hull = GeomUtil.inflate(hull, inflateBy);
          hullCache.put(port.getClusterNode(), hull);
        }
        else {
          hull = hullCache.get(port.getClusterNode());
        }
        
        getCenterOfHull(hull);
        // A point is found only if the average edge leaves the inflated hull, i.e. exactly one of
        // its endpoints is inside.
        Point2f intersectionPoint = getIntersectionPoint(hull, port, avgEdge);

        if (intersectionPoint == null) {
          System.out.println("Intersection point not found.");
          group.setValid(false);
        }
        else {
          port.setValid(true);
          port.getLocation().set(intersectionPoint);
        }

        // Replaces any earlier association set, so associations never survive a recomputation.
        associatedGroupsOfPort.put(port, new HashSet<EdgeGroup>());
      }
    }
  }

  /**
   * Buckets ports by cluster node, then by the hull segment they hit. On each segment the first
   * port becomes the reference and is moved to the mean of the valid locations. The others are
   * marked invalid and their edge groups are attached to the reference port's group. Depends on
   * segment indices set by computePortLocations().
   */
  private void mergePorts() {
    // merge ports per convex hull (cluster node).
    HashMap<Node, ArrayList<Port>> portsOfNode =
        new HashMap<Node, ArrayList<Port>>();

    for (Port p : this.getPorts()) {
      if (!portsOfNode.containsKey(p.getClusterNode())) {
        portsOfNode.put(p.getClusterNode(), new ArrayList<Port>());
      }

      portsOfNode.get(p.getClusterNode()).add(p);
    }

    // analyze ports of each cluster node any filter out ports that lie
    // (approximately) on the same line.
    for (Map.Entry<Node, ArrayList<Port>> entry : portsOfNode.entrySet()) {
      HashMap<Integer, ArrayList<Port>> portsPerHullSegment = new HashMap<Integer, ArrayList<Port>>();

      // collect all ports per hull segment
      for (Port p : entry.getValue()) {
        if (!portsPerHullSegment.containsKey(p.getIndexOfIntersectedHullSegment())) {
          portsPerHullSegment.put(p.getIndexOfIntersectedHullSegment(), new ArrayList<Port>());
        }

        portsPerHullSegment.get(p.getIndexOfIntersectedHullSegment()).add(p);
        System.out.println(p);
      }

      // try to merge ports
      for (ArrayList<Port> portsOnHullSegment : portsPerHullSegment.values()) {
        // take the average center of gravity from all valid ports, use first
        // port in list as reference port
        Point2f avgPos = new Point2f();
        int validLocations = 0;
        Port referencePort;

        for (Port p : portsOnHullSegment) {
          if (p.isValid()) {
            avgPos.x += p.getLocation().x;
            avgPos.y += p.getLocation().y;
            validLocations += 1;
          }
        }

        // Guards the division when no port on the segment is valid. In that case the reference
        // keeps its own location and validity. Example: valid ports at (0,0) and (4,2) give (2,1).
        if (validLocations > 0) {
          avgPos.x /= validLocations;
          avgPos.y /= validLocations;
        }

        // Never empty, since a bucket is created only when its first port is added.
        referencePort = portsOnHullSegment.get(0);
        System.out.println("REFERENCE: " + referencePort);

        if (validLocations > 0) {
          referencePort.setValid(true);
          referencePort.getLocation().set(avgPos);
        }


        // clear clustered ports association (they are merged)
        referencePort.getEdgeGroup().getAssociatedEdgeGroups().clear();

        // clustered ports
        for (int i = 1; i < portsOnHullSegment.size(); ++i) {
          Port clusteredPort = portsOnHullSegment.get(i);
          System.out.println("CLUSTERED: " + clusteredPort);

          clusteredPort.setValid(false);

          // remove port correspondence of cluster port, exchange by reference port later
          clusteredPort.getEdgeGroup().getAssociatedEdgeGroups().clear();

          // move all the cluster ports edge group to the reference port.
          referencePort.getEdgeGroup().getAssociatedEdgeGroups().add(clusteredPort.getEdgeGroup());
        }
      }
    }
  }

  /**
   * Returns null unless the hull has at least three points and exactly one line endpoint lies
   * strictly inside it. As a side effect, records the crossed segment and its index on the port.
   */
  private Point2f getIntersectionPoint(Vector<Point2f> hull, Port port, Line2D.Float line) {
    Point2f p1 = new Point2f(line.x1, line.y1);
    Point2f p2 = new Point2f(line.x2, line.y2);

    // test wether exactly one of the points (p1, p2) lies inside the hull (c.w.).
    // if not return null.
    if (hull.size() >= 3) {
      boolean inside1 = true;
      boolean inside2 = true;

      for (int index = 0; index < hull.size(); ++index) {
        // Wraps the last vertex back to the first so the closing edge is tested too.
        int nextIndex = (index != hull.size() - 1)? index + 1: 0;

        int ccw1 = Line2D.relativeCCW(hull.get(index).x, hull.get(index).y,
                                      hull.get(nextIndex).x, hull.get(nextIndex).y,
                                      p1.x, p1.y);
        // Inside means the point is on the same side (-1) of every edge of the clockwise hull. A
        // point on an edge (0) counts as outside.
        inside1 = inside1 && (ccw1 == -1);

        int ccw2 = Line2D.relativeCCW(hull.get(index).x, hull.get(index).y,
                                      hull.get(nextIndex).x, hull.get(nextIndex).y,
                                      p2.x, p2.y);
        inside2 = inside2 && (ccw2 == -1);
      }

      if ((inside1 && inside2) || (!inside1 && !inside2)) {
        return null;
      }
    }

    // intersect line with hull (c.w.)
    Point2f p3 = new Point2f();
    Point2f p4 = new Point2f();
    Point2f p = new Point2f();

    if (hull.size() >= 3) {
      for (int i = 0; i < hull.size(); ++i) {
        // Segment endpoints are stored reversed: p4 is vertex i and p3 the next vertex. The stored
        // index is i.
        p4.set(hull.elementAt(i));
        p3.set((i != hull.size() - 1)? hull.elementAt(i + 1): hull.elementAt(0));

        if (linesIntersect(p1, p2, p3, p4)) {
          port.getIntersectedHullSegment()[0].set(p3);
          port.getIntersectedHullSegment()[1].set(p4);
          port.setIndexOfIntersectedHullSegment(i);
          break;
        }
      }

      // After the loop, p3 and p4 hold the crossed segment, or the closing segment if none
      // reported a crossing.
      p = GeomUtil.intersectionPointOf(p1, p2, p3, p4);
    }
    else {
      p = null;
    }

    return p;
  }

  private boolean linesIntersect(Point2f p1, Point2f p2, Point2f p3, Point2f p4) {
    return Line2D.linesIntersect(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y);
  }

  /**
   * Mean of the hull vertices, not the area centroid; null for an empty hull. Example: (0,0),
   * (4,0), (4,2), (0,2) give (2,1).
   */
  private Point2f getCenterOfHull(Vector<Point2f> hull) {
    if (hull.size() == 0) {
      return null;
    }

    Point2f center = new Point2f();

    for (Point2f point : hull) {
      center.x += point.x;
      center.y += point.y;
    }

    center.x /= hull.size();
    center.y /= hull.size();

    return center;
  }
}
