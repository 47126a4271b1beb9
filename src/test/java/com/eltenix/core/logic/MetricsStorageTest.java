package com.eltenix.core.logic;

import static org.junit.Assert.*;

import android.provider.Settings;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.people.Player;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionState;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.data.metrics.aggregated.realpayment.RealPaymentMetric;

import java.util.ArrayList;
import java.util.HashMap;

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

    private static CustomEvent event(String name, String value) {
        CustomEventParams params = new CustomEventParams();
        params.putString("item", value);
        return new CustomEvent(name, params);
    }

    private static ProgressionEventMetric progression(String name, ProgressionState state) {
        ProgressionEventParams params = new ProgressionEventParams();
        params.setSuccess(state == ProgressionState.Completed);
        return new ProgressionEventMetric(name, params, state);
    }

    private static JSONObject byName(JSONArray groups, String key, String name) throws Exception {
        for (int i = 0; i < groups.length(); i++) {
            if (name.equals(groups.getJSONObject(i).getString(key))) return groups.getJSONObject(i);
        }
        throw new AssertionError(name + " not in " + groups);
    }

    @Test
    public void levelJsonHasEventsByCodeAndTheLevelUp() throws Exception {
        MetricsStorage storage = new MetricsStorage();
        HashMap<String, Integer> balance = new HashMap<>();
        balance.put("coins", 5);
        storage.setLevel(3, balance, true);
        storage.setLevel(2, null, true);
        storage.addEarned(2, 4, "gold");
        storage.addEarned(2, 3, "gold");
        ArrayList<String> opened = new ArrayList<>();
        opened.add("boss fight");
        storage.addMetricWithProgress(3, event("buy", "cake"), opened);
        storage.addMetric(3, event("buy", "pie"));
        storage.addMetric(3, event("open", "box"));
        Player player = new Player();
        player.setUserData("name", "Ann");
        storage.addMetric(3, player.getPeopleMetric());
        ProgressionEventMetric quest = progression("quest", ProgressionState.Opened);
        quest.addEntry(progression("quest", ProgressionState.Completed));
        storage.addMetric(3, quest);
        storage.addMetric(3, new RealPaymentMetric("gems", "o1", 1.5f, "USD"));
        storage.addMetric(3, new RealPaymentMetric("gems", "o2", 2f, "USD"));

        JSONObject json = storage.toJSON();
        assertTrue(json.getJSONObject("2").getLong("timestamp") > 0);
        assertFalse(json.getJSONObject("2").has("balance"));
        JSONObject level = json.getJSONObject("3");
        assertTrue(level.getLong("timestamp") > 0);
        assertEquals(5, level.getJSONObject("balance").getInt("coins"));
        assertEquals(7, level.getJSONObject("earned").getInt("gold"));
        JSONObject events = level.getJSONObject("events");
        JSONArray buys = byName(events.getJSONArray("ce"), "name", "buy").getJSONArray("entries");
        assertEquals(2, buys.length());
        JSONObject cake = buys.getJSONObject(0);
        assertEquals("cake", cake.getJSONObject("params").getString("item"));
        assertTrue(cake.getLong("timestamp") > 0);
        assertTrue(cake.has("sessionId"));
        assertEquals("boss+fight", cake.getJSONArray("inProgress").getString(0));
        assertFalse(buys.getJSONObject(1).has("inProgress"));
        assertEquals(1, byName(events.getJSONArray("ce"), "name", "open").getJSONArray("entries").length());
        assertEquals("Ann", events.getJSONArray("pl").getJSONObject(0).getJSONObject("data").getString("name"));
        JSONObject done = events.getJSONArray("pe").getJSONObject(0);
        assertEquals("quest", done.getString("id"));
        assertTrue(done.getBoolean("success"));
        assertEquals(2, byName(events.getJSONArray("rp"), "name", "gems").getJSONArray("entries").length());
    }

    @Test
    public void currencyAccrualsMergeBySecondAndAmount() throws Exception {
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
    public void pendingPeopleDataMakeOneEntry() throws Exception {
        Player player = ElteNix.getActivePlayer();
        player.setUserData("name", "Ann");
        player.setUserData("city", "Riga");
        player.setGender(Gender.Female);
        MetricsStorage storage = new MetricsStorage();
        storage.addMetric(1, player.getPeopleMetric());
        assertNull(player.getPeopleMetric());

        JSONArray people = storage.toJSON().getJSONObject("1").getJSONObject("events").getJSONArray("pl");
        assertEquals(1, people.length());
        JSONObject data = people.getJSONObject(0).getJSONObject("data");
        assertEquals(3, data.length());
        assertEquals("Riga", data.getString("city"));
    }

    @Test
    public void progressionIsWrittenOnceWhenEnded() throws Exception {
        ProgressionEventMetric quest = new ProgressionEventMetric();
        quest.addEntry(progression("lost", ProgressionState.Completed));
        quest.addEntry(progression("quest", ProgressionState.Opened));
        quest.addEntry(progression("quest", ProgressionState.Opened));
        MetricsStorage storage = new MetricsStorage();
        storage.addMetric(1, quest);
        assertEquals(0, storage.size());
        assertEquals(0, storage.toJSON().length());

        quest.addEntry(progression("quest", ProgressionState.Completed));
        assertTrue(quest.getOpenedEventNames().isEmpty());
        ProgressionEventMetric other = progression("other", ProgressionState.Opened);
        other.addEntry(progression("other", ProgressionState.Completed));
        storage.addMetric(1, other);
        assertEquals(2, storage.size());
        JSONArray written = storage.toJSON().getJSONObject("1").getJSONObject("events").getJSONArray("pe");
        assertEquals(2, written.length());
        assertNotNull(byName(written, "id", "quest"));
        assertEquals(0, storage.toJSON().length());
    }

    @Test
    public void inheritedLevelsAreDeepCopies() throws Exception {
        MetricsStorage old = new MetricsStorage();
        old.setLevel(4, null, true);
        old.addMetric(4, event("buy", "cake"));
        MetricsStorage fresh = new MetricsStorage();
        fresh.mergeLevelsAbove(3, old);
        old.addEarned(3, 1, "gold");
        old.addMetric(4, event("buy", "pie"));
        assertEquals(2, fresh.size());
        assertFalse(fresh.toJSON().getJSONObject("4").has("earned"));
    }
}
