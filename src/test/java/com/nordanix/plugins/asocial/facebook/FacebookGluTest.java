/*
 * Tests FacebookGlu's entry points against the graph data in Graph.DATA. It covers login and what
 * login sends on, posts and requests with and without dialogs, and the native share result. It
 * also covers calls made before Init or after logout, and keeping the token and pending state
 * across a restart. What reaches the game is read back from the Unity log tag as
 * object.method(argument). FacebookGlu's instance and the active Session are statics, so setUp
 * clears them.
 */
package com.nordanix.plugins.asocial.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Graph;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.nordanix.plugins.asocial.ASocial;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookGluTest {
    private Activity activity;

    /** Each test starts as a fresh launch of the game: FacebookGlu's instance and the active Session are statics. */
    @Before
    public void setUp() throws Exception {
        // Every test gets the app ID in the package meta-data, and GetAppID reads it back as 4242.
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        Bundle metaData = new Bundle();
        metaData.putString("com.facebook.sdk.ApplicationId", "4242");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        // Cleared first so posts from an earlier test don't stay in me/feed.
        Graph.DATA.clear();
        Graph.DATA.put("me", new JSONObject("{\"id\":\"1\",\"name\":\"Ann\",\"username\":\"ann\"}"));
        Graph.DATA.put("me/friends", new JSONObject("{\"data\":[{\"id\":\"2\",\"name\":\"Bo\"}]}"));
        Graph.DATA.put("me/invitable_friends", new JSONObject("{\"data\":[{\"id\":\"t3\",\"name\":\"Cy\"}]}"));
        // Keeps saved state from an earlier test out of Init.
        ASocial.mSavedInstanceState = null;
        restartGame();
    }

    /**
     * Clears FacebookGlu's private static instance by reflection, and the active Session, as a
     * process restart would. Preferences and Graph.DATA are kept, so a cached token survives.
     */
    private static void restartGame() throws Exception {
        Field impl = FacebookGlu.class.getDeclaredField("sFacebookImpl");
        impl.setAccessible(true);
        impl.set(null, null);
        Session.setActiveSession(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Returns null when no message has reached the game.
     */
    private static String lastUnity() {
        List<String> messages = unity();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    private static void login() {
        FacebookGlu.Init("FacebookListener");
        FacebookGlu.Login();
        idle();
    }

    private static Map<String, String> story() {
        Map<String, String> params = new HashMap<>();
        params.put("name", "High score");
        params.put("link", "https://example.com/game");
        return params;
    }

    @Test
    public void loginSendsStateFriendsAndUserInfo() {
        login();
        List<String> messages = unity();
        assertTrue(messages.contains("FacebookListener.onFacebookLoginComplete(OPENED)"));
        // Each friends list arrives as its data array, followed by a bar and the graph edge it
        // came from.
        assertTrue(messages.contains("FacebookListener.onFriendsListRetreived([{\"id\":\"2\",\"name\":\"Bo\"}]|friends)"));
        assertTrue(messages.contains("FacebookListener.onFriendsListRetreived([{\"id\":\"t3\",\"name\":\"Cy\"}]|invitable_friends)"));
        assertTrue(messages.contains("FacebookListener.onUserInfoRetreivalSuccess()"));
        assertTrue(FacebookGlu.IsLoggedIn());
        assertEquals("4242", FacebookGlu.GetAppID());
        assertEquals(Session.getActiveSession().getAccessToken(), FacebookGlu.GetAccessToken());
        assertEquals("Ann", FacebookGlu.GetUserInfo("name"));
        assertTrue(FacebookGlu.HasPermission("publish_actions"));
    }

    @Test
    public void userInfoFailureIsSentToTheGame() {
        // Without me, the user info request fails, and login sends onUserInfoRetreivalFailed with
        // the error.
        Graph.DATA.remove("me");
        login();
        assertTrue(unity().stream().anyMatch(m -> m.startsWith("FacebookListener.onUserInfoRetreivalFailed(")));
    }

    @Test
    public void postWithoutPopUpsPostsToTheFeed() throws Exception {
        login();
        FacebookGlu.Post(story(), false);
        idle();
        // The new post is the first entry of me/feed's data array, and its generated id is the one
        // sent back on success.
        JSONObject post = Graph.DATA.get("me/feed").getJSONArray("data").getJSONObject(0);
        assertEquals("High score", post.getString("name"));
        assertEquals("FacebookListener.onFacebookPostFeedComplete(success|" + post.getString("id") + ")", lastUnity());
    }

    @Test
    public void graphErrorOnAQuietPostShowsAToastAndTellsTheGame() {
        login();
        // Reset so that only a toast from this post is seen.
        ShadowToast.reset();
        // An empty parameter map makes the graph answer with an error. The error is shown as a
        // toast and sent to the game prefixed with error.
        FacebookGlu.Post(new HashMap<String, String>(), false);
        idle();
        assertEquals("The post has no content.", ShadowToast.getTextOfLatestToast());
        assertEquals("FacebookListener.onFacebookPostFeedComplete(error|{FacebookRequestError: The post has no content.})", lastUnity());
    }

    @Test
    public void feedDialogPostsOnSendAndAnswersCancelled() throws Exception {
        login();
        FacebookGlu.Post(story(), true);
        idle();
        // No idle follows the click: the success message is expected as soon as the click returns.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        String postId = Graph.DATA.get("me/feed").getJSONArray("data").getJSONObject(0).getString("id");
        assertEquals("FacebookListener.onFacebookPostFeedComplete(success|" + postId + ")", lastUnity());

        FacebookGlu.Post(story(), true);
        idle();
        // The negative button cancels, and the cancellation reaches the game after the looper is
        // drained.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        idle();
        assertEquals("FacebookListener.onFacebookPostFeedComplete(cancelled)", lastUnity());
    }

    @Test
    public void requestDialogAnswersSuccessOrCancelled() {
        login();
        FacebookGlu.Request(true, story());
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("FacebookListener.onFacebookRequestComplete(success)", lastUnity());

        FacebookGlu.Request(true, story());
        idle();
        // Backing out of the request dialog is reported as cancelled.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertEquals("FacebookListener.onFacebookRequestComplete(cancelled)", lastUnity());
    }

    @Test
    public void nativeShareDialogResultComesBackThroughOnActivityResult() {
        // With the Facebook app installed, Post with pop-ups starts the app's share activity for a
        // result instead of a web dialog. The story's parameters travel as extras.
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = FacebookDialog.FACEBOOK_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(facebookApp);
        login();
        FacebookGlu.Post(story(), true);
        // Read without idling, so the share activity is expected to start during Post itself.
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("High score", share.intent.getStringExtra("name"));

        Intent result = new Intent()
                .putExtra(FacebookDialog.RESULT_DID_COMPLETE, true)
                .putExtra(FacebookDialog.RESULT_COMPLETION_GESTURE, "post")
                .putExtra("post_id", "1_77");
        // The game's activity hands the result back with the request code it was started with. A
        // completed post gesture with post_id 1_77 becomes success|1_77.
        FacebookGlu.onActivityResult(share.requestCode, Activity.RESULT_OK, result);
        assertEquals("FacebookListener.onFacebookPostFeedComplete(success|1_77)", lastUnity());
    }

    @Test
    public void postAndRequestBeforeInitOrLoggedOutOnlyLogAnError() {
        // Before Init, these calls must neither post nor open a dialog; the checks below also
        // cover the same calls after logout.
        FacebookGlu.Post(story(), false);
        FacebookGlu.Request(true, story());
        login();
        FacebookGlu.Logout();
        idle();
        // Logout sends CLOSED, and no later call may send anything else.
        assertEquals("FacebookListener.onFacebookLoginComplete(CLOSED)", lastUnity());
        assertFalse(FacebookGlu.IsLoggedIn());
        String feed = String.valueOf(Graph.DATA.get("me/feed"));
        FacebookGlu.Post(story(), false);
        FacebookGlu.Request(true, story());
        idle();
        assertEquals("FacebookListener.onFacebookLoginComplete(CLOSED)", lastUnity());
        // me/feed is compared as text, so a missing feed (null) and an unchanged one both match.
        assertEquals(feed, String.valueOf(Graph.DATA.get("me/feed")));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void initWithACachedTokenLogsInAtOnce() throws Exception {
        login();
        String token = FacebookGlu.GetAccessToken();
        // The restart keeps the cached token, so Init alone, without Login, opens the session with
        // the same token.
        restartGame();
        // Cleared so the OPENED message checked below can only come from this Init.
        ShadowLog.clear();
        FacebookGlu.Init("FacebookListener");
        idle();
        assertTrue(unity().contains("FacebookListener.onFacebookLoginComplete(OPENED)"));
        assertEquals(token, FacebookGlu.GetAccessToken());
    }

    @Test
    public void initMigratesThe20TokenAndTheLifecycleGoesOn() {
        // A token left in the asocial preferences is moved into the session at Init and removed
        // from those preferences.
        activity.getSharedPreferences("asocial", 0).edit().putString("access_token", "legacy-token").commit();
        FacebookGlu.Init("FacebookListener");
        idle();
        assertNull(activity.getSharedPreferences("asocial", 0).getString("access_token", null));
        assertTrue(FacebookGlu.IsLoggedIn());
        assertEquals("legacy-token", FacebookGlu.GetAccessToken());
        FacebookGlu.onPause("4242");
        FacebookGlu.onResume("4242");
        FacebookGlu.onSaveInstanceState(new Bundle());
        FacebookGlu.onDestroy();
        // The second AppEventsLogger entry is expected to be activateApp for the ID given to
        // onResume, and the later lifecycle calls must not throw.
        assertEquals("activateApp 4242", ShadowLog.getLogsForTag("AppEventsLogger").get(1).msg);
    }

    @Test
    public void saveInstanceStateKeepsThePendingPublishForTheNextInit() throws Exception {
        login();
        // After onPause, the permission request shows up as pendingPublishReauthorization in the
        // saved bundle, and that bundle becomes ASocial's saved state.
        FacebookGlu.onPause("4242");
        FacebookGlu.RequestPermission("user_photos");
        idle();
        Bundle saved = new Bundle();
        FacebookGlu.onSaveInstanceState(saved);
        assertSame(saved, ASocial.mSavedInstanceState);
        assertTrue(saved.getBoolean("pendingPublishReauthorization"));

        // The restart leaves ASocial.mSavedInstanceState holding the saved bundle, so Init reads
        // the pending flag back and the next save writes it again.
        restartGame();
        FacebookGlu.Init("FacebookListener");
        Bundle savedAgain = new Bundle();
        FacebookGlu.onSaveInstanceState(savedAgain);
        assertTrue(savedAgain.getBoolean("pendingPublishReauthorization"));
    }
}
