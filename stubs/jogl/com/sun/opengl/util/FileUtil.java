/*
 * Stand-in for JOGL 1's com.sun.opengl.util.FileUtil: hands on to JOGL 2.6's IOUtil.
 */
package com.sun.opengl.util;

import com.jogamp.common.util.IOUtil;

import java.io.File;

public class FileUtil
{
	public static String getFileSuffix(File file)
	{
		return IOUtil.getFileSuffix(file);
	}
}
