package cgv.threading;

import cgv.datastructures.ClusteredGraph;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * This class is an abstract {@link SwingWorkerEx}
 * representing practically all 
 * kinds of AsyncLayer drawing tasks.
 */
public abstract class AsyncRenderer extends SwingWorkerEx<Void, Void> {

	/** the async layer that created this renderer */
	private final AsyncLayer asyncLayer;
	/** the graph to use for rendering */
	private final ClusteredGraph clusteredGraph;
	/** the dimensions of the drawing area (image width and height) */
	private final int width, height;

	/** the buffer that holds the graphics data created */
	private BufferedImage backBuffer;

	/**
	 * Constructor finishing instance generation and binding it to the
	 * passed AsyncLayer instance and storing the dimensions of the
	 * image buffer to create the rendering output in.
	 * @param asl the AsyncLayer that created this task
	 * @param cg the clustered graph object that serves as an input for rendering
	 * @param width the width of the front and back buffer images in pixels
	 * @param height the height of the front and back buffer images in pixels
	 */
	public AsyncRenderer(AsyncLayer asl, ClusteredGraph cg, int width, int height) {
		this.asyncLayer = asl;
		this.clusteredGraph = cg;
		// Sizes are clamped to at least 1 because BufferedImage rejects zero or negative
		// dimensions.
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
	}

	/**
	 * Returns the current <code>backBuffer</code> to be rendered on, or binds it to a new
	 * image of the given dimensions and returns that newly created image.
	 * @return the buffer of this task rendered to
	 */
	protected synchronized BufferedImage getBackBuffer() {
		// The image is created once on first use and reused. The lock ensures the worker thread
		// and the layer get the same instance.
		if(backBuffer == null) {
			backBuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}
		return backBuffer;
	}

	@Override
	protected void done() {
		// done() runs on the event dispatch thread after completion or cancellation. Each
		// published chunk also triggers a copy through process().
		transferBufferContent();
	}

	@Override
	protected void process(List<Void> chunks) {
		transferBufferContent();
	}

	/**
	 * Transfers the content of the <code>backBuffer</code> image bound in
	 * this task to the <code>frontBuffer</code> image bound in this task's
	 * AsyncLayer, unless this task was cancelled.
	 * @see AsyncLayer#transferBufferContent
	 */
	private void transferBufferContent() {
		// A cancelled renderer never touches the layer, so a superseded renderer cannot overwrite
		// a newer image.
		if(!isCancelled()) {
			asyncLayer.transferBufferContent();
		}
	}

	/**
	 * Gets the clustered graph
	 * @return the clustered graph
	 */
	ClusteredGraph getClusteredGraph() {
		return clusteredGraph;
	}

	/**
	 * Gets the height of the back buffer
	 * @return the height of the back buffer image
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Gets the width of the back buffer
	 * @return the width of the back buffer image
	 */
	public int getWidth() {
		return width;
	}

}
