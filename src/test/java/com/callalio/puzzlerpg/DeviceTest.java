/*
 * Robolectric tests of the Renderer's device-facing calls. Each test launches the game with
 * Game.launch() and checks the effects through platform shadows: file helpers under the data and
 * cache paths, URL opening with a fallback, device facts, location fixes passed to the engine, and
 * the online check. The advertising id and location updates arrive later, so those checks poll
 * with Game.waitFor or Game.awaitCall instead of asserting at once.
 */
package com.callalio.puzzlerpg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void filesUnderTheGamePaths() throws Exception {
        Renderer r = Game.launch().renderer;
        String d = r.getDataPath(), c = r.getCachePath();
        assertTrue(d.endsWith("/") && c.endsWith("/") && r.fileExists(d));
        // makePath creates directories only. For a path that ends in a file name it makes the
        // parent chain but not the file, and for a trailing slash it makes the whole path, as the
        // next assertion checks.
        r.makePath(d + "a/b/c.dat");
        r.makePath(d + "a/e/");
        assertTrue(r.fileExists(d + "a/b") && !r.fileExists(d + "a/b/c.dat") && r.fileExists(d + "a/e"));
        Files.write(Paths.get(d + "a/b/c.dat"), new byte[5]);
        assertEquals(5, r.fileSize(d + "a/b/c.dat"));
        // deleteFile removes a directory that still holds files and subdirectories, and it returns
        // true even when the path is already gone, so both deletes succeed.
        assertTrue(r.deleteFile(d + "a") && !r.fileExists(d + "a") && r.deleteFile(d + "a"));
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Names are resolved against the cache path. The one whose subdirectory does not exist is
        // not written, and that directory is not created either.
        r.saveBitmapAsJpeg(b, "p.jpg");
        r.saveBitmapAsJpeg(b, "no/p.jpg");
        byte[] j = Files.readAllBytes(Paths.get(c + "p.jpg"));
        // A JPEG stream begins with the bytes FF D8, so the first two bytes joined big-endian must
        // equal 0xFFD8.
        assertEquals(0xFFD8, (j[0] & 255) << 8 | j[1] & 255);
        assertFalse(r.fileExists(c + "no"));
    }

    @Test
    public void linksOpenTheFirstHandledUrl() {
        Main m = Game.launch();
        Renderer r = m.renderer;
        ShadowApplication a = shadowOf(m.getApplication());
        assertTrue(r.openApplicationWithURL("market://x", "http://y"));
        assertEquals("http://y", a.getNextStartedActivity().getDataString());
        assertFalse(r.openApplicationWithURL("market://x", null));
        // Once a handler is registered for the exact market VIEW intent, the first URL is the one
        // opened.
        shadowOf(m.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://x")), new ResolveInfo());
        assertTrue(r.hasApplicationWhichSupport("market://x") && r.openApplicationWithURL("market://x", "http://y"));
        assertEquals("market://x", a.getNextStartedActivity().getDataString());
        r.moreGames();
        assertEquals("http://play.google.com/store/apps/developer?id=Callalio+Inc", a.getNextStartedActivity().getDataString());
        r.openMsgLink("gz://msg");
        assertEquals("gz://msg", a.getNextStartedActivity().getDataString());
        // startActivity now throws for intents nothing resolves, so a null next activity
        // afterwards shows that none of these three calls started anything.
        a.checkActivities(true); // nothing handles these: the failure is swallowed
        r.openURL("gz://none");
        r.openMsgLink("gz://none");
        r.openMsgLink(null);
        assertNull(a.getNextStartedActivity());
    }

    @Test
    public void deviceFactsComeFromThePlatform() throws Exception {
        Main m = Game.launch();
        Renderer r = m.renderer;
        Settings.Secure.putString(m.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        // The expected list mixes fixed values with values read from the same platform sources the
        // renderer uses.
        assertEquals(List.of("1.0", Build.MODEL, "02:00:00:00:00:00", "aid", 35, m.getApplicationInfo().sourceDir),
                List.of(r.getVersion(), r.getDeviceModel(), r.getMacAddress(), r.getAndroidID(), r.getAndroid_SDKInt(), r.getApkPath()));
        // The advertising id is not ready at once, so the test polls until it is non-empty before
        // comparing.
        Game.waitFor(() -> !r.getAdvertisingID().isEmpty());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(m).getId(), r.getAdvertisingID());
        LocationManager lm = (LocationManager) m.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        // getLocation stays null until a last-known fix exists, yet a simulated fix is still
        // passed to the engine as an updateLocation0 call.
        assertNull(r.getLocation());
        shadowOf(lm).simulateLocation(l);
        Game.awaitCall("updateLocation0(1, Location[network");
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
        assertNotNull(r.getLocation());
        // A second identical fix produces no further engine call once the main looper is idle, so
        // the count of updateLocation0 calls stays at one.
        shadowOf(lm).simulateLocation(l);
        Game.waitFor(() -> true);
        assertEquals(1, Game.engineCalls().stream().filter(c -> c.startsWith("updateLocation0")).count());
    }

    @Test
    public void isOnlineProbesTheSettingsHost() throws Exception {
        Main m = Game.launch();
        ServerSocket dns = null;
        try {
            // Binding port 53 on the host named by the puzzlerpg.onlineProbeHost system property
            // gives isOnline something to connect to.
            dns = new ServerSocket(53, 1, InetAddress.getByName(System.getProperty("puzzlerpg.onlineProbeHost")));
        } catch (BindException taken) {
            // something already listens there
        }
        assertTrue(m.renderer.isOnline());
        // If the bind succeeded, isOnline must have connected to it, so accept returns within the
        // 5 s timeout or the test fails.
        if (dns != null) {
            dns.setSoTimeout(5000);
            dns.accept().close();
            dns.close();
        }
        // With no active network info, isOnline returns false.
        shadowOf((ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(m.renderer.isOnline());
    }
}
