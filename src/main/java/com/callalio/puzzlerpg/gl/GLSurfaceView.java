package com.callalio.puzzlerpg.gl;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView drawn by a renderer on its own GL thread through EGL14. Queued events run on that
 * thread in order, whether or not there is a surface and whether or not the view is paused. The
 * renderer hears pause and resume there too, and draws continuously while it has a surface and is
 * not paused. No GL10 object exists with EGL14, so the renderer gets null for it.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
		/** Called after each eglSwapBuffers. */
		void onPostSwap(GL10 gl);
		/** Called on the GL thread once per onPause. */
		void onPaused();
		/** Called on the GL thread once per onResume that follows an onPause. */
		void onResumed();
	}

	// Frames start at least this far apart, about 60 per second.
	private static final long FRAME_MS = 16;

	private final Object lock = new Object();
	private final ArrayList<Runnable> events = new ArrayList<Runnable>();
	private Renderer renderer;
	private Thread thread;
	private int clientVersion = 1;
	private boolean preserveContext;

	// Set by the host side under lock.
	private boolean hasSurface, requestPaused, exit, sizeChanged;
	private int width, height;

	// The GL thread's own state.
	private boolean paused, haveContext, haveSurface;
	private EGLDisplay display;
	private EGLConfig config;
	private EGLContext context;
	private EGLSurface surface;

	public GLSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * When true, the EGL context survives a pause, so onSurfaceCreated is not called again on
	 * resume. The window surface is released on pause either way.
	 */
	public void setPreserveEGLContextOnPause(boolean preserve) {
		preserveContext = preserve;
	}

	/** Must be called before setRenderer. */
	public void setEGLContextClientVersion(int version) {
		clientVersion = version;
	}

	/** Starts the GL thread. */
	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
		thread = new Thread("GLThread") {
			@Override
			public void run() {
				try {
					guardedRun();
				} catch (InterruptedException e) {
					// Ends the thread.
				} finally {
					synchronized (lock) {
						releaseSurface();
						releaseContext();
					}
				}
			}
		};
		thread.start();
	}

	public void queueEvent(Runnable r) {
		synchronized (lock) {
			events.add(r);
			lock.notifyAll();
		}
	}

	/** Returns at once; the renderer's onPaused follows on the GL thread. */
	public void onPause() {
		synchronized (lock) {
			requestPaused = true;
			lock.notifyAll();
		}
	}

	public void onResume() {
		synchronized (lock) {
			requestPaused = false;
			lock.notifyAll();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		synchronized (lock) {
			exit = true;
			lock.notifyAll();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (lock) {
			hasSurface = true;
			lock.notifyAll();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		synchronized (lock) {
			width = w;
			height = h;
			sizeChanged = true;
			lock.notifyAll();
		}
	}

	/**
	 * Returns once the GL thread has let go of the window surface.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (lock) {
			hasSurface = false;
			lock.notifyAll();
			try {
				while (haveSurface && thread.isAlive())
					lock.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void guardedRun() throws InterruptedException {
		long lastFrame = 0;
		while (true) {
			Runnable event = null;
			boolean pauseChanged = false, created = false, changed = false;
			int w = 0, h = 0;
			synchronized (lock) {
				while (true) {
					if (exit)
						return;
					if (!events.isEmpty()) {
						event = events.remove(0);
						break;
					}
					if (paused != requestPaused) {
						paused = requestPaused;
						pauseChanged = true;
						break;
					}
					if (paused || !hasSurface)
						releaseSurface();
					if (paused && !preserveContext)
						releaseContext();
					// Like Android, nothing is drawn before the surface has a size.
					if (!paused && hasSurface && width > 0 && height > 0) {
						created = makeContext();
						if (!haveSurface) {
							surface = EGL14.eglCreateWindowSurface(display, config, getHolder(), new int[] {EGL14.EGL_NONE}, 0);
							EGL14.eglMakeCurrent(display, surface, surface, context);
							haveSurface = true;
							sizeChanged = true;
						}
						changed = sizeChanged;
						sizeChanged = false;
						w = width;
						h = height;
						break;
					}
					lock.wait();
				}
			}

			if (event != null) {
				event.run();
			} else if (pauseChanged) {
				if (paused)
					renderer.onPaused();
				else
					renderer.onResumed();
			} else {
				if (created)
					renderer.onSurfaceCreated(null, null);
				if (changed)
					renderer.onSurfaceChanged(null, w, h);
				long wait = lastFrame + FRAME_MS - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
				lastFrame = System.currentTimeMillis();
				renderer.onDrawFrame(null);
				EGL14.eglSwapBuffers(display, surface);
				renderer.onPostSwap(null);
			}
		}
	}

	/** Makes the display and context unless they exist; returns whether it made them. */
	private boolean makeContext() {
		if (haveContext)
			return false;
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(display, version, 0, version, 1);
		int renderable = clientVersion >= 2 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT;
		int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, renderable, EGL14.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, new int[1], 0);
		config = configs[0];
		context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
				new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE}, 0);
		haveContext = true;
		return true;
	}

	private void releaseSurface() {
		if (!haveSurface)
			return;
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(display, surface);
		haveSurface = false;
		lock.notifyAll();
	}

	private void releaseContext() {
		if (!haveContext)
			return;
		EGL14.eglDestroyContext(display, context);
		EGL14.eglTerminate(display);
		haveContext = false;
	}
}
