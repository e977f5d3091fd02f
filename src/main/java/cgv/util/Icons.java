/*
 * Supplies Swing icons: each Icon constant holds a file name under the icon resource folder, and
 * its get method loads the image on first call through the class's resource lookup and keeps it
 * for later calls. A missing resource logs a warning to the "cgv" logger and yields one shared
 * empty ImageIcon.
 */
package cgv.util;

import java.net.URL;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

public class Icons {
    
    private static final String RESOURCES_PATH = "/resources/icons/";
    /**
     * Returned for every missing resource; since get caches it, the warning is logged once per
     * constant, not on each call.
     */
    private static final ImageIcon ICON_MISSING = new ImageIcon();
    
    public static enum Icon {
        ADD_VIEW("layer__plus.png"),
        ANTICHAIN("icon_antichain.png"),
        BACK("arrow_180.png"),
        BATCH("folders_stack.png"),
        BROOM("broom.png"),
        CROSS("cross.png"),
        CUTOFF("icon_cutoff.png"),
        DOTS_LINES("icon_dots_lines.png"),
        EDGE("icon_edge.png"),
        EDGE_PLAIN("icon_plain_edge.png"),
        EDGE_PROPORTIONAL("icon_proportional_edge.png"),
        EDGE_STRAIGHT("icon_straight_edge.png"),
        EDGE_BUNDLED("icon_bundled_edge.png"),
        EDGE_PORTED("icon_ported_edge.png"),
        EDGE_ARROW("icon_edge_arrow.png"),
        FILTER("funnel.png"),
        FILTER_SMALL("funnel_small.png"),
        FISHEYE("icon_fisheye.png"),
        FIT("icon_fit.png"),
        FLAT_ARROW_DOWN("icon_flat_arrow_down.png"),
        FLAT_ARROW_UP("icon_flat_arrow_up.png"),
        FONT("icon_font.png"),
        FORWARD("arrow.png"),
        GEAR_SMALL("gear_small.png"),
        HELP("question_frame.png"),
        HOME("home.png"),
        HISTOGRAM("histogram.png"),
        INFO_SMALL("information_small.png"),
        LAYOUT_SAVE("layout_save.png"),
        LAYOUT_LOAD("layout_load.png"),
        LENS("icon_lens.png"),
        LOCK("lock.png"),
        MINUS("minus.png"),
        MOTIF("layer_select_point.png"),
        MOTIF_MINUS("motif_minus.png"),
        MOTIF_NODE("tag_small.png"),
        MOTIF_PLUS("motif_plus.png"),
        NODE("icon_node.png"),
        NOISE("icon_noise.png"),
        OPEN("folder_horizontal_open.png"),
        PLUS("plus.png"),
        QUERY("binocular.png"),
        SAVE("disk_black.png"),
        SCREENSHOT("camera.png"),
        SEARCH("magnifier_small.png"),
        SETTINGS("equalizer.png"),
        SIGMA("icon_sigma.png"),
        TICK("tick.png"),
        TRIANGLES("icon_triangles.png"),
        VIEW_SMALL("layer_small.png");
        
        final String filename;
        /**
         * Stays null until the first get call and is never reset afterwards, even when it holds
         * the missing-icon placeholder.
         */
        ImageIcon icon = null;
        
        Icon(String filename) {
            this.filename = filename;
        }
        
        public ImageIcon get() {
            if(icon == null) {
                icon = createIcon(RESOURCES_PATH + filename);
            }
            return icon;
        }
    }
    
    private static ImageIcon createIcon(String iconString){
        // With a leading slash the path is resolved from the classpath root, not this class's
        // package; null means no such resource was found.
        URL iconURL = Icons.class.getResource(iconString);
        if (iconURL != null) {
            return new ImageIcon(iconURL);
        } else {
            Logger.getLogger("cgv").warning("Icon '" + iconString + "' not found.");
            return ICON_MISSING;
        }
    }
}
