package com.callalio.puzzlerpg;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AdSettings;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.callalio.puzzlerpg.gl.GLSurfaceView;
import com.callalio.puzzlerpg.iab.GPlayIABHelper;
import com.callalio.puzzlerpg.iab.IAB;
import com.callalio.puzzlerpg.iab.IABHelper;
import com.callalio.puzzlerpg.iab.IABVerificationRequestHandler;
import com.callalio.puzzlerpg.iab.Inventory;
import com.callalio.puzzlerpg.iab.OnConsumeMultiFinishedListener;
import com.callalio.puzzlerpg.iab.OnIABPurchaseFinishedListener;
import com.callalio.puzzlerpg.iab.QueryInventoryFinishedListener;
import com.callalio.puzzlerpg.utils.BusyIndicator;
import com.callalio.puzzlerpg.utils.Installation;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import startup.StartupSettings;

import org.fmod.FMOD;

import sdk.SdkClient;

/**
 * Three threads meet here: lifecycle and UI callbacks on the main thread, renderer calls queued
 * onto the GL thread, and billing or network callbacks that are moved back with runOnUiThread
 * before they touch views.
 */
public class Main extends Activity {

    /**
     * Assigned in onCreate from the layout; the show and hide runnables below assume it is
     * non-null, so they must not run after a storage-error start.
     */
    public View loadingOverlay;
    /**
     * Fades from fully transparent to opaque over 330 ms, and is started only when the overlay
     * goes from hidden to visible.
     */
    public AlphaAnimation fadeAnimation;

