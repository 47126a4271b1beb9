/*
 * Robolectric tests of how the main activity drives Facebook login, friends, requests and sharing,
 * in-app billing, rewarded video ads, Firebase Analytics and Localytics, all through its bridge
 * messages and value queries. These services report their calls in the log, so the tests check
 * outcomes by counting log lines under a tag. Each test calls start to build a fresh activity,
 * send to post a message and drain the main looper, and answer to complete whatever activity was
 * started for a result.
 */
package com.meltevel.bakeacake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.eltenix.core.logic.SDKClient;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** MainActivity's jobs on Facebook, billing, the rewarded video ad, Firebase and Localytics. */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest
{
    /**
     * The product id that storeSells stocks the store with and that every purchase asks for.
     */
    private static final String SKU = "meltevel.bake.rubies.10";

    private ActivityController<MainActivity> m_controller;
    private MainActivity m_activity;

    @Before
    public void setUp()
    {
        System.setProperty("eltenix.server.url", "http://127.0.0.1:9/");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        // The stand-ins' state outlives a test: start each one signed out, with no graph data and an empty store.
        LoginManager.getInstance().logOut();
        GraphRequest.setGraphData("/me", null);
        GraphRequest.setGraphData("/me/friends", null);
        BillingClient.setTestStore(null, null);
    }

    private void start()
    {
        // setup takes the activity through create, start and resume; the controller is kept so a
        // test can later deliver a new intent through it.
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        m_activity = m_controller.get();
    }

    private void send(String msg, String json)
    {
        // Prefixes ~~json~~ to the JSON, as every message here does, then idles so that callbacks
        // posted to the main thread run before the test asserts.
        m_activity.sendNativeBridgeMessage(msg, "~~json~~" + json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the next activity MainActivity started for a result; returns the intent it started. */
    private Intent answer(int resultCode, Intent data)
    {
        // If nothing was started for a result the lookup gives null and this throws, so answer
        // must only follow a send that starts an activity.
        Intent started = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        shadowOf(m_activity).receiveResult(started, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private void signIn()
    {
        send("fb::login", "");
        // Answers the login with a token, a user id and a name, which the tests then read back
        // through obtainValue.
        answer(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "tok1")
                .putExtra(LoginManager.EXTRA_USER_ID, "42").putExtra(LoginManager.EXTRA_USER_NAME, "Ann"));
    }

    private static int count(String tag, String text)
    {
        // Counts the log items under tag whose message contains text anywhere, so a short text
        // also matches longer lines.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                n++;
            }
        }
        return n;
    }

    private static boolean bridged(String actionAndJson)
    {
        // A bridged message is logged as the action, a space, then its JSON; a pattern ending in a
        // space therefore matches that action with any payload.
        return count("BakeACake", "NativeBridgeCallback.messageReceived: " + actionAndJson) > 0;
    }

    @Test
    public void fbLoginSignsInAndReportsCancelAndError() throws Exception
    {
        GraphRequest.setGraphData("/me", new JSONObject("{\"gender\":\"female\"}"));
        start();
        // Before sign-in the login status is false and the user name is empty.
        assertEquals("false", m_activity.obtainValue("isFBLoggedIn"));
        assertEquals("", m_activity.obtainValue("fbUserName"));

        signIn();
        assertTrue(bridged("facebookLoggedIn ") && bridged("fbAccessTokenReceived tok1"));
        // Sign-in asks for friends exactly once, logged as requestFBFriends true, and the gender
        // comes from the /me graph data set at the top of the test.
        assertEquals(1, count("BakeACake", "requestFBFriends true"));
        assertTrue(bridged("facebookUserWasUpdated "));
        assertEquals("true", m_activity.obtainValue("isFBLoggedIn"));
        assertEquals("Ann", m_activity.obtainValue("fbUserName"));
        assertEquals("42", m_activity.obtainValue("fbUserId"));
        assertEquals("female", m_activity.obtainValue("fbUserGender"));

        send("fb::login", "");
        // The second login is canceled, and the login intent it started asked for both
        // public_profile and user_friends.
        assertTrue(answer(Activity.RESULT_CANCELED, null).getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS)
                .containsAll(Arrays.asList("public_profile", "user_friends")));
        assertTrue(bridged("facebookLoginCancel "));
        send("fb::login", "");
        // RESULT_FIRST_USER, which is neither OK nor canceled, is reported as a login error.
        answer(Activity.RESULT_FIRST_USER, null);
        assertTrue(bridged("facebookLoginError "));
    }

    @Test
    public void fbLogoutSignsOut()
    {
        start();
        signIn();
        assertEquals("true", m_activity.obtainValue("isFBLoggedIn"));
        send("fb::logout", "");
        // Logging out clears the status and the user id and bridges facebookLoggedOut once.
        assertEquals("false", m_activity.obtainValue("isFBLoggedIn"));
        assertEquals("", m_activity.obtainValue("fbUserId"));
        assertEquals(1, count("BakeACake", "messageReceived: facebookLoggedOut"));
    }

    @Test
    public void fbFriendsComeFromTheFriendsRequest() throws Exception
    {
        GraphRequest.setGraphData("/me/friends", new JSONObject("{\"data\":[{\"id\":\"7\",\"name\":\"Bo\","
                + "\"gender\":\"male\",\"picture\":{\"data\":{\"url\":\"https://pix/7.jpg\"}}}]}"));
        start();
        // There are no friends before sign-in; the friends request runs as part of signing in.
        assertEquals("0", m_activity.obtainValue("fbFriendsCount"));
        signIn();
        assertEquals("1", m_activity.obtainValue("fbFriendsCount"));
        String friend = m_activity.obtainValue("fbFriend:0");
        assertTrue(friend.startsWith("~~json~~"));
        JSONObject o = new JSONObject(friend.substring("~~json~~".length()));
        // The friend comes back as ~~json~~ prefixed JSON, and its picture URL, read from
        // picture.data.url, comes back with http where the graph data had https.
        assertEquals("7 Bo male http://pix/7.jpg", o.getString("userId") + " " + o.getString("userName") + " "
                + o.getString("userGender") + " " + o.getString("userPix"));
        assertEquals(friend, m_activity.obtainValue("fbFriendById:7"));
        // An index past the end and an unknown id both give the empty string.
        assertEquals("", m_activity.obtainValue("fbFriend:1"));
        assertEquals("", m_activity.obtainValue("fbFriendById:8"));
    }

    @Test
    public void fbInviteFriendsShowsTheRequestAndGetsItsResult()
    {
        start();
        send("fb::inviteFriends", "{\"msg\":\"Come\",\"title\":\"Cake\",\"data\":\"d1\",\"users\":[\"7\",\"8\"]}");
        Intent started = answer(Activity.RESULT_OK, new Intent().putExtra(GameRequestDialog.EXTRA_REQUEST_ID, "r1")
                .putStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS, new ArrayList<String>(Arrays.asList("7", "8"))));
        // The request's msg, title, data and users arrive as the dialog's message, title, data and
        // recipients extras.
        assertEquals("Come Cake d1 [7, 8]", started.getStringExtra(GameRequestDialog.EXTRA_MESSAGE) + " "
                + started.getStringExtra(GameRequestDialog.EXTRA_TITLE) + " " + started.getStringExtra(GameRequestDialog.EXTRA_DATA)
                + " " + started.getStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS));
        // The result's request id and recipients are logged by the dialog's onSuccess.
        assertEquals(1, count("BakeACake", "m_fbRequestDialog.onSuccess: r1 / [7, 8]"));
    }

    @Test
    public void fbShareReportsCompletedCanceledAndError()
    {
        start();
        String link = "{\"link\":\"http://bake.example/cake\"}";
        send("fb::share1", link);
        // The link from the message becomes the share intent's link extra, and an OK result with a
        // post id bridges facebookShareCompleted with that id.
        Intent started = answer(Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "p1"));
        assertEquals("http://bake.example/cake", started.getStringExtra(ShareDialog.EXTRA_LINK));
        assertTrue(bridged("facebookShareCompleted p1"));
        // A canceled result and RESULT_FIRST_USER map to facebookShareCanceled and
        // facebookShareError.
        send("fb::share1", link);
        answer(Activity.RESULT_CANCELED, null);
        assertTrue(bridged("facebookShareCanceled "));
        send("fb::share1", link);
        answer(Activity.RESULT_FIRST_USER, null);
        assertTrue(bridged("facebookShareError "));
    }

    @Test
    public void purchaseWithoutProductsPaysNothing()
    {
        start();
        // The store reports ready even with no products, and an unknown product then reads price
        // 0, an empty price string and currency n/a.
        assertEquals("true", m_activity.obtainValue("appStoreReady"));
        assertEquals("0", m_activity.obtainValue("appStorePrice:" + SKU));
        assertEquals("", m_activity.obtainValue("appStorePriceStr:" + SKU));
        assertEquals("n/a", m_activity.obtainValue("appStoreCurrency:" + SKU));
        send("purchaseProduct", "{\"name\":\"" + SKU + "\"}");
        // Buying it bridges purchaseError with ITEM_UNAVAILABLE and logs no purchase event.
        assertTrue(bridged("purchaseError n/a:ITEM_UNAVAILABLE"));
        assertFalse(bridged("purchaseComplete"));
        assertEquals(0, count("AppEventsLogger", "logPurchase"));
    }

    private static boolean paid(String orderId)
    {
        // True once the SDK's user data storage holds a transaction under orderId.
        return SDKClient.getInstance().getUsersStorages().getUserDataStorage().hasTransaction(orderId);
    }

    private void storeSells(String orderId)
    {
        // Stocks the store with one product at 1990000 micros in USD and a purchase carrying
        // orderId in its JSON, then starts the activity and buys the product.
        BillingClient.setTestStore(Arrays.asList(new SkuDetails(SKU, "$1.99", 1990000L, "USD")),
                new Purchase(orderId, SKU, "ptok1", "{\"orderId\":\"" + orderId + "\"}"));
        start();
        send("purchaseProduct", "{\"name\":\"" + SKU + "\"}");
    }

    @Test
    public void purchaseWithTheStoresProductCompletesAndIsConsumed()
    {
        storeSells("GPA.1234-5678-9012-34567");
        // The price reads 1990000 / 1000000 = 1.99, and the price string shows the same 1.99
        // rather than the formatted $1.99.
        assertEquals("1.99", m_activity.obtainValue("appStorePrice:" + SKU));
        assertEquals("1.99", m_activity.obtainValue("appStorePriceStr:" + SKU));
        assertEquals("USD", m_activity.obtainValue("appStoreCurrency:" + SKU));
        assertTrue(bridged("purchaseComplete " + SKU + ":true"));
        assertFalse(bridged("invalidInAppPurchasingTokenFormat"));
        // The purchase is consumed once with OK, logged once as 1.99 USD, and recorded as a
        // transaction under its order id.
        assertEquals(1, count("BakeACake", "onConsumeResponse: " + BillingClient.BillingResponse.OK));
        assertEquals(1, count("AppEventsLogger", "logPurchase: 1.99 USD"));
        assertTrue(paid("GPA.1234-5678-9012-34567"));
    }

    @Test
    public void purchaseWithABadOrderIdIsFlaggedAndNotPaid()
    {
        storeSells("12345");
        // With order id 12345 the purchase still completes, but it is flagged invalid, logs no
        // purchase event and is not recorded as a transaction.
        assertTrue(bridged("invalidInAppPurchasingTokenFormat true"));
        assertTrue(bridged("purchaseComplete " + SKU + ":true"));
        assertEquals(0, count("AppEventsLogger", "logPurchase"));
        assertFalse(paid("12345"));
        // Localytics then gets no customer value, but the flag.
        send("localytics::tagEvent", "{\"eventName\":\"buy\",\"customerValueIncrease\":\"199\"}");
        assertEquals(0, count("Localytics", "customer value"));
        assertEquals(1, count("Localytics", "setProfileAttribute: ORGANIZATION invalidInAppPurchasingTokenFormat=true"));
    }

    @Test
    public void rewardedVideoPlaysOnlyOnceLoaded()
    {
        start();
        // Playing before any load does nothing, so nothing is dismissed; after the load bridges
        // fyberDidReceiveVideo, playing ends with fyberDidDismissVideo engaged.
        send("fyber::playRewardedVideo", "");
        assertFalse(bridged("fyberDidDismissVideo"));
        send("fyber::loadRewardedVideo", "");
        assertTrue(bridged("fyberDidReceiveVideo "));
        send("fyber::playRewardedVideo", "");
        assertTrue(bridged("fyberDidDismissVideo engaged"));
    }

    @Test
    public void analyticsReachFirebaseAndLocalytics()
    {
        start();
        send("initBfg", "");
        // initBfg sets the Firebase user id to the device's ANDROID_ID, dev1 from setUp.
        assertEquals(1, count("FirebaseAnalytics", "setUserId: dev1"));
        send("firebase::setUserProperties", "{\"chef\":\"pro\"}");
        assertEquals(1, count("FirebaseAnalytics", "setUserProperty: chef=pro"));
        // logEvent uses eventName as the event's name and logs cakes=3 among its parameters.
        send("firebase::logEvent", "{\"eventName\":\"bake\",\"cakes\":\"3\"}");
        assertEquals(1, count("FirebaseAnalytics", "logEvent: bake"));
        assertEquals(1, count("FirebaseAnalytics", "cakes=3"));

        send("localytics::tagEvent", "{\"eventName\":\"shop\"}");
        // tagEvent logs the event name together with all of the message's fields, eventName
        // included.
        assertEquals(1, count("Localytics", "tagEvent: shop {eventName=shop}"));
        send("localytics::tagEvent", "{\"eventName\":\"buy\",\"customerValueIncrease\":\"199\"}");
        // A customerValueIncrease of 199 is logged as a customer value increase of +199.
        assertEquals(1, count("Localytics", "(customer value +199)"));
        send("localytics::setValue", "{\"level\":\"5\"}");
        // setValue stores each field as a profile attribute in the ORGANIZATION scope.
        assertEquals(1, count("Localytics", "setProfileAttribute: ORGANIZATION level=5"));
        send("localytics::setCustomerId", "{\"customerId\":\"c1\"}");
        assertEquals(1, count("Localytics", "setCustomerId: c1"));
        // A new intent delivered to the activity is passed on to Localytics' onNewIntent.
        m_controller.newIntent(new Intent("bake.OPEN"));
        assertEquals(1, count("Localytics", "onNewIntent: Intent { act=bake.OPEN"));
    }
}
