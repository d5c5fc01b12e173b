/*
 * Tests the customer-support entry points against the Helpshift library as configured here. Each
 * test builds a fresh activity, sets the number of unread replies through Helpshift.unreadReplies
 * and calls Init. It then reads what reaches the game from the Unity log tag, and what reaches
 * Helpshift from the FAQ intent's config. Posted work runs when idle drains the main looper, so
 * the helpers idle after each call.
 */
package com.nordanix.plugins.acustomersupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ACustomerSupportTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        // unreadReplies is static, so it is reset here to keep a count from an earlier test out of
        // this one.
        com.helpshift.Helpshift.unreadReplies = 0;
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles because Init posts work, including the first notification count that reaches the game.
     */
    private static void init(int tierConversationEnabled) {
        ACustomerSupport.Init("Support", "key", "example.helpshift.com", "app", "player-1", new String[] { "vip", "beta" }, tierConversationEnabled);
        idle();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> launch() {
        ACustomerSupport.Launch();
        idle();
        Intent faqs = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.helpshift.Helpshift.ACTION_SHOW_FAQS, faqs.getAction());
        return (Map<String, Object>) faqs.getSerializableExtra(com.helpshift.Helpshift.EXTRA_CONFIG);
    }

    @SuppressWarnings("unchecked")
    private static List<String> tags(Map<String, Object> config) {
        // The tags come as a String[] inside the metadata and are wrapped in a list for contains
        // checks.
        return Arrays.asList((String[]) ((Map<String, Object>) config.get("hs-custom-metadata")).get("hs-tags"));
    }

    @Test
    public void launchShowsFaqsWithTheUsersTierValueTagsAndData() {
        // 12345 cents should show as lifetimeValue 123.45 and fall in tier3. That is below the
        // threshold of 4 passed to init, so Contact Us is off.
        prefs("glushared").edit().putLong("lifetime-value-cents", 12345).commit();
        init(4);
        ACustomerSupport.SetUserData(Collections.singletonMap("level", "12"));
        Map<String, Object> config = launch();
        assertEquals(false, config.get("enableContactUs"));
        assertEquals(true, config.get("requireEmail"));
        Map<?, ?> metadata = (Map<?, ?>) config.get("hs-custom-metadata");
        assertEquals("123.45", metadata.get("lifetimeValue"));
        assertEquals("12", metadata.get("level"));
        // Sorted before comparing, so the order in which the tags arrive doesn't matter.
        assertArrayEquals(new String[] { "beta", "tier3", "vip" }, tags(config).stream().sorted().toArray());
    }

    @Test
    public void notificationCountReachesTheGameOnInitAndQuery() {
        com.helpshift.Helpshift.unreadReplies = 3;
        init(0);
        // Only the last Unity message is checked, so earlier ones from Init don't count.
        assertEquals("Support.onNotificationCountUpdated(3)", logs("Unity").get(logs("Unity").size() - 1));
        com.helpshift.Helpshift.unreadReplies = 5;
        ACustomerSupport.QueryNotifications();
        idle();
        assertEquals("Support.onNotificationCountUpdated(5)", logs("Unity").get(logs("Unity").size() - 1));
    }

    @Test
    public void resumeRefreshesTheCountOnlyAfterALaunch() {
        init(0);
        int before = logs("Unity").size();
        ACustomerSupport.Resume();
        idle();
        assertEquals(before, logs("Unity").size());
        launch();
        com.helpshift.Helpshift.unreadReplies = 2;
        ACustomerSupport.Resume();
        idle();
        assertEquals("Support.onNotificationCountUpdated(2)", logs("Unity").get(logs("Unity").size() - 1));
    }

    @Test
    public void setUserIdReachesHelpshift() {
        init(0);
        ACustomerSupport.SetUserId("player-2");
        idle();
        assertTrue(logs("Helpshift").contains("setUserIdentifier player-2"));
    }

    @Test
    public void contactUsIsHiddenBelowTheTierUnlessANotificationIsUnread() {
        init(1);
        assertEquals(false, launch().get("enableContactUs"));
        com.helpshift.Helpshift.unreadReplies = 1;
        ACustomerSupport.QueryNotifications();
        idle();
        // With a notification unread, the key is left out altogether rather than set to true.
        assertFalse(launch().containsKey("enableContactUs"));
    }

    @Test
    public void tierCountsTheThresholdsTheLifetimeValueMeets() {
        init(0);
        // Each pair is cents and the expected tier tag: 4999 is already tier1, 5000 moves to tier2
        // and 50000 to tier4. The preference is rewritten before each launch without another init,
        // so the tier is read at launch.
        long[][] valueAndTier = { { 0, 0 }, { 4999, 1 }, { 5000, 2 }, { 50000, 4 } };
        for (long[] pair : valueAndTier) {
            prefs("glushared").edit().putLong("lifetime-value-cents", pair[0]).commit();
            assertTrue(pair[0] + " cents", tags(launch()).contains("tier" + pair[1]));
        }
    }

    @Test
    public void initMovesTheLifetimeValueFromACustomerSupportPreferences() {
        // Values in the older ACustomerSupport preferences are cents as well, so 777 shows as
        // 7.77.
        prefs("ACustomerSupport").edit().putLong("lifetimeValue", 777).commit();
        init(0);
        // Reads 0 rather than the default -1, so the old key is zeroed, not removed.
        assertEquals(0, prefs("ACustomerSupport").getLong("lifetimeValue", -1));
        assertEquals("7.77", ((Map<?, ?>) launch().get("hs-custom-metadata")).get("lifetimeValue"));
    }

    @Test
    public void firstDayOfPlayingIsTaggedWithinTheFirst24Hours() {
        // install-timestamp is in seconds, so now is taken in seconds; 23 and 25 hours sit on
        // either side of the 24-hour limit.
        long now = System.currentTimeMillis() / 1000;
        prefs("glushared").edit().putLong("install-timestamp", now - 23 * 3600).commit();
        init(0);
        assertTrue(tags(launch()).contains("isFirstDayOfPlaying"));
        prefs("glushared").edit().putLong("install-timestamp", now - 25 * 3600).commit();
        init(0);
        assertFalse(tags(launch()).contains("isFirstDayOfPlaying"));
    }
}
