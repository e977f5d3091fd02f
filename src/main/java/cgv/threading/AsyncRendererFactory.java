package cgv.threading;

import cgv.datastructures.ClusteredGraph;

/**
 * Factory for AsyncRenderer.
 * 
 * @see AsyncRenderer
 * @see AsyncLayer
 */
public interface AsyncRendererFactory {

	/**
	 * Creates a new instance of a class extending AsyncRenderer.
	 * @param clusteredGraph
	 * @param width
	 * @param height
	 * @return a new AsyncRenderer instance
	 */
	public AsyncRenderer newInstance(ClusteredGraph clusteredGraph, int width, int height);

}
