package com.callalio.puzzlerpg.gl;

import android.opengl.GLU;

/**
 * An exception raised due to a OpenGL call returning an error.
 */
public class GLException extends RuntimeException
{
	public final int errorCode;

	private static String getErrorString(int error)
	{
		// gluErrorString returns null for codes it does not know. Then the message falls back to
		// hex, e.g. 4660 gives "Unknown error 0x1234".
		String errorStr = GLU.gluErrorString(error);
		if (errorStr == null)
			errorStr = "Unknown error 0x" + Integer.toHexString(error);
		
		return errorStr;
	}

	public GLException(int error)
	{
		super(getErrorString(error));
		errorCode = error;
	}

	/**
	 * Keeps the code but uses the given reason as the message instead of the GLU text.
	 */
	public GLException(int error, String reason)
	{
		super(reason);
		errorCode = error;
	}

	/**
	 * Returns the error code issued by the OpenGL error call 
	 */
	public int getError()
	{
		return errorCode;
	}
}
