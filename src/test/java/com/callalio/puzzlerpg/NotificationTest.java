/*
 * Checks that scheduling a message notification sets an alarm, and that handing the alarm's intent
 * to MessageAlarmReceiver posts a notification with the expected channel, title, text, icon and
 * sound. The sound is a URI served by AssetsProvider, and tapping the notification opens Main. The
 * first test also checks that cancelling clears both the alarms and the posted notifications, then
 * resumes Main through the notification's intent. The second test covers three cases: calls that
 * schedule nothing, a keyed call that replaces an earlier one, and a keyless message that is
 * posted under id zero.
 */
package com.callalio.puzzlerpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Authority of AssetsProvider with a trailing slash; the sound file name is appended to it, so
     * the notification sound resolves through the content resolver.
     */
    private static final String URI = "content://com.callalio.puzzlerpg.assets/";

    @Test
    public void scheduledMessageIsPostedAndOpensMainWithAFullResume() throws Exception {
        Main main = Game.start();
        ShadowAlarmManager am = shadowOf(main.getSystemService(AlarmManager.class));
        ShadowNotificationManager nm = shadowOf(main.getSystemService(NotificationManager.class));
        // Taken before scheduling so the alarm time can be compared within a 1000 ms tolerance,
        // which absorbs the time the call itself takes.
        long at = System.currentTimeMillis() + 60000;
        main.renderer.scheduleMessageNotification(60000, "Energy full", null, "EnergyRecharged");
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime, 1000);
        // The alarm's pending intent carries the key as its action; passing it to the receiver by
        // hand runs the same path as the alarm firing.
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("EnergyRecharged", sent.getAction());
        new MessageAlarmReceiver().onReceive(main, sent);
        Notification n = nm.getNotification(-71014930);
        assertEquals("default", n.getChannelId());
        assertEquals("Puzzle RPG", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Energy full", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(Uri.parse(URI + "notification_coin.wav"), n.sound);
        // The provider must be registered before openInputStream can resolve the sound URI, whose
        // bytes must match the bundled asset.
        Robolectric.setupContentProvider(AssetsProvider.class, "com.callalio.puzzlerpg.assets");
        // Closing the stream fails under Robolectric on JDK 17, so it is left open.
        assertArrayEquals(main.getAssets().open("notification_coin.wav").readAllBytes(),
                main.getContentResolver().openInputStream(n.sound).readAllBytes());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        // One call removes both the pending alarm and the notification that was already posted.
        main.renderer.cancellAllNotifications();
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertEquals(0, nm.size());
        // Pausing first and then delivering the notification's intent through newIntent before
        // resume makes the engine report resume0(1, true).
        Game.pause();
        Game.controller.newIntent(open).resume();
        Game.awaitCall("resume0(1, true)");
        Game.pause();
    }

    @Test
    public void nothingIsScheduledWithoutTextOrDelayAKeyReplacesAndAKeylessOneUsesIdZero() {
        Main main = Game.launch();
        ShadowAlarmManager am = shadowOf(main.getSystemService(AlarmManager.class));
        // A null text and a zero delay each skip scheduling, so no alarm exists after these two
        // calls.
        main.renderer.scheduleMessageNotification(1000, null, null, "Stage");
        main.renderer.scheduleMessageNotification(0, "Go", null, "Stage");
        assertTrue(am.getScheduledAlarms().isEmpty());
        main.renderer.scheduleMessageNotification(5000, "Old", null, "Village");
        // This call has the same key as the one before, so it replaces the 5000 ms alarm; with the
        // keyless call, that leaves two alarms instead of three.
        main.renderer.scheduleMessageNotification(9000, "Tower up", "bell.wav", "Village");
        main.renderer.scheduleMessageNotification(7000, "Come back", "bell.wav", null);
        assertEquals(2, am.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            new MessageAlarmReceiver().onReceive(main, shadowOf(a.operation).getSavedIntent());
        }
        ShadowNotificationManager nm = shadowOf(main.getSystemService(NotificationManager.class));
        // The keyless message is posted under id zero.
        Notification n = nm.getNotification(0);
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse(URI + "bell.wav"), n.sound);
        Robolectric.setupContentProvider(AssetsProvider.class, "com.callalio.puzzlerpg.assets");
        // The sound URI is built from the file name alone; opening it fails with
        // FileNotFoundException when the provider cannot open that asset.
        assertThrows(FileNotFoundException.class, () -> main.getContentResolver().openInputStream(n.sound));
        // Only the replacing text is posted under the keyed message's id.
        assertEquals("Tower up", nm.getNotification(1439790757).extras.getString(Notification.EXTRA_TEXT));
    }
}
