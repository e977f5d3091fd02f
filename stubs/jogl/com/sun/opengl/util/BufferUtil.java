/*
 * Stand-in for JOGL 1's com.sun.opengl.util.BufferUtil: hands on to JOGL 2.6's Buffers.
 */
package com.sun.opengl.util;

import com.jogamp.common.nio.Buffers;

import java.nio.IntBuffer;

public class BufferUtil
{
	public static IntBuffer newIntBuffer(int size)
	{
		return Buffers.newDirectIntBuffer(size);
	}
}
