/*
 * Stand-in for the Cocos2d-x plug-in wrapper: it keeps what it is given.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.opengl.GLSurfaceView;

public class PluginWrapper {
	private static Activity sContext;
	private static GLSurfaceView sGLSurfaceView;

	public static void init(Activity context) {
		sContext = context;
	}

	public static void setGLSurfaceView(GLSurfaceView value) {
		sGLSurfaceView = value;
	}
}
