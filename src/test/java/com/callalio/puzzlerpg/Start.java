package com.callalio.puzzlerpg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): runs the game under Robolectric, its host, printing the log of every tag,
 * until the engine has finished initializing; then pauses Main. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Game.start();
        Game.awaitCall("drawFrame0");
        Game.pause();
        ShadowLog.stream = null;
    }
}
