package cgv.visualcomponents;

import cgv.datastructures.Edge;
import cgv.datastructures.Element;
import cgv.datastructures.GraphEvent;
import cgv.datastructures.Node;
import cgv.edgerouting.ControlPath;
import cgv.edgerouting.ForceDirectedEdgeBundling;
import cgv.edgerouting.Port;
import cgv.edgerouting.PortBasedRouting;
import cgv.labeling.PointFeature;
import cgv.labeling.PointFeatureLabeler;
import cgv.layout.Layout;
import cgv.layout.LayoutWorker;
import cgv.threading.SwingWorkerEx;
import cgv.threading.SwingWorkerScheduler;
import cgv.util.Animation;
import cgv.util.Constants;
import cgv.util.ExpandCollapseAnimation;
import cgv.util.GLUtil;
import cgv.util.GeomUtil;
import cgv.util.GrahamScanHull;
import cgv.util.ViewPortAnimation;
import cgv.util.ViewPortProvider;

import com.sun.opengl.util.BufferUtil;
import com.sun.opengl.util.FileUtil;
import com.sun.opengl.util.GLUT;
import com.sun.opengl.util.ImageUtil;
import com.sun.opengl.util.TileRenderer;
import com.sun.opengl.util.j2d.TextRenderer;
import com.sun.opengl.util.texture.Texture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLJPanel;
import javax.media.opengl.GLPbuffer;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Point2f;
import javax.vecmath.Vector2f;

/**
 * Provides a rich graph visualization and navigation environment.
 */
public class GraphViewPanel extends AbstractViewPanel implements GLEventListener, ViewPortProvider {

    /** Visualization parameter for setting whether to show nodes. */
    public static final VisualizationParameter PARAM_SHOW_NODES = new VisualizationParameter("ShowNodes", 
            boolean.class);
    
    /** Visualization parameter for setting whether to show edges. */
    public static final VisualizationParameter PARAM_SHOW_EDGES = new VisualizationParameter("ShowEdges", 
            boolean.class);
    
    /** Visualization parameter for setting whether to show edge arrows. */
    public static final VisualizationParameter PARAM_SHOW_ARROWS = new VisualizationParameter("ShowArrows", 
            boolean.class);

    /** Visualization parameter for setting the preferred node size. */
    public static final VisualizationParameter PARAM_PREFERRED_NODE_RADIUS = new VisualizationParameter("PreferredNodeRadius", 
            int.class, 1, 100);

    /** Visualization parameter for setting the preferred edge width. */
    public static final VisualizationParameter PARAM_PREFERRED_EDGE_WIDTH = new VisualizationParameter("PreferredEdgeWidth", 
            int.class, 1, 100);

    /** Visualization parameter for setting the preferred arrow size. */
    public static final VisualizationParameter PARAM_PREFERRED_ARROW_SIZE = new VisualizationParameter("PreferredArrowSize", 
            int.class, 1, 50);

    /** Visualization parameter for setting the edge routing mode. */
    public static final VisualizationParameter PARAM_EDGE_ROUTING_MODE = new VisualizationParameter("EdgeRoutingMode", 
            EdgeRoutingMode.class);

    /** Visualization parameter for setting the edge drawing mode. */
    public static final VisualizationParameter PARAM_EDGE_DRAWING_MODE = new VisualizationParameter("EdgeDrawingMode", 
            EdgeDrawingMode.class);

    /** Visualization parameter for setting whether to show the lens. */
    public static final VisualizationParameter PARAM_SHOW_LENS = new VisualizationParameter("ShowLens", 
            boolean.class);

    /** Visualization parameter for setting the lens mode. */
    public static final VisualizationParameter PARAM_LENS_MODE = new VisualizationParameter("LensMode", 
            LensMode.class);

    /** Visualization parameter for setting the lens radius. */
    public static final VisualizationParameter PARAM_LENS_RADIUS = new VisualizationParameter("LensRadius", 
            int.class, 1, 450);

    /** Visualization parameter for setting the name of the attribute to color nodes by. */
    public static final VisualizationParameter PARAM_NODE_COLOR_ATTRIBUTE = new VisualizationParameter("NodeColorAttribute", 
            String.class);

    /** Visualization parameter for setting the name of the attribute to size nodes by. */
    public static final VisualizationParameter PARAM_NODE_SIZE_ATTRIBUTE = new VisualizationParameter("NodeSizeAttribute", 
            String.class);

    /** Visualization parameter for setting the name of the attribute to color edges by. */
    public static final VisualizationParameter PARAM_EDGE_COLOR_ATTRIBUTE = new VisualizationParameter("EdgeColorAttribute", 
            String.class);

    /** Visualization parameter for setting the name of the attribute to size edges by. */
    public static final VisualizationParameter PARAM_EDGE_SIZE_ATTRIBUTE = new VisualizationParameter("EdgeSizeAttribute", 
            String.class);

    /** Visualization parameter for setting the label mode. */
    public static final VisualizationParameter PARAM_LABEL_MODE = new VisualizationParameter("LabelMode", 
            LabelMode.class);
    
    
    /** Switch between a heavy-weight and a light-weight GL canvas; currently not evaluated. */
    private static final boolean USE_HEAVYWEIGHT_GL = false;
    
    
    /**
     * Compared against node radius in pixels; display() converts both thresholds to world units.
     */
    private static final int LOD1_THRESHOLD = 10; /**< Nodes bigger than this (in pixels) use LOD 1. */
    private static final int LOD2_THRESHOLD = 40; /**< Nodes bigger than this (in pixels) use LOD 2. */
    private static final int PAN_WHEEL_RADIUS = 40; /**< Radius of the pan wheel. */
    private static final int EXPAND_COLLAPSE_DURATION = 2000; /**< Duration of expand/collapse animations. */
    private static final float RADAR_ANGLE = 90f; /**< Opening angle of the radar. */
    
    
    private boolean showPorts = true; /**< If in port mode should they be shown. */
    private boolean showWireFrame = false; /**< If true, rendering sets GL to wireframe mode. */
    private boolean showNodes = true; /**< True if all nodes should be rendered. */
    private boolean showEdges = true; /**< True if all edges should be rendered. */
    private boolean showArrows = true; /**< True if edge arrows should be drawn (if the Edge is directed). */
    private boolean showGrid = true; /**< If true, a background grid is shown. */
    private boolean showOverview = true; /**< If true, the overview is shown. */
    private boolean showLabels = true; /**< If true, the label of each node is shown. */
    private boolean showToolTips = false; /**< If true shows element tooltips at the current mouse location */
    private boolean showPanWheel = true; /**< If true, the pan wheel is shown. */
    private boolean showLayoutBorder = false; /**< If true, draw a border around the graph. */
    private boolean showRadar = true; /**< If true show a radar while auto-panning */
    private boolean showHull = true; /**< If true show a hull for the active element */
    private boolean showShadows = true; /**< If true, draw shadows underneath the nodes. */
    private boolean showBackground = true; /**< If true draw a background texture, if available. */
    private boolean showLens = false; /**< If true, the lens is shown at its location. */
    
    
    /**
     * Enumeration for the different types of node coloring.
     */
    public enum NodeColorMode {
        Fixed, /**< Fixed color. */
        EncodeNodeAttribute /**< Encoding of node attributes. */
    }
    
    private NodeColorMode nodeColorMode = NodeColorMode.EncodeNodeAttribute; /**< The current type of node coloring. */
    private String nodeColorAttribute = null; /**< Name of the attribute the nodes shall be colored by. */
    private Color fixedNodeColor = Color.ORANGE; /**< Color used for fixed node coloring. */
    
    
    /**
     * Enumeration for the different types of edge coloring.
     */
    public enum EdgeColorMode {
        Fixed, /**< Fixed color. */
        InterpolateNodeColors, /**< Interpolate the colors of source and target node. */
        EncodeEdgeAttribute /**< Encoding of edge attributes. */
    }
    
    private EdgeColorMode edgeColorMode = EdgeColorMode.InterpolateNodeColors; /**< The current type of edge coloring. */
    private String edgeColorAttribute = null; /**< Name of the attribute the edges may be colored by. */
    private Color fixedEdgeColor = Color.GRAY; /**< Color used for fixed edge coloring. */

    
    
    /**
     * Enumeration for the different types of node sizing.
     */
    public enum NodeSizeMode {
        Fixed, /**< All nodes have the preferred size. */
        EncodeNodeAttribute /**< Encoding of node attributes. */
    }
    
    private NodeSizeMode nodeSizeMode = NodeSizeMode.EncodeNodeAttribute; /**< Controls the way node size is set at rendering time. */
    private String nodeSizeAttribute = null; /**< Name of the attribute the nodes may be sized by. */
    private int preferredNodeRadius = 10; /**< Preferred node radius (in screen pixels). */
    private final int nodeRadiusMultiplier = 6; /**< Nodes are not bigger than preferredNodeRadius*nodeRadiusMultiplier. */
    private int minNodeDisplayRadius = preferredNodeRadius; /**< The display size of the smallest node. */
    private int maxNodeDisplayRadius = preferredNodeRadius*nodeRadiusMultiplier; /**< The display size of the biggest node. */
    
    /**
     * Enumeration for the different types of edge sizing.
     */
    public enum EdgeSizeMode {
        Fixed, /**< All edges have the same size. */
        EncodeEdgeAttribute /**< Encoding of edge attributes. */
    }
    
    private EdgeSizeMode edgeSizeMode = EdgeSizeMode.EncodeEdgeAttribute; /**< Controls the way edge size is set at rendering time. */
    private String edgeSizeAttribute = null; /**< Name of the attribute the edges may be sized by. */
    private int preferredEdgeWidth = 2; /**< Preferred edge width (in screen coordinates). */
    
    
    /**
     * Enumeration for the different types of edge routing.
     */
    public enum EdgeRoutingMode {
        Straight, /**< Straight lines. */
        Ported, /**< Ported lines. */
        Bundled /**< Bundled lines. */        
    }
    
    private EdgeRoutingMode edgeRoutingMode = EdgeRoutingMode.Straight; /**< The current edge drawing routine. */
    
    /**
     * Enumeration for the different types of edge drawing.
     */
    public enum EdgeDrawingMode {
        Proportional, /**< Draw edges proportional to their weights. */
        Plain /**< Draw all edges with the same width. */
    }
    
    private EdgeDrawingMode edgeDrawingMode = EdgeDrawingMode.Proportional; /**< The current edge drawing mode. */
    
    /**
     * Enumeration for the different types of lenses.
     */
    public enum LensMode {
        /**
         * A fish eye lens shows detail at the cost of distortion, it gives a magnified view of objects near the focal point. On the
         * outside of the lens, the view transitions smoothly back to normality, simulating a local zoom.
         */
        FishEye,
        
        /**
         * This lens isolates the local edges of the nodes inside the lens so that the user can see them more easily.
         */
        LocalEdge,
        
        
        /**
         * This lens pulls nearby neighbors towards it in order to see structures uncluttered.
         */
        BringNeighbors,
        
        
        /**
         * This lens combines BringNeighbor behavior with FishEye behavior.
         */
        Composite
    }

    
    private LensMode lensMode = LensMode.BringNeighbors; /**< The current lens mode. */
    private final Point2f lensPosition = new Point2f(); /**< The location of the lens in view coordinates. */
    private int lensRadius = 100; /**< The radius of the lens in view coordinates. */
    private float fishEyeMagnification = 4.0f; /**< Only used in FishEye lens mode. */
    
    
    /**
     * Enumeration for the different types of labeling.
     */
    public enum LabelMode {
        Hierarchical,
        Hierarchical_OverlapRemoval
    }

    private LabelMode labelMode = LabelMode.Hierarchical; /**< The current labeling mode. */
    
    
    private String labelFontFamily = "Arial"; /**< The font family to be used for text labels. */
    private int labelFontSize = 10; /**< The font size to be used for text labels. */
    private boolean showLabelOutline = true; /**< If true, label text color outline should be drawn. */
    
    /**
     * Defines the different types of behavior for zooming with the mouse wheel.
     */
    public enum WheelZoomBehavior {
        CenterOnMousePointer, /**< Centers the zoom operation on the mouse pointer. */
        CenterOnViewPort /**< Centers the zoom operation on the center of the view port. */
    }
    
    private WheelZoomBehavior wheelZoomBehavior = WheelZoomBehavior.CenterOnMousePointer; /**< The current behavior of the mouse wheel. */
    private boolean invertMouseWheel = false; /**< True if the mouse wheel should be inverted. */
    private int preferredArrowSize = 20;
    private int preferredPortRadius = 6;
    private boolean dropFilteredNodes = false; /**< If true filtered nodes are not visualized. */
    private boolean selectedEdgesOnly = true; /**< If true only view edges to selected nodes. */
    private boolean fadeEdges = false; /**< If true fade out edges leaving the view port. */
    private boolean clipEdges = false; /**< If true clip edges to the view port. */
    private boolean fadeNeighbors = false; /**< If true fade out all edges that do not belong to active node and neighbors - if any. Override all edge filtering. */
    
    private float curveBeta = 1.0f; // [0,1]
    
    private List<Node> nodeList = new ArrayList<Node>(); /**< Buffer for all nodes currently present in the viewing scope. */
    private List<Edge> edgeList = new ArrayList<Edge>(); /**< Buffer for all edges currently present in the viewing scope. */
    
    private GLCanvas g3dHardware; /**< GL canvas for hardware rendering (heavy weight component). Created but not added to the panel. */
    private GLJPanel g3dSoftware; /**< GL canvas for software rendering. (light weight component). Default gl canvas. */
    private GLAutoDrawable g3d; /**< Reference to the currently used GL canvas. */
    private GL gl; /**< Reference to the GL graphics interface. Must be set every time a GL callback is called. */
    private final GLU glu = new GLU(); /**< Reference to the GL utilities. */
    private final GLUT glut = new GLUT(); /**< Reference to the GL tool kit. */
    
    /**
     * Scratch and per-frame data used while drawing.
     */
    private static class DrawingContext {
        
        // Scratch data
        
        final Point2f p = new Point2f();
        /**
         * These scratch objects are shared by many methods. A caller must not expect p, q, rect or
         * v to keep its value across a call into another drawing helper.
         */
        final Point2f q = new Point2f();
        final Rectangle2D.Float rect = new Rectangle2D.Float();
        final Vector2f v = new Vector2f();
        
        
        // Generated Data
        
        float correctScale; /**< Correct objects that have constant screen size by this factor. */
        float lodLevel1; /**< Objects bigger than this (and not bigger than lodLevel2) use LOD 1. */
        float lodLevel2; /**< Objects bigger than this use LOD 2. */
        Rectangle2D.Float clipViewPort; /**< Slightly enlarged view-port used for culling. */
        public final HashSet<Node> nodesMustBeLabeled = new HashSet<Node>(); /**< Nodes that must be labeled regardless of the available space. */
        public final HashSet<Node> nodesInsideLens = new HashSet<Node>(); /**< Holds those nodes that lie inside the lens. */
        public final HashSet<Node> kZeroNodes = new HashSet<Node>(); /**< When edges shall only be displayed locally to neighbors, only those edges between k0nodes and their neighbors are drawn. */

        public Node activeNode; /**< Currently active node to be highlighted. */
        public Edge activeEdge; /**< Currently active edge - may be null. */
        
        
        public final float[] colorComponents = new float[4]; /**< Buffer for color values. */
        public final float[] color1 = new float[4]; /**< Buffer for an edge source's color. */
        public final float[] color2 = new float[4]; /**< Buffer for an edge target's color. */
        public final float[] float4v = new float[4]; /**< Temporary scratch space. */
        public float floatValue1 = 0.0f; /**< Temporary float value #1. */
        public float floatValue2 = 0.0f; /**< Temporary float value #2. */
        

        // OpenGL display list IDs
        
        int portListID = -1;
        int panWheelListID = -1;
        int outlinedArrowGlyphID = -1;
        int filledArrowGlyphID = -1;
        int outlinedTriangleGlyphID = -1;
        int filledTriangleGlyphID = -1;
        int triangleGlyphID = -1;

        
        // Constants
        
        static final float zeroAmbience[] = { 0.0f, 0.0f, 0.0f, 0.0f };
        static final float mediumBrightAmbience[] = { 0.4f, 0.4f, 0.4f, 0.4f };
        
        static final float edgeOutlineColor[] = { 0.55f, 0.55f, 0.55f, 1.0f };
        static final float activeNavigationEdgeColor[] = { 0.4f, 0.0f, 0.4f, 1.0f };
        static final Vector2f xAxis2D = new Vector2f(1.0f, 0.0f);
        
    }
    
    private final DrawingContext dC = new DrawingContext();
    
    private Texture backgroundTexture = null; /**< The graph's background texture. */
    
    private final Rectangle2D.Float viewPort = new Rectangle2D.Float(0,0,1,1); /**< Current view port volume (x-y in world coordinates). */
    private int viewWidth = 1; /**< Current width in screen pixels for GL viewport (always >0). */
    private int viewHeight = 1; /**< Current height in screen pixels for GL viewport (always >0). */
    private ViewPortAnimation vpa = null; /**< The most recent view port animation. */
    /**
     * overview.width and overview.height hold the right and bottom edges as fractions of the view,
     * not extents; the extent is width - x. All overview drawing, hit testing and conversion code
     * relies on this.
     */
    private final Rectangle2D.Float overview = new Rectangle2D.Float(); /**< Position and size of the overview (both in relation to viewWidth/viewHeight). */

    private final PortBasedRouting portBasedRouting = new PortBasedRouting(); /**< A convenience class for this mode. */
    private final ForceDirectedEdgeBundling edgeBundling = new ForceDirectedEdgeBundling(); /**< A convenience class for this mode. */

    
    // Font stuff
    
    private static Font plainTextFont = new Font("Arial", Font.PLAIN, 10); /**< Used for drag operation messages. */
    private Font labelFont = new Font(getLabelFontFamily(), Font.PLAIN, labelFontSize); /**< Only used for labeling. */

    private boolean textRenderersValid = false; /**< If false all text renderers must be recreated.*/
    private TextRenderer plainTextRenderer = null; 
    private TextRenderer plainLabelRenderer = null;
    private TextRenderer largeLabelRenderer = null;
    
    
    /**
     * Labeler used for overlap removal.
     */
    private final PointFeatureLabeler labeler = new PointFeatureLabeler();
    private final Vector<Vector<PointFeature>> labels = new Vector<Vector<PointFeature>>();
    private final Vector<PointFeature> clusterLabels = new Vector<PointFeature>();
    private final Vector<PointFeature> nodeLabels = new Vector<PointFeature>();
    
    private final Point2f mousePoint = new Point2f(); /**< Location WITHIN view in view coordinates (not world!). */
    private final Vector2f dragOffset = new Vector2f(); /**< The difference between the mouse location and the center in view coordinates. */

    private enum InteractionComponent {
        Overview, /**< Interaction with the overview component. */
        PanWheel, /**< Interaction with the pan wheel component. */
        None /**< Interaction with the background. */
    }
    
    private InteractionComponent interactionComponent = InteractionComponent.None; /**< Component currently under the mouse. */
    
    private enum DragMode {
        DefineNewViewport, /**< Define a new viewport for zooming. */
        Select, /**< Select nodes. */
        Deselect, /**< Deselect nodes. */
        MoveViewport, /**< Move the viewport. */
        MoveNode, /**< Move a node or cluster. */
        MoveNodeParent, /**< Move a node using the parent transformation. */
        AutoPan, /**< Automatically pan the viewport. */
        Lens, /**< The lens is being moved. */
        ResizeOverviewHorizontally, /**< Resize overview horizontally. */
        ResizeOverviewVertically, /**< Resize overview vertically. */
        MoveOverview, /**< Move overview rect independent of viewport within overview. */
        None, /**< No drag operation started. */
        OpenMultipleNodes, /**< Open multiple nodes at their given location. */
        CloseMultipleNodes, /**< Closes multiple nodes at their given location. */
    }
        
    private DragMode dragMode = DragMode.None; /**< Current drag mode. */
    /**
     * An x of -1 means no elastic rectangle; render() draws it only when x is not -1.
     */
    private final Rectangle2D.Float elasticRect = new Rectangle2D.Float(-1,0,0,0); /**< Current elastic rect used within drag mode. */

    private Node draggedNode = null; /**< Reference to dragged node. Only valid while dragging. */
    
    private final Point2f panWheelLocation = new Point2f(); /**< Hold the screen coords of the center. */
    private final Vector2f panDirection = new Vector2f(); /**< Result of the last interaction with the pan wheel. */
    
    private final HashSet<Edge> navigationEdges = new HashSet<Edge>(); /**< Currently to be treated as active edges. */
    private Edge activeNavigationEdge = null; /**< Navigation edge that is active by moving the mouse. */
    private Node previousEdgeNavigationNode = null; /**< To support quick double clicks on navigation edge. */
    private int navigationEdgeClickCount = 0; /**< Holds the number of successive clicks on the same edge - for fast navigation. */
    
    private boolean performPicking = false; /**< If true only picking is performed, else only rendering. */
    private static final int PICKING_BUFFER_SIZE = 512;
    private final IntBuffer pickingBuffer = BufferUtil.newIntBuffer(PICKING_BUFFER_SIZE);
    private final int[] pickingViewport = new int[4];
    private Node pickedNode = null; /**< Set after picking has been performed. May be null. */
    private Edge pickedEdge = null; /**< Set after picking has been performed. May be null. */
    private Port pickedPort = null; /**< Set after picking has been performed. May be null. */
    
    private GraphViewSettingsPanel settingsPanel; /**< Contains the GUI for this view. */
    private JToolBar toolBar; /**< Toolbar for this view. */

    
    // Tile rendering for poster generation
    
    private final TileRenderer tileRenderer = new TileRenderer(); /**< Facility for tiled poster rendering. */
    private boolean isRenderingPoster = false; /**< If true currently image rendering is in progress. */

    /** Called by animations whenever the data used should be refreshed. */
    private final Runnable updateInternalDataRunnable = new Runnable() {

        
        @Override
        public void run() {
            updateInternalData();
        }
        
    };
    
    /** Force complete repaint. */
    private final Runnable repaintRunnable = new Runnable() {
        
        
        @Override
        public void run() {
            repaint();
        }
    };
    
