/*
 * Builds a scrollable Swing form that shows and edits the display and interaction options of a
 * GraphViewPanel. initialize() pulls in every section through getters that create each component
 * on first call and keep it in its field, then joins the related radio buttons into exclusive
 * groups. getSettingsFromView() copies the view's current state into the widgets, and
 * setSettingsToView() writes the widgets back into the view and repaints it. Both cast the
 * inherited cgvView to GraphViewPanel, so the panel only works when that field holds one. Change
 * listeners on the radio buttons turn dependent controls (color swatches, attribute combos,
 * edge-width slider) on or off as the selection moves.
 */
package cgv.visualcomponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

import cgv.visualcomponents.GraphViewPanel.EdgeColorMode;
import cgv.visualcomponents.GraphViewPanel.EdgeDrawingMode;
import cgv.visualcomponents.GraphViewPanel.EdgeRoutingMode;
import cgv.visualcomponents.GraphViewPanel.NodeColorMode;
import cgv.visualcomponents.GraphViewPanel.NodeSizeMode;
import cgv.visualcomponents.GraphViewPanel.WheelZoomBehavior;

/**
 * Implements a settings panel for representing the content of a view
 */
public class GraphViewSettingsPanel extends AbstractViewSettingsPanel {
	private JScrollPane scrollPane = null;
	private JPanel settings = null;
	private JPanel display = null;
	private JCheckBox cbNodes = null;
	private JCheckBox cbEdges = null;
	private JCheckBox cbEdgeArrows = null;
	private JCheckBox cbHull = null;
	private JCheckBox cbShadows = null;
	private JCheckBox cbLabels = null;
	private JCheckBox cbGrid = null;
	private JCheckBox cbOverview = null;
	private JPanel interaction = null;
	private JPanel scrollwheel = null;
	private JRadioButton rbCenterOnMouse = null;
	private JRadioButton rbCenterOnView = null;
	private JPanel edgeSelectFadeClip = null;
	private JCheckBox cbSelectedOnly = null;
	private JCheckBox cbClip = null;
	private JCheckBox cbFade = null;
	/**
	 * Titled container for slScope. It is built by getLSize(), and the slider itself is reached
	 * through getSlSize().
	 */
	private JPanel lRadius = null;
	/**
	 * Lens radius slider. It runs from 0 to 450, and values from the view outside that range are
	 * clamped by the slider model.
	 */
	private JSlider slScope = null;
	private JPanel mag = null;
	private JSlider slMag = null;
	private JPanel labelFont = null;
	private JCheckBox cbLabelOutline = null;
	private JComboBox coFont = null;
	/**
	 * Preview label whose font follows the family picked in coFont. It is created inside
	 * getLabelFont(), not by a getter of its own.
	 */
	private JLabel sample = null;
	private JCheckBox cbToolTips = null;
	private JPanel display2 = null;
	private JPanel nodeColorPanel = null;
	private JPanel fixedNodeColorPanel = null;
	private JRadioButton rbParamNodeColor = null;
	/**
	 * The button's background color is the only place the chosen fixed node color is kept until
	 * setSettingsToView() copies it into the view.
	 */
	private JButton btnFixedNodeColorChooser = null;
	private JRadioButton rbFixedNodeColor = null;
	private JPanel sizePanel = null;
	private JRadioButton rbParamNodeSize = null;
	private JRadioButton rbFixedNodeSize = null;
	private JComboBox cbNodeColorParam = null;
	private JComboBox cbNodeSizeParam = null;
	private JCheckBox cbRadar = null;
	private JCheckBox cbBorder = null;
	private JCheckBox cbPorts = null;
	private JPanel prefNodeRadius = null;
	private JSlider slNodeRadius = null;
	private JPanel edgeRoutingModePanel = null;
	private JPanel edgeDrawingModePanel = null;
	private JSlider slEdgeWidth = null;
	private JRadioButton rbPlainEdges = null;
	private JRadioButton rbProportionalEdges = null;
	private JRadioButton rbPortedEdges = null;
	private JRadioButton rbBundledEdges = null;
	private JRadioButton rbStraightEdges = null;
	private JPanel filterDrop = null;
	private JRadioButton rbFilterDrop = null;
	private JRadioButton rbFilterFade = null;
	private JPanel lensModePanel = null;
	/**
	 * Its item order must match the declaration order of GraphViewPanel.LensMode, because the
	 * combo index and the enum ordinal are converted into each other directly.
	 */
	private JComboBox lensMode = null;
	private JCheckBox cbFadeNeighbor = null;
	private JCheckBox cbInvertMouseWheel = null;
	private JPanel edgeColorPanel = null;
	private JPanel fixedEdgeColorPanel = null;
	private JButton btnFixedEdgeColorChooser = null;
	private JRadioButton rbFixedEdgeColor = null;
	private JRadioButton rbInterpolatedEdgeColor = null;
	private JRadioButton rbParamEdgeColor = null;
	private JComboBox cbEdgeColorParam = null;

	/**
	 * Default Constructor
	 */
	public GraphViewSettingsPanel() {
		// initialize() must run before getSettingsFromView() or setSettingsToView() is used,
		// because those methods assume the whole widget tree and its button groups already exist.
		super();
		initialize();
	}
	/**
	 * Constructor
	 * @param gvp The view to be visualized
	 */
	public GraphViewSettingsPanel(GraphViewPanel gvp) {
		// Passes the view to the superclass, which is where getSettingsFromView() and
		// setSettingsToView() later read it back as cgvView.
		super(gvp);
		initialize();
	}
	/**
	 * Do some initial setting up
	 */
	private void initialize() {
		this.setLayout(new BorderLayout());
		// Gives a starting size only. The scroll pane placed in CENTER takes all of the panel's
		// space and scrolls the taller settings column inside it.
		this.setSize(new Dimension(309, 185));
		// Calling getScrollPane() builds the full component tree in one chain: scroll pane, then
		// settings, then the three section panels, then every control. As a result, all getters
		// below return already-built components.
		this.add(getScrollPane(), BorderLayout.CENTER);
		// Each ButtonGroup makes its buttons mutually exclusive. The groups are not kept in
		// fields; the buttons' models hold the group reference, so reusing the local variable is
		// enough.
		ButtonGroup grp = new ButtonGroup();
		grp.add(this.getRbCenterOnMouse());
		grp.add(this.getRbCenterOnView());
		grp = new ButtonGroup();
		// Moving the selection inside a group deselects the previous button, which also fires that
		// button's change listener. The enable/disable logic relies on this.
		grp.add(this.getRbProportionalEdges());
		grp.add(this.getRbPlainEdges());
		grp = new ButtonGroup();
		grp.add(this.getRbStraightEdges());
		grp.add(this.getRbPortedEdges());
		grp.add(this.getRbBundledEdges());
		grp = new ButtonGroup();
		grp.add(this.getRbFilterFade());
		grp.add(this.getRbFilterDrop());
		grp = new ButtonGroup();
		grp.add(this.getRbFixedNodeColor());
		grp.add(this.getRbParamNodeColor());
		grp = new ButtonGroup();
		grp.add(this.getRbFixedNodeSize());
		grp.add(this.getRbParamNodeSize());
		grp = new ButtonGroup();
		// Three-way group. Only rbFixedEdgeColor and rbParamEdgeColor have listeners; choosing the
		// interpolated option still updates both dependent controls, because it deselects
		// whichever of them was on.
		grp.add(this.getRbFixedEdgeColor());
		grp.add(this.getRbInterpolatedEdgeColor());
		grp.add(this.getRbParamEdgeColor());
	}

