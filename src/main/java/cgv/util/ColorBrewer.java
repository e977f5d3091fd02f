package cgv.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Enum singleton to encapsulate ColorBrewer data into
 * a reusable object that can be queried for colors
 * without initializing a new object over and over.
 * The only instance is generated from a text file
 * supplemented along with this class.
 * 
 * @see ColorMapper
 */
public enum ColorBrewer {
	/**
	 * The single constant is built during class initialization, so the file is read once per class
	 * loader.
	 */
	INSTANCE;
	
	/** path to the color definition file (should be in resources folder) */
	private final String RESOURCE_PATH = "/resources/ColorBrewer.txt";

	/** inner storage for the data read from the file */
	private final LinkedHashMap<String, ColorScale> colorScales = new LinkedHashMap<>();

	/**
	 * Constructor reading the color data from a file.
	 */
	private ColorBrewer() {
		// getResource returns null if the file is absent from the classpath.
		URL url = ColorBrewer.class.getResource(RESOURCE_PATH);
		// the reader is closed on every way out
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(url.openStream()))) {
			
			reader.readLine(); // just read the header
			
			// loop over all the schemes defined in the file
			String line = reader.readLine();
			// The file is tab-separated. Field 0 holds the scale name, field 1 the class count,
			// field 5 the color name and fields 6 to 8 the RGB values. A block is numColors
			// consecutive lines, and the name and count are taken from its first line.
			String[] fields = line.split("\t");
			do {
				String colorScaleId = fields[0];
				// Blocks with the same name share one ColorScale. Within a scale, the first RGB
				// given for a color name wins.
				if(!colorScales.containsKey(colorScaleId))
					colorScales.put(colorScaleId, new ColorScale());
				ColorScale colorScale = colorScales.get(colorScaleId);
				
				Integer numColors = Integer.valueOf(fields[1]);
				String[] colorsInScale = new String[numColors];
				for(int i = 0; i < numColors; ++i) {
					String colorName = fields[5];
					if(!colorScale.colorsByName.containsKey(colorName)) {
						int r = Integer.valueOf(fields[6]);
						int g = Integer.valueOf(fields[7]);
						int b = Integer.valueOf(fields[8]);
						Color c = new Color(r, g, b);
						colorScale.colorsByName.put(colorName, c);
					}
					
					colorsInScale[i] = colorName;
					
					// read next line
					line = reader.readLine();
					fields = line.split("\t");
				}
				// A later block with the same name and count replaces the earlier one.
				colorScale.scalesByColorCount.put(numColors, colorsInScale);
				
			} while(!"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t".equals(line));

		} catch(IOException e) {
			// Scales parsed before the error stay available.
			Logger.getLogger("cgv").warning("Could not read ColorBrewer colors from URL '" + url + "' !");
		}
		
	}
	
	/**
	 * Gets a particular color.
	 * 
	 * @param colorScaleName the name of the color scale for which to query
	 * @param colorScaleColorCount the number of classes for the color scale
	 * @param inverted get the inverted color
	 * @param continuous whether to interpolate between the scale's colors
	 * @param t the scale position for which to query, clamped to [0..1]
	 * @return the desired color, interpolated depending on the parameters
	 */
	public Color getColor(String colorScaleName, int colorScaleColorCount, boolean inverted, boolean continuous, float t) {
		// The name and count must exist in the file. Otherwise the lookups below return null.
		ColorScale colorScale = colorScales.get(colorScaleName);

		// normalize the scale position
		if(t < 0.0f)
			t = 0.0f;
		if(t > 1.0f)
			t = 1.0f;
		
		// is the scale to be inverted?
		if(inverted)
			t = 1.0f - t;

		// discrete color values?
		if(!continuous) {
			// Example with a count of 5: t=0.5 gives index 2. t=1 gives 5, which is clamped to 4.
			int colorIndex = Math.min(colorScaleColorCount - 1, (int)(t * colorScaleColorCount));
			return colorScale.colorsByName.get(
				colorScale.scalesByColorCount.get(colorScaleColorCount)[colorIndex]);
		}
		
		// or do we interpolate the color?
		int colorIndex1 = Math.min(colorScaleColorCount - 2, (int)(t * (colorScaleColorCount - 1)));
		// Interpolation needs at least 2 colors. Clamping to count-2 keeps index 2 valid when t=1.
		int colorIndex2 = colorIndex1 + 1;
		Color color1 = colorScale.colorsByName.get(
				colorScale.scalesByColorCount.get(colorScaleColorCount)[colorIndex1]);
		Color color2 = colorScale.colorsByName.get(
				colorScale.scalesByColorCount.get(colorScaleColorCount)[colorIndex2]);
		// Example with a count of 5 and t=0.6: the indices are 2 and 3, a1=0.5 and a2=0.75, so
		// p=0.4.
		float a1 = (float)colorIndex1 / (colorScaleColorCount - 1);
		float a2 = (float)colorIndex2 / (colorScaleColorCount - 1);
		float p = (t - a1) / (a2 - a1);
		return interpolateColor(color1, color2, p);
	}
	
	/**
	 * Auxiliary class to encapsulate the color information for a scale.
	 */
	private class ColorScale {
		LinkedHashMap<String, Color> colorsByName = new LinkedHashMap<String, Color>();
		LinkedHashMap<Integer, String[]> scalesByColorCount = new LinkedHashMap<Integer, String[]>();
	}
	
	/**
	 * Auxiliary function for color interpolation
	 */
	private static Color interpolateColor(Color a, Color b, float p) {
		// Example: with a red of 100, b red of 200 and p=0.25, the result is 125. The cast
		// truncates toward zero.
		int dR = (int)(p * (b.getRed() - a.getRed()));
		int dG = (int)(p * (b.getGreen() - a.getGreen()));
		int dB = (int)(p * (b.getBlue() - a.getBlue()));
		int R = dR + a.getRed();
		int G = dG + a.getGreen();
		int B = dB + a.getBlue();
		
		// Clamping keeps each channel in 0..255 even if p falls outside [0,1].
		R = Math.max(0, Math.min(255, R));
		G = Math.max(0, Math.min(255, G));
		B = Math.max(0, Math.min(255, B));
		
		Color c = new Color(R, G, B);
		return c;
	}

	/**
	 * Factory method that creates a {@link ColorBrewerColorChooser},
	 * i.e. a {@link JPanel} component that provides a nice 
	 * interface to the current {@link ColorBrewer}.
	 */
	public ColorBrewerColorChooser createColorBrewerColorChooser() {
		return new ColorBrewerColorChooser();
	}

	/**
	 * The actual {@link JPanel} that assembles the UI elements that
	 * allow the user to choose a ColorBrewer scale.
	 * 
	 * @see ColorBrewer
	 * @see ColorMapper
	 */
	public class ColorBrewerColorChooser extends javax.swing.JPanel implements ColorMapper {
		
		private JComboBox comboColor;
		private JCheckBox cbInvert;
		private JCheckBox cbContinuous;

		private ColorComponent cellRendererComponent = new ColorComponent();

		// for querying this selection object for ColorBrewer color scale properties
		private String colorScaleName = null;
		private int colorScaleColorCount = -1;
		private boolean inverted = false;
		private boolean continuous = false;

		/**
		 * Constructor creating a ColorBrewer selection UI element
		 */
		public ColorBrewerColorChooser() {
			super();
			
			// The combo box below is set to these defaults once it is built.
			setColorScaleName("YlGn");
			setColorScaleColorCount(3);
			setInverted(false);
			setContinuous(false);

			// create all scale combos mixing them with scale counts
			ArrayList<ColorComboItem> items = new ArrayList<>();
			// Items follow file order, since both maps are LinkedHashMaps. There is one item per
			// name and count.
			for(String name : colorScales.keySet())
				for(Integer count : colorScales.get(name).scalesByColorCount.keySet())
					items.add(new ColorComboItem(name, count));
			
			comboColor = new JComboBox(items.toArray());
			for(ColorComboItem item : items)
				if(item.getItemName().equals(colorScaleName) && item.getItemCount() == colorScaleColorCount)
					comboColor.setSelectedItem(item);
			comboColor.setRenderer(new ListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value,
						int index, boolean isSelected, boolean cellHasFocus) {
					// One component is shared by all cells. Making it non-opaque lets the painted
					// gradient show behind the text.
					cellRendererComponent.setOpaque(false);
					cellRendererComponent.setText(value.toString());
					cellRendererComponent.setItem((ColorComboItem)value);
					return cellRendererComponent;
				}
			});
			comboColor.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setColorScaleName(((ColorComboItem)comboColor.getSelectedItem()).getItemName());
					setColorScaleColorCount(((ColorComboItem)comboColor.getSelectedItem()).getItemCount());
				}
			});
			
			cbInvert = new JCheckBox("Invert");
			cbInvert.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setInverted(cbInvert.isSelected());
					// The repaint refreshes the preview gradients, which read the inverted and
					// continuous flags.
					comboColor.repaint();
				}
			});
			
			cbContinuous = new JCheckBox("Continuous");
			cbContinuous.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setContinuous(cbContinuous.isSelected());
					comboColor.repaint();
				}
			});

			// finally put the boxes in one panel
			this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			this.add(comboColor);
			this.add(cbInvert);
			this.add(cbContinuous);
		}

		@Override
		public Color getColor(float t) {
			return ColorBrewer.INSTANCE.getColor(colorScaleName, colorScaleColorCount, inverted, continuous, t);
		}
		
		public void setColorScaleName(String colorScaleName) {
			this.colorScaleName = colorScaleName;
		}

		public String getColorScaleName() {
			return colorScaleName;
		}

		public void setColorScaleColorCount(int colorScaleColorCount) {
			this.colorScaleColorCount = colorScaleColorCount;
		}

		public int getColorScaleColorCount() {
			return colorScaleColorCount;
		}

		public void setInverted(boolean inverted) {
			this.inverted = inverted;
		}

		public boolean isInverted() {
			return inverted;
		}

		public void setContinuous(boolean continuous) {
			this.continuous = continuous;
		}

		public boolean isContinuous() {
			return continuous;
		}

		/**
		 * Component to hold the item information of the color chooser.
		 */
		private class ColorComboItem {

			String itemName;
			Integer itemCount;
			
			String toString = null;

			public ColorComboItem(String name, Integer count) {
				this.itemName = name;
				this.itemCount = count;
			}
			
			public String getItemName() {
				return itemName;
			}

			public Integer getItemCount() {
				return itemCount;
			}

			@Override
			public String toString() {
				if(toString == null)
					toString = this.itemName + " (" + this.itemCount + ")";
				return toString;
			}
		}

		/**
		 * The rendering object to display all the colors of a ColorBrewer scale
		 * at once throughout the color chooser.
		 */
		private class ColorComponent extends DefaultListCellRenderer {
			private ColorComboItem item;
			public ColorComponent() {
				super();
				item = null;
			}
			public void setItem(ColorComboItem i) {
				item = i;
			}
			@Override
			protected void paintComponent(Graphics g) {
				// Each pixel column gets one color, with t = x/width, so the last column stays
				// just below 1.
				for(int x = 0; x < getWidth(); ++x) {
					g.setColor(ColorBrewer.INSTANCE.getColor(item.getItemName(), item.getItemCount(), inverted, continuous, (float)x/getWidth()));
					g.drawLine(x, 0, x, getHeight());
				}
				// The label text is painted over the gradient.
				super.paintComponent(g);
			}
		}
	}

	public static void main(String[] args) {
		
		// This forces enum initialization, and with it the file read, before the UI is built.
		ColorBrewer.INSTANCE.ordinal();
		
		JFrame f = new JFrame();
		f.getContentPane().add(ColorBrewer.INSTANCE.createColorBrewerColorChooser());
		f.pack();
		f.setVisible(true);
	}
}
