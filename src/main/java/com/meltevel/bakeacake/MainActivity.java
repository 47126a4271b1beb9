/*
 * Qt-hosted game activity that acts as the Android side of a string-based native bridge. The game
 * calls sendNativeBridgeMessage to trigger actions and obtainValue to read values, and results
 * flow back later as NativeBridgeCallback.messageReceived events. onCreate wires up analytics,
 * rewarded video ads, Facebook login and game-request callbacks, and the Play Billing client; the
 * login, game request and share dialogs all share one CallbackManager fed from onActivityResult.
 * Structured parameters travel as JSON strings prefixed with ~~json~~ and are parsed by
 * jsonObjectFromParam. Billing runs as setup, then a product-detail query that fills
 * m_skuDetailsList for price lookups, then purchase flows whose results are reported, logged as
 * revenue when allowed, and consumed; local notifications are scheduled with AlarmManager, keyed
 * by fire time and kept in shared preferences so later runs can cancel them.
 */
package com.meltevel.bakeacake;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.eltenix.core.ElteNix;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.localytics.android.Localytics;
import com.meltevel.NativeBridgeCallback;
import com.meltevel.RootUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    /**
     * Pending alarms created in this run, keyed by fire time in milliseconds. The map is empty
     * after a restart, so cancelAlarm falls back to rebuilding the PendingIntent, while the
     * "alarms" shared preferences hold the same keys across runs.
     */
    private HashMap<Long,PendingIntent>         m_alarmPendingIntents = new HashMap<Long,PendingIntent>();
    /**
     * Sticky flag: once any purchase's order id fails isValidInAppPurchasingTokenFormat, it stays
     * true for this activity instance. While set, revenue is not logged to Facebook or ElteNix,
     * Localytics events drop the customer value, and each tagged event also sets a profile
     * attribute.
     */
    private boolean                             m_invalidInAppPurchasingTokenFormat = false;
    private BillingClient                       m_billingClient;
    private FirebaseAnalytics                   m_firebaseAnalytics;
    private RewardedVideoAd                     m_rewardedVideoAd;
    private CallbackManager                     m_fbCallbackManager;
    private AppEventsLogger                     m_fbLogger;
    /**
     * Friends array from the last successful /me/friends response. It is null until then, and
     * obtainValue treats null as zero friends.
     */
    private JSONArray                           m_jsonFBFriends;
    private GameRequestDialog                   m_fbRequestDialog;
    /**
     * These hold "n/a" until the Graph "me" request succeeds; optString then stores an empty
     * string for any field the response lacks.
     */
    private String                              m_fbUserGender   = "n/a";
    private String                              m_fbUserEmail    = "n/a";
    /**
     * Set to true only when billing setup finishes with OK.
     */
    private boolean                             m_billingReady;
    /**
     * Product details from the SKU query. The list is null until that query succeeds, so price
     * lookups return their fallbacks before then.
     */
    private List<SkuDetails>                    m_skuDetailsList;

    /**
     * The order matters here: window setup comes before super.onCreate, SDKs are initialised next,
     * and billing starts last, so its callbacks can rely on m_fbLogger and the bridge being ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature and fullscreen flags are set before super.onCreate because a window
        // feature must be requested before content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        hideDecorView();

        ElteNix.init(this, "YOUR_ELTENIX_APP_ID", "YOUR_ELTENIX_SECRET");

        m_firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        m_rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener turns ad events into bridge messages: one when a load succeeds, one when it
        // fails, and one on close saying whether a reward was granted.
        m_rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener(){
            // Set by onRewarded and read in onRewardedVideoAdClosed.
            private boolean m_engaged;

            @Override
            public void onRewardedVideoAdLoaded()
            {
                NativeBridgeCallback.messageReceived("fyberDidReceiveVideo", "");
            }

            @Override
            public void onRewardedVideoAdOpened()
            {
            }

            @Override
            public void onRewardedVideoStarted()
            {
            }

            @Override
            public void onRewardedVideoAdClosed()
            {
                // Sends "engaged" if onRewarded ran during this video, otherwise "closed".
                NativeBridgeCallback.messageReceived("fyberDidDismissVideo", m_engaged ? "engaged" : "closed");
                // Reset after reporting so the next video starts as not engaged.
                m_engaged        = false;
            }

            @Override
            public void onRewarded(RewardItem rewardItem)
            {
                m_engaged = true;
            }

            @Override
            public void onRewardedVideoAdLeftApplication()
            {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i)
            {
                NativeBridgeCallback.messageReceived("fyberDidFailToReceiveVideo", "");
            }
        });

        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(this);

        // A single callback manager serves the login, game request and share dialogs;
        // onActivityResult forwards activity results to it.
        m_fbCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(m_fbCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        Log.d("BakeACake", "FacebookCallback.onSuccess: " + loginResult.toString());
                        // After login the game gets a login event and then the raw access token,
                        // and the friend list is fetched in the background.
                        NativeBridgeCallback.messageReceived("facebookLoggedIn", "");
                        NativeBridgeCallback.messageReceived("fbAccessTokenReceived", loginResult.getAccessToken().getToken());
                        requestFBFriends();

                        // Fetches profile fields with the new token. Gender and email are only
                        // updated once this callback runs, which the facebookUserWasUpdated
                        // message signals to the game.
                        Utility.getGraphMeRequestWithCacheAsync(
                                loginResult.getAccessToken().getToken(),
                                new Utility.GraphMeRequestWithCacheCallback() {
                                    @Override
                                    public void onSuccess(JSONObject userInfo)
                                    {
                                        m_fbUserGender = userInfo.optString("gender");
                                        m_fbUserEmail = userInfo.optString("email");
                                        Log.d("BakeACake", "GraphMeRequestWithCacheCallback.onSuccess: " + userInfo.toString());
                                        NativeBridgeCallback.messageReceived("facebookUserWasUpdated", "");
                                    }
                                    @Override
                                    public void onFailure(FacebookException error)
                                    {
                                        error.printStackTrace();
                                    }
                                });
                    }

                    @Override
                    public void onCancel()
                    {
                        Log.d("BakeACake", "FacebookCallback.onCancel");
                        NativeBridgeCallback.messageReceived("facebookLoginCancel", "");
                    }

                    @Override
                    public void onError(FacebookException exception)
                    {
                        Log.d("BakeACake", "FacebookCallback.onError: " + exception.toString());
                        NativeBridgeCallback.messageReceived("facebookLoginError", "");
                    }
                });

        // Game request results are only logged; no bridge message reports them.
        m_fbRequestDialog = new GameRequestDialog(this);
        m_fbRequestDialog.registerCallback(m_fbCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result)
            {
                Log.d("BakeACake", "m_fbRequestDialog.onSuccess: " + result.getRequestId() + " / " + result.getRequestRecipients());
            }

            @Override
            public void onCancel()
            {
                Log.d("BakeACake", "m_fbRequestDialog.onCancel");
            }

            @Override
            public void onError(FacebookException error)
            {
                Log.d("BakeACake", "m_fbRequestDialog.onError: " + error.toString());
            }
        });

        m_fbLogger = AppEventsLogger.newLogger(this);

        initBilling();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the Facebook SDK deliver the results of login, game request and share
        // activities to the callbacks registered on m_fbCallbackManager.
        m_fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this newest intent instead of the one that
        // started the activity.
        setIntent(intent);
        Localytics.onNewIntent(this, intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The rewarded video ad follows the activity lifecycle: it is resumed after
        // super.onResume, and paused or destroyed before the matching super calls.
        m_rewardedVideoAd.resume(this);
    }

    @Override
    public void onPause()
    {
        m_rewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        m_rewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    /**
     * Dispatches commands from the game. msg picks the action and param carries its data, usually
     * as a ~~json~~ prefixed JSON object. When that data does not parse, jsonObjectFromParam
     * returns null and the branch does nothing. Results come back later as NativeBridgeCallback
     * messages; the return value is always an empty string.
     */
    public String sendNativeBridgeMessage(String msg, String param)
    {
        Log.d("BakeACake", "MainActivity.sendNativeBridgeMessage: " + msg + " " + param);

        // Every JSON key, including eventName and customerValueIncrease, is copied into the
        // attribute map as a string. For example,
        // ~~json~~{"eventName":"Buy","customerValueIncrease":"199"} tags event Buy with both keys
        // as attributes and a customer value of 199, unless a purchase token was flagged invalid.
        if ("localytics::tagEvent".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                Map<String, String> attributes = new HashMap<String, String>();
                Iterator<String> iter = jsonObj.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    attributes.put(key, jsonObj.optString(key));
                }
                if (jsonObj.has("customerValueIncrease") && !m_invalidInAppPurchasingTokenFormat ) {
                    // customerValueIncrease must be a decimal integer string, since Long.parseLong
                    // throws on anything else, including the empty string.
                    Log.d("BakeACake", "customerValueIncrease: " + Long.parseLong(jsonObj.optString("customerValueIncrease")));
                    Localytics.tagEvent(jsonObj.optString("eventName"), attributes, Long.parseLong(jsonObj.optString("customerValueIncrease")));
                }
                else {
                    Localytics.tagEvent(jsonObj.optString("eventName"), attributes);
                }

                if (m_invalidInAppPurchasingTokenFormat) {
                    Localytics.setProfileAttribute("invalidInAppPurchasingTokenFormat", "true", Localytics.ProfileScope.ORGANIZATION);
                }
            }
        }
        else if ("localytics::setValue".equals(msg)) {
            // Each key/value pair becomes an organization-scoped Localytics profile attribute.
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                Iterator<String> iter = jsonObj.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    Localytics.setProfileAttribute(key, jsonObj.optString(key), Localytics.ProfileScope.ORGANIZATION);
                }
            }
        }
        else if ("localytics::setCustomerId".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                Localytics.setCustomerId(jsonObj.optString("customerId"));
            }
        }
        else if ("fb::login".equals(msg)) {
            // The result arrives through the LoginManager callback registered in onCreate.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
        }
        else if ("fb::logout".equals(msg) || "fb::reset".equals(msg)) {
            // Both messages log out and report facebookLoggedOut at once; no confirmation from the
            // SDK is awaited.
            LoginManager.getInstance().logOut();
            NativeBridgeCallback.messageReceived("facebookLoggedOut", "");
        }
        else if ("fb::inviteFriends".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                // Builds a game request from msg, title and data. If a users array is given, its
                // entries become the preselected recipients; otherwise none are set.
                GameRequestContent.Builder builder = new GameRequestContent.Builder()
                        .setMessage(jsonObj.optString("msg"))
                        .setTitle(jsonObj.optString("title"))
                        .setData(jsonObj.optString("data"));

                JSONArray users = jsonObj.optJSONArray("users");
                if (users != null) {
                    List<String> list = new ArrayList<String>();
                    for (int iiUser = 0; iiUser < users.length(); iiUser++) {
                        list.add(users.optString(iiUser));
                    }
                    builder.setRecipients(list);
                }
                Log.d("Bakeacake", "fb::inviteFriends: " + jsonObj.optString("msg") + " / " + jsonObj.optString("title") + " / " + jsonObj.optString("data"));
                m_fbRequestDialog.show(builder.build());
            }
        }
        else if ("fb::share1".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(jsonObj.optString("link")))
                        .build();
                // A new ShareDialog is created for each request and registered on the shared
                // callback manager. The outcome is reported as facebookShareCompleted with the
                // post id, facebookShareCanceled, or facebookShareError.
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.registerCallback(m_fbCallbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result)
                    {
                        NativeBridgeCallback.messageReceived("facebookShareCompleted", result.getPostId());
                    }

                    @Override
                    public void onCancel()
                    {
                        NativeBridgeCallback.messageReceived("facebookShareCanceled", "");
                    }

                    @Override
                    public void onError(FacebookException error)
                    {
                        NativeBridgeCallback.messageReceived("facebookShareError", "");
                    }
                });
                shareDialog.show(content);
            }
        }
        else if ("initBfg".equals(msg)) {
            // Startup sync: refreshes the friend list and uses the Android ID as the user id for
            // Firebase and ElteNix.
            requestFBFriends();
            m_firebaseAnalytics.setUserId(getAndroidId());
            ElteNix.setUserId(getAndroidId());
            // If a token survives from an earlier session, the login and token messages are
            // replayed so the game sees the same events as after a fresh login.
            if (AccessToken.getCurrentAccessToken() != null) {
                NativeBridgeCallback.messageReceived("facebookLoggedIn", "");
                NativeBridgeCallback.messageReceived("fbAccessTokenReceived", AccessToken.getCurrentAccessToken().getToken());
            }
        }
        else if ("bfgStartService".equals(msg)) {
        }
        else if ("purchaseProduct".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                // The product id is read from the "name" key.
                String sku = jsonObj.optString("name");
                launchBillingFlow(sku);
            }
        }
        else if ("firebase::setUserProperties".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                Iterator<String> iter = jsonObj.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    // Each key becomes a Firebase user property with its value as a string.
                    m_firebaseAnalytics.setUserProperty(key, jsonObj.optString(key));
                }
            }
        }
        else if ("firebase::logEvent".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                // All keys, eventName included, go into the bundle as string parameters, and
                // eventName also names the logged event.
                Bundle bundle = new Bundle();
                Iterator<String> iter = jsonObj.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    bundle.putString(key, jsonObj.optString(key));
                }
                String eventName = jsonObj.optString("eventName");
                m_firebaseAnalytics.logEvent(eventName, bundle);
            }
        }
        else if ("eltenix::customEvent".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                // Same pattern as the Firebase event: every key becomes a string parameter, and
                // eventName names the custom event.
                CustomEventParams params = new CustomEventParams();
                Iterator<String> iter = jsonObj.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    params.putString(key, jsonObj.optString(key));
                }
                String eventName = jsonObj.optString("eventName");
                ElteNix.customEvent(eventName, params);
            }
        }
        else if ("eltenix::setUserDataWithKey".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                ElteNix.getActivePlayer().setUserData(jsonObj.optString("key"), jsonObj.optString("value"));
            }
        }
        else if ("eltenix::setCurrentLevel".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                // level, coins, rubies and tutorialStep arrive as strings and are parsed with
                // Integer.parseInt. A missing key yields an empty string from optString, which
                // parseInt rejects with NumberFormatException.
                ElteNix.setCurrentLevel(Integer.parseInt(jsonObj.optString("level")));
            }
        }
        else if ("eltenix::levelUp".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                HashMap<String, Integer> resources = new HashMap<String, Integer>();
                // Resource totals go to ElteNix as a map keyed "coins" and "rubies", alongside the
                // new level.
                resources.put("coins", Integer.parseInt(jsonObj.optString("coins")));
                resources.put("rubies", Integer.parseInt(jsonObj.optString("rubies")));
                ElteNix.levelUp(Integer.parseInt(jsonObj.optString("level")), resources);
            }
        }
        else if ("eltenix::tutorial".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                ElteNix.tutorialCompleted(Integer.parseInt(jsonObj.optString("tutorialStep")));
            }
        }
        else if ("eltenix::startProgressionEvent".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                // The event starts with an empty parameter object; only the location name is taken
                // from the message.
                ProgressionEventParams peParams = new ProgressionEventParams();

                ElteNix.startProgressionEvent(jsonObj.optString("locationName"), peParams);
            }
        }
        else if ("eltenix::endProgressionEvent".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                // Without a params object no end event is sent. The earned and spent maps are
                // optional, and their values are parsed as floats, so {"coins":"12.5"} becomes
                // coins → 12.5. isSuccess defaults to false when absent.
                JSONObject jsonParams = jsonObj.optJSONObject("params");
                if (jsonParams != null) {
                    JSONObject jsonEarned = jsonParams.optJSONObject("earned");
                    JSONObject jsonSpent = jsonParams.optJSONObject("spent");

                    ProgressionEventParams peParams = new ProgressionEventParams();

                    if (jsonEarned != null) {
                        HashMap<String, Number> earned = new HashMap<String, Number>();
                        Iterator<String> iter = jsonEarned.keys();
                        while (iter.hasNext()) {
                            final String key = iter.next();
                            earned.put(key, Float.parseFloat(jsonEarned.optString(key)));
                        }
                        peParams.setEarned(earned);
                    }

                    if (jsonSpent != null) {
                        HashMap<String, Number> spent = new HashMap<String, Number>();
                        Iterator<String> iter = jsonSpent.keys();
                        while (iter.hasNext()) {
                            final String key = iter.next();
                            spent.put(key, Float.parseFloat(jsonSpent.optString(key)));
                        }
                        peParams.setSpent(spent);
                    }

                    peParams.setSuccess(jsonParams.optBoolean("isSuccess"));

                    ElteNix.endProgressionEvent(jsonObj.optString("locationName"), peParams);
                }
            }
        }
        else if ("scheduleNotification".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                // fireDate arrives in seconds and is turned into milliseconds, so "90" becomes
                // 90000. That value is the key used by scheduleAlarm, cancelAlarm and the alarms
                // preferences.
                scheduleAlarm(Long.parseLong(jsonObj.optString("fireDate")) * 1000L, jsonObj.optString("alertBody"), jsonObj.optString("eventName"));
            }
        }
        else if ("cancelNotification".equals(msg)) {
            JSONObject jsonObj = jsonObjectFromParam(param);
            if (jsonObj != null) {
                // Must receive the same fireDate used to schedule, because the fire time is the
                // only key.
                cancelAlarm(Long.parseLong(jsonObj.optString("fireDate")) * 1000L);
            }
        }
        else if ("cancelAllNotifications".equals(msg)) {
            cancelAllAlarms();
        }
        else if ("openUrl".equals(msg)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Here param is used as the raw URL, not as ~~json~~ data.
            i.setData(Uri.parse(param));
            startActivity(i);
        }
        else if ("Apple::openRateApp".equals(msg)) {
            // Opens this app's store listing through a market: URI built from the package name.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        }
        else if ("fyber::loadRewardedVideo".equals(msg)) {
            // Loading and showing are posted to the UI thread, where the Mobile Ads rewarded video
            // object is used. The load outcome arrives through the listener set in onCreate.
            runOnUiThread(new Runnable(){
                @Override
                public void run()
                {
                    m_rewardedVideoAd.loadAd("YOUR_REWARDED_VIDEO_AD_UNIT_ID", new AdRequest.Builder().build());
                }
            });
        }
        else if ("fyber::playRewardedVideo".equals(msg)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // If no ad has loaded, nothing is shown and no message is sent back.
                    if (m_rewardedVideoAd.isLoaded()) {
                        m_rewardedVideoAd.show();
                    }
                }
            });
        }
        else if ("fyber::analyzer".equals(msg)) {
        }
        else {
            // Unknown messages are only logged.
            Log.e("BakeACake", "TODO MainActivity.sendNativeBridgeMessage: " + msg + " " + param);
        }
        return "";
    }

    /**
     * Answers synchronous queries from the game by key, always as a string: booleans as "true" or
     * "false", numbers in decimal, and friend records as ~~json~~ prefixed JSON. Unknown keys are
     * logged and yield an empty string.
     */
    public String obtainValue(String name)
    {
        Log.d("BakeACake", "MainActivity.obtainValue: " + name);

        String value = "";
        // Gives the first two characters of the default locale's language code, e.g. "en".
        if ("deviceLang".equals(name))
            value = Locale.getDefault().getLanguage().substring(0, 2);
        else if ("deviceRegion".equals(name))
            value = Locale.getDefault().getCountry();
        else if ("deviceName".equals(name))
            value = Build.MODEL;
        else if ("deviceId".equals(name))
            value = getAndroidId();
        else if ("isNetEnabled".equals(name)) {
            Log.d("BakeACake", "isNetEnabled: " + (isOnline() ? "true" : "false"));
            value = (isOnline() ? "true" : "false");
        }
        else if ("isFBLoggedIn".equals(name)) {
            boolean isLoggedIn = (AccessToken.getCurrentAccessToken() != null);
            Log.d("BakeACake", "isFBLoggedIn: " + isLoggedIn);
            value = (isLoggedIn ? "true" : "false");
        }
        else if ("jbTest".equals(name))
            value = (RootUtil.isDeviceRooted() ? "true" : "false");
        else if ("ds::checkInstalledDSCards".equals(name))
            value = "false";
        else if ("isNotificationEnabled".equals(name))
            value = "true";
        else if ("fbUserName".equals(name)) {
            // Name and id come from the Facebook SDK's current profile and are empty when no
            // profile is loaded.
            value = (Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getName() : "");
            Log.d("BakeACake", "fbUserName: " + value);
        }
        else if ("fbUserId".equals(name)) {
            value = (Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getId() : "");
            Log.d("BakeACake", "fbUserId: " + value + " / " + Profile.getCurrentProfile());
        }
        else if ("fbUserGender".equals(name)) {
            // Filled by the Graph "me" callback after login; it is "n/a" before that.
            value = m_fbUserGender;
            Log.d("BakeACake", "fbUserGender: " + value);
        }
        else if ("appStoreReady".equals(name)) {
            value = (m_billingReady ? "true" : "false");
        }
        else if (name.startsWith("appStorePriceStr:")) {
            // The SKU is the text after the colon, as in "appStorePriceStr:some.sku". A formatted
            // "$1.99" becomes "1.99" and "1,99 €" becomes "1,99". An unknown SKU's "n/a" filters
            // down to an empty string.
            final String sku = name.substring("appStorePriceStr:".length());
            SkuDetails skuDetails;
            // Keeps only digits, commas and dots of the formatted price
            value = ((skuDetails = findSkuDetails(sku)) != null ? skuDetails.getPrice() : "n/a").replaceAll("[^0-9,\\.]","");
            Log.d("BakeACake", "appStorePriceStr: " + sku + " " + value);
        }
        else if (name.startsWith("appStorePrice:")) {
            final String sku = name.substring("appStorePrice:".length());
            SkuDetails skuDetails;
            // Micros are scaled to units, so 2000000 micros gives "2.0". An unknown SKU or an
            // unloaded list gives "0".
            value = ((skuDetails = findSkuDetails(sku)) != null ? Double.toString(skuDetails.getPriceAmountMicros() * 1e-6 ) : "0");
            Log.d("BakeACake", "appStorePrice: " + sku + " " + value);
        }
        else if (name.startsWith("appStoreCurrency:")) {
            final String sku = name.substring("appStoreCurrency:".length());
            SkuDetails skuDetails;
            // Returns the SKU's currency code, or "n/a" when its details are not known.
            value = (skuDetails = findSkuDetails(sku)) != null ? skuDetails.getPriceCurrencyCode() : "n/a";
            Log.d("BakeACake", "appStoreCurrency: " + sku + " " + value);
        }
        else if ("fbFriendsCount".equals(name)) {
            // The count covers only the single page fetched by requestFBFriends, whose page size
            // is 100.
            value = (m_jsonFBFriends != null ? Integer.toString(m_jsonFBFriends.length()) : "0");
            Log.d("BakeACake", "fbFriendsCount: " + value);
        }
        else if (name.startsWith("fbFriend:")) {
            // The suffix is a zero-based index into the friend array, as in "fbFriend:0". A
            // non-numeric suffix makes parseInt throw, and an out-of-range index returns "".
            int iFriend = Integer.parseInt(name.substring("fbFriend:".length()));
            if (m_jsonFBFriends != null && iFriend >= 0 && iFriend < m_jsonFBFriends.length()) {
                JSONObject o = m_jsonFBFriends.optJSONObject(iFriend);
                // The result holds userId, userName and userGender, plus userPix when the friend
                // has picture data.
                JSONObject ot = new JSONObject();
                try {
                    ot.put("userId", o.optString("id"));
                    ot.put("userName", o.optString("name"));
                    ot.put("userGender", o.optString("gender"));
                    JSONObject picture = o.optJSONObject("picture");
                    if (picture != null) {
                        JSONObject data = picture.optJSONObject("data");
                        if (data != null) {
                            ot.put("userPix", data.optString("url").replace("https://", "http://"));
                        }
                    }
                    return "~~json~~" + ot.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached only when building the object threw JSONException; the method then
                // returns an empty string.
                Log.e("BakeACake", "TODO MainActivity.obtainValue: " + name);
            }
        }
        else if (name.startsWith("fbFriendById:")) {
            // Linear search by Facebook id. The first match is returned in the same JSON shape as
            // fbFriend:, and no match leaves the value empty.
            if (m_jsonFBFriends != null) {
                String id = name.substring("fbFriendById:".length());
                for (int ii=0; ii<m_jsonFBFriends.length(); ii++) {
                    JSONObject o = m_jsonFBFriends.optJSONObject(ii);
                    if (o.optString("id").equals(id)) {
                        JSONObject ot = new JSONObject();
                        try {
                            ot.put("userId", o.optString("id"));
                            ot.put("userName", o.optString("name"));
                            ot.put("userGender", o.optString("gender"));
                            JSONObject picture = o.optJSONObject("picture");
                            if (picture != null) {
                                JSONObject data = picture.optJSONObject("data");
                                if (data != null) {
                                    ot.put("userPix", data.optString("url").replace("https://", "http://"));
                                }
                            }
                            return "~~json~~" + ot.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        else
            Log.e("BakeACake", "TODO MainActivity.obtainValue: " + name);
        return value;
    }


    /**
     * True when an active network exists and is connected or connecting; with no active network it
     * is false.
     */
    private boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Does nothing without a current access token. The request asks for each friend's id, name,
     * gender and a 160x160 picture URL, one page of up to 100 entries; later pages are not
     * requested.
     */
    private void requestFBFriends()
    {
        Log.d("BakeACake", "requestFBFriends " + (AccessToken.getCurrentAccessToken() != null));
        if (AccessToken.getCurrentAccessToken() != null) {
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,gender,picture.width(160).height(160){url,is_silhouette}");
            parameters.putString("limit", "100");

            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/friends",
                    parameters,
                    HttpMethod.GET,
                    new GraphRequest.Callback()
                    {
                        @Override
                        public void onCompleted(GraphResponse response)
                        {
                            try {
                                // A response without a JSON body keeps the previous friend list,
                                // while a successful body replaces it whole.
                                if (response.getJSONObject() != null) {
                                    m_jsonFBFriends = response.getJSONObject().getJSONArray("data");
                                    Log.d("BakeACake", "m_jsonFBFriends: " + m_jsonFBFriends.toString(2));
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            ).executeAsync();
        }
    }

    private String getAndroidId()
    {
        // This Android ID serves as the deviceId value and as the analytics user id.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the object parsed from the text after the ~~json~~ marker, so
     * "~~json~~{\"level\":\"3\"}" gives {"level":"3"}. Text without the marker, or with malformed
     * JSON, yields null.
     */
    private JSONObject jsonObjectFromParam(String param)
    {
        if (param.startsWith("~~json~~")) {
            try {
                return new JSONObject(param.substring("~~json~~".length()));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Expected order id format: GPA.dddd-dddd-dddd-ddddd
    private boolean isValidInAppPurchasingTokenFormat(String token)
    {
        // String.matches tests the whole string, so "GPA.1234-5678-9012-34567" passes while the
        // same id followed by "..0" fails.
        return token.matches("GPA\\.\\d{4}-\\d{4}-\\d{4}-\\d{5}");
    }

    /**
     * Builds the billing client with a purchase listener and connects it. SKU details are
     * requested only after setup reports OK.
     */
    private void initBilling()
    {
        m_billingClient = new BillingClient.Builder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responceCode, List<Purchase> purchases)
            {
                Log.d("BakeACake", "onPurchasesUpdated: " + responceCode);
                // For each purchase, this updates the sticky invalid-format flag and tells the
                // game "sku:true". When the SKU's details are loaded and the flag is clear, it
                // also logs revenue to Facebook and ElteNix in that SKU's currency.
                if (responceCode == BillingClient.BillingResponse.OK) {
                    if (purchases != null) {
                        for (final Purchase purchase : purchases) {
                            m_invalidInAppPurchasingTokenFormat = m_invalidInAppPurchasingTokenFormat || !isValidInAppPurchasingTokenFormat(purchase.getOrderId());
                            Log.d("BakeACake", "invalidInAppPurchasingTokenFormat: " + m_invalidInAppPurchasingTokenFormat + " / " + purchase.getOriginalJson());
                            if (m_invalidInAppPurchasingTokenFormat) {
                                NativeBridgeCallback.messageReceived("invalidInAppPurchasingTokenFormat", "true");
                            }

                            NativeBridgeCallback.messageReceived("purchaseComplete", purchase.getSku() + ":true");

                            SkuDetails skuDetails = findSkuDetails(purchase.getSku());
                            if (skuDetails != null && !m_invalidInAppPurchasingTokenFormat) {
                                m_fbLogger.logPurchase(
                                        BigDecimal.valueOf(skuDetails.getPriceAmountMicros() * 1e-6),
                                        Currency.getInstance(skuDetails.getPriceCurrencyCode()));

                                ElteNix.realPayment(purchase.getOrderId(),
                                        (float) (skuDetails.getPriceAmountMicros() * 1e-6),
                                        purchase.getSku(),
                                        skuDetails.getPriceCurrencyCode());
                            }
                        }
                    }
                }
                else if (responceCode == BillingClient.BillingResponse.USER_CANCELED) {
                    // In "n/a:USER_CANCELED" the part before the colon takes the place where
                    // purchaseComplete puts the SKU.
                    NativeBridgeCallback.messageReceived("userActionCancel", "n/a:USER_CANCELED");
                }
                else {
                    // Each other known response code maps to "n/a:" plus its name, so
                    // ITEM_ALREADY_OWNED gives "n/a:ITEM_ALREADY_OWNED". Codes outside the switch
                    // keep "n/a:Unrecognized error".
                    String msg = "n/a:Unrecognized error";
                    switch (responceCode) {
                        case BillingClient.BillingResponse.SERVICE_UNAVAILABLE: msg = "n/a:SERVICE_UNAVAILABLE"; break;
                        case BillingClient.BillingResponse.BILLING_UNAVAILABLE: msg = "n/a:BILLING_UNAVAILABLE"; break;
                        case BillingClient.BillingResponse.ITEM_UNAVAILABLE: msg = "n/a:ITEM_UNAVAILABLE"; break;
                        case BillingClient.BillingResponse.DEVELOPER_ERROR: msg = "n/a:DEVELOPER_ERROR"; break;
                        case BillingClient.BillingResponse.ERROR: msg = "n/a:ERROR"; break;
                        case BillingClient.BillingResponse.ITEM_ALREADY_OWNED: msg = "n/a:ITEM_ALREADY_OWNED"; break;
                        case BillingClient.BillingResponse.ITEM_NOT_OWNED: msg = "n/a:ITEM_NOT_OWNED"; break;
                    }
                    NativeBridgeCallback.messageReceived("purchaseError", msg);
                }
                // Runs for every response code and does nothing with a null list. Consuming lets
                // the same in-app product be bought again.
                consumePurchases(purchases);
            }
        }).build();

        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode)
            {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Billing client setup is complete; query the product details.
                    m_billingReady = true;
                    querySkuDetailsAsync();
                }
                Log.d("BakeACake", "onBillingSetupFinished: " + responseCode);
            }
            @Override
            public void onBillingServiceDisconnected()
            {
                // Disconnection is only logged.
                Log.d("BakeACake", "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Starts an asynchronous consume for each purchase token; responses are only logged, and a
     * null list is ignored.
     */
    private void consumePurchases(List<Purchase> purchases)
    {
        if (purchases != null) {
            for (final Purchase purchase : purchases) {
                m_billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener()
                {
                    @Override
                    public void onConsumeResponse(String purchaseToken, int responseCode)
                    {
                        Log.d("BakeACake", "onConsumeResponse: " + responseCode);
                    }
                });
            }
        }
    }

    private void querySkuDetailsAsync()
    {
        Log.d("BakeACake", "querySkuDetailsAsync");
        // Details are requested for this fixed list of in-app SKUs. Only products listed here can
        // be priced by obtainValue or matched for revenue logging after a purchase.
        List<String> skuList = new ArrayList<String>();
        skuList.add("meltevel.bake.rubies.10");
        skuList.add("meltevel.bake.rubies.20");
        skuList.add("meltevel.bake.rubies.50");
        skuList.add("meltevel.bake.rubies.100");
        skuList.add("meltevel.bake.rubies.200");
        skuList.add("meltevel.bake.rubies.500");
        skuList.add("meltevel.bake.rubies.1000");
        skuList.add("meltevel.bake.rubies.1000ab");
        skuList.add("meltevel.bake.rubies.1000ab2");
        skuList.add("meltevel.bake.novicepack2");
        skuList.add("meltevel.bake.rubiespack1");
        skuList.add("meltevel.bake.rubiespack2");
        skuList.add("meltevel.bake.rubiespack3");
        skuList.add("meltevel.bake.rubiespack4");
        skuList.add("meltevel.bake.rubiespack5");
        skuList.add("meltevel.bake.rubiespack6");
        skuList.add("meltevel.bake.rubiespack7");
        skuList.add("meltevel.bake.rubiespack8");
        skuList.add("meltevel.bake.christmaspack1");
        skuList.add("meltevel.bake.christmaspack2");
        skuList.add("meltevel.bake.valentinepack1");
        skuList.add("meltevel.bake.valentinepack2");
        skuList.add("meltevel.bake.valentinepack1m");
        skuList.add("meltevel.bake.valentinepack2m");
        skuList.add("meltevel.bake.patrickpack1");
        skuList.add("meltevel.bake.patrickpack2");
        skuList.add("meltevel.bake.patrickpack1m");
        skuList.add("meltevel.bake.patrickpack2m");
        skuList.add("meltevel.bake.easterpack1");
        skuList.add("meltevel.bake.easterpack2");
        skuList.add("meltevel.bake.easterpack1m");
        skuList.add("meltevel.bake.easterpack2m");
        skuList.add("meltevel.bake.rubybox");
        skuList.add("meltevel.bake.rubiespack2_99");
        skuList.add("meltevel.bake.rubiespack4_99");
        skuList.add("meltevel.bake.rubiespack9_99");
        skuList.add("meltevel.bake.rubiespack14_99");
        skuList.add("meltevel.bake.rubiespack19_99");
        skuList.add("meltevel.bake.rubiespack49_99");
        skuList.add("meltevel.bake.rubiespack74_99");
        skuList.add("meltevel.bake.rubiespack99_99");

        m_billingClient.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
                new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result)
                    {
                        // Process the result.
                        Log.d("BakeACake", "querySkuDetailsAsync result: " + result.getResponseCode() + " / " + (result.getSkuDetailsList() != null ? result.getSkuDetailsList().size() : "null"));
                        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                            // The list is replaced only on OK; on other codes any earlier list
                            // stays.
                            m_skuDetailsList = result.getSkuDetailsList();
                            if (m_skuDetailsList != null) {
                                for (final SkuDetails skuDetails : m_skuDetailsList) {
                                    Log.d("BakeACake", "Product: " + skuDetails.getSku() + " " + skuDetails.getPrice() + skuDetails.getPriceCurrencyCode());
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Owned purchases are queried first and their consumption started, so earlier unconsumed items
     * are released. A non-OK launch code is reported as purchaseError at once; otherwise the
     * result arrives in onPurchasesUpdated.
     */
    private void launchBillingFlow(String skuId)
    {
        Log.d("BakeACake", "launchBillingFlow: " + skuId);

        Purchase.PurchasesResult purchasesResult = m_billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        consumePurchases(purchasesResult.getPurchasesList());

        BillingFlowParams.Builder builder = new BillingFlowParams.Builder()
                .setSku(skuId)
                .setType(BillingClient.SkuType.INAPP);

        int responseCode = m_billingClient.launchBillingFlow(this, builder.build());
        if (responseCode != BillingClient.BillingResponse.OK) {
            NativeBridgeCallback.messageReceived("purchaseError", "n/a:launchBillingFlow error");
        }
    }

    /**
     * Linear search by SKU id. Returns null when details are not loaded yet or the SKU was not in
     * the query.
     */
    private SkuDetails findSkuDetails(String sku)
    {
        if (m_skuDetailsList != null) {
            for (SkuDetails details : m_skuDetailsList) {
                if (sku.equals(details.getSku())) {
                    return details;
                }
            }
        }
        return null;
    }

    /**
     * Schedules one wake-up alarm at the absolute wall-clock time timeMs. It broadcasts to
     * AlarmReceiver with the alert text and event name as extras; for timeMs 90000 the request
     * code is 90.
     */
    private void scheduleAlarm(long timeMs, String alertBody, String eventName)
    {
        Intent intentAlarm = new Intent(this, AlarmReceiver.class);
        intentAlarm.putExtra("alertBody", alertBody);
        intentAlarm.putExtra("eventName", eventName);
        //set the alarm for particular time
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The fire time in seconds is the request code, the same in each run of the app; the times are kept for cancelAllAlarms
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) (timeMs / 1000L), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        // With FLAG_UPDATE_CURRENT, a second schedule for the same second reuses the PendingIntent
        // with the new extras, and set() then replaces the earlier alarm rather than adding
        // another.
        m_alarmPendingIntents.put(timeMs, pendingIntent);
        // Key and value are both the millisecond time, e.g. key "90000" with value 90000L.
        getSharedPreferences("alarms", MODE_PRIVATE).edit().putLong(String.valueOf(timeMs), timeMs).apply();
        Log.d("BakeACake", "scheduleAlarm: " + pendingIntent + " " + timeMs + "/" + System.currentTimeMillis());
        // RTC_WAKEUP fires at wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeMs, pendingIntent);
    }

    private void cancelAlarm(long timeMs)
    {
        // The time is removed from memory and from the preferences before cancelling, so a later
        // cancelAllAlarms will not try it again.
        PendingIntent pendingIntent = m_alarmPendingIntents.remove(timeMs);
        getSharedPreferences("alarms", MODE_PRIVATE).edit().remove(String.valueOf(timeMs)).apply();
        // A fresh Intent without extras still matches the scheduled one, since PendingIntent
        // matching ignores extras. FLAG_NO_CREATE returns null instead of creating one when
        // nothing matches, in which case there is nothing to cancel.
        if (pendingIntent == null) {
            // Set in an earlier run of the app
            pendingIntent = PendingIntent.getBroadcast(this, (int) (timeMs / 1000L), new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            Log.d("BakeACake", "cancelAlarm: " + pendingIntent);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    private void cancelAllAlarms()
    {
        // Every stored value must be a Long, as scheduleAlarm writes them. The values are
        // collected into an array before the loop, and each cancelAlarm call removes its own key.
        Object[] keys = getSharedPreferences("alarms", MODE_PRIVATE).getAll().values().toArray();
        for (Object timeMs : keys) {
           cancelAlarm(((Long) timeMs).longValue());
        }
    }

    private void hideDecorView()
    {
        // On KitKat and later, immersive sticky mode hides the status and navigation bars and lets
        // them reappear briefly after an edge swipe; older versions get a single raw flag value.
        View decorView = getWindow().getDecorView();
        // Hide the system bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            decorView.setSystemUiVisibility(8);
        }
        else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
