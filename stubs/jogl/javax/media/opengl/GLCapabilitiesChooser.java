/*
 * Stand-in for JOGL 1's javax.media.opengl.GLCapabilitiesChooser: the JOGL 2.6 chooser.
 */
package javax.media.opengl;

public interface GLCapabilitiesChooser extends com.jogamp.opengl.GLCapabilitiesChooser
{
}
