/*
 * Bridges a native game engine to Android by implementing the GL surface view's renderer callbacks
 * and a view touch listener, forwarding each to native methods that take nativeHandle, and by
 * offering many public helpers that forward to the Main activity or to platform and library
 * services. The constructor gets the native handle from create0 or assign0, loads the localization
 * strings from assets into native code and starts fetching the messaging token. When the surface
 * is created, a LoadingThread loads resources off the GL thread and then queues
 * finishInitialization0 back onto it, which sets the static initialized flag under stateLock.
 * Touches arrive on the UI thread, are gathered under touchLock into a list and are drained to
 * native code at the start of each drawn frame. Pause and resume share flags under stateLock, and
 * waitForPause blocks until onPaused has finished.
 */
package com.callalio.puzzlerpg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.callalio.puzzlerpg.gl.GLSurfaceView;
import com.callalio.puzzlerpg.iab.IAB;
import com.callalio.puzzlerpg.utils.Installation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.HelpCenterConfiguration;
import zendesk.support.requestlist.RequestListActivity;
import zendesk.support.requestlist.RequestListConfiguration;

public class Renderer implements GLSurfaceView.Renderer, View.OnTouchListener {
	
	/**
	 * Handle to the native engine object, returned by create0 or assign0 and passed to every
	 * native call; dispose resets it to 0.
	 */
	public long nativeHandle;

    public long frameStartTime;
    public long lastFrameTime;
    /**
     * Frame pacing mode set by setFrameInterval: only the value 2 makes onDrawFrame sleep so that
     * frames start at least 33 ms apart, and the default of 1 draws without sleeping.
     */
    public long frameInterval = 1L;

    /**
     * Last network location read by getLocation; it may be null when the system has no fix yet.
     */
    public Location lastLocation;
	public DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Static, so it outlives one Renderer instance: when it is already true, the constructor
     * reattaches with assign0 instead of create0, and onSurfaceCreated skips the loading thread.
     * Only the finish-initialization runnable sets it to true.
     */
    public static boolean initialized = false;
    public boolean initializing = false;
    /**
     * Static together with pauseComplete; paused is true only between an onPaused that reached
     * pause0 and the next onResumed.
     */
    public static boolean paused = false;
    public static boolean pauseComplete = false;
    /**
     * Consumed by the next onResumed, which passes it to resume0 and then clears it, so a full
     * resume applies only once.
     */
    public boolean forceFullResume = false;
    public boolean overlayPending = true;
    /**
     * Counts drawn frames while overlayPending is true; starting at 3, the overlay is hidden
     * during the third frame drawn.
     */
    public int overlayFrameCountdown = 3;
    /**
     * Filled asynchronously by the listener that firebaseGetToken registers, and stays empty until
     * that task succeeds.
     */
    public String pushToken = "";
    /**
     * Zero-length arrays used only as monitors: stateLock guards the init and pause flags and
     * every drawFrame0 call, touchLock guards touchEvents and pointerCount between the UI and GL
     * threads.
     */
    public final Object[] stateLock = new Object[0];
    public final Object[] touchLock = new Object[0];
    public int pointerCount = 0;
    /**
     * Filled by onTouch through appendEvent and emptied by onDrawFrame with removeAll, so both
     * sides must hold touchLock.
     */
    public PoolList<TouchEvent> touchEvents = new PoolList<>(Renderer.TouchEvent.class, 100);
    /**
     * Supplies the language code that loadLocalization tries first, before falling back to
     * English.
     */
    public static native String getLanguage();
    public Main activity;
    
    public GZZendeskActivityConfig zendeskConfig;
    
    /**
     * One queued touch: the action is 1 for down, 2 for move and 3 for up as set by onTouch, with
     * the coordinates of up to three pointers.
     */
    public static class TouchEvent {
        public int action;
        public int pointCount;
        public float[][] points = new float[3][2];

        /**
         * Points past the third are dropped, so a four-finger gesture sends only the first three
         * pointers to native code.
         */
        public void addPoint(float x, float y) {
            if (this.pointCount < 3) {
                this.points[this.pointCount][0] = x;
                this.points[this.pointCount][1] = y;
                ++this.pointCount;
            }
        }

        /**
         * Resets only the count; older coordinates stay in points, and handleTouch0 receives
         * pointCount to tell which rows are valid.
         */
        public void reset(int action) {
            this.action = action;
            this.pointCount = 0;
        }
    }

