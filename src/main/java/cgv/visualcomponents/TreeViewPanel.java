/*
 * Draws the clustered graph's visible nodes as an indented, scrollable tree list, with connector
 * lines, expand/collapse boxes, selection highlights and a fish-eye mode that magnifies rows near
 * the mouse. updateInternalData flattens the expanded part of the tree into nodeList, and the row
 * scroller, getElementAt and paintComponent all index rows by their position in that list.
 * paintComponent rebuilds an offscreen image only when offscreenValid is false, while animating,
 * right after an animation or in fish-eye mode, then draws the active node's label and the two
 * magnification buttons over it on every paint. Mouse handlers map points to nodes and send
 * commands to the clustered graph, whose events come back through afterGraphEvent to trigger
 * repaints or expand/collapse animations. nodeList is rebuilt, hit-tested and painted inside
 * SynchroLock.
 */
package cgv.visualcomponents;

import cgv.datastructures.Element;
import cgv.datastructures.GraphEvent;
import cgv.datastructures.Node;
import cgv.util.Animation;
import cgv.util.Constants;
import cgv.util.ExpandCollapseAnimation;
import cgv.util.JScrollBarEx;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Listens to its own two scroll bars, which invalidate the buffer, and to scrollTimer, whose ticks
 * auto-scroll while a drag is outside the panel.
 */
public class TreeViewPanel extends AbstractViewPanel implements AdjustmentListener, ActionListener {
	
	// View Parameters
    /**
     * Parameter specifying the fish-eye mode magnification factor
     */
    public static final VisualizationParameter PARAM_FISH_EYE_MAGNIFICATION = new VisualizationParameter("FishEyeMagnification", double.class, 1, 9);
    /**
     * getRowHeight is used as a divisor in getElementAt and setRowScrollerValues, so a row height
     * of zero cannot work there.
     */
    public static final VisualizationParameter PARAM_ROW_HEIGHT = new VisualizationParameter("RowHeight", int.class, 1, 100);
    public static final VisualizationParameter PARAM_SHOW_TOOLTIPS = new VisualizationParameter("ShowToolTips", boolean.class);

	// Tree data
    // This list is also passed to the row scroll bar.
    private final ArrayList<Node> nodeList = new ArrayList<> ();
	
	// Constants
	private final static int levelIndent = 16;
	/**
	 * Width of the vertical scroller and height of the horizontal one; the drawing area is the
	 * panel size minus this value, and the square in the bottom-right corner holds the two
	 * magnification buttons.
	 */
	private final static int scrollerSize = 17;

	// Components
	private JScrollBarEx rowScroller;
	/**
	 * Its value is a horizontal pixel offset into the tree; paintComponent sets its range from the
	 * widest label it drew.
	 */
	private JScrollBar widthScroller;
	/**
	 * upBtn is the upper-left triangle of the corner square and dnBtn the lower-right one;
	 * setBounds rebuilds both whenever the panel is resized.
	 */
	private final GeneralPath upBtn = new GeneralPath();
	private final GeneralPath dnBtn = new GeneralPath();
	/**
	 * The triangle under the mouse, or null; mouseMoved keeps it current, and while it is non-null
	 * single clicks go to the button instead of the tree.
	 */
	private GeneralPath activeBtn = null;
	
	// Fish-eye
	private boolean isFishEyeMode = false;
	/**
	 * Fish-eye centre as a fraction of the drawing height, kept between 0 and 1 by updateFocus.
	 */
	private double focus;
	
	/**
	 * Ticks only while a drag is outside the panel; each tick calls actionPerformed.
	 */
	private Timer scrollTimer;
	/**
	 * Set by mouseDragged when the pointer leaves the panel horizontally or vertically.
	 */
	private boolean scrollRowByTimer = false,
					scrollWidthByTimer = false;
	/**
	 * Each is -1, 0 or 1 and is multiplied into the scroll step in actionPerformed.
	 */
	private int rowScrollDirection = 0,
				widthScrollDirection = 0;
	
	/**
	 * Duration handed to every expand/collapse animation this panel creates.
	 */
	private int openCloseAnimDuration = 500;
	
	private TreeViewSettingsPanel settingsPanel = null;
	private JToolBar toolBar = null;
	
	// Image stuff
	private Image offscreen;
	/**
	 * When false, the next paint redraws the whole tree into the offscreen image; scrolling,
	 * resizing, row height, filter and selection changes clear it.
	 */
	private boolean offscreenValid;
	/**
	 * Forces one more full redraw after the last animated frame, so the buffer does not keep the
	 * partly shrunk or grown rows of that frame.
	 */
	private boolean previousPaintWasAnimation = false;
	
	// Cache
	private HashMap<Integer, Font> fontCache = new HashMap<>();
	
	// Local parameters
	private double fishEyeMagnification = 3;
	/**
	 * Pixel height of one unscaled row; also the font size plus one.
	 */
	private int rowHeight = 10;
	/**
	 * When false, getElementAt leaves the tool tip untouched and setShowToolTips clears it.
	 */
	private boolean showToolTips = true;
	
    /**
     * Builds the scroll bars, listeners and initial row list through initializePanel.
     */
    public TreeViewPanel() {
        super();
        initializePanel();
    }
    
