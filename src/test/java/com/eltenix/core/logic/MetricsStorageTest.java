/*
 * Robolectric tests of the SDK's metrics storage: the JSON it builds per level, how currency
 * accruals merge, that levels merged in from another storage are copies, and that a null user id
 * means the anonymous user. Before each test, setUp gives the device an ANDROID_ID and initialises
 * the SDK, so every test runs against an initialised SDK. The helpers build a custom event with
 * one parameter and find a named group in the JSON arrays the storage writes.
 */
package com.eltenix.core.logic;

import static org.junit.Assert.*;

import android.provider.Settings;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.realpayment.RealPaymentMetric;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricsStorageTest {

    @Before
    public void setUp() {
        System.setProperty("eltenix.server.url", "http://127.0.0.1:9/");
        // Robolectric has no ANDROID_ID, which a device always has.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        ElteNix.init(RuntimeEnvironment.getApplication(), "key", "secret");
    }

    /**
     * Builds a custom event whose single parameter, item, carries the value, so two events with
     * the same name still differ in their entries.
     */
    private static CustomEvent event(String name, String value) {
        CustomEventParams params = new CustomEventParams();
        params.putString("item", value);
        return new CustomEvent(name, params);
    }

    /**
     * Scans the groups in order and returns the first whose key field equals name; a missing name
     * fails the test with the whole array in the message instead of returning null.
     */
    private static JSONObject byName(JSONArray groups, String key, String name) throws Exception {
        for (int i = 0; i < groups.length(); i++) {
            if (name.equals(groups.getJSONObject(i).getString(key))) return groups.getJSONObject(i);
        }
        throw new AssertionError(name + " not in " + groups);
    }

    @Test
    public void levelJsonHasEventsByCodeAndTheLevelUp() throws Exception {
        MetricsStorage storage = new MetricsStorage();
        storage.setLevel(3, null, true);
        storage.setLevel(2, null, true);
        // The two earnings of 4 and 3 gold sum to the 7 asserted under level 3's earned object.
        storage.addEarned(2, 4, "gold");
        storage.addEarned(2, 3, "gold");
        ArrayList<String> opened = new ArrayList<>();
        opened.add("boss fight");
        // Only this first buy carries the opened list, so of the two buy entries only entry 0 has
        // inProgress, and the space in its text appears as a plus.
        storage.addMetricWithProgress(3, event("buy", "cake"), opened);
        storage.addMetric(3, event("buy", "pie"));
        storage.addMetric(3, event("open", "box"));
        // Two payments under the same name land as two entries of one gems group in rp, kept apart
        // from the custom events in ce.
        storage.addMetric(3, new RealPaymentMetric("gems", "o1", 1.5f, "USD"));
        storage.addMetric(3, new RealPaymentMetric("gems", "o2", 2f, "USD"));

        JSONObject json = storage.toJSON();
        // Level 2 gets a timestamp although nothing was added to it, and it has no balance key.
        assertTrue(json.getJSONObject("2").getLong("timestamp") > 0);
        assertFalse(json.getJSONObject("2").has("balance"));
        JSONObject level = json.getJSONObject("3");
        assertEquals(7, level.getJSONObject("earned").getInt("gold"));
        JSONObject events = level.getJSONObject("events");
        JSONArray buys = byName(events.getJSONArray("ce"), "name", "buy").getJSONArray("entries");
        assertEquals(2, buys.length());
        assertEquals("boss+fight", buys.getJSONObject(0).getJSONArray("inProgress").getString(0));
        assertFalse(buys.getJSONObject(1).has("inProgress"));
        assertEquals(1, byName(events.getJSONArray("ce"), "name", "open").getJSONArray("entries").length());
        assertEquals(2, byName(events.getJSONArray("rp"), "name", "gems").getJSONArray("entries").length());
    }

    @Test
    public void nullUserIdBeforeAnyUserIsTheAnonymousUser() {
        ActiveUserStorage users = new ActiveUserStorage();
        users.setActiveUserId(null);
        // Setting null before any user has been set leaves the active id as the empty string, not
        // null.
        assertEquals("", users.getActiveUserId());
    }

    @Test
    public void currencyAccrualsMergeBySecondAndAmount() throws Exception {
        // Two gold accruals of 2.5 made back to back fold into one entry with count 2 and amount
        // 2.5 + 2.5 = 5.0; silver forms a group of its own, giving two groups.
        CurrencyAccrualMetric gold = new CurrencyAccrualMetric(2.5f, "gold");
        gold.addEntry(new CurrencyAccrualMetric(2.5f, "gold"));
        gold.addEntry(new CurrencyAccrualMetric(1f, "silver"));
        JSONArray groups = gold.toJSON().getJSONArray("entries");
        assertEquals(2, groups.length());
        JSONArray golds = byName(groups, "name", "gold").getJSONArray("entries");
        assertEquals(1, golds.length());
        assertEquals(2, golds.getJSONObject(0).getInt("count"));
        assertEquals(5.0, golds.getJSONObject(0).getDouble("amount"), 0.001);
        assertEquals(1, byName(groups, "name", "silver").getJSONArray("entries").length());
    }

    @Test
    public void inheritedLevelsAreDeepCopies() throws Exception {
        MetricsStorage old = new MetricsStorage();
        old.setLevel(4, null, true);
        old.addMetric(4, event("buy", "cake"));
        MetricsStorage fresh = new MetricsStorage();
        // The later writes to old, an earning at level 3 and a second buy at level 4, must not
        // reach fresh: it still has two levels, and its level 4 has no earned key.
        fresh.mergeLevelsAbove(3, old);
        old.addEarned(3, 1, "gold");
        old.addMetric(4, event("buy", "pie"));
        assertEquals(2, fresh.size());
        assertFalse(fresh.toJSON().getJSONObject("4").has("earned"));
    }
}
