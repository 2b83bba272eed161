/*
 * Schedules and shows local message notifications. scheduleMessageNotification puts the text, an
 * optional sound and an optional action key into a broadcast intent and sets a wake-up alarm for
 * it. When the alarm fires, onReceive holds a partial wake lock while setupNotification builds a
 * notification that opens Main with fromNotification=true. The action key both keeps pending
 * alarms apart and is hashed into the request code used as the notification id.
 */
package com.callalio.puzzlerpg;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import android.app.Notification;

public class MessageAlarmReceiver extends BroadcastReceiver {

    /**
     * Does nothing when there are no extras or no message text.
     */
    private void setupNotification(Context context, Bundle extras) {
        if (extras == null) return;
        
        String text = extras.getString("ntf_msg");


        if(text != null) {
            Intent bootIntent = new Intent(context, Main.class);
            bootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            bootIntent.putExtra("fromNotification", true);


            String sound=extras.getString("ntf_snd");
            if (sound == null)
                sound="notification_coin.wav";  // Default sound

            // getInt returns 0 when no action key was given, so all such notifications share id 0
            // and replace each other.
            int iNotificationRequestCode = extras.getInt("ntf_reqcode");

            // The sound file name is resolved as a content URI under the app's assets authority.
            Uri soundUri = Uri.parse("content://com.callalio.puzzlerpg.assets/"+sound);

            // Posted on the "default" channel, which must already be registered for the
            // notification to appear on API 26 and up. The request code keeps the content intents
            // for different keys apart, and FLAG_UPDATE_CURRENT refreshes the extras when the code
            // repeats.
            Notification.Builder builder =
                    new Notification.Builder(context, "default")
                            .setContentIntent(PendingIntent
                             .getActivity(context, iNotificationRequestCode, bootIntent,
                                     PendingIntent.FLAG_UPDATE_CURRENT |
                                             PendingIntent.FLAG_IMMUTABLE))
                            .setSmallIcon(AssetsProvider.getNotificationSmallIconId())    // Notification icon.
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setTicker(text)
                            .setAutoCancel(true)
                            .setContentTitle(context.getString(R.string.message_notification_title))
                            .setContentText(text)
                            .setDefaults(Notification.DEFAULT_LIGHTS)
                            .setSound(soundUri, AudioManager.STREAM_NOTIFICATION);

            NotificationManager myNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The first argument is the id of Notification, just put different number to make another.
            myNotificationManager.notify(iNotificationRequestCode, builder.build());
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        // The try/finally releases the wake lock even if building the notification throws.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SBR::MessageAlarm");
        try {
            wl.acquire();
            setupNotification(context, intent.getExtras());
        } finally {
            wl.release();
        }

    }



    public static void scheduleMessageNotification(Context context, int timeLeftMs, String text, String sound, String actionKey) {
        // A null text or a non-positive delay schedules nothing.
        if(text==null || timeLeftMs<=0) return;

        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, MessageAlarmReceiver.class);

        intent.putExtra("ntf_msg",text);
        if(sound!=null)
            intent.putExtra("ntf_snd",sound);
        if(actionKey!=null)
        {
            // Pending intents are matched by action and not by extras, so each key gets its own
            // alarm, and rescheduling the same key replaces the earlier one; without a key, every
            // call shares one pending intent.
            intent.setAction(actionKey);
            intent.putExtra("ntf_anakey",actionKey);
            int iNotificationRequestCode=7;
            for(int i = 0; i<actionKey.length(); i++){
                // This is a string hash seeded with 7: for example, "ab" gives 7*31+97 = 314, then
                // 314*31+98 = 9832. Long keys wrap around int, which can give negative ids.
                iNotificationRequestCode=iNotificationRequestCode*31+actionKey.charAt(i);
            }
            intent.putExtra("ntf_reqcode",iNotificationRequestCode);    // Hash of the action key, used as the notification id.
        }

        final PendingIntent pintent =
                PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);



        // From Android 12 (S) on, the inexact set is used, which the system may defer; earlier
        // versions get an exact alarm that also fires while the device is idle.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeLeftMs, pintent);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeLeftMs, pintent);
        }
    }



}