    @Override
    protected void initializePanel() {
        // Swing double buffering is off because painting goes through the panel's own offscreen
        // image.
        setDoubleBuffered(false);
        setBackground(Color.WHITE);
        // With no layout manager, setBounds positions both scroll bars by hand.
        setLayout(null);
        setOpaque(true);
        
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        
        // The row scroller is handed nodeList itself, so it sees each rebuild of the list.
        rowScroller = new JScrollBarEx(JScrollBar.VERTICAL, nodeList);
        this.add(rowScroller);
        rowScroller.addAdjustmentListener(this);
        widthScroller = new JScrollBar(JScrollBar.HORIZONTAL);
        this.add(widthScroller);
        widthScroller.addAdjustmentListener(this);
        
        // A delay of zero makes the timer fire as often as the event queue allows while it runs.
        scrollTimer = new Timer(0, this);
        
        // Correct panel icon insets
        setIconInsets(getIconInsets().top, getIconInsets().left, getIconInsets().bottom, getIconInsets().right + scrollerSize);
        
        // Fills nodeList before the first setBounds, which sizes the row scroller from it.
        updateInternalData();
    }
    
    
    
	/**
	 * The list must be rebuilt before setRowScrollerValues, because the scroller's maximum is the
	 * list size.
	 */
	@Override
	protected void onClusteredGraphSet() {
        offscreenValid = false;

        updateInternalData();
		setRowScrollerValues();
		
		this.repaint();
	}
	
	@Override
	protected AbstractViewSettingsPanel getSettingsPanel() {
		// Created once, on first request, and reused afterwards.
		if(settingsPanel == null) {
				settingsPanel = new TreeViewSettingsPanel(this);
		}
		
		return settingsPanel;
	}
	
	@Override
	protected JToolBar getToolBar() {
		// Created once, on first request, and reused afterwards.
		if(toolBar == null)
			toolBar = new TreeViewToolBar(this);
		
		return toolBar;
	}
	
	/**
	 * Maps a point to a row by dividing y by the row height and adding the scroll offset; with row
	 * height 10 and scroll value 5, y = 37 gives row 3 + 5 = 8. It uses the unscaled row height,
	 * so it does not follow fish-eye or animated row heights. As a side effect it sets the tool
	 * tip to the hit node's short info, or clears it on a miss.
	 */
	@Override
	protected Element getElementAt(Point p) {
		if(p.y < 0)	return null;
		if(p.y > getHeight()-scrollerSize) return null;
		
		int index = p.y;
		index /= getRowHeight();
		index += rowScroller.getValue();
		Node actNode = null;

        // Indexes nodeList under the lock so a concurrent rebuild cannot change the list between
        // the bounds check and the get.
        synchronized(SynchroLock) {
            if(index < 0 || index >= nodeList.size()) {
                actNode = null;
            } else {
                actNode = nodeList.get(index);
            }
        }
		
		if(isShowToolTips()) {
            final String nodeInfo = (actNode != null) ? actNode.getShortInfo() : null;
            setToolTipText(nodeInfo);
        }
		
        return actNode;
	}
	
	/**
	 * Uses only the first node of the collection, so the collection must not be empty. A node
	 * already on screen leaves the view unchanged; otherwise it is scrolled to the top, clamped so
	 * the view does not pass the end, e.g. maximum 50, visible 20, index 45 gives value 30.
	 */
	@Override
	protected void focusViewOnNodes(Collection<Node> nodes) {
        Node node = nodes.iterator().next();
        int index = nodeList.indexOf(node);
        
        if(index < 0) {
            // The node is currently hidden (e.g. inside a collapsed node)
            return;
        }

		if(index-rowScroller.getValue() >= 0 && index-rowScroller.getValue() < rowScroller.getVisibleAmount()) {
			// The node is still visible.
			return;
		}

		rowScroller.setValue(Math.min(rowScroller.getMaximum()-rowScroller.getVisibleAmount(), index));
    }
	
	/**
	 * Returns null because the view has no per-node visual context.
	 */
	@Override
	protected DefaultViewNodeContext createViewNodeContext() {
	        // This view does not implement node-specific visual properties.
	        return null;
	}
	
	/* Graph events -- START */
    @Override
    public void beforeGraphEvent(GraphEvent e) {
        // Cancels queued animations before the tree opens or closes nodes, so an older
        // expand/collapse does not keep drawing over a tree that is about to change.
        if(e.isNodeClosedEvent() || e.isNodeOpenedEvent()) {
            cancelAnimations();
        }
    }
    
