/*
 * Checks window behaviour that engine calls on Main drive: fullscreen flags with immersive system
 * UI, the loading overlay's fade, non-cancelable alerts, and clipboard copies confirmed by a
 * toast. It checks that the content view's height follows the visible frame only when the keyboard
 * covers more than a quarter of the root view. It also checks that the small activity built in the
 * last test starts Main with clear-top and single-top flags and finishes at once.
 */
package com.callalio.puzzlerpg;

import static android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void engineScreenCallsChangeTheWindowAndShowMessages() {
        Main m = Game.launch();
        // Masking with both flags checks that exactly one of them is set after each change.
        int both = FLAG_FULLSCREEN | FLAG_FORCE_NOT_FULLSCREEN;
        m.updateFullscreenStatus(false);
        assertEquals(FLAG_FORCE_NOT_FULLSCREEN, m.getWindow().getAttributes().flags & both);
        View decor = m.getWindow().getDecorView();
        decor.setSystemUiVisibility(0); // the bars came back
        // Entering fullscreen again must also reapply the immersive sticky flags to the decor
        // view, because they were cleared.
        m.updateFullscreenStatus(true);
        assertEquals(FLAG_FULLSCREEN, m.getWindow().getAttributes().flags & both);
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        View loading = m.loadingOverlay;
        m.setLoadingIndicatorVisible(true); // on the UI thread: runs at once
        // Showing the overlay starts the shared fade animation on it.
        assertSame(m.fadeAnimation, loading.getAnimation());
        Game.waitFor(m.fadeAnimation::hasEnded);
        m.setLoadingIndicatorVisible(true); // already shown: no new fade
        // Showing an overlay that is already visible does not restart the fade, so the ended
        // animation stays ended.
        assertTrue(m.fadeAnimation.hasEnded());
        m.setLoadingIndicatorVisible(false);
        // Hiding sets the overlay to GONE at once, without waiting for an animation.
        assertEquals(View.GONE, loading.getVisibility());
        m.renderer.showAlertMessage("Title", "Text");
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Title", d.getTitle());
        assertEquals("Text", d.getMessage());
        assertFalse(d.isCancelable());
        m.renderer.copyIntoPasteboard("Code", "AB12");
        assertEquals("AB12", m.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // The toast text is the label followed by " copied to the clipboard".
        assertEquals("Code copied to the clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyboardShrinksTheContentWhenItCoversMoreThanAQuarter() {
        Main m = Game.launch();
        View content = ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
        int root = content.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Three visible heights are tried: one pixel under the three-quarter line, exactly on it,
        // and full height. With a root of 1000, 749 sets the height to 749, while 750 and 1000
        // both give 1000.
        for (int bottom : new int[] {root - root / 4 - 1, root - root / 4, root}) {
            display.setHeight(bottom); // the visible frame follows the display
            // The global layout pass runs the listener that measures the visible frame.
            content.getViewTreeObserver().dispatchOnGlobalLayout();
            assertEquals(bottom < root - root / 4 ? bottom : root, content.getLayoutParams().height);
        }
    }

    @Test
    public void statusBarFixBringsMainToTheTopAndFinishes() {
        StatusBarFix fix = Robolectric.buildActivity(StatusBarFix.class).create().get();
        Intent started = shadowOf(fix).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        // The intent carries exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
        assertTrue(fix.isFinishing());
    }
}
