/*
 * Starts the ColorBrewer program, finds its chooser in whichever showing frame holds one, and
 * checks the list of scales and the colours of the selected scale. It also checks two direct
 * lookups through the shared instance, then closes the chooser's window.
 */
package cgv.util;

import cgv.Gui;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.JComboBox;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ColorBrewerTest
{
	@Test
	public void mainShowsTheChooserOverTheBundledScales() throws Exception
	{
		ColorBrewer.main(new String[0]);
		final ColorBrewer.ColorBrewerColorChooser[] chooser = new ColorBrewer.ColorBrewerColorChooser[1];
		// main may show its window later, so all frames are polled until a showing one holds the
		// chooser.
		Gui.waitFor("the chooser shown", () -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && Gui.find(f, ColorBrewer.ColorBrewerColorChooser.class) != null)
					chooser[0] = Gui.find(f, ColorBrewer.ColorBrewerColorChooser.class);
			return chooser[0] != null;
		});
		final JComboBox<?> scales = Gui.find(chooser[0], JComboBox.class);
		assertEquals(3, scales.getItemCount());
		Gui.onEdt(() -> { scales.setSelectedIndex(1); return null; });
		assertEquals("RdBu", chooser[0].getColorScaleName());
		assertEquals(new Color(202, 0, 32), chooser[0].getColor(0));
		assertEquals(new Color(5, 113, 176), chooser[0].getColor(1));
		assertEquals(new Color(26, 152, 80), ColorBrewer.INSTANCE.getColor("RdYlGn", 6, false, false, 1));
		// Only the first boolean differs from the lookup above, and it turns index 1 of the
		// six-class RdYlGn scale from a green into a red.
		assertEquals(new Color(215, 48, 39), ColorBrewer.INSTANCE.getColor("RdYlGn", 6, true, false, 1));
		Gui.onEdt(() -> { javax.swing.SwingUtilities.getWindowAncestor(chooser[0]).dispose(); return null; });
	}
}
