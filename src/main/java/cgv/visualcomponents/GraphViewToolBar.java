/*
 * Builds a fixed Swing toolbar that shows and edits the display parameters of one GraphViewPanel:
 * settings visibility, nodes and node radius, edges with their drawing mode, routing mode and
 * width, arrows and arrow size, and the lens with its mode and radius. Each control is created on
 * first use by its getter, which reads the panel's current value into it, sends user edits back to
 * the panel, and registers a property change listener so that changes made anywhere else update
 * the control. The settings toggle writes through setShowSettings, and every other control writes
 * through createAndInvokeParameterCommand. Show toggles also enable or disable the controls that
 * depend on them, so the toolbar stays in step with the panel in both directions.
 */
package cgv.visualcomponents;

import cgv.util.Icons;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GraphViewToolBar extends JToolBar {

  /**
   * The panel whose parameters every control reads, writes and listens to; it must be set before
   * initialize runs, because each getter queries it while building its control.
   */
  private GraphViewPanel graphViewPanel = null;

  /**
   * Each control field stays null until its getter first runs; the getters then return the same
   * instance, so listeners are registered on the panel only once per control.
   */
  private JToggleButton settingsBtn = null;
  private JToggleButton nodeBtn = null;
  private JSpinner nodeRadiusSpinner = null;
  private JToggleButton edgeBtn = null;
  private JToggleButton edgePlainBtn = null;
  private JToggleButton edgeProportionalBtn = null;
  private JToggleButton edgeBundledBtn = null;
  private JToggleButton edgeStraightBtn = null;
  private JToggleButton edgePortedBtn = null;
  private JSpinner edgeWidthSpinner = null;
  private JToggleButton arrowBtn = null;
  private JSpinner arrowSizeSpinner = null;
  private JToggleButton lensBtn = null;
  private JComboBox lensModeBox = null;
  private JSpinner lensRadiusSpinner = null;

  /**
   * Assigns the panel before calling initialize, since the getters called from there dereference
   * graphViewPanel straight away.
   */
  public GraphViewToolBar(GraphViewPanel gvp) {
    graphViewPanel = gvp;
    initialize();
  }

  private void initialize() {
    // The toolbar cannot be dragged out into its own window.
    setFloatable(false);

    // The order of the add calls fixes the left-to-right layout, with separators grouping
    // settings, nodes, edge visibility, drawing mode plus width, routing mode, arrows, and lens
    // controls.
    add(getSettingsBtn());
    addSeparator();
    add(getNodeBtn());
    add(getNodeRadiusSpinner());
    addSeparator();
    add(getEdgeBtn());
    addSeparator();
    add(getEdgeProportionalBtn());
    add(getEdgePlainBtn());
    add(getEdgeWidthSpinner());
    addSeparator();
    add(getEdgeStraightBtn());
    add(getEdgePortedBtn());
    add(getEdgeBundledBtn());
    addSeparator();
    add(getArrowBtn());
    add(getArrowSizeSpinner());
    addSeparator();
    add(getLensBtn());
    add(getLensModeBox());
    add(getLensRadiusSpinner());

    // This listener is registered here, not in a getter, because one drawing-mode change affects
    // three controls. For example, a new mode of Proportional with edges shown disables the width
    // spinner, selects the proportional button and deselects the plain one.
    graphViewPanel.addPropertyChangeListener(GraphViewPanel.PARAM_EDGE_DRAWING_MODE, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        // The width spinner is enabled only if edges are shown and the new mode is not
        // Proportional; the show-edges state is read from the panel because the event carries only
        // the mode.
        getEdgeWidthSpinner().setEnabled(graphViewPanel.isShowEdges() && ((GraphViewPanel.EdgeDrawingMode)e.getNewValue()) != GraphViewPanel.EdgeDrawingMode.Proportional);
        getEdgeProportionalBtn().setSelected(((GraphViewPanel.EdgeDrawingMode)e.getNewValue()) == GraphViewPanel.EdgeDrawingMode.Proportional);
        getEdgePlainBtn().setSelected(((GraphViewPanel.EdgeDrawingMode)e.getNewValue()) == GraphViewPanel.EdgeDrawingMode.Plain);
      }
    });

    // Mirrors the routing mode onto the three routing buttons, so that exactly the button matching
    // the new mode ends up selected.
    graphViewPanel.addPropertyChangeListener(GraphViewPanel.PARAM_EDGE_ROUTING_MODE, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        getEdgeStraightBtn().setSelected(((GraphViewPanel.EdgeRoutingMode)e.getNewValue()) == GraphViewPanel.EdgeRoutingMode.Straight);
        getEdgePortedBtn().setSelected(((GraphViewPanel.EdgeRoutingMode)e.getNewValue()) == GraphViewPanel.EdgeRoutingMode.Ported);
        getEdgeBundledBtn().setSelected(((GraphViewPanel.EdgeRoutingMode)e.getNewValue()) == GraphViewPanel.EdgeRoutingMode.Bundled);
      }
    });

    // Grouping makes the three routing buttons mutually exclusive, so a click on one deselects the
    // others without any extra code.
    ButtonGroup bg = new ButtonGroup();
    bg.add(getEdgeStraightBtn());
    bg.add(getEdgePortedBtn());
    bg.add(getEdgeBundledBtn());

    // Reusing the variable does not undo the first group, which stays attached to the routing
    // buttons; this second group pairs the plain and proportional buttons.
    bg = new ButtonGroup();
    bg.add(getEdgePlainBtn());
    bg.add(getEdgeProportionalBtn());
  }

  /**
   * Unlike the other controls, this toggle calls setShowSettings directly and listens on the
   * AbstractViewPanel settings property rather than on a GraphViewPanel parameter.
   */
  private JToggleButton getSettingsBtn() {
    if (settingsBtn == null) {
      settingsBtn = new JToggleButton();
      settingsBtn.setOpaque(false);
      settingsBtn.setPreferredSize(new Dimension(22, 22));
      settingsBtn.setMaximumSize(new Dimension(22, 22));
      settingsBtn.setIcon(Icons.Icon.SETTINGS.get());
      settingsBtn.setToolTipText("Settings");

      // Setting the state in code raises no ActionEvent, so this initial sync, and the one in the
      // listener below, never call back into the panel; only user clicks do.
      settingsBtn.setSelected(graphViewPanel.isShowSettings());
      settingsBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          graphViewPanel.setShowSettings(getSettingsBtn().isSelected());
        }
      });

      graphViewPanel.addPropertyChangeListener(AbstractViewPanel.PARAM_SHOW_SETTINGS, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          getSettingsBtn().setSelected((Boolean) e.getNewValue());
        }
      });
    }
    return settingsBtn;
  }

  /**
   * Toggles node display through a parameter command, and the panel's show-nodes property drives
   * both this button and the enabled state of the radius spinner.
   */
  private JToggleButton getNodeBtn() {
    if (nodeBtn == null) {
      nodeBtn = new JToggleButton();
      nodeBtn.setOpaque(false);
      nodeBtn.setPreferredSize(new Dimension(22, 22));
      nodeBtn.setMaximumSize(new Dimension(22, 22));
      nodeBtn.setToolTipText("Nodes");
      nodeBtn.setIcon(Icons.Icon.NODE.get());

      nodeBtn.setSelected(graphViewPanel.isShowNodes());
      nodeBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_SHOW_NODES, getNodeBtn().isSelected());
        }
      });

      graphViewPanel.addPropertyChangeListener(GraphViewPanel.PARAM_SHOW_NODES, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          // The event's new value is expected to be a non-null Boolean, because it is cast and
          // unboxed here and on the next line.
          getNodeBtn().setSelected((Boolean)e.getNewValue());
          getNodeRadiusSpinner().setEnabled((Boolean) e.getNewValue());
        }
      });
    }
    return nodeBtn;
  }

  /**
   * Spinner for the preferred node radius, enabled only while nodes are shown.
   */
  private JSpinner getNodeRadiusSpinner() {
    if (nodeRadiusSpinner == null) {
      // The model starts at 7 and allows 1 to 100 in steps of 1, but the start value is replaced
      // at once by the panel's own radius.
      nodeRadiusSpinner = new JSpinner(new SpinnerNumberModel(7, 1, 100, 1));
      nodeRadiusSpinner.setOpaque(false);
      nodeRadiusSpinner.setToolTipText("Node Radius");

      // The preferred size object is reused with its width and height overwritten, and the same 40
      // by 22 size is set as minimum, maximum and preferred, so the toolbar layout neither
      // stretches nor shrinks the spinner.
      Dimension d = nodeRadiusSpinner.getPreferredSize();
      d.width = 40;
      d.height = 22;
      nodeRadiusSpinner.setMinimumSize(d);
      nodeRadiusSpinner.setMaximumSize(d);
      nodeRadiusSpinner.setPreferredSize(d);

      nodeRadiusSpinner.setEnabled(graphViewPanel.isShowNodes());
      
      // The value is copied in before the change listener is added, so loading the panel's radius
      // does not issue a parameter command.
      nodeRadiusSpinner.setValue(graphViewPanel.getPreferredNodeRadius());
      nodeRadiusSpinner.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          // Runs on every model change, whether from the arrow buttons or a committed typed value,
          // and passes the spinner's Number value on unchanged.
          graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_PREFERRED_NODE_RADIUS, getNodeRadiusSpinner().getValue());
        }
      });

      graphViewPanel.addPropertyChangeListener(GraphViewPanel.PARAM_PREFERRED_NODE_RADIUS, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          // A spinner number model fires only when the new value differs from its current one, so
          // echoing back a value the user just entered does not raise a second change event.
          getNodeRadiusSpinner().setValue(e.getNewValue());
        }
      });
    }
    return nodeRadiusSpinner;
  }

  /**
   * Toggles edge display; its property listener also enables or disables all five mode buttons and
   * the width spinner together.
   */
  private JToggleButton getEdgeBtn() {
    if (edgeBtn == null) {
      edgeBtn = new JToggleButton();
      edgeBtn.setOpaque(false);
      edgeBtn.setPreferredSize(new Dimension(22, 22));
      edgeBtn.setMaximumSize(new Dimension(22, 22));
      edgeBtn.setToolTipText("Edges");
      edgeBtn.setIcon(Icons.Icon.EDGE.get());

      edgeBtn.setSelected(graphViewPanel.isShowEdges());
      edgeBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_SHOW_EDGES, getEdgeBtn().isSelected());
        }
      });

      graphViewPanel.addPropertyChangeListener(GraphViewPanel.PARAM_SHOW_EDGES, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          getEdgeBtn().setSelected((Boolean) e.getNewValue());
          getEdgeProportionalBtn().setEnabled((Boolean) e.getNewValue());
          getEdgePlainBtn().setEnabled((Boolean) e.getNewValue());
          getEdgeBundledBtn().setEnabled((Boolean) e.getNewValue());
          getEdgeStraightBtn().setEnabled((Boolean) e.getNewValue());
          getEdgePortedBtn().setEnabled((Boolean) e.getNewValue());
          // The width spinner needs both edges shown and a non-Proportional drawing mode. For
          // example, with edges turned on while the mode is Proportional, it stays disabled.
          getEdgeWidthSpinner().setEnabled((Boolean) e.getNewValue() && graphViewPanel.getEdgeDrawingMode() != GraphViewPanel.EdgeDrawingMode.Proportional);
        }
      });
    }
    return edgeBtn;
  }

  /**
   * Button for weight-proportional edges, paired in a group with the plain button.
   */
  private JToggleButton getEdgeProportionalBtn() {
    if (edgeProportionalBtn == null) {
      edgeProportionalBtn = new JToggleButton();
      edgeProportionalBtn.setOpaque(false);
      edgeProportionalBtn.setPreferredSize(new Dimension(22, 22));
      edgeProportionalBtn.setMaximumSize(new Dimension(22, 22));
      edgeProportionalBtn.setToolTipText("Weight Proportional Edges");
      edgeProportionalBtn.setIcon(Icons.Icon.EDGE_PROPORTIONAL.get());

      edgeProportionalBtn.setSelected(graphViewPanel.getEdgeDrawingMode() == GraphViewPanel.EdgeDrawingMode.Proportional);
      edgeProportionalBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Selection maps to Proportional, and deselection maps to Plain, so the two drawing
          // modes are expressed through either button's state.
          if (getEdgeProportionalBtn().isSelected()) {
            graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_EDGE_DRAWING_MODE, GraphViewPanel.EdgeDrawingMode.Proportional);
          } else {
            graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_EDGE_DRAWING_MODE, GraphViewPanel.EdgeDrawingMode.Plain);
          }
        }
      });
    }
    return edgeProportionalBtn;
  }

  private JToggleButton getEdgePlainBtn() {
    if (edgePlainBtn == null) {
      edgePlainBtn = new JToggleButton();
      edgePlainBtn.setOpaque(false);
      edgePlainBtn.setPreferredSize(new Dimension(22, 22));
      edgePlainBtn.setMaximumSize(new Dimension(22, 22));
      edgePlainBtn.setToolTipText("Plain Edges");
      edgePlainBtn.setIcon(Icons.Icon.EDGE_PLAIN.get());

      edgePlainBtn.setSelected(graphViewPanel.getEdgeDrawingMode() == GraphViewPanel.EdgeDrawingMode.Plain);
      edgePlainBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The mirror of the proportional button: selected means Plain, deselected means
          // Proportional.
          if (getEdgePlainBtn().isSelected()) {
            graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_EDGE_DRAWING_MODE, GraphViewPanel.EdgeDrawingMode.Plain);
          } else {
            graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_EDGE_DRAWING_MODE, GraphViewPanel.EdgeDrawingMode.Proportional);
          }
        }
      });
    }
    return edgePlainBtn;
  }

  /**
   * Routing button for bundled edges; it, the straight button and the ported button share one
   * group.
   */
  private JToggleButton getEdgeBundledBtn() {
    if (edgeBundledBtn == null) {
      edgeBundledBtn = new JToggleButton();
      edgeBundledBtn.setOpaque(false);
      edgeBundledBtn.setPreferredSize(new Dimension(22, 22));
      edgeBundledBtn.setMaximumSize(new Dimension(22, 22));
      edgeBundledBtn.setToolTipText("Bundled Edges");
      edgeBundledBtn.setIcon(Icons.Icon.EDGE_BUNDLED.get());

      edgeBundledBtn.setSelected(graphViewPanel.getEdgeRoutingMode() == GraphViewPanel.EdgeRoutingMode.Bundled);
      edgeBundledBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Only a selection sends a command; when this button is deselected because another
          // routing button was clicked, that other button sends its own mode instead.
          if (getEdgeBundledBtn().isSelected()) {
            graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_EDGE_ROUTING_MODE, GraphViewPanel.EdgeRoutingMode.Bundled);
          }
        }
      });
    }
    return edgeBundledBtn;
  }

  private JToggleButton getEdgeStraightBtn() {
    if (edgeStraightBtn == null) {
      edgeStraightBtn = new JToggleButton();
      edgeStraightBtn.setOpaque(false);
      edgeStraightBtn.setPreferredSize(new Dimension(22, 22));
      edgeStraightBtn.setMaximumSize(new Dimension(22, 22));
      edgeStraightBtn.setToolTipText("Straight Edges");
      edgeStraightBtn.setIcon(Icons.Icon.EDGE_STRAIGHT.get());

      edgeStraightBtn.setSelected(graphViewPanel.getEdgeRoutingMode() == GraphViewPanel.EdgeRoutingMode.Straight);
      edgeStraightBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Sends Straight routing only when this button becomes selected, following the same rule
          // as the bundled button.
          if (getEdgeStraightBtn().isSelected()) {
            graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_EDGE_ROUTING_MODE, GraphViewPanel.EdgeRoutingMode.Straight);
          }
        }
      });
    }
    return edgeStraightBtn;
  }

  private JToggleButton getEdgePortedBtn() {
    if (edgePortedBtn == null) {
      edgePortedBtn = new JToggleButton();
      edgePortedBtn.setOpaque(false);
      edgePortedBtn.setPreferredSize(new Dimension(22, 22));
      edgePortedBtn.setMaximumSize(new Dimension(22, 22));
      edgePortedBtn.setToolTipText("Ported Edges");
      edgePortedBtn.setIcon(Icons.Icon.EDGE_PORTED.get());

      edgePortedBtn.setSelected(graphViewPanel.getEdgeRoutingMode() == GraphViewPanel.EdgeRoutingMode.Ported);
      edgePortedBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Sends Ported routing only when this button becomes selected, following the same rule
          // as the other routing buttons.
          if (getEdgePortedBtn().isSelected()) {
            graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_EDGE_ROUTING_MODE, GraphViewPanel.EdgeRoutingMode.Ported);
          }
        }
      });
    }
    return edgePortedBtn;
  }

  private JSpinner getEdgeWidthSpinner() {
    if (edgeWidthSpinner == null) {
      // The model starts at 2 and allows 1 to 20 in steps of 1, before the panel's preferred width
      // replaces that start value below.
      edgeWidthSpinner = new JSpinner(new SpinnerNumberModel(2, 1, 20, 1));
      edgeWidthSpinner.setOpaque(false);
      edgeWidthSpinner.setToolTipText("Edge Width");

      Dimension d = edgeWidthSpinner.getPreferredSize();
      d.width = 40;
      d.height = 22;
      edgeWidthSpinner.setMinimumSize(d);
      edgeWidthSpinner.setMaximumSize(d);
      edgeWidthSpinner.setPreferredSize(d);

      // Uses the same enabling rule as the drawing-mode and show-edges listeners. For example,
      // edges shown with Plain mode enables it, while edges shown with Proportional mode disables
      // it.
      edgeWidthSpinner.setEnabled(graphViewPanel.isShowEdges() && graphViewPanel.getEdgeDrawingMode() != GraphViewPanel.EdgeDrawingMode.Proportional);

      // The value is set before the listener is attached, so that syncing the initial value issues
      // no command.
      edgeWidthSpinner.setValue(graphViewPanel.getPreferredEdgeWidth());
      edgeWidthSpinner.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_PREFERRED_EDGE_WIDTH, getEdgeWidthSpinner().getValue());
        }
      });

      graphViewPanel.addPropertyChangeListener(GraphViewPanel.PARAM_PREFERRED_EDGE_WIDTH, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          // This keeps the spinner in step when the width is changed from elsewhere; an equal
          // value raises no change event.
          getEdgeWidthSpinner().setValue(e.getNewValue());
        }
      });
    }
    return edgeWidthSpinner;
  }

  /**
   * Toggles arrow display, and its listener enables the arrow size spinner only while arrows are
   * shown.
   */
  private JToggleButton getArrowBtn() {
    if (arrowBtn == null) {
      arrowBtn = new JToggleButton();
      arrowBtn.setOpaque(false);
      arrowBtn.setPreferredSize(new Dimension(22, 22));
      arrowBtn.setMaximumSize(new Dimension(22, 22));
      arrowBtn.setToolTipText("Arrows (for Directed Edges)");
      arrowBtn.setIcon(Icons.Icon.EDGE_ARROW.get());

      arrowBtn.setSelected(graphViewPanel.isShowArrows());
      arrowBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_SHOW_ARROWS, getArrowBtn().isSelected());
        }
      });

      graphViewPanel.addPropertyChangeListener(GraphViewPanel.PARAM_SHOW_ARROWS, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          getArrowBtn().setSelected((Boolean) e.getNewValue());
          // The size spinner follows the arrow flag, so a size can only be edited while arrows are
          // drawn.
          getArrowSizeSpinner().setEnabled((Boolean) e.getNewValue());
        }
      });
    }
    return arrowBtn;
  }

  private JSpinner getArrowSizeSpinner() {
    if (arrowSizeSpinner == null) {
      // The model starts at 7 and allows 1 to 50 in steps of 1, then takes the panel's preferred
      // arrow size.
      arrowSizeSpinner = new JSpinner(new SpinnerNumberModel(7, 1, 50, 1));
      arrowSizeSpinner.setOpaque(false);
      arrowSizeSpinner.setToolTipText("Arrow Size");

      Dimension d = arrowSizeSpinner.getPreferredSize();
      d.width = 40;
      d.height = 22;
      arrowSizeSpinner.setMinimumSize(d);
      arrowSizeSpinner.setMaximumSize(d);
      arrowSizeSpinner.setPreferredSize(d);

      // Enabled only if arrows are already shown when the spinner is built; afterwards the arrow
      // button's listener keeps this state up to date.
      arrowSizeSpinner.setEnabled(graphViewPanel.isShowArrows());
      
      arrowSizeSpinner.setValue(graphViewPanel.getPreferredArrowSize());
      arrowSizeSpinner.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_PREFERRED_ARROW_SIZE, getArrowSizeSpinner().getValue());
        }
      });

      graphViewPanel.addPropertyChangeListener(GraphViewPanel.PARAM_PREFERRED_ARROW_SIZE, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          getArrowSizeSpinner().setValue(e.getNewValue());
        }
      });
    }
    return arrowSizeSpinner;
  }

  /**
   * Toggles the lens, and its listener enables or disables both the lens mode box and the radius
   * spinner to match.
   */
  private JToggleButton getLensBtn() {
    if (lensBtn == null) {
      lensBtn = new JToggleButton();
      lensBtn.setOpaque(false);
      lensBtn.setPreferredSize(new Dimension(22, 22));
      lensBtn.setMaximumSize(new Dimension(22, 22));
      lensBtn.setToolTipText("Lens");
      lensBtn.setIcon(Icons.Icon.LENS.get());

      lensBtn.setSelected(graphViewPanel.isShowLens());
      lensBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_SHOW_LENS, getLensBtn().isSelected());
        }
      });

      graphViewPanel.addPropertyChangeListener(GraphViewPanel.PARAM_SHOW_LENS, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          getLensBtn().setSelected((Boolean) e.getNewValue());
          getLensModeBox().setEnabled((Boolean) e.getNewValue());
          getLensRadiusSpinner().setEnabled((Boolean) e.getNewValue());
        }
      });

    }
    return lensBtn;
  }

  private JComboBox getLensModeBox() {
    if (lensModeBox == null) {
      lensModeBox = new JComboBox();
      lensModeBox.setOpaque(false);
      lensModeBox.setToolTipText("Lens Mode");
      // Four visible rows match the four items added, so the whole list opens without scrolling.
      lensModeBox.setMaximumRowCount(4);
      // The item order must match the declaration order of LensMode, because the selected index
      // and the enum ordinal are converted into each other directly.
      lensModeBox.addItem("Fisheye Lens");
      lensModeBox.addItem("Local Edge Lens");
      lensModeBox.addItem("Bring Neighbors Lens");
      lensModeBox.addItem("Composite Lens");

      // The box gets a fixed 120 by 22 size as its preferred and maximum size, but no minimum size
      // is set.
      Dimension d = new Dimension(120, 22);
      lensModeBox.setPreferredSize(d);
      lensModeBox.setMaximumSize(d);

      // The panel's mode ordinal picks the item, so an ordinal of 2 selects the third entry. This
      // happens before the action listener is added, so it does not issue a command.
      lensModeBox.setSelectedIndex(graphViewPanel.getLensMode().ordinal());
      lensModeBox.setEnabled(graphViewPanel.isShowLens());
      lensModeBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The selected index is used as an index into LensMode.values(), so it must lie in the
          // range of the enum's constants.
          graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_LENS_MODE, GraphViewPanel.LensMode.values()[getLensModeBox().getSelectedIndex()]);
        }
      });

      graphViewPanel.addPropertyChangeListener(GraphViewPanel.PARAM_LENS_MODE, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          // Converts the mode in the event back to a list position through its ordinal, which is
          // the inverse of the lookup in the action listener.
          getLensModeBox().setSelectedIndex(((GraphViewPanel.LensMode)e.getNewValue()).ordinal());
        }
      });
    }
    return lensModeBox;
  }

  private JSpinner getLensRadiusSpinner() {
    if (lensRadiusSpinner == null) {
      // The model starts at 150 and allows 1 to 450 in steps of 15. For example, three up clicks
      // from 150 give 195, and at 445 an up click is refused because 460 would exceed the maximum.
      lensRadiusSpinner = new JSpinner(new SpinnerNumberModel(150, 1, 450, 15));
      lensRadiusSpinner.setOpaque(false);
      lensRadiusSpinner.setToolTipText("Lens Radius");

      Dimension d = lensRadiusSpinner.getPreferredSize();
      d.width = 40;
      d.height = 22;
      lensRadiusSpinner.setMinimumSize(d);
      lensRadiusSpinner.setMaximumSize(d);
      lensRadiusSpinner.setPreferredSize(d);

      // Enabled only while the lens is shown; the lens button's listener updates this state later.
      lensRadiusSpinner.setEnabled(graphViewPanel.isShowLens());
      
      // Loads the panel's radius before adding the change listener, so building the spinner issues
      // no command.
      lensRadiusSpinner.setValue(graphViewPanel.getLensRadius());
      lensRadiusSpinner.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          graphViewPanel.createAndInvokeParameterCommand(GraphViewPanel.PARAM_LENS_RADIUS, getLensRadiusSpinner().getValue());
        }
      });

      graphViewPanel.addPropertyChangeListener(GraphViewPanel.PARAM_LENS_RADIUS, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          // Keeps the spinner in step with radius changes made elsewhere; a value equal to the
          // current one raises no change event and so no command.
          getLensRadiusSpinner().setValue(e.getNewValue());
        }
      });
    }
    return lensRadiusSpinner;
  }

}
