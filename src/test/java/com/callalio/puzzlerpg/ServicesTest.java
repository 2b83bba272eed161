/*
 * Checks Renderer's bridges to outside services by reading the messages each library logs under
 * its tag. It covers AppLovin rewarded-video events and load retry timing, analytics sent to
 * Firebase, GameAnalytics, Facebook app events, Adjust and Crashlytics, and retention milestones
 * derived from a creation date. It also covers Zendesk identity and screen settings and the
 * Firebase messaging token. The jni helper calls private Renderer methods by name through
 * reflection, as the native engine does.
 */
package com.callalio.puzzlerpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import zendesk.configurations.Configuration;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.guide.HelpCenterConfiguration;
import zendesk.support.request.RequestConfiguration;
import zendesk.support.requestlist.RequestListConfiguration;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Calls a private Renderer method, as the engine does through JNI. */
    private static Object jni(Renderer r, String name, Object... args) throws Exception {
        // The first declared method with the given name is invoked, so overloads are not told
        // apart and the arguments must fit that method.
        for (Method m : Renderer.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(r, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void rewardedVideoLoadsAndReportsRewardRevenueAndClose() {
        Main main = Game.launch();
        // Launch starts a load that fails once, which shows when the count reaches one.
        Game.waitFor(() -> main.rewardedVideoAd.failedLoadCount == 1);
        assertTrue(logs("AppLovin").contains("loadAd YOUR_MAX_AD_UNIT_ID"));
        MaxRewardedVideoAd ad = main.rewardedVideoAd;
        MaxAd maxAd = () -> 0.25;
        // Playing before any ad has loaded shows nothing.
        main.renderer.playRewardedAd(3);
        assertTrue(logs("AppLovin").stream().noneMatch(l -> l.startsWith("showAd")));
        ad.onAdLoaded(maxAd);
        ad.onRewardedVideoStarted(maxAd);
        ad.onUserRewarded(maxAd, new MaxReward() { });
        ad.onAdRevenuePaid(maxAd);
        ad.onAdHidden(maxAd);
        // A successful load resets the failure count to zero.
        assertEquals(0, ad.failedLoadCount);
        // The reward call has an empty first argument followed by the 3 passed to playRewardedAd.
        assertEquals(List.of("rewardedVideoDidLoad()", "rewardedVideoDidStart()", "rewardedVideoShouldReward(, 3)",
                "rewardedVideoOnAdRevenuePaid(0.25)", "rewardedVideoDidClose()"),
                Game.engineCalls().stream().filter(c -> c.startsWith("rewarded")).collect(Collectors.toList()));
    }

    @Test
    public void failedLoadsRetryAfterDoublingDelaysUpTo64SecondsAndAFailedShowReloads() {
        MaxRewardedVideoAd ad = Game.launch().rewardedVideoAd;
        Game.waitFor(() -> ad.failedLoadCount == 1);
        List<Integer> gaps = new ArrayList<>();
        // The main looper advances one second at a time for 200 seconds, and each gap between
        // changes in the failure count is recorded.
        for (int s = 1, last = 0, k = 1; s <= 200; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (ad.failedLoadCount != k) {
                gaps.add(s - last);
                last = s;
                k = ad.failedLoadCount;
            }
        }
        // The first gap depends on when the first failure fell within its second, so it is only
        // bounded.
        assertTrue(gaps.get(0) <= 2);
        // The delays double from 4 and then stay at 64. Together 4+8+16+32+64+64 take 188 of the
        // 200 seconds, so no further retry fits.
        assertEquals(List.of(4, 8, 16, 32, 64, 64), gaps.subList(1, gaps.size()));
        int loads = logs("AppLovin").size();
        // A display failure starts one more load.
        ad.onAdDisplayFailed(() -> 0, null);
        assertEquals(loads + 1, logs("AppLovin").size());
    }

    @Test
    public void analyticsReachTheServicesAsBuilt() {
        Main main = Game.launch();
        Renderer r = main.renderer;
        ShadowLog.clear();
        // The three-argument form sends a name and a value; the four-argument form adds the
        // category and a numeric value.
        r.analyticsLogCustomEvent("Shop", "Gems", "5");
        r.analyticsLogCustomEvent("Shop", "Gems", "Sword", 3);
        r.analyticsLogPurchase("Gems", "Pack1", "buy", 4.99f);
        r.analyticsCustomMetricWithName("Level", "stage", "12");
        r.fbLogCustomEvent("Shop", "Gems", "gold", 7);
        r.adjustTrackEvent("tok1");
        r.adjustTrackRevenue("tok2", 4.99);
        r.crashlyticsLog(4, "Tag", "hello");
        r.crashlyticsLogKey("UIAction", "Map");
        r.crashlyticsLogKey("Level", "7");
        r.crashlyticsLogKey("Gold", 9);
        r.crashlyticsSetUserIdentifier("p42");
        r.crashlyticsSetUserIdentifier(null);
        r.crashlyticsException("Battle", 12, "boom");
        // Among the Crashlytics keys, only UIAction also reaches Firebase, as a Screen event.
        assertEquals(List.of("Shop Bundle[{Name=Gems, Value=5}]", "Shop Bundle[{Name=Sword, Value=3, Category=Gems}]",
                "Purchase Bundle[{Name=Pack1, Value=4.99, Category=Gems}]", "Level Bundle[{Name=stage, Value=12}]",
                "UIAction Bundle[{Name=Screen, Value=Map}]"), logs("FirebaseAnalytics"));
        // The GameAnalytics purchase is in USD cents, so 4.99 becomes 499.
        assertEquals(List.of("design Shop:Gems {Value=5, Name=Gems}", "design Shop:Gems:Sword 3.0",
                "business USD 499 Gems Pack1 na", "design Level:stage {Value=12, Name=stage}",
                "design UIAction:Screen {Value=Map, Name=Screen}"), logs("GameAnalytics"));
        assertEquals(List.of("logEvent Level Bundle[{stage=12}]", "logEvent Shop Bundle[{gold=7, category=Gems}]"),
                logs("AppEventsLogger"));
        // The plain event has no revenue, while the revenue event carries 4.99 in USD.
        assertEquals(List.of("trackEvent tok1 null null", "trackEvent tok2 4.99 USD"), logs("Adjust"));
        // A null identifier logs no userId, the log line carries only its message, and the
        // exception line carries only its first argument.
        assertEquals(List.of("log hello", "key UIAction=Map", "key Level=7", "key Gold=9", "userId p42",
                "exception Battle"), logs("FirebaseCrashlytics"));
    }

    @Test
    public void retentionMilestonesReachedAreLoggedOnce() {
        Renderer r = Game.launch().renderer;
        ShadowLog.clear();
        // Formatted in UTC with milliseconds; forty days back passes the 7- and 30-day milestones
        // only.
        String fortyDaysBack = LocalDateTime.now(ZoneOffset.UTC).minusDays(40).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        r.analyticsSetCreationDate(fortyDaysBack);
        assertEquals(List.of("retention_7d null", "retention_30d null"), logs("FirebaseAnalytics"));
        r.analyticsSetCreationDate(fortyDaysBack);
        // Repeating the same date logs nothing new; this older string without milliseconds still
        // parses and adds only the 60-day milestone.
        r.analyticsSetCreationDate("2024-01-02T03:04:05");
        assertEquals(List.of("retention_7d null", "retention_30d null", "retention_60d null"), logs("FirebaseAnalytics"));
    }

    @Test
    public void zendeskScreensCarryTheSubjectAndTagsOfTheUser() throws Exception {
        // The identity and the last-shown configurations are static, so they are reset because
        // they outlive a single test.
        Zendesk.INSTANCE.setIdentity(null);
        HelpCenterConfiguration.Builder.lastShown = RequestListConfiguration.Builder.lastShown = null;
        Renderer r = Game.launch().renderer;
        jni(r, "zendeskSetUserInfo", "Hero", "p42");
        jni(r, "zendeskShowFAQ");
        jni(r, "zendeskShowTickets");
        // Showing the screens and logging the registration both happen asynchronously, so the test
        // waits for both.
        Game.waitFor(() -> RequestListConfiguration.Builder.lastShown != null && !logs("Zendesk").isEmpty());
        assertEquals(List.of("Successfully registered device: p42"), logs("Zendesk"));
        for (Configuration[] shown : List.of(HelpCenterConfiguration.Builder.lastShown, RequestListConfiguration.Builder.lastShown)) {
            RequestConfiguration c = (RequestConfiguration) shown[0];
            // The subject ends with the user name after " - ", and the tags carry the player id
            // and a version string.
            assertEquals("[SBR][Android] Help - Hero", c.subject);
            assertTrue(c.tags.containsAll(List.of("p42", "1.0")));
        }
    }

    @Test
    public void zendeskStopsWithoutPidAndLeavesEmptyValuesOut() throws Exception {
        Zendesk.INSTANCE.setIdentity(null);
        Renderer r = Game.launch().renderer;
        // A null pid stops the call before any identity is set.
        jni(r, "zendeskSetUserInfo", "Hero", null);
        assertNull(Zendesk.INSTANCE.getIdentity());
        assertEquals(List.of("Pid is null "), logs("Zendesk"));
        // Empty strings are accepted: the identity has no name, the subject has no suffix, and the
        // empty tag is left out.
        jni(r, "zendeskSetUserInfo", "", "");
        jni(r, "zendeskShowTickets");
        Game.waitFor(() -> logs("Zendesk").size() == 2);
        RequestConfiguration c = (RequestConfiguration) RequestListConfiguration.Builder.lastShown[0];
        assertNull(((AnonymousIdentity) Zendesk.INSTANCE.getIdentity()).getName());
        assertEquals("[SBR][Android] Help", c.subject);
        assertTrue(c.tags.contains("1.0") && !c.tags.contains(""));
    }

    @Test
    public void pushTokenFromMessagingIsKept() throws Exception {
        Renderer r = Game.launch().renderer;
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token arrives asynchronously in pushToken, and firebaseGetToken returns that field.
        Game.waitFor(() -> token.equals(r.pushToken));
        assertEquals(token, jni(r, "firebaseGetToken"));
    }
}