    @Override
    public void afterGraphEvent(GraphEvent e) {
        // paintComponent grows the rows of an expanding node from zero height and shrinks those of
        // a collapsing node to zero, so the affected rows must be in nodeList during the
        // animation. That is why the expand case passes the list rebuild as its first runnable,
        // while the collapse case rebuilds the list only in its second runnable.
        if(e.isNodeOpenedEvent() || e.isNodeClosedEvent()) {
            ExpandCollapseAnimation expandCollapseAnim;

            if(e.isNodeOpenedEvent()) {
                expandCollapseAnim = new ExpandCollapseAnimation(this, e.getNodes(), ExpandCollapseAnimation.AnimationDirection.Expand, openCloseAnimDuration, updateNodesRunnable, updateRowScrollerRunnable);
            } else {
                expandCollapseAnim = new ExpandCollapseAnimation(this, e.getNodes(), ExpandCollapseAnimation.AnimationDirection.Collapse, openCloseAnimDuration, null, updateNodesAndRowScrollerRunnable);
            }

            enqueueAnimation(expandCollapseAnim);
            // Makes the next paints redraw the buffer even before the animation reports that it
            // has started.
            previousPaintWasAnimation = true;
        } else if(e.isElementLockedEvent() || e.isNodeFocusedEvent()) {
			// A lock or a focus moves the row into view; the active label is drawn outside the
			// buffer, so a plain repaint is enough.
			focusViewOnNodes(e.getNodes());
			repaint();
		} else if(e.isElementUnlockedEvent() || e.isElementActivatedEvent()) {
			repaint();
		} else if(e.isFilterChangedEvent()) {
        	// Filtered nodes are drawn in light grey inside the buffer, so the buffer is stale.
        	offscreenValid = false;
        	repaint();
		} else if(e.isDataChangedEvent()) {
		    // Rebuilds the list and the scroller range for the new data, then scrolls to the nodes
		    // named by the event.
		    onClusteredGraphSet();
		    focusViewOnNodes(e.getNodes());
		} else if (e.isNodeSelectedEvent() || e.isNodeDeselectedEvent()) {
		    offscreenValid = false;
		    repaint();
		}
	}

    /**
     * Rebuilds only the row list; handed to expanding animations.
     */
    private final Runnable updateNodesRunnable = new Runnable() {
        @Override
        public void run() {
            updateInternalData();
        }
    };

    /**
     * Rebuilds the row list and then the scroller range, in that order, since the range depends on
     * the list size.
     */
    final Runnable updateNodesAndRowScrollerRunnable = new Runnable() {
        @Override
        public void run() {
            updateInternalData();
            setRowScrollerValues();
        }
    };

    /**
     * Refreshes the scroller range from the current list without rebuilding it.
     */
    final Runnable updateRowScrollerRunnable = new Runnable() {
        @Override
        public void run() {
            setRowScrollerValues();
        }
    };
    
    /**
     * Flattens the tree depth-first in pre-order, leaving out the root itself and everything under
     * a collapsed node. With root children A and B, and A expanded with children a1 and a2, the
     * list becomes A, a1, a2, B.
     */
    private void updateInternalData() {
        synchronized(SynchroLock) {
            nodeList.clear();
            
            LinkedList<Node> ll = new LinkedList<> ();
            ll.addAll(getClusteredGraph().getRoot().getChildren());
            
            while(!ll.isEmpty()) {
                Node n = ll.removeFirst();
                
                nodeList.add(n);
                
                if(n.isExpanded()) {
                    // Inserting children at the front of the work list keeps their order and
                    // places them right after their parent, ahead of its remaining siblings.
                    ll.addAll(0, n.getChildren());
                }
            }
        }
	}
	/* Graph events -- END */

	@Override
	public void setBounds(int x, int y, int w, int h) {
        // The offscreen image covers only the drawing area, at least 1 by 1 pixel, and a new image
        // always needs a full redraw.
        offscreen = createImage(Math.max(1, w - scrollerSize), Math.max(1, h - scrollerSize));
        offscreenValid = false;
        rowScroller.setBounds(w - scrollerSize, 0, scrollerSize, h - scrollerSize);
        widthScroller.setBounds(0,  h - scrollerSize, w - scrollerSize, scrollerSize);
        // The up triangle runs from the top-left corner to the top-right and bottom-left corners
        // of the corner square; the down triangle fills the rest.
        upBtn.reset();
        upBtn.moveTo(w - scrollerSize, h - scrollerSize);
        upBtn.lineTo(w - 1, h - scrollerSize);
        upBtn.lineTo(w - scrollerSize, h - 1);
        upBtn.closePath();
        dnBtn.reset();
        dnBtn.moveTo(w - 1, h - scrollerSize);
        dnBtn.lineTo(w - 1, h - 1);
        dnBtn.lineTo(w - scrollerSize, h - 1);
        dnBtn.closePath();
		// super.setBounds must run first, because setRowScrollerValues reads getHeight to compute
		// the number of visible rows.
		super.setBounds(x, y, w, h);
		setRowScrollerValues();
	}
	
	// Paints directly without clearing the background first
	@Override
	public void update(Graphics g) {
		// Skips the default background clearing; paintComponent paints the whole drawing area
		// itself.
		paint(g);
	}
    
    /**
     * Nodes with children show their child count, e.g. "Foo (3)"; leaves show just the label.
     */
    private String getNodeLabel(Node node) {
        if(node.getChildCount() == 0) {
            return node.getLabel();
        } else {
            return node.getLabel() + " (" + node.getChildCount() + ")";
        }
    }
	   
