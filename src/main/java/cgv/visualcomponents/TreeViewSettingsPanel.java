/*
 * Builds the settings panel for a tree view: a scroll pane wraps one vertical panel that holds a
 * "Display Options" box with a tool tip check box and a "Display Settings" box with row height and
 * fish eye magnification sliders. Every widget is made lazily by its getter, and the getters call
 * each other, so one call from initialize builds the whole tree. getSettingsFromView copies the
 * view's current values into the widgets and setSettingsToView writes them back. Both cast cgvView
 * to TreeViewPanel, so they require the panel to have been built with a view.
 */
package cgv.visualcomponents;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

public class TreeViewSettingsPanel extends AbstractViewSettingsPanel {
    
    /**
     * Each component field stays null until its getter first runs; initialize reaches all of them
     * through getScrollPane, so every field is set once construction ends.
     */
    private JScrollPane scrollPane = null;
    private JPanel magnification = null;
    private JSlider magSlider = null;
    private JPanel settings = null;
    private JPanel rowHeight = null;
    private JSlider heightSlider = null;
    private JPanel display = null;
    private JPanel options = null;
    private JCheckBox cbToolTips = null;
    
    /**
     * This is the default constructor
     */
    public TreeViewSettingsPanel() {
        super();
        initialize();
    }
    
    public TreeViewSettingsPanel(TreeViewPanel tvp) {
        // The view stored here is the one the two settings methods later cast to TreeViewPanel;
        // the no-argument constructor leaves it unset.
        super(tvp);
        initialize();
    }
    
    /**
     * This method initializes this
     */
    private void initialize() {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setSize(new Dimension(281, 151));
        // Adding the scroll pane builds every nested panel, slider and check box, because
        // getScrollPane pulls in getSettings and that pulls in all the others.
        this.add(getScrollPane(), null);
    }
    
    @Override
    public void getSettingsFromView() {
        // The view's values are read into the widgets. magSlider and heightSlider are used
        // directly because initialize has already created them. The fish eye value is truncated to
        // an int, so 3.7 shows as 3.
        TreeViewPanel tvp = (TreeViewPanel)cgvView;
        
        magSlider.setValue((int)tvp.getFishEyeMagnification());
        heightSlider.setValue(tvp.getRowHeight());
        getCbToolTips().setSelected(tvp.isShowToolTips());
    }
    
    @Override
    public void setSettingsToView() {
        TreeViewPanel tvp = (TreeViewPanel)cgvView;
        
        // The widget values are written back in the order magnification, row height, tool tips.
        // Values are only bounded by the slider ranges, 1..9 and 1..100.
        tvp.setFishEyeMagnification(magSlider.getValue());
        tvp.setRowHeight(heightSlider.getValue());
        tvp.setShowToolTips(getCbToolTips().isSelected());
    }
    
    /**
     * This method initializes scrollPane	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getScrollPane() {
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
    private JPanel getMagnification() {
        if (magnification == null) {
            magnification = new JPanel();
            // The nested getMagnification call returns the panel assigned just above, so the
            // BoxLayout is bound to this same panel. The field must be assigned before this line
            // or the getter would recurse without end; the same pattern holds in the other panel
            // getters.
            magnification.setLayout(new BoxLayout(getMagnification(), BoxLayout.Y_AXIS));
            magnification.setBorder(BorderFactory.createTitledBorder(null, "Fish Eye Magnification", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            magnification.add(getMagSlider(), null);
        }
        return magnification;
    }
    
    /**
     * This method initializes jSlider	
     * 	
     * @return javax.swing.JSlider	
     */
    private JSlider getMagSlider() {
        if (magSlider == null) {
            magSlider = new JSlider();
            magSlider.setMajorTickSpacing(1);
            magSlider.setMinimum(1);
            magSlider.setMinorTickSpacing(1);
            magSlider.setPaintTicks(true);
            magSlider.setPaintLabels(true);
            magSlider.setSnapToTicks(true);
            // The value 3 is set while the maximum is still the JSlider default of 100. Lowering
            // the maximum to 9 afterwards keeps 3 because it is in range, which gives a 1..9 scale
            // that snaps to whole steps.
            magSlider.setValue(3);
            magSlider.setMaximum(9);
        }
        return magSlider;
    }
    
    /**
     * This method initializes jPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getSettings() {
        if (settings == null) {
            settings = new JPanel();
            settings.setLayout(new BoxLayout(getSettings(), BoxLayout.Y_AXIS));
            // Options are added first, so the tool tip check box sits above the display sliders.
            settings.add(getOptions(), null);
            settings.add(getDisplay(), null);
        }
        return settings;
    }
    
    /**
     * This method initializes jPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getRowHeight() {
        if (rowHeight == null) {
            rowHeight = new JPanel();
            rowHeight.setLayout(new BoxLayout(getRowHeight(), BoxLayout.Y_AXIS));
            rowHeight.setBorder(BorderFactory.createTitledBorder(null, "Row Height", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            rowHeight.add(getHeightSlider(), null);
        }
        return rowHeight;
    }
    
    /**
     * This method initializes jSlider	
     * 	
     * @return javax.swing.JSlider	
     */
    private JSlider getHeightSlider() {
        if (heightSlider == null) {
            heightSlider = new JSlider();
            heightSlider.setMajorTickSpacing(25);
            heightSlider.setMinorTickSpacing(5);
            heightSlider.setPaintLabels(true);
            heightSlider.setPaintTicks(true);
            // Only the minimum is changed, so the range runs from 1 to the default 100, with
            // labelled ticks every 25 and minor ticks every 5. The start value stays at the
            // default 50 until getSettingsFromView overwrites it.
            heightSlider.setMinimum(1);
        }
        return heightSlider;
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
            display.setBorder(BorderFactory.createTitledBorder(null, "Display Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            display.add(getRowHeight(), null);
            // The display panel is left aligned, and the options panel is aligned the same way, so
            // both line up inside the vertical settings panel.
            display.setAlignmentX(Component.LEFT_ALIGNMENT);
            display.add(getMagnification(), null);
        }
        return display;
    }
    
    /**
     * This method initializes jPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getOptions() {
        if (options == null) {
            options = new JPanel();
            options.setLayout(new BoxLayout(getOptions(), BoxLayout.Y_AXIS));
            options.setBorder(BorderFactory.createTitledBorder(null, "Display Options", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            options.add(getCbToolTips(), null);
            options.setAlignmentX(Component.LEFT_ALIGNMENT);
            options.add(Box.createHorizontalGlue());
        }
        return options;
    }
    
    /**
     * This method initializes jCheckBox	
     * 	
     * @return javax.swing.JCheckBox	
     */
    private JCheckBox getCbToolTips() {
        // Created on first use; both settings methods reach the check box only through this
        // getter.
        if (cbToolTips == null) {
            cbToolTips = new JCheckBox();
            cbToolTips.setText("Show Tooltips");
        }
        return cbToolTips;
    }
    
}
