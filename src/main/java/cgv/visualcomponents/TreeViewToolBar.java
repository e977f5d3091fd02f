/*
 * Builds a non-floating tool bar that mirrors three tree view parameters: the settings visibility
 * toggle, row height (zoom) and fish eye magnification. Each control takes its start value from
 * the TreeViewPanel and sends user changes to it. It also registers a property change listener on
 * the view, so changes made elsewhere move the control too. The sliders detach their own change
 * listener while being updated from the view, so a value that comes from the view is not sent back
 * as a new command. The lazy getters guard creation with a null check, so listeners are registered
 * only once even though the listeners call the getters again.
 */
package cgv.visualcomponents;

import cgv.util.Icons;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TreeViewToolBar extends JToolBar {


    /**
     * The tree view this bar controls. All three controls read their start values from it and
     * listen to its property changes.
     */
    private TreeViewPanel treeViewPanel = null;
    private JToggleButton settingsBtn = null;
    private JSlider rowHeightSlider = null;
    private JLabel fontIconLabel = null;
    private JSlider fishEyeSlider = null;
    private JLabel fishEyeLabel = null;
    
    /**
     * Creates the tool bar for the given tree view.
     */
    public TreeViewToolBar(TreeViewPanel tvp) {
        super();
        treeViewPanel = tvp;
        initialize();
    }
    
    /**
     * This method initializes this
     */
    private void initialize() {
        fishEyeLabel = new JLabel();
        fishEyeLabel.setIcon(Icons.Icon.FISHEYE.get());
        fishEyeLabel.setToolTipText("Fisheye Magnification");
        fontIconLabel = new JLabel();
        fontIconLabel.setIcon(Icons.Icon.FONT.get());
        fontIconLabel.setToolTipText("Zoom");
        // The bar stays docked, and controls are added left to right: settings toggle, zoom icon
        // and slider, then fish eye icon and slider.
        this.setFloatable(false);
        this.add(getSettingsBtn());
        this.addSeparator();
        this.add(fontIconLabel);
        this.add(getRowHeightSlider());
        this.addSeparator();
        this.add(fishEyeLabel);
        this.add(getFishEyeSlider());
    }
    
    /**
     * This method initializes jToggleButton	
     * 	
     * @return javax.swing.JToggleButton	
     */
    private JToggleButton getSettingsBtn() {
        if (settingsBtn == null) {
            settingsBtn = new JToggleButton();
            settingsBtn.setOpaque(false);
            settingsBtn.setPreferredSize(new Dimension(22, 22));
            settingsBtn.setMaximumSize(new Dimension(22, 22));
            settingsBtn.setIcon(Icons.Icon.SETTINGS.get());
            settingsBtn.setToolTipText("Settings");
            // The start state mirrors the view's settings flag.
            settingsBtn.setSelected(treeViewPanel.isShowSettings());
            settingsBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    treeViewPanel.setShowSettings(getSettingsBtn().isSelected());
                }
            });
            // keep synchronized to panel property
            treeViewPanel.addPropertyChangeListener(AbstractViewPanel.PARAM_SHOW_SETTINGS, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    // setSelected fires no ActionEvent, so updating the button from the view does
                    // not call setShowSettings again; for that reason no detach guard is needed
                    // here, unlike for the sliders.
                    getSettingsBtn().setSelected((Boolean) e.getNewValue());
                }

            });
        }
        return settingsBtn;
    }
    
    /**
     * This method initializes jSlider	
     * 	
     * @return javax.swing.JSlider	
     */
    private JSlider getRowHeightSlider() {
        if (rowHeightSlider == null) {
            rowHeightSlider = new JSlider();
            rowHeightSlider.setOpaque(false);
            rowHeightSlider.setMinimum(1);
            rowHeightSlider.setMinorTickSpacing(5);
            rowHeightSlider.setSnapToTicks(false);
            rowHeightSlider.setToolTipText("Zoom");
            rowHeightSlider.setPaintTicks(false);
            rowHeightSlider.setPreferredSize(new Dimension(200, 22));
            rowHeightSlider.setMaximumSize(new Dimension(200, 22));
            rowHeightSlider.setPaintTrack(true);
            rowHeightSlider.setMajorTickSpacing(25);
            // The start value is set before the change listener is attached, so building the bar
            // sends no command. The range is 1 to the default maximum of 100.
            rowHeightSlider.setValue(treeViewPanel.getRowHeight());
            ChangeListener cl = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // Each change, including every step while dragging, reaches the view as a
                    // parameter command rather than through a direct setter.
                    treeViewPanel.createAndInvokeParameterCommand(TreeViewPanel.PARAM_ROW_HEIGHT, getRowHeightSlider().getValue());
                }
            };
            rowHeightSlider.addChangeListener(cl);
            treeViewPanel.addPropertyChangeListener(TreeViewPanel.PARAM_ROW_HEIGHT, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    // The listener is detached while the value is set from the view, so the view's
                    // own change is not echoed back as a new command. The event's new value must
                    // be an Integer for the cast to int.
                    getRowHeightSlider().removeChangeListener(cl);
                    getRowHeightSlider().setValue((int)e.getNewValue());
                    rowHeightSlider.addChangeListener(cl);
                }
                
            });
        }
        return rowHeightSlider;
    }
    
    /**
     * This method initializes jSlider	
     * 	
     * @return javax.swing.JSlider	
     */
    private JSlider getFishEyeSlider() {
        if (fishEyeSlider == null) {
            fishEyeSlider = new JSlider();
            fishEyeSlider.setOpaque(false);
            fishEyeSlider.setMinimum(1);
            fishEyeSlider.setMaximum(9);
            fishEyeSlider.setMinorTickSpacing(1);
            // With a range of 1..9 and snapping to minor ticks of 1, the magnification stays a
            // whole number even though no ticks are painted.
            fishEyeSlider.setSnapToTicks(true);
            fishEyeSlider.setToolTipText("Fisheye Magnification");
            fishEyeSlider.setPaintTicks(false);
            fishEyeSlider.setPreferredSize(new Dimension(200, 22));
            fishEyeSlider.setMaximumSize(new Dimension(200, 22));
            fishEyeSlider.setPaintTrack(true);
            // The view's double magnification is truncated here, so 2.9 becomes 2. It is set
            // before the listener exists, so no command is sent.
            fishEyeSlider.setValue((int)treeViewPanel.getFishEyeMagnification());
            ChangeListener cl = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    treeViewPanel.createAndInvokeParameterCommand(TreeViewPanel.PARAM_FISH_EYE_MAGNIFICATION, getFishEyeSlider().getValue());
                }
            };
            fishEyeSlider.addChangeListener(cl);
            treeViewPanel.addPropertyChangeListener(TreeViewPanel.PARAM_FISH_EYE_MAGNIFICATION, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    getFishEyeSlider().removeChangeListener(cl);
                    // This uses the same detach, set and reattach steps as the row height slider.
                    // The event value is unboxed as a Double and then truncated to int, so it must
                    // be a Double.
                    getFishEyeSlider().setValue((int)(double)e.getNewValue());
                    getFishEyeSlider().addChangeListener(cl);
                }

            });
        }
        return fishEyeSlider;
    }

}