	@Override
	public void paintComponent(Graphics g) {
        // Holds the lock for the whole paint so nodeList cannot be rebuilt while rows are indexed.
        synchronized(TreeViewPanel.this.SynchroLock) {
            int width = getWidth() - scrollerSize;
			int height = getHeight() - scrollerSize;
			boolean widthScrollerWasAdjusted = false;
			Rectangle	openCloseRect = new Rectangle(),
					 	labelRect = new Rectangle();
			int halfIndent = levelIndent/2;
			int scrollValue = rowScroller.getValue();
			int maxWidth = 0;
			double oldY;
			
			Animation animation = this.currentAnimation();
			ExpandCollapseAnimation eca = null;
			
			double expandCollapseAnimationProgress = 1;
			int expandCollapseAnimationDirection = 0;
			
			// Only an expand/collapse animation that has started changes row heights; direction is
			// +1 for expand and -1 for collapse, and progress stays 1 otherwise.
			if(animation != null && animation instanceof ExpandCollapseAnimation) {
				if(animation.hasStarted()) {
					eca = (ExpandCollapseAnimation)animation;
					
					expandCollapseAnimationDirection
	    				= eca.getAnimationDirection() == ExpandCollapseAnimation.AnimationDirection.Expand ? 1 : -1;
	    			
					expandCollapseAnimationProgress = eca.getProgress();
				}
			}
			
			boolean isAnimating = (eca != null);
				
            // repaint the offscreen buffer if it has been invalidated
            if(!offscreenValid || isAnimating || previousPaintWasAnimation || isFishEyeMode) {
                Graphics2D og = (Graphics2D) offscreen.getGraphics();
                
                og.setColor(getBackground());
                og.fillRect(0, 0, width, height);

                og.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Shifting the buffer's graphics left by the horizontal scroll value lets all rows
                // be drawn in tree coordinates.
                og.translate(-widthScroller.getValue(), 0);

                Node node;
                oldY = 0;
                Font font;
    
                int listSize = nodeList.size();
                // i counts screen rows starting from the scroll value; oldY sums the actual row
                // heights, which differ under animation or fish-eye, and the loop stops at the end
                // of the list or once a row would start below the drawing area.
                for(int i=0; i<listSize; ++i) {
                    int nodeIndex = i + scrollValue;

                    if(nodeIndex >= listSize || oldY > height) {
                        break;
                    }
    
                    node = nodeList.get(nodeIndex);
                    int actualHeight = getRowHeight();
    
                    // With row height 10 and progress 0.3, an expanding row is drawn 3 pixels high
                    // and a collapsing row 7 pixels high.
                    if(eca != null && eca.isAnimatedNode(node)) {
                        if(expandCollapseAnimationDirection > 0) {
                            actualHeight = (int)Math.round(actualHeight*expandCollapseAnimationProgress);
                        } else if(expandCollapseAnimationDirection < 0) {
                            actualHeight = (int)Math.round(actualHeight*(1 - expandCollapseAnimationProgress));
                        }
                    }
    
                    if(isFishEyeMode) {
                        // Maps the unscaled bottom edge of screen row i through the fish-eye
                        // transform; the row height is the distance from the previous mapped edge.
                        double y = (double)(getRowHeight() * (i + 1));
                        y = fishEyeTransform(height, y);
                        actualHeight = (int)Math.round(y-oldY);
                    }
    
                    // Rows are at least one pixel high, so the font size below never goes negative
                    // and the loop keeps advancing.
                    if(actualHeight == 0) actualHeight = 1;
    
                    // The font size is the row height minus one, and fonts are cached by size so
                    // each distinct fish-eye or animated height creates only one Font.
                    Integer hashKey = Math.max(0, actualHeight-1);


                    if(!fontCache.containsKey(hashKey))
                        fontCache.put(hashKey, new Font("Arial", Font.PLAIN, Math.max(0, actualHeight-1)));
                    font = fontCache.get(hashKey);

                    og.setFont(font);
                    
                    FontMetrics m = og.getFontMetrics(font);

                    int stringWidth = m.stringWidth(getNodeLabel(node));
                    
                    int halfHeight = actualHeight/2;
                    int indent = levelIndent*node.getDepth();

                    // Labels narrower than 11 pixels still get a box levelIndent wide, so the
                    // highlight of a very short label stays visible.
                    labelRect.setBounds(indent, (int) Math.round(oldY), (stringWidth > 10 ? stringWidth : levelIndent), actualHeight);
    
                    // draw connectors
                    og.setColor(Color.GRAY);
                    
                    // Walks from the node up to the root and draws one vertical connector per
                    // level at x = depth * levelIndent - halfIndent. An ancestor that is not its
                    // parent's last child gets a full-height line; the node itself, when it is the
                    // last child, gets only the upper half, forming an elbow.
                    Node p = node;
                    while(p.getParent() != null) {
                        if(p.getParent().getRightMostChild() == p) {
                            if(p == node) {
                                og.drawLine(p.getDepth()*levelIndent-halfIndent,
                                            labelRect.y,
                                            p.getDepth()*levelIndent-halfIndent,
                                            labelRect.y + halfHeight);
                            }
                        } else {
                            og.drawLine(p.getDepth()*levelIndent-halfIndent,
                                        labelRect.y,
                                        p.getDepth()*levelIndent-halfIndent,
                                        labelRect.y + labelRect.height);
                        }
                        p = p.getParent();
                    }
                    // Horizontal stub from the node's connector column to the start of its label.
                    og.drawLine(labelRect.x, labelRect.y + halfHeight,
                                labelRect.x - halfIndent, labelRect.y + halfHeight);
    
                    // draw expand/collapse node icon
                    if(node.isExpandable()) {
                        // The box is at most 8 pixels square, shrinks with short rows, and is
                        // centred on the node's connector column.
                        openCloseRect.width = (actualHeight > 8 ? 8 : actualHeight);
                        openCloseRect.height = (actualHeight > 8 ? 8 : actualHeight);
                        openCloseRect.x = labelRect.x-halfIndent-openCloseRect.width/2;
                        openCloseRect.y = labelRect.y+halfHeight-openCloseRect.height/2;
    
                        og.setPaint(new GradientPaint(openCloseRect.x, openCloseRect.y, Constants.lightLightBlue,
                                                      openCloseRect.x+openCloseRect.width, openCloseRect.y+openCloseRect.height, Color.WHITE));
                        og.fill(openCloseRect);
                        og.setColor(Color.GRAY);
                        og.draw(openCloseRect);
                        og.setColor(Color.BLACK);
                        og.drawLine(openCloseRect.x+2, openCloseRect.y+openCloseRect.height/2,
                                    openCloseRect.x+openCloseRect.width-2, openCloseRect.y+openCloseRect.height/2);
                        // The horizontal bar is always drawn; collapsed nodes also get the
                        // vertical bar, turning the minus into a plus.
                        if(!node.isExpanded()) {
                            og.drawLine(openCloseRect.x+openCloseRect.width/2, openCloseRect.y+2,
                                        openCloseRect.x+openCloseRect.width/2, openCloseRect.y+openCloseRect.height-2);
                        }
                    }
    
                    // draw selection rectangle around selected element
                    if(node.isSelected()) {
                        // Selection boxes are drawn one pixel lower and the shift is undone right
                        // after.
                        og.translate(0, 1);
                        og.setPaint(new GradientPaint(labelRect.x,
                                                      labelRect.y,
                                                      Constants.lightLightLightBlue,
                                                      labelRect.x+labelRect.width,
                                                      labelRect.y+labelRect.height,
                                                      Color.WHITE));
                        og.fill(labelRect);
                        og.setColor(Color.LIGHT_GRAY);
                        og.draw(labelRect);
                        og.translate(0, -1);
                    }

                    // draw box around active element in fish-eye mode or while animating
                    if(node == getClusteredGraph().getActiveElement() && (isFishEyeMode || isAnimating)) {
                        og.translate(0, 1);
                        og.setPaint(new GradientPaint(labelRect.x,
                                                      labelRect.y,
                                                      Constants.lightLightBlue,
                                                      labelRect.x+labelRect.width,
                                                      labelRect.y+labelRect.height,
                                                      Color.WHITE));
                        og.fill(labelRect);
                        og.setColor(getClusteredGraph().isActiveElementLocked() ? Color.RED : Color.LIGHT_GRAY);
                        og.draw(labelRect);
                        og.translate(0, -1);
                    }

                    // Puts the baseline at the row height minus the font descent, plus one pixel.
                    int fontYOffset = labelRect.height - m.getDescent() + 1;
                    
                    // draw node
                    og.setColor(getClusteredGraph().isNodeFiltered(node) ? Color.LIGHT_GRAY : Color.BLACK);
                    og.drawString(getNodeLabel(node), labelRect.x, labelRect.y+fontYOffset);
    
                    // Tracks the rightmost label end in tree coordinates; it becomes the
                    // horizontal scroller's maximum.
                    if(labelRect.x + stringWidth > maxWidth) {
                        maxWidth = labelRect.x + stringWidth;
                    }

                    oldY += (double)actualHeight;
                }
    
                // set horizontal scrollbars, try to keep current width scrollbar position if possible
                int newWidthScrollerValue = widthScroller.getValue();
                // Keeps the current horizontal position unless it would show empty space past the
                // widest label; with maxWidth 300, width 200 and value 150 it becomes 100, and
                // never less than 0.
                if(maxWidth - newWidthScrollerValue < width) {
                    newWidthScrollerValue = maxWidth - width;
    
                    if(newWidthScrollerValue < 0) {
                        newWidthScrollerValue = 0;
                    }
                }
                
                // If the position changed, this buffer was drawn with the old offset, so a repaint
                // is requested at the end of this paint.
                widthScrollerWasAdjusted = (newWidthScrollerValue != widthScroller.getValue());
    
                // The listener is removed around setValues so the change does not call
                // adjustmentValueChanged and invalidate the buffer that was just drawn.
                widthScroller.removeAdjustmentListener(this);
                widthScroller.setValues(newWidthScrollerValue, width, 0, maxWidth);
                widthScroller.addAdjustmentListener(this);
                
                offscreenValid = true;
                og.dispose();
            }
    
            // draw label of active element (only outside fish-eye mode and animations);
            // it is not part of the offscreen buffer, thus it is drawn separately
            Graphics2D g2 = (Graphics2D)g;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawImage(offscreen, 0, 0, null);

            // In normal mode the active node is drawn here over the buffer, at the unscaled row
            // position (index - scroll value) * row height.
            Node node = getClusteredGraph().getActiveNode();
            int nodeIndex = nodeList.indexOf(node);
            
            if(node != null && nodeIndex != -1 && !isFishEyeMode && !isAnimating) {
                nodeIndex -= scrollValue;

                int actualHeight = getRowHeight();
                double y = (double)nodeIndex*actualHeight;
                Font font;
                Integer hashKey = Math.max(0, actualHeight - 1);
                if(!fontCache.containsKey(hashKey)) {
                    fontCache.put(hashKey, new Font("Arial", Font.PLAIN, Math.max(0, actualHeight - 1)));
                }
                font = fontCache.get(hashKey);
                FontMetrics m = g2.getFontMetrics(font);
                
                g2.setFont(font);
                // Shifts into tree coordinates like the buffer; the shift is undone after the
                // label so the buttons are drawn in panel coordinates.
                g2.translate(-widthScroller.getValue(), 0);
                
                int stringWidth = m.stringWidth(getNodeLabel(node));
                
                int indent = levelIndent * node.getDepth();
                
                labelRect.setBounds(indent, (int)Math.round(y), (stringWidth > 10 ? stringWidth : levelIndent), actualHeight);
    
                g2.translate(0, 1);
                g2.setPaint(new GradientPaint(labelRect.x,
                                              labelRect.y,
                                              Constants.lightLightBlue,
                                              labelRect.x+labelRect.width,
                                              labelRect.y+labelRect.height,
                                              Color.WHITE));
                g2.fill(labelRect);
                g2.setColor(getClusteredGraph().isActiveElementLocked() ? Color.RED : Color.LIGHT_GRAY);
                g2.draw(labelRect);
                g2.translate(0, -1);
                
                int fontYOffset = labelRect.height - m.getDescent() + 1;
                g2.setColor(getClusteredGraph().isNodeFiltered(node) ? Color.LIGHT_GRAY : Color.BLACK);
                g2.drawString(getNodeLabel(node), labelRect.x, labelRect.y+fontYOffset);
                
                g2.translate(widthScroller.getValue(), 0);
            }

            // Each triangle is shaded toward red while hovered; the gradients meet at the centre
            // of the corner square.
            g2.setPaint(new GradientPaint(width, height, (activeBtn == upBtn ? Color.RED : Constants.lightLightBlue), width+8, height+8, Color.WHITE));
            g2.fill(upBtn);
            g2.setPaint(new GradientPaint(width+8, height+8, Color.WHITE, width+scrollerSize, height+scrollerSize, (activeBtn == dnBtn ? Color.RED : Constants.lightLightBlue)));
            g2.fill(dnBtn);
            if(activeBtn == upBtn) {
                g2.setColor(Color.GRAY);
                g2.draw(dnBtn);
                g2.setColor(Color.RED);
                g2.draw(upBtn);
            } else if(activeBtn == dnBtn) {
                g2.setColor(Color.GRAY);
                g2.draw(upBtn);
                g2.setColor(Color.RED);
                g2.draw(dnBtn);
            } else {
                g2.setColor(Color.GRAY);
                g2.draw(upBtn);
                g2.draw(dnBtn);
            }
            
            // A small box at the centre of the corner square shows the magnification as a whole
            // number.
            g2.setColor(Color.WHITE);
            g2.fillRect(width + 8 - 5, height + 8 - 5, 10, 10);
            g2.setColor(activeBtn != null ? Constants.lightBlue : Color.GRAY);
            g2.drawRect(width + 8 - 5, height + 8 - 5, 10, 10);
            g2.setColor(Color.BLACK);
            String s = String.valueOf((int)getFishEyeMagnification());
            Font font = new Font("Arial", Font.PLAIN, 10);
            g2.setFont(font);
            g2.drawString(s, width+8-2, height + 8+4);

            // Panel icons are drawn last so they sit on top of the tree.
            paintIcons(g);

            // repaint if the width scroller position was changed
            if(widthScrollerWasAdjusted) {
                offscreenValid = false;
                repaint();
            }
            
            // Recorded so the first paint after an animation ends still redraws the buffer.
            previousPaintWasAnimation = isAnimating;
        }
	}

