/*
 * Robolectric tests of the Renderer's Facebook bridge, run against SDK stubs whose state the tests
 * set directly: the current AccessToken, the Profile, GraphRequest responses by path, and the
 * GameRequestDialog result. Outcomes are read from the engine calls that Game records and from
 * messages the stubs log under their own tags. start clears the token, profile, dialog result and
 * graph responses before launching. Most tests record the engine-call count before acting, so
 * since and fb report only the calls made afterwards, and fb first waits for the main looper to go
 * idle so that callbacks have landed.
 */
package com.callalio.puzzlerpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.share.widget.GameRequestDialog;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * These two engine calls bracket an interactive login, and the first test checks that the
     * pending notice comes before the finished one.
     */
    private static final String PENDING = "notifyFacebookAuthorizationPending0(1)", DONE = "notifyFacebookAuthorizationFinished0(1)";

    private static Renderer start() {
        // The stubs are set through static calls, so they are reset here before Game.start.
        // Otherwise a token or response left by an earlier test would carry over.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        GameRequestDialog.setResult(null);
        for (String p : List.of("me", "me/friends", "me/apprequests", "/me/invitable_friends", "/me/photos", "r9")) {
            GraphRequest.setResponse(p, null);
        }
        return Game.start().renderer;
    }

    /**
     * A negative ms gives a token that has already expired, and passing no perms gives a token
     * without user_friends.
     */
    private static void token(long ms, String... perms) {
        AccessToken.setCurrentAccessToken(new AccessToken("tok", List.of(perms), new Date(System.currentTimeMillis() + ms)));
    }

    private static void respond(String path, String json) throws Exception {
        GraphRequest.setResponse(path, new JSONObject(json));
    }

    private static List<String> since(int n) {
        List<String> c = Game.engineCalls();
        // The result holds the calls from index n on. Here n is a size taken before the action
        // under test, so earlier calls are left out.
        return c.subList(n, c.size());
    }

    /** The FacebookHelper natives the engine heard since call n, after the main looper is idle. */
    private static List<String> fb(int n) {
        Game.waitFor(() -> true);
        // The pattern keeps only calls that start with these prefixes. onLoggedIn, onLoggedOut and
        // the login notices do not match, so they are dropped.
        return since(n).stream().filter(c -> c.matches("(update|clear|add|post|didInv|setLast|push).*")).collect(Collectors.toList());
    }

    private static List<String> logs(String tag) {
        // Returns the messages logged under the tag, in the order they were written.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void loginLogoutAndSessionReachTheEngine() {
        Renderer r = start();
        r.facebookLogin(true);
        Game.awaitCall(DONE);
        List<String> c = Game.engineCalls();
        assertTrue(c.indexOf(PENDING) >= 0 && c.indexOf(PENDING) < c.indexOf(DONE));
        // An interactive login asks only for the read permissions user_friends and email.
        assertEquals(List.of("logInWithReadPermissions [user_friends, email]"), logs("LoginManager"));
        assertNull(r.facebookGetAccessToken());
        // Without a token the session is invalid, even when friends permission is not required.
        assertFalse(r.facebookIsSessionValid(false));
        token(60000, "user_friends");
        assertTrue(r.facebookIsSessionValid(true));
        assertEquals("tok", r.facebookGetAccessToken());
        int n = Game.engineCalls().size();
        // With a valid session, login skips the UI: no pending notice is sent, and onLoggedIn
        // follows.
        r.facebookLogin(true);
        Game.waitFor(() -> since(n).contains("onLoggedIn()"));
        assertFalse(since(n).contains(PENDING));
        int m = Game.engineCalls().size();
        // A profile change on its own also sends onLoggedIn.
        Profile.setCurrentProfile(new Profile("7", "Ann"));
        Game.waitFor(() -> since(m).contains("onLoggedIn()"));
        int k = Game.engineCalls().size();
        r.facebookLogout();
        Game.waitFor(() -> since(k).contains("onLoggedOut()"));
        assertNull(r.facebookGetAccessToken());
        Game.pause();
    }

    @Test
    public void sessionRulesAndLoginOutcomes() {
        Renderer r = start();
        r.facebookLogin(false);
        token(-1000, "user_friends");
        // An expired token makes the session invalid, but facebookGetAccessToken still returns its
        // string.
        assertFalse(r.facebookIsSessionValid(false));
        assertEquals("tok", r.facebookGetAccessToken());
        // expired token: login UI, whose cancel refreshes the token; the refreshed one lacks user_friends
        r.facebookLogin(true);
        Game.awaitCall(DONE);
        assertEquals(1, logs("LoginManager").size());
        int n = Game.engineCalls().size();
        // The refreshed token lacks user_friends. It still sends onLoggedIn, but the helper logs
        // the friends-list failure, and the session counts as valid only when friends permission
        // is not required.
        token(60000);
        assertTrue(since(n).contains("onLoggedIn()"));
        assertTrue(logs("FacebookHelper").contains("Login Failed: You must login and grant access to your friends list to use this feature"));
        assertFalse(r.facebookIsSessionValid(true));
        assertTrue(r.facebookIsSessionValid(false));
        Profile.setCurrentProfile(new Profile("1", "A"));
        int m = Game.engineCalls().size();
        // Switching from one profile to another reaches the engine as onLoggedOut followed by
        // onLoggedIn.
        Profile.setCurrentProfile(new Profile("2", "B"));
        Game.waitFor(() -> since(m).contains("onLoggedIn()"));
        List<String> c = since(m).stream().filter(s -> s.startsWith("onLogged")).collect(Collectors.toList());
        assertEquals(List.of("onLoggedOut()", "onLoggedIn()"), c.subList(0, 2));
        Game.pause();
    }

    @Test
    public void queryMeSendsProfileFriendsAndRequests() throws Exception {
        Renderer r = start();
        token(60000, "user_friends");
        respond("me", "{id:'42',name:'Ann',email:'a@b.c',gender:'female',age_range:{min:21}}");
        respond("me/friends", "{data:[{id:'f1',name:'Bo',installed:true},{id:'f2',name:'Cy'},{id:'f3',installed:true},"
                + "{id:'f4',name:'Di',installed:false}]}");
        respond("me/apprequests", "{data:[{id:'r1',data:'{\"item\":\"gem\",\"num\":\"3\"}',from:{id:'f1',name:'Bo'}}]}");
        int n = Game.engineCalls().size();
        r.facebookQueryMe();
        Game.awaitCall("postAppRequestUpdate");
        // Only f1 reaches the friends list: f2 has no installed flag, f3 has installed true but no
        // name, and f4 has installed false. The request's JSON data string is split into item and
        // count, and age is the minimum of age_range.
        assertEquals(List.of("updateFacebookProfile(42, Ann, a@b.c, female, 21)", "updateFacebookFriends([f1])", "clearFacebookSocialActions()",
                "addItemRequestToPendingSocialActions(r1, gem, 3, f1, Bo)", "postAppRequestUpdate()"), fb(n));
        Game.pause();
    }

    @Test
    public void queryMeStopsOnMissingPermissionErrorsAndDroppedRequests() throws Exception {
        Renderer r = start();
        int n = Game.engineCalls().size();
        r.facebookQueryMe();
        // With no token, facebookQueryMe sends nothing to the engine.
        assertEquals(List.of(), fb(n));
        respond("me", "{id:'42'}");
        token(60000);
        respond("me/friends", "{data:[]}");
        n = Game.engineCalls().size();
        r.facebookQueryMe();
        // Missing profile fields arrive as null, with age 0. Without user_friends, the friends and
        // requests steps are skipped.
        assertEquals(List.of("updateFacebookProfile(42, null, null, null, 0)"), fb(n));
        token(60000, "user_friends");
        GraphRequest.setResponse("me/friends", null);
        n = Game.engineCalls().size();
        r.facebookQueryMe();
        // A null friends response stops the chain after the profile update.
        assertEquals(List.of("updateFacebookProfile(42, null, null, null, 0)"), fb(n));
        respond("me/friends", "{data:[]}");
        respond("me/apprequests", "{data:[{id:'r1',data:'{\"item\":\"\",\"num\":\"3\"}',from:{id:'f1',name:'Bo'}},"
                + "{id:'r2',data:'{\"item\":\"gem\",\"num\":\"3\"}'},{id:'r3',data:'{\"item\":\"gem\"}',from:{id:'f1',name:'Bo'}}]}");
        n = Game.engineCalls().size();
        r.facebookQueryMe();
        // Requests with an empty item, with no sender, or with no num are dropped. The social
        // actions are still cleared, but nothing is added and no postAppRequestUpdate is sent.
        assertEquals(List.of("updateFacebookProfile(42, null, null, null, 0)", "updateFacebookFriends([])", "clearFacebookSocialActions()"), fb(n));
        Game.pause();
    }

    @Test
    public void invitesRequestsAndDelete() throws Exception {
        Renderer r = start();
        token(60000, "user_friends");
        respond("/me/invitable_friends", "{data:[{id:'i1',name:'Ed Fox',first_name:'Ed',last_name:'Fox',picture:{data:{url:'http://p/1'}}}]}");
        respond("r9", "{success:true}");
        // Every dialog shown in this test gets this result. Its recipients make the invite report
        // true, and the item request records [a, b] through setLastAskedClueTime.
        GameRequestDialog.setResult(new GameRequestDialog.Result(List.of("a", "b")));
        int n = Game.engineCalls().size();
        r.facebookGetInvitableFriends();
        r.facebookInviteFriends(new String[] {"a", "b"});
        r.facebookSendItemRequestToMany("Help!", "gem", 3, null);
        r.facebookSendRequestTo("Hi", "f1");
        r.facebookDeleteRequest("r9");
        Game.awaitCall("setLastAskedClueTime");
        // Each invitable friend is passed as id, full name, picture URL, first name and last name.
        assertEquals(List.of("updateInvitableFriends([[i1, Ed Fox, http://p/1, Ed, Fox]])", "didInviteFriends(true, null)",
                "setLastAskedClueTime([a, b])"), fb(n));
        List<String> shown = logs("GameRequestDialog");
        // The invite message starts with fixed text and lists the recipients. An item request
        // without recipients targets non-users and carries the item and count as JSON data.
        assertTrue(shown.get(0).startsWith("show GameRequestContent{message=Come play ") && shown.get(0).endsWith(", recipients=[a, b]}"));
        assertEquals(List.of("show GameRequestContent{message=Help!, title=Can you help me?, data={\"item\":\"gem\",\"num\":\"3\"}, filters=APP_NON_USERS}",
                "show GameRequestContent{message=Hi, title=Can you help me?, to=f1}"), shown.subList(1, 3));
        // Deleting a request is a Graph DELETE on its id with no parameters.
        assertTrue(logs("GraphRequest").contains("DELETE r9 null"));
        Game.pause();
    }

    @Test
    public void requestCancelsErrorsAndLoginWithoutSession() {
        Renderer r = start();
        token(60000, "user_friends");
        int n = Game.engineCalls().size();
        r.facebookGetInvitableFriends();
        r.facebookInviteFriends(null);
        r.facebookSendItemRequestToMany("Help!", "gem", 3, new String[] {"a"});
        GameRequestDialog.setResult(new GameRequestDialog.Result(List.of()));
        r.facebookSendItemRequestToMany("Help!", "gem", 3, null);
        // A null invite list opens a dialog filtered to non-users. With a null or empty dialog
        // result, the invite reports false and no item request records a clue time.
        assertEquals(List.of("updateInvitableFriends([])", "didInviteFriends(false, null)"), fb(n));
        assertTrue(logs("GameRequestDialog").get(0).endsWith("filters=APP_NON_USERS}"));
        assertTrue(logs("GameRequestDialog").get(1).endsWith("recipients=[a]}"));
        // Without a token, each of the four calls starts a login instead. That gives four finished
        // notices and four LoginManager entries, and no further dialog appears.
        AccessToken.setCurrentAccessToken(null);
        r.facebookGetInvitableFriends();
        r.facebookInviteFriends(null);
        r.facebookSendItemRequestToMany("Help!", "gem", 3, null);
        r.facebookSendRequestTo("Hi", "f1");
        Game.waitFor(() -> Game.engineCalls().stream().filter(DONE::equals).count() == 4);
        assertEquals(4, logs("LoginManager").size());
        assertEquals(3, logs("GameRequestDialog").size());
        Game.pause();
    }

    @Test
    public void scoreAchievementPhotoFeedAndAppEvent() throws Exception {
        Renderer r = start();
        // With publish_actions, the score, achievement and photo go out as Graph POSTs, in the
        // order checked below.
        token(60000, "user_friends", "publish_actions");
        respond("/me/photos", "{id:'p1'}");
        r.facebookSendScore(120);
        r.facebookSendAchievement("http://a/1");
        String id = r.facebookPushPhoto("http://img/1.png", "Look");
        r.fbLogCustomEvent("Won", "level", "3");
        r.facebookPostFeed("http://img/2.png", "Victory", "Stage 3 cleared");
        Game.awaitCall("pushPhotoDidSucceed(" + id + ")");
        // facebookPushPhoto returns its id at once, and the success callback carries that same id.
        assertEquals(36, id.length());
        List<String> g = logs("GraphRequest");
        assertEquals("POST me/scores Bundle[{score=120}]", g.get(0));
        assertEquals("POST me/achievements Bundle[{achievement=http://a/1}]", g.get(1));
        assertTrue(g.get(2).startsWith("POST /me/photos"));
        assertTrue(logs("AppEventsLogger").contains("logEvent Won Bundle[{level=3}]"));
        // The feed post goes through the share dialog rather than Graph, and carries the image,
        // title and description.
        assertEquals(List.of("show ShareLinkContent{imageUrl=http://img/2.png, contentTitle=Victory, contentDescription=Stage 3 cleared}"),
                logs("ShareDialog"));
        Game.pause();
    }

    @Test
    public void publishingNeedsPermissionAndReportsFailure() {
        Renderer r = start();
        token(60000, "user_friends");
        // Without publish_actions, these four calls send no Graph request and open no share
        // dialog. Only two publish-permission logins are logged, and pushPhoto returns an empty
        // id.
        r.facebookSendScore(1);
        r.facebookSendAchievement("x");
        assertEquals("", r.facebookPushPhoto("http://img/1.png", "Look"));
        r.facebookPostFeed("l", "p", "m");
        assertEquals(List.of(), logs("GraphRequest"));
        assertEquals(List.of(), logs("ShareDialog"));
        assertEquals(List.of("logInWithPublishPermissions [publish_actions]", "logInWithPublishPermissions [publish_actions]"), logs("LoginManager"));
        AccessToken.setCurrentAccessToken(null);
        // With no token, the byte-array form of pushPhoto returns an empty id and starts a
        // read-permission login instead.
        assertEquals("", r.facebookPushPhoto("Look", new byte[] {1}, 1, 1));
        assertEquals("logInWithReadPermissions [user_friends, email]", logs("LoginManager").get(2));
        token(60000, "publish_actions");
        // start left no /me/photos response, so this upload fails, and the failure is reported
        // with the id returned here.
        String id = r.facebookPushPhoto("Look", new byte[] {1}, 1, 1);
        Game.awaitCall("pushPhotoDidFail(" + id + ")");
        Game.pause();
    }
}
