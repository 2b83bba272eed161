/*
 * Checks that a full start through Game.start brings the engine up in order and removes the
 * loading overlay: the engine log must hold create0, the localization table, initialize0,
 * loadResources0 and finishInitialization0 in that order.
 */
package com.callalio.puzzlerpg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchReachesAnInitializedEngineAndRemovesTheOverlay() {
        Main main = Game.start();
        Game.waitFor(() -> !main.renderer.overlayPending);
        Game.waitFor(() -> main.findViewById(R.id.overlay) == null);
        List<String> calls = Game.engineCalls();
        int last = -1;
        for (String call : List.of("create0(", "setupLocalization0(1, [[Yes, Yes], [No, No], [Maybe later, Maybe later]])",
                "initialize0(", "loadResources0(", "finishInitialization0(")) {
            // Position of the first call with this prefix, or -1 if none; each must come after the
            // one before.
            int at = calls.stream().filter(c -> c.startsWith(call)).findFirst().map(calls::indexOf).orElse(-1);
            assertTrue(call + " after the one before it in " + calls, at > last);
            last = at;
        }
        assertTrue(main.renderer.isFullyInitialized());
        assertNotNull(main.iabHelper);
        assertNull(main.findViewById(R.id.overlay));
        Game.pause();
    }
}
