/*
 * Drives MainActivity under Robolectric against a local ElteNixServer and checks what arrives
 * there, one metric code at a time. Each test gets a fresh server on a free port and a unique
 * ANDROID_ID, and found picks out that device's documents. Messages go in through
 * sendNativeBridgeMessage, the way the game sends them. Sending is asynchronous, so tests wait for
 * the pending metrics storages to empty while idling the main looper, or they drain the DataSender
 * executor; restartProcess clears the SDK core so that the next start rebuilds it from the saved
 * files.
 */
package com.eltenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.eltenix.core.logic.ActiveUserStorage;
import com.eltenix.core.logic.DataSender;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UserDataStorage;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.server.ElteNixServer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.meltevel.bakeacake.MainActivity;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The SDK as the game drives it through MainActivity, seen at the ElteNix server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ElteNixTest
{
    /**
     * Unique per test instance; found matches documents by this id.
     */
    private final String deviceId = "dev" + System.nanoTime();
    private ElteNixServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the server choose a free port, which serverUp reads back.
        server = new ElteNixServer(0, File.createTempFile("eltenix", ".jsonl"));
        server.start();
        serverUp();
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        // As in a new process, the advertising id is not known yet
        DeviceUtils.CurrentAdId = null;
        BillingClient.setTestStore(null, null);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    private void serverUp()
    {
        // The SDK sends to the URL in this property; the offline test points it at a closed port
        // and calls this again to bring the server back.
        System.setProperty("eltenix.server.url", "http://127.0.0.1:" + server.getPort() + "/v1/events");
    }

    private MainActivity start()
    {
        // setup drives the activity through create, start and resume, so the lifecycle callbacks
        // count it as started.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private String send(String msg, String json)
    {
        return controller.get().sendNativeBridgeMessage(msg, "~~json~~" + json);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 200 times at 50 ms, about 10 seconds in all, idling the main looper each
        // time so that posted work such as the user switch and the saves can run; the final assert
        // fails the test on timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs what the SDK posts to the main thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the sends queued so far have run. */
    private static void drain() throws Exception
    {
        ((ExecutorService) ReflectionHelpers.getStaticField(DataSender.class, "executor")).submit(() -> {}).get();
    }

    /** Starts the SDK as a new process would, from its saved storages. */
    private void restartProcess()
    {
        // With the private core cleared, the next init finds no core and rebuilds the state from
        // the saved files, as a new process would.
        ReflectionHelpers.setField(SDKClient.getInstance(), "core", null);
        start();
    }

    private static List<MetricsStorage> pending()
    {
        // The live list of the active user's unsent metrics storages; an empty list means
        // everything queued so far was delivered.
        return SDKClient.getInstance().getUsersStorages().getUserDataStorage().getMetricsStorages();
    }

    /** Flushes and waits until the server has all of it. */
    private void flush() throws InterruptedException
    {
        ElteNix.sendBufferedEvents();
        // Waiting for the list to empty, not just for the flush call to return, makes sure the
        // server already holds the data.
        await(() -> pending().isEmpty());
    }

    /** This device's received entries of a metric code (null: the levels), each with its "level" and "prevUserId". */
    private List<JSONObject> found(String code) throws Exception
    {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject doc : server.getDocuments()) {
            // A document counts when either its userId or its prevUserId is this device's id.
            if (!deviceId.equals(doc.getString("userId")) && !deviceId.equals(doc.optString("prevUserId")))
                continue;
            // Checked on every matching document as a side effect of each lookup.
            assertEquals("YOUR_ELTENIX_APP_ID", doc.getString("appKey"));
            JSONObject data = doc.getJSONObject("data");
            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                String level = it.next();
                JSONObject levelJson = data.getJSONObject(level);
                JSONObject events = levelJson.optJSONObject("events");
                // With a null code each level object is itself a result, so fields such as
                // timestamp and balance can be read; otherwise the result is the entries under
                // events[code], or nothing.
                JSONArray list = code == null ? new JSONArray().put(levelJson)
                        : events != null && events.has(code) ? events.getJSONArray(code) : new JSONArray();
                for (int i = 0; i < list.length(); i++)
                    result.add(list.getJSONObject(i).put("level", level).put("prevUserId", doc.optString("prevUserId")));
            }
        }
        return result;
    }

    private static boolean logged(String msg)
    {
        // ShadowLog captures the android.util.Log calls that CoreLog makes.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ElteNix"))
            if (item.msg.equals(msg))
                return true;
        return false;
    }

    @Test
    public void appStartReportsAppDeviceUserAndSession() throws Exception
    {
        start();
        // Startup alone queues metrics, so an empty list means they were all received.
        await(() -> pending().isEmpty());
        assertEquals(1, found("ai").size());
        assertEquals(1, found("di").size());
        assertEquals(1, found("ss").size());
        JSONObject userInfo = found("ui").get(0);
        assertEquals(deviceId, userInfo.getString("userId"));
        // Before initBfg the install date is 0; the tests that send initBfg expect a positive one.
        assertEquals(0, userInfo.getLong("installDate"));
    }

    @Test
    public void initBfgReportsTheUserWithWhatWasPending() throws Exception
    {
        start();
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(context()).getId();
        // Waits until replaceAnonymousUserId has run on the main looper and the active user has
        // taken the advertising id.
        await(() -> adId.equals(SDKClient.getInstance().getUsersStorages().getUserDataStorage().getUserId()));
        // Sent while still anonymous, so it is tracked under the advertising-id user.
        send("eltenix::customEvent", "{\"eventName\":\"beforeLogin\"}");
        send("initBfg", "");
        await(() -> pending().isEmpty());
        // The anonymous user went out under the advertising id, then the user under the device id
        assertEquals(adId, found("ui").get(1).getString("userId"));
        JSONObject userInfo = found("ui").get(2);
        assertEquals(deviceId, userInfo.getString("userId"));
        assertTrue(userInfo.getLong("installDate") > 0);
        JSONObject event = found("ce").get(0);
        assertEquals("beforeLogin", event.getString("name"));
        // The pending event went out in a document whose prevUserId is the advertising id it was
        // tracked under.
        assertEquals(adId, event.getString("prevUserId"));
    }

    @Test
    public void customEventGoesOutWithItsParamsAndSessionAtTheLevel() throws Exception
    {
        start();
        // The level is passed as the string "3", and the event is later found under the level key
        // "3".
        send("eltenix::setCurrentLevel", "{\"level\":\"3\"}");
        // Eleven parameters besides eventName, one over the limit, so the warning checked at the
        // end is expected.
        send("eltenix::customEvent", "{\"eventName\":\"cakeBaked\",\"cake\":\"chocolate\",\"p1\":1,\"p2\":2,"
                + "\"p3\":3,\"p4\":4,\"p5\":5,\"p6\":6,\"p7\":7,\"p8\":8,\"p9\":9,\"p10\":10}");
        flush();
        JSONObject event = found("ce").get(0);
        assertEquals("cakeBaked", event.getString("name"));
        assertEquals("3", event.getString("level"));
        JSONObject record = event.getJSONArray("entries").getJSONObject(0);
        JSONObject params = record.getJSONObject("params");
        assertEquals("chocolate", params.getString("cake"));
        assertEquals(10, params.length());
        assertFalse(params.has("p9") || params.has("p10"));
        // The entry carries the session id, which is the session's start time in seconds.
        assertEquals(SDKClient.getInstance().getUsersStorages().getUserDataStorage().getSessionId(),
                record.getLong("sessionId"));
        assertTrue(logged("You have exceeded the maximum number of arguments for the event. Maximum count is 10"));
    }

    @Test
    public void userDataGoesOutAsPeopleData() throws Exception
    {
        start();
        send("eltenix::setUserDataWithKey", "{\"key\":\"favouriteCake\",\"value\":\"lemon\"}");
        flush();
        JSONObject people = found("pl").get(0).getJSONObject("data");
        assertEquals("lemon", people.getString("favouriteCake"));
    }

    @Test
    public void levelUpSendsTheBalanceAndTimestampOfTheLevel() throws Exception
    {
        start();
        send("eltenix::setCurrentLevel", "{\"level\":\"4\"}");
        // Resource amounts arrive as strings next to the level and are read back as ints under
        // balance.
        send("eltenix::levelUp", "{\"level\":\"5\",\"coins\":\"120\",\"rubies\":\"7\"}");
        flush();
        JSONObject level = null;
        // found(null) gives one object per level key; the loop keeps the one for level 5.
        for (JSONObject l : found(null))
            if (l.getString("level").equals("5"))
                level = l;
        assertTrue(level.getLong("timestamp") > 0);
        assertEquals(120, level.getJSONObject("balance").getInt("coins"));
        assertEquals(7, level.getJSONObject("balance").getInt("rubies"));
    }

    @Test
    public void aTutorialStepIsReportedOnce() throws Exception
    {
        start();
        send("eltenix::tutorial", "{\"tutorialStep\":\"2\"}");
        // A repeated step is dropped by the tutorialCompleted check, so one entry goes out.
        send("eltenix::tutorial", "{\"tutorialStep\":\"2\"}");
        flush();
        assertEquals(1, found("tc").size());
        assertEquals(2, found("tc").get(0).getInt("step"));
    }

    @Test
    public void aCompletedProgressionGoesOutAndAnEndWithoutStartDoesNot() throws Exception
    {
        start();
        // An end with no start: nothing was opened for garden, so nothing for it goes out.
        send("eltenix::endProgressionEvent", "{\"locationName\":\"garden\",\"params\":{\"isSuccess\":true}}");
        send("eltenix::startProgressionEvent", "{\"locationName\":\"kitchen\"}");
        send("eltenix::endProgressionEvent", "{\"locationName\":\"kitchen\",\"params\":"
                + "{\"earned\":{\"coins\":\"10\"},\"spent\":{\"rubies\":\"2\"},\"isSuccess\":true}}");
        flush();
        List<JSONObject> progressions = found("pe");
        assertEquals(1, progressions.size());
        JSONObject kitchen = progressions.get(0);
        assertEquals("kitchen", kitchen.getString("id"));
        assertEquals(10, kitchen.getJSONObject("earned").getInt("coins"));
        assertEquals(2, kitchen.getJSONObject("spent").getInt("rubies"));
        assertTrue(kitchen.getBoolean("success"));
    }

    @Test
    public void aPaymentIsReportedOncePerOrderId() throws Exception
    {
        SkuDetails rubies = new SkuDetails("meltevel.bake.rubies.10", "$0.99", 990000, "USD");
        Purchase purchase = new Purchase("GPA.1234-5678-9012-34567", rubies.getSku(), "token", "{}");
        BillingClient.setTestStore(Collections.singletonList(rubies), purchase);
        start();
        send("purchaseProduct", "{\"name\":\"meltevel.bake.rubies.10\"}");
        // The same purchase is offered a second time, so the second purchaseProduct reaches
        // realPayment with a known order id and is dropped.
        BillingClient.setTestStore(Collections.singletonList(rubies), purchase);
        send("purchaseProduct", "{\"name\":\"meltevel.bake.rubies.10\"}");
        flush();
        List<JSONObject> payments = found("rp");
        assertEquals(1, payments.size());
        JSONArray entries = payments.get(0).getJSONArray("entries");
        assertEquals(1, entries.length());
        assertEquals("GPA.1234-5678-9012-34567", entries.getJSONObject(0).getString("orderId"));
        assertEquals("USD", entries.getJSONObject(0).getString("currencyCode"));
        assertTrue(logged("Payment 'GPA.1234-5678-9012-34567' is already tracked, ignored"));
    }

    @Test
    public void unsentDataStaysWhileTheServerIsDownAndSurvivesARestart() throws Exception
    {
        ServerSocket closed = new ServerSocket(0);
        // The port is free once closed and nobody listens on it, so every send fails.
        closed.close();
        System.setProperty("eltenix.server.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        start();
        send("initBfg", "");
        send("eltenix::setCurrentLevel", "{\"level\":\"3\"}");
        send("eltenix::customEvent", "{\"eventName\":\"offline\"}");
        send("eltenix::startProgressionEvent", "{\"locationName\":\"kitchen\"}");
        send("eltenix::endProgressionEvent", "{\"locationName\":\"kitchen\",\"params\":{\"isSuccess\":true}}");
        ElteNix.sendBufferedEvents();
        // Waiting for the failed send to run shows that the storages were kept, not merely not yet
        // sent.
        drain();
        // Stopping the last activity saves the storages to their files.
        controller.pause().stop().destroy();
        int count = pending().size();
        drain();
        // Another drain changes nothing: the failed storages stay pending, neither lost nor
        // duplicated.
        assertEquals(count, pending().size());

        serverUp();
        // Rebuilt from the files; the kept storages now go out to the running server.
        restartProcess();
        await(() -> pending().isEmpty());
        assertEquals("offline", found("ce").get(0).getString("name"));
        assertEquals("kitchen", found("pe").get(0).getString("id"));
        JSONObject userInfo = found("ui").get(found("ui").size() - 1);
        assertEquals(deviceId, userInfo.getString("userId"));
        assertTrue(userInfo.getLong("installDate") > 0);
        // The level set while offline reached the final user report after the restart.
        assertEquals("3", userInfo.getString("level"));

        // What was sent goes out no more, after a new activity's init or a restart
        ActiveUserStorage users = SDKClient.getInstance().getUsersStorages();
        start();
        // Another activity's init with the same application context keeps the core, so the
        // storages object is the same one.
        assertSame(users, SDKClient.getInstance().getUsersStorages());
        drain();
        // Lets any send and posted save from this start finish before the next restart reads the
        // files.
        shadowOf(Looper.getMainLooper()).idle();
        restartProcess();
        await(() -> pending().isEmpty());
        // Still one each, so neither the second init nor the restart resent what had been
        // delivered.
        assertEquals(1, found("ce").size());
        assertEquals(1, found("pe").size());
    }

    @Test
    public void aNewSessionStartsOnlyOnceTheTimeoutHasPassed() throws Exception
    {
        start();
        UserDataStorage user = SDKClient.getInstance().getUsersStorages().getUserDataStorage();
        long timeout = SDKClient.getInstance().getNetworkStorage().getSessionTimeout();
        // A long play and a short trip to the background keep the session
        user.setLastSessionTime(DeviceUtils.getCurrentUnixTime() - timeout);
        // The stop sets lastSessionTime back to now, replacing the backdated value, so the restart
        // falls inside the timeout and starts no session.
        controller.pause().stop().restart().resume();
        await(() -> pending().isEmpty());
        assertEquals(1, found("ss").size());

        controller.pause().stop();
        // Backdating after the stop makes the background gap equal the timeout, and the restart
        // then counts as a second session.
        user.setLastSessionTime(DeviceUtils.getCurrentUnixTime() - timeout);
        controller.restart().resume();
        await(() -> pending().isEmpty());
        assertEquals(2, found("ss").size());
    }

    @Test
    public void anOldSingleUserStorageIsMovedInAtInit() throws Exception
    {
        UserDataStorage old = new UserDataStorage();
        old.setUserId(deviceId);
        old.setLevel(7);
        // Written under the old names before init, which must move them in and delete the files.
        IOUtils.saveStorage(context(), old, UserDataStorage.NAME, true);
        IOUtils.saveStorage(context(), new MetricsStorage(), MetricsStorage.NAME, true);
        start();
        assertFalse(IOUtils.isStorageExist(context(), UserDataStorage.NAME));
        assertFalse(IOUtils.isStorageExist(context(), MetricsStorage.NAME));
        // After initBfg the device user's report carries level 7, taken from the old file.
        send("initBfg", "");
        await(() -> pending().isEmpty());
        JSONObject userInfo = found("ui").get(found("ui").size() - 1);
        assertEquals("7", userInfo.getString("level"));
    }
}
