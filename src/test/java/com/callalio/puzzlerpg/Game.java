package com.callalio.puzzlerpg;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;

import com.callalio.puzzlerpg.gl.GLSurfaceView;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part for tests and the start: Android starting Main, the surface that
 * Robolectric never creates, and waiting for work posted to the main looper.
 */
public final class Game {
    public static ActivityController<Main> controller;

    /** A launch in a fresh process: the renderer's static state starts as the JVM loads it. */
    public static Main launch() {
        Renderer.initialized = false;
        Renderer.paused = false;
        Renderer.pauseComplete = false;
        controller = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
        return controller.get();
    }

    /** Launches Main, hands the GL view a surface and waits until the engine is initialized. */
    public static Main start() {
        Main main = launch();
        GLSurfaceView view = main.glSurfaceView;
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 1080, 1920);
        waitFor(main.renderer::isFullyInitialized);
        return main;
    }

    /** Pauses Main, which stops the GL thread drawing; Main is never destroyed (System.exit). */
    public static void pause() {
        controller.pause();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException x) {
                throw new AssertionError(x);
            }
        }
    }

    /** The calls the engine stand-in has logged so far, as "name(args)". */
    public static List<String> engineCalls() {
        return ShadowLog.getLogsForTag("libMain").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Waits until the engine has logged a call starting with the given text. */
    public static void awaitCall(String prefix) {
        waitFor(() -> engineCalls().stream().anyMatch(c -> c.startsWith(prefix)));
    }
}