    // Set in onCreate: the activity has no base context while its fields are initialized.
    public FirebaseAnalytics analytics;
    /**
     * Removes the overlay view from the root layout instead of hiding it, so once this has run the
     * overlay cannot be shown again without rebuilding the layout.
     */
    public Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            ViewGroup parent = findViewById(R.id.root);
            parent.removeView(findViewById(R.id.overlay));
        }
    };

    /**
     * Key handlers queue these on the GL thread so renderer.onBack and renderer.onMenu run on the
     * render thread, never on the UI thread that received the key.
     */
    public Runnable backRunnable = new Runnable() {
        @Override
        public void run() {
            renderer.onBack();
        }
    };
    public Runnable menuRunnable = new Runnable() {
        @Override
        public void run() {
            renderer.onMenu();
        }
    };

    /**
     * Starting the fade only when the overlay is not already visible keeps repeated show requests
     * from restarting the animation and making it flicker.
     */
    public Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            boolean loadingVisible = loadingOverlay.getVisibility() == View.VISIBLE;
            if (!loadingVisible) {
                loadingOverlay.setVisibility(View.VISIBLE);
                loadingOverlay.startAnimation(fadeAnimation);
            }
        }
    };
    /**
     * Hiding sets GONE at once with no fade-out, and a hide request for an already hidden overlay
     * does nothing.
     */
    public Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            boolean loadingVisible = loadingOverlay.getVisibility() == View.VISIBLE;
            if (loadingVisible) {
                loadingOverlay.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Filled by queueUntilGameIsRunning while the native game is not running, drained by
     * setGameIsRunning(true) and emptied in onStop; it is a plain ArrayList with no locking of its
     * own.
     */
    public ArrayList<Runnable> pendingRunnables = new ArrayList<Runnable>();
    public GLSurfaceView glSurfaceView;

    public Handler handler = new Handler();
    /**
     * Replaced by a new object on each audioFocus(true) call, so the focus listener synchronizes
     * on whatever lock the latest request created.
     */
    public Object audioFocusLock;
    /**
     * True only while a delayed focus request is outstanding; the AUDIOFOCUS_GAIN callback
     * consumes it and starts playback.
     */
    public boolean playbackPending = false;
    public boolean playbackAuthorized = false;
    public int pendingCount = 0;
    /**
     * Set when onCreate stops early because external storage is unavailable; onResume then returns
     * before touching the renderer, which was never created.
     */
    public boolean storageError = false;

    public EditText textField;
    public Spinner textPicker;

    /**
     * The native methods here are bound from the library "Main" loaded in the static block, so
     * none of them can be called before this class is initialized.
     */
    private static native boolean isMusicEnabled();

    private static native void onActivityResult0(Activity activity, int requestCode, int resultCode, Intent data);

    private static native void addTokens(int count);

    private static native void addFlooz(int count, boolean addMemory);

    public static native boolean purchasePack(int packVersion, String packId, int amount, String transactionId);

    private static native void disableAudio();

    /**
     * Set by onResume when the window has no focus yet, and consumed by onWindowFocusChanged once
     * focus arrives, so audio starts only with a focused window.
     */
    public boolean resumeAudioPending = false;
    public boolean windowFocused = false;

    /**
     * Passed to the AudioFocusRequest together with handler, so its callbacks are delivered
     * through that handler.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resume playback
                    if (playbackPending) {
                        synchronized (audioFocusLock) {
                            playbackPending = false;
                        }
                        Log.d("SBR::Java::Main", "Audio focus: Focus gain");
                        playbackNow();
                    }
                    break;

                // Ducking is only logged; playback is left running at whatever level the system
                // applies.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d("SBR::Java::Main", "Audio focus: loss transient ducking");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    synchronized (audioFocusLock) {
                        playbackPending = false;
                    }
                    Log.d("SBR::Java::Main", "Audio focus: loss transient");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    synchronized (audioFocusLock) {
                        playbackPending = false;
                    }
                    Log.d("SBR::Java::Main", "Audio focus: Focus loss");
                    break;
            }
        }
    };

    public native void setIAPVisibility(String skuNameId, boolean flag);

    public native void setIAPPrice(String skuNameId, String localizedPrice);

    public native void setPurchasingIAP0(boolean flag);
    public native void rewardedVideoDidFailToPlay(String adunit, String reason);
    public native void rewardedVideoDidClose(String adunit);
    public native void rewardedVideoDidStart(String adunit);
    public native void rewardedVideoShouldReward(String adunit, int reward);
    public native void rewardedVideoDidLoad(String adunit);
    public native void rewardedVideoDidFailToLoad(String adunit, String reason);
    private native void setAdNetwork(String network);
    public native void rewardedVideoOnAdRevenuePaid(float revenue);

    public native void setLetterMessage(String word);

    /**
     * Nothing happens when native code reports music disabled, and resumeAudioPending then keeps
     * its value, so each later focus gain with a pending flag calls this again.
     */
    private void resumeAudio() {
        if (isMusicEnabled()) {
            audioFocus(true);
            resumeAudioPending = false; // since we are going to resume now, clear the pending flag
        }
    }

    /**
     * FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are kept mutually exclusive by adding one and
     * clearing the other; the content's first child is then relaid out and the immersive system UI
     * flags are reapplied in both cases.
     */
    public void updateFullscreenStatus(boolean flag) {
        if (flag) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        final FrameLayout content =
                this.findViewById(android.R.id.content);
        content.getChildAt(0).requestLayout();
        setSystemUiVisibilityMode();
    }


    /**
     * Rebuilds an intent for the same receiver class and action with request code 0; PendingIntent
     * and AlarmManager match on component and action, not extras, so this finds an alarm scheduled
     * with that pair. A null action yields an intent without action, which only matches alarms
     * scheduled the same way.
     */
    private void cancelAlarm(AlarmManager alarmMgr, Class<?> cls, String action) {
        Intent intent = new Intent(this, cls);
        if (action != null) {
            intent.setAction(action);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        if (alarmMgr != null && pendingIntent != null) {
            alarmMgr.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Each action string names its own alarm, so an alarm whose action is not in this list
     * survives this call.
     */
    private void cancelMessageNotifications() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "Village");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "Stage");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "EnergyRecharged");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "TowerEnergyRecharged");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "EnergyGB");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "FreeChest");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "DailyChallengeRewardReminder");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "MonthlyEventReminder");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "ExpeditionEnd");

        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "HelpRequest");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "EventOther");

        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "ArenaRound");

        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "SoloChallengeStart");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "SoloChallengeEnd");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "GuildChallengeStart");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "GuildChallengeEnd");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "GuildChallengePost");

        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "Multi-battle");
        this.cancelAlarm(alarmMgr, MessageAlarmReceiver.class, "GuildWar");
    }

    /**
     * The consume result arrives through the helper's callback, and handling moves to the UI
     * thread. Packs are credited only for purchases whose getPurchaseToken() equals the token, and only on
     * response code OK. Any other code ends the purchase flow as failed.
     */
    private void consumePurchases(final List<Purchase> purchases) {
        // With no billing helper the purchases are neither consumed nor credited, and no
        // end-of-purchase event reaches the renderer.
        if (this.iabHelper != null) {
            Log.d("SBR::Java::Main", "iab: consumePurchases (" + purchases.size() + ")");
            OnConsumeMultiFinishedListener cbListener = new OnConsumeMultiFinishedListener() {
                @Override
                public void onConsumeMultiFinished(final String token, final BillingResult result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("SBR::Java::Main", "iab: onConsumeMultiFinished: " + token +
                                    " purchases: " + purchases.toString());

                            for (Purchase p : purchases) {
                                if (p.getPurchaseToken() == token) {
                                    for (String sku : p.getSkus()) {
                                        Log.d("SBR::Java::Main", "iab consume "+sku+" -> "+result.getDebugMessage());
                                        // Notify if purchase is valid
                                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            // Every entry of p.getSkus() must have a pack in
                                            // IAB.PACKS_BY_SKU at this point.
                                            IAB.Pack pack = IAB.PACKS_BY_SKU.get(sku);
                                            // Native crediting receives the pack's version, its
                                            // title as the pack id, its flooz value as the amount
                                            // and the order id as the transaction id;
                                            // purchasedItemWithSKU then ends the flow as
                                            // successful.
                                            purchasePack(pack.version, pack.title, pack.flooz, p.getOrderId());
                                            purchasedItemWithSKU(sku);
                                        } else {
                                            endPurchasingItemWithSKU(sku, false);

                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            };
            // The whole list goes to one consume request; the listener is called with a token per
            // consumed purchase and matches it against this list.
            this.iabHelper.consumeAsync(purchases, cbListener);
        }
    }

    /**
     * The "default" channel is created only when the system does not already have it, so repeated
     * launches leave an existing channel as it is.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = notificationManager.getNotificationChannel("default");

        if (channel == null) {
            String channelId = "default";
            CharSequence name = "Default";
            String description = "Default channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * Recurses through subdirectories and deletes only regular files, so the directory tree
     * itself, including root, is left in place.
     */
    private void deleteAll(File root) {
        {
            File files[] = root.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteAll(f);
                } else {
                    f.delete();
                }
            }
        }
    }

    /**
     * Two checks: an active network that is connected or connecting, then a TCP connect to port 53
     * of the probe host with a 2000 ms timeout. Host resolution and the connect block the calling
     * thread, and any exception gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            Socket sock = null;
            try {
                // The probe host can be overridden with the puzzlerpg.onlineProbeHost system
                // property; the default is only used when the property is unset.
                InetAddress ipAddr = InetAddress.getByName(System.getProperty("puzzlerpg.onlineProbeHost", "8.8.8.8"));
                InetSocketAddress socketAddress = new InetSocketAddress(ipAddr, 53);
                sock = new Socket();
                sock.connect(socketAddress, 2000);
            } catch (Exception e) {
                return false;
            } finally {
                // If resolving the host threw, sock is still null here and the resulting exception
                // is swallowed by the empty catch, so the earlier false stands.
                try {
                    sock.close();
                } catch (Exception e) {
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Created in onCreate; savePlayerObject calls dataChanged on it after each successful write of
     * the player file.
     */
    public BackupManager backupManager;
    /**
     * Guarded by BackupHandler.lock for reads and saves; null until Player.load succeeds or a
     * profile is set up.
     */
    public Player player;
    /**
     * Cleared by setupOnlineProfile; onCreate forces it to true when an existing installation has
     * lost its player data.
     */
    public boolean newInstall;
    public boolean showNewInstallDialog;

    public SharedPreferences preferences;

    /**
     * The launch count read in onCreate before being incremented: 0 on the first run, 1 on the
     * second, and so on.
     */
    public int runId;

    /**
     * Null until GetGAIDTask finishes; afterwards it holds the id, or "" when the id could not be
     * read.
     */
    public String advertisingId;

    /**
     * FMOD libraries
     */
    static {
        // Tries the logging FMOD libraries first and falls back to the plain pair; if fmodL loads
        // but fmodstudioL fails, the fallback still runs and loads fmod and fmodstudio.
        boolean canUseFMOD = false;
        try {
            System.loadLibrary("fmodL");
            System.loadLibrary("fmodstudioL");
            canUseFMOD = true;
        } catch (UnsatisfiedLinkError x) {
            Log.d("SBR::Java::Main", "Unable to load FMOD logging libraries ("
                    + x.getLocalizedMessage() + ")");
        }
        if (!canUseFMOD) {
            try {
                System.loadLibrary("fmod");
                System.loadLibrary("fmodstudio");
                canUseFMOD = true;
            } catch (UnsatisfiedLinkError x) {
                Log.e("SBR::Java::Main", "Unable to load FMOD (" + x.getLocalizedMessage() + ")");
            }
        }
        // Loaded whether FMOD loaded or not, and before disableAudio, because disableAudio is one
        // of its native methods; a failure here propagates and fails class initialization.
        System.loadLibrary("Main");
        if (!canUseFMOD) {
            Log.e("SBR::Java::Main", "FMOD is not ready -> disable audio");
            disableAudio();
        }
    }

    /**
     * With true, requests game-music focus and accepts a delayed grant; the three request results
     * map to no playback, immediate playback, or waiting for the listener's gain. With false,
     * focus is abandoned through the listener instead of the request object.
     */
    public void audioFocus(boolean flag) {
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (flag) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFocusRequest focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(audioAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(audioFocusListener, handler)
                            .build();
            audioFocusLock = new Object();
            // Request audio focus for playback
            playbackPending = false;
            playbackAuthorized = false;
            int res = mgr.requestAudioFocus(focusRequest);
            synchronized (audioFocusLock) {
                if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    playbackAuthorized = false;
                    Log.d("SBR::Java::Main", "Audio focus: request failed");
                } else if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // Start playback.
                    playbackAuthorized = true;
                    Log.d("SBR::Java::Main", "Audio focus: playback authorized");
                    playbackNow();
                } else if (res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                    // Playback starts once the focus is gained
                    playbackPending = true;
                    playbackAuthorized = false;
                    Log.d("SBR::Java::Main", "Audio focus: request delayed");
                }
            }
        } else {
            mgr.abandonAudioFocus(audioFocusListener);
            Log.d("SBR::Java::Main", "Audio focus: abandon");
        }
    }

    /**
     * The renderer resumes its audio session on the GL thread; this method may be called from the
     * audio focus listener or from audioFocus on the calling thread.
     */
    public void playbackNow() {
        Log.d("SBR::Java::Main", "Audio : playbackNow");
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.resumeAudioSession();
            }
        });
    }

    /**
     * Immersive sticky mode lets the system bars reappear on a swipe; the listener reapplies the
     * flags on every visibility change so the bars hide again.
     */
    private void setupMainWindowDisplayMode() {
        View decor = setSystemUiVisibilityMode();
        decor.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Note that system bars will only be "visible" if none of the
                        // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                        setSystemUiVisibilityMode();
                    }
                });
    }

    public int counter;
    public Renderer renderer;
    /**
     * Config, renderer and facebookHelper are all assigned in onCreate after the storage check, so
     * they stay null when that check fails.
     */
    public GZConfig config;
    public FacebookHelper facebookHelper;
    /**
     * The runnable always runs on the UI thread: at once when native code reports the game
     * running, otherwise when setGameIsRunning(true) drains the queue. Tasks still queued when the
     * activity stops are dropped by onStop.
     */
    public void queueUntilGameIsRunning(Runnable runnable) {
        if (this.isGameRunning()) {
            Log.i("SBR::Java::Main", "Game is running: execute task now");
            runOnUiThread(runnable);
        } else {
            Log.i("SBR::Java::Main", "Wait until game is running to execute task");
            this.pendingRunnables.add(runnable);
        }
    }

    public void crashlyticsSetUserName(String name) {
    }

    public void crashlyticsSetUserEmail(String email) {
    }

    /**
     * A null identifier is ignored, so Crashlytics keeps any user id set earlier.
     */
    public void crashlyticsSetUserIdentifier(String identifier) {
        if (identifier != null) {
            FirebaseCrashlytics.getInstance().setUserId(identifier);
        }
    }

    /**
     * Reads under the same lock that guards loading and saving the player, so it never sees a
     * half-replaced player; returns null when there is none.
     */
    public String getPlayerAlias() {
        String userName = null;
        synchronized (BackupHandler.lock) {
            if (this.player != null) {
                userName = player.getAlias();
            }
        }
        return userName;
    } // getPlayerAlias()

    public String getPlayerId() {
        String id = null;

        synchronized (BackupHandler.lock) {
            if (this.player != null) {
                id = this.player.getId();
            }
        }
        return id;
    }

    /**
     * Serializes the player into the private file "player_entry" and asks for a backup; returns
     * the player on success and null on an IOException, which callers store as the new player.
     */
    private Player savePlayerObject(Player player) {
        synchronized (BackupHandler.lock) {
            OutputStream out = null;
            try {
                out = openFileOutput("player_entry", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(player);
                // Called only after writeObject succeeded, so a failed write does not request a
                // backup.
                backupManager.dataChanged();
                return player;
            } catch (IOException x) {
                Log.e("SBR::Java::Main", "Cannot store player object " + x);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                        // ignore
                    }
                }
            }
            return null;
        }
    }

    /**
     * Rebuilds the profile with the current id and email and the new alias, without the what's-new
     * screen; it does nothing when no player exists.
     */
    public void setPlayerAlias(String alias) {
        if (this.player != null) {
            this.setupOnlineProfile(this.player.getId(), alias, this.player.getEmail(),
                    false /*showWhatsNewScreen*/);
        }
    }

    public native void informPlayerUnableToPurchaseItem(
            String description, String reason);

    public native String getPlayerKey();

    /**
     * Passing false does nothing; passing true posts each queued task to the UI thread in
     * insertion order and then empties the queue.
     */
    public void setGameIsRunning(boolean val) {
        if (val) {
            for (Runnable runnable : this.pendingRunnables) {
                runOnUiThread(runnable);
            }
            this.pendingRunnables.clear();
        }
    }

    public native boolean isGameRunning();

    public native void sendInvitation(String facebookId, String msgInvite, String msgInvited, String extra);

    public native boolean canSendInvitation(String facebookId);

    /**
     * Only id, name and the email, when given, are passed to the new Player, and it replaces the
     * current one even when saving fails, in which case player becomes null. The renderer is told
     * about the change in both cases.
     */
    public void setupOnlineProfile(
            String id, String name, String email, boolean showWhatsNewScreen) {
        Player p = new Player(id, name);
        if (email != null) {
            p.setEmail(email);
        }
        this.newInstall = false;
        // The new-install dialog flag is cleared only when no what's-new screen will be shown, so
        // with true it keeps its previous value.
        if (!showWhatsNewScreen) {
            this.showNewInstallDialog = false;
        }
        this.player = this.savePlayerObject(p);
        this.renderer.onPlayerAccountChanged(id, name, showWhatsNewScreen);
    }

    public void setupOnlineProfile(
            String id, String name, boolean showWhatNew) {
        this.setupOnlineProfile(id, name, null, showWhatNew);
    }

    /**
     * Requires a loaded player. savePlayerObject takes the same lock again, which works because
     * Java monitors are reentrant.
     */
    public void updatePlayerFacebookId(String id) {
        synchronized (BackupHandler.lock) {
            this.player.setFacebookId(id);
            this.savePlayerObject(this.player);
        }
    }

    /**
     * Hides status and navigation bars in sticky immersive mode with a stable, fullscreen layout;
     * from Android P the window may also draw into short-edge display cutouts. The decor view is
     * returned so the caller can attach a listener.
     */
    private View setSystemUiVisibilityMode() {
        View decorView = getWindow().getDecorView();
        // Hide the status bar.
        int SDK_INT = Build.VERSION.SDK_INT;
        int UI_Options = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(UI_Options);

        if (SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attr);
        }
        return decorView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Runs first, right after super.onCreate and before the storage check, so it applies even
        // when startup stops early.
        StartupSettings.setEnabled(false);

        // Either directory being null stops startup: a non-cancelable dialog explains the storage
        // state and exits the process when confirmed. Nothing after this point is created, so
        // views, renderer and helpers stay null.
        if (this.getExternalFilesDir(null) == null || this.getExternalCacheDir() == null) {
            final String state = Environment.getExternalStorageState();
            Log.d("SBR::Java::Main", "Cannot access 'external' storage: " + state);

            // MEDIA_SHARED and MEDIA_REMOVED get their own messages; every other state uses the
            // generic one.
            int id = R.string.storage_error_message_error;

            if (Environment.MEDIA_SHARED.equals(state)) {
                id = R.string.storage_error_message_shared;
            } else if (Environment.MEDIA_REMOVED.equals(state)) {
                id = R.string.storage_error_message_removed;
            }
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setCancelable(false).setTitle(R.string.storage_error_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(id)
                    .setPositiveButton(R.string.storage_error_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    })
                    .create();
            dialog.setOwnerActivity(this);
            dialog.show();
            this.storageError = true;
            return;
        }

        this.createNotificationChannel();
        preferences = getSharedPreferences("defaults", MODE_PRIVATE);
        runId = preferences.getInt("run_id", 0);
        // commit writes synchronously, so the incremented value is stored before startup
        // continues; a first launch reads 0 and stores 1.
        preferences.edit().putInt("run_id", runId + 1).commit();
        this.config = new GZConfig(this);
        // A language saved under "User_Language" wins over the device locale when choosing the
        // config text.
        String userLanguage = this.preferences.getString("User_Language", Locale.getDefault().getLanguage());
        config.load("Config.xml", userLanguage);
        {

            backupManager = new BackupManager(this);
            this.newInstall = this.showNewInstallDialog = Installation.isNewInstall(this);
            GZRequestManager.init(this);
            BusyIndicator.init(this);

            synchronized (BackupHandler.lock) {
                // Three cases: no player on an existing install means lost data, so the install is
                // treated as new and gets a new id; no player on a new install only logs; a player
                // on a new install was restored from backup and keeps newInstall true.
                this.player = Player.load(this);
                if (this.player == null) {
                    if (!this.newInstall) {
                        Log.e("SBR::Java::Main", "Player data lost - cleanup data and show dialog");
                        this.newInstall = true;
                        Installation.generateNewId(this);
                    } else {
                        Log.e("SBR::Java::Main", "New install no player data - show dialog");
                    }
                } else if (this.newInstall) {
                    Log.d("SBR::Java::Main", "Player data restored from backup...");
                }
            }
            // Setup the main window
            this.setupMainWindowDisplayMode();

            // Prepare the main layout
            setContentView(R.layout.main);

            this.glSurfaceView = findViewById(R.id.surface);
            // Keeping the EGL context across pauses lets the renderer keep its GL resources when
            // the activity is paused and resumed.
            this.glSurfaceView.setPreserveEGLContextOnPause(true);
            glSurfaceView.setKeepScreenOn(true);
            glSurfaceView.setEGLContextClientVersion(2);

            this.textField = this.findViewById(R.id.textField);
            this.textPicker = this.findViewById(R.id.textPicker);
            loadingOverlay = findViewById(R.id.loading_overlay);

            View gadget = findViewById(R.id.loading_gadget);

            Animation loading = AnimationUtils.loadAnimation(this, R.anim.loading);
            gadget.startAnimation(loading);

            fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeAnimation.setDuration(330);

            analytics = FirebaseAnalytics.getInstance(this);

            // The renderer holds this activity and is attached to the surface only after the
            // overlay, text inputs and animations have been looked up.
            this.renderer = new Renderer(this);
            glSurfaceView.setRenderer(this.renderer);

            /**
             * This is resolving a bug on resizing the view when the
             * keyboard is shown
             */
            new AndroidBug5497Workaround(this);

            // the advertising id
            this.advertisingId = null;
            // Runs off the main thread because reading the advertising id blocks; advertisingId
            // stays null until the task posts its result.
            new GetGAIDTask().execute();

            // For AdMob initialize call the MobileAds.initialize API
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                        Log.d("MyApp", String.format("Adapter name: %s, Description: %s, Latency: %d", adapterClass, status.getDescription(), status.getLatency()));
                    }
                }
            });

            // facebook initialization
            facebookHelper = new FacebookHelper(this);
            // Runs after the static block has tried to load the FMOD libraries.
            FMOD.init(this);

            // Adjust setup
            String adjustToken = getString(R.string.adjust_key);
            AdjustConfig adjustConfig =
                    new AdjustConfig(this, adjustToken, AdjustConfig.ENVIRONMENT_PRODUCTION);

            adjustConfig.setLogLevel(LogLevel.INFO);
            // Attribution values are stored through the renderer under "adNetwork" and
            // "adCampaign"; a null network or campaign leaves the stored value unchanged.
            adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    String network = attribution.network;
                    if (network != null) {
                        renderer.saveUserString("adNetwork", network);
                    }
                    String campaign = attribution.campaign;
                    if (campaign != null) {
                        renderer.saveUserString("adCampaign", campaign);
                    }
                }
            });
            Adjust.onCreate(adjustConfig);
            // Adjust setup done

            String secret = "YOUR_SDK_API_KEY";
            SdkClient.getInstance(this, secret).start();

            // Applovin init
            if (config.getBoolean("RewardedVideo_MediationApplovin")) {
                Log.d("SBR::Java::Main", "Initialize Applovin");
                rewardedVideoAd = new MaxRewardedVideoAd(this);
                AppLovinSdk.getInstance(this).setMediationProvider("max");
                AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
                    @Override
                    public void onSdkInitialized(final AppLovinSdkConfiguration configuration){
                        // AppLovin SDK is initialized, start loading ads
                        rewardedVideoAd.LoadAd();
                    }
                });
            } else {
                Log.d("SBR::Java::Main", "Don't use Applovin");
            }
            // Applovin done

            // Game Analytics setup
            try {
                String game = "YOUR_GAMEANALYTICS_GAME_KEY";
                String key = "YOUR_GAMEANALYTICS_SECRET_KEY";
                GameAnalytics.initialize(this, game, key);
            } catch (Exception x) {
                Log.w("SBR::Java::Main", "GameAnalytics error");
            }
            // Game Analytics setup done

            if (config.getBoolean("RewardedVideo_FBDataProcessing")) {
                Log.d("SBR::Java::Main", "FB LUD OFF");
                AdSettings.setDataProcessingOptions(new String[]{});

            }
        }
    }

    /**
     * The blocking lookup runs in doInBackground; onPostExecute runs on the UI thread and writes
     * the result into the enclosing activity's advertisingId.
     */
    public class GetGAIDTask extends AsyncTask<String, Integer, String> {

        private GetGAIDTask() {
        }

        //the code to be executed in a background thread.
        @Override
        public String doInBackground(String... params) {

            try {

                // A null info, an IOException, missing Play services and any other exception all
                // give "", so advertisingId ends up null only while the task is still running.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

                if (adInfo != null) {
                    return adInfo.getId();
                } else {
                    return "";
                }
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId). //
                Log.w("SBR::Java::Main", "getAdvertisingIdInfo IOException: " + e.getMessage());
                return "";
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely. //
                Log.w("SBR::Java::Main", "GooglePlayServicesNotAvailableException: " + e.getMessage());
                return "";
            } catch (Exception e) {
                Log.w("SBR::Java::Main", "GooglePlayServicesException: " + e.getMessage());
                return "";
            }

        }

        @Override
        public void onPostExecute(String s) {
            advertisingId = s;
        }
    }

    @Override
    public void onBackPressed() {

        // super is not called, so the system never finishes the activity on back; the renderer
        // decides what back means.
        this.glSurfaceView.queueEvent(this.backRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Tracking starts on key down so onKeyUp can tell a complete menu press from a stray
            // key up; search presses are consumed in both handlers.
            case KeyEvent.KEYCODE_MENU:
                event.startTracking();
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        } // switch(keyCode)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handle the key up
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // Only a tracked press reaches the renderer, but the key up is consumed either
                // way.
                if (event.isTracking()) {
                    this.glSurfaceView.queueEvent(this.menuRunnable);
                }
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        } // switch(keyCode)
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SBR::Java::Main", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the Facebook helper first and then to native code, so both see every
        // activity result.
        this.facebookHelper.onActivityResult(this, requestCode, resultCode, data);
        onActivityResult0(this, requestCode, resultCode, data);
    }

    /**
     * Only SKUs present both in IAB.PACKS_BY_SKU and in the inventory get a price. All whitespace
     * is stripped from details.getPrice(), so "1 234" becomes "1234".
     */
    final void processRetrievedIAPInventory(List<String> packSKUs, Inventory inventory) {
        Log.i("SBR::Java::Main", "IAB: processRetrievedIAPInventory: " + inventory.toString() + "; " + (this.iabHelper != null));
        if (this.iabHelper != null) {
            // Every known SKU is checked, but a price is sent to native code, keyed by the pack
            // title, only where both the pack and the store details exist.
            for (String sku : packSKUs) {
                Log.i("SBR::Java::Main", "iab: processing: " + sku);
                SkuDetails details = inventory.getSkuDetails(sku);
                IAB.Pack pack = IAB.PACKS_BY_SKU.get(sku);
                if (pack != null && details != null) {
                    Log.i("SBR::Java::Main", "IABv3: got details for SKU " + sku + ": " + details.toString());
                    setIAPPrice(pack.title, details.getPrice().replaceAll("\\s+", ""));
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------
    // IAB
    // -----------------------------------------------------------------------------------
    public IABHelper iabHelper;

    /**
     * OK with a purchase and a known pack consumes it only when pack.available, and nothing else
     * happens here otherwise. USER_CANCELED ends the flow without a message. Any other code ends
     * it and tells the player when a pack and a debug message exist.
     */
    public class GZPurchaseListener implements OnIABPurchaseFinishedListener {
        /**
         * The purchase listener holds the activity and the SKU it was created for, and looks the
         * pack up again when the result arrives.
         */
        public Main main;
        public String sku;
        public String tag = "GZPurchaseListener";

        public GZPurchaseListener(Main main, String sku) {
            this.main = main;
            this.sku = sku;
        }

        @Override
        public void onIABPurchaseFinished(BillingResult result, Purchase purchase) {
            IAB.Pack pack = IAB.PACKS_BY_SKU.get(sku);
            Log.d(this.tag, "iab:GZPurchaseListener " + sku + ": " + result.getDebugMessage());
            if (purchase != null && pack != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(this.tag, "iab:GZPurchaseListener with purchase : " + purchase.toString());
                if (pack.available) {
                    // We have to consume the item before we can buy it again.
                    List<Purchase> purchases = new ArrayList<Purchase>();
                    purchases.add(purchase);
                    this.main.consumePurchases(purchases);
                }
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // A cancel ends the flow without telling the player, while other errors fall
                // through to the branch that may show a message.
                this.main.endPurchasingItemWithSKU(this.sku, false);
            } else {
                this.main.endPurchasingItemWithSKU(this.sku, false);
                Log.e(this.tag, "iab: Unable to purchase " + sku + ": " + result.getDebugMessage());
                String message = result.getDebugMessage();
                if (pack != null && message != null) {
                    this.main.informPlayerUnableToPurchaseItem(pack.title, message);
                }
            }

        }
    } // class GZPurchaseListener

    /**
     * The pack is looked up on the GL thread from the SKU passed as packId; an SKU missing from
     * PACKS_BY_SKU reaches the renderer as a null pack.
     */
    private void endPurchasingItemWithSKU(final String packId, final boolean success) {
        this.glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.onEndPurchasing(IAB.PACKS_BY_SKU.get(packId), success);
            }
        });
    }

    /**
     * Queries owned in-app purchases and passes them to processPurchases, which verifies and
     * consumes them; nothing happens without a billing helper.
     */
    public void processPendingTransactions() {
        if (this.iabHelper != null) {
            Log.d("SBR::Java::Main", "iab:processPendingTransactions");
            this.iabHelper.queryPurchases(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                    processPurchases(result, purchases);
                }
            });
        }
    }

    /**
     * A non-zero result drops the whole batch. Each non-null purchase is verified, and the
     * callback loops over item.getSkus() but reads the state and consumes from the verified purchase.
     */
    public void processPurchases(BillingResult result, final List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d("SBR::Java::Main", "iab:processPurchases : " + purchases.size());
            // Each purchase gets its own verification request and listener, and the listener
            // closes over that item for its SKU loop.
            for (final Purchase item : purchases) {
                // check the presence of the packet
                if (item == null) {
                    continue;
                }
                // we need to verify payload first
                final OnIABPurchaseFinishedListener cbListener = new OnIABPurchaseFinishedListener() {

                    @Override
                    public void onIABPurchaseFinished(BillingResult result, Purchase purchase) {
                        Log.d("SBR::Java::Main", "iab:onIABPurchaseFinished");
                        for (String sku : item.getSkus()) {
                            Log.i("SBR::Java::Main", "iab:onIABPurchaseFinished got purchase for SKU " + sku + ": " + item.toString() + " - state: " + item.getPurchaseState());
                            IAB.Pack pack = IAB.PACKS_BY_SKU.get(sku);
                            // Notify if purchase is valid
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.i("SBR::Java::Main", "IAB: got purchase for SKU " + sku + ": " + item.toString());
                                // pending purchase
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                    continue;
                                }
                                // purchased
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // As in GZPurchaseListener, an unavailable pack is neither
                                    // consumed nor ended here.
                                    if (pack.available) {
                                        List<Purchase> purchases = new ArrayList<Purchase>();
                                        purchases.add(purchase);
                                        consumePurchases(purchases);
                                    }
                                } else {
                                    endPurchasingItemWithSKU(sku, false);
                                    informPlayerUnableToPurchaseItem(pack.title, "unable to validate transaction");
                                }
                            } else {
                                endPurchasingItemWithSKU(sku, false);
                                informPlayerUnableToPurchaseItem(pack.title, "unable to validate transaction");
                            }
                        }
                    }
                };
                // The verification handler is given both the purchase and the listener, and its
                // result reaches the listener above.
                this.iabHelper.verifyPurchase(item, new IABVerificationRequestHandler(item, cbListener), true);
            }
        }
    }

    public MaxRewardedVideoAd rewardedVideoAd;

    public boolean isMaxRewardedAdReady() {
        if (rewardedVideoAd != null) {
            return rewardedVideoAd.isReady();
        }
        return false;
    }

    /**
     * The SKU list is copied from PACKS_BY_SKU when the call is made. On a non-OK result, prices
     * are not updated and pending transactions are not processed; on success prices are set first,
     * then pending purchases are handled if requested.
     */
    public void retrieveIAPInventory(final boolean processPending) {
        if (this.iabHelper != null) {
            final ArrayList<String> list = new ArrayList<String>(IAB.PACKS_BY_SKU.keySet());
            QueryInventoryFinishedListener cbListener = new QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(BillingResult result, final Inventory inventory) {
                    if (inventory != null) {
                        Log.i("SBR::Java::Main", "iab: onQueryInventoryFinished: " + inventory.toString());
                    }
                    // the inventory will not be checked in case of error
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processRetrievedIAPInventory(list, inventory);
                            if (processPending) {
                                processPendingTransactions();
                            }
                        }
                    });
                }
            };
            this.iabHelper.queryInventoryAsync(list, cbListener);
        }
    }

    /**
     * The Play helper is created once and reused, but startSetup runs on every call.
     */
    public void initializeIABHelper() {
        if (this.iabHelper == null) {
            this.iabHelper = new GPlayIABHelper(this);
        }
        if (this.iabHelper != null) {
            this.iabHelper.enableDebugLogging(true);
            this.iabHelper.startSetup();
        }
    }

    /**
     * Marks a purchase as in progress before any check. A missing pack reports "no purchasable
     * item found" without ending a purchase; otherwise a null player key gives "you must login
     * first", and a null helper with a key gives "error". Every failure path clears the
     * in-progress mark again.
     */
    public void buyPackWithId(final String sku) {
        final IAB.Pack pack = IAB.PACKS_BY_SKU.get(sku);
        final String playerKey = this.getPlayerKey();
        this.setPurchasingIAP0(true);
        if (this.iabHelper == null || pack == null || playerKey == null) {
            if (pack == null) {
                this.informPlayerUnableToPurchaseItem("", "no purchasable item found");
            } else {
                this.endPurchasingItemWithSKU(sku, false);
                String reason = playerKey == null ? "you must login first" : "error";
                this.informPlayerUnableToPurchaseItem(pack.title, reason);
            }
            this.setPurchasingIAP0(false);
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The purchase listener is created on the UI thread and receives both the
                    // store result and any failure of the server step.
                    final GZPurchaseListener listener = new GZPurchaseListener(Main.this, sku);
                    // With the Play helper, a server transaction must succeed before the purchase
                    // flow launches. Both request failure and a malformed reply go through the
                    // listener with DEVELOPER_ERROR, so they take the same failure path as a
                    // billing error.
                    if (Main.this.iabHelper instanceof GPlayIABHelper) {
                        String url = "createIAPTransaction";
                        ArrayList<GZRequestManager.GZPostBodyContent> bodyContents = new ArrayList<GZRequestManager.GZPostBodyContent>();
                        // The player key is sent twice, as "pid" and "key", with a different flag
                        // on each entry; "offer" is added only when a last bought offer is stored
                        // and non-empty.
                        bodyContents.add(new GZRequestManager.GZPostBodyContent("pid", playerKey, false));
                        bodyContents.add(new GZRequestManager.GZPostBodyContent("key", playerKey, true));
                        bodyContents.add(new GZRequestManager.GZPostBodyContent("product", sku, true));
                        String offer = renderer.readUserString("LastBoughtOffer");
                        if (offer != null && !offer.isEmpty()) {
                            bodyContents.add(new GZRequestManager.GZPostBodyContent("offer", offer, false));
                        }

                        GZRequestManager.RequestHandler handler = new GZRequestManager.RequestHandler() {
                            @Override
                            public void requestDidFail(String error, byte data[]) {
                                String prefix = "IAB: Unable to retrieve payload: ";
                                Log.e("SBR::Java::Main", prefix + error);
                                BillingResult result = BillingResult.newBuilder()
                                        .setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                                        .setDebugMessage(prefix + error)
                                        .build();
                                listener.onIABPurchaseFinished(result, null);
                            }

                            @Override
                            public void requestDidSucceed(JSONObject root) {
                                Log.d("SBR::Java::Main", "IAB: Did retrieve payload: " + root.toString());
                                try {
                                    // The reply must hold a "response" object with a string
                                    // "payload"; that payload is passed into the purchase flow.
                                    JSONObject json = root.getJSONObject("response");
                                    String payload = json.getString("payload");
                                    iabHelper.launchPurchaseFlow(Main.this, sku, 900973148, payload, listener);
                                } catch (JSONException x) {
                                    BillingResult result = BillingResult.newBuilder()
                                            .setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                                            .setDebugMessage(x.getMessage())
                                            .build();
                                    listener.onIABPurchaseFinished(result, null);
                                }
                            }
                        };

                        // Retrieve the payload for the user !!
                        GZRequestManager.postToGZServer(renderer, url, bodyContents, handler);
                    } else {
                        // Helpers other than the Play one skip the server step and launch the flow
                        // with an empty payload.
                        Main.this.iabHelper.launchPurchaseFlow(Main.this, sku, 900973148, "", listener);
                    }

                }
            });
        }
    }

    public void purchasedItemWithSKU(String sku) {
        this.endPurchasingItemWithSKU(sku, true);
    }

    public void setGDPRConsent(Boolean adConsent) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Runs on the UI thread, and any failure, such as no app able to open the URL, is silently
     * ignored.
     */
    public void openURL(final String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Throwable x) {
                    // ignore
                }
            }
        });
    }

    /**
     * Either runnable may be requested from any thread; both run on the UI thread.
     */
    public void setLoadingIndicatorVisible(boolean visible) {
        if (visible) {
            this.runOnUiThread(this.showLoadingRunnable);
        } else {
            this.runOnUiThread(this.hideLoadingRunnable);
        }
    }

    public void hideOverlay() {
        this.runOnUiThread(this.hideOverlayRunnable);
    }

    /**
     * Both Facebook notifications are queued on the GL thread so the renderer receives them on its
     * render thread.
     */
    public void notifyFacebookAuthorizationFinished() {
        this.glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.notifyFacebookAuthorizationFinished();
            }
        });
    }

    public void notifyFacebookAuthorizationPending() {
        this.glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.notifyFacebookAuthorizationPending();
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.d("SBR::Java::Main", "onDestroy");
        super.onDestroy();
        // The helpers are shut down before System.exit ends the whole process, so nothing outlives
        // this activity.
        this.facebookHelper.onDestroy();
        if (this.iabHelper != null) {
            this.iabHelper.dispose();
        }
        FMOD.close();
        System.exit(0);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tasks queued for a running game are dropped when the activity stops; they are not
        // replayed after a restart.
        pendingRunnables.clear();
    }

    @Override
    public void onNewIntent(Intent incomingIntent) {
        // The flags are set on the incoming intent before it becomes the activity's intent, so
        // later getIntent calls see them.
        incomingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.setIntent(incomingIntent);
        // Launches from a notification make the renderer do a full resume instead of a light one.
        if (incomingIntent.getBooleanExtra("fromNotification", false)) {
            this.renderer.setForceFullResume(true);
        }
    }

    /**
     * Scheduled alarms are cancelled first, then notifications already shown; errors from the
     * notification manager are ignored.
     */
    public void cancellAllNotifications() {
        this.cancelMessageNotifications();
        try {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.cancelAll();
        } catch (Throwable x) {
            // ignore
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Focus is abandoned before anything else, even after a storage-error start, because it
        // needs only the audio service.
        this.audioFocus(false);

        // A null surface means onCreate stopped at the storage check, so no other component exists
        // to pause.
        if (this.glSurfaceView == null) {
            return;
        }

        this.glSurfaceView.onPause();
        Adjust.onPause();
        if (this.facebookHelper != null) {
            this.facebookHelper.onPause();
        }
        try {
            if (this.renderer != null) {
                // Blocks the UI thread until the renderer confirms it has paused; if that wait is
                // interrupted the activity is finished.
                this.renderer.waitForPause();
            }
        } catch (InterruptedException x) {
            Log.w("SBR::Java::Main", "Wait for pause was interrupted - tearing down");
            this.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is cleared from both text inputs before the storage check, so this also happens
        // after a storage-error start.
        if (this.textField != null) {
            this.textField.clearFocus();
        }
        if (this.textPicker != null) {
            this.textPicker.clearFocus();
        }
        if (this.storageError) {
            return;
        }

        this.renderer.isFullyInitialized();
        // Update the fullscreen status
        this.setSystemUiVisibilityMode();

        this.glSurfaceView.onResume();
        // Audio resumes at once only with a focused window; otherwise the resume is deferred until
        // onWindowFocusChanged reports focus.
        if (this.windowFocused) {
            this.resumeAudio();
        } else {
            this.resumeAudioPending = true; // since no focus, we will backlog it
        }


        // Runs on each resume that gets past the storage check, so alarms and shown notifications
        // are gone whenever the game is in the foreground.
        this.cancellAllNotifications();

        Adjust.onResume();
        this.facebookHelper.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(this.windowFocused); // passes the previous focus state
        this.windowFocused = focus;
        // Regaining focus reapplies the immersive flags, and a resume deferred by onResume is
        // carried out now.
        if (this.windowFocused) {
            setSystemUiVisibilityMode();
        }
        if (this.windowFocused && this.resumeAudioPending) {
            this.resumeAudio();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Watches global layout changes and resizes the content's first child to the visible window
     * frame, so the surface shrinks while the soft keyboard covers the bottom of the screen.
     */
    public class AndroidBug5497Workaround {

        public View contentChild;


        public int usableHeight;
        public Activity activity;
        public View content;
        public FrameLayout.LayoutParams contentParams;
        public int originalGravity;

        /**
         * Reads the first child of the content frame, so the layout must already be set; the
         * layout params are kept so later passes can change their height.
         */
        private AndroidBug5497Workaround(Activity activity) {

            FrameLayout content = activity.findViewById(android.R.id.content);
            contentChild = content.getChildAt(0);
            contentChild.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            possiblyResizeChildOfContent();
                        }
                    });
            contentParams = (FrameLayout.LayoutParams) contentChild.getLayoutParams();
        }

        /**
         * usableHeight starts at 0, so the first layout pass always sets a height. Example: root
         * height 2000 and visible bottom 1200 give a difference of 800, above 500, so the height
         * becomes 1200; a visible bottom of 1950 gives 50, so the height returns to 2000.
         */
        private void possiblyResizeChildOfContent() {
            int usableHeightNow = computeUsableHeight();
            if (usableHeightNow != usableHeight) {
                int referenceHeight = contentChild.getRootView().getHeight();
                int heightDifference = referenceHeight - usableHeightNow;
                if (heightDifference > (referenceHeight / 4)) {
                    // keyboard probably just became visible
                    contentParams.height = referenceHeight - heightDifference;
                    Log.d("SBR::Java::Main", "keyboard probably just became visible: " + contentParams.height);
                } else {
                    // keyboard probably just became hidden
                    contentParams.height = referenceHeight;
                    Log.d("SBR::Java::Main", "keyboard probably just became hidden: " + contentParams.height);
                }
                contentChild.requestLayout();
                usableHeight = usableHeightNow;
            }
        }

        private int computeUsableHeight() {
            Rect r = new Rect();
            contentChild.getWindowVisibleDisplayFrame(r);
            // The bottom edge is used rather than the frame height, so an inset at the top of the
            // window does not reduce the usable height.
            return (r.bottom);
        }

        // ------------------------------------------------------------------------

        private void onKeyboardHidden() {
            ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity = originalGravity;
            content.requestLayout();
        }

        private void onKeyboardVisible() {
            ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity = Gravity.TOP;
            content.requestLayout();
            final ScrollView scrollView = (ScrollView) content.getParent();
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    View focus = activity.getWindow().getCurrentFocus();
                    scrollView.smoothScrollTo(0, focus.getTop());
                }
            });
        }
    } // AndroidBug5497Workaround


}