	/* Mouse events -- START */
	@Override
    public void mouseSingleClicked(MouseEvent e) {	
		// Tree clicks count only when no magnification button is hovered. A label hit means x in
		// tree coordinates lies right of depth * levelIndent, which excludes the expand box
		// column.
		if(activeBtn == null) {
			Element el = getElementAt(e.getPoint());
			Node clickedNode = (el != null && el instanceof Node) ? (Node)el : null;
			
			if(clickedNode == null) {
				return;
			}
			
			// check for kind of selection: label or expand box (or white space)?
			int xInTree = e.getX() + widthScroller.getValue();
			int depth = clickedNode.getDepth();
			
			boolean labelClicked = xInTree > levelIndent * depth;
			
			if(SwingUtilities.isLeftMouseButton(e)) {
				// this is a left-click (select + highlight)
				if(labelClicked) {
				    // Shift selects; Ctrl toggles the lock: when locked it unlocks only if the
				    // clicked node is the active element, otherwise it locks the current active
				    // element, the node under the mouse; a plain click focuses the node.
				    if((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0) {
				        getClusteredGraph().createSelectCommand(TreeViewPanel.this, clickedNode);
				    } else if((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) {
				        if(getClusteredGraph().isActiveElementLocked()) {
				            if(getClusteredGraph().getActiveElement() == clickedNode)
				                getClusteredGraph().unlockActiveElement(TreeViewPanel.this);
				        } else {
                            getClusteredGraph().lockActiveElement(TreeViewPanel.this);
				        }
				    } else {
				        getClusteredGraph().focusNode(TreeViewPanel.this, clickedNode);
				    }
				}
			} else if(SwingUtilities.isRightMouseButton(e)) {
				// Right clicks only deselect, and only with Shift on a label.
				if(labelClicked && (e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0) {
				    // right-click select will only deselect (no highlighting)
                    getClusteredGraph().createDeselectCommand(TreeViewPanel.this, clickedNode);
		        }
			}
		} else if(activeBtn == upBtn) {
			if(SwingUtilities.isLeftMouseButton(e)) {
				// Each button click changes the magnification by one through a parameter command.
				createAndInvokeParameterCommand(PARAM_FISH_EYE_MAGNIFICATION, getFishEyeMagnification() + 1.0d);
			}
		} else if(activeBtn == dnBtn) {
			if(SwingUtilities.isLeftMouseButton(e)) {
				createAndInvokeParameterCommand(PARAM_FISH_EYE_MAGNIFICATION, getFishEyeMagnification() - 1.0d);
			}
		}
	}


    @Override
    public void mouseDoubleClicked(MouseEvent e) {
        // A left double-click on a label toggles expand/collapse, the same command as a press on
        // the expand box.
        if(SwingUtilities.isLeftMouseButton(e)) {
            Element el = getElementAt(e.getPoint());
            Node clickedNode = (el != null && el instanceof Node) ? (Node)el : null;
            
            if(clickedNode == null) {
                return;
            }
            
            int xInTree = e.getX() + widthScroller.getValue();
            int depth = clickedNode.getDepth();
            
            boolean labelClicked = xInTree > levelIndent * (depth);

            if(labelClicked) {
                getClusteredGraph().createExpandCollapseCommand(TreeViewPanel.this, clickedNode);
            }
        }
    }

    @Override
	public void mousePressed(MouseEvent e) {
		if(SwingUtilities.isLeftMouseButton(e)) {
			Element el = getElementAt(e.getPoint());
			Node clickedNode = (el != null && el instanceof Node) ? (Node)el : null;
			
			if(clickedNode == null) {
				return;
			}
			
			// check for kind of selection: label or expand box (or white space)?
			int xInTree = e.getX() + widthScroller.getValue();
			int depth = clickedNode.getDepth();
			
			// The expand box column spans from (depth-1) * levelIndent to depth * levelIndent,
			// both ends excluded; for depth 2 that is x between 16 and 32, with the box centred at
			// 24.
			boolean expandBoxClicked = xInTree > levelIndent * (depth-1) &&
										xInTree < levelIndent * depth;

			if(expandBoxClicked) {
				getClusteredGraph().createExpandCollapseCommand(TreeViewPanel.this, clickedNode);
				
				return;
			}
		} else if(SwingUtilities.isMiddleMouseButton(e)) {
			// Fish-eye mode lasts while the middle button is held, centred on the press position.
			isFishEyeMode = true;
			updateFocus(e.getY());
			offscreenValid = false;
			repaint();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if(SwingUtilities.isMiddleMouseButton(e)) {
			isFishEyeMode = false;
			offscreenValid = false;
			repaint();
		}
		
		// Any release ends drag auto-scrolling.
		if(scrollTimer.isRunning()) {
			scrollTimer.stop();
		}
	}
	
	/**
	 * Dragging moves the fish-eye focus, updates the active element, and starts or stops
	 * auto-scrolling depending on whether the pointer is outside the panel.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		boolean needRepaint = false;
		
		if(isFishEyeMode) {
			needRepaint = updateFocus(y);
		}
		
		// setActiveElement is relied on to report whether the clustered graph will send an event
		// that repaints this view.
		boolean treeWillTriggerRepaint = getClusteredGraph().setActiveElement(TreeViewPanel.this, getElementAt(e.getPoint()));
		needRepaint = needRepaint || treeWillTriggerRepaint;
		
		// check for scrolling in left/right direction
		if(x < 0) {
			scrollWidthByTimer = true;
			widthScrollDirection = -1;
		} else if(x > getWidth()) {
			scrollWidthByTimer = true;
			widthScrollDirection = 1;
		} else {
			scrollWidthByTimer = false;
			widthScrollDirection = 0;
		}
		
		//	check for scrolling in up/down direction
		if(y < 0) {
			scrollRowByTimer = true;
			rowScrollDirection = -1;
		} else if(y > getHeight()) {
			scrollRowByTimer = true;
			rowScrollDirection = 1;
		} else {
			scrollRowByTimer = false;
			rowScrollDirection = 0;
		}
		
		if(scrollWidthByTimer || scrollRowByTimer) {
			if(!scrollTimer.isRunning()) {
				scrollTimer.start();
			}
		} else {
			if(scrollTimer.isRunning()) {
				scrollTimer.stop();
			}
		}
		
		// The buffer is always invalidated, but the repaint is left to the graph event when one is
		// coming, avoiding a double paint.
		if(needRepaint) {
			offscreenValid = false;
			if(!treeWillTriggerRepaint) {
			    // there is no use to repaint here if treeWillTriggerRepaint, because we will get a notification from the ClusteredGraph that will make us repaint
			    repaint();
			}
		}
	}

	/**
	 * Hover over a button only changes the button highlight; the active element follows the mouse
	 * only when no button is hovered.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		
		boolean needRepaint = false;
		GeneralPath actBtn = null;
		if(upBtn.contains(x, y)) {
			actBtn = upBtn;
		} else if(dnBtn.contains(x, y)) {
			actBtn = dnBtn;
		}
		
		if(actBtn != activeBtn) {
			activeBtn = actBtn;
			needRepaint = true;
		}
		
		boolean treeWillTriggerRepaint = false;
		if(actBtn == null) {
		    treeWillTriggerRepaint = getClusteredGraph().setActiveElement(TreeViewPanel.this, getElementAt(e.getPoint()));
		    needRepaint = needRepaint || treeWillTriggerRepaint;
		}
		
		if(needRepaint) {
		    if(!treeWillTriggerRepaint) {
		        repaint();
		    }
		}
	}

	/**
	 * With Shift the row height changes by exactly one per event, whatever the rotation amount;
	 * otherwise the rows scroll by the rotation, clamped between the minimum and maximum minus
	 * visible rows.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		int delta = e.getWheelRotation();
		if((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0) {
			createAndInvokeParameterCommand(PARAM_ROW_HEIGHT, getRowHeight() + (delta > 0 ? 1 : -1));
		} else {
			int val = rowScroller.getValue()+delta;
		
			if(val < rowScroller.getMinimum()) {
				val = rowScroller.getMinimum();
			}
	
			if(val > rowScroller.getMaximum()-rowScroller.getVisibleAmount()) {
				val = rowScroller.getMaximum()-rowScroller.getVisibleAmount();
			}
	
			rowScroller.setValue(val);
		}
	}
	/* Mouse events -- END */

	private double fishEyeTransform(int height, double y) {
		// Normalises y to u in [0,1] and measures its distance from the focus as a fraction of
		// that side's span, then applies d -> (m+1)d/(md+1), which keeps 0 and 1 fixed and spreads
		// rows near the focus. With m = 3, focus 0.5 and u = 0.75: d = 0.5, the new d = 2/2.5 =
		// 0.8, so u becomes 0.9.
		double u = y/height;
		
		if(u < focus) {
			// A focus of exactly 0 or 1 would divide by zero, so that side's distance is taken as
			// 0.
			double dst = focus != 0 ? (focus-u)/focus : 0;
			double newDst = (((fishEyeMagnification+1)*dst)/(fishEyeMagnification*dst+1));
			u = -newDst*focus+focus;
		} else {
			double dst = focus != 1 ? (u-focus)/(1-focus) : 0;
			double newDst = (((fishEyeMagnification+1)*dst)/(fishEyeMagnification*dst+1));
			u = newDst*(1-focus)+focus;
		}
		
		y =u*height;
		
		return y;
	}

	/**
	 * The extent is the number of whole unscaled rows that fit; the value is pulled back so the
	 * last page is full. With height 217, row height 10 and 25 nodes the extent is 20, and a value
	 * of 10 becomes 5.
	 */
	private void setRowScrollerValues() {
		int extend = (getHeight()-scrollerSize)/getRowHeight();
		int min = 0;
		int max = nodeList.size();
		int value = rowScroller.getValue();
		if(max-value < extend) {
			value = max-extend;
		}
		if(value < 0) {
			value = 0;
		}
		
		// The listener is removed so this range update does not invalidate the buffer and repaint
		// by itself.
		rowScroller.removeAdjustmentListener(this);
		rowScroller.setValues(value, extend, min, max);
		rowScroller.addAdjustmentListener(this);
	}
	
	/**
	 * Any scroll shifts rows or offset, so the buffer must be redrawn.
	 */
	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		offscreenValid = false;
		repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each timer tick moves one row vertically and one block increment horizontally, in the
		// direction set by mouseDragged.
		if(scrollRowByTimer) {
			rowScroller.setValue(rowScroller.getValue()+rowScrollDirection);
		}
		
		if(scrollWidthByTimer) {
			widthScroller.setValue(widthScroller.getValue()+widthScrollDirection*widthScroller.getBlockIncrement());
		}
	}
	
	private boolean updateFocus(int y) {
		double oldFocus = focus;
		// Focus is y as a fraction of the drawing height, clamped to [0,1]; the result tells the
		// caller whether a repaint is needed.
		focus = (double)y/(getHeight()-scrollerSize);
		
		if(focus > 1) {
			focus = 1;
		} else if(focus < 0) {
			focus = 0;
		}
		return focus != oldFocus;
	}
	
	public void setFishEyeMagnification(double fishEyeMagnification) {
		this.fishEyeMagnification = fishEyeMagnification;
		// No buffer invalidation is needed here, since the buffer is redrawn on every paint in
		// fish-eye mode and the corner value is drawn on every paint.
		this.repaint();
		firePropertyChange(PARAM_FISH_EYE_MAGNIFICATION, null, Double.valueOf(this.fishEyeMagnification));
	}
	
	public double getFishEyeMagnification() {
		return fishEyeMagnification;
	}
	
	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
		// The scroller extent depends on the row height, so it is recomputed before the buffer is
		// redrawn.
		setRowScrollerValues();

		offscreenValid = false;
		repaint();
		firePropertyChange(PARAM_ROW_HEIGHT, null, Integer.valueOf(this.rowHeight));
	}
	
	public int getRowHeight() {
		return rowHeight;
	}
	
	public void setShowToolTips(boolean showToolTips) {
        this.showToolTips = showToolTips;
        // Turning tool tips off also clears any tip that getElementAt set earlier.
        if(!this.showToolTips) setToolTipText(null);
        firePropertyChange(PARAM_SHOW_TOOLTIPS, null, Boolean.valueOf(showToolTips));
    }
    
    public boolean isShowToolTips() {
        return showToolTips;
    }
}