	@Override
	public void getSettingsFromView() {
		// Throws ClassCastException if cgvView holds any other view type.
		GraphViewPanel gvp = (GraphViewPanel) cgvView;
		getCbNodes().setSelected(gvp.isShowNodes());
		getCbEdges().setSelected(gvp.isShowEdges());
		getCbEdgeArrows().setSelected(gvp.isShowArrows());
		getCbHull().setSelected(gvp.isShowHull());
		getCbShadows().setSelected(gvp.isShowShadows());
		getCbLabels().setSelected(gvp.isShowLabels());
		getCbGrid().setSelected(gvp.isShowGrid());
		getCbOverview().setSelected(gvp.isShowOverview());
		getCbToolTips().setSelected(gvp.isShowToolTips());
		getCbRadar().setSelected(gvp.isShowRadar());
		getCbBorder().setSelected(gvp.isShowLayoutBorder());
		getCbPorts().setSelected(gvp.isShowPorts());
		getCoFont().setSelectedItem(gvp.getLabelFontFamily());
		getCbLabelOutline().setSelected(gvp.isShowLabelOutline());
		// JSlider clamps to its range, so a view radius of 600 shows as 450. A later
		// setSettingsToView() then writes 450 back into the view.
		getSlSize().setValue(gvp.getLensRadius());
		// The cast truncates the fractional part, and the slider clamps to 1..10. For example, 2.7
		// shows as 2, and after a round trip through setSettingsToView() the view holds 2.
		getSlMag().setValue((int) gvp.getFishEyeMagnification());
		// Inside a ButtonGroup, setSelected(false) does not clear the selected button. The
		// selection therefore changes through whichever comparison is true, and that call
		// deselects its partner.
		getRbCenterOnMouse().setSelected(gvp.getWheelZoomBehavior() == WheelZoomBehavior.CenterOnMousePointer);
		getRbCenterOnView().setSelected(gvp.getWheelZoomBehavior() == WheelZoomBehavior.CenterOnViewPort);
		getCbInvertMouseWheel().setSelected(gvp.isInvertMouseWheel());
		getCbSelectedOnly().setSelected(gvp.isSelectedEdgesOnly());
		getCbFade().setSelected(gvp.isFadeEdges());
		getCbClip().setSelected(gvp.isClipEdges());
		this.getRbFixedNodeColor().setSelected(gvp.getNodeColorMode() == NodeColorMode.Fixed);
		this.getRbParamNodeColor().setSelected(gvp.getNodeColorMode() == NodeColorMode.EncodeNodeAttribute);
		// The swatch button's background doubles as the stored fixed color that
		// setSettingsToView() reads back.
		this.getBtnFixedNodeColorChooser().setBackground(gvp.getFixedNodeColor());
		// The combo is cleared and refilled on every call, so its list always reflects the graph's
		// node attributes at the moment of reading.
		this.getCbNodeColorParam().removeAllItems();
		for(String param : gvp.getClusteredGraph().getNodeAttributes())
			this.getCbNodeColorParam().addItem(param);
		// For a non-editable JComboBox, an attribute name not in the list is ignored, so the first
		// added attribute stays selected. With attributes [a, b] and a stored name c, the combo
		// shows a, and setSettingsToView() then writes a. With no attributes at all, the selection
		// is null.
		this.getCbNodeColorParam().setSelectedItem(gvp.getNodeColorAttribute());
		getRbFixedNodeSize().setSelected(gvp.getNodeSizeMode() == NodeSizeMode.Fixed);
		getRbParamNodeSize().setSelected(gvp.getNodeSizeMode() == NodeSizeMode.EncodeNodeAttribute);
		this.getSlNodeRadius().setValue(gvp.getPreferredNodeRadius());
		// This combo gets the same node attribute list as cbNodeColorParam, but it is filled
		// separately because a JComboBox model cannot be shared by item list here.
		this.getCbNodeSizeParam().removeAllItems();
		for(String param : gvp.getClusteredGraph().getNodeAttributes())
			this.getCbNodeSizeParam().addItem(param);
		this.getCbNodeSizeParam().setSelectedItem(gvp.getNodeSizeAttribute());
		this.getBtnFixedEdgeColorChooser().setBackground(gvp.getFixedEdgeColor());
		// Exactly one edge-color radio is selected for the three listed modes. For any other mode,
		// the previous selection is kept.
		switch(gvp.getEdgeColorMode()) {
		case Fixed: 
			this.getRbFixedEdgeColor().setSelected(true); 
			break;
		case InterpolateNodeColors:
			this.getRbInterpolatedEdgeColor().setSelected(true);
			break;
		case EncodeEdgeAttribute:
			this.getRbParamEdgeColor().setSelected(true);
			break;
		}
		this.getCbEdgeColorParam().removeAllItems();
		// Uses the graph's edge attributes rather than node attributes, because edge color can
		// encode an edge attribute.
		for(String param : gvp.getClusteredGraph().getEdgeAttributes())
			this.getCbEdgeColorParam().addItem(param);
		this.getCbEdgeColorParam().setSelectedItem(gvp.getEdgeColorAttribute());
		this.getSlEdgeWidth().setValue(gvp.getPreferredEdgeWidth());
		this.getRbPlainEdges().setSelected(gvp.getEdgeDrawingMode() == EdgeDrawingMode.Plain);
		this.getRbProportionalEdges().setSelected(gvp.getEdgeDrawingMode() == EdgeDrawingMode.Proportional);
		this.getRbStraightEdges().setSelected(gvp.getEdgeRoutingMode() == EdgeRoutingMode.Straight);
		this.getRbPortedEdges().setSelected(gvp.getEdgeRoutingMode() == EdgeRoutingMode.Ported);
		this.getRbBundledEdges().setSelected(gvp.getEdgeRoutingMode() == EdgeRoutingMode.Bundled);
		// Set explicitly because the change listeners fire only on actual state changes. If the
		// plain button already had the right state, no event would update the slider.
		this.getSlEdgeWidth().setEnabled(gvp.getEdgeDrawingMode() == EdgeDrawingMode.Plain);
		this.getSlEdgeWidth().setValue(gvp.getPreferredEdgeWidth());
		// The two filter radios are always set to opposite values from one boolean, so exactly one
		// of them ends up selected.
		this.getRbFilterFade().setSelected(!gvp.isDropFilteredNodes());
		this.getRbFilterDrop().setSelected(gvp.isDropFilteredNodes());
		// Relies on the items added in getLensMode() being in LensMode ordinal order. Index 0 is
		// "Fish Eye", 1 "Local Edges", and so on.
		this.getLensMode().setSelectedIndex(gvp.getLensMode().ordinal());
		this.getCbFadeNeighbor().setSelected(gvp.isFadeNeighbors());
	}
	@Override
	public void setSettingsToView() {
		GraphViewPanel gvp = (GraphViewPanel) cgvView;
		// Every setter is called unconditionally, so the view receives the current widget state
		// even for options the user did not touch.
		gvp.setShowNodes(getCbNodes().isSelected());
		gvp.setShowEdges(getCbEdges().isSelected());
		gvp.setShowArrows(getCbEdgeArrows().isSelected());
		gvp.setShowHull(getCbHull().isSelected());
		gvp.setShowShadows(getCbShadows().isSelected());
		gvp.setShowLabels(getCbLabels().isSelected());
		gvp.setShowGrid(getCbGrid().isSelected());
		gvp.setShowOverview(getCbOverview().isSelected());
		gvp.setShowToolTips(getCbToolTips().isSelected());
		gvp.setShowRadar(getCbRadar().isSelected());
		gvp.setShowLayoutBorder(getCbBorder().isSelected());
		gvp.setShowPorts(getCbPorts().isSelected());
		// Can pass null if the font combo has no selection. With the system font list loaded, the
		// first family is selected from construction.
		gvp.setLabelFontFamily((String) getCoFont().getSelectedItem());
		gvp.setShowLabelOutline(getCbLabelOutline().isSelected());
		gvp.setLensRadius(getSlSize().getValue());
		// The slider's int value (1..10) is widened to whatever type the view's setter takes, so
		// the magnification is always a whole number here.
		gvp.setFishEyeMagnification(getSlMag().getValue());
		// Any state other than the mouse option, including neither button selected, maps to
		// CenterOnViewPort.
		gvp.setWheelZoomBehavior(getRbCenterOnMouse().isSelected() ? WheelZoomBehavior.CenterOnMousePointer : WheelZoomBehavior.CenterOnViewPort);
		gvp.setInvertMouseWheel(getCbInvertMouseWheel().isSelected());
		gvp.setSelectedEdgesOnly(getCbSelectedOnly().isSelected());
		gvp.setFadeEdges(getCbFade().isSelected());
		gvp.setClipEdges(getCbClip().isSelected());
		gvp.setPreferredNodeRadius(getSlNodeRadius().getValue());
		// Unlike the ternaries further down, these if-chains leave the view's mode unchanged when
		// no button in the group is selected, for example if this runs before
		// getSettingsFromView() ever selected one.
		if(this.getRbPlainEdges().isSelected()) {
			gvp.setEdgeDrawingMode(EdgeDrawingMode.Plain);
		} else if(this.getRbProportionalEdges().isSelected()) {
			gvp.setEdgeDrawingMode(EdgeDrawingMode.Proportional);
		}
		if(this.getRbStraightEdges().isSelected()) {
			gvp.setEdgeRoutingMode(EdgeRoutingMode.Straight);
		} else if(this.getRbPortedEdges().isSelected()) {
			gvp.setEdgeRoutingMode(EdgeRoutingMode.Ported);
		} else if(this.getRbBundledEdges().isSelected()) {
			gvp.setEdgeRoutingMode(EdgeRoutingMode.Bundled);
		}
		// Written even when the slider is disabled under proportional drawing, so the view keeps
		// the last plain width.
		gvp.setPreferredEdgeWidth(getSlEdgeWidth().getValue());
		gvp.setDropFilteredNodes(getRbFilterDrop().isSelected());
		// Maps the combo index straight to an enum constant. Index 2 gives LensMode.values()[2],
		// which must be the constant listed third in the enum.
		gvp.setLensMode(GraphViewPanel.LensMode.values()[getLensMode().getSelectedIndex()]);
		gvp.setFadeNeighbors(getCbFadeNeighbor().isSelected());
		// With neither size radio selected this yields EncodeNodeAttribute, because the ternary
		// only tests the Fixed button.
		gvp.setNodeSizeMode(getRbFixedNodeSize().isSelected() ? NodeSizeMode.Fixed : NodeSizeMode.EncodeNodeAttribute);
		// May be null when the graph has no node attributes, since the combo is then empty.
		gvp.setNodeSizeAttribute((String)getCbNodeSizeParam().getSelectedItem());
		gvp.setNodeColorMode(getRbFixedNodeColor().isSelected() ? NodeColorMode.Fixed : NodeColorMode.EncodeNodeAttribute);
		gvp.setNodeColorAttribute((String)getCbNodeColorParam().getSelectedItem());
		// Reads the color back from the swatch button, where the color chooser listener stored the
		// user's pick.
		gvp.setFixedNodeColor(getBtnFixedNodeColorChooser().getBackground());
		// Tested in order Fixed, then Interpolate. Anything else, including no selection, becomes
		// EncodeEdgeAttribute.
		gvp.setEdgeColorMode(getRbFixedEdgeColor().isSelected() ? EdgeColorMode.Fixed : (getRbInterpolatedEdgeColor().isSelected() ? EdgeColorMode.InterpolateNodeColors : EdgeColorMode.EncodeEdgeAttribute));
		gvp.setEdgeColorAttribute((String)getCbEdgeColorParam().getSelectedItem());
		gvp.setFixedEdgeColor(getBtnFixedEdgeColorChooser().getBackground());
		// Requests a redraw so all the changed options appear together after the batch of setter
		// calls.
		gvp.repaint();
	}
	/**
	 * @return the scrollPane
	 */
	private JScrollPane getScrollPane() {
		// Lazy creation: the first call builds the component and stores it, and later calls return
		// the same instance. Every getter below follows this pattern.
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getSettings());
		}
		return scrollPane;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getSettings() {
		if (settings == null) {
			settings = new JPanel();
			// The nested getSettings() call does not recurse endlessly, because the field was
			// assigned on the line above and the call simply returns it. BoxLayout needs its own
			// target container as an argument.
			settings.setLayout(new BoxLayout(getSettings(), BoxLayout.Y_AXIS));
			// The order of these adds is the top-to-bottom order of the sections in the scrolled
			// column.
			settings.add(getDisplay(), null);
			settings.add(getDisplay2(), null);
			settings.add(getInteraction(), null);
		}
		return settings;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getDisplay() {
		if (display == null) {
			display = new JPanel();
			display.setLayout(new BoxLayout(getDisplay(), BoxLayout.Y_AXIS));
			// Null font and color arguments make the titled border use the look-and-feel defaults.
			display.setBorder(BorderFactory.createTitledBorder(null, "Display Options", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			display.add(getCbNodes(), null);
			display.add(getCbEdges(), null);
			display.add(getCbEdgeArrows(), null);
			display.add(getCbHull(), null);
			display.add(getCbShadows(), null);
			display.add(getCbLabels(), null);
			display.add(getCbGrid(), null);
			display.add(getCbOverview(), null);
			display.add(getCbToolTips(), null);
			display.add(getCbRadar(), null);
			display.add(getCbBorder(), null);
			display.add(getCbPorts(), null);
			display.add(Box.createHorizontalGlue());
			// BoxLayout lines children up by their alignmentX, so every section sets
			// LEFT_ALIGNMENT to keep its left edge in the same column as its siblings.
			display.setAlignmentX(LEFT_ALIGNMENT);
		}
		return display;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbNodes() {
		if (cbNodes == null) {
			cbNodes = new JCheckBox();
			cbNodes.setText("Show Nodes");
		}
		return cbNodes;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbEdges() {
		if (cbEdges == null) {
			cbEdges = new JCheckBox();
			cbEdges.setText("Show Edges");
		}
		return cbEdges;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbEdgeArrows() {
		if (cbEdgeArrows == null) {
			cbEdgeArrows = new JCheckBox();
			cbEdgeArrows.setText("Show Arrows (for Directed Edges)");
		}
		return cbEdgeArrows;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbHull() {
		if (cbHull == null) {
			cbHull = new JCheckBox();
			cbHull.setText("Show Hull");
		}
		return cbHull;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbShadows() {
		if (cbShadows == null) {
			cbShadows = new JCheckBox();
			cbShadows.setText("Show Shadows");
		}
		return cbShadows;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbLabels() {
		if (cbLabels == null) {
			cbLabels = new JCheckBox();
			cbLabels.setText("Show Labels");
		}
		return cbLabels;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbGrid() {
		if (cbGrid == null) {
			cbGrid = new JCheckBox();
			cbGrid.setText("Show Grid");
		}
		return cbGrid;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbOverview() {
		if (cbOverview == null) {
			cbOverview = new JCheckBox();
			cbOverview.setText("Show Overview");
		}
		return cbOverview;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getInteraction() {
		if (interaction == null) {
			interaction = new JPanel();
			// Same self-reference as in getSettings(); the field is already set, so this returns
			// the panel being built.
			interaction.setLayout(new BoxLayout(getInteraction(), BoxLayout.Y_AXIS));
			interaction.setBorder(BorderFactory.createTitledBorder(null, "Interaction Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			interaction.add(getScrollwheel(), null);
			interaction.setAlignmentX(LEFT_ALIGNMENT);
		}
		return interaction;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getScrollwheel() {
		if (scrollwheel == null) {
			scrollwheel = new JPanel();
			// Holds the invert checkbox and both zoom-centering radios. Their exclusivity comes
			// from the ButtonGroup made in initialize(), not from this panel.
			scrollwheel.setLayout(new BoxLayout(getScrollwheel(), BoxLayout.Y_AXIS));
			scrollwheel.setBorder(BorderFactory.createTitledBorder(null, "Scroll Wheel Behavior", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			scrollwheel.add(getCbInvertMouseWheel(), null);
			scrollwheel.add(getRbCenterOnMouse(), null);
			scrollwheel.add(getRbCenterOnView(), null);
			scrollwheel.add(Box.createHorizontalGlue());
		}
		return scrollwheel;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbInvertMouseWheel() {
		if (cbInvertMouseWheel == null) {
			cbInvertMouseWheel = new JCheckBox();
			cbInvertMouseWheel.setText("Invert Mouse Wheel");
		}
		return cbInvertMouseWheel;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbCenterOnMouse() {
		if (rbCenterOnMouse == null) {
			rbCenterOnMouse = new JRadioButton();
			rbCenterOnMouse.setText("Zoom Centered On Mouse Pointer");
		}
		return rbCenterOnMouse;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbCenterOnView() {
		if (rbCenterOnView == null) {
			rbCenterOnView = new JRadioButton();
			rbCenterOnView.setText("Zoom Centered On Viewport");
		}
		return rbCenterOnView;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getEdgeSelectFadeClip() {
		if (edgeSelectFadeClip == null) {
			edgeSelectFadeClip = new JPanel();
			// Self-reference as elsewhere. Unlike most sections, this border sets an explicit bold
			// 12 pt Dialog font and a dark gray title color.
			edgeSelectFadeClip.setLayout(new BoxLayout(getEdgeSelectFadeClip(), BoxLayout.Y_AXIS));
			edgeSelectFadeClip.setBorder(BorderFactory.createTitledBorder(null, "Edge Selection, Fading, and Clipping", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			edgeSelectFadeClip.add(getCbSelectedOnly(), null);
			edgeSelectFadeClip.add(getCbFadeNeighbor(), null);
			edgeSelectFadeClip.add(getCbFade(), null);
			edgeSelectFadeClip.add(getCbClip(), null);
			edgeSelectFadeClip.setAlignmentX(LEFT_ALIGNMENT);
			edgeSelectFadeClip.add(Box.createHorizontalGlue());
		}
		return edgeSelectFadeClip;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbSelectedOnly() {
		if (cbSelectedOnly == null) {
			cbSelectedOnly = new JCheckBox();
			cbSelectedOnly.setText("Show Edges for Selected Nodes Only");
		}
		return cbSelectedOnly;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbClip() {
		if (cbClip == null) {
			cbClip = new JCheckBox();
			cbClip.setText("Clip Edges with 2 Off-Screen Nodes");
		}
		return cbClip;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbFade() {
		if (cbFade == null) {
			cbFade = new JCheckBox();
			cbFade.setText("Fade Edges with 1 Off-Screen Node");
		}
		return cbFade;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbFadeNeighbor() {
		if (cbFadeNeighbor == null) {
			cbFadeNeighbor = new JCheckBox();
			cbFadeNeighbor.setText("Fade Edges for Neighborhood");
		}
		return cbFadeNeighbor;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getLSize() {
		if (lRadius == null) {
			lRadius = new JPanel();
			// Self-reference is safe because lRadius was assigned just above. Note that the field
			// name and the getter name differ.
			lRadius.setLayout(new BoxLayout(getLSize(), BoxLayout.Y_AXIS));
			lRadius.setBorder(BorderFactory.createTitledBorder(null, "Lens Radius", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			lRadius.add(getSlSize(), null);
			lRadius.setAlignmentX(LEFT_ALIGNMENT);
		}
		return lRadius;
	}
	/**
	 * This method initializes jSlider	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getSlSize() {
		if (slScope == null) {
			slScope = new JSlider();
			// A default JSlider starts at 0..100 with value 50. Raising the maximum to 450 keeps
			// the minimum at 0.
			slScope.setEnabled(true);
			slScope.setMaximum(450);
			// Minor ticks every 50 and labeled major ticks every 150 give labels at 0, 150, 300
			// and 450.
			slScope.setMinorTickSpacing(50);
			slScope.setPaintLabels(true);
			slScope.setPaintTicks(true);
			slScope.setMajorTickSpacing(150);
		}
		return slScope;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMag() {
		if (mag == null) {
			mag = new JPanel();
			mag.setLayout(new BoxLayout(getMag(), BoxLayout.Y_AXIS));
			mag.setBorder(BorderFactory.createTitledBorder(null, "Fish Eye Magnification", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			mag.add(getSlMag(), null);
			mag.setAlignmentX(LEFT_ALIGNMENT);
		}
		return mag;
	}
	/**
	 * This method initializes jSlider	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getSlMag() {
		if (slMag == null) {
			slMag = new JSlider();
			slMag.setEnabled(true);
			// setMaximum runs first, so the default value of 50 is clamped to 10 before the
			// minimum becomes 1.
			slMag.setMaximum(10);
			slMag.setMinimum(1);
			slMag.setPaintLabels(true);
			slMag.setPaintTicks(true);
			// With major ticks every 1 and snapping on, the slider only settles on whole values 1
			// through 10.
			slMag.setSnapToTicks(true);
			// Starting value shown until getSettingsFromView() replaces it with the view's
			// magnification.
			slMag.setValue(4);
			slMag.setMajorTickSpacing(1);
		}
		return slMag;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getLabelFont() {
		if (labelFont == null) {
			// The sample label must exist before the font combo's listener can fire, because that
			// listener reads and updates it. It is therefore created here, ahead of getCoFont()
			// below.
			sample = new JLabel();
			sample.setBackground(new Color(255, 255, 238));
			sample.setOpaque(true);
			sample.setText("Sample Label");
			sample.setName("fontLabel");
			labelFont = new JPanel();
			labelFont.setBorder(BorderFactory.createTitledBorder(null, "Label Font Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			labelFont.setLayout(new BorderLayout());
			labelFont.setName("fontPanel");
			// CENTER lets the font combo take the width left over after the sample label in EAST.
			labelFont.add(getCoFont(), BorderLayout.CENTER);
			labelFont.add(sample, BorderLayout.EAST);
			labelFont.add(getCbLabelOutline(), BorderLayout.SOUTH);
			labelFont.setAlignmentX(LEFT_ALIGNMENT);
		}
		return labelFont;
	}
	/**
	 * This method initializes jComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getCoFont() {
		if (coFont == null) {
			// The combo is filled with every font family installed locally. Building it from an
			// array selects the first family, and this happens before the listener is attached, so
			// no event fires for that.
			coFont = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
			coFont.setName("fontCombo");
			// An item event fires whenever the selection changes, including when
			// getSettingsFromView() selects the view's font. The preview therefore always follows
			// the combo.
			coFont.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					Font f = sample.getFont();
					// Only the family changes. The style and size are carried over from the
					// sample's current font.
					f = new Font((String)coFont.getSelectedItem(), f.getStyle(), f.getSize());
					sample.setFont(f);
				}
			});
			Dimension d = coFont.getPreferredSize();
			// An unbounded maximum width with the preferred height lets BoxLayout stretch the
			// control across the panel without stretching it vertically. The same pattern is used
			// for the other combos and this checkbox.
			d.width = Integer.MAX_VALUE;
			coFont.setMaximumSize(d);
		}
		return coFont;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbLabelOutline() {
		if (cbLabelOutline == null) {
			cbLabelOutline = new JCheckBox();
			cbLabelOutline.setText("Show Label Outline");
			Dimension d = cbLabelOutline.getPreferredSize();
			d.width = Integer.MAX_VALUE;
			cbLabelOutline.setMaximumSize(d);
		}
		return cbLabelOutline;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbToolTips() {
		if (cbToolTips == null) {
			cbToolTips = new JCheckBox();
			cbToolTips.setText("Show Tooltips");
		}
		return cbToolTips;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getDisplay2() {
		if (display2 == null) {
			display2 = new JPanel();
			// Self-reference is safe as above. This section holds the per-node and per-edge
			// encoding controls and the lens settings, in the order added below.
			display2.setLayout(new BoxLayout(getDisplay2(), BoxLayout.Y_AXIS));
			display2.setBorder(BorderFactory.createTitledBorder(null, "Display Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			display2.add(getNodeColorPanel(), null);
			display2.add(getSizePanel(), null);
			display2.setAlignmentX(LEFT_ALIGNMENT);
			display2.add(getPrefNodeRadius(), null);
			display2.add(getEdgeColorPanel(), null);
			display2.add(getEdgeDrawingModePanel(), null);
			display2.add(getEdgeRoutingModePanel(), null);
			display2.add(this.getLensModePanel(), null);
			display2.add(getLSize(), null);
			display2.add(getMag(), null);
			display2.add(this.getFilterDrop(), null);
			display2.add(getEdgeSelectFadeClip(), null);
			display2.add(getLabelFont(), null);
		}
		return display2;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getNodeColorPanel() {
		if (nodeColorPanel == null) {
			nodeColorPanel = new JPanel();
			// The fixed-color row, the attribute radio and its combo are stacked vertically. The
			// row is its own X_AXIS panel so the swatch sits beside its radio.
			nodeColorPanel.setLayout(new BoxLayout(getNodeColorPanel(), BoxLayout.Y_AXIS));
			nodeColorPanel.setBorder(BorderFactory.createTitledBorder(null, "Visualize by Node Color", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			nodeColorPanel.add(getFixedNodeColorPanel(), null);
			nodeColorPanel.add(getRbParamNodeColor(), null);
			nodeColorPanel.add(getCbNodeColorParam(), null);
			nodeColorPanel.setAlignmentX(LEFT_ALIGNMENT);
		}
		return nodeColorPanel;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbParamNodeColor() {
		if (rbParamNodeColor == null) {
			rbParamNodeColor = new JRadioButton();
			rbParamNodeColor.setText("Color by Node Attribute");
			rbParamNodeColor.setAlignmentX(LEFT_ALIGNMENT);
			// Change events also fire on rollover and press. Because the combo's state is
			// recomputed from isSelected() each time, the extra events leave it consistent.
			rbParamNodeColor.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					getCbNodeColorParam().setEnabled(getRbParamNodeColor().isSelected());
				}
			});
		}
		return rbParamNodeColor;
	}
	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnFixedNodeColorChooser() {
		if (btnFixedNodeColorChooser == null) {
			btnFixedNodeColorChooser = new JButton();
			// Starts disabled and is enabled only while rbFixedNodeColor is selected, through that
			// button's change listener.
			btnFixedNodeColorChooser.setEnabled(false);
			btnFixedNodeColorChooser.setOpaque(true);
			// Fixing both the preferred and maximum size to 22 x 22 keeps the swatch square inside
			// the stretching BoxLayout row.
			btnFixedNodeColorChooser.setPreferredSize(new Dimension(22, 22));
			btnFixedNodeColorChooser.setMaximumSize(new Dimension(22,22));
			btnFixedNodeColorChooser.setToolTipText("Color Chooser");
			btnFixedNodeColorChooser.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The dialog opens with the swatch's current color. A null return means the
					// user cancelled, and the old color is kept.
					Color c = JColorChooser.showDialog(null, "Choose a fixed color for nodes",((JButton) e.getSource()).getBackground());
					if (c != null)
						((JButton) e.getSource()).setBackground(c);
				}
			});
			btnFixedNodeColorChooser.setAlignmentX(LEFT_ALIGNMENT);
		}
		return btnFixedNodeColorChooser;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getFixedNodeColorPanel() {
		if (fixedNodeColorPanel == null) {
			fixedNodeColorPanel = new JPanel();
			// Horizontal row: the radio, a fixed 22 px gap from the strut, then the swatch button.
			fixedNodeColorPanel.setLayout(new BoxLayout(fixedNodeColorPanel, BoxLayout.X_AXIS));
			fixedNodeColorPanel.add(getRbFixedNodeColor(), null);
			fixedNodeColorPanel.add(Box.createHorizontalStrut(22));
			fixedNodeColorPanel.add(getBtnFixedNodeColorChooser(), null);
			fixedNodeColorPanel.setAlignmentX(LEFT_ALIGNMENT);
		}
		return fixedNodeColorPanel;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbFixedNodeColor() {
		if (rbFixedNodeColor == null) {
			rbFixedNodeColor = new JRadioButton();
			rbFixedNodeColor.setText("Fixed Color");
			rbFixedNodeColor.setAlignmentX(LEFT_ALIGNMENT);
			rbFixedNodeColor.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					// The swatch is clickable only in fixed mode, so a picked color is never
					// silently ignored.
					getBtnFixedNodeColorChooser().setEnabled(getRbFixedNodeColor().isSelected());
				}
			});
		}
		return rbFixedNodeColor;
	}
	/**
	 * This method initializes jComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getCbNodeColorParam() {
		if (cbNodeColorParam == null) {
			cbNodeColorParam = new JComboBox();
			// Enabled only while the attribute radio is selected. Until then its selection is
			// still written to the view by setSettingsToView().
			cbNodeColorParam.setEnabled(false);
			Dimension d = cbNodeColorParam.getPreferredSize();
			d.width = Integer.MAX_VALUE;
			cbNodeColorParam.setMaximumSize(d);
			cbNodeColorParam.setAlignmentX(LEFT_ALIGNMENT);
		}
		return cbNodeColorParam;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbRadar() {
		if (cbRadar == null) {
			cbRadar = new JCheckBox();
			cbRadar.setText("Show Radar (while using the pan wheel)");
		}
		return cbRadar;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbBorder() {
		if (cbBorder == null) {
			cbBorder = new JCheckBox();
			cbBorder.setText("Show Layout Border");
		}
		return cbBorder;
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCbPorts() {
		if (cbPorts == null) {
			cbPorts = new JCheckBox();
			cbPorts.setText("Show Ports (while using ported edges)");
		}
		return cbPorts;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getSizePanel() {
		if (sizePanel == null) {
			sizePanel = new JPanel();
			// Unlike the color section, there is no swatch row here; the fixed radio sits directly
			// in the column.
			sizePanel.setLayout(new BoxLayout(getSizePanel(), BoxLayout.Y_AXIS));
			sizePanel.setBorder(BorderFactory.createTitledBorder(null, "Visualize by Node Size", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			sizePanel.add(getRbFixedNodeSize(), null);
			sizePanel.add(getRbParamNodeSize(), null);
			sizePanel.add(getCbNodeSizeParam(), null);
			sizePanel.setAlignmentX(LEFT_ALIGNMENT);
		}
		return sizePanel;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbParamNodeSize() {
		if (rbParamNodeSize == null) {
			rbParamNodeSize = new JRadioButton();
			rbParamNodeSize.setText("Size by Node Attribute");
			rbParamNodeSize.setAlignmentX(LEFT_ALIGNMENT);
			rbParamNodeSize.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					getCbNodeSizeParam().setEnabled(getRbParamNodeSize().isSelected());
				}
			});
		}
		return rbParamNodeSize;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbFixedNodeSize() {
		if (rbFixedNodeSize == null) {
			rbFixedNodeSize = new JRadioButton();
			rbFixedNodeSize.setText("Fixed Size");
			// No listener is needed here. Selecting this button deselects rbParamNodeSize, whose
			// own listener then disables the attribute combo.
			rbFixedNodeSize.setAlignmentX(LEFT_ALIGNMENT);
		}
		return rbFixedNodeSize;
	}
	/**
	 * This method initializes jComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getCbNodeSizeParam() {
		if (cbNodeSizeParam == null) {
			cbNodeSizeParam = new JComboBox();
			cbNodeSizeParam.setEnabled(false);
			Dimension d = cbNodeSizeParam.getPreferredSize();
			d.width = Integer.MAX_VALUE;
			cbNodeSizeParam.setMaximumSize(d);
			cbNodeSizeParam.setAlignmentX(LEFT_ALIGNMENT);
		}
		return cbNodeSizeParam;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPrefNodeRadius() {
		if (prefNodeRadius == null) {
			prefNodeRadius = new JPanel();
			prefNodeRadius.setLayout(new BoxLayout(getPrefNodeRadius(), BoxLayout.Y_AXIS));
			prefNodeRadius.setAlignmentX(LEFT_ALIGNMENT);
			prefNodeRadius.setBorder(BorderFactory.createTitledBorder(null, "Node Radius", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			prefNodeRadius.add(getSlNodeRadius(), null);
		}
		return prefNodeRadius;
	}
	/**
	 * This method initializes jSlider	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getSlNodeRadius() {
		if (slNodeRadius == null) {
			slNodeRadius = new JSlider();
			slNodeRadius.setEnabled(true);
			// Range 0..100, with labeled major ticks at 0, 50 and 100 and minor ticks every 10. A
			// view radius above 100 is clamped when shown.
			slNodeRadius.setMaximum(100);
			slNodeRadius.setMinorTickSpacing(10);
			slNodeRadius.setPaintLabels(true);
			slNodeRadius.setPaintTicks(true);
			slNodeRadius.setMajorTickSpacing(50);
		}
		return slNodeRadius;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getEdgeRoutingModePanel() {
		if (edgeRoutingModePanel == null) {
			edgeRoutingModePanel = new JPanel();
			// The routing radios are exclusive through their ButtonGroup from initialize(). This
			// panel only stacks them.
			edgeRoutingModePanel.setLayout(new BoxLayout(edgeRoutingModePanel, BoxLayout.Y_AXIS));
			edgeRoutingModePanel.setAlignmentX(LEFT_ALIGNMENT);
			edgeRoutingModePanel.setBorder(BorderFactory.createTitledBorder(null, "Edge Routing Mode", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			edgeRoutingModePanel.add(getRbStraightEdges(), null);
			edgeRoutingModePanel.add(getRbPortedEdges(), null);
			edgeRoutingModePanel.add(getRbBundledEdges(), null);
			edgeRoutingModePanel.add(Box.createHorizontalGlue());
		}
		return edgeRoutingModePanel;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getEdgeDrawingModePanel() {
		if (edgeDrawingModePanel == null) {
			edgeDrawingModePanel = new JPanel();
			edgeDrawingModePanel.setLayout(new BoxLayout(edgeDrawingModePanel, BoxLayout.Y_AXIS));
			edgeDrawingModePanel.setAlignmentX(LEFT_ALIGNMENT);
			edgeDrawingModePanel.setBorder(BorderFactory.createTitledBorder(null, "Edge Drawing Mode", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			edgeDrawingModePanel.add(getRbProportionalEdges(), null);
			edgeDrawingModePanel.add(getRbPlainEdges(), null);
			// The width slider sits under the drawing-mode radios because the plain/proportional
			// choice decides whether it is enabled.
			edgeDrawingModePanel.add(getSlEdgeWidth(), null);
		}
		return edgeDrawingModePanel;
	}
	/**
	 * This method initializes jSlider	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getSlEdgeWidth() {
		if (slEdgeWidth == null) {
			slEdgeWidth = new JSlider();
			slEdgeWidth.setEnabled(true);
			// Range 0..20, with labeled major ticks at 0, 10 and 20 and minor ticks every 5.
			slEdgeWidth.setMaximum(20);
			slEdgeWidth.setMinorTickSpacing(5);
			slEdgeWidth.setPaintLabels(true);
			slEdgeWidth.setPaintTicks(true);
			slEdgeWidth.setMajorTickSpacing(10);
			slEdgeWidth.setAlignmentX(LEFT_ALIGNMENT);
		}
		return slEdgeWidth;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbPlainEdges() {
		if (rbPlainEdges == null) {
			rbPlainEdges = new JRadioButton();
			rbPlainEdges.setText("Plain Edges");
			rbPlainEdges.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					// Switching between plain and proportional fires the listeners on both
					// buttons. This one enables the slider and the proportional one disables it,
					// so both agree after either event.
					getSlEdgeWidth().setEnabled(getRbPlainEdges().isSelected());
				}
			});
		}
		return rbPlainEdges;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbProportionalEdges() {
		if (rbProportionalEdges == null) {
			rbProportionalEdges = new JRadioButton();
			rbProportionalEdges.setText("Weight Proportional Edges");
			rbProportionalEdges.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					getSlEdgeWidth().setEnabled(!getRbProportionalEdges().isSelected());
				}
			});
		}
		return rbProportionalEdges;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbStraightEdges() {
		if (rbStraightEdges == null) {
			rbStraightEdges = new JRadioButton();
			rbStraightEdges.setText("Straight Edges");
			rbStraightEdges.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					// The routing radios re-derive the slider state from the drawing mode too, so
					// changing routing never enables the width slider while proportional drawing
					// is selected.
					getSlEdgeWidth().setEnabled(!getRbProportionalEdges().isSelected());
				}
			});
		}
		return rbStraightEdges;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbPortedEdges() {
		if (rbPortedEdges == null) {
			rbPortedEdges = new JRadioButton();
			rbPortedEdges.setText("Ported Edges");
			rbPortedEdges.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					getSlEdgeWidth().setEnabled(!getRbProportionalEdges().isSelected());
				}
			});
		}
		return rbPortedEdges;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbBundledEdges() {
		if (rbBundledEdges == null) {
			rbBundledEdges = new JRadioButton();
			rbBundledEdges.setText("Bundled Edges");
			rbBundledEdges.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					getSlEdgeWidth().setEnabled(!getRbProportionalEdges().isSelected());
				}
			});
		}
		return rbBundledEdges;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getFilterDrop() {
		if (filterDrop == null) {
			filterDrop = new JPanel();
			// Self-reference is safe as above. The fade and drop radios map to one boolean in the
			// view, and drop selected means true.
			filterDrop.setLayout(new BoxLayout(getFilterDrop(), BoxLayout.Y_AXIS));
			filterDrop.setBorder(BorderFactory.createTitledBorder(null, "Filter Representation", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			filterDrop.setAlignmentX(LEFT_ALIGNMENT);
			filterDrop.add(getRbFilterFade(), null);
			filterDrop.add(getRbFilterDrop(), null);
			filterDrop.add(Box.createHorizontalGlue());
		}
		return filterDrop;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbFilterDrop() {
		if (rbFilterDrop == null) {
			rbFilterDrop = new JRadioButton();
			rbFilterDrop.setText("Drop Filtered Nodes");
		}
		return rbFilterDrop;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbFilterFade() {
		if (rbFilterFade == null) {
			rbFilterFade = new JRadioButton();
			rbFilterFade.setText("Fade Filtered Nodes");
		}
		return rbFilterFade;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getLensModePanel() {
		if (lensModePanel == null) {
			lensModePanel = new JPanel();
			lensModePanel.setLayout(new BoxLayout(getLensModePanel(), BoxLayout.Y_AXIS));
			lensModePanel.setBorder(BorderFactory.createTitledBorder(null, "Lens Mode", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			lensModePanel.add(getLensMode(), null);
			lensModePanel.setAlignmentX(LEFT_ALIGNMENT);
		}
		return lensModePanel;
	}
	/**
	 * This method initializes jComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getLensMode() {
		if (lensMode == null) {
			lensMode = new JComboBox();
			// With four items and a limit of three rows, the popup list shows a scroll bar.
			lensMode.setMaximumRowCount(3);
			Dimension d = lensMode.getPreferredSize();
			d.width = Integer.MAX_VALUE;
			lensMode.setMaximumSize(d);
			// The order of these four adds defines the index-to-LensMode mapping used in
			// getSettingsFromView() and setSettingsToView(). Reordering them, or the enum, changes
			// which mode each label selects.
			lensMode.addItem("Fish Eye");
			lensMode.addItem("Local Edges");
			lensMode.addItem("Bring Neighbors");
			lensMode.addItem("Composite");
		}
		return lensMode;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getEdgeColorPanel() {
		if (edgeColorPanel == null) {
			edgeColorPanel = new JPanel();
			// Holds three exclusive options: the fixed-color row, interpolation, and
			// attribute-based color with its combo below.
			edgeColorPanel.setLayout(new BoxLayout(edgeColorPanel, BoxLayout.Y_AXIS));
			edgeColorPanel.setBorder(BorderFactory.createTitledBorder(null, "Visualize by Edge Color", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			edgeColorPanel.add(getFixedEdgeColorPanel(), null);
			edgeColorPanel.add(getRbInterpolatedEdgeColor(), null);
			edgeColorPanel.add(getRbParamEdgeColor(), null);
			edgeColorPanel.add(getCbEdgeColorParam(), null);
			edgeColorPanel.setAlignmentX(LEFT_ALIGNMENT);
		}
		return edgeColorPanel;
	}
	/**
	 * This method initializes jComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getCbEdgeColorParam() {
		if (cbEdgeColorParam == null) {
			cbEdgeColorParam = new JComboBox();
			// Disabled until rbParamEdgeColor is selected. It is refilled from the edge attributes
			// on each getSettingsFromView().
			cbEdgeColorParam.setEnabled(false);
			Dimension d = cbEdgeColorParam.getPreferredSize();
			d.width = Integer.MAX_VALUE;
			cbEdgeColorParam.setMaximumSize(d);
			cbEdgeColorParam.setAlignmentX(LEFT_ALIGNMENT);
		}
		return cbEdgeColorParam;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getFixedEdgeColorPanel() {
		if (fixedEdgeColorPanel == null) {
			fixedEdgeColorPanel = new JPanel();
			fixedEdgeColorPanel.setLayout(new BoxLayout(fixedEdgeColorPanel, BoxLayout.X_AXIS));
			fixedEdgeColorPanel.add(getRbFixedEdgeColor(), null);
			fixedEdgeColorPanel.add(Box.createHorizontalStrut(22));
			fixedEdgeColorPanel.add(getBtnFixedEdgeColorChooser(), null);
			fixedEdgeColorPanel.setAlignmentX(LEFT_ALIGNMENT);
		}
		return fixedEdgeColorPanel;
	}
	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnFixedEdgeColorChooser() {
		if (btnFixedEdgeColorChooser == null) {
			btnFixedEdgeColorChooser = new JButton();
			// Mirrors the node color swatch. It is enabled only through rbFixedEdgeColor's
			// listener, and its background stores the fixed edge color.
			btnFixedEdgeColorChooser.setEnabled(false);
			btnFixedEdgeColorChooser.setOpaque(true);
			btnFixedEdgeColorChooser.setPreferredSize(new Dimension(22, 22));
			btnFixedEdgeColorChooser.setMaximumSize(new Dimension(22,22));
			btnFixedEdgeColorChooser.setToolTipText("Color Chooser");
			btnFixedEdgeColorChooser.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// A cancelled dialog returns null, and the previous background color is left
					// in place.
					Color c = JColorChooser.showDialog(null, "Choose a fixed color for edges",((JButton) e.getSource()).getBackground());
					if (c != null)
						((JButton) e.getSource()).setBackground(c);
				}
			});
			btnFixedEdgeColorChooser.setAlignmentX(LEFT_ALIGNMENT);
		}
		return btnFixedEdgeColorChooser;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbFixedEdgeColor() {
		if (rbFixedEdgeColor == null) {
			rbFixedEdgeColor = new JRadioButton();
			rbFixedEdgeColor.setText("Fixed Color");
			rbFixedEdgeColor.setAlignmentX(LEFT_ALIGNMENT);
			rbFixedEdgeColor.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					// Fires again when another edge-color option is chosen, which disables the
					// swatch because this button is no longer selected.
					getBtnFixedEdgeColorChooser().setEnabled(getRbFixedEdgeColor().isSelected());
				}
			});
		}
		return rbFixedEdgeColor;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbParamEdgeColor() {
		if (rbParamEdgeColor == null) {
			rbParamEdgeColor = new JRadioButton();
			rbParamEdgeColor.setText("Color by Edge Attribute");
			rbParamEdgeColor.setAlignmentX(LEFT_ALIGNMENT);
			rbParamEdgeColor.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					// Choosing Fixed or Interpolate deselects this button, and this listener then
					// disables the edge attribute combo.
					getCbEdgeColorParam().setEnabled(getRbParamEdgeColor().isSelected());
				}
			});
		}
		return rbParamEdgeColor;
	}
	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRbInterpolatedEdgeColor() {
		if (rbInterpolatedEdgeColor == null) {
			rbInterpolatedEdgeColor = new JRadioButton();
			rbInterpolatedEdgeColor.setText("Interpolate Node Colors");
			// Has no listener of its own. Selecting it deselects the fixed or attribute radio,
			// whose listeners disable the swatch or the combo.
			rbInterpolatedEdgeColor.setAlignmentX(LEFT_ALIGNMENT);
		}
		return rbInterpolatedEdgeColor;
	}
}
