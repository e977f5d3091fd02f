package cgv.visualcomponents;

import javax.swing.JPanel;

/**
 * The abstract class AbstractViewSettingsPanel is the super class for settings 
 * panels of the views in the workbench. 
 */
abstract public class AbstractViewSettingsPanel extends JPanel {
    
    /**
     * Reference to the view whose settings are handled by this object.
     */
    public AbstractViewPanel cgvView;
    
    /**
     * Subclasses cast cgvView to their own view type in getSettingsFromView and setSettingsToView.
     */
    protected AbstractViewSettingsPanel(AbstractViewPanel cgvV) {
        cgvView = cgvV;
    }
    
    /**
     * Leaves cgvView null until it is assigned directly.
     */
    public AbstractViewSettingsPanel() {
    }
    
    public abstract void getSettingsFromView();
    public abstract void setSettingsToView();
}
