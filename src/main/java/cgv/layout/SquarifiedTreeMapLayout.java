package cgv.layout;

import cgv.datastructures.Node;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2f;

/**
 * Computes layout for a graph using the squarified treemap algorithm.
 */
public class SquarifiedTreeMapLayout extends Layout {
    private HashMap<Node, Point2f> layout;
    private ArrayList<Node> childNodes;
    private HashMap<Node, Float> childSizes;
    private ArrayList<Node> row = new ArrayList<Node>();

    private Comparator<Node> sizeComparator = new Comparator<Node>() {
        //sort in ascending order of size
        @Override
        public int compare(Node n1, Node n2){
            // Ascending order; the main loop takes from the end, so the largest node is placed
            // first.
            return (childSizes.get(n1) > childSizes.get(n2) ?  1 : (childSizes.get(n1) < childSizes.get(n2) ? -1 : 0));
        }
    };

    protected SquarifiedTreeMapLayout(Node layoutRootNode, LayoutWorker lw) {
        super(layoutRootNode, lw);
        layout = new HashMap<>();
    }

    @Override
    public Map<Node, Point2f> computeLayout() {
        childNodes = new ArrayList<>(layoutRootNode.getChildren());
        childSizes = new HashMap<>();
        float totalSize  = layoutRootNode.getCurrentSize();
        Rectangle2D.Float r = new Rectangle2D.Float(0, 0, totalSize, totalSize);
        for(Node node : childNodes){
            //normalize to total size (areas)
            float size = node.getCurrentSize();
            // If child sizes add up to the root size, the areas fill the square. Example: root 10
            // with children 6 and 4 gives areas 60 and 40, total 100 = 10*10.
            childSizes.put(node, size*totalSize);
        }
        Collections.sort(childNodes, sizeComparator);
        float w = Math.min(r.width, r.height); //shorter side
        int len;
        float globalWorst = Float.MAX_VALUE;
        while((len = childNodes.size()) > 0){//in descending sizeorder
            Node node = childNodes.get(len-1);//largest
            // Nodes with size zero or less are dropped and get no position.
            if(childSizes.get(node) <= 0.0f){
                childNodes.remove(len-1);
                continue;
            }
            row.add(node);//place in layout row
            float rowWorst = getWorst(row, w);
            // A row keeps growing while its worst aspect ratio does not get worse. The node that
            // makes it worse stays in childNodes and starts the next row.
            if(rowWorst <= globalWorst){ //improves shape?
                childNodes.remove(len-1);
                globalWorst = rowWorst;
            }else{ //row full, no more improvements
                row.remove(row.size()-1);
                r = layoutRow(row, w, r);
                w = Math.min(r.width, r.height);//new row width
                row.clear();
                globalWorst = Float.MAX_VALUE;
            }
            if(lw == null) continue;
            lw.setProgressEx(100*(layoutRootNode.getChildCount() - childNodes.size()) / layoutRootNode.getChildCount());
            if(lw.isCancelled()) break;//user has canceled, no further updates
            Thread.yield();
        }
        // The last row is never closed inside the loop.
        if(row.size() > 0){
            r = layoutRow(row, w, r);
            row.clear();
        }
        return layout;
    }

    /**
    * Scales the computed layout to the bounds of the layout root node.
    */
    @Override
    public void scaleLayout(Map<Node, Point2f> layoutToScale){
        float dx = -layoutRootNode.getBounds().width / 2.0f;
        float dy = -layoutRootNode.getBounds().height / 2.0f;
        // Maps the square [0, totalSize] onto the bounds centered at the origin. Example:
        // totalSize 10 and width 200 give x 5 -> 5*20 - 100 = 0.
        float sx = layoutRootNode.getBounds().width / layoutRootNode.getCurrentSize();
        float sy = layoutRootNode.getBounds().height / layoutRootNode.getCurrentSize();
        for(Node c : layout.keySet()){
            Point2f p = layout.get(c);
            p.set(p.x*sx + dx, p.y*sy + dy);
        }
    }

    /**
     * computes the maximum aspect ratio of the layout for the nodes in nodesInRow. This is
     * the maximum over all ratios for each (height, width) pair combination of nodes
     * in nodesInRow.
     *
     * @param nodesInRow the nodes of the current row
     * @param w the length of the side the row is laid out along
     * @return the worst aspect ratio of the row
     */
    private float getWorst(List<Node> nodesInRow, float w){
        
        // Sizes reaching here are positive, so the smallest positive float is a valid lower start.
        float rmax = Float.MIN_VALUE;
        float rmin = Float.MAX_VALUE;
        float sum = 0.0f;
        //find min and max size
        for (Node node : nodesInRow){
            float r = childSizes.get(node);
            rmin = Math.min(rmin, r);
            rmax = Math.max(rmax, r);
            sum += r;
        }
        sum *= sum;
        w *= w;
        // max(w²·rmax/s², s²/(w²·rmin)). Example: w 10 with areas 60 and 40 gives s 100, so
        // max(0.6, 2.5) = 2.5. The row is 10 thick and 4 long, so 10/4.
        return Math.max(w*rmax/sum, sum/(w*rmin));
    }

    /**
     * arranges a row's rectangles in the available space horizontally or vertically.
     *
     * @param nodesInRow the nodes of the row
     * @param w the length of the side the row is laid out along
     * @param r the remaining free rectangle
     * @return the free rectangle left after placing the row
     */
    private Rectangle2D.Float layoutRow(List<Node> nodesInRow, float w, Rectangle2D.Float r){
        float sum = 0.0f;
        for (Node node : nodesInRow){
            sum += childSizes.get(node);
        }
        float x = r.x;
        float y = r.y;
        float d = 0;
        // h is the row's thickness; each node's length along the row is area/h.
        float h = w==0 ? 0 : sum/w;
        // A row along the width is laid across the top, and the free rectangle loses h of its
        // height. Otherwise it loses h of its width.
        boolean isHorizontal = w == r.getWidth();
        for(Node n : nodesInRow){
            float nw = childSizes.get(n)/h;
            if(isHorizontal) layout.put(n, new Point2f(x + d + nw/2.0f, y + h/2.0f));
            else layout.put(n, new Point2f(x + h/2.0f, y + d + nw/2.0f));
            d += nw;
        }
        if(isHorizontal) r.setRect(x, y+h, r.getWidth(), r.getHeight() - h);
        else r.setRect(x+h, y, r.getWidth()-h, r.getHeight());
        return r;
    }
}
