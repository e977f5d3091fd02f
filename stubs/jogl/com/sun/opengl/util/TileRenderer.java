/*
 * Stand-in for JOGL 1's com.sun.opengl.util.TileRenderer: hands on to JOGL 2.6's TileRenderer,
 * mapping JOGL 1's parameter numbers and setting each tile's projection as trOrtho asked.
 */
package com.sun.opengl.util;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLDrawable;
import com.jogamp.opengl.util.GLPixelBuffer;
import com.jogamp.opengl.util.GLPixelBuffer.GLPixelAttributes;

import java.nio.Buffer;

import javax.media.opengl.GL;

/**
 * Sets only orthographic projections; JOGL 1's TileRenderer also offers trPerspective and
 * trFrustum.
 */
public class TileRenderer
{
	/**
	 * JOGL 1's TR_ROWS (5), TR_COLUMNS (6) and TR_ROW_ORDER (11) are not declared here, though
	 * getParam still maps those numbers.
	 */
	public static final int TR_TILE_WIDTH = 0;
	public static final int TR_TILE_HEIGHT = 1;
	public static final int TR_TILE_BORDER = 2;
	public static final int TR_IMAGE_WIDTH = 3;
	public static final int TR_IMAGE_HEIGHT = 4;
	public static final int TR_CURRENT_ROW = 7;
	public static final int TR_CURRENT_COLUMN = 8;
	public static final int TR_CURRENT_TILE_WIDTH = 9;
	public static final int TR_CURRENT_TILE_HEIGHT = 10;

	/** JOGL 2 parameter for each JOGL 1 parameter number, 0 to 11 */
	private static final int[] PARAMS = {
		com.jogamp.opengl.util.TileRenderer.TR_TILE_WIDTH, com.jogamp.opengl.util.TileRenderer.TR_TILE_HEIGHT,
		com.jogamp.opengl.util.TileRenderer.TR_TILE_BORDER, com.jogamp.opengl.util.TileRenderer.TR_IMAGE_WIDTH,
		com.jogamp.opengl.util.TileRenderer.TR_IMAGE_HEIGHT, com.jogamp.opengl.util.TileRenderer.TR_ROWS,
		com.jogamp.opengl.util.TileRenderer.TR_COLUMNS, com.jogamp.opengl.util.TileRenderer.TR_CURRENT_ROW,
		com.jogamp.opengl.util.TileRenderer.TR_CURRENT_COLUMN, com.jogamp.opengl.util.TileRenderer.TR_CURRENT_TILE_WIDTH,
		com.jogamp.opengl.util.TileRenderer.TR_CURRENT_TILE_HEIGHT, com.jogamp.opengl.util.TileRenderer.TR_ROW_ORDER };

	private final com.jogamp.opengl.util.TileRenderer renderer = new com.jogamp.opengl.util.TileRenderer();
	private double left, right, bottom, top, near, far;

	public void setTileSize(int width, int height, int border)
	{
		renderer.setTileSize(width, height, border);
	}

	public void setImageSize(int width, int height)
	{
		renderer.setImageSize(width, height);
	}

	public void setTileBuffer(int format, int type, Buffer buffer)
	{
		renderer.setTileBuffer(pixelBuffer(format, type, getParam(TR_TILE_WIDTH), getParam(TR_TILE_HEIGHT), buffer));
	}

	public void setImageBuffer(int format, int type, Buffer buffer)
	{
		renderer.setImageBuffer(pixelBuffer(format, type, getParam(TR_IMAGE_WIDTH), getParam(TR_IMAGE_HEIGHT), buffer));
	}

	private static GLPixelBuffer pixelBuffer(int format, int type, int width, int height, Buffer buffer)
	{
		// rows may be longer than the tile's, so a row stride is allowed
		return new GLPixelBuffer(new GLPixelAttributes(format, type), true, width, height, 1, buffer, true);
	}

	public void trOrtho(double left, double right, double bottom, double top, double near, double far)
	{
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
		this.near = near;
		this.far = far;
	}

	public int getParam(int param)
	{
		return renderer.getParam(PARAMS[param]);
	}

	public void beginTile(GL gl)
	{
		GL2 gl2 = gl.getGL2();
		renderer.beginTile(gl2);
		int border = getParam(TR_TILE_BORDER);
		double width = getParam(TR_IMAGE_WIDTH), height = getParam(TR_IMAGE_HEIGHT);
		double l = left + (right - left) * (renderer.getParam(com.jogamp.opengl.util.TileRenderer.TR_CURRENT_TILE_X_POS) - border) / width;
		double b = bottom + (top - bottom) * (renderer.getParam(com.jogamp.opengl.util.TileRenderer.TR_CURRENT_TILE_Y_POS) - border) / height;
		int[] matrixMode = new int[1];
		gl2.glGetIntegerv(GL2.GL_MATRIX_MODE, matrixMode, 0);
		gl2.glMatrixMode(GL2.GL_PROJECTION);
		gl2.glLoadIdentity();
		gl2.glOrtho(l, l + (right - left) * getParam(TR_CURRENT_TILE_WIDTH) / width, b, b + (top - bottom) * getParam(TR_CURRENT_TILE_HEIGHT) / height, near, far);
		gl2.glMatrixMode(matrixMode[0]);
	}

	/** Reads the tile back; true while more tiles are left. */
	public boolean endTile(GL gl)
	{
		GL2 gl2 = gl.getGL2();
		GLDrawable drawable = gl2.getContext().getGLDrawable();
		if (renderer.reqPreSwapBuffers(drawable.getChosenGLCapabilities()))
			drawable.swapBuffers();
		renderer.endTile(gl2);
		return !renderer.eot();
	}
}
