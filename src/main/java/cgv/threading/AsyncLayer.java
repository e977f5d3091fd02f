package cgv.threading;

import cgv.datastructures.ClusteredGraph;
import cgv.util.Layer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Abstract class for layers holding expensive/slow rendering processes that should be
 * run asynchronously in a separate thread in order not to block the application.
 * 
 * @see Layer
 */
public abstract class AsyncLayer extends Layer {

	private static final Font font = new Font("Arial", Font.PLAIN, 10);

	/** the asynchronous renderer running in the background */
	private AsyncRenderer renderer = getRendererFactory().newInstance(null, 1, 1);
	
	/** the buffer image that holds the graphics data to be drawn when this layer is drawn */
	private BufferedImage frontBuffer = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	/**
	 * Default constructor that creates a new AsyncLayer.
	 */
	public AsyncLayer() {
		super();
	}

	/**
	 * Constructor setting the alpha transparency value and the visibility flag.
	 * @param alpha number in range [0;1]
	 * @param visible whether this layer should be visible
	 */
	public AsyncLayer(float alpha, boolean visible) {
		super(alpha, visible);
	}

	/**
	 * Constructor setting the alpha transparency value.
	 * @param alpha number in range [0;1]
	 */
	public AsyncLayer(float alpha) {
		super(alpha);
	}

	/**
	 * Returns the factory creating instances of the {@link AsyncRenderer} for the
	 * specific implementation of this class.
	 * Implementing classes are responsible for holding references to an
	 * AsyncRenderer factory and return these factories when needed through this method.
	 */
	public abstract AsyncRendererFactory getRendererFactory();

	/**
	 * Transfers the content of the back buffer image owned by this layer's current
	 * {@link AsyncRenderer} to the front buffer image of this layer.
	 * Both images are required to have the same size.
	 * Furthermore, this method tells the component that owns this layer to repaint.
	 */
	synchronized void transferBufferContent() {
		// Both sizes are at least 1 (the layer clamps here, AsyncRenderer clamps in its
		// constructor), so a 0x0 layer still gets 1x1 images instead of an exception.
		if(renderer.getBackBuffer().getWidth() != frontBuffer.getWidth() ||
				renderer.getBackBuffer().getHeight() != frontBuffer.getHeight()) {
			frontBuffer = new BufferedImage(Math.max(1, getSize().width), Math.max(1, getSize().height), BufferedImage.TYPE_INT_ARGB);
		}
		// copyData writes the back buffer into the front raster, so the front buffer has to fit
		// inside the back buffer.
		renderer.getBackBuffer().copyData(frontBuffer.getRaster());
		getRegisteredComponent().repaint();
	}

	/* (non-Javadoc)
	 * @see cgv.util.Layer#setClusteredGraph(cgv.datastructures.ClusteredGraph)
	 */
	@Override
	public void setClusteredGraph(ClusteredGraph cg) {
		// The old renderer is cancelled first, so its done() skips the transfer and cannot
		// overwrite newer output. The new renderer starts only after the graph is stored, so it
		// renders the new graph.
		cancelRenderer();
		super.setClusteredGraph(cg);
		startRenderer();
	}

	/* (non-Javadoc)
	 * @see cgv.util.Layer#setSize(int,int)
	 */
	@Override
	protected void setSize(int w, int h) {
		cancelRenderer();
		super.setSize(w, h);
		startRenderer();
	}

	/* (non-Javadoc)
	 * @see cgv.util.Layer#invalidate()
	 */
	@Override
	public void invalidate() {
		cancelRenderer();
		super.invalidate();
		startRenderer();
	}

	/* (non-Javadoc)
	 * @see cgv.util.Layer#drawLayer(java.awt.Graphics2D)
	 */
	public void drawLayer(Graphics2D g2) {
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getAlpha()));
		// Holding the lock keeps transferBufferContent from swapping or filling frontBuffer while
		// it is drawn.
		synchronized(this) {
			g2.drawImage(frontBuffer, 0, 0, getSize().width, getSize().height, null);
		}
		// While the current renderer is unfinished, the last finished image stays visible under a
		// "Processing..." label.
		if(!renderer.isDone()) {
			String str = "Processing...";
			g2.setFont(font);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Rectangle2D strBounds = g2.getFontMetrics().getStringBounds(str, g2);
			strBounds.setFrame(2, 2, strBounds.getWidth()+1, strBounds.getHeight()+1);
			g2.setColor(Color.WHITE);
			// Four white copies, each offset by one pixel, form a halo, so the black text stays
			// readable on any background.
			g2.drawString(str, (int)strBounds.getMinX()+1, (int)strBounds.getMaxY());
			g2.drawString(str, (int)strBounds.getMinX()-1, (int)strBounds.getMaxY());
			g2.drawString(str, (int)strBounds.getMinX(), (int)strBounds.getMaxY()+1);
			g2.drawString(str, (int)strBounds.getMinX(), (int)strBounds.getMaxY()-1);
			g2.setColor(Color.BLACK);
			g2.drawString(str, (int)strBounds.getMinX(), (int)strBounds.getMaxY());
		}
	}

	/**
	 * Gets the renderer instance for the current graph and size of this layer from
	 * the factory and executes it via the {@link SwingWorkerScheduler}
	 */
	private synchronized void startRenderer() {
		// With no graph, no renderer starts. The cancelled renderer, or the initial one built with
		// a null graph and a 1x1 size, stays in place.
		if(getClusteredGraph() != null) {
			renderer = getRendererFactory().newInstance(getClusteredGraph(), getSize().width, getSize().height);
			SwingWorkerScheduler.getInstance().executeTask(renderer);
		}
	}

	/**
	 * Cancels the currently running renderer on this layer.
	 * This method does not wait until the task canceled.
	 */
	private synchronized void cancelRenderer() {
		// cancel(true) may interrupt the worker thread and returns at once.
		renderer.cancel(true);
	}

}
