/*
 * Checks under Robolectric how the game reads config values from XML assets, sends localized
 * strings to the engine with an English fallback, formats numbers and language names, and runs the
 * review request through its counters, dialog buttons and preferences. Files added through asset
 * only take effect on a later Game.launch, so the tests launch again after adding them.
 */
package com.callalio.puzzlerpg;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TextsTest {
    /** Adds an asset path holding one file (and its folders), as another APK would; the app reads it from there. */
    private static void asset(String name, byte[] data) throws IOException {
        File f = File.createTempFile("assets", ".apk");
        f.deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Adds an entry for each parent folder first: for
            // Localization/xx.lproj/Localizable.strings, i becomes 13 then 22, giving
            // Localization/ and Localization/xx.lproj/; indexOf's -1 then makes i 0 and ends the
            // loop, so Config.xml adds none.
            for (int i = 0; (i = name.indexOf('/', i) + 1) > 0; ) {
                z.putNextEntry(new ZipEntry("assets/" + name.substring(0, i)));
            }
            z.putNextEntry(new ZipEntry("assets/" + name));
            z.write(data);
        }
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(f.getPath());
    }

    @Test
    public void configReadsConfigXml() throws Exception {
        GZConfig c = Game.launch().config;
        assertEquals("YOUR_ADMOB_APP_ID", c.getString("Admob_AppId_android"));
        // A name the config lacks reads as an empty string.
        assertEquals("", c.getString("x'"));
        assertTrue(c.getBoolean("RewardedVideo_MediationApplovin"));
        // Both the debug flag and an unknown name must read as false.
        assertFalse(c.getBoolean("ReviewRequest_Android_Debug") || c.getBoolean("x"));
        assertEquals(24, c.getFloat("ReviewRequest_AskAgainDelay"), 0);
        // A value that is not a number reads as 0.
        assertEquals(0, c.getFloat("Admob_AppId_android"), 0);
        assertTrue(ShadowLog.getLogsForTag("GZConfig").stream().anyMatch(l -> l.msg.equals("readXML: Configen.xml")));
        asset("Config.xml", "<config><value name='t'>TRUE</value></config>".getBytes());
        // Config.xml and Configen.xml go into separate asset paths; the second launch must read
        // TRUE as true and u as 2.
        asset("Configen.xml", "<config><value name='u'>2</value></config>".getBytes());
        c = Game.launch().config;
        assertTrue(c.getBoolean("t"));
        assertEquals(2, c.getFloat("u"), 0);
    }

    @Test
    public void localizationReachesTheEngineWithEnglishFallback() throws Exception {
        // Saved here and restored in finally, so later tests do not run under zz or xx_YY.
        Locale l = Locale.getDefault();
        Renderer r;
        try {
            Locale.setDefault(new Locale("zz"));
            Game.launch();
            // With no strings file for zz, the engine gets the English table, where each key is
            // also its text.
            assertTrue(Game.engineCalls().contains("setupLocalization0(1, [[Yes, Yes], [No, No], [Maybe later, Maybe later]])"));
            // Written as UTF-16: comment text and the line bad are skipped, spaces around = are
            // optional, \n, \t, \" and \\ are decoded while \q keeps its backslash, and the
            // repeated key a"b becomes a third pair.
            asset("Localization/xx.lproj/Localizable.strings", ("// texts\n\"a\\\"b\" = \"1\\n\\t\\\\\\q\"; // note\n"
                    + "  \"b\"=\"2\";\nbad\n\"a\\\"b\" = \"3\";").getBytes(StandardCharsets.UTF_16));
            Locale.setDefault(new Locale("xx", "YY"));
            r = Game.launch().renderer;
            assertTrue(Game.engineCalls().contains("setupLocalization0(1, [[a\"b, 1\n\t\\\\q], [b, 2], [a\"b, 3]])"));
            // The xx_YY locale picks the xx.lproj table and splits into language xx and country
            // YY.
            assertEquals("xx YY", r.getPreferredLanguage() + " " + r.getCountryCode());
            r.setLanguage("FR");
            assertEquals("fr", r.activity.getApplicationContext().getResources().getConfiguration().locale.toString());
        } finally {
            Locale.setDefault(l);
        }
        assertEquals(List.of("Português (Brasil)", "Français", ""), List.of(r.getLanguageName("pt-br"),
                r.getLanguageName("fr"), r.getLanguageName(null)));
        Method f = Renderer.class.getDeclaredMethod("formatFloat", float.class, String.class);
        Method i = Renderer.class.getDeclaredMethod("formatInteger", int.class, String.class);
        f.setAccessible(true);
        i.setAccessible(true);
        // de_DE groups thousands with dots and uses a decimal comma, so 1234.5 gives 1.234,5; a
        // null locale gives 1234.5 with no grouping, and integers group by the locale they are
        // given.
        assertEquals("1.234,5 1234.5 1,234,567 7", f.invoke(r, 1234.5f, "de_DE") + " " + f.invoke(r, 1234.5f, null)
                + " " + i.invoke(r, 1234567, "en") + " " + i.invoke(r, 7, null));
    }

    private static AlertDialog ask(Renderer r) {
        r.askForReview();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void reviewRequestFollowsCountersAndChoices() throws Exception {
        Renderer r = Game.launch().renderer;
        SharedPreferences p = r.activity.preferences;
        assertTrue(r.shouldAskForReview());
        for (int i = 0; i < 13; i++) {
            assertFalse(r.shouldAskForReviewAtLaunch());
        }
        // The first 13 launch checks say no and the 14th says yes, and none of them writes
        // review_runs_count.
        assertTrue(r.shouldAskForReviewAtLaunch());
        assertEquals(0, p.getInt("review_runs_count", 0));
        AlertDialog d = ask(r);
        assertEquals("Yes Maybe later No", d.getButton(BUTTON_POSITIVE).getText() + " "
                + d.getButton(BUTTON_NEUTRAL).getText() + " " + d.getButton(BUTTON_NEGATIVE).getText());
        assertTrue(Game.engineCalls().containsAll(List.of("getLocalizedString(" + shadowOf(d).getTitle() + ")",
                "getLocalizedString(Maybe later)")));
        d.getButton(BUTTON_NEUTRAL).performClick();
        Game.waitFor(() -> p.getInt("review_runs_count", 0) == 1);
        // Maybe later makes the count 1 and puts the next ask 24 hours ahead, within 5 s; a cancel
        // then makes it 2 and 48 hours.
        assertEquals(24 * 3600000L, p.getLong("review_next_time", 0) - System.currentTimeMillis(), 5000);
        assertFalse(r.shouldAskForReview());
        ask(r).cancel();
        Game.waitFor(() -> p.getInt("review_runs_count", 0) == 2);
        assertEquals(48 * 3600000L, p.getLong("review_next_time", 0) - System.currentTimeMillis(), 5000);
        p.edit().putLong("review_next_time", 1).commit();
        assertTrue(r.shouldAskForReview());
        ask(r).getButton(BUTTON_NEGATIVE).performClick();
        Game.waitFor(() -> p.getBoolean("review_dont_ask", false));
        assertFalse(r.shouldAskForReview());
        p.edit().clear().commit();
        ask(r).getButton(BUTTON_POSITIVE).performClick();
        Game.waitFor(() -> p.getBoolean("review_dont_ask", false));
        // Yes also stops further asks and opens the Play Store page of the package.
        assertEquals("http://play.google.com/store/apps/details?id=com.callalio.puzzlerpg",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // A runs count of 6 on its own already stops asking.
        p.edit().clear().putInt("review_runs_count", 6).commit();
        assertFalse(r.shouldAskForReview());
        asset("Config.xml", ("<config><value name='ReviewRequest_Android_UseNewReview'>1</value>"
                + "<value name='ReviewRequest_Android_UseFakeReview'>1</value></config>").getBytes());
        Game.launch().renderer.askForReview();
        Game.waitFor(() -> ShadowLog.getLogsForTag("SBR::Java::Renderer").stream().anyMatch(e -> e.msg.startsWith("Review Flow Ended")));
        assertEquals(1, ShadowLog.getLogsForTag("PlayReview").size());
    }
}
