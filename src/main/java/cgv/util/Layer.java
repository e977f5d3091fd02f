package cgv.util;

import cgv.datastructures.ClusteredGraph;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * A layer drawn with an alpha value over the component it is registered with. It is bound to a
 * clustered graph and takes the size of its component, following it when it is resized. The
 * component draws the layer from its paint method through drawLayer.
 */
public abstract class Layer
{
	private float alpha = 1.0f;
	private ClusteredGraph clusteredGraph = null;
	private final Dimension size = new Dimension(1, 1);
	private Component registeredComponent = null;

	public Layer()
	{
	}

	public Layer(float alpha, boolean visible)
	{
		this.alpha = alpha;
	}

	public Layer(float alpha)
	{
		this.alpha = alpha;
	}

	/**
	 * Registers this layer with the component it is drawn on: the layer takes its size and
	 * follows it.
	 */
	public void registerComponent(final Component component)
	{
		registeredComponent = component;
		setSize(component.getWidth(), component.getHeight());
		component.addComponentListener(new ComponentAdapter() {
			@Override public void componentResized(ComponentEvent e)
			{
				setSize(component.getWidth(), component.getHeight());
				component.repaint();
			}
		});
	}

	public Component getRegisteredComponent()
	{
		return registeredComponent;
	}

	public void setClusteredGraph(ClusteredGraph cg)
	{
		clusteredGraph = cg;
		repaint();
	}

	public ClusteredGraph getClusteredGraph()
	{
		return clusteredGraph;
	}

	protected void setSize(int w, int h)
	{
		size.setSize(w, h);
	}

	public Dimension getSize()
	{
		return new Dimension(size);
	}

	/**
	 * Marks the content of this layer as out of date and has it drawn again.
	 */
	public void invalidate()
	{
		repaint();
	}

	private void repaint()
	{
		if (registeredComponent != null)
			registeredComponent.repaint();
	}

	public float getAlpha()
	{
		return alpha;
	}

	/**
	 * Draws this layer onto the graphics of its component.
	 */
	public abstract void drawLayer(Graphics2D g2);
}