    /**
     * Timer to perform automatic panning.
     */
    private final Timer panTimer = new Timer(0, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each timer tick shifts the view port by panDirection in world units.
            viewPort.x += panDirection.x;
            viewPort.y += panDirection.y;
            repaint();
        }
        
    });
    
    /**
     * Create graph view panel and sub components.
     */
    public GraphViewPanel() {
        super();
        initializePanel();
    }

    /**
     * Overwrite to setup this panel.
     */
    @Override
    protected void initializePanel() {
        // The labeler receives both lists in this fixed order.
        labels.add(clusterLabels);
        labels.add(nodeLabels);
        
        viewPort.setFrame(0,0,1000,1000);
        // Fits the 1000×1000 start view port to the initial 1×1 view. reshape refits it once the
        // real size is known.
        GeomUtil.makeRectangleFitToView(viewWidth, viewHeight, viewPort, false, true);
        overview.setFrame(0,0,0.2f,0.2f);
        
        // Main view rendering definitions
        
        GLCapabilities capabilities = new GLCapabilities();
        capabilities.setHardwareAccelerated(true);
        capabilities.setDoubleBuffered(true);
        capabilities.setSampleBuffers(true);
        capabilities.setNumSamples(4);
        // A single stencil bit holds the lens mask.
        capabilities.setStencilBits(1);
        
        setLayout(new BorderLayout());
        g3dHardware = new GLCanvas(capabilities, null, GLUtil.getSharedContext(), null);
        g3dHardware.addGLEventListener(this);
        g3dHardware.addKeyListener(this);
        g3dHardware.addMouseListener(this);
        g3dHardware.addMouseMotionListener(this);
        g3dHardware.addMouseWheelListener(this);
        g3dHardware.setAutoSwapBufferMode(false);
        g3dSoftware = new GLJPanel(capabilities, null, GLUtil.getSharedContext());
        g3dSoftware.setDoubleBuffered(false);
        g3dSoftware.addGLEventListener(this);
        g3dSoftware.addMouseListener(this);
        g3dSoftware.addMouseMotionListener(this);
        g3dSoftware.addMouseWheelListener(this);
        add(g3dSoftware,BorderLayout.CENTER);
        // g3d is the software panel, a JComponent, so tooltips can be set on it.
        g3d = g3dSoftware;
        
        updateInternalData();
    }
    
    @Override
    protected void onClusteredGraphSet() {
        cancelAnimations();
        
        // The current color attribute is kept if the new graph has it. Otherwise "COLOR" is tried,
        // then "MRV", then the first attribute. With no node attributes it stays unchanged.
        if (!getClusteredGraph().getNodeAttributes().contains(getNodeColorAttribute())) {
            if (getClusteredGraph().getNodeAttributes().contains(Node.N_COLOR)) {
                setNodeColorAttribute(Node.N_COLOR);
            } else if (getClusteredGraph().getNodeAttributes().contains(Node.N_MRV)) {
                setNodeColorAttribute(Node.N_MRV);
            } else if (getClusteredGraph().getNodeAttributes().size() > 0) {
                setNodeColorAttribute(getClusteredGraph().getNodeAttributes().get(0));
            }
        }
        
        if (!getClusteredGraph().getNodeAttributes().contains(getNodeSizeAttribute())) {
            // "SIZE" is chosen even when the graph has no such attribute.
            setNodeSizeAttribute(Node.N_SIZE);
        }
        
        if (!getClusteredGraph().getEdgeAttributes().contains(getEdgeColorAttribute())) {
        }

        focusViewOnNodes(Arrays.asList(getClusteredGraph().getRoot()));
        overview.setFrame(0,0,0.2f,0.2f);
        // Node and edge lists are refreshed before layout workers are queued for nodes without a
        // layout.
        updateInternalData();
        runLayoutComputation();
        navigationEdges.clear();
        repaint();
    }
    
    @Override
    protected AbstractViewSettingsPanel getSettingsPanel() {
        if (settingsPanel == null) {
            settingsPanel = new GraphViewSettingsPanel(this);
        }
        return settingsPanel;
    }
    
    @Override
    protected JToolBar getToolBar() {
        if (toolBar == null) {
            toolBar = new GraphViewToolBar(this);
        }
        return toolBar;
    }
    
    /**
     * Return the element at the current mouse location and make it the active element.
     */
    @Override
    protected Element getElementAt(Point p) {
        // Picking runs through the normal paint path: display() checks performPicking and calls
        // pick() instead of render(). paintImmediately is synchronous, so the flag is reset only
        // after pickedNode, pickedPort and pickedEdge are set.
        performPicking = true;
        // The area is given in the panel's own coordinates, wherever the panel sits in its parent.
        paintImmediately(0, 0, getWidth(), getHeight());
        performPicking = false;
        
        Element actElement = null;
        if (pickedNode != null) {
            // Side effect: whatever is under the pointer becomes the active element. With nothing
            // hit, null is passed.
            getClusteredGraph().setActiveElement(this, pickedNode);
            actElement = pickedNode;
        } else {
            getClusteredGraph().setActiveElement(this, pickedEdge);
            actElement = pickedEdge;
        }
        
        // Tooltips need a Swing component; the heavyweight canvas is not one.
        if (isShowToolTips() && g3d instanceof JComponent) {
            ((JComponent)g3d).setToolTipText(actElement != null ? actElement.getShortInfo() : null);
        }
        
        return actElement;
    }

    @Override
    protected void focusViewOnNodes(Collection<Node> nodes) {
        animateToViewPort(GeomUtil.computeViewPortForNodes(viewWidth, viewHeight, nodes));
    }
    
    @Override
    protected DefaultViewNodeContext createViewNodeContext() {
        return new DefaultViewNodeContext();
    }
    
    /**
     * Access to the view context object of the given node.
     */
    public DefaultViewNodeContext getViewNodeContext(Node n) {
        return n.getViewNodeContext(this);
    }

    /**
     * React to graph events.
     */
    @Override
    public void beforeGraphEvent(GraphEvent e) {
        if (e.isNodeClosedEvent() || e.isNodeOpenedEvent()) {
            // If an animation is running, we might changed the view on it, so cancel it.
            cancelAnimations();
        }
    }
    
    /**
     * React to graph events.
     */
    @Override
    public void afterGraphEvent(GraphEvent e) {
        if (e.isNodeOpenedEvent() || e.isNodeClosedEvent()) {
            if (e.isNodeOpenedEvent()) {
                // Only opening needs new layouts; closing only animates.
                runLayoutComputation();
            }
            runExpandCollapseAnimation(e);
        } else if (e.isElementLockedEvent()) {
            previousEdgeNavigationNode = null;
            focusViewOnNodes(e.getNodes());
            Node activeNode = getClusteredGraph().getActiveNode();
            if (activeNode != null)
                for (Node neighbor : getViewNodeContext(activeNode).antichainConnectedNodes) {
                    Edge edge = activeNode.getEdgeTo(neighbor);
                    navigationEdges.add(edge);
                }
            repaint();
        } else if (e.isElementUnlockedEvent()) {
            navigationEdges.clear();
            repaint();
        } else if (e.isNodeFocusedEvent()) {
            focusViewOnNodes(e.getNodes());
            repaint();
        } else if (e.isElementActivatedEvent()) {
            repaint();
        } else if (e.isFilterChangedEvent()) {
            repaint();
        } else if (e.isNodeSelectedEvent() || e.isNodeDeselectedEvent()) {
            repaint();
        }
    }
    
    /**
     * Update node/edge context lists, routing data and navigation edges.
     */
    private void updateInternalData() {
        // Held so display() never sees the lists half replaced.
        synchronized(SynchroLock) {
            nodeList = getClusteredGraph().getAntichainNodes();
            edgeList = getClusteredGraph().getAntichainEdges();

            determineConnectivityAndWeightsForAntichain(nodeList);
            
            // In port mode, the routes must be updated to allow for appropriate pathfinding.
            
            if (getEdgeRoutingMode() == EdgeRoutingMode.Ported) {
                portBasedRouting.update(edgeList);
            }

            if (getEdgeRoutingMode() == EdgeRoutingMode.Bundled) {
                edgeBundling.update(edgeList, getClusteredGraph());
            }

            // Navigation edges
            
            navigationEdges.clear();
            // Check if there is an active and locked node. If so update the set of available navigation edges.
            Node activeNode = getClusteredGraph().getActiveNode();
            // Navigation edges exist only while the active element is locked and is itself drawn.
            if (activeNode != null)
                if (getClusteredGraph().isActiveElementLocked())
                    if (nodeList.contains(activeNode)) 
                        for (Node neighbor : getViewNodeContext(activeNode).antichainConnectedNodes) {
                            Edge edge = activeNode.getEdgeTo(neighbor);
                            navigationEdges.add(edge);
                        }
            }
        
    }
    
    /**
     * Paints the panel and its icons; terminates the application on rendering exceptions.
     */
    @Override
    public void paint(Graphics g) {
        // Exceptions in the graphics card driver must not leave CGV running in a broken state
        try {
            super.paint(g);
        } catch (Exception ex) {
            Logger.getLogger("cgv").log(Level.SEVERE, "CGV will exit due to serious exception: " + ex.getMessage(), ex);
            // Any exception during painting ends the process with status 255.
            System.exit(255);
        }
        paintIcons(g);
    }
    
    /**
     * Some keyboard options/control functions.
     */
    @Override
    public void keyTyped(KeyEvent e) {
        super.keyTyped(e);
        
        switch(e.getKeyChar()) {
        
            // 'H' and '+' raise curveBeta in steps of 0.1 and '-' lowers it, always clamped to
            // [0,1].
            case 'H':
            case '+':
                curveBeta +=0.1f;
                if (curveBeta > 1.0f) curveBeta = 1.0f;
                repaint();
                break;
            
            case '-':
                curveBeta -=0.1f;
                if (curveBeta < 0.0f) curveBeta = 0.0f;
                repaint();
                break;
                
            case 'a':
                createAndInvokeParameterCommand(PARAM_PREFERRED_ARROW_SIZE, getPreferredArrowSize()-1);
                break;
                
            case 'A':
                createAndInvokeParameterCommand(PARAM_PREFERRED_ARROW_SIZE, getPreferredArrowSize()+1);
                break;
                
            case 'w':
                showWireFrame = !showWireFrame;
                repaint();
                break;
                
            case 'g':
                setShowGrid(!isShowGrid());
                repaint();
                break;
                
            case 's':
                setShowShadows(!isShowShadows());
                repaint();
                break;
                
            case 'b':
                setShowLayoutBorder(!isShowLayoutBorder());
                repaint();
                break;
                
            case 'h':
                setShowHull(!isShowHull());
                repaint();
                break;
                
            case 't':
                setShowLabels(!isShowLabels());
                repaint();
                break;

            case 'n':
                createAndInvokeParameterCommand(PARAM_SHOW_NODES, !isShowNodes());
                repaint();
                break;

            case 'e':
                createAndInvokeParameterCommand(PARAM_SHOW_EDGES, !isShowEdges());
                repaint();
                break;
                
            case 'l':
                setShowLens(!isShowLens());
                
                break;
                
            case 'E':
                // Cycles to the next mode and wraps after the last one.
                int edgeModeIndex = getEdgeRoutingMode().ordinal();
                edgeModeIndex++;
                if (edgeModeIndex >= EdgeRoutingMode.values().length) {
                    edgeModeIndex = 0;
                }
                createAndInvokeParameterCommand(PARAM_EDGE_ROUTING_MODE, EdgeRoutingMode.values()[edgeModeIndex]);
                break;
                
            case 'L':
                int lensModeIndex = getLensMode().ordinal();
                lensModeIndex++;
                if (lensModeIndex >= LensMode.values().length) {
                    lensModeIndex = 0;
                }
                createAndInvokeParameterCommand(PARAM_LENS_MODE, LensMode.values()[lensModeIndex]);
                break;
                
            case 'T':
                int labelModeIndex = getLabelMode().ordinal();
                labelModeIndex++;
                if (labelModeIndex >= LabelMode.values().length) {
                    labelModeIndex = 0;
                }
                createAndInvokeParameterCommand(PARAM_LABEL_MODE, LabelMode.values()[labelModeIndex]);
                break;
                
            case 'o':
                setShowOverview(!isShowOverview());
                repaint();
                break;
                
            case 'x':
                // Renders 3000×4000 pixels in 1024-pixel tiles.
                renderPoster(3000, 4000, true, 1024, 1024, new File("poster.png"));
                break;
                
            case 'r':
                focusViewOnNodes(Arrays.asList(getClusteredGraph().getRoot()));
                break;
        } 
    }
    
    /**
     * ESC aborts an elastic rectangle operation.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        int key = e.getKeyCode();
        switch( key ) {
            case KeyEvent.VK_ESCAPE:
                if (dragMode == DragMode.DefineNewViewport ||
                    dragMode == DragMode.Select ||
                    dragMode == DragMode.Deselect ||
                    dragMode == DragMode.OpenMultipleNodes ||
                    dragMode == DragMode.CloseMultipleNodes) {
                    dragMode = DragMode.None;
                    // Hides the rectangle via the x = -1 marker.
                    elasticRect.x = -1;
                    repaint();
                }
                break;
        }
    }
    
    /**
     * Left click: on a node it focuses the node, with shift it selects the node, with ctrl it toggles the lock of the
     * active node. On an active navigation edge it navigates along the edge, on another edge it focuses both end nodes.
     * In the overview a left click recenters the view port.
     * Right click: on a node it focuses the parent, with shift it deselects the node. On an active navigation edge it
     * alternately focuses both end nodes or the active node.
     */
    @Override
    public void mouseSingleClicked(MouseEvent e) {
        Element el = getElementAt(e.getPoint());
        Node clickedNode = el != null && el instanceof Node ? (Node) el : null;

        Edge clickedEdge = el != null && el instanceof Edge ? (Edge) el : null;
        
        if (SwingUtilities.isLeftMouseButton(e)) {
            if (interactionComponent == InteractionComponent.Overview) {
                // Clicking in the overview recenters the view.
                Point2f p = new Point2f(e.getX(), e.getY());
                // The overview position is mapped to world units, and the view port is recentered
                // there with its size kept.
                overviewToWorld(p);
                Rectangle2D.Float newViewPort = new Rectangle2D.Float();
                newViewPort.setFrame(p.x - viewPort.width / 2.0f, p.y - viewPort.height / 2.0f, viewPort.width, viewPort.height);
                animateToViewPort(newViewPort);
            } else if (interactionComponent == InteractionComponent.None) {
                if (clickedNode != null) {
                    if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                        // Holding allows setting selections.
                        getClusteredGraph().createSelectCommand(this, clickedNode);
                    } else if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                        // Toggle the lock of the active node.
                        if (clickedNode == getClusteredGraph().getActiveElement()) {
                            getClusteredGraph().lockUnlockActiveElement(this, !getClusteredGraph().isActiveElementLocked());
                        }
                    } else {
                        getClusteredGraph().focusNode(this, clickedNode);
                    }
                    
                } else if (activeNavigationEdge != null) {
                    // Edge Navigation - always navigate along the active edge.
                    Node navNode = activeNavigationEdge.getOpposite(getClusteredGraph().getActiveNode()); 
                    // Unlocking comes first so the new active element can be set and then locked.
                    getClusteredGraph().unlockActiveElement(this);
                    getClusteredGraph().setActiveElement(this, navNode);
                    getClusteredGraph().lockActiveElement(this);
                } else if (clickedEdge != null) {
                    // Clicking on an edge shall focus on it.
                    ArrayList<Node> edgeNodes = new ArrayList<Node>();
                    edgeNodes.add(clickedEdge.getSource());
                    edgeNodes.add(clickedEdge.getTarget());
                    getClusteredGraph().focusNodes(this, edgeNodes);
                    
                }
            }
        } else if (SwingUtilities.isRightMouseButton(e)) {
            if (clickedNode != null) {
                if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                    // Holding allows removing selections.
                    getClusteredGraph().createDeselectCommand(this, clickedNode);
                } else {
                    // Right-click on a node focuses its parent
                    getClusteredGraph().focusNode(this, clickedNode.getParent());
                }
            } else if (activeNavigationEdge != null) {
                // Quick Link Navigation
                Node navNode = activeNavigationEdge.getOpposite(getClusteredGraph().getActiveNode());
                // Successive right clicks on the same navigation target alternate. Even counts
                // focus both the active node and the target, odd counts focus only the active
                // node. The first click counts as 0.
                if (previousEdgeNavigationNode == navNode) {
                    navigationEdgeClickCount++;
                } else {
                    navigationEdgeClickCount = 0;
                    previousEdgeNavigationNode = navNode; 
                }
                if (navigationEdgeClickCount % 2 == 0) {
                    ArrayList<Node> nodes = new ArrayList<Node>();
                    nodes.add((Node) getClusteredGraph().getActiveElement());
                    nodes.add(navNode);
                    getClusteredGraph().focusNodes(this, nodes);
                } else {
                    getClusteredGraph().focusNode(this, (Node) getClusteredGraph().getActiveElement());
                }
            }
        }
    }

    /**
     * Double clicking a node expands or collapses it with the left mouse button, or its parent with the right
     * mouse button.
     */
    @Override
    public void mouseDoubleClicked(MouseEvent e) {
        Element el = getElementAt(e.getPoint());
        Node clickedNode = el != null && el instanceof Node ? (Node) el : null;

        if (clickedNode != null) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                getClusteredGraph().createExpandCollapseCommand(this, clickedNode);
            } else if (SwingUtilities.isRightMouseButton(e)) {
                // A right double click expands or collapses the parent.
                getClusteredGraph().createExpandCollapseCommand(this, clickedNode.getParent());
            }
        }
    }

    /**
     * Starts drag operations. Left button: moves the lens if it is under the mouse; with shift moves a node or
     * starts a selection rectangle; with ctrl starts an expand rectangle; otherwise starts a zoom rectangle.
     * Right button: with ctrl starts a collapse rectangle; with shift moves the parent of a node or starts a
     * deselection rectangle; otherwise moves the view port. Middle button toggles the lens.
     * On the pan wheel auto panning is started, on the overview it can be resized or moved (with shift).
     */
    @Override
    public void mousePressed(MouseEvent e) {
        cancelAnimations();
        
        if (interactionComponent == InteractionComponent.None) {
            if (dragMode == DragMode.None) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // Check if we point with the mouse over the lens.
                    if (isShowLens() && isPointInsideLens(mousePoint)) { 
                        // Over a visible lens, dragging moves the lens; this takes precedence over
                        // the modifier keys.
                        dragMode = DragMode.Lens;
                        dragOffset.set((mousePoint.x - lensPosition.x), (mousePoint.y - lensPosition.y));
                    } else if (!isShowLens() && ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0)) {
                        // Allow moving a node when pressing the shift key.
                        Element el = getElementAt(e.getPoint());
                        draggedNode = el != null && el instanceof Node ? (Node) el : null;
                        if (draggedNode != null) {
                            dragMode = DragMode.MoveNode;
                            Point2f p = new Point2f(draggedNode.actualLocation.x, draggedNode.actualLocation.y);
                            worldToView(p); 
                            // The pixel offset between pointer and node center keeps the node from
                            // jumping to the pointer.
                            dragOffset.set((e.getX() - p.x), (e.getY() - p.y));
                        } else {
                            dragMode = DragMode.Select;
                            elasticRect.x = e.getX();
                            elasticRect.y = e.getY();
                            elasticRect.width = 0;
                            elasticRect.height = 0;
                        }
                    } else {
                        if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                            dragMode = DragMode.OpenMultipleNodes;
                        } else {
                            dragMode = DragMode.DefineNewViewport;
                        }
                        elasticRect.x = e.getX();
                        elasticRect.y = e.getY();
                        elasticRect.width = 0;
                        elasticRect.height = 0;
                    }
                } else if (SwingUtilities.isRightMouseButton(e)) {
                    if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                        dragMode = DragMode.CloseMultipleNodes;
                        elasticRect.x = e.getX();
                        elasticRect.y = e.getY();
                        elasticRect.width = 0;
                        elasticRect.height = 0;
                    } else if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                        // Allow moving the parent of a node when pressing the shift key.
                        dragMode = DragMode.MoveNode;
                        
                        Element el = getElementAt(e.getPoint());
                        draggedNode = el != null && el instanceof Node ? (Node) el : null;
                        
                        if (draggedNode != null) {
                            // Shift+right drags the parent. If the node has no parent, draggedNode
                            // becomes null and dragging does nothing until release.
                            draggedNode = draggedNode.getParent();
                            if (draggedNode != null) {
                                Point2f p = new Point2f();
                                p.set(draggedNode.getAbsoluteLocation());
                                worldToView(p); 
                                dragOffset.set((e.getX() - p.x), (e.getY() - p.y));
                            }
                        } else {
                            dragMode = DragMode.Deselect;
                            elasticRect.x = e.getX();
                            elasticRect.y = e.getY();
                            elasticRect.width = 0;
                            elasticRect.height = 0;
                        }
                    } else {
                    // Move the view port to a new location.
                    dragMode = DragMode.MoveViewport;
                    }
                } else if (SwingUtilities.isMiddleMouseButton(e)) {
                    setShowLens(!isShowLens());
                }
            }
        } else if (interactionComponent == InteractionComponent.PanWheel) {
            if (dragMode == DragMode.None) {
                determinePanDirection(e);
                // The timer keeps panning by panDirection while the button is held.
                panTimer.start();
                dragMode = DragMode.AutoPan;
            }
        }  else if (interactionComponent == InteractionComponent.Overview) {
            float w = overview.width * viewWidth;
            float h = overview.height * viewHeight;
            // The 2-pixel strip at the overview's right edge resizes it horizontally, the one at
            // the bottom vertically. w and h are those edges in pixels.
            if (mousePoint.x >= (w - 2) && mousePoint.x <= w) {
                dragMode = DragMode.ResizeOverviewHorizontally;
            } else if (mousePoint.y >= (h - 2) && mousePoint.y <= h) {
                dragMode = DragMode.ResizeOverviewVertically;
            } else if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                dragMode = DragMode.MoveOverview;
                dragOffset.set(mousePoint.x - overview.x * viewWidth, mousePoint.y - overview.y * viewHeight);
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }
        }
    }

    
    @Override
    public void mouseReleased(MouseEvent e) {
        if (interactionComponent == InteractionComponent.None) {
            if (dragMode == DragMode.MoveNode ||
                dragMode == DragMode.MoveViewport ||
                dragMode == DragMode.Lens) {
                dragMode = DragMode.None;
            } else if (dragMode == DragMode.DefineNewViewport ||
                       dragMode == DragMode.OpenMultipleNodes ||
                       dragMode == DragMode.CloseMultipleNodes ||
                       dragMode == DragMode.Select ||
                       dragMode == DragMode.Deselect) {
                // A rectangle with zero width or height, such as a click without a drag, triggers
                // no action.
                if (elasticRect.width != 0 && elasticRect.height != 0) {
                    // A rectangle dragged up or left has a negative size and is normalized. Start
                    // (100,100) and end (40,60) give x 40 and width 60.
                    if (elasticRect.width < 0) {
                        elasticRect.x = elasticRect.x + elasticRect.width;
                        elasticRect.width = -elasticRect.width;
                    }
                    
                    if (elasticRect.height < 0) {
                        elasticRect.y = elasticRect.y + elasticRect.height;
                        elasticRect.height = -elasticRect.height;
                    }
                    
                    final Rectangle2D.Float worldRect = new Rectangle2D.Float();
                    worldRect.setFrame(elasticRect);
                    viewToWorld(worldRect);
                    if (dragMode != DragMode.OpenMultipleNodes &&
                        dragMode != DragMode.CloseMultipleNodes && 
                        dragMode != DragMode.Select &&
                        dragMode != DragMode.Deselect) {
                        // Of the rectangle modes, only DefineNewViewport reaches this point.
                        if (dragMode == DragMode.DefineNewViewport) {
                            GeomUtil.makeRectangleFitToView(viewWidth, viewHeight, worldRect, false, true);
                            animateToViewPort(worldRect);
                        }
                    } else {
                        ArrayList<Node> candidates = new ArrayList<Node>();
                        synchronized(SynchroLock) {
                            for (Node n : nodeList) {
                                if (dropFilteredNodes && getClusteredGraph().isNodeFiltered(n)) {
                                    continue;
                                }
                                // Uses the layout location, not the displaced drawn position.
                                if (worldRect.contains(n.getAbsoluteLocation().x,n.getAbsoluteLocation().y)) {
                                    candidates.add(n);
                                }
                            }
                            if (dragMode == DragMode.OpenMultipleNodes) {
                                getClusteredGraph().createFullExpandCommand(this, candidates);
                            } else if (dragMode == DragMode.CloseMultipleNodes) {
                                getClusteredGraph().createFullCollapseCommand(this, candidates);
                            } else if (dragMode == DragMode.Select) {
                                getClusteredGraph().createSelectCommand(this,candidates);
                            } else if (dragMode == DragMode.Deselect) {
                                getClusteredGraph().createDeselectCommand(this,candidates);
                            }
                        }
                    }
                }
                elasticRect.x = -1;
                dragMode = DragMode.None;
                repaint();
            }
        } else if (interactionComponent == InteractionComponent.PanWheel) {
            panTimer.stop();
            if (dragMode == DragMode.AutoPan) {
                dragMode = DragMode.None;
            }
            repaint();
        } else if (interactionComponent == InteractionComponent.Overview) {
            if (dragMode == DragMode.ResizeOverviewHorizontally ||
                dragMode == DragMode.ResizeOverviewVertically ||
                dragMode == DragMode.MoveOverview) {
                dragMode = DragMode.None;
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }

        // Check if the mouse has been released over a component.
        if (isShowPanWheel() && mousePoint.distance(panWheelLocation) < PAN_WHEEL_RADIUS) {
            // Mouse moves are not reported while dragging, so the component under the pointer is
            // determined again on release.
            interactionComponent = InteractionComponent.PanWheel; 
            repaint();
        } else if (isShowOverview() && e.getX() >= overview.x * viewWidth && e.getY() >= overview.y * viewHeight &&
            e.getX() <= overview.width * viewWidth && e.getY() <= overview.height * viewHeight) {
            interactionComponent = InteractionComponent.Overview;
        } else {
            boolean doRepaint = interactionComponent == InteractionComponent.PanWheel;
            interactionComponent = InteractionComponent.None; 
            if (doRepaint) {
                repaint();
            }
        }
    }

    /**
     * Continues the drag operation started in mousePressed: moves the view port, a node or the lens, resizes the
     * elastic rectangle, changes the auto panning direction, or resizes and moves the overview. Dragging
     * elsewhere in the overview recenters the view port.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (interactionComponent == InteractionComponent.None) {
            if (dragMode == DragMode.MoveNode) {
                // Move the selected node to a new location.
                if (draggedNode != null) {
                    Point2f p = new Point2f(e.getX() - dragOffset.x, e.getY() - dragOffset.y);
                    viewToWorld(p);
                    draggedNode.setAbsoluteLocation(p);
                    edgeBundling.setValid(false);
                    repaint();
                }
            } else if (dragMode == DragMode.MoveViewport) {
                float dx = e.getX() - mousePoint.x;
                float dy = e.getY() - mousePoint.y;
                // The pixel delta is scaled to world units. y is added because screen y points
                // down.
                viewPort.x -= dx * (viewPort.width / viewWidth);
                viewPort.y += dy * (viewPort.height / viewHeight);
                // Incremental: the next drag event measures from here.
                mousePoint.set(e.getX(), e.getY());
                repaint();
            } else if (dragMode == DragMode.DefineNewViewport ||
                       dragMode == DragMode.OpenMultipleNodes ||
                       dragMode == DragMode.CloseMultipleNodes ||
                       dragMode == DragMode.Select ||
                       dragMode == DragMode.Deselect) {
                // Change the size of the elastic rectangle.
                elasticRect.width = e.getX() - elasticRect.x;
                elasticRect.height = e.getY() - elasticRect.y;
                repaint();
            } else if (dragMode == DragMode.Lens) {
                // The lens center follows the pointer directly. Picking refreshes the active
                // element under it.
                lensPosition.set(e.getX(), e.getY());
                getElementAt(e.getPoint());
                repaint();
            }
        } else if (interactionComponent == InteractionComponent.PanWheel) {
            // If we are in AutoPan mode, already pressed and dragging, change direction.
            if (dragMode == DragMode.AutoPan) {
                determinePanDirection(e);
            }
        } else if (interactionComponent == InteractionComponent.Overview) {
            if (dragMode == DragMode.ResizeOverviewHorizontally) {
                overview.width = (float) e.getX() / viewWidth;
                // Keeps the overview at least 10 pixels wide and never wider than the view.
                if ((overview.width - overview.x) * viewWidth < 10) {
                    overview.width = overview.x + 10.0f / viewWidth;
                } else if (overview.width > 1.0f) {
                    overview.width = 1.0f;
                }
            } else if (dragMode == DragMode.ResizeOverviewVertically) {
                overview.height = (float) e.getY() / viewHeight;
                // Keeps the overview at least 10 pixels high and never taller than the view.
                if ((overview.height - overview.y) * viewHeight < 10) {
                    overview.height = overview.y + 10.0f / viewHeight;
                } else if (overview.height > 1.0f) {
                    overview.height = 1.0f;
                }
            } else if (dragMode == DragMode.MoveOverview) {
                // dx and dy are the current extents (right edge minus left edge) and are kept
                // constant while the overview moves.
                float dx = overview.width - overview.x;
                float dy = overview.height - overview.y;
                overview.x = Math.max(0, (e.getX() - dragOffset.x)) / viewWidth;
                overview.y = Math.max(0, (e.getY() - dragOffset.y)) / viewHeight;
                overview.width = overview.x + dx;
                overview.height = overview.y + dy;
                // The overview never leaves the view. At the right or bottom it is pushed back by
                // its own extent.
                if (overview.width > 1.0f) {
                    overview.x = 1.0f - dx;
                    overview.width = 1.0f;
                }
                if (overview.height > 1.0f) {
                    overview.y = 1.0f - dy;
                    overview.height = 1.0f;
                }
            } else {
                Point2f p = new Point2f(e.getX(), e.getY());
                overviewToWorld(p);
                viewPort.x = p.x - viewPort.width / 2.0f;
                viewPort.y = p.y - viewPort.height / 2.0f;
            }
            repaint();
        }
    }
    
    /**
     * Just update mouse location counter.
     * Also set the active element if anything is under the mouse.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        mousePoint.set(e.getX(), e.getY());
        
        if (isShowPanWheel() && mousePoint.distance(panWheelLocation) < PAN_WHEEL_RADIUS) {
            interactionComponent = InteractionComponent.PanWheel;
            repaint();
        } else if (isShowOverview() && e.getX() >= overview.x * viewWidth && e.getY() >= overview.y * viewHeight &&
                e.getX() <= overview.width * viewWidth && e.getY()  <= overview.height * viewHeight) {
            boolean doRepaint = interactionComponent == InteractionComponent.PanWheel;
            interactionComponent = InteractionComponent.Overview;
            if (doRepaint)
                repaint();
        } else {
            boolean doRepaint = interactionComponent == InteractionComponent.PanWheel; 
            interactionComponent = InteractionComponent.None;
            if (doRepaint) {
                repaint();
            }
        }
        if (interactionComponent == InteractionComponent.None) {
            Edge oldNavigationEdge = activeNavigationEdge;
            Port oldActivePort = portBasedRouting.getActivePort();
            // Hover picking runs on every move over the background, which updates the active
            // element and the tooltip.
            Element el = getElementAt(e.getPoint());
            activeNavigationEdge = el != null && el instanceof Edge ? (Edge) el : null;
            // Only edges in the navigation set count as the active navigation edge.
            if (!navigationEdges.contains(activeNavigationEdge)) {
                activeNavigationEdge = null;
            }
            boolean needRepaint = false;
            if (oldActivePort != pickedPort) {
                portBasedRouting.setActivePort(pickedPort);
                needRepaint = true;
            }
            // Was the active edge changed?
            if (oldNavigationEdge != activeNavigationEdge) {
                needRepaint = true;
            }
            
            if (needRepaint) {
                repaint();
            }
        }
        
        float x = overview.x * viewWidth;
        float y = overview.y * viewHeight;
        float w = overview.width * viewWidth;
        float h = overview.height * viewHeight;
        
        // Update cursor if we are above the overview
        if (isShowOverview() && mousePoint.x >= w - 2 && mousePoint.x <= w && mousePoint.y >= y && mousePoint.y <= h) {
            setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        } else if (isShowOverview() && mousePoint.y >= h - 2 && mousePoint.y <= h && mousePoint.x >= x && mousePoint.x <= w) {
            setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Zoom in and out of the view port. Ctrl: port beta or label font size, Shift: node radius.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        cancelAnimations();
        
        int delta = e.getWheelRotation();
        if (isInvertMouseWheel()) {
            delta = -delta;
        } 
        
        if (getEdgeRoutingMode() == EdgeRoutingMode.Bundled) {
            
        }        
        
        if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
            if (portBasedRouting.getActivePort() != null) {
                // Adjust the beta of the active port's edge group.
                final float betaChange = e.getWheelRotation()/15f;
                portBasedRouting.getActivePort().getEdgeGroup().setBeta(portBasedRouting.getActivePort().getEdgeGroup().getBeta()+betaChange);
                repaint();
            } else {
                int size = getLabelFontSize();
                setLabelFontSize(size + delta);
            }
        } else if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) {
            setPreferredNodeRadius(getPreferredNodeRadius() + delta);
        } else {
            // Zooming in takes 90% per step and zooming out multiplies by 1.11111 ≈ 1/0.9, so one
            // step in and one out return to about the original size.
            final float newWidth = viewPort.width * (delta > 0 ? 0.9f : 1.11111f);
            final float newHeight = viewPort.height * (delta > 0 ? 0.9f : 1.11111f);
            
            float xFactor;
            float yFactor;
            
            // Zooming in keeps the world point under the pointer fixed; zooming out centers on the
            // view port. yFactor is flipped because screen y points down.
            if (delta > 0 && getWheelZoomBehavior() == WheelZoomBehavior.CenterOnMousePointer) {
                xFactor = (float) e.getX() / viewWidth;
                yFactor = 1.0f - (float) e.getY() / viewHeight;
            } else {
                xFactor = 0.5f;
                yFactor = 0.5f;
            }

            // Shrinking the width from 1000 to 900 with the pointer at the left edge (xFactor 0)
            // keeps viewPort.x; with the pointer at the center, x shifts by 50.
            final float newX = viewPort.x + (viewPort.width - newWidth) * xFactor;
            final float newY = viewPort.y + (viewPort.height - newHeight) * yFactor;
            
            viewPort.setFrame(newX, newY, newWidth, newHeight);
            repaint();
        }
    }

    /**
     * Initialize display via GL. Static stuff.
     * Create display lists, materials, lights.
     */
    @Override
    public void init(GLAutoDrawable glDrawable) {
        gl = glDrawable.getGL();
        gl.glClearColor(1.0f,1.0f,1.0f,0.0f);
        gl.glClearStencil(0);
        
        // Light and Material Attributes
        float light_position[] = { 10.0f, 10.0f, 20.0f, 0.0f };
        float light_ambient[] = { 1.0f, 1.0f, 1.0f, 1.0f };
        float light_diffuse[] = { 1.0f, 1.0f, 1.0f, 1.0f };
        float light_specular[] = { 1.0f, 1.0f, 1.0f, 1.0f };
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, light_position, 0);
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, light_ambient, 0);
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_DIFFUSE, light_diffuse, 0);
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_SPECULAR, light_specular, 0);
        gl.glEnable(GL.GL_LIGHT0);
        gl.glEnable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_NORMALIZE);
        gl.glEnable(GL.GL_CULL_FACE);
        gl.glEnable(GL.GL_LINE_SMOOTH);
        gl.glCullFace(GL.GL_BACK);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        gl.glShadeModel(GL.GL_SMOOTH);
        
        // A new GL context needs new text renderers.
        textRenderersValid = false;
        
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        GLUquadric quadric = glu.gluNewQuadric();
        glu.gluQuadricNormals(quadric, GLU.GLU_SMOOTH);
        glu.gluQuadricOrientation(quadric, GLU.GLU_OUTSIDE);
        glu.gluQuadricDrawStyle(quadric, GLU.GLU_FILL);
        glu.gluQuadricTexture(quadric, false);
        
        // Material properties
        float ambMaterial[] = { 0.0f, 0.0f, 0.0f};
        float speMaterial[] = { 1.0f, 1.0f, 1.0f};
        float shininess = 128.0f;
        gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, ambMaterial, 0);
        gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, speMaterial, 0);
        gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, shininess);

        // Port Icon
        dC.portListID = gl.glGenLists(1);
        gl.glNewList(dC.portListID, GL.GL_COMPILE);
        glut.glutSolidTorus(0.3f, 1.0, 10, 20);
        gl.glEndList();
        
        // Arrow Glyphs
        dC.triangleGlyphID = gl.glGenLists(1);
        // This list holds vertices only, with no glBegin, so it must be called inside a
        // glBegin/glEnd pair, as the filled and outlined triangle lists do.
        gl.glNewList(dC.triangleGlyphID, GL.GL_COMPILE);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(0.0f, 0.566f, 1.1f);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(-0.5f, -0.3f, 1.1f);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(0.5f, -0.3f, 1.1f);
        gl.glEndList();
        
        dC.filledTriangleGlyphID = gl.glGenLists(1);
        gl.glNewList(dC.filledTriangleGlyphID, GL.GL_COMPILE);
        gl.glBegin(GL.GL_TRIANGLES);
        gl.glCallList(dC.triangleGlyphID);
        gl.glEnd();
        gl.glEndList();
        
        dC.outlinedTriangleGlyphID = gl.glGenLists(1);
        gl.glNewList(dC.outlinedTriangleGlyphID, GL.GL_COMPILE);
        gl.glBegin(GL.GL_LINE_LOOP);
        gl.glCallList(dC.triangleGlyphID);
        gl.glEnd();
        gl.glEndList();
        
        dC.filledArrowGlyphID = gl.glGenLists(1);
        gl.glNewList(dC.filledArrowGlyphID, GL.GL_COMPILE);
        // Main Quad.
        gl.glBegin(GL.GL_TRIANGLE_STRIP);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(0.3f, 0.2f, 1.1f);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(-0.3f, 0.2f, 1.1f);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(0.3f, -0.2f, 1.1f);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(-0.3f, -0.2f, 1.1f);
        gl.glEnd();
        // Cap.
        gl.glBegin(GL.GL_TRIANGLES);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(0.3f, 0.4f, 1.1f);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(0.3f, -0.4f, 1.1f);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(0.8f, 0.0f, 1.1f);
        gl.glEnd();
        gl.glEndList();
        
        dC.outlinedArrowGlyphID = gl.glGenLists(1);
        gl.glNewList(dC.outlinedArrowGlyphID, GL.GL_COMPILE);
        gl.glBegin(GL.GL_LINE_LOOP);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(0.3f, 0.2f, 1.1f);  
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(-0.3f, 0.2f, 1.1f);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(-0.3f, -0.2f, 1.1f);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(0.3f, -0.2f, 1.1f);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(0.3f, -0.4f, 1.1f);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(0.8f, 0.0f, 1.1f);
        gl.glNormal3f(0.0f, 0.0f, 1.0f); gl.glVertex3f(0.3f, 0.4f, 1.1f);
        gl.glEnd();
        gl.glEndList();
        
        // Pan Wheel Icon
        dC.panWheelListID = gl.glGenLists(1);
        gl.glNewList(dC.panWheelListID, GL.GL_COMPILE);
        // s is the wheel diameter in pixels, 80 for a radius of 40.
        float s = 2*PAN_WHEEL_RADIUS;
        float s45 = 0.45f*s;
        float s5 = 0.5f*s;
        float s25 = 0.25f*s;
        float s125 = 0.125f*s;
        final int subdiv = 30;
        gl.glColor4f(0.7f, 0.7f, 1.0f, 0.6f);
        glu.gluQuadricDrawStyle(quadric,GLU.GLU_FILL);
        glu.gluQuadricTexture(quadric, false);
        glu.gluDisk(quadric,s45,s125,subdiv,1);
        
        float angle = 0.0f;
        float angleStep = (float)(2*Math.PI/subdiv);
        float x = (float)(Math.cos(angle)*s45);
        float y = (float)(Math.sin(angle)*s45);
        
        gl.glColor3f(0.3f, 0.3f, 1.0f);
        gl.glBegin(GL.GL_LINE_LOOP);
        gl.glVertex2d(x, y);
        do {
            angle += angleStep;
            x = (float) (Math.cos(angle) * s45);
            y = (float) (Math.sin(angle) * s45);
            gl.glVertex2d(x, y);
        } while (angle < 2*Math.PI);
        gl.glEnd();
        
        angle = 0.0f;
        x = (float)(Math.cos(angle)*s125);
        y = (float)(Math.sin(angle)*s125);
        
        gl.glColor3f(0.3f, 0.3f, 1.0f);        
        gl.glBegin(GL.GL_LINE_LOOP);
        gl.glVertex2d(x, y);
        do {
            angle += angleStep;
            x = (float) (Math.cos(angle) * s125);
            y = (float) (Math.sin(angle) * s125);
            gl.glVertex2d(x, y);
        } while (angle < 2*Math.PI);
        gl.glEnd();
        
       // angleStep is reused here in degrees: eight arrows 45° apart, with the diagonal ones
       // scaled to 73%.
       angleStep = 45;
       for (int i = 0; i < 8; i++) {
           gl.glPushMatrix();
           gl.glRotatef(angleStep*i, 0, 0, 1);
           if (i%2 != 0)
               gl.glScalef(0.73f, 0.73f, 0.73f);
           gl.glColor3f(1.0f, 0.5f, 0.5f);
           gl.glBegin(GL.GL_TRIANGLES);
           gl.glVertex2f(s125,s25);
           gl.glVertex2f(-s125,s25);
           gl.glVertex2f(0,s5);
           gl.glEnd();
           gl.glColor3f(1.0f, 0.3f, 0.3f);
           gl.glBegin(GL.GL_LINE_LOOP);
           gl.glVertex2f(s125,s25);
           gl.glVertex2f(0,s5);
           gl.glVertex2f(-s125,s25);
           gl.glEnd();
           gl.glPopMatrix();
       }
       gl.glEndList();
       glu.gluDeleteQuadric(quadric);
        

    }

    /**
     * Paint the whole graph at the current view-port, or perform picking if requested.
     */
    @Override
    public void display(GLAutoDrawable glDrawable) {
        gl = glDrawable.getGL();
                
        // Holding SynchroLock keeps nodeList and edgeList fixed while they are drawn, and while
        // picking names are mapped back to list entries.
        synchronized(SynchroLock) { 
            Animation animation = currentAnimation();
            if (animation != null && animation instanceof ViewPortAnimation && animation.hasStarted()) {
                // A running view port animation supplies the view port for this frame.
                viewPort.setFrame(((ViewPortAnimation)animation).getIntermidiateViewPort());
            }
            
            // World units per screen pixel: 1000 units across 500 pixels gives 2, so LOD 1 starts
            // above 20 world units and LOD 2 above 80.
            dC.correctScale = viewPort.width / viewWidth;
            dC.lodLevel1 = LOD1_THRESHOLD * dC.correctScale;
            dC.lodLevel2 = LOD2_THRESHOLD * dC.correctScale;
            
            // The culling rectangle is enlarged by the largest node radius, so nodes overlapping
            // the border are still drawn.
            dC.clipViewPort = GeomUtil.inflate(viewPort,maxNodeDisplayRadius * dC.correctScale);
            dC.nodesInsideLens.clear();
            dC.nodesMustBeLabeled.clear();
            dC.activeNode = getClusteredGraph().getActiveNode();
            dC.activeEdge = getClusteredGraph().getActiveEdge();
            
            gl.glPolygonMode(GL.GL_FRONT, showWireFrame ? GL.GL_LINE : GL.GL_FILL);
            gl.glPolygonMode(GL.GL_BACK, showWireFrame ? GL.GL_LINE : GL.GL_FILL);
            
            if (performPicking) {
                pick();
            } else {
                render();
            }
            
            gl.glFlush();
        }
    }


    /**
     * When the GL Drawable was resized, we need to do some work too.
     */
    @Override
    public void reshape(GLAutoDrawable glDrawable, int x, int y, int width, int height) {
        // Compared against the old size before it is overwritten.
        boolean wasEnlarged = width > viewWidth || height > viewHeight;
        // Never below 1, because the coordinate conversions divide by these values.
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
        gl = glDrawable.getGL();
        textRenderersValid = false;

        // The pan wheel center sits one radius plus 10 px from the bottom-right corner.
        panWheelLocation.set(width - PAN_WHEEL_RADIUS - 10, height - PAN_WHEEL_RADIUS - 10);
        
        Animation animation = currentAnimation();
        // If a view port animation is running, its destination is refitted and animated to.
        // Otherwise the current view port is refitted.
        if (animation != null && animation instanceof ViewPortAnimation && animation.hasStarted()) {
            final Rectangle2D.Float newViewPort = new Rectangle2D.Float();
            newViewPort.setFrame(((ViewPortAnimation) animation).getDestination());
            GeomUtil.makeRectangleFitToView(viewWidth, viewHeight, newViewPort, false, wasEnlarged);
            animateToViewPort(newViewPort);
        } else {
            GeomUtil.makeRectangleFitToView(viewWidth, viewHeight, viewPort, false, wasEnlarged);
        }
    }

    @Override
    public void displayChanged(GLAutoDrawable glDrawable, boolean modeChanged, boolean deviceChanged) {
    }

    /**
     * Do Picking.
     */
    private void pick() {
        
        // Picking setup
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        
        gl.glGetIntegerv(GL.GL_VIEWPORT,pickingViewport,0);
        // This is a 1×1 pick region at the mouse. GL window y starts at the bottom, so the mouse y
        // is flipped with the viewport height.
        glu.gluPickMatrix(mousePoint.x, pickingViewport[3] - mousePoint.y, 1, 1, pickingViewport, 0);
        // Same projection as render(): x and y span the view port in world units, and the depth
        // range allows 1.2 times the largest node radius in world units.
        gl.glOrtho(viewPort.getMinX(), viewPort.getMaxX(), viewPort.getMinY(), viewPort.getMaxY(), -maxNodeDisplayRadius * dC.correctScale * 1.2, 0.0);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Compute all information.
        computeNodeInformationForRendering();
        if (isShowLens()) {
            prepareLensStencil();
        }
        
        dC.activeNode = null;
        dC.activeEdge = null;

        int hits = 0;
        int selectedID = -1;
        
        // Render nodes according to their quality settings, transformed by current node radius.
        gl.glSelectBuffer(PICKING_BUFFER_SIZE, pickingBuffer);
        gl.glRenderMode(GL.GL_SELECT);
        gl.glInitNames();
        // The names loaded while drawing are indices into nodeList, portBasedRouting.getPorts()
        // and edgeList. Those lists must not change between drawing and lookup.
        gl.glPushName(0);

        if (isShowNodes()) {
            drawNodes();
        }            

        pickedNode = null;
        pickedEdge = null;
        pickedPort = null;
        hits = gl.glRenderMode(GL.GL_RENDER);
        selectedID = GLUtil.processGLPickingHits(pickingBuffer,hits);
        pickedNode = hits > 0 && selectedID >= 0 ? nodeList.get(selectedID) : null;
        
        // If we clicked on nothing, check for port hit!
        if (pickedNode == null) {
            
            // Ports are tested only when no node was hit, and edges only when neither a node nor a
            // port was hit, so nodes win over ports and ports over edges.
            gl.glRenderMode(GL.GL_SELECT);
            gl.glInitNames();
            gl.glPushName(0);
            if (getEdgeRoutingMode() == EdgeRoutingMode.Ported && isShowPorts()) {
                drawPorts();
            }
            hits = gl.glRenderMode(GL.GL_RENDER);
            selectedID = GLUtil.processGLPickingHits(pickingBuffer,hits);
            pickedPort = null;
            pickedPort = hits > 0 && selectedID >= 0 ? portBasedRouting.getPorts().get(selectedID) : null;
            
            // If we clicked on no node and no port, check for edge hit...
            if (pickedPort == null) {
                gl.glRenderMode(GL.GL_SELECT);
                gl.glInitNames();
                gl.glPushName(0);
                if (isShowEdges()) {
                    drawEdges();
                }            
                hits = gl.glRenderMode(GL.GL_RENDER);
                selectedID = GLUtil.processGLPickingHits(pickingBuffer,hits);
                pickedEdge = null;
                pickedEdge = hits > 0 && selectedID >= 0 ? edgeList.get(selectedID) : null;
            }
        }
    }

    /**
     * Render the whole visual model.
     */
    private void render() {
        // Each draw method sets lighting, depth test, blending and culling itself, so none relies
        // on state left by another.
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);

        // During poster rendering the tile renderer sets viewport and projection for each tile, so
        // they are left alone here.
        if (!isRenderingPoster) {
            gl.glViewport(0, 0, viewWidth, viewHeight);
            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glOrtho(viewPort.getMinX(), viewPort.getMaxX(), viewPort.getMinY(), viewPort.getMaxY(), -maxNodeDisplayRadius * dC.correctScale * 1.2, 0.0);
        }
        
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Compute node information first, since all following drawing depends on it.
        computeNodeInformationForRendering();
        // The lens stencil is prepared before any drawing that tests it.
        if (isShowLens()) {
            prepareLensStencil();
        }
        
        if (isShowGrid()) {
            drawGrid();
        }
        
        // Draw Border
        if (isShowLayoutBorder()) {
          drawBorder();
        }
        
        // Draw shadow - drawn without lighting.
        if (isShowShadows() && isShowNodes()) {
            drawShadow();
        }
        if (isShowBackground() && backgroundTexture != null) {
            drawBackground();
        }
        
        // Draw hull
        if (isShowHull()) {
            drawHull();
        }
        
        if (isShowEdges()) {
            drawEdges();
        }
        
        if (isShowLayoutBorder()) {
            drawBoundingBoxes();
        }
        
        // Draw ports in port mode.
        if (getEdgeRoutingMode() == EdgeRoutingMode.Ported && isShowPorts()) {
            drawPorts();
        }
        
        if (isShowNodes()) {
            drawNodes();
        }
        
        // Draw Labels
        
        if (isShowLabels()) {
            drawLabels();
        }
        
        // draw the elastic rectangle
        if (elasticRect.x != -1) {
            drawElasticRect();
        }

        // Draw the radar if desired
        if (isShowRadar() && dragMode == DragMode.AutoPan) {
            drawRadar();
        }
        
        if (isShowLens()) {
            drawLens();
        }
        
        // Overview and pan wheel switch the projection to screen pixels and are left out of
        // posters. They must stay last.
        if (isShowOverview() && !isRenderingPoster) {
            drawOverview();
        }
        
        if (isShowPanWheel() && !isRenderingPoster) {
            drawPanWheel();
        }
        
    }

    /**
     * Compute node positions, radii and colors for all nodes.
     */
    private void computeNodeInformationForRendering() {
        Animation a = currentAnimation();
        ExpandCollapseAnimation eca = null;
        double expandCollapseAnimationProgress = 1.0;
        int expandCollapseAnimationDirection = 0;
        if (a != null && a instanceof ExpandCollapseAnimation && a.hasStarted()) {
            eca = (ExpandCollapseAnimation) a;
            expandCollapseAnimationDirection = eca.getAnimationDirection() == ExpandCollapseAnimation.AnimationDirection.Expand ? 1 : -1;
            expandCollapseAnimationProgress = eca.getProgress();
        }
        
        float maxNSize = 0.0f;
        float minNSize = 0.0f;
        if (getNodeSizeAttribute() != null) {
            maxNSize = getClusteredGraph().getNodeAttributes().getMaximum(getNodeSizeAttribute()).floatValue();
            minNSize = getClusteredGraph().getNodeAttributes().getMinimum(getNodeSizeAttribute()).floatValue();
        }
        
        if (getEdgeRoutingMode() == EdgeRoutingMode.Ported) {

            // Update the visual location of all ports.
            portBasedRouting.computePortLocations(this, getPreferredNodeRadius() * dC.correctScale);
        }

        // Every frame starts again from the layout location, then applies in order: the
        // expand/collapse animation, the per-node lens effect, size and color. Bring-neighbors and
        // the composite fish-eye run afterwards because they need the complete set of lens nodes.
        // The auto-pan border transform runs last.
        for (Node node : nodeList) {
            // Base location
            node.actualLocation.set(node.getAbsoluteLocation());
            
            // animate expand / collapse.
            Node originNode;
            if (eca != null && (originNode = eca.getAnimationOriginNodeFor(node)) != null) {
                animTransform(node.actualLocation,originNode.getAbsoluteLocation(),expandCollapseAnimationDirection,(float)expandCollapseAnimationProgress);
            }
            if (isShowLens()) {
                if (getLensMode() == LensMode.FishEye) {
                    boolean wasNodeInLens = fishEyeTransform(node.actualLocation);
                    if (wasNodeInLens) {
                        dC.nodesInsideLens.add(node);
                        dC.nodesMustBeLabeled.add(node);
                    }
                } else if (getLensMode() == LensMode.LocalEdge) {
                    boolean wasNodeInLens = isNodeInsideLens(node);
                    if (wasNodeInLens) {
                        dC.nodesInsideLens.add(node);
                        dC.nodesMustBeLabeled.add(node);
                    }
                } else if (getLensMode() == LensMode.BringNeighbors) {
                    // The lens does just nothing here, we collect the nodes for the later tranformation.
                    boolean wasNodeInLens = isNodeInsideLens(node);
                    if (wasNodeInLens) {
                        dC.nodesInsideLens.add(node);
                        dC.nodesMustBeLabeled.add(node);
                        for (Node neigh : getViewNodeContext(node).antichainConnectedNodes) {
                            dC.nodesMustBeLabeled.add(neigh);
                        }
                    }
                } else if (getLensMode() == LensMode.Composite) {
                    // The lens does just nothing here, we collect the nodes for the later tranformation.
                    boolean wasNodeInLens = isNodeInsideLens(node);
                    if (wasNodeInLens) {
                        dC.nodesInsideLens.add(node);
                        dC.nodesMustBeLabeled.add(node);
                        for (Node neigh : getViewNodeContext(node).antichainConnectedNodes) {
                            dC.nodesMustBeLabeled.add(neigh);
                        }
                    }
                }                    
            }
            
            if (getNodeSizeMode() == NodeSizeMode.Fixed) {
                node.actualRadius = getPreferredNodeRadius();
            } else {
                Object o = node.getAttributeValue(getNodeSizeAttribute());
                Float val = o != null ? ((Number) o).floatValue() : minNSize;
                // This maps the attribute linearly into [0,1]. When all values are equal, the
                // division gives NaN (set to 0) or infinity (clamped to 1). A node without the
                // attribute gets the minimum size.
                float t = Math.abs((val - minNSize) / (maxNSize - minNSize));
                if (Float.isNaN(t)) t = 0.0f;
                t = Math.max(0.0f,t); t = Math.min(1.0f,t);
                
                // A preferred radius of 10 gives display radii from 10 to 60 px, so a value
                // halfway between minimum and maximum gets 35 px.
                node.actualRadius = minNodeDisplayRadius + t*(maxNodeDisplayRadius-minNodeDisplayRadius);
            }

            // Converts pixels to world units so the on-screen node size stays constant while
            // zooming.
            node.actualRadius *= dC.correctScale;
            
            if (getNodeColorMode() == NodeColorMode.Fixed) {
                getFixedNodeColor().getRGBComponents(node.actualColor);
            } else {
                getClusteredGraph().getElementColor(node,getNodeColorAttribute()).getRGBComponents(node.actualColor);
            }
        }
        
        if (isShowLens() && getLensMode() == LensMode.BringNeighbors) {
            bringNeighborsToLensTransform(dC.nodesInsideLens);
        } else if (isShowLens() && getLensMode() == LensMode.Composite) {
            
            // Composite mode pulls neighbors first, then runs fish-eye over all nodes, including
            // the moved neighbors.
            bringNeighborsToLensTransform(dC.nodesInsideLens);
            for (Node node : nodeList) {
                boolean wasNodeInLens = fishEyeTransform(node.actualLocation);
                if (wasNodeInLens) {
                    dC.nodesInsideLens.add(node);
                    dC.nodesMustBeLabeled.add(node);
                }
            }
        }
        
        if (isShowRadar() && dragMode == DragMode.AutoPan) {
            bringNodesToViewPortBorderTransform();
        }

        // Compute k=0 view node set
        if (isShowEdges()) {
            dC.kZeroNodes.clear();
            // With selectedEdgesOnly, the selected nodes form the k=0 set. An empty set places no
            // restriction on edges.
            if (selectedEdgesOnly) {
                for (Node n : nodeList) {
                    if (n.isSelected()) dC.kZeroNodes.add(n);
                }
            } 
            // fadeNeighbors adds the active node and its neighbors. Edges among them stay opaque,
            // and edges with only one end among them are faded.
            if (fadeNeighbors && dC.activeNode != null && nodeList.contains(dC.activeNode)) {
                dC.kZeroNodes.add(dC.activeNode);
                DefaultViewNodeContext vncN = dC.activeNode.getViewNodeContext(this);
                for (Node m : vncN.antichainConnectedNodes) {
                    dC.kZeroNodes.add(m);
                }
            }
        }
        
        // Ensure that the active node is also labeled
        if (dC.activeNode != null && (!dropFilteredNodes || !getClusteredGraph().isNodeFiltered(dC.activeNode))) {
            dC.nodesMustBeLabeled.add(dC.activeNode);
        }
    }

    private void prepareLensStencil() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glPushMatrix();
        // Lens radius converted to world units.
        float worldScope = ((float)getLensRadius() / viewWidth) * viewPort.width;
        final int subdiv = 40;
        dC.p.set(lensPosition.x,lensPosition.y);
        viewToWorld(dC.p);
        
        gl.glEnable(GL.GL_STENCIL_TEST);
        // With GL_NEVER the disk writes nothing to color or depth, only the reference 1 to the
        // stencil through the REPLACE operation.
        gl.glStencilFunc(GL.GL_NEVER, 1, 1); 
        gl.glStencilOp(GL.GL_REPLACE, GL.GL_REPLACE, GL.GL_REPLACE);  /* write the stencil on test fail (always) */
                
        gl.glTranslatef(dC.p.x,dC.p.y,0);
        gl.glColor3i(0,0,0);
        GLUquadric disk = glu.gluNewQuadric();
        glu.gluQuadricDrawStyle(disk,GLU.GLU_FILL);
        glu.gluQuadricTexture(disk, false);
        glu.gluDisk(disk,0.0,worldScope,subdiv,1);                    
        glu.gluDeleteQuadric(disk);
        gl.glPopMatrix();
    
        // Sets the test for later stencil use: pass where the stencil's low bit is 0. The test
        // stays disabled until drawLens or computeEdgeInformationForRendering enables it.
        gl.glStencilFunc (GL.GL_EQUAL, 0, 1); 
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);  /* keep the stencil during later drawing */
        gl.glDisable(GL.GL_STENCIL_TEST);
        
    }

    private void prepareTextRenderers() {
        // Renderers are rebuilt after a font change or a new GL context (init, reshape, poster).
        // Old ones are disposed first.
        if (!textRenderersValid) {
            if (plainTextRenderer != null) {
                plainTextRenderer.dispose();
            }
            plainTextRenderer = new TextRenderer(plainTextFont, true, true);
            plainTextRenderer.setUseVertexArrays(false);
            
            if (plainLabelRenderer != null) {
                plainLabelRenderer.dispose();
            }
            plainLabelRenderer = new TextRenderer(labelFont, true, true);
            plainLabelRenderer.setUseVertexArrays(false);

            if (largeLabelRenderer != null) {
                largeLabelRenderer.dispose();
            }
            // Cluster labels use bold italic at 1.25 times the label font size.
            largeLabelRenderer = new TextRenderer(labelFont.deriveFont(Font.BOLD | Font.ITALIC, labelFont.getSize2D()*1.25f), true, true);
            largeLabelRenderer.setUseVertexArrays(false);

            textRenderersValid = true;
        }
    }
    
    /**
     * Set up the label sets, which must include point feature objects that tell the priorities
     * and sizes of the labels. Rectangles are overwritten with the resulting values after we have called
     * the labeler.
     */
    private void prepareLabelSetsBottomUp() {
        final HashSet<Node> labeledNodes = new HashSet<Node>();

        nodeLabels.clear();
        clusterLabels.clear();
        
        for (Node node : nodeList) {
            // A node already covered by a cluster label is skipped unless it must be labeled: a
            // lens node, a lens neighbor or the active node.
            if (labeledNodes.contains(node)) {
                if (dC.nodesMustBeLabeled.contains(node)) {
                    // A node that must be labeled is labeled even if a parent label already covers it.
                } else {
                    continue;
                }
            }
            
            // Only nodes near the view that are unfiltered or forced get a label. All others are
            // just marked as handled.
            if (dC.clipViewPort.contains(node.actualLocation.x, node.actualLocation.y)
                    && (!getClusteredGraph().isNodeFiltered(node) || dC.nodesMustBeLabeled.contains(node))) {
                dC.p.set(node.actualLocation);
                worldToView(dC.p);

                // Use the title of the bottom most node if enough place exists.
                int hadToSwitchToParent = 0;
                boolean fit = false;
                do {
                    fit = true;
                    // The root has no parent, so climbing ends there with fit true.
                    if (node.getParent() != null) {
                        dC.rect.setFrame(node.getParent().getBounds());
                        worldToView(dC.rect);
                        // A child gets its own label only when its parent's on-screen area per
                        // child exceeds 3750 square pixels. For example, a 300×250 px parent with
                        // 20 children gives exactly 3750 and fails, so the label moves up to the
                        // parent. Nodes that must be labeled skip this test.
                        fit = dC.nodesMustBeLabeled.contains(node) || (dC.rect.width * dC.rect.height / node.getParent().getChildCount()) > 3750;
                    }
                    if (!fit) {
                        // All siblings are marked labeled, so they do not climb to the same parent
                        // again.
                        labeledNodes.addAll(node.getParent().getChildren());
                        node = node.getParent();
                        hadToSwitchToParent++;
                    } else if (labeledNodes.contains(node) && !dC.nodesMustBeLabeled.contains(node)) {
                        break;
                    } else if (hadToSwitchToParent == 0) {
                        dC.rect.setFrame(plainLabelRenderer.getBounds(node.getLabel()));
                        // actualRadius is in world units and dividing by correctScale gives
                        // pixels. 0.707106 ≈ 1/√2, so extent*2 is the side of a square whose
                        // half-diagonal is 0.5·actualRadius in pixels.
                        float extent = 0.707106f / dC.correctScale * node.actualRadius * 0.5f;
                        dC.rect.x = dC.p.x;
                        dC.rect.y = dC.p.y;
                        nodeLabels.add(new PointFeature(node.getLabel(), -1, dC.rect.x, dC.rect.y, dC.rect.width, dC.rect.height, extent*2.0f, extent*2.0f));
                        // Dropping the node from the forced set lets later visits skip it.
                        dC.nodesMustBeLabeled.remove(node);
                        labeledNodes.add(node);
                    } else {
                        // Label the cluster at the center of its bounds.
                        dC.rect.setFrame(largeLabelRenderer.getBounds(node.getLabel()));
                        Rectangle2D.Float bounds = node.getBounds();
                        dC.p.set((float)bounds.getCenterX(),(float)bounds.getCenterY()); 
                        worldToView(dC.p);
                        // Cluster labels are anchored at the cluster center in view pixels.
                        // drawLabels centers them when overlap removal is off.
                        dC.rect.x = dC.p.x;
                        dC.rect.y = dC.p.y;
                        clusterLabels.add(new PointFeature(node.getLabel(), -1, dC.rect.x, dC.rect.y, dC.rect.width, dC.rect.height));
                        dC.nodesMustBeLabeled.remove(node);
                        labeledNodes.add(node);
                        break;
                    }
                } while (!fit);
            } else {
                labeledNodes.add(node);
            }
        }
    }
    
    
    /**
     * Draw a minor and major grid on view coordinates to get sharp/bold lines at high magnifications.
     */
    private void drawGrid() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glDisable(GL.GL_BLEND);
        gl.glDisable(GL.GL_CULL_FACE);
        gl.glBegin(GL.GL_LINES);
        gl.glColor4f(0.9f,0.9f,0.9f,1.0f);
        
        float s = Math.max(viewPort.width,viewPort.height);
        float u = (float)Math.log10(s);
        // The minor spacing is a tenth of the largest power of ten not above the larger view port
        // side. A side of 350 gives 10, a side of 5000 gives 100. The major grid below uses ten
        // times that spacing.
        float adder = (float) (Math.pow(10,(int)Math.floor(u)) / 10.0);
        
        float X = (float)Math.floor(viewPort.x / adder) * adder;
        float Y = (float)Math.floor(viewPort.y / adder) * adder;
    
        // c = major spacing / view side lies in (0.1, 1]. Minor lines get gray 1 - c/4, from 0.75
        // to 0.975, so denser minor lines are drawn lighter.
        final float c = adder * 10.0f / Math.max(viewPort.width,viewPort.height);
        final float co = 1.0f - (c * 0.25f);
        gl.glColor4f(co,co,co,1.0f);
        // Each pass emits one vertical and one horizontal line and continues while either
        // direction still has lines to draw. The newX == X and newY == Y checks end the loop when
        // the spacing is lost to float precision at large coordinates.
        for (float newX,newY;(X < (viewPort.x + viewPort.width + adder)) || (Y < (viewPort.y + viewPort.height + adder)); Y = newY) {
            gl.glVertex2f(X, (float)(viewPort.getMinY()-1));
            gl.glVertex2f(X, (float)(viewPort.getMaxY()+1));
            gl.glVertex2f((float)(viewPort.getMinX()-1), Y);
            gl.glVertex2f((float)(viewPort.getMaxX()+1), Y);
            newX = X + adder;
            if (newX == X) break;
            X = newX;
            newY = Y + adder;
            if (newY == Y) break;
        }

        adder *= 10.0f;
        X = (float)Math.floor(viewPort.x / adder) * adder;
        Y = (float)Math.floor(viewPort.y / adder) * adder;
        
        // Major lines are gray 0.5 + (1 - c)/4, between 0.5 and 0.725.
        final float co1 = 0.5f + (1.0f-c)* 0.25f;
        gl.glColor4f(co1,co1,co1,1.0f);
        for (float newX,newY;(X < (viewPort.x + viewPort.width + adder)) || (Y < (viewPort.y + viewPort.height + adder)); Y = newY) {
            gl.glVertex2f(X, (float)(viewPort.getMinY()-1));
            gl.glVertex2f(X, (float)(viewPort.getMaxY()+1));
            gl.glVertex2f((float)(viewPort.getMinX()-1), Y);
            gl.glVertex2f((float)(viewPort.getMaxX()+1), Y);
            newX = X + adder;
            if (newX == X) break;
            X = newX;
            newY = Y + adder;
            if (newY == Y) break;
        }
        gl.glEnd();
    }
    
    /**
     * Draw the border of the layout and of the fixed layout area.
     */
    private void drawBorder() {
        final Rectangle2D.Float rect = new Rectangle2D.Float();
        
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glDisable(GL.GL_BLEND);
        gl.glDisable(GL.GL_CULL_FACE);
        gl.glColor3f(0.95f,0.9f,0.9f);
        
        int borderWidth = 8;
        gl.glLineWidth(borderWidth);
        rect.setFrame(getGraphLayoutBounds());
        // Inflated on each side by twice (4 + preferred node radius) pixels, converted to world
        // units. borderWidth / 2 is integer division.
        rect.setFrame(GeomUtil.inflate(rect,((borderWidth / 2 + getPreferredNodeRadius()) * dC.correctScale)*2.0f));
        gl.glBegin(GL.GL_LINE_LOOP);
        gl.glVertex2f(rect.x,rect.y);
        gl.glVertex2f(rect.x + rect.width,rect.y);
        gl.glVertex2f(rect.x + rect.width,rect.y + rect.height);
        gl.glVertex2f(rect.x,rect.y + rect.height);
        gl.glEnd();
        
        gl.glColor3f(0.8f,0.95f,0.8f);
        // The fixed layout area is the 1000×1000 square centered on the origin.
        rect.setFrame(-Layout.FIXEDLAYOUTSIZE/2,-Layout.FIXEDLAYOUTSIZE/2,Layout.FIXEDLAYOUTSIZE,Layout.FIXEDLAYOUTSIZE);
        rect.setFrame(GeomUtil.inflate(rect,((borderWidth / 2 + getPreferredNodeRadius()) * dC.correctScale)*2.0f));
        gl.glBegin(GL.GL_LINE_LOOP);
        gl.glVertex2f(rect.x,rect.y);
        gl.glVertex2f(rect.x + rect.width,rect.y);
        gl.glVertex2f(rect.x + rect.width,rect.y + rect.height);
        gl.glVertex2f(rect.x,rect.y + rect.height);
        gl.glEnd();
        gl.glLineWidth(1.0f);
    }
    
    /**
     * Draw the background texture of this graph, if such is available.
     */
    private void drawBackground() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_BLEND);
        gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE);
        gl.glEnable(GL.GL_TEXTURE_2D);
        backgroundTexture.bind();
        dC.rect.setFrame(getClusteredGraph().getRoot().getBounds());
        gl.glBegin(GL.GL_QUADS);
        gl.glTexCoord2f(0, 1);
        gl.glVertex2f(dC.rect.x, dC.rect.y);
        gl.glTexCoord2f(1, 1);
        gl.glVertex2f(dC.rect.x + dC.rect.width, dC.rect.y);
        gl.glTexCoord2f(1, 0);
        gl.glVertex2f(dC.rect.x + dC.rect.width, dC.rect.y + dC.rect.height);
        gl.glTexCoord2f(0, 0);
        gl.glVertex2f(dC.rect.x, dC.rect.y + dC.rect.height);
        gl.glEnd();
        backgroundTexture.disable();
        gl.glDisable(GL.GL_TEXTURE_2D);
        
        Color.LIGHT_GRAY.getComponents(dC.colorComponents);
        gl.glColor3fv(dC.colorComponents,0);
        gl.glBegin(GL.GL_LINE_LOOP);
        gl.glVertex2f(dC.rect.x, dC.rect.y);
        gl.glVertex2f(dC.rect.x + dC.rect.width, dC.rect.y);
        gl.glVertex2f(dC.rect.x + dC.rect.width, dC.rect.y + dC.rect.height);
        gl.glVertex2f(dC.rect.x, dC.rect.y + dC.rect.height);
        gl.glEnd();
       
        
    }
    
    
    /**
     * Draw the shadows underneath all nodes.
     */
    private void drawShadow() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glDisable(GL.GL_BLEND);
        gl.glDisable(GL.GL_CULL_FACE);
        for (final Node node : nodeList) {
            if (dropFilteredNodes && getClusteredGraph().isNodeFiltered(node)) {
                continue;
            }
            if (dC.clipViewPort.contains(node.actualLocation.x, node.actualLocation.y)) {
               // The shadow is offset toward lower-left by 0.275 of the radius and scaled to 1.1
               // times the radius.
               float trans = 0.275f * node.actualRadius;
               float scale = node.actualRadius * 1.1f;
               
               gl.glPushMatrix();
               
               gl.glColor3f(0.8f,0.8f,0.8f);
               gl.glTranslatef(node.actualLocation.x - trans,node.actualLocation.y - trans,0.0f);
               gl.glScalef(scale * 0.5f, scale * 0.5f, 1.0f);
               GLUtil.drawDisk(gl, determineLODLevel(scale));
               
               gl.glPopMatrix();
            }
        }
    }
    
    /**
     * Draw a hull around the cluster of the active port or the parent of the active node. The fill color is
     * a translucent light grey, the border color grey.
     */
    private void drawHull() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_BLEND);
        gl.glDisable(GL.GL_CULL_FACE);
        Node hullNode = null;
        if (portBasedRouting.getActivePort() != null) {
            hullNode = portBasedRouting.getActivePort().getClusterNode();
        } else {
            hullNode = dC.activeNode;
            // A drawn active node gets a hull around its parent. An active node absent from
            // nodeList gets a hull around itself. No active node means no hull.
            if (nodeList.contains(hullNode)) {
                hullNode = hullNode.getParent();
            }
        }
        if (hullNode != null) {
            // The hull is inflated by the preferred node radius in world units. Fewer than three
            // points form no polygon and nothing is drawn.
            Vector<Point2f> hull = GeomUtil.inflate(computeHullFor(hullNode),getPreferredNodeRadius() * dC.correctScale);
            if (hull.size() >= 3) {
                float colorComponents[] = new float[4];
                
                colorComponents[0] = 0.95f;
                colorComponents[1] = 0.95f;
                colorComponents[2] = 0.95f;
                colorComponents[3] = 0.5f;
                gl.glColor4fv(colorComponents,0);
                gl.glBegin(GL.GL_TRIANGLE_FAN);
                    dC.p.set(hull.elementAt(0));
                    gl.glVertex2f(dC.p.x,dC.p.y);
                    dC.p.set(hull.elementAt(1));
                    gl.glVertex2f(dC.p.x,dC.p.y);
                    for (int i=2; i<hull.size(); ++i) {
                        dC.p.set(hull.elementAt(i));
                        gl.glVertex2f(dC.p.x,dC.p.y);
                    }
                gl.glEnd();
    
                colorComponents[0] = 0.5f;
                colorComponents[1] = 0.5f;
                colorComponents[2] = 0.5f;
                colorComponents[3] = 1.0f;
                
                gl.glColor4fv(colorComponents,0);
                gl.glBegin(GL.GL_LINE_LOOP);
                    dC.p.set(hull.elementAt(0));
                    gl.glVertex2f(dC.p.x,dC.p.y);
                    dC.p.set(hull.elementAt(1));
                    gl.glVertex2f(dC.p.x,dC.p.y);
                    for (int i=2; i<hull.size(); ++i) {
                        dC.p.set(hull.elementAt(i));
                        gl.glVertex2f(dC.p.x,dC.p.y);
                    }
                gl.glEnd();
            }
        }
    }
    
    /**
     * Draw all the edges; highlighted edges are drawn again on top. Rendering is done with ZBuffer disabled.
     */
    private void drawEdges() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_BLEND);
        gl.glDisable(GL.GL_CULL_FACE);
        
        if (getEdgeRoutingMode() == EdgeRoutingMode.Bundled) {
          edgeBundling.bundle(repaintRunnable);
          
        }
        
        // During picking each edge's name is its index in edgeList.
        int i = 0;
        for (Edge e : edgeList) {
            if (performPicking){
                gl.glLoadName(i++);
            }
            drawEdge(e);
        }
        // Highlighted edges are drawn a second time so they appear above the rest. The active
        // navigation edge comes last and ends on top.
        if (!performPicking) {
            for (Edge e : navigationEdges) {
                drawEdge(e);
            }
            if (dC.activeEdge != null) {
                drawEdge(dC.activeEdge);
                
            }
            
            // In port routing mode, the whole edge group of the active port is highlighted
            if (getEdgeRoutingMode() == EdgeRoutingMode.Ported && portBasedRouting.getActivePort() != null) {
                for (Edge e : portBasedRouting.getActivePort().getEdgeGroup().getEdges()) {
                    drawEdge(e);
                }
            }
            
            if (activeNavigationEdge != null) {
                drawEdge(activeNavigationEdge);
            }
        }
    }
    
    /**
     * Draw one edge according to the current settings.
     */
    private void drawEdge(Edge e) {
        if (!computeEdgeInformationForRendering(e, dC.color1, dC.color2))
            return;

        if (getEdgeDrawingMode() == EdgeDrawingMode.Proportional) {
            // Proportional mode: each end's width is the edge's share of that node's total
            // antichain edge weight, times the node's radius. Weight 2 out of 8 at a radius of 40
            // world units gives 10.
            dC.floatValue1 = e.getWeight()/getViewNodeContext(e.getSource()).antichainEdgeWeightSum * e.getSource().actualRadius;
            dC.floatValue2 = e.getWeight()/getViewNodeContext(e.getTarget()).antichainEdgeWeightSum * e.getTarget().actualRadius;
        } else {
            // Plain mode: widths below 2 pixels become half a pixel, converted to world units.
            dC.floatValue1 = dC.floatValue2 = preferredEdgeWidth < 2 ? 0.5f * dC.correctScale : preferredEdgeWidth * dC.correctScale;
        }

        final boolean isInterClusterEdge = portBasedRouting.getInterClusterEdges().contains(e);
        ControlPath cp = null;

        // Bundled geometry is used only once the bundling result is valid. Ported geometry is used
        // only for inter-cluster edges whose group is valid. Everything else falls back to a
        // straight control path.
        if (getEdgeRoutingMode() == EdgeRoutingMode.Bundled && edgeBundling.isValid()) {
            cp = ControlPath.fromFDBundling(e, dC.color1, dC.color2, dC.floatValue1, dC.floatValue2, edgeBundling.getEdgePoints(e), curveBeta);
        }
        
        if (getEdgeRoutingMode() == EdgeRoutingMode.Ported && isInterClusterEdge && portBasedRouting.getGroupOfEdge(e).isValid()) {
            cp = ControlPath.fromPorts(e, dC.color1, dC.color2, dC.floatValue1, dC.floatValue2, portBasedRouting.getPortsOfEdge(e));
        }
        
        if (cp == null) {
            cp = ControlPath.fromEdge(e, dC.color1, dC.color2, dC.floatValue1, dC.floatValue2);        
        } 
        
        float[] outlineColor = new float[4];
        if (isHighlightedEdge(e)) {
            outlineColor = e == activeNavigationEdge && getClusteredGraph().isActiveElementLocked() ? DrawingContext.activeNavigationEdgeColor : DrawingContext.edgeOutlineColor;
        } else {
            outlineColor = null;
        }

        if (e.isDirected() && isShowArrows()) {
            
        }

        GLUtil.drawWellJoinedCurve(gl, cp.getControlPoints(), cp.getColors(), cp.getWidths(), outlineColor); 

        
        if (e.isDirected() && isShowArrows()) {
            drawEdgeArrow(e, dC.color2);
        }
        
        // The stencil test may have been enabled in computeEdgeInformationForRendering; turning it
        // off keeps it from affecting later drawing.
        gl.glDisable(GL.GL_STENCIL_TEST);
    }
    
    
    /**
     * Draw an arrow at the target position of the given edge.
     * @param e The Edge to draw an arrow for.
     * @param color The color of the arrow.
     */
    private void drawEdgeArrow(Edge e, float color[]) {
        float edgeLength = 0.0f;

        dC.v.set(e.getTarget().actualLocation.x - e.getSource().actualLocation.x, e.getTarget().actualLocation.y - e.getSource().actualLocation.y);
        // Length left after removing two preferred node radii, never negative.
        edgeLength = Math.max(dC.v.length() - preferredNodeRadius * 2 * dC.correctScale, 0.0f);
        
        dC.v.normalize();
        dC.p.set(e.getTarget().actualLocation);
        // The arrow tip sits half the target's radius back from the target center, along the edge.
        dC.p.x += - dC.v.x * e.getTarget().actualRadius * 0.5f;
        dC.p.y += - dC.v.y * e.getTarget().actualRadius * 0.5f;
        float arrowLength = getPreferredArrowSize() * dC.correctScale;
        // The arrow is at most a third of that remaining length long and a quarter of it wide.
        // With a 20 px arrow, correctScale 1 and 80 units remaining, it is 20 long and 12 wide;
        // with 10 remaining, only 3.3 by 2.5.
        arrowLength = Math.min(arrowLength,edgeLength / 3.0f);
        float arrowWidth = getPreferredArrowSize() * dC.correctScale * 0.6f;
        arrowWidth = Math.min(arrowWidth,edgeLength / 4.0f);
        float[] outlineColor = null;
        if (getEdgeDrawingMode() == EdgeDrawingMode.Proportional || isHighlightedEdge(e)) {
            outlineColor = e == activeNavigationEdge && getClusteredGraph().isActiveElementLocked() ? DrawingContext.activeNavigationEdgeColor : DrawingContext.edgeOutlineColor;
        }
        GLUtil.drawArrow(gl, dC.p, dC.v, arrowLength, arrowWidth, color, outlineColor);
    }
    
    /**
     * This is for debug drawing. Draw a dark gray circle around the bounds of every node and the bounding
     * box of every node in red.
     */
    private void drawBoundingBoxes() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glDisable(GL.GL_BLEND);
        gl.glDisable(GL.GL_CULL_FACE);
        
        for (Node node : nodeList) {
            if ((!dropFilteredNodes || !getClusteredGraph().isNodeFiltered(node))) {
                if (dC.clipViewPort.contains(node.actualLocation.x, node.actualLocation.y)) {
                    gl.glPushMatrix();

                    float diameter2 = 0.5f * (float)Math.sqrt(node.getBounds().width*node.getBounds().width+node.getBounds().height*node.getBounds().height);
                    final int subdiv = 40;
                    dC.p.set(node.actualLocation);

                    gl.glTranslatef(dC.p.x,dC.p.y,0.0f);

                    float angle = 0.0f;
                    float angleStep = (float)(2*Math.PI/subdiv);
                    float x = (float)(Math.cos(angle)*diameter2);
                    float y = (float)(Math.sin(angle)*diameter2);

                    Color.DARK_GRAY.getComponents(dC.colorComponents);
                    gl.glColor3fv(dC.colorComponents,0);
                    gl.glBegin(GL.GL_LINE_LOOP);
                    gl.glVertex2d(x, y);
                    do {
                        angle += angleStep;
                        x = (float) (Math.cos(angle) * diameter2);
                        y = (float) (Math.sin(angle) * diameter2);
                        gl.glVertex2d(x, y);
                    } while (angle < 2*Math.PI);

                    gl.glEnd();
                    gl.glPopMatrix();

                    dC.rect.setFrame(node.getBounds());
                    Color.RED.getComponents(dC.colorComponents);
                    gl.glColor3fv(dC.colorComponents,0);
                    gl.glBegin(GL.GL_LINE_LOOP);
                    gl.glVertex2f(dC.rect.x,dC.rect.y);
                    gl.glVertex2f(dC.rect.x + dC.rect.width,dC.rect.y);
                    gl.glVertex2f(dC.rect.x + dC.rect.width,dC.rect.y + dC.rect.height);
                    gl.glVertex2f(dC.rect.x,dC.rect.y + dC.rect.height);
                    gl.glEnd();
                }
            }
        }
        
    }
    
    /** 
     * Draw the ports, only used in port routing mode.
     */
    private void drawPorts() {
        float scale = 0.5f * preferredPortRadius * dC.correctScale;
        float ambience[] = { 0.0f, 0.0f, 0.0f, 0.0f };
        
        if (performPicking) {
            gl.glDisable(GL.GL_LIGHTING);
            gl.glDisable(GL.GL_DEPTH_TEST);
            gl.glDisable(GL.GL_BLEND);
            gl.glDisable(GL.GL_CULL_FACE);
            int i = 0;
            for (Port port : portBasedRouting.getPorts()) {
                // During picking the name is the port's index in getPorts(), which pick() uses for
                // lookup.
                gl.glLoadName(i++);
                
                dC.p.set(port.getLocation());
                
                if (port.isValid() && dC.clipViewPort.contains(dC.p.x, dC.p.y)) {
                    gl.glPushMatrix();   
                    gl.glTranslatef(port.getLocation().x, port.getLocation().y, 0.0f);
                    gl.glScalef(scale, scale, scale);
                    GLUtil.drawDisk(gl, determineLODLevel(scale));
                    gl.glPopMatrix(); 
                }
                
            }
        } else {
            gl.glEnable(GL.GL_LIGHTING);
            gl.glEnable(GL.GL_DEPTH_TEST);
            gl.glDisable(GL.GL_BLEND);
            gl.glEnable(GL.GL_CULL_FACE);
            Color.DARK_GRAY.getColorComponents(dC.colorComponents);
            gl.glMaterialfv(GL.GL_FRONT, GL.GL_DIFFUSE, dC.colorComponents, 0);
            gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, 128.0f);

            for (Port port : portBasedRouting.getPorts()) {
                dC.p.set(port.getLocation());

                if (port.isValid() && dC.clipViewPort.contains(dC.p.x, dC.p.y)) {
                    // The active port, and ports whose cluster is the active node or its parent,
                    // get no ambient term; all other ports get a medium one.
                    if (port == portBasedRouting.getActivePort() || (dC.activeNode != null && (port.getClusterNode() == dC.activeNode || port.getClusterNode() == dC.activeNode.getParent()))) {
                        ambience = DrawingContext.zeroAmbience;
                    } else {
                        ambience = DrawingContext.mediumBrightAmbience;
                    }
                    gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, ambience, 0);
                    gl.glPushMatrix();   
                    gl.glTranslatef(port.getLocation().x, port.getLocation().y, 0.0f);
                    gl.glScalef(scale, scale, scale);
                    gl.glCallList(dC.portListID);
                    gl.glPopMatrix(); 
                }
            }
            
            // The active port is drawn once more, 1.7 times larger, in light red.
            if (portBasedRouting.getActivePort() != null) {
                scale *= 1.7f;
                Constants.lightLightRed.getColorComponents(dC.colorComponents);
                gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, DrawingContext.zeroAmbience, 0);
                gl.glMaterialfv(GL.GL_FRONT, GL.GL_DIFFUSE, dC.colorComponents, 0);
                gl.glPushMatrix();   
                gl.glTranslatef(portBasedRouting.getActivePort().getLocation().x, portBasedRouting.getActivePort().getLocation().y, 0.0f);
                gl.glScalef(scale, scale, scale);
                gl.glCallList(dC.portListID);
                gl.glPopMatrix(); 
            }
        }
    }
    
    
    /**
     * Draw all the nodes and a highlight torus on top of the active node. For every node determine the appropriate
     * LOD, nodes that lay outside the view are culled.
     */
    private void drawNodes() {
        if (performPicking) {
            gl.glDisable(GL.GL_LIGHTING);
            gl.glDisable(GL.GL_DEPTH_TEST);
            gl.glDisable(GL.GL_BLEND);
            gl.glEnable(GL.GL_CULL_FACE);
            for (int i = 0; i < nodeList.size(); ++i) {
                Node node = nodeList.get(i);
                if (isNodeVisible(node)) {
                    gl.glPushMatrix();

                    gl.glTranslatef(node.actualLocation.x, node.actualLocation.y, 0.0f);
                    gl.glScalef(node.actualRadius*0.5f, node.actualRadius*0.5f, node.actualRadius*0.5f);
                    // The name is the node's index in nodeList, as pick() expects. Hidden nodes
                    // simply leave gaps in the numbering.
                    gl.glLoadName(i);
                    GLUtil.drawDisk(gl, determineLODLevel(node));

                    gl.glPopMatrix();
                }
            }
        } else {
            gl.glEnable(GL.GL_LIGHTING);
            gl.glEnable(GL.GL_DEPTH_TEST);
            gl.glDisable(GL.GL_BLEND);
            gl.glEnable(GL.GL_CULL_FACE);
            
            boolean doHighlightActiveNode = false;

            for (int i=0; i<nodeList.size(); ++i) {
                Node node = nodeList.get(i);
                if (isNodeVisible(node)) {
                    if (node == dC.activeNode) {
                        doHighlightActiveNode = true;
                    }

                    int lod = determineLODLevel(node);

                    gl.glPushMatrix();

                    gl.glTranslatef(node.actualLocation.x, node.actualLocation.y, 0.0f);
                    gl.glScalef(node.actualRadius*0.5f, node.actualRadius*0.5f, node.actualRadius*0.5f);
                    gl.glMaterialfv(GL.GL_FRONT, GL.GL_DIFFUSE, node.actualColor, 0);
                    // Filtered nodes get a medium ambient term, unfiltered ones none.
                    gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT,getClusteredGraph().isNodeFiltered(node) ? DrawingContext.mediumBrightAmbience : DrawingContext.zeroAmbience, 0);
                    // Ancestors of the active node get a lower shininess exponent.
                    gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, node.isAncestor(dC.activeNode) ? 16.0f : 128.0f);
                    if (node.isSelected()) {
                        GLUtil.drawTorus(gl, lod);
                    }

                    GLUtil.drawSphere(gl, lod);

                    gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, 128.0f);

                    // Expandable nodes get a glyph: a triangle unless the node is the current
                    // leaf, an arrow otherwise. The outline color is the node color divided by
                    // 0.7, about 1.43 times brighter.
                    if (node.isExpandable()) {
                        // Draw an appropriate glyph
                        if (! node.isCurrentLeaf()) {
                            gl.glCallList(dC.filledTriangleGlyphID);
                        } else {
                            gl.glCallList(dC.filledArrowGlyphID);
                        }
                        for (int j=0; j<3; ++j) {
                            dC.float4v[j] = node.actualColor[j]/0.7f; 
                        }
                        gl.glMaterialfv(GL.GL_FRONT, GL.GL_DIFFUSE, dC.float4v, 0);
                        if (! node.isCurrentLeaf()) {
                            gl.glCallList(dC.outlinedTriangleGlyphID);
                        } else {
                            gl.glCallList(dC.outlinedArrowGlyphID);
                        }
                    }
                    gl.glPopMatrix();
                } 
            }

            // Render active node
            if (doHighlightActiveNode) {
                // In addition to the normal rendering pass, render the highlight torus on top of all.
                final Node node = dC.activeNode;
                
                gl.glPushMatrix();

                // The highlight torus is drawn after all nodes with depth testing off so it stays
                // on top. It is red when the active element is locked and blue otherwise.
                gl.glDisable(GL.GL_DEPTH_TEST);
                Color highlightColor = getClusteredGraph().isActiveElementLocked() ? Constants.lightLightRed : Constants.lightLightBlue;
                highlightColor.getColorComponents(dC.colorComponents);

                gl.glMaterialfv(GL.GL_FRONT, GL.GL_DIFFUSE, dC.colorComponents, 0);
                gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, getClusteredGraph().isNodeFiltered(node) ? DrawingContext.mediumBrightAmbience : DrawingContext.zeroAmbience, 0);
                gl.glTranslatef(node.actualLocation.x, node.actualLocation.y, 0.0f);
                gl.glScalef(node.actualRadius * 0.5f, node.actualRadius * 0.5f, node.actualRadius * 0.5f);
                GLUtil.drawTorus(gl, determineLODLevel(node));

                gl.glPopMatrix();
           }
        }
    }    

    /**
     * Draw the node and cluster labels on top of the graph, optionally with overlap removal.
     */
    private void drawLabels() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_BLEND);
        gl.glDisable(GL.GL_CULL_FACE);

        prepareTextRenderers();
        prepareLabelSetsBottomUp();
        
        boolean doAdvancedLabeling = getLabelMode() == LabelMode.Hierarchical_OverlapRemoval;
        
        if (doAdvancedLabeling) {
            if (clusterLabels.size() > 0 || nodeLabels.size() > 0) {
                // Overlap removal places both label sets within the view, in pixels.
                labeler.loadDataPriority(labels, 0, viewWidth ,0, viewHeight);
                labeler.label_StandardPipelineAll();
            }
        } else {
            for (PointFeature pf : clusterLabels) {
                // Without overlap removal, cluster labels are shifted by half their size so the
                // text is centered on the anchor. View y points down, hence the addition.
                pf.labelResultLeft -= pf.labelWidth/2.0f;
                pf.labelResultBottom += pf.labelHeight/2.0f;
            }
        }
        
        if (nodeLabels.size() > 0)
            drawLabels(plainLabelRenderer, nodeLabels, Color.DARK_GRAY);
        if (clusterLabels.size() > 0)
            drawLabels(largeLabelRenderer, clusterLabels, Color.BLACK);        
 
        // Restores the scene's blend function after text rendering.
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        
    }
    
    private void drawLabels(final TextRenderer renderer, final Vector<PointFeature> pointFeatures, final Color color) {
        final int adjustX, adjustY;
        if (isRenderingPoster) {
            // In poster mode, text coordinates are relative to the current tile, so the tile's
            // origin within the full image is subtracted. Column and row come from params 8 and 7,
            // as in renderPoster.
            renderer.beginRendering(tileRenderer.getParam(TileRenderer.TR_CURRENT_TILE_WIDTH), tileRenderer.getParam(TileRenderer.TR_CURRENT_TILE_HEIGHT)); // Tiles dimensions
            final int left = tileRenderer.getParam(TileRenderer.TR_CURRENT_COLUMN)*(tileRenderer.getParam(TileRenderer.TR_TILE_WIDTH)-2*tileRenderer.getParam(TileRenderer.TR_TILE_BORDER))-tileRenderer.getParam(TileRenderer.TR_TILE_BORDER);
            final int bottom = tileRenderer.getParam(TileRenderer.TR_CURRENT_ROW)*(tileRenderer.getParam(TileRenderer.TR_TILE_HEIGHT)-2*tileRenderer.getParam(TileRenderer.TR_TILE_BORDER))-tileRenderer.getParam(TileRenderer.TR_TILE_BORDER);
            adjustX = -left;
            adjustY = -bottom;
        } else {
            renderer.beginRendering(viewWidth, viewHeight);
            adjustX = 0;
            adjustY = 0;
        }
        
        for (PointFeature pf : pointFeatures) {
            // With overlap removal, labels that found no place are left out.
            if (getLabelMode() == LabelMode.Hierarchical_OverlapRemoval && !pf.labeled) continue;
            // TextRenderer measures y from the bottom, while label results are measured from the
            // top.
            dC.p.set(pf.labelResultLeft,viewHeight-pf.labelResultBottom);
            dC.p.x += (float)adjustX;
            dC.p.y += (float)adjustY;                    
            
            if (isShowLabelOutline()) {
                // Four white copies offset by one pixel form an outline behind the colored text.
                renderer.setColor(Color.WHITE);
                renderer.draw(pf.label, (int) dC.p.x - 1, (int) dC.p.y);
                renderer.draw(pf.label, (int) dC.p.x + 1, (int) dC.p.y);
                renderer.draw(pf.label, (int) dC.p.x, (int) dC.p.y - 1);
                renderer.draw(pf.label, (int) dC.p.x, (int) dC.p.y + 1);
            }
            renderer.setColor(color);
            renderer.draw(pf.label, (int) dC.p.x, (int) dC.p.y);
        }
        
        renderer.endRendering();
    }
    
    /**
     * Draw the elastic rectangle and its operation message.
     */
    private void drawElasticRect() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_BLEND);
        gl.glDisable(GL.GL_CULL_FACE);
        
        // elasticRect is in view pixels and may have a negative width or height while dragging.
        dC.rect.setFrame(elasticRect);
        viewToWorld(dC.rect);
        
        if (dragMode == DragMode.DefineNewViewport)
            gl.glColor4f(0.8f, 1.0f, 0.8f, 0.4f);
        else if (dragMode == DragMode.OpenMultipleNodes || dragMode == DragMode.CloseMultipleNodes)
            gl.glColor4f(1.0f, 0.8f, 0.8f, 0.4f);
        else if (dragMode == DragMode.Select || dragMode == DragMode.Deselect)
            gl.glColor4f(0.8f, 0.8f, 1.0f, 0.4f);
        
        gl.glBegin(GL.GL_TRIANGLE_STRIP);
        gl.glVertex2f(dC.rect.x, dC.rect.y);
        gl.glVertex2f(dC.rect.x + dC.rect.width, dC.rect.y);
        gl.glVertex2f(dC.rect.x, dC.rect.y + dC.rect.height);
        gl.glVertex2f(dC.rect.x + dC.rect.width, dC.rect.y + dC.rect.height);
        gl.glEnd();
        
        gl.glDisable(GL.GL_BLEND);
        
        Color.DARK_GRAY.getComponents(dC.colorComponents);
        gl.glColor3fv(dC.colorComponents,0);
        gl.glBegin(GL.GL_LINE_LOOP);
        gl.glVertex2f(dC.rect.x, dC.rect.y);
        gl.glVertex2f(dC.rect.x + dC.rect.width, dC.rect.y);
        gl.glVertex2f(dC.rect.x + dC.rect.width, dC.rect.y + dC.rect.height);
        gl.glVertex2f(dC.rect.x, dC.rect.y + dC.rect.height);
        gl.glEnd();

        gl.glEnable(GL.GL_BLEND);
        
        prepareTextRenderers();
        String rectMsg = null;
        switch (dragMode) {
        case DefineNewViewport:
            rectMsg = "Zoom in";
            break;
        case Select:
            rectMsg = "Select nodes";
            break;
        case Deselect:
            rectMsg = "Deselect nodes";
            break;
        case OpenMultipleNodes:
            rectMsg = "Expand all nodes";
            break;
        case CloseMultipleNodes:
            rectMsg = "Collapse all nodes";
            break;
        default:
            break;
        }
        
        if (rectMsg != null) {
            rectMsg += " (ESC to abort)";
            // The message sits 3 px above the corner where the drag started, in bottom-up text
            // coordinates.
            dC.p.set(elasticRect.x, viewHeight-elasticRect.y + 3);
            plainTextRenderer.beginRendering(viewWidth, viewHeight);
            plainTextRenderer.setColor(Color.WHITE); 
            plainTextRenderer.draw(rectMsg, (int)dC.p.x - 1, (int)dC.p.y );
            plainTextRenderer.draw(rectMsg, (int)dC.p.x + 1, (int)dC.p.y );
            plainTextRenderer.draw(rectMsg, (int)dC.p.x, (int)dC.p.y + 1);
            plainTextRenderer.draw(rectMsg, (int)dC.p.x, (int)dC.p.y - 1 );
            
            plainTextRenderer.setColor(Color.BLACK);
            plainTextRenderer.draw(rectMsg,(int)dC.p.x,(int)dC.p.y);
            plainTextRenderer.endRendering();
        }
    }
    
    
    /**
     * Draw the radar sector in the current auto-panning direction.
     */
    private void drawRadar() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_BLEND);
        gl.glDisable(GL.GL_CULL_FACE);

        float l = (float) Math.sqrt(panDirection.x * panDirection.x + panDirection.y * panDirection.y);
        dC.p.set((float) viewPort.getCenterX(), (float) viewPort.getCenterY());
        
        if (l > 0) {
            float t = panDirection.x / l;
            float wi = (float)Math.acos(t);
            // 270 - angle equals the polar angle of panDirection in degrees, counterclockwise from
            // +x in [0,360). The sector spans RADAR_ANGLE, i.e. 45° to either side. Panning
            // straight up, (0, +1), gives 90° and a sector from 45° to 135°.
            float angle = 270.0f - (float)(panDirection.y > 0 ? wi*180.0f/Math.PI : 360 - wi*180.0f/Math.PI);
            
            float minAngle = (float)Math.toRadians(270.0f - angle - RADAR_ANGLE/2);
            float maxAngle = (float)Math.toRadians(270.0f - angle + RADAR_ANGLE/2);
            
            // Using the view port diagonal as the radius lets the sector reach past every border.
            float viewPortDiagonal = (float) Math.sqrt(viewPort.width*viewPort.width+viewPort.height*viewPort.height);
            float arc1x = (float)(viewPortDiagonal*Math.cos(minAngle));
            float arc1y = (float)(viewPortDiagonal*Math.sin(minAngle));
            
            float arc2x = (float)(viewPortDiagonal*Math.cos(maxAngle));
            float arc2y = (float)(viewPortDiagonal*Math.sin(maxAngle));

            gl.glPushMatrix();
            // Resets the model view so the sector is drawn around the view port center in world
            // units.
            gl.glLoadIdentity();
            gl.glTranslatef(dC.p.x, dC.p.y, 0);
            gl.glColor4f(0.6f, 1.0f, 0.0f, 0.2f);
            gl.glBegin(GL.GL_TRIANGLES);
            gl.glVertex2f(0, 0);
            gl.glVertex2f(arc1x, arc1y);
            gl.glVertex2f(arc2x, arc2y);
            gl.glEnd();
            gl.glDisable(GL.GL_BLEND);
            gl.glColor3f(0.0f, 0.0f, 0.0f);
            gl.glBegin(GL.GL_LINES);
            gl.glVertex2f(0, 0);
            gl.glVertex2f(arc1x, arc1y);
            gl.glVertex2f(0, 0);
            gl.glVertex2f(arc2x, arc2y);
            gl.glEnd();
            gl.glPopMatrix();
            
        }

    }
    
    /**
     * Draw the lens: a translucent overlay outside the lens (via the stencil) and the lens border.
     */
    private void drawLens() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_BLEND);
        gl.glDisable(GL.GL_CULL_FACE);
        
        gl.glPushMatrix();
        
        gl.glColor4f(1.0f,1.0f,1.0f,0.4f);
        
        gl.glEnable(GL.GL_STENCIL_TEST);
        gl.glBegin(GL.GL_TRIANGLE_STRIP);
        gl.glVertex2f(viewPort.x, viewPort.y);
        gl.glVertex2f(viewPort.x + viewPort.width,viewPort.y);
        gl.glVertex2f(viewPort.x, viewPort.y + viewPort.height);
        gl.glVertex2f(viewPort.x + viewPort.width,viewPort.y + viewPort.height);
        gl.glEnd();
        gl.glDisable(GL.GL_STENCIL_TEST);
        
        gl.glDisable(GL.GL_BLEND);
        
        float worldScope = ((float)getLensRadius() / viewWidth) * viewPort.width;
        final int subdiv = 40;
        dC.p.set(lensPosition.x,lensPosition.y);
        viewToWorld(dC.p);
        gl.glTranslatef(dC.p.x,dC.p.y,0);
        
        float angle = 0.0f;
        float angleStep = (float)(2*Math.PI/subdiv);
        float x = (float)(Math.cos(angle)*worldScope);
        float y = (float)(Math.sin(angle)*worldScope);
        
        Color.DARK_GRAY.getComponents(dC.colorComponents);
        gl.glColor3fv(dC.colorComponents,0);
        gl.glBegin(GL.GL_LINE_LOOP);
        gl.glVertex2d(x, y);
        do {
            angle += angleStep;
            x = (float) (Math.cos(angle) * worldScope);
            y = (float) (Math.sin(angle) * worldScope);
            gl.glVertex2d(x, y);
        } while (angle < 2*Math.PI);
        gl.glEnd();
        
        gl.glPopMatrix();
        
    }
    
    /**
     * Draw the overview at its relative location in the window. We draw everything
     * in screen coordinates.
     */
    private void drawOverview() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_BLEND);
        gl.glDisable(GL.GL_CULL_FACE);
        
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        // Switches to a pixel projection with y pointing down. Everything drawn after this is in
        // screen pixels, so the overview and the pan wheel must come after all world-space
        // drawing.
        gl.glOrtho(0,viewWidth,viewHeight,0,-1.0,1.0);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        dC.rect.x = overview.x * viewWidth;
        dC.rect.y = overview.y * viewHeight;
        dC.rect.width = overview.width * viewWidth;
        dC.rect.height = overview.height * viewHeight;
        
        gl.glColor4f(1.0f, 1.0f, 1.0f,0.9f);
        gl.glBegin(GL.GL_TRIANGLE_STRIP);
        gl.glVertex2d(dC.rect.x, dC.rect.y);
        // The strip uses overview.width and overview.height as the right and bottom edges.
        gl.glVertex2d(dC.rect.x, dC.rect.height);
        gl.glVertex2d(dC.rect.width, dC.rect.y);
        gl.glVertex2d(dC.rect.width, dC.rect.height);
        gl.glEnd();
      
        gl.glDisable(GL.GL_BLEND);
        
        Color.LIGHT_GRAY.getComponents(dC.colorComponents);
        gl.glColor3fv(dC.colorComponents,0);
        gl.glBegin(GL.GL_LINE_LOOP);
            gl.glVertex2d(dC.rect.x,dC.rect.y);
            gl.glVertex2d(dC.rect.width,dC.rect.y);
            gl.glVertex2d(dC.rect.width,dC.rect.height);
            gl.glVertex2d(dC.rect.x,dC.rect.height);
        gl.glEnd();
        
        gl.glPointSize(2.0f);
        gl.glBegin(GL.GL_POINTS);
        for (Node n : nodeList) {
            if (getClusteredGraph().isNodeFiltered(n)) {
                if (isDropFilteredNodes()) {
                    continue;
                } 
                Color.LIGHT_GRAY.getComponents(dC.colorComponents);                
            } else {
                getClusteredGraph().getElementColor(n,getNodeColorAttribute()).getComponents(dC.colorComponents);
            }
            gl.glColor3fv(dC.colorComponents,0);
            dC.p.set(n.actualLocation);
            // Nodes pushed outside the layout bounds by the lens, and all nodes while auto-panning
            // moves them to the border, are plotted at their layout location.
            if (!getGraphLayoutBounds().contains(dC.p.x,dC.p.y) || dragMode == DragMode.AutoPan) {
                dC.p.set(n.getAbsoluteLocation());
            }
            worldToOverview(dC.p);
            gl.glVertex2f(dC.p.x,dC.p.y);
        }
        gl.glEnd();

        dC.p.x = viewPort.x;
        dC.p.y = viewPort.y;
        dC.q.x = viewPort.x + viewPort.width;
        dC.q.y = viewPort.y + viewPort.height;
        worldToOverview(dC.p);
        worldToOverview(dC.q);
        // A view port marker narrower than 4 overview pixels is widened to 4 so it stays visible.
        // Screen y grows downward, so p, the world bottom, has the larger y.
        if ((dC.q.x - dC.p.x) < 4) {
            dC.p.x -= 2;
            dC.q.x += 2;
        }
        if ((dC.p.y - dC.q.y) < 4) {
            dC.p.y += 2;
            dC.q.y -= 2;
        }
        
        // The marker is clamped to the overview rectangle.
        if (dC.p.x < dC.rect.x) dC.p.x = dC.rect.x;
        if (dC.p.x > dC.rect.width) dC.p.x = dC.rect.width;
        if (dC.p.y < dC.rect.y) dC.p.y = dC.rect.y;
        if (dC.p.y > dC.rect.height) dC.p.y = dC.rect.height;

        if (dC.q.x < dC.rect.x) dC.q.x = dC.rect.x;
        if (dC.q.x > dC.rect.width) dC.q.x = dC.rect.width;
        if (dC.q.y < dC.rect.y) dC.q.y = dC.rect.y;
        if (dC.q.y > dC.rect.height) dC.q.y = dC.rect.height;
        
        gl.glColor3f(1.0f,0.3f,0.3f);
        gl.glBegin(GL.GL_LINE_LOOP);
        gl.glVertex2d(dC.p.x, dC.p.y);
        gl.glVertex2d(dC.q.x, dC.p.y);
        gl.glVertex2d(dC.q.x, dC.q.y);
        gl.glVertex2d(dC.p.x, dC.q.y);
        gl.glEnd();
    }
    
    /**
     * Draw the panning wheel.
     */
    private void drawPanWheel() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_BLEND);
        gl.glDisable(GL.GL_CULL_FACE);
        
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrtho(0,viewWidth,viewHeight,0,-1.0,1.0);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
       
        final float s = 2*PAN_WHEEL_RADIUS;
        final float s5 = 0.5f*s;
        final float s25 = 0.25f*s;
        final float s125 = 0.125f*s;
        float angle = 0.0f;
        
        gl.glTranslatef(panWheelLocation.x,panWheelLocation.y,0.0f);
        if (interactionComponent != InteractionComponent.PanWheel) {
            gl.glScalef(0.5f,0.5f,0.5f);
        }
        gl.glCallList(dC.panWheelListID);
        
        if (dragMode == DragMode.AutoPan) {
            float l = (float) Math.sqrt(panDirection.x * panDirection.x + panDirection.y * panDirection.y);
            if (l > 0) {
                float t = panDirection.x / l;
                float wi = (float)Math.acos(t);
                angle = 270.0f - (float)(panDirection.y > 0 ? wi*180.0f/Math.PI : 360 - wi*180.0f/Math.PI);
                gl.glRotatef(angle, 0, 0, 1);
                gl.glColor3f(0.2f,0.2f,1.0f);
                gl.glBegin(GL.GL_TRIANGLES);
                gl.glVertex2f(s125,s25);
                gl.glVertex2f(-s125,s25);
                gl.glVertex2f(0,s5);
                gl.glEnd();
                gl.glColor3f(1.0f,1.0f,0.0f);
                gl.glBegin(GL.GL_LINE_LOOP);
                gl.glVertex2f(s125,s25);
                gl.glVertex2f(0, s5);
                gl.glVertex2f(-s125,s25);
                gl.glEnd();
            }
        }
    }



    /**
     * Determine whether the given node is to be viewed or not.
     */
    private boolean isNodeVisible(final Node node) {
        if (dropFilteredNodes && getClusteredGraph().isNodeFiltered(node)) {
            return false;
        } else if (!dC.clipViewPort.contains(node.actualLocation.x, node.actualLocation.y)) {
            return false;
        }
        return true;
    }

    /**
     * Determine the appropriate level of detail for the given node.
     * @param node The node to inspect.
     * @return The level of detail this node should be drawn with: 0=very fast low quality,1=fast medium quality,2=slow high quality.
     */
    private int determineLODLevel(final Node node) {
        return determineLODLevel(node.actualRadius);
    }
    
    /**
     * Determine the appropriate level of detail for an object with the given extent.
     * @param size Extent of the object.
     * @return The level of detail this node should be drawn with: 0=very fast low quality,1=fast medium quality,2=slow high quality.
     */
    private int determineLODLevel(final float size) {
        // The thresholds are in world units (pixels × correctScale) and are set in display().
        if (size > dC.lodLevel2) {
            return 2;
        } else if (size > dC.lodLevel1) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Determine whether this edge is to be drawn and compute its endpoint colours.
     * @param e The given edge.
     * @param color1 Output RGBA color of the source end. Must be supplied.
     * @param color2 Output RGBA color of the target end. Must be supplied.
     * @return True if the edge is to be drawn.
     */
    private boolean computeEdgeInformationForRendering(final Edge e, final float color1[], final float color2[]) {
        if (getClusteredGraph().isEdgeFiltered(e)) {
            return false;
        }
        final Node n1 = e.getSource();
        final Node n2 = e.getTarget();
        
        if (dropFilteredNodes && (getClusteredGraph().isNodeFiltered(n1) || getClusteredGraph().isNodeFiltered(n2))) {
            return false;
        }

        // Clipping lens in local edge mode
        if (isShowLens() && (getLensMode() == LensMode.LocalEdge || getLensMode() == LensMode.Composite)) {
            // In LocalEdge and Composite lens modes, edges touching a lens node are drawn without
            // the stencil test and all others with it. drawEdge disables the test again
            // afterwards.
            if (dC.nodesInsideLens.contains(n1) || dC.nodesInsideLens.contains(n2)) {
                gl.glDisable(GL.GL_STENCIL_TEST);
            } else {
                gl.glEnable(GL.GL_STENCIL_TEST);
            }
        }
        
        // Compute the colours of the edges endpoints
        switch (getEdgeColorMode()) {
        case Fixed:
            getFixedEdgeColor().getRGBComponents(color1);
            System.arraycopy(color1,0,color2,0,4);
            break;
        case EncodeEdgeAttribute:
            if (getEdgeColorAttribute() == null) {
               // Without attribute, fall back to interpolating the node colors
            } else {
                getClusteredGraph().getElementColor(e, getEdgeColorAttribute()).getRGBComponents(color1);
                System.arraycopy(color1,0,color2,0,4);
                break;
            }
        // Also reached by fall-through from EncodeEdgeAttribute when no edge attribute is set.
        case InterpolateNodeColors:
            System.arraycopy(n1.actualColor,0,color1,0,4);
            System.arraycopy(n2.actualColor,0,color2,0,4);
            break;
        default:
        }
        
        final float edgeFadeAmount = 0.125f;
        if (isFadeEdges() || isClipEdges()) {
            int outSide = 0;
            if (!dC.clipViewPort.contains(n1.actualLocation.x,n1.actualLocation.y)) {
                outSide++;
            }
            if (!dC.clipViewPort.contains(n2.actualLocation.x,n2.actualLocation.y)) {
                outSide++;
            }
            
            // Clipping drops only edges with both ends outside the enlarged view port. Fading
            // applies as soon as one end is outside.
            if (isClipEdges() && outSide == 2) {
                return false;
            }
            if (isFadeEdges() && outSide > 0) {
                color1[3] = edgeFadeAmount;
                color2[3] = edgeFadeAmount;
            }
        }
        
        if (!dropFilteredNodes && (getClusteredGraph().isNodeFiltered(n1) || getClusteredGraph().isNodeFiltered(n2))) {
            color1[3] = edgeFadeAmount;
            color2[3] = edgeFadeAmount;
        }
        
        // A non-empty k=0 set overrides all earlier fading. Edges with both ends in the set are
        // opaque, edges with one end in it are faded when fadeNeighbors is on, and all others are
        // skipped.
        if (dC.kZeroNodes.size() > 0) {
            color1[3] = 1.0f;
            color2[3] = 1.0f;
            
            if (!dC.kZeroNodes.contains(n1) || !dC.kZeroNodes.contains(n2)) {
                if (fadeNeighbors && (dC.kZeroNodes.contains(n1) || dC.kZeroNodes.contains(n2))) {
                    color1[3] = edgeFadeAmount;
                    color2[3] = edgeFadeAmount;
                } else {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Enqueue layout workers for all visible nodes that have no layout yet.
     */
    private void runLayoutComputation() {
        synchronized(SynchroLock) { 
            ArrayList<Node> noLayoutNodes = new ArrayList<Node>();
            findNodesWithoutLayout(getClusteredGraph().getRoot(), noLayoutNodes);
            
            for (Node noLayout : noLayoutNodes) {
                // Process this node
                LayoutWorker lw = new LayoutWorker(noLayout, this,  Layout.LayoutStyle.AUTO, updateInternalDataRunnable);
                SwingWorkerScheduler.getInstance().enqueueTask(lw);
            }
        }
    }
    
    private void findNodesWithoutLayout(final Node node, final ArrayList<Node> nodesWithoutLayout) {
        // Recurses only through the root and through expanded nodes that are not current leaves,
        // so collapsed subtrees are skipped.
        if (node == getClusteredGraph().getRoot() || (node.isExpanded() && !node.isCurrentLeaf())) {
            if (node.getLayoutStatus() == Layout.LayoutStatus.NO_LAYOUT) {
                nodesWithoutLayout.add(node);
            }
            
            for (Node c : node.getChildren())
                findNodesWithoutLayout(c, nodesWithoutLayout);
        }
    }
    
    /**
     * Run a collapse/expand animation, preceded by a view port animation to the affected nodes and, on collapse,
     * followed by a view port animation to their parents.
     * @param e The GraphEvent to animate.
     */
    private void runExpandCollapseAnimation(final GraphEvent e) {
        final SwingWorkerEx<Void,Void> runAnim = new SwingWorkerEx<Void,Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                cancelAnimations();
                
                Rectangle2D.Float preAnimViewport = GeomUtil.computeViewPortForNodes(viewWidth, viewHeight, e.getNodes());
                
                Rectangle2D.Float postAnimViewport = null;
                if (e.isNodeClosedEvent()) {
                    // When the nodes are being collapsed, the parents are focused afterwards.
                    HashSet<Node> parents = new HashSet<Node>();
                    
                    for (Node n : e.getNodes()) {
                        parents.add(n.getParent());
                    }
                    postAnimViewport = GeomUtil.computeViewPortForNodes(viewWidth, viewHeight, parents);
                }
                
                // Queue order: view port to the affected nodes, then the expand or collapse
                // animation, then, on collapse only, the view port to their parents.
                enqueueAnimation(new ViewPortAnimation(GraphViewPanel.this, GraphViewPanel.this, preAnimViewport));

                ExpandCollapseAnimation expandCollapseAnim;
                if (e.isNodeOpenedEvent()) {
                    expandCollapseAnim = new ExpandCollapseAnimation(GraphViewPanel.this, e.getNodes(), ExpandCollapseAnimation.AnimationDirection.Expand, EXPAND_COLLAPSE_DURATION, updateInternalDataRunnable, null);
                } else {
                    expandCollapseAnim = new ExpandCollapseAnimation(GraphViewPanel.this, e.getNodes(), ExpandCollapseAnimation.AnimationDirection.Collapse, EXPAND_COLLAPSE_DURATION, null, updateInternalDataRunnable);
                }
                enqueueAnimation(expandCollapseAnim);
                
                if (e.isNodeClosedEvent()) {
                    enqueueAnimation(new ViewPortAnimation(GraphViewPanel.this, GraphViewPanel.this, postAnimViewport));                
                }
                return null;
            } };

        SwingWorkerScheduler.getInstance().enqueueTask(runAnim);                
    }

    
    /**
     * Provide the direction and speed for automatic panning from the location on the panning wheel.
     */
    private void determinePanDirection(final MouseEvent e) {
        panDirection.x = e.getX() - panWheelLocation.x;
        panDirection.y = e.getY() - panWheelLocation.y;
        float d = (float)Math.sqrt(panDirection.x * panDirection.x + panDirection.y * panDirection.y);
        // At the exact wheel center the direction stays (0,0).
        if (d != 0) {
            // Speed grows with distance from the wheel center up to the wheel radius, reaching at
            // most 3% of the larger view port side per tick. Pointing 20 px from the center of a
            // 40 px wheel over a 1000-unit view port gives 15 world units per tick.
            panDirection.x = panDirection.x / d * Math.min(PAN_WHEEL_RADIUS, d) / PAN_WHEEL_RADIUS;
            panDirection.y = panDirection.y / d * Math.min(PAN_WHEEL_RADIUS, d) / PAN_WHEEL_RADIUS;
            panDirection.x *= Math.max(viewPort.width, viewPort.height) * 0.03f;
            panDirection.y *= Math.max(viewPort.width, viewPort.height) * 0.03f;
            // Screen y points down, world y up.
            panDirection.y = -panDirection.y;
        }
    }
    
    private boolean isActiveEdge(final Edge e) {
        return getClusteredGraph().getActiveEdge() == e;
    }
    
    private boolean isNavigation(final Edge e) {
        return navigationEdges.contains(e);
    }
    
    private boolean isActiveNavigation(final Edge e) {
        return activeNavigationEdge == e;
    }
    
    private boolean isActivePortEdge(final Edge e) {
        return getEdgeRoutingMode() == EdgeRoutingMode.Ported && portBasedRouting.getActivePort() != null && portBasedRouting.getActivePort().getEdgeGroup().getEdges().contains(e);
    }
    
    private boolean isHighlightedEdge(final Edge e) {
        return (isActiveEdge(e) || isNavigation(e) || isActiveNavigation(e) || isActivePortEdge(e));
    }
    
    /**
     * Determine whether this node is currently inside the lens area.
     * @param node Node to query.
     * @return True if the node lies inside the lens.
     */
    private boolean isNodeInsideLens(final Node node) {
        // Converts the lens radius from pixels to world units and compares it with the drawn
        // location after animation.
        final float worldScope = ((float) getLensRadius() / viewWidth) * viewPort.width;
        final Point2f c = new Point2f(lensPosition.x, lensPosition.y);
        viewToWorld(c);
        boolean wasNodeInLens = c.distance(node.actualLocation) < worldScope;
        return wasNodeInLens;        
    }
    
    /**
     * Determine whether this point is currently inside the lens area.
     * @param p Point to query in view coordinates.
     * @return True if the point lies inside the lens.
     */
    private boolean isPointInsideLens(final Point2f p) {
        // Both values are in view pixels.
        return lensPosition.distance(p) < lensRadius;
    }
    
    /**
     * Move all nodes that lie in the radar sector of the current panning direction onto the border of the view
     * port, along the line from the view port center to the node.
     */
    private void bringNodesToViewPortBorderTransform() {
        // With no pan direction the range stays empty (1 > -1), so no node moves.
        float minAngle = 1.0f;
        float maxAngle = -1.0f;
        
        final Point2f c = new Point2f((float)viewPort.getCenterX(),(float)viewPort.getCenterY());
        Line2D.Float rL[] = new Line2D.Float[4];
        rL[0] = new Line2D.Float(viewPort.x,viewPort.y,viewPort.x + viewPort.width,viewPort.y);
        rL[1] = new Line2D.Float(viewPort.x + viewPort.width,viewPort.y,viewPort.x + viewPort.width,viewPort.y + viewPort.height);
        rL[2] = new Line2D.Float(viewPort.x + viewPort.width,viewPort.y + viewPort.height,viewPort.x,viewPort.y + viewPort.height);
        rL[3] = new Line2D.Float(viewPort.x,viewPort.y + viewPort.height,viewPort.x,viewPort.y);
        
        float l = (float) Math.sqrt(panDirection.x * panDirection.x + panDirection.y * panDirection.y);
        
        if (l > 0) {
            float t = panDirection.x / l;
            float wi = (float)Math.acos(t);
            // Same angle mapping as in drawRadar. Node angles below use it too, so the comparison
            // happens in one space.
            float angle = 270.0f - (float)(panDirection.y > 0 ? wi*180.0f/Math.PI : 360 - wi*180.0f/Math.PI);
            minAngle = angle - RADAR_ANGLE/2;
            maxAngle = angle + RADAR_ANGLE/2;
        }

        for (Node node : nodeList) {
            float dx = node.actualLocation.x - c.x;
            float dy = node.actualLocation.y - c.y;
            float d = (float)Math.sqrt(dx*dx+dy*dy);
            if (d > 0) {
                float t = dx / d;
                float wi = (float)Math.acos(t);
                float angle = 270.0f - (float)(dy > 0 ? wi*180.0f/Math.PI : 360 - wi*180.0f/Math.PI);                
                if (angle >= minAngle && angle <= maxAngle) {
                    Line2D.Float ray = new Line2D.Float(c.x, c.y, node.actualLocation.x, node.actualLocation.y);
                    viewPort.intersectsLine(ray);
                    Point2f intersect = new Point2f(node.actualLocation.x, node.actualLocation.y);
                    for (int i=0; i<4; ++i) {
                        // This is a parametric segment intersection: ua is the position along the
                        // ray from the center to the node, ub the position along the border edge,
                        // and both in [0,1] means they cross. A node inside the view port produces
                        // no crossing and keeps its location, so only nodes beyond the border
                        // within the sector are pulled onto it. Parallel edges give a zero
                        // denominator, and the resulting NaN or infinite values fail the test.
                        float ua = (rL[i].x2 - rL[i].x1)*(ray.y1 - rL[i].y1) - (rL[i].y2 - rL[i].y1)*(ray.x1 - rL[i].x1);
                        ua /= (rL[i].y2 - rL[i].y1)*(ray.x2 - ray.x1) - (rL[i].x2 - rL[i].x1)*(ray.y2 - ray.y1);
                        float ub = (ray.x2 - ray.x1)*(ray.y1 - rL[i].y1) - (ray.y2 - ray.y1)*(ray.x1 - rL[i].x1);
                        ub /= (rL[i].y2 - rL[i].y1)*(ray.x2 - ray.x1) - (rL[i].x2 - rL[i].x1)*(ray.y2 - ray.y1);
                        if (ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1) {
                            // The ray crosses this border segment; take the intersection point.
                            intersect.set(ray.x1 + ua * (ray.x2 - ray.x1), ray.y1 + ua * (ray.y2 - ray.y1));
                            break;
                        }
                    }
                    node.actualLocation.set(intersect);
                }
            }
        }
    }

    /**
     * Pull the neighbors of the nodes inside the lens towards these nodes. The displacement of each neighbor is
     * a weighted sum over all connected lens nodes, depending on the distance of the lens nodes to the lens
     * center and the farthest neighbor distance.
     * @param lensNodes Nodes that have been identified to lay inside the lens area.
     */
    private void bringNeighborsToLensTransform(final HashSet<Node> lensNodes) {
        // fixsize is world units per screen pixel and is used to turn the preferred node radius
        // into world units. worldScope is the lens radius in world units: a 100 px lens in a 500
        // px wide view showing 1000 world units gives 200.
        final float fixsize = viewPort.width / viewWidth;
        final float worldScope = ((float)getLensRadius() / viewWidth) * viewPort.width;

        final Point2f worldLensPosition = new Point2f(lensPosition.x,lensPosition.y);
        viewToWorld(worldLensPosition);
        
        // Collect all nodes, that are connected to one of the nodes in the lens area
        final HashMap<Node, HashSet<Node>> neighbors = new HashMap<Node, HashSet<Node>>();
        final HashMap<Node, float[]> dwm = new HashMap<Node, float[]>();
        // These are indices into the per-lens-node array. PERI_DST is the lens node's distance
        // from the lens center minus one preferred node radius, never below 0. MAX_NEIGHBOR_DST is
        // the distance of its farthest outside neighbor from the lens center. WEIGHT is its share
        // when one neighbor is connected to several lens nodes.
        final int PERI_DST = 0, MAX_NEIGHBOR_DST = 1, WEIGHT = 2;
        for (Node lensNode : lensNodes) {
            // This stays at -Float.MAX_VALUE when every neighbor of the lens node also lies inside
            // the lens. Such a lens node then appears in no neighbor set, so the value is never
            // read.
            float maxDist = -Float.MAX_VALUE;
            for (Node neigh : getViewNodeContext(lensNode).antichainConnectedNodes) {
                // Neighbors that are themselves inside the lens are not pulled.
                if (lensNodes.contains(neigh)) continue;
                if (!neighbors.containsKey(neigh)) {
                    neighbors.put(neigh, new HashSet<Node>());
                }
                neighbors.get(neigh).add(lensNode);
                
                float dist = neigh.actualLocation.distance(worldLensPosition);
                if (dist > maxDist) {
                    maxDist = dist;
                }
            }

            float[] o = new float[3];
            o[PERI_DST] = Math.max(0,(lensNode.actualLocation.distance(worldLensPosition) - getPreferredNodeRadius()*fixsize));
            o[MAX_NEIGHBOR_DST] = maxDist;
            dwm.put(lensNode, o);
        }
        
        for (Map.Entry<Node,HashSet<Node>> neighborEntry : neighbors.entrySet()) {
            float sumDx = 0.0f, sumDy = 0.0f;
            float sumLensDst = 0.0f;
            float sumWeight = 0.0f; 
            Node zeroDstNode = null;
            
            for (Node lensNode : neighborEntry.getValue()) {
                float dist = dwm.get(lensNode)[PERI_DST];
                sumLensDst += dist;
                // A lens node within one preferred node radius of the center has PERI_DST 0. If
                // several do, whichever the set yields last alone attracts the neighbor.
                if (dist <= 0) {
                    zeroDstNode = lensNode;
                }
            }
            for (Node lensNode : neighborEntry.getValue()) {
                float[] o = dwm.get(lensNode);
                // The 64th power makes lens nodes near the center dominate. A lens node at 10% of
                // the lens radius weighs 0.9^64, about 0.0012, against 1.0 at PERI_DST 0.
                o[WEIGHT] = (float) Math.pow(1.0f-(o[PERI_DST]/worldScope),64);
                sumWeight += o[WEIGHT];
            }

            // Accumulate the weighted displacement towards all connected lens nodes.
            for (Node lensNode : neighborEntry.getValue()) {
                float[] o = dwm.get(lensNode);
                // scale is the fraction of the way the neighbor moves toward this lens node. With
                // s = worldScope / MAX_NEIGHBOR_DST it is 1 - s when the lens node sits at the
                // center and falls linearly to 0 at the rim. For example, worldScope 200 and a
                // farthest neighbor at 800 give 0.75 at the center. Neighbors lie outside the
                // lens, so MAX_NEIGHBOR_DST is at least worldScope and scale stays within [0, 1 -
                // s].
                float scale = worldScope/o[MAX_NEIGHBOR_DST];
                scale = 1.0f - (scale + (1.0f-scale)*(o[PERI_DST]/worldScope));
                
                float weight;
                if (zeroDstNode != null) {
                    weight = lensNode == zeroDstNode ? 1.0f : 0.0f;
                } else {
                    // A neighbor attached to one lens node follows it with full weight. With
                    // several, the weights are normalized to sum to 1 unless all of them are 0.
                    if (neighborEntry.getValue().size() > 1) {
                        weight = o[WEIGHT];
                        if (sumWeight != 0) {
                            weight /= sumWeight;
                        }
                    } else {
                        weight = 1.0f;
                    }
                }
                float dx = lensNode.actualLocation.x - neighborEntry.getKey().actualLocation.x;
                float dy = lensNode.actualLocation.y - neighborEntry.getKey().actualLocation.y;
                dx *= scale*weight;
                dy *= scale*weight;
                sumDx += dx;
                sumDy += dy;
            }

            // Only actualLocation changes, and it is rebuilt from the layout location every frame,
            // so the pull never accumulates.
            neighborEntry.getKey().actualLocation.x += sumDx;
            neighborEntry.getKey().actualLocation.y += sumDy;
        }
    }
    
    /**
     * Transform a point if it lays inside the lens.
     * @param p Point to transform. 
     * @return True if the point was transformed, false otherwise.
     */
    private boolean fishEyeTransform(final Point2f p) {
        return fishEyeTransform(p,lensPosition, lensRadius, fishEyeMagnification);
    }
    
    /**
     * Transform a given point if it lays inside the lens, using the given magnification.
     * @param p Point to transform.
     * @param lensCenter Center point of the circular lens area in view coordinates.
     * @param scope Radius of the lens area in view coordinates.
     * @param magnification Magnification (displacement scaling) parameter to use.
     * @return True if the point was transformed, false otherwise.
     */
    private boolean fishEyeTransform(final Point2f p, final Point2f lensCenter, final float scope, final float magnification) {
        // scope is in view pixels and is converted to world units at the current zoom.
        final float worldScope = scope / viewWidth * viewPort.width;
        final Point2f c = new Point2f(lensCenter);
        viewToWorld(c);
        final Point2f d = new Point2f(p.x - c.x,p.y - c.y);
        final float dst2 = d.x*d.x+d.y*d.y;
        final float dst = (float)Math.sqrt(dst2);
        
        if (dst <= worldScope) {
            float dq = dst/worldScope;
            // This is a radial distortion of the normalized distance dq in [0,1]: dq_new =
            // (m+1)·dq / (m·dq+1). The center and the rim stay fixed and points in between move
            // outward. With m = 4, a point at half the radius goes to 5·0.5/3 ≈ 0.83 of the
            // radius.
            float dq_new = (magnification+1.0f)*dq/(magnification*dq+1.0f);
            // At the exact center dq is 0 and the point stays where it is.
            float dq_change = dq != 0 ? dq_new / dq : 0.0f;
            
            // This equals c + d·dq_change, so the point moves only along its ray from the lens
            // center.
            p.x = d.x*dq_change + p.x - d.x;
            p.y = d.y*dq_change + p.y - d.y;
            return true;
        }
        return false;
    }
    
    /**
     * Transform a given point during animation transformations, expand move outwards, collapse move nodes inwards.
     * @param p The point to transform.
     * @param origin The origin of the displacement.
     * @param direction Direction to use for displacement. Greater than 0 is expand.
     * @param factor The anim factor.
     */
    private void animTransform(final Point2f p, final Point2f origin, final int direction, final float factor) {
        if (direction > 0) {
            // Expand moves nodes outward from the origin as factor goes from 0 to 1, and collapse
            // moves them back in. On expand, a factor of 0.25 places a node a quarter of the way
            // from the origin to its layout position.
            p.x = origin.x + (p.x - origin.x) * factor;
            p.y = origin.y + (p.y - origin.y) * factor;
        } else {
            p.x = origin.x + (p.x - origin.x) * (1.0f - factor);
            p.y = origin.y + (p.y - origin.y) * (1.0f - factor);
        }
    }
    
    @Override
    public Rectangle2D.Float getViewPort() {
        return viewPort;
    }
    
    public void setViewPortToNodes(Collection<Node> nodes) {
        viewPort.setFrame(GeomUtil.computeViewPortForNodes(viewWidth, viewHeight, nodes));
    }

    /**
     * Animate the view port to the given destination, cancelling the previous view port animation.
     * @param destination The destination.
     */
    protected void animateToViewPort(final Rectangle2D destination) {
        if (destination != null) {
            if (vpa != null) {
                vpa.cancel();
            }
            vpa = new ViewPortAnimation(this, this, destination);
            enqueueAnimation(vpa);
        }
    }

    /**
     * Translate from view to world coordinates.
     * @param p By the left-upper-corner relative location in screen pixels. gets overwritten
     */
    protected final void viewToWorld(final Point2f p) {
        // View pixels have y pointing down from the top-left corner; world y grows upward. With
        // view port (0,0,1000,1000) in a 500×500 view, pixel (100,100) maps to (200,800).
        p.x = viewPort.x + viewPort.width * (p.x / viewWidth);
        p.y = viewPort.y + viewPort.height * (1.0f - p.y / viewHeight);
    }
    
    /**
     * Translate from world to view coordinates.
     * @param p Location in world coordinates. gets overwritten
     */
    protected final void worldToView(final Point2f p) {
        p.x = (p.x - viewPort.x) / viewPort.width * viewWidth;
        p.y = (1.0f - (p.y - viewPort.y) / viewPort.height) * viewHeight;
    }
    
    /**
     * Translate from view to world coordinates.
     * @param r By the left-upper-corner relative location in screen pixels. gets overwritten
     */
    protected final void viewToWorld(final Rectangle2D.Float r) {
        // Converts the top-left corner, then subtracts the height so r.y ends as the bottom edge
        // in world units. In the example above, pixel rectangle (100,100,50,50) becomes
        // (200,700,100,100).
        r.x = viewPort.x + viewPort.width * (r.x / viewWidth);
        r.y = viewPort.y + viewPort.height * (1.0f - r.y / viewHeight);
        r.width *= (viewPort.width / viewWidth);
        r.height *= (viewPort.height / viewHeight);
        r.y -= r.height;
    }
    
    /**
     * Translate from world to view coordinates.
     * @param r Rectangle in world coordinates. gets overwritten
     */
    protected final void worldToView(final Rectangle2D.Float r) {
        // Moves to the world top edge first because that edge maps to the rectangle's top in view
        // pixels. This must precede the y conversion.
        r.y += r.height;
        r.height *= (viewHeight / viewPort.height);
        r.width *= (viewWidth / viewPort.width);
        r.y = (1.0f - (r.y - viewPort.y) / viewPort.height) * viewHeight;
        r.x = (r.x - viewPort.x) / viewPort.width * viewWidth;
    }
    
    
    /**
     * Translate from overview to world coordinates.
     * @param p By the left-upper-corner relative location in screen pixels. gets overwritten
     */
    protected final void overviewToWorld(final Point2f p) {
        float t;
        // t is the fraction across the overview, measured against its right edge stored in width.
        // y is inverted because world y grows upward while screen y grows downward.
        t = (p.x / viewWidth - overview.x) / (overview.width - overview.x);
        p.x = getGraphLayoutBounds().x + t * getGraphLayoutBounds().width;
        t = 1.0f - (p.y / viewHeight - overview.y) / (overview.height - overview.y);
        p.y = getGraphLayoutBounds().y + t * getGraphLayoutBounds().height; 
    }

    /**
     * Translate from world to overview coordinates.
     * @param p Location in world coordinates. gets overwritten with screen pixels
     */
    protected final void worldToOverview(final Point2f p) {
        float t;
        // Inverse of overviewToWorld; p ends up in screen pixels with y pointing down.
        t = (p.x - getGraphLayoutBounds().x) / getGraphLayoutBounds().width;
        p.x = (overview.x + t * (overview.width  - overview.x)) * viewWidth;
        t = 1.0f - (p.y - getGraphLayoutBounds().y) / getGraphLayoutBounds().height;
        p.y = (overview.y + t * (overview.height - overview.y)) * viewHeight;
    }

    /**
     * Compute the convex hull of all drawn nodes that are descendants of the given node.
     * @param node The node that is to be visually wrapped in a hull.
     * @return The hull vertices in world coordinates.
     */
    public Vector<Point2f> computeHullFor(final Node node) {
        final Vector<Point2f> points = new Vector<Point2f>();
        
        for (Node n : nodeList) {
            if (isDropFilteredNodes() && getClusteredGraph().isNodeFiltered(n)) {
                continue;
            }
            // Only strict descendants count, since the walk starts at the parent. Positions
            // include lens and animation displacement.
            for (Node p = n.getParent(); p != null; p = p.getParent()) {
                if (p == node) {
                    points.add(new Point2f(n.actualLocation.x, n.actualLocation.y));
                    break;
                }
            }
        }
        
        final Vector<Point2f> hull = new Vector<Point2f>(GrahamScanHull.getHullPoints(points));
        return hull;
    }
    
    
    /**
     * Get the bounds of the root node.
     * @return Bounding-box in world coordinates. 
     */
    private Rectangle2D.Float getGraphLayoutBounds() {
        return getClusteredGraph().getRoot().getBounds();
    }
    
    /**
     * Render a highres image of this graph and save it.
     * @param imageWidth Virtual target width in pixels.
     * @param imageHeight Virtual target height in pixels.
     * @param doTiles When true, the poster is rendered as separate tiles, whose file-names are adjusted accordingly. Else a large image is written.
     * @param tileWidth Target width of one single tile.
     * @param tileHeight Target height of one single tile.
     * @param posterFile Output file.
     */
    public void renderPoster(int imageWidth, int imageHeight, boolean doTiles, int tileWidth, int tileHeight, File posterFile) {
        if (! GLDrawableFactory.getFactory().canCreateGLPbuffer()) {
            Logger.getLogger("cgv").severe("Poster rendering requires pbuffer support. Your graphics card does not provide pbuffers.");
            return;
        }
        
        final int oldViewWidth = viewWidth;
        final int oldViewHeight = viewHeight;
        
        // viewWidth and viewHeight take the poster size for the whole render, so pixel-based
        // sizes, labels and LOD match the poster resolution. They are restored at the end.
        viewWidth = imageWidth;
        viewHeight = imageHeight;
        
        tileRenderer.setTileSize(tileWidth, tileHeight, 0);
        tileRenderer.setImageSize(imageWidth, imageHeight);
        
        BufferedImage img = null;
        Buffer buf = null;
        
        if (doTiles) {
            // The tile renderer writes BGR bytes directly into the image's backing array, matching
            // TYPE_3BYTE_BGR.
            img = new BufferedImage(tileWidth,tileHeight,BufferedImage.TYPE_3BYTE_BGR);
            buf = ByteBuffer.wrap(((DataBufferByte) img.getRaster().getDataBuffer()).getData());
            tileRenderer.setTileBuffer(GL.GL_BGR,GL.GL_UNSIGNED_BYTE,buf);
            // In tile mode the .png suffix is dropped, and each tile is written as
            // name.tileCCxRR.png with a two-digit column and row.
            String name = posterFile.getAbsolutePath().replaceAll(".png$","");
            posterFile = new File(name);
        } else {
            img = new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_3BYTE_BGR);
            buf = ByteBuffer.wrap(((DataBufferByte) img.getRaster().getDataBuffer()).getData());
            tileRenderer.setImageBuffer(GL.GL_BGR,GL.GL_UNSIGNED_BYTE,buf);
        }

        // Copy the view port, change view port size to the fit the dimensions
        Rectangle2D.Float oldViewPort = new Rectangle2D.Float();
        oldViewPort.setFrame(getViewPort());            
        GeomUtil.makeRectangleFitToView(viewWidth, viewHeight, viewPort, false, true);

        float fixsize = viewPort.width / viewWidth;
        // Same depth range as render(), using the poster's world units per pixel.
        tileRenderer.trOrtho(viewPort.getMinX(), viewPort.getMaxX(), viewPort.getMinY(), viewPort.getMaxY(), -maxNodeDisplayRadius * fixsize * 1.2, 0.0);

        final GLCapabilities capabilities = new GLCapabilities();
        capabilities.setHardwareAccelerated(true);
        capabilities.setDoubleBuffered(false);
        capabilities.setSampleBuffers(true);
        capabilities.setNumSamples(4);
        capabilities.setStencilBits(1);

        final GLPbuffer pbuff = GLDrawableFactory.getFactory().createGLPbuffer(capabilities, null, tileWidth,tileHeight,GLUtil.getSharedContext());
        final GLContext context = pbuff.getContext();
        if (context.makeCurrent() == 0) {
            Logger.getLogger("cgv").severe("Tile renderer's buffer context could not be made current. No poster rendered.");
            viewWidth = oldViewWidth;
            viewHeight = oldViewHeight;
            viewPort.setFrame(oldViewPort);
            pbuff.destroy();
            return;
        }

        final GL pbuffGl = pbuff.getGL();
        // Sets up GL state and display lists on the pbuffer's context.
        init(pbuff);
        // Font rendering must be reinitialized with every new GL instance a pbuffer uses. Forces all renderers to recreate themselves.
        textRenderersValid = false;
        
        isRenderingPoster = true;
        boolean hasMoreTiles = false;
        do {
            tileRenderer.beginTile(pbuffGl);
            // display() skips viewport and projection setup while isRenderingPoster is set,
            // leaving it to the tile renderer.
            display(pbuff);

            // Compose the file name using coordinates within the tile grid
            String fN = posterFile.getAbsolutePath();
            if (doTiles) {
                int col = tileRenderer.getParam(TileRenderer.TR_CURRENT_COLUMN);
                String cS = col < 10 ? "0" + col : "" + col;
                int row = tileRenderer.getParam(TileRenderer.TR_CURRENT_ROW);
                String rS = row < 10 ? "0" + row : "" + row;
                fN = fN + ".tile" + cS + "x" + rS + ".png";
            }
            
            hasMoreTiles = tileRenderer.endTile(pbuffGl);
            if (doTiles) {
                final File file = new File(fN);
                // Flip each tile
                ImageUtil.flipImageVertically(img);
                try {
                    if (!ImageIO.write(img,FileUtil.getFileSuffix(file), file))
                        Logger.getLogger("cgv").severe("Error writing file '" + file + "' using ImageIO (unsupported file format?)"); 
                } catch (IOException e) {
                    Logger.getLogger("cgv").log(Level.SEVERE, "Writing file '" + file + "' caused an exception: " + e.getMessage(), e);
                }                
            }
        } while (hasMoreTiles);
        
        if (!doTiles) {
            ImageUtil.flipImageVertically(img);
            try {
                if (!ImageIO.write(img,FileUtil.getFileSuffix(posterFile),posterFile)) 
                    Logger.getLogger("cgv").severe("Error writing file '" + posterFile + "' using ImageIO (unsupported file format?)");
            } catch (IOException e) {
                Logger.getLogger("cgv").log(Level.SEVERE, "Writing file '" + posterFile + "' caused an exception: " + e.getMessage(), e);
            }
        }
        
        
        img = null;
        buf = null;
        context.release();
        
        pbuff.destroy();
        
        Runtime.getRuntime().gc();
        
        viewWidth = oldViewWidth;
        viewHeight = oldViewHeight;
        viewPort.setFrame(oldViewPort);
        isRenderingPoster = false;
        // Text renderers were created for the pbuffer context and must be recreated for the panel.
        textRenderersValid = false;
    }


    public void setShowNodes(boolean showNodes) {
        this.showNodes = showNodes;
        repaint();
        firePropertyChange(PARAM_SHOW_NODES.getName(), null, this.showNodes);
    }


    public boolean isShowNodes() {
        return showNodes;
    }


    public void setShowEdges(boolean showEdges) {
        this.showEdges = showEdges;
        repaint();
        firePropertyChange(PARAM_SHOW_EDGES.getName(), null, this.showEdges);
    }


    public boolean isShowEdges() {
        return showEdges;
    }
    
    
    public void setShowArrows(boolean showEdgeArrows) {
        this.showArrows = showEdgeArrows;
        repaint();
        firePropertyChange(PARAM_SHOW_ARROWS.getName(), null, this.showArrows);
    }

    public boolean isShowArrows() {
        return showArrows;
    }
    
    
    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowOverview(boolean showOverview) {
        this.showOverview = showOverview;
    }

    public boolean isShowOverview() {
        return showOverview;
    }
    
    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    /** Switch to see tooltips on nodes and edges while hovering over them with the mouse. */
    public void setShowToolTips(boolean showToolTips) {
        this.showToolTips = showToolTips;
        // The tooltips are set on the GL panel, so that is where they are cleared.
        if (! this.showToolTips && g3d instanceof JComponent) {
            ((JComponent)g3d).setToolTipText(null);
        }
    }

    public boolean isShowToolTips() {
        return showToolTips;
    }
    
    public void setShowShadows(boolean showShadow) {
        this.showShadows = showShadow;
    }
    
    public boolean isShowShadows() {
        return showShadows;
    }
    
    public void setLabelFontFamily(String labelFontFamily) {
        this.labelFontFamily = labelFontFamily;
        setLabelFont(new Font(labelFontFamily, labelFont.getStyle(), labelFont.getSize()));
    }

    public String getLabelFontFamily() {
        return labelFontFamily;
    }
    
    public void setLabelFontSize(final int labelFontSize) {
        this.labelFontSize = labelFontSize;
        // Clamped to 8 through 30.
        if (this.labelFontSize < 8) {
            this.labelFontSize = 8;
        } else if (this.labelFontSize > 30) {
            this.labelFontSize = 30;
        }
        
        setLabelFont(new Font(labelFont.getFamily(), labelFont.getStyle(), this.labelFontSize));
    }
    
    public int getLabelFontSize() {
        return labelFontSize;
    }
    
    public void setLabelFont(final Font f) {
        labelFont = f;
        textRenderersValid = false;
        repaint();
    }
    
    public Font getLabelFont() {
        return labelFont;
    }
    
    public void setLensRadius(int lensSize) {
        this.lensRadius = lensSize;
        if (lensRadius < 1) lensRadius = 1;
        // Clamped to 1 through 450, the range of PARAM_LENS_RADIUS.
        if (lensRadius > 450) lensRadius = 450;
        repaint();
        firePropertyChange(GraphViewPanel.PARAM_LENS_RADIUS, null, lensRadius);
    }
    
    public int getLensRadius() {
        return lensRadius;
    }
    
    public void setFishEyeMagnification(float fishEyeMagnification) {
        this.fishEyeMagnification = fishEyeMagnification;
    }
    
    public float getFishEyeMagnification() {
        return fishEyeMagnification;
    }

    public void setWheelZoomBehavior(WheelZoomBehavior wheelZoomBehavior) {
        this.wheelZoomBehavior = wheelZoomBehavior;
    }

    public WheelZoomBehavior getWheelZoomBehavior() {
        return wheelZoomBehavior;
    }
    
    public void setShowPanWheel(boolean showPanWheel) {
        this.showPanWheel = showPanWheel;
    }

    public boolean isShowPanWheel() {
        return showPanWheel;
    }
    
    public void setSelectedEdgesOnly(boolean selectedEdgesOnly) {
        this.selectedEdgesOnly = selectedEdgesOnly;
    }

    public boolean isSelectedEdgesOnly() {
        return selectedEdgesOnly;
    }
    
    public void setFadeEdges(boolean fadeEdges) {
        this.fadeEdges = fadeEdges;
    }

    public boolean isFadeEdges() {
        return fadeEdges;
    }

    public void setClipEdges(boolean clipEdges) {
        this.clipEdges = clipEdges;
    }

    public boolean isClipEdges() {
        return clipEdges;
    }
    

    public void setShowLayoutBorder(boolean showLayoutBorder) {
        this.showLayoutBorder = showLayoutBorder;
    }

    public boolean isShowLayoutBorder() {
        return showLayoutBorder;
    }

    public void setShowRadar(boolean showRadar) {
        this.showRadar = showRadar;
    }

    public boolean isShowRadar() {
        return showRadar;
    }
    
    /**
     * Also modifies all values that depend on this value. 
     * @param preferredNodeSize New preferred node radius in screen pixels.
     */
    public void setPreferredNodeRadius(int preferredNodeSize) {
        this.preferredNodeRadius = preferredNodeSize;
        if (this.preferredNodeRadius < 1 ) this.preferredNodeRadius = 1;
        if (this.preferredNodeRadius > 100) this.preferredNodeRadius = 100;
        // Display radii follow the preferred radius: 10 gives nodes between 10 and 60 pixels.
        minNodeDisplayRadius = this.preferredNodeRadius;
        maxNodeDisplayRadius = this.preferredNodeRadius * nodeRadiusMultiplier;
        repaint();
        firePropertyChange(GraphViewPanel.PARAM_PREFERRED_NODE_RADIUS, null, this.preferredNodeRadius);
    }

    public int getPreferredNodeRadius() {
        return preferredNodeRadius;
    }

    public void setPreferredEdgeWidth(int preferredEdgeSize) {
        this.preferredEdgeWidth = preferredEdgeSize;
        if (preferredEdgeWidth < 1 ) preferredEdgeWidth = 1;
        if (preferredEdgeWidth > 100) preferredEdgeWidth = 100;
        repaint();
        firePropertyChange(GraphViewPanel.PARAM_PREFERRED_EDGE_WIDTH, null, this.preferredEdgeWidth);
    }

    public int getPreferredEdgeWidth() {
        return preferredEdgeWidth;
    }

    public void setPreferredArrowSize(int preferredArrowSize) {
        this.preferredArrowSize = preferredArrowSize;
        if (this.preferredArrowSize < 1) {
            this.preferredArrowSize = 1;
        }
        if (this.preferredArrowSize > 100) {
            this.preferredArrowSize = 100;
        }
        repaint();
        firePropertyChange(GraphViewPanel.PARAM_PREFERRED_ARROW_SIZE, null, this.preferredArrowSize);
    }

    public int getPreferredArrowSize() {
        return preferredArrowSize;
    }
    
    public void setEdgeRoutingMode(EdgeRoutingMode edgeRoutingMode) {
        this.edgeRoutingMode = edgeRoutingMode;
        // Switching to ported or bundled mode rebuilds that routing data for the current edges.
        if (this.edgeRoutingMode == EdgeRoutingMode.Ported) {
            portBasedRouting.update(edgeList);
        }
        if (this.edgeRoutingMode == EdgeRoutingMode.Bundled) {
            edgeBundling.update(edgeList, getClusteredGraph());
        }
        
        repaint();
        firePropertyChange(GraphViewPanel.PARAM_EDGE_ROUTING_MODE, null, this.edgeRoutingMode);
    }

    public EdgeRoutingMode getEdgeRoutingMode() {
        return edgeRoutingMode;
    }
    
    public void setEdgeDrawingMode(EdgeDrawingMode edgeDrawingMode) {
        this.edgeDrawingMode = edgeDrawingMode;
        repaint();
        firePropertyChange(GraphViewPanel.PARAM_EDGE_DRAWING_MODE, null, this.edgeDrawingMode);
    }

    public EdgeDrawingMode getEdgeDrawingMode() {
        return edgeDrawingMode;
    }
    
    public void setDropFilteredNodes(boolean dropFilteredNodes) {
        this.dropFilteredNodes = dropFilteredNodes;
    }

    public boolean isDropFilteredNodes() {
        return dropFilteredNodes;
    }
    
    public void setFadeNeighbors(boolean fadeNeighbors) {
        this.fadeNeighbors = fadeNeighbors;
    }

    public boolean isFadeNeighbors() {
        return fadeNeighbors;
    }
    
    public void setLensMode(LensMode lensMode) {
        this.lensMode = lensMode;
        repaint();
        firePropertyChange(PARAM_LENS_MODE, null, this.lensMode);
    }

    public LensMode getLensMode() {
        return lensMode;
    }

     /**
     * Show or hide the lens; the lens is moved to the current mouse location.
     * @param showLens True if the lens is to be shown.
     */
    public void setShowLens(boolean showLens) {
        this.showLens = showLens;
        // The lens appears at the current mouse position.
        lensPosition.set(mousePoint);
        repaint();
        firePropertyChange(GraphViewPanel.PARAM_SHOW_LENS, null, this.showLens);
    }
        
    public boolean isShowLens() {
        return showLens;
    }
    
    public void setLensLocation(int x, int y) {
        lensPosition.set(x,y);
        repaint();
    }
    
    public void setShowHull(boolean showHull) {
        this.showHull = showHull;
        repaint();
        firePropertyChange("showHull", null, this.showHull);
    }

    public boolean isShowHull() {
        return showHull;
    }

    
    public void setShowLabelOutline(boolean showLabelOutline) {
        this.showLabelOutline = showLabelOutline;
    }
    
    public boolean isShowLabelOutline() {
        return showLabelOutline;
    }
    
    public void setShowPorts(boolean showPorts) {
        this.showPorts = showPorts;
        repaint();
        firePropertyChange("showPorts", null, this.showPorts);
    }

    public boolean isShowPorts() {
        return showPorts;
    }

    public void setInvertMouseWheel(boolean invertMouseWheel) {
        this.invertMouseWheel = invertMouseWheel;
    }

    public boolean isInvertMouseWheel() {
        return invertMouseWheel;
    }

    public void setNodeColorMode(NodeColorMode nodeColorMode) {
        this.nodeColorMode = nodeColorMode;
    }

    public NodeColorMode getNodeColorMode() {
        return nodeColorMode;
    }

    public void setNodeColorAttribute(String colorAttribute) {
        this.nodeColorAttribute = colorAttribute;
        repaint();
        firePropertyChange(GraphViewPanel.PARAM_NODE_COLOR_ATTRIBUTE, null, this.nodeColorAttribute);
    }

    public String getNodeColorAttribute() {
        return nodeColorAttribute;
    }

    public Color getFixedNodeColor() {
        return fixedNodeColor;
    }

    public void setFixedNodeColor(Color color) {
        fixedNodeColor = color;
    }
    
    public void setNodeSizeAttribute(String sizeAttribute) {
        this.nodeSizeAttribute = sizeAttribute;
        repaint();
        firePropertyChange(GraphViewPanel.PARAM_NODE_SIZE_ATTRIBUTE, null, this.nodeSizeAttribute);
    }

    public String getNodeSizeAttribute() {
        return nodeSizeAttribute;
    }    
    
    public void setEdgeColorAttribute(String colorAttribute) {
        this.edgeColorAttribute = colorAttribute;
        repaint();
        firePropertyChange(GraphViewPanel.PARAM_EDGE_COLOR_ATTRIBUTE, null, this.edgeColorAttribute);
    }

    public String getEdgeColorAttribute() {
        return edgeColorAttribute;
    }

    public EdgeColorMode getEdgeColorMode() {
        return edgeColorMode;
    }

    public void setEdgeColorMode(EdgeColorMode edgeColorMode) {
        this.edgeColorMode = edgeColorMode;
    }    
    
    public Color getFixedEdgeColor() {
        return fixedEdgeColor;
    }

    public void setFixedEdgeColor(Color fixedEdgeColor) {
        this.fixedEdgeColor = fixedEdgeColor;
    }
    
    public void setEdgeSizeAttribute(String sizeAttribute) {
        this.edgeSizeAttribute = sizeAttribute;
        repaint();
        firePropertyChange(GraphViewPanel.PARAM_EDGE_SIZE_ATTRIBUTE, null, this.edgeSizeAttribute);
    }

    public String getEdgeSizeAttribute() {
        return edgeSizeAttribute;
    }    
    
    public void setNodeSizeMode(NodeSizeMode nodeSizeMode) {
        this.nodeSizeMode = nodeSizeMode;
    }

    public NodeSizeMode getNodeSizeMode() {
        return nodeSizeMode;
    }
    
    public void setEdgeSizeMode(EdgeSizeMode edgeSizeMode) {
        this.edgeSizeMode = edgeSizeMode;
    }

    public EdgeSizeMode getEdgeSizeMode() {
        return edgeSizeMode;
    }

    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }

    public boolean isShowBackground() {
        return showBackground;
    }
    
    /**
     * Set the background image; a warning is logged if it cannot be read.
     * @param background URL of the image, or null to remove the background.
     */
    public void setBackground(URL background) {
        if (background != null) {
            // The old texture is released before loading. If reading fails, no background remains.
            if (backgroundTexture != null) {
                GLUtil.destroyTexture(backgroundTexture);
            }
            try {
                backgroundTexture = GLUtil.createTexture(ImageIO.read(background), true);
            } catch (IOException e) {
                Logger.getLogger("cgv").warning("Background image could not be read from '" + background + "'!");
                backgroundTexture = null;
            }
        } else {
            backgroundTexture = null;
        }
    }    
    
    public void setLabelMode(LabelMode labelMode) {
        this.labelMode = labelMode;
        repaint();
        firePropertyChange(PARAM_LABEL_MODE, null, this.labelMode);
    }
    
    public LabelMode getLabelMode() {
        return this.labelMode;
    }
    
    /**
     * Currently not in use.
     */
    private void updateGeometry() {
    }
    
    /**
     * Represents one mapped node in view mode.
     */
    private class VisualNode {

        Node node;
        Point2f currPos = new Point2f();
        Point2f destPos = new Point2f();
    }
    
    /**
     * Represents one mapped edge in view mode.
     */
    private class VisualEdge {
        
        Edge edge;
        float widthSrc = -1.0f;
        float widthTgt = -1.0f;
        float colorSrc[] = new float[4];
        float colorTgt[] = new float[4];
    }
    
}