    /**
     * The activity's glSurfaceView must exist before this runs, because this renderer registers
     * itself as that view's touch listener.
     */
    public Renderer(Main activity) {
    	
        this.activity = activity;
        this.activity.glSurfaceView.setOnTouchListener(this);
        
        zendeskConfig = new GZZendeskActivityConfig();
        
        int android_SDKInt = Build.VERSION.SDK_INT;
        
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        // Real metrics cover the full panel, including the system bars, so the sizes passed to
        // native code are physical screen pixels.
        display.getRealMetrics(displayMetrics);
        int heightNotch = 0;
        // The status bar height from the system dimension resource is passed to create0 as the
        // notch height; it stays 0 when the resource is not found.
        int resourceId = this.activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
        	heightNotch = this.activity.getResources().getDimensionPixelSize(resourceId);
        	Log.i("SBR::Java::Renderer", "Notch Bar height: "+ heightNotch);
        }
        // Diagonal size in inches from pixels divided by density on each axis: 1080 by 1920 pixels
        // at 420 dpi on both axes gives sqrt(2.571² + 4.571²), about 5.25.
        float inches = (float)Math.sqrt(Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0) + Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2.0));
        Log.i("SBR::Java::Renderer", "Screen inches : "+ inches);
        // After an earlier full initialization, the existing native engine is reattached with
        // assign0 and this instance becomes activity.renderer; otherwise create0 builds it with
        // the inches and notch height as well. Passing the min and max makes the call independent
        // of orientation: 1920 by 1080 still gives 1080 and 1920.
        if (initialized) {
        	int minimumSize = Math.min(this.displayMetrics.widthPixels, this.displayMetrics.heightPixels);
        	int maximumSize = Math.max(this.displayMetrics.widthPixels, this.displayMetrics.heightPixels);
            nativeHandle = assign0(minimumSize, maximumSize);
            this.activity.renderer = this;
        } else {
        	int minimumSize = Math.min(this.displayMetrics.widthPixels, this.displayMetrics.heightPixels);
        	int maximumSize = Math.max(this.displayMetrics.widthPixels, this.displayMetrics.heightPixels);
            nativeHandle = create0(minimumSize, maximumSize, inches, heightNotch);
        }
        View stageRoot = this.activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View rootView = stageRoot.getRootView();
        // On API 28 and higher, each time insets are applied the cutout's safe top and bottom
        // insets go to native code; the insets are returned unchanged, so the default handling
        // still runs.
        if (android_SDKInt >= Build.VERSION_CODES.P) {
        	rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                	DisplayCutout cutout = insets.getDisplayCutout();
                	if(cutout==null)
                	{
                		Log.e("SBR::Java::Renderer", "cutout==null, is not notch screen");
                	}
                	else {
                		int h = cutout.getSafeInsetTop();
                		setNotchBarHeight(h, cutout.getSafeInsetBottom(), nativeHandle);
                		Log.e("SBR::Java::Renderer", "inset: cutout.getSafeInsetTop(): "+ h);
                	}
                	return insets;
                }
            });
        }
        // Must follow the handle assignment, since loading ends in setupLocalization0 with
        // nativeHandle.
        loadLocalization();
		firebaseGetToken();
    }
    
    public native long create0(int minSize, int maxSize, float screenInches, int heightNotch);
	
	public native long assign0(int minSize, int maxSize);
	
	public native void dispose0(long nativeHandle);
	
    public native void initialize0(long nativeHandle);

    public native void loadResources0(long nativeHandle);

    public native void finishInitialization0(long nativeHandle, Object globalObject);

    public native void setGPGActivity(Object globalObject);

    public native void resume0(long nativeHandle, boolean full);

    public native void pause0(long nativeHandle);

    public native void resumeAudioSession0(long nativeHandle);

    public native void waitOnResume0(long nativeHandle);

    public native void waitOnResumeDone0(long nativeHandle);

    public native long onSurfaceChanged0(long nativeHandle, int width, int height);

    public native void postSwap0(long nativeHandle);

    public native void drawFrame0(long nativeHandle);

    public native void handleBack0(long nativeHandle);

    public native void handleMenu0(long nativeHandle);

    public native void handleTouch0(long nativeHandle, int action, int pointCount, float[][] points);

    public native void updateLocation0(long nativeHandle, Location location);

    public native void setAcceleration0(long nativeHandle, float x, float y);

    public native void setNotchBarHeight(int top, int bottom, long nativeHandle);
    
    public native void endPurchase0(long nativeHandle, String packTitle, boolean transactionSuccessful);

    public native void textPickerValueDidChange(int selectedIndex, boolean firstSelection);
    
    public native void setupLocalization0(long nativeHandle, Object[] localizationPairs);

    public native void playerAccountDidChange(long nativeHandle, String playerAlias, String playerId, boolean nonPlayerDeviceUid);
    
    public native String getLocalizedString(String materialId);
    
    public native void keyboardDidHide();

    public native void keyboardDidShow();
 
    public native void gzUpdateInvitedFriends(int invitedFriendsQuantity);

	/**
	 * Reading under stateLock makes the flag written by the GL-thread runnable visible to the
	 * calling thread.
	 */
	public boolean isFullyInitialized() {
		synchronized (stateLock) {
			return initialized;
		}
	}

	/**
	 * Blocks until onPaused sets pauseComplete and notifies; the loop tolerates spurious wakeups,
	 * and onResumed clears the flag so the next call blocks again.
	 */
	public void waitForPause() throws InterruptedException {
		synchronized (stateLock) {
			while (!pauseComplete) {
				stateLock.wait();
			}
		}
	}

	@Override
	public void onPaused() {
		synchronized (stateLock) {
			if (initialized) {
				paused = true;
				pause0(nativeHandle);
			} else {
				System.exit(0);
			}
			pauseComplete = true;
			stateLock.notify();
		}
	}

	@Override
	public void onResumed() {
		synchronized (stateLock) {
			if (paused) {
				resume0(nativeHandle, forceFullResume);
				paused = false;
				forceFullResume = false;
			}
			pauseComplete = false;
		}
	}

	/**
	 * Before initialization, account changes are dropped, not queued.
	 */
	public void onPlayerAccountChanged(String playerAlias, String playerId, boolean nonPlayerDeviceUid) {
		if (initialized) {
			playerAccountDidChange(nativeHandle, playerAlias, playerId, nonPlayerDeviceUid);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		initialize0(nativeHandle);
		if (!initialized) {
			new LoadingThread().start();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	/**
	 * After this call the handle is 0, and each later native call receives that 0.
	 */
	public void dispose() {
		dispose0(nativeHandle);
		nativeHandle = 0L;
	}

    @Override
	public void onDrawFrame(GL10 gl) {
        // Pacing example: if the previous frame was stamped 20 ms ago, the thread sleeps 13 ms;
        // the stamp is taken after the sleep, so the next gap is measured from the end of the
        // sleep.
        if (frameInterval == 2) {
            frameStartTime = System.currentTimeMillis();
            long deltaTime = frameStartTime - lastFrameTime;
            if (deltaTime < 33) {
                try {
                    Thread.sleep(33 - deltaTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            lastFrameTime = System.currentTimeMillis();
        }

        // All queued touches are sent to native code before the frame is drawn, then cleared, so
        // each event reaches native code at most once.
        synchronized (touchLock) {
            if (!touchEvents.isEmpty()) {
                int len = touchEvents.size();
                for (int i = 0; i < len; ++i) {
                    TouchEvent event = touchEvents.get(i);
                    handleTouch0(nativeHandle, event.action, event.pointCount, event.points);
                }
            }
            touchEvents.removeAll();
        }

        // Drawing holds stateLock, so pause, resume and acceleration updates can't run in the
        // middle of a native frame.
        synchronized (stateLock) {
            if (overlayPending) {
                overlayFrameCountdown--;
                if (overlayFrameCountdown == 0) {
                    activity.hideOverlay();
                    overlayPending = false;
                }
            }
            drawFrame0(nativeHandle);
        }
	}

    @Override
	public void onPostSwap(GL10 gl) {
        postSwap0(nativeHandle);
	}

	/**
	 * Before initialization has finished, Back closes the activity; afterwards native code decides
	 * what Back does.
	 */
	public void onBack() {
		if (!isFullyInitialized()) {
			activity.finish();
		} else {
			handleBack0(nativeHandle);
		}
	}

	public void onMenu() {
		if (isFullyInitialized()) {
			handleMenu0(nativeHandle);
		}
	}

	/**
	 * Takes stateLock so the update is serialized with drawFrame0 on the GL thread.
	 */
	public void setAcceleration(float x, float y) {
		synchronized (stateLock) {
			setAcceleration0(nativeHandle, x, y);
		}
	}

    @Override
	public boolean onTouch(View view, MotionEvent event) {

        synchronized (touchLock) {
            pointerCount = event.getPointerCount();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A first or additional finger going down is recorded as action 1 with the
                    // positions of all pointers now down.
                    TouchEvent touch =  appendEvent(1);
                    for (int i = 0; i < pointerCount; i++) {
                        touch.addPoint(event.getX(i), event.getY(i));
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    TouchEvent touch =  appendEvent(2);
                    for (int i = 0; i < pointerCount; i++) {
                        touch.addPoint(event.getX(i), event.getY(i));
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                // Releasing the last pointer or cancelling discards every event not yet drawn and
                // queues a single action 3 with no points; a press and release within one frame
                // therefore reach native code as the release alone.
                case MotionEvent.ACTION_CANCEL: {
                    touchEvents.removeAll();
                    appendEvent(3);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // While ACTION_POINTER_UP is delivered, the lifting pointer is still counted,
                    // so this action 3 carries the positions of all pointers, the lifting one
                    // included.
                    TouchEvent touch =  appendEvent(3);
                    for (int i = 0; i < pointerCount; i++) {
                        touch.addPoint(event.getX(i), event.getY(i));
                    }
                    break;
                }

                default:
                    break;
            }
        }
		return true;
	}

    /**
     * Coalesces consecutive events with the same action: three moves before the next frame leave
     * one entry holding the latest points, because the reused entry is reset and the caller
     * refills it.
     */
    private TouchEvent appendEvent(int action) {
        if (touchEvents.size() > 0) {
            TouchEvent lastAppended = touchEvents.get(touchEvents.size() - 1);
            if (lastAppended.action == action) {
                lastAppended.reset(action);
                return lastAppended;
            }
        }
        TouchEvent event = touchEvents.addNew();
        event.reset(action);
        return event;
    }

    public void requestExit() {
        activity.finish();
    }

    public void resumeAudioSession() {
        if (initialized) {
            resumeAudioSession0(nativeHandle);
        }
    }

    /**
     * The wait runs on its own thread, and only the completion call and the inventory refresh are
     * queued onto the GL thread.
     */
    public void startWaitOnResumeThread() {
        new WaitOnResumeThread().start();
    }

    public class WaitOnResumeThread extends Thread {
        public WaitOnResumeThread() {
            super("WaitOnResume");
        }

        @Override
        public void run() {
            // Blocks this background thread, not the GL thread, until native code returns.
            waitOnResume0(nativeHandle);
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    waitOnResumeDone0(nativeHandle);
                    activity.retrieveIAPInventory(false);
                }
            });
        }
    }
	
	/**
	 * Ends in a slash so callers can append a file name directly.
	 */
	public String getCachePath() {
		File cacheDir = activity.getExternalCacheDir();
		String path = cacheDir.getAbsolutePath();
		if (!path.endsWith("/")) {
			path += "/";
		}
		return path;
	}
	
	/**
	 * Creates the app's external files directory if needed, and also ends the path in a slash.
	 */
	public String getDataPath() {
		File filesDir = activity.getExternalFilesDir(null);
		filesDir.mkdirs();
		String path = filesDir.getAbsolutePath();
		if (!path.endsWith("/")) {
			path += "/";
		}
		return path;
	}
	
	public boolean isOnline() {
		return activity.isOnline();
	}
	
	public void hideTextDialog()
	{
		GZEditTextUtils.getIntance(activity).hideTextDialog();
	}
	
	/**
	 * Opens the publisher's store listing when an app handles the market scheme, otherwise the web
	 * page.
	 */
	public void moreGames() {
		openApplicationWithURL("market://search?q=pub:Callalio Inc", "http://play.google.com/store/apps/developer?id=Callalio+Inc");
	}
	
	public String getPlayerAlias() {
		return activity.getPlayerAlias();
	}
	
	public String getPlayerId() {
		return activity.getPlayerId();
	}

	public String getUID() {
		return Installation.id(activity);
	}
	
	public void notifyFacebookAuthorizationPending() {
		notifyFacebookAuthorizationPending0(nativeHandle);
	}

	public native void notifyFacebookAuthorizationPending0(long nativeHandle);
	
	public void notifyFacebookAuthorizationFinished() {
		notifyFacebookAuthorizationFinished0(nativeHandle);
	}
	
	public native void notifyFacebookAuthorizationFinished0(long nativeHandle);

	/**
	 * Writes the bitmap as a JPEG at quality 97 into the cache directory; write errors are logged
	 * and the stream is closed in every case.
	 */
	public void saveBitmapAsJpeg(Bitmap bitmap, final String fileName) {
		File cacheDir = new File(getCachePath());
		File file = new File(cacheDir, fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 97, out);
		} catch (IOException e) {
			Log.e("SBR::Java::Renderer", "Cannot save bitmap data to file " + file.toString(), e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * A path ending in a slash is treated as a directory and created whole; otherwise it names a
	 * file and only its parent directories are made: "a/b/c.txt" creates a/b.
	 */
	public void makePath(String path) {
		File file = new File(path);
		if (!path.endsWith("/")) {
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			} else {
				Log.d("SBR::Java::Renderer", "Cannot get parent dir from path: "+ path);
			}
		} else {
			file.mkdirs();
		}
	}

	public void scheduleMessageNotification(int notificationId, String title, String body, String dateTimeString) {
		MessageAlarmReceiver.scheduleMessageNotification(activity, notificationId, title, body, dateTimeString);
	}

	public void setFrameInterval(int value) {
		frameInterval = value;
	}

	public void setForceFullResume(boolean value) {
		forceFullResume = value;
	}

    public void twitterUpdateStatus(String statusText, String statusLink) {
    }

    /**
     * The Facebook methods from here on pass straight through to the activity's facebookHelper, on
     * the calling thread.
     */
    public boolean facebookIsSessionValid(boolean tryReauthorize) {
        return activity.facebookHelper.isSessionValid(tryReauthorize);
    }

    public void facebookQueryMe() {
        activity.facebookHelper.queryMe();
    }

    public void facebookPostFeed(String link, String picture, String message) {
        activity.facebookHelper.postFeed(link, picture, message);
    }

    public void facebookSendAchievement(String achievementName) {
        activity.facebookHelper.sendAchievement(achievementName);
    }

    public void facebookSendScore(int score) {
        activity.facebookHelper.sendScore(score);
    }

    public void facebookInviteFriends(String[] friendIds) {
        activity.facebookHelper.inviteFriends(friendIds);
    }

    public void facebookSendRequestTo(String friendId, String data) {
        activity.facebookHelper.sendRequestTo(friendId, data);
    }

    public void facebookSendItemRequestToMany(String item, String reciverIds, int itemQuantity, String[] recipientsTo) {
        activity.facebookHelper.sendItemRequestToMany(item, reciverIds, itemQuantity, recipientsTo);
    }


    public void facebookGetInvitableFriends() {
        activity.facebookHelper.getInvitableFriends();
    }

    public void facebookDeleteRequest(String requestId) {
        activity.facebookHelper.deleteRequest(requestId);
    }

    public String facebookGetAccessToken() {
        return activity.facebookHelper.getAccessTokenString();
    }

    public void facebookLogout() {
        activity.facebookHelper.logout();
    }

    public void facebookLogin(boolean allowLoginUI) {
        activity.facebookHelper.login(allowLoginUI);
    }

    public String facebookPushPhoto(String photoPath, String photoDescription) {
        return activity.facebookHelper.pushPhoto(photoPath, photoDescription);
    }
    
    public String facebookPushPhoto(String photoPath, byte src[], int w, int h) {
        return activity.facebookHelper.pushPhoto(photoPath, src, w, h);
    }

    /**
     * Logs an event whose bundle holds one entry, key mapped to value.
     */
    public void fbLogCustomEvent(String eventName, String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        activity.facebookHelper.eventsLogger.logEvent(eventName, params);
    }

    /**
     * The numeric value is stored as a string under the name valueName, beside a fixed "category"
     * entry.
     */
    public void fbLogCustomEvent(String eventName, String category, String valueName, int value) {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString(valueName, Integer.toString(value));
        activity.facebookHelper.eventsLogger.logEvent(eventName, params);
    }

	/**
	 * Returns the versionName from the package manager, or an empty string when it is missing or
	 * the package can't be found.
	 */
	public String getVersion() {
		try {
			String result = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionName;
			return (result != null) ? result : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public void setGDPRConsent() {
        activity.setGDPRConsent(true);
	}
	
	/**
	 * Moved onto the UI thread before the activity sets up the profile.
	 */
	public void setupOnlineProfile(final String playerAlias, final String playerId, final String gpgIdentifier, final boolean nonPlayerDeviceUid) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.setupOnlineProfile(playerAlias, playerId, gpgIdentifier, nonPlayerDeviceUid);
            }
        });
	}
	
	/**
	 * Uses the locale's separators: 1234.5 with "de_DE" becomes "1.234,5"; without a usable locale
	 * it falls back to Float.toString.
	 */
	private String formatFloat(float number, String locale) {
		Locale loc = localeWithOSIdentifier(locale);
		if (loc != null) {
			DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(loc);
			return format.format(number);
		}
		return Float.toString(number);
    }

    /**
     * Adds locale grouping: 1234567 with "en_US" becomes "1,234,567"; a null identifier gives the
     * plain digits.
     */
    private String formatInteger(int number, String locale) {
        Locale loc = localeWithOSIdentifier(locale);
        if (loc != null) {
            NumberFormat nf = NumberFormat.getInstance(loc);
            return nf.format(number);
        }
        return Integer.toString(number);
    }

    /**
     * Every entry under Localization is taken to contain a dot, and the part before the last dot
     * is kept, so "fr.lproj" yields "fr"; on a listing error the result is empty.
     */
    private String[] getSupportedLanguages() {
		final List<String> languages = new ArrayList<String>();
		try {
			final AssetManager assMngr = activity.getAssets();
			for (String nextDir : assMngr.list("Localization")) {
				languages.add(nextDir.substring(0, nextDir.lastIndexOf(".")));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return languages.toArray(new String[0]);
	}
	/**
	 * English is tried when no folder matches the language native code reports.
	 */
	private void loadLocalization() {
		String systemLanguage = getLanguage();
		if (!loadLocalizationForLang(systemLanguage)) {
			loadLocalizationForLang("en");
		}
	}
	/**
	 * Matches folders named "<language>.lproj" without regard to case, reads their
	 * Localizable.strings as UTF-16, and hands every parsed pair to native code at once. Returns
	 * true after the first matching folder even when it has no valid lines, and false when nothing
	 * matches or listing fails.
	 */
	private boolean loadLocalizationForLang(String language) {
		// Accepts lines like "Yes" = "Oui"; where each quoted part may contain backslash escapes
		// such as \" that don't end the string; group 1 is the key and group 2 the value.
		final Pattern pattern = Pattern.compile("\\s*\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"\\s*=\\s*\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"\\s*;\\s*");
		final AssetManager assMngr = activity.getAssets();
		try {
			for (String nextDir : assMngr.list("Localization")) {
				if (nextDir.endsWith(".lproj") && language.equalsIgnoreCase(nextDir.substring(0, nextDir.indexOf(".lproj")))) {
					String path = "Localization/" + nextDir + "/Localizable.strings";
					InputStream in = assMngr.open(path);
					try {
						ArrayList<String[]> keyValuePairs = new ArrayList<String[]>();
						final BufferedReader bufferReader = new BufferedReader(new InputStreamReader(in,
								"utf-16"), 32 * 1024);
						String line;
						while ((line = bufferReader.readLine()) != null) {
							line = line.trim();
							// Any "//" on a line starts a comment, even inside quotes; such a line
							// no longer fits the pattern and is logged as unparsable.
							int commentIndex = line.indexOf("//");
							if (-1 != commentIndex) {
								line = line.substring(0, commentIndex).trim();
							}
							if (line.length() > 0) {
								Matcher matcher = pattern.matcher(line);
								if (matcher.matches()) {
									String k = matcher.group(1);
									String v = matcher.group(2);
									k = unescape(k);
									v = unescape(v);
									keyValuePairs.add(new String[] { k, v });
								} else {
									Log.e("SBR::Java::Renderer", "Unparsable Localizable.strings in " + nextDir
											+ "\n  unparsable line: " + line);
								}
							}
						}
						// Sent as an Object array whose elements are two-element String arrays of
						// key and value.
						setupLocalization0(nativeHandle, keyValuePairs.toArray());
						return true;
					} finally {
						in.close();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	private String unescape(final String string) {
		if (-1 == string.indexOf("\\")) {
			return string;
		}
		StringBuilder builder = new StringBuilder();
		final int len = string.length();
		for (int i = 0; i < len; ++i) {
			char ch = string.charAt(i);
			if ('\\' == ch) {
				ch = string.charAt(++i);
				switch (ch) {
				case 'n':
					builder.append('\n');
					break;
				case 'r':
					builder.append('\r');
					break;
				case 'b':
					builder.append('\b');
					break;
				case 'f':
					builder.append('\f');
					break;
				case 't':
					builder.append('\t');
					break;
				case '\\':
					builder.append('\\');
					break;
				case '"':
					builder.append('"');
					break;
				case '\'':
					builder.append('\'');
					break;
				default:
					// unknown escapes are kept as written
					builder.append('\\');
					builder.append(ch);
					break;
				} // switch
			} else {
				builder.append(ch);
			}
		}
		return builder.toString();
	}

	/**
	 * Splits on underscores: "en_US" gives language en and country US, "en" gives language en, and
	 * three or more parts pass the whole string as the language; null gives null, which makes the
	 * formatters fall back to plain text.
	 */
	private Locale localeWithOSIdentifier(String localeIdentifier) {
		if (localeIdentifier == null) {
			return null;
		}
		String[] identPaths = localeIdentifier.split("_");
		int ln = identPaths.length;
		Locale locale;
		if (ln == 2) {
			locale = new Locale(identPaths[0], identPaths[1]);
		} else if (ln == 1) {
			locale = new Locale(identPaths[0]);
		} else {
			locale = new Locale(localeIdentifier);
		}
		return locale;
	}

	/**
	 * Loading happens on the UI thread, and only when the activity has a rewarded ad object.
	 */
	public void loadMaxAdUnit(String adUnitId)
	{
		if(activity.rewardedVideoAd != null)
		{
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.rewardedVideoAd.LoadAd();
				}
			});
		}
	}
	
	public boolean isMaxRewardedAdReady()
	{
		return activity.isMaxRewardedAdReady();
	}
	
	/**
	 * The ad index is stored in activity.counter on the UI thread just before the ad is shown.
	 */
	public void playRewardedAd(int adIndex) {
		if(activity.rewardedVideoAd != null)
		{
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.counter = adIndex;
					activity.rewardedVideoAd.ShowAd();
				}
			});
		}
	}
	
	public void audioFocus(boolean audioFocus) {
		activity.audioFocus(audioFocus);
	}
	
	/**
	 * rect holds x, y, width and height in pixels, used as the picker's margins and size. A single
	 * Spinner with id textPicker is created once and added to the root; later calls show it again
	 * and reset firstSelection. An index at or past the end selects item 0, and performClick opens
	 * the dropdown at once.
	 */
	public void showPickerDialog(final String[] elements, final int index, final String leftButton, final int[] rect) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Spinner textPicker = activity.findViewById(R.id.textPicker);
				if (textPicker == null) {
					textPicker = new Spinner(activity);
					textPicker.setId(R.id.textPicker);
					textPicker.setBackgroundColor(Color.TRANSPARENT);
					textPicker.setOnItemSelectedListener(new PickerDialogOnItemSelectedListener());
					
					ViewGroup root = activity.findViewById(R.id.root);
					root.addView(textPicker);
				} else {
					final PickerDialogOnItemSelectedListener listener = (PickerDialogOnItemSelectedListener) textPicker.getOnItemSelectedListener();
					listener.firstSelection = true;
					textPicker.setFocusable(true);
					textPicker.setFocusableInTouchMode(true);
					textPicker.setVisibility(View.VISIBLE);
				}
				
				textPicker.setLayoutParams(new FrameLayout.LayoutParams(rect[2], rect[3], Gravity.NO_GRAVITY));
				
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, elements);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				textPicker.setAdapter(adapter);
				textPicker.setSelection((index >= elements.length) ? 0 : index);
				
				// The sizing params are copied and given margins, because only the margins place
				// the picker at x and y inside the root.
				final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(textPicker.getLayoutParams());
				params.leftMargin = rect[0];
				params.topMargin = rect[1];
				params.width      = rect[2];
				params.height     = rect[3];
				textPicker.setLayoutParams(params);
				
				textPicker.performClick();
			}
		});
	}
	
	/**
	 * Tells native code, by pack title, whether the purchase completed.
	 */
	public void onEndPurchasing(IAB.Pack pack, boolean transactionSuccessful) {
		endPurchase0(nativeHandle, pack.title, transactionSuccessful);
	}
	
	/**
	 * Returns false only when no app handles url and no alternative is given; otherwise one of the
	 * two is opened.
	 */
	public boolean openApplicationWithURL(String url, String alternativeUrl) {
		if (hasApplicationWhichSupport(url)) {
			openURL(url);
		} else if (alternativeUrl != null) {
			openURL(alternativeUrl);
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * True when at least one activity resolves a VIEW intent for the URL with the default
	 * category.
	 */
	public boolean hasApplicationWhichSupport(String url) {
		Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		
		return !(activity.getPackageManager().queryIntentActivities(openLinkIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty());
	}
	
	public void showAdmobTestSuite() {
	}
	
	/**
	 * Only stores the index in activity.counter; placementName isn't read here.
	 */
	public void playRewardedVideo(String placementName, int index) {
		activity.counter = index;
	}
	
	/**
	 * The runnable runs later on the GL thread, where native calls for the engine are made.
	 */
	public void queueEvent(Runnable r) {
		activity.glSurfaceView.queueEvent(r);
	}
	
	/**
	 * A valid index starts the purchase by SKU; an index past the pack table reports the failure
	 * on the UI thread and clears the purchasing state.
	 */
	public void buyPack(int packIndex) {
		if (packIndex < IAB.PACKS.length) {
			IAB.Pack pack = IAB.PACKS[packIndex];
			activity.buyPackWithId(pack.sku);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
	                activity.informPlayerUnableToPurchaseItem("", "No such item");
	                activity.setPurchasingIAP0(false);
				}
			});
		}
	}
	
	public void openURL(String address) {
		activity.openURL(address);
	}
	
    public void processPendingTransactions() {
        activity.processPendingTransactions();
    }
    
    /**
     * Opens the link in whatever app handles it; every failure, including no handler, is
     * swallowed.
     */
    public void openMsgLink(String url) {
		try {
			Uri uri = Uri.parse(url);
            if (uri != null)
            {
            	Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
            	activity.startActivity(newIntent);
            }
		} catch (Throwable e) {
		}
	}
    
    public String getApkPath() {
    	return activity.getApplicationInfo().sourceDir;
    }


	public AssetManager getAssetManager() {
		return activity.getAssets();
	}
	
	public String getPreferredLanguage() {
		if (Locale.getDefault() != null) {
			return Locale.getDefault().getLanguage();
		}
		return "";
	}
	
	/**
	 * Accepts "lang" or "lang-COUNTRY" and returns the name in that language with its first letter
	 * capitalized: "pt-br" gives "Português (Brasil)" and "fr" gives "Français"; null gives an
	 * empty string.
	 */
	public String getLanguageName(String str) {
		String languageName = "";
		if (str != null) {
			String[] splitter = str.split("-");
			int len = splitter.length;
			String languageCode = str;
			String countryCode = "";
			if (len == 2) {
				languageCode = splitter[0].toLowerCase();
				countryCode = splitter[1].toUpperCase();
			}
			Locale aLocale = new Locale(languageCode, countryCode);
			StringBuilder sb = new StringBuilder(aLocale.getDisplayName(aLocale));
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
			languageName = sb.toString();
		}
		return languageName;
	}
	
	public String getCountryCode() {
		if (Locale.getDefault() != null) {
			return Locale.getDefault().getCountry();
			
		}
		return "";
	}

	/**
	 * Returns the cached network fix, which may be null. When there is none, updates are requested
	 * on the main looper, at most every 1000 ms or 1 m, and the first fix is sent to
	 * updateLocation0 before the listener unregisters itself.
	 */
	public Location getLocation() {
		final LocationManager locm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		lastLocation = locm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (lastLocation == null) {
			locm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					updateLocation0(nativeHandle, location);
					locm.removeUpdates(this);
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			}, activity.getMainLooper());
		}
		return lastLocation;
	}
	
	public void setLoadingIndicatorVisible(boolean visible) {
		activity.setLoadingIndicatorVisible(visible);
	}
	
	public void cancellAllNotifications() {
		activity.cancellAllNotifications();
	}
	
	public String getDeviceModel() {
		String model = Build.MODEL;
		if (model != null) {
			return model;
		}
		return "";
	}
	
	/**
	 * Returns an empty string when there is no WiFi manager or it reports no address.
	 */
	public String getMacAddress() {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String deviceMAC = "";
        if(wifiManager != null)
        {
        	String mac = wifiManager.getConnectionInfo().getMacAddress();
        	if (mac != null)	deviceMAC = mac;
        }
        return deviceMAC;
	}
	
	public String getAndroidID() {
		return android.provider.Settings.Secure.getString(activity.getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
	}
	
	public int getAndroid_SDKInt() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Empty until the activity has an advertising id.
	 */
	public String getAdvertisingID() {
		String id = "";
		if(activity != null)
		{
			if(activity.advertisingId != null)
			{
				id = activity.advertisingId;
			}
		}
		return id;
	}

	/**
	 * Replaces the locale in the application resources' configuration, using the lowercased
	 * language, so later resource lookups use it; null is ignored.
	 */
	public void setLanguage(String language) {
		if (language == null) return;
		Resources res = activity.getApplicationContext().getResources();
		// Change locale settings in the app.
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(language.toLowerCase());
		res.updateConfiguration(conf, dm);
	}
	
	/**
	 * Built on the UI thread and not cancelable, so it closes only through its OK button, which
	 * does nothing else.
	 */
	public void showAlertMessage(final String title, final String message)
	{
		activity.runOnUiThread(new Runnable(){
	           public void run() {
			        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			        builder.setCancelable(false)
			        		.setTitle(title)
			        		.setMessage(message)
			        		.setPositiveButton(R.string.letter_ok, new DialogInterface.OnClickListener() {
	
			                    public void onClick(DialogInterface dialog, int which) {
	
			                    }
			                })
			        		.create()
			        		.show();
	           }
	        });
	}
	
	public void showTextViewDialog(String tmpText, String promptText, String confirmationText, int[] rect, int visibleLines, int flags) {
		GZEditTextUtils.getIntance(activity).showTextViewDialog(tmpText, promptText, confirmationText, rect, visibleLines, flags);
	}
	
	/**
	 * The picker is hidden and made unfocusable, not removed, so showPickerDialog can reuse it.
	 */
	public void hidePickerDialog() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Spinner textPicker = activity.findViewById(R.id.textPicker);
				if (textPicker != null) {
					textPicker.clearFocus();
					textPicker.setFocusable(false);
					textPicker.setFocusableInTouchMode(false);
					textPicker.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * File.length gives 0 for a missing file.
	 */
	public long fileSize(String fileName) {
		File file = new File(fileName);
		return file.length();
	}
	
	public boolean fileExists(String fileName) {
	    File file = new File(fileName);
	    return file.exists();
	}
	
	/**
	 * Deletes depth first; a missing path counts as success, and the first failure returns false
	 * and leaves the rest in place.
	 */
	public boolean deleteFile(String fileName) {
		File file = new File(fileName);
		if(file.exists()) {
			if (file.isDirectory()) {
				for (File kid : file.listFiles()) {
					if (!deleteFile(kid.getAbsolutePath())) {
						return false;
					}
				}
				return file.delete();
			} else {
				return file.delete();
			}
		}
		return true;
	}
	
	/**
	 * The event goes to both analytics paths; in the Facebook call the category becomes the bundle
	 * key and the name its value.
	 */
	public void analyticsCustomMetricWithName(String eventName, String category, String name) {
		analyticsLogCustomEvent(eventName, category, name);
		fbLogCustomEvent(eventName, category, name);
	}
	
	/**
	 * The GameAnalytics design event id joins the event and name with a colon, so "Shop" with
	 * "Open" becomes "Shop:Open", with the fields attached.
	 */
	public void analyticsLogCustomEvent(String eventName, String name, String value) {
		Bundle params = new Bundle();
		params.putString("Name", name);
		params.putString("Value", value);
		activity.analytics.logEvent(eventName, params);

		String eventId = eventName + ":" + name;
		HashMap<String, Object> fields = new HashMap<>();
		fields.put("Name", name);
		fields.put("Value", value);
		GameAnalytics.addDesignEvent(eventId, fields);
	}
	
	/**
	 * The design event id is "event:category:name" and carries the integer value.
	 */
	public void analyticsLogCustomEvent(String eventName, String category, String name, int value) {
		Bundle params = new Bundle();
		params.putString("Category", category);
		params.putString("Name", name);
		params.putInt("Value", value);
		activity.analytics.logEvent(eventName, params);

		GameAnalytics.addDesignEvent(eventName + ":" + category + ":" + name,value);

	}
	
	public void analyticsLogPurchase(String category, String name, String action, float value) {
		Bundle params = new Bundle();
		params.putString("Category", category);
		params.putString("Name", name);
		params.putFloat("Value", value);
		activity.analytics.logEvent("Purchase", params);

		// value is in dollars and is sent as whole cents, rounded: 1.5 becomes 150 and 4.99 (a float
		// just under 4.99) becomes 499.
		GameAnalytics.addBusinessEvent("USD", Math.round(value * 100), category , name , "na");

	}
	
	/**
	 * Missing keys read as an empty string.
	 */
	public String readUserString(String name) {
		return activity.preferences.getString(name, "");
	}
	
	/**
	 * The comparison ignores case, so a value that differs only in case isn't stored and false is
	 * returned; commit writes synchronously.
	 */
	public boolean saveUserString(String name, String value) {
		if (!readUserString(name).equalsIgnoreCase(value)) {
			activity.preferences.edit().putString(name, value).commit();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Missing keys read as -1, so saving -1 under a new key returns false and writes nothing.
	 */
	public int readUserValue(String name) {
		return activity.preferences.getInt(name, -1);
	}

	public boolean saveUserValue(String name, int value) {
		if (readUserValue(name) != value) {
			activity.preferences.edit().putInt(name, value).commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true once for each new id: 5 then 5 gives true then false, and a different id later
	 * gives true again.
	 */
	public boolean checkMsgId(int value) {
		int lastMsgId = activity.preferences.getInt("last_msgid", -1);
		if (lastMsgId != value) {
			activity.preferences.edit().putInt("last_msgid", value).commit();
			return true;
		}
		return false;
	}
	
	/**
	 * The token arrives asynchronously; on success the listener stores it in pushToken, and a
	 * failed task is only logged.
	 */
	private String firebaseGetToken() {

		 FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					Log.w("SBR::Java::Renderer", "Fetching FCM registration token failed", task.getException());
					return;
				}

				pushToken = task.getResult();
				Log.d("FMS: get token",pushToken);
			}

		});
		Log.d("FMS: returned token",pushToken);
		return pushToken;
    }
	
	/**
	 * All three patch keys are written in one commit.
	 */
	public void savePatchInfo(String fname, int maxVersion, int hash) {
		activity.preferences.edit().putString("patchfile_fname", fname).putInt("patchfile_max_version", maxVersion).putInt("patchfile_hash", hash).commit();
	}


	public void setGameIsRunning(boolean running)
	{
		activity.setGameIsRunning(running);
	}

	public boolean shouldTryRestore()
	{
		return activity.showNewInstallDialog;
	}

    /**
     * Runs on the UI thread, copies plain text under the given label and shows a short toast
     * naming that label.
     */
    public void copyIntoPasteboard(final String label, final String text) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(label, text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, String.format(activity.getString(R.string.copied_into_pasteboard), label), Toast.LENGTH_SHORT).show();
            }
        });
    }

	/**
	 * Resource loading runs here, off the GL thread, and the final native step is then queued back
	 * onto the GL thread.
	 */
	public class LoadingThread extends Thread {

		public LoadingThread() {
			super("LoadingThread");
		}

		@Override
		public void run() {
			loadResources0(nativeHandle);
			queueFinishInitializationEvent();
		}
	}

	/**
	 * Builds a single synthetic stack frame from native data: the tag serves as class and file
	 * name, the message as method name, plus the given line; toString returns only the tag.
	 */
	public class CustomException extends Exception {

		public String className;

		public CustomException(final String className, final String message, final int line) {
			super(message);
			this.className = className;
			setStackTrace(new StackTraceElement[] { new StackTraceElement(className, message, className, line) });
		}

		@Override
		public String toString() {
			return className;
		}

	}

	/**
	 * Only msg is recorded in the crash log.
	 */
	public void crashlyticsLog(int priority, String tag, String msg) {
		FirebaseCrashlytics.getInstance().log(msg);
	}

	public void crashlyticsException(String tag, int line, String msg) {
		FirebaseCrashlytics.getInstance().recordException(new CustomException(tag, msg, line));
	}

	/**
	 * Besides the crash key, a "UIAction" key is also logged as an analytics event with the name
	 * "Screen".
	 */
	public void crashlyticsLogKey(final String key, final String value)
	{
		FirebaseCrashlytics.getInstance().setCustomKey(key,value);
		 if (key.equals("UIAction") )
		{
			analyticsLogCustomEvent(key, "Screen", value);
		}
	}

	public void crashlyticsLogKey(final String key, final int value)
	{
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public void crashlyticsSetUserEmail(final String email)
	{
		activity.crashlyticsSetUserEmail(email);
	}

	public void crashlyticsSetUserAlias(final String userName)
	{
		activity.crashlyticsSetUserName(userName);
	}

	public void crashlyticsSetUserIdentifier(final String email)
	{
		activity.crashlyticsSetUserIdentifier(email);
	}

	private void setReviewRequestStateDontAsk() {
		activity.preferences.edit().putBoolean("review_dont_ask", true).commit();
	}
    
    /**
     * Yes opens the store page and stops further requests, Maybe later reschedules, and No stops
     * further requests.
     */
    public DialogInterface.OnClickListener reviewClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				openGameRateLink();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				setReviewRequestStateAskLater();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				setReviewRequestStateDontAsk();
				break;

			default:
				break;
			}
			
		}
	};
	
    /**
     * Dismissing the dialog without a button counts as Maybe later.
     */
    public DialogInterface.OnCancelListener reviewCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			setReviewRequestStateAskLater();
		}
	};
	
    /**
     * The do-not-ask flag is stored before the store page is opened.
     */
    public void openGameRateLink() {
		setReviewRequestStateDontAsk();
		openApplicationWithURL("market://details?id=com.callalio.puzzlerpg", "http://play.google.com/store/apps/details?id=com.callalio.puzzlerpg");
	}
    
    
    /**
     * Each postponement raises review_runs_count and pushes the next time out linearly: with a
     * delay of 24 hours, the third postponement waits 72 hours. The float config value is cast to
     * long, so fractional hours are dropped.
     */
    private void setReviewRequestStateAskLater() {
    	int runsCount = activity.preferences.getInt("review_runs_count", 0);
    	runsCount += 1;
    	activity.preferences.edit().putInt("review_runs_count", runsCount).commit();
    	long nextTime = System.currentTimeMillis() + (long)activity.config.getFloat("ReviewRequest_AskAgainDelay") * 3600 * 1000 * runsCount;
    	activity.preferences.edit().putLong("review_next_time", nextTime).commit();
	}
    
	/**
	 * Runs on the UI thread; config chooses between the in-app review flow, optionally with the
	 * fake manager, and a three-button dialog wired to the listeners above.
	 */
	public void askForReview() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.config.getBoolean("ReviewRequest_Android_UseNewReview")) {

					ReviewManager manager;
					Context context = activity.getApplicationContext();

					if (activity.config.getBoolean("ReviewRequest_Android_UseFakeReview")) {
						manager = new FakeReviewManager(context);
					} else {
						manager = ReviewManagerFactory.create(context);
					}

					final ReviewManager reviewManager = manager;
					com.google.android.play.core.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();
					// Only the outcome and duration are logged; a failed request or an exception
					// leaves no stored state.
					request.addOnCompleteListener(task -> {
						try {
							if (task.isSuccessful()) {
								long starttime = System.currentTimeMillis();
								Log.d("SBR::Java::Renderer", "Show Review Flow");
								// We can get the ReviewInfo object
								ReviewInfo reviewInfo = task.getResult();

								com.google.android.play.core.tasks.Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
								flow.addOnCompleteListener(task2 -> {
									long duration = System.currentTimeMillis() - starttime;
									Log.d("SBR::Java::Renderer", "Review Flow Ended: " + duration);
								});
							} else {
								// There was some problem, continue regardless of the result.
								Log.d("SBR::Java::Renderer", "Review error");
							}
						}catch (Exception e)
						{
							Log.d("SBR::Java::Renderer", "Review exception");
						}

					});
				}
				else {

					// All texts go through getLocalizedString, so they come from native
					// localization.
					AlertDialog dialog = new AlertDialog.Builder(activity)
							.setTitle(getLocalizedString("Please rate Stone Breaker"))
							.setNegativeButton(getLocalizedString("No"), reviewClickListener)
							.setNeutralButton(getLocalizedString("Maybe later"), reviewClickListener)
							.setPositiveButton(getLocalizedString("Yes"), reviewClickListener).create();
					dialog.setOnCancelListener(reviewCancelListener);
					dialog.show();
				}
			}
		});
	}
	
	/**
	 * In order: the debug flag forces true, a stored do-not-ask gives false, more than five
	 * postponements give false, no stored time gives true, and otherwise true once the stored time
	 * has passed.
	 */
	public boolean shouldAskForReview() {
		if (activity.config.getBoolean("ReviewRequest_Android_Debug")) {
			return true;
		}
		// first check review request state
		boolean dontask = activity.preferences.getBoolean("review_dont_ask", false);
		if (dontask) {
			return false;
		}
		
		// check review asked count
		int runs = activity.preferences.getInt("review_runs_count", 0);
		if (runs > 5) {
			return false;
		}
		
		// check next request time
		long nextTime = activity.preferences.getLong("review_next_time", -1);
		if (nextTime <= 0) {
			// first time
			return true;
		}
		return (System.currentTimeMillis()> nextTime);
	}
	
	/**
	 * The launch counter advances only when shouldAskForReview is true, and the read value is
	 * tested before the increment, so the first true result comes on the 14th eligible call.
	 */
	public boolean shouldAskForReviewAtLaunch() {
		boolean shouldAsk = shouldAskForReview();
		
		if (!shouldAsk) {
			return shouldAsk;
		}
		
		// check preset trigger run times, counted apart from review_runs_count (the "later" choices)
		int runs = activity.preferences.getInt("review_launch_count", 0);
		activity.preferences.edit().putInt("review_launch_count", runs + 1).commit();
		
		if (runs > 12) {
			shouldAsk = true;
		} else {
		    shouldAsk = false;
		}

		return shouldAsk;
	}
	
	/**
	 * The revenue is reported in USD on the given event token.
	 */
	public void adjustTrackRevenue(String payEvent, double revenue)
	{
		AdjustEvent adjustEvent = new AdjustEvent(payEvent);
        adjustEvent.setRevenue(revenue, "USD");
        Adjust.trackEvent(adjustEvent);
	}
	
	public void adjustTrackEvent(String payEvent)
	{
		AdjustEvent adjustEvent = new AdjustEvent(payEvent);
        Adjust.trackEvent(adjustEvent);
	}
  
	/**
	 * Cuts everything from the last dot, such as a trailing ".123Z", parses the rest as
	 * year-month-day, 'T', hours, minutes and seconds, and counts whole days until now in UTC. At
	 * 45 days, the 7- and 30-day milestones are logged if they haven't been yet, and 60 isn't.
	 */
	public void analyticsSetCreationDate(String createdTime)
	{
		if(createdTime != null && createdTime.length() > 0)
		{
			int end = createdTime.lastIndexOf(".");
			if(end != -1)
			{
				createdTime = createdTime.substring(0, end);
			}
			
	        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
	        formatter.withZoneUTC();
	        int days = Days.daysBetween(DateTime.parse(createdTime, formatter), DateTime.now(DateTimeZone.forID("UTC"))).getDays();
			
			// Each retention milestone reached is logged once; its user string marks it as logged.
			for (int milestone : new int[] {7, 30, 60}) {
				String name = "retention_" + milestone + "d";
				if (days >= milestone && readUserString(name).length() == 0) {
					activity.analytics.logEvent(name, null);
					saveUserString(name, "1");
				}
			}
		}
	}

	// -------------------------------------------------------
	// Zendesk
	// -------------------------------------------------------
	private void zendeskShowFAQ()
	{
		// Shows the help center on the UI thread for one fixed article category with the contact
		// button, passing the request settings kept in zendeskConfig.
		activity.runOnUiThread(new Runnable() {
	           public void run() {
	        	      HelpCenterConfiguration.Builder config = HelpCenterActivity
		    		        	.builder()
		    		        	.withArticlesForCategoryIds(10768720264852L)
                                .withContactUsButtonVisible(true);

	        	      config.show(activity, zendeskConfig.toRequestActivityConfig());
	               }
	        });
	}

    private void zendeskShowTickets()
    {
        // Shows the user's support requests on the UI thread, with the same request settings.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                RequestListConfiguration.Builder config = RequestListActivity.builder();

                config.show(activity, zendeskConfig.toRequestActivityConfig());
            }
        });
    }
	
	/**
	 * A null pid aborts. Otherwise the alias, pid and app version are recorded only when
	 * non-empty, an anonymous identity is set, and the device is registered under pid, with the
	 * result only logged.
	 */
	private void zendeskSetUserInfo(String playerAlias, String pid)
	{
		if( pid == null)
		{
			Log.e("Zendesk", "Pid is null ");
			return;
		}
		
		AnonymousIdentity.Builder builder = new AnonymousIdentity.Builder();
		if(playerAlias != null && playerAlias.length() > 0)
			builder.withNameIdentifier(playerAlias);
    	
		if(pid.length() > 0)
		{
			zendeskConfig.setPid(pid);
		}
		String appVersion = getVersion();
		if( appVersion != null && appVersion.length() > 0)
		{
			zendeskConfig.setAppVersion(appVersion);
		}
		
		Zendesk.INSTANCE.setIdentity(builder.build());
    	Zendesk.INSTANCE.provider().pushRegistrationProvider().registerWithDeviceIdentifier(pid, new ZendeskCallback<String>() {
			
			@Override
			public void onSuccess(String data) {
				Log.i("Zendesk", "Successfully registered device: " + pid);
			}
			
			@Override
			public void onError(ErrorResponse error) {
				Log.e("Zendesk", "Couldn't register device: " + pid + ". " + error.getReason());
			}
		});

	}

    /**
     * Runs on the GL thread in a set order: garbage collection, finishInitialization0, then the
     * flags under stateLock, and only after that the purchase helper and the GPG activity.
     * isFullyInitialized therefore turns true only once native initialization has returned.
     */
    public void queueFinishInitializationEvent() {
		Log.e("SBR::Java::Renderer", "queueFinishInitializationEvent");

		queueEvent(new Runnable() {
			@Override
			public void run() {
				System.gc();
				Renderer.this.finishInitialization0(nativeHandle, activity);
				synchronized (stateLock) {
					initialized = true;
					initializing = false;
				}
				activity.initializeIABHelper();
				setGPGActivity(activity);
			}
		});
	}
	
	@SuppressWarnings("serial")
	public class PickerDialogOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		
    	public boolean firstSelection = true;
    	
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			
			textPickerValueDidChange(position, firstSelection);
			firstSelection = false;
			
			TextView textView = (TextView) view;
			textView.setTextColor(Color.TRANSPARENT);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			hidePickerDialog();
		}
    }

}
