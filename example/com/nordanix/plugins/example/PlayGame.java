/*
 * Drives the plugins the way a game's scripts would, in a single Robolectric test. It seeds
 * preferences, package info and graph data, then calls AJavaTools, ACustomerSupport, FacebookGlu
 * and AAds in turn and prints each step through say. Work the plugins post to the main looper runs
 * when idle() drains it, so calls that post are followed by idle() before their results are read.
 * UnityPlayer.currentActivity is set before any plugin call, because the plugins take their
 * activity from it.
 */
package com.nordanix.plugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Graph;
import com.facebook.widget.WebDialog;
import com.helpshift.Helpshift;
import com.nordanix.plugins.aads.AAds;
import com.nordanix.plugins.acustomersupport.ACustomerSupport;
import com.nordanix.plugins.ajavatools.AJavaTools;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part: calls the plugins' entry points as a game's scripts would, and prints
 * every message that reaches Unity and the plugins' log. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame {
    static {
        // These are set in a static block so they are in place before any class creates an slf4j
        // simple logger, which reads these properties when it first starts. Debug level lets lines
        // such as the notification count's debug message through.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
    }

    /**
     * Runs every task queued on the main looper, which is where AndroidUtils.runOnUIThread posts
     * work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void say(String line) {
        System.out.println(">>> " + line);
    }

    /**
     * Clicks a button of the most recent dialog, then drains the looper so the click's follow-up
     * work runs. android.R.id.button1 is the positive button and button2 the negative one, which
     * FacebookGluTest treats as Send and cancel.
     */
    private static void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    @Test
    public void play() throws Exception {
        // Echoes every android.util.Log call to standard output as it is made, so plugin and Unity
        // messages interleave with the say lines.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        // Version 3 decides which per-version run count AJavaTools.init moves. With the counts
        // below, runcount 12 and runcount-3 4 go to glushared as run-count and run-count-3, while
        // runcount-2 8 stays in ajt, as AJavaToolsTest checks for version 7.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 3;

        say("AJavaTools: an older version of the game left run counts in \"ajt\"");
        activity.getSharedPreferences("ajt", 0).edit().putInt("runcount", 12).putInt("runcount-3", 4).putInt("runcount-2", 8).commit();
        AJavaTools.init(false);
        say("advertising ID " + AJavaTools.getAdvertisingId() + ", opted out " + AJavaTools.getAdvertisingIdOptOutFlag());
        say("run counts in glushared " + activity.getSharedPreferences("glushared", 0).getAll() + ", left in ajt " + activity.getSharedPreferences("ajt", 0).getAll());
        // The value is in cents, so 12345 is 123.45. AJavaToolsTest shows it lands in glushared
        // under lifetime-value-cents, which the customer-support launch reads.
        AJavaTools.setLifetimeValue(12345);
        say("lifetime value " + AJavaTools.getLifetimeValue());

        say("Customer support: two tags, Contact Us from tier 4");
        // The last argument is the tier from which Contact Us is offered. By
        // ACustomerSupportTest's thresholds, 12345 cents falls in tier3, below 4.
        ACustomerSupport.Init("SupportListener", "api-key", "example.helpshift.com", "game_platform", "player-1", new String[] { "vip", "beta" }, 4);
        // Drains the work Init posts, including the first notification count sent to
        // SupportListener.
        idle();
        ACustomerSupport.SetUserData(Collections.singletonMap("level", "12"));
        // The launch starts the FAQ activity; after idle it is the next started activity, and its
        // config extra carries the options and metadata read below.
        ACustomerSupport.Launch();
        idle();
        @SuppressWarnings("unchecked")
        Map<String, Object> config = (Map<String, Object>) shadowOf(activity).getNextStartedActivity().getSerializableExtra(Helpshift.EXTRA_CONFIG);
        @SuppressWarnings("unchecked")
        Map<String, Object> metadata = new HashMap<>((Map<String, Object>) config.get("hs-custom-metadata"));
        // hs-tags arrives as a String[], whose toString prints only a type and hash, so it is
        // wrapped in a list to print the tags themselves.
        metadata.put("hs-tags", Arrays.asList((String[]) metadata.get("hs-tags")));
        say("FAQ screen got enableContactUs=" + config.get("enableContactUs") + ", requireEmail=" + config.get("requireEmail") + ", metadata " + metadata);
        // Because it comes after a launch, Resume refreshes the notification count, per
        // ACustomerSupportTest; before any launch it sends nothing.
        ACustomerSupport.Resume();
        idle();
        // With two unread replies set, the query should send onNotificationCountUpdated(2) to
        // SupportListener.
        Helpshift.unreadReplies = 2;
        ACustomerSupport.QueryNotifications();
        // The new ID reaches Helpshift as setUserIdentifier once the looper is drained.
        ACustomerSupport.SetUserId("player-2");
        idle();

        say("Social: the app ID in the manifest's meta-data, the graph holds a user and friends");
        Bundle metaData = new Bundle();
        metaData.putString("com.facebook.sdk.ApplicationId", "4242");
        // The app ID goes into the package's meta-data before FacebookGlu.Init, the same order
        // FacebookGluTest's setUp uses; GetAppID then reports 4242.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        // Graph.DATA answers graph requests by path: me for the user info, plus the two friend
        // lists that login sends on to the game.
        Graph.DATA.put("me", new JSONObject("{\"id\":\"1\",\"name\":\"Ann\",\"username\":\"ann\"}"));
        Graph.DATA.put("me/friends", new JSONObject("{\"data\":[{\"id\":\"2\",\"name\":\"Bo\"},{\"id\":\"3\",\"name\":\"Di\"}]}"));
        Graph.DATA.put("me/invitable_friends", new JSONObject("{\"data\":[{\"id\":\"t4\",\"name\":\"Cy\"}]}"));
        FacebookGlu.Init("FacebookListener");
        FacebookGlu.Login();
        idle();
        say("app ID " + FacebookGlu.GetAppID() + ", token " + FacebookGlu.GetAccessToken() + ", name " + FacebookGlu.GetUserInfo("name")
                + ", publish_actions " + FacebookGlu.HasPermission("publish_actions"));
        Map<String, String> story = new HashMap<>();
        story.put("name", "New high score");
        story.put("link", "https://example.com/game");
        // Each call gets its own copy of the story, so whatever one call does to its map can't
        // reach the next. With pop-ups off, it posts straight to me/feed and reports success with
        // the new post ID.
        FacebookGlu.Post(new HashMap<>(story), false);
        idle();
        say("Post with pop-ups: the feed dialog, Send");
        // With pop-ups on and no Facebook app installed, a feed dialog opens; its positive button
        // sends the post.
        FacebookGlu.Post(new HashMap<>(story), true);
        idle();
        press(android.R.id.button1);
        say("Request: the requests dialog, once Send, once Cancel");
        Map<String, String> invite = Collections.singletonMap("message", "Play with me");
        FacebookGlu.Request(true, new HashMap<>(invite));
        idle();
        press(android.R.id.button1);
        FacebookGlu.Request(true, new HashMap<>(invite));
        idle();
        press(android.R.id.button2);
        // FacebookGluTest expects AppEventsLogger to log activateApp 4242 after this pause and
        // resume.
        FacebookGlu.onPause("4242");
        FacebookGlu.onResume("4242");
        // Logging out sends onFacebookLoginComplete(CLOSED), and IsLoggedIn turns false.
        FacebookGlu.Logout();
        idle();
        say("logged in " + FacebookGlu.IsLoggedIn());

        say("Ads: two interstitials");
        // Each call asks PlayHaven first and then Chartboost for the same ID, as AAdsTest checks.
        AAds.ShowInterstitial("level-end");
        AAds.ShowInterstitial("main-menu");
    }
}
