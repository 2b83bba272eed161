/*
 * Abstract base for wrappers around an OpenGL ES object that implements every GL interface. The
 * constructor casts the given object once to each interface and keeps the results, leaving a field
 * null when the object does not support that interface. The GL10 cast is unconditional, so an
 * object that is not a GL10 throws ClassCastException.
 */
package com.callalio.puzzlerpg.gl;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

abstract class GLWrapperBase implements GL, GL10, GL10Ext, GL11, GL11Ext, GL11ExtensionPack
{
	public GL10 gl10;
	public GL10Ext gl10Ext;
	public GL11 gl11;
	public GL11Ext gl11Ext;
	public GL11ExtensionPack gl11ExtensionPack;
	
	public GLWrapperBase(GL gl)
	{
		gl10 = (GL10) gl;
		
		if (gl instanceof GL10Ext)
			gl10Ext = (GL10Ext) gl;
		
		if (gl instanceof GL11)
			gl11 = (GL11) gl;
		
		if (gl instanceof GL11Ext)
			gl11Ext = (GL11Ext) gl;
		
		if (gl instanceof GL11ExtensionPack)
			gl11ExtensionPack = (GL11ExtensionPack) gl;
	}
}
