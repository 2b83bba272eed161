package com.callalio.puzzlerpg;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /** Holds the GL thread in a queued event until the returned latch opens. */
    private static CountDownLatch hold(Main m) throws InterruptedException {
        // The caller returns only after in opens, that is once the GL thread is inside the event
        // and blocked; opening out releases it.
        CountDownLatch in = new CountDownLatch(1), out = new CountDownLatch(1);
        m.glSurfaceView.queueEvent(() -> {
            in.countDown();
            try {
                out.await();
            } catch (InterruptedException e) {
            }
        });
        in.await();
        return out;
    }

    private static List<String> calls(String prefix) {
        return Game.engineCalls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    private static boolean press(Main m, int code) {
        // Non-short-circuit & sends the up event even when the down event is not handled; the
        // result is true only if both were handled.
        return m.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code)) & m.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
    }

    private static void touch(Main m, int action, float... xy) {
        // xy holds one x,y pair per pointer, and pointer ids run from 0 to n-1 in order.
        int n = xy.length / 2;
        int[] ids = new int[n];
        PointerCoords[] c = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = i;
            c[i] = new PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        // Down and event time 0, precision 1 on both axes and zero for the other fields; sent
        // straight to the GL view.
        m.glSurfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, c, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void overlayGoesOnTheThirdDrawnFrame() {
        Main m = Game.launch(); // no surface: the GL thread draws nothing
        for (int i = 1; i <= 4; i++) {
            // Frames are driven by hand: the overlay is still there after frames 1 and 2 and gone
            // from frame 3 on.
            m.renderer.onDrawFrame(null);
            Game.waitFor(() -> true);
            assertEquals(i < 3, m.findViewById(R.id.overlay) != null);
        }
    }

    @Test
    public void storageErrorShowsTheStateMessageAndSkipsTheRest() throws Exception {
        // The cache dir can't be made: a dangling link and no storage service.
        Path cache = Environment.getExternalStorageDirectory().toPath().resolve("com.callalio.puzzlerpg-cache");
        Files.createSymbolicLink(cache, cache.resolveSibling("gone"));
        ShadowServiceManager.setServiceAvailability("mount", false);
        // Each external storage state is paired with the message its dialog must show; unmounted
        // takes the general error message.
        String[] states = {Environment.MEDIA_SHARED, Environment.MEDIA_REMOVED, Environment.MEDIA_UNMOUNTED};
        int[] ids = {R.string.storage_error_message_shared, R.string.storage_error_message_removed, R.string.storage_error_message_error};
        for (int i = 0; i < 3; i++) {
            ShadowEnvironment.setExternalStorageState(states[i]);
            Main m = Game.launch();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(m.getString(ids[i]), shadowOf(d).getMessage().toString());
            assertFalse(shadowOf(d).isCancelable());
            // Launch stops at the dialog: no renderer is made and no audio focus is requested.
            assertNull(m.renderer);
            assertNull(shadowOf(m.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        }
    }

    @Test
    public void keysReachTheEngineOnTheGlThread() throws Exception {
        // Without a surface, Back is expected to finish the activity rather than reach the engine.
        Main early = Game.launch();
        press(early, KEYCODE_MENU);
        press(early, KEYCODE_BACK);
        Game.waitFor(early::isFinishing);
        Main m = Game.start();
        CountDownLatch go = hold(m);
        m.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_MENU)); // not tracked
        press(m, KEYCODE_BACK);
        press(m, KEYCODE_MENU);
        // Search is consumed by Main even though it logs no engine call.
        assertTrue(press(m, KEYCODE_SEARCH));
        // Nothing reaches the engine while the GL thread is held, so key handling is queued onto
        // that thread.
        assertEquals(List.of(), calls("handle"));
        go.countDown();
        Game.awaitCall("handleMenu0");
        Game.pause();
        // Back and Menu arrive once each, in press order; the untracked Menu up adds nothing.
        assertEquals(List.of("handleBack0(1)", "handleMenu0(1)"), calls("handle"));
    }

    @Test
    public void touchesReachTheEngineMergedOnTheNextFrame() throws Exception {
        Main m = Game.start();
        CountDownLatch go = hold(m);
        touch(m, MotionEvent.ACTION_DOWN, 1, 2);
        touch(m, MotionEvent.ACTION_MOVE, 3, 4);
        touch(m, MotionEvent.ACTION_MOVE, 5, 6, 7, 8, 9, 10, 11, 12);
        // With the GL thread held, no touch has been delivered yet.
        assertEquals(List.of(), calls("handleTouch0"));
        go.countDown();
        Game.awaitCall("handleTouch0(1, 2");
        go = hold(m);
        touch(m, MotionEvent.ACTION_MOVE, 13, 14);
        touch(m, MotionEvent.ACTION_UP, 13, 14);
        go.countDown();
        Game.awaitCall("handleTouch0(1, 3");
        Game.pause();
        List<String> t = calls("handleTouch0");
        assertEquals(3, t.size());
        assertTrue(t.get(0), t.get(0).startsWith("handleTouch0(1, 1, 1, [[1.0, 2.0]"));
        // The two moves merge into one call carrying the later move's pointers with 2 as the
        // second argument; only its first three pairs appear.
        assertEquals("handleTouch0(1, 2, 3, [[5.0, 6.0], [7.0, 8.0], [9.0, 10.0]])", t.get(1));
        // The move and the up, held together, arrive as one call with 3 as the second argument.
        assertTrue(t.get(2), t.get(2).startsWith("handleTouch0(1, 3, 0, "));
    }

    @Test
    public void pauseWaitsForTheEngineAndResumeRunsOnce() throws Exception {
        Main m = Game.start();
        NotificationManager nm = m.getSystemService(NotificationManager.class);
        // The GL thread is released 300 ms later from another thread, so Game.pause must block
        // until the engine has run pause0.
        CountDownLatch go = hold(m);
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            go.countDown();
        }).start();
        Game.pause();
        assertEquals(List.of("pause0(1)"), calls("pause0"));
        nm.notify(1, new Notification.Builder(m, "default").setSmallIcon(android.R.drawable.ic_dialog_alert).build());
        // Resuming from a notification intent must clear the shown notifications and pass true to
        // resume0.
        Game.controller.newIntent(new Intent(m, Main.class).putExtra("fromNotification", true)).resume();
        Game.awaitCall("resume0");
        assertEquals(0, shadowOf(nm).size());
        Game.pause();
        Game.controller.resume();
        Game.waitFor(() -> calls("resume0").size() == 2);
        Game.pause();
        // One resume0 per resume; only the resume from a notification passes true.
        assertEquals(List.of("resume0(1, true)", "resume0(1, false)"), calls("resume0"));
    }

    @Test
    public void audioFocusFollowsWindowFocusAndIsReleasedOnPause() {
        Main m = Game.start();
        ShadowAudioManager am = shadowOf(m.getSystemService(AudioManager.class));
        Game.pause();
        // Pausing abandons focus with Main's own listener.
        assertSame(m.audioFocusListener, am.getLastAbandonedAudioFocusListener());
        Game.controller.windowFocusChanged(false);
        Object request = am.getLastAudioFocusRequest();
        Game.controller.resume();
        // With window focus lost, resume makes no new focus request; one is made only once focus
        // returns.
        assertSame(request, am.getLastAudioFocusRequest());
        Game.controller.windowFocusChanged(true);
        assertNotSame(request, am.getLastAudioFocusRequest());
        Game.awaitCall("resumeAudioSession0(1)");
        // A delayed request resumes on gain, unless a loss came first.
        am.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        Game.pause();
        Game.controller.resume();
        m.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        m.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Game.pause();
        // The count stays at one, from the earlier resume.
        assertEquals(1, calls("resumeAudioSession0").size());
        Game.controller.resume();
        m.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Game.waitFor(() -> calls("resumeAudioSession0").size() == 2);
        Game.pause();
    }

    @Test
    public void tasksWaitUntilTheGameRunsAndAreDroppedOnStop() {
        Main m = Game.start();
        Game.pause(); // the engine is paused: the game is not running
        List<Integer> ran = new ArrayList<>();
        m.queueUntilGameIsRunning(() -> ran.add(1));
        m.queueUntilGameIsRunning(() -> ran.add(2));
        Game.waitFor(() -> true);
        assertEquals(List.of(), ran);
        // Setting the running flag runs the queued tasks in the order they were queued.
        m.renderer.setGameIsRunning(true);
        Game.waitFor(() -> ran.size() == 2);
        m.queueUntilGameIsRunning(() -> ran.add(3));
        // Stopping drops task 3, so the later running signal finds nothing left to run.
        Game.controller.stop();
        m.renderer.setGameIsRunning(true);
        Game.waitFor(() -> true);
        assertEquals(List.of(1, 2), ran);
    }
}
