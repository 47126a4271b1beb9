package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.aggregated.people.Player;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data of one user: ids, level, session times, tutorial steps, transactions, progressions,
 * people data and the metrics storages waiting to be sent
 */
public class UserDataStorage implements Serializable
{
    // Name of the old single-user storage
    public static final String NAME = "UserDataStorage";

    /**
     * Stored files are Java-serialized. Changing this id, or the fields incompatibly, makes old
     * files unreadable, and loadStorage then gives a fresh instance.
     */
    private static final long serialVersionUID = 5L;

    private String userId;
    private String prevUserId;
    private long installDate;

    /**
     * Levels start at 1, and reset puts the level back to 1.
     */
    private int level = 1;
    private boolean levelTracked;

    private long sessionStartTime;
    private long lastSessionTime;
    private long engagementStartTime;

    /**
     * Sets, so a repeated step or transaction id is kept once.
     */
    private HashSet<Integer> tutorialSteps = new HashSet<Integer>();
    private HashSet<String> transactions = new HashSet<String>();

    // Opened progressions wait here until they are completed
    private ProgressionEventMetric progression = new ProgressionEventMetric();
    private Player people = new Player();

    // DataSender removes sent storages from its own thread
    private CopyOnWriteArrayList<MetricsStorage> metricsStorages = new CopyOnWriteArrayList<MetricsStorage>();

    // Kept by the old single-user storage only
    private String advertisingId, udids;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public long getInstallDate() {
        return installDate;
    }

    public void setInstallDate(long installDate) {
        this.installDate = installDate;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLevelTracked(boolean levelTracked) {
        this.levelTracked = levelTracked;
    }

    public void setSessionStartTime(long sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    /**
     * The current session is known by its start time, 0 before any session
     */
    public long getSessionId() {
        // Events of the same session share this id.
        return sessionStartTime;
    }

    public long getLastSessionTime() {
        return lastSessionTime;
    }

    public void setLastSessionTime(long lastSessionTime) {
        this.lastSessionTime = lastSessionTime;
    }

    public long getEngagementStartTime() {
        return engagementStartTime;
    }

    public void setEngagementStartTime(long engagementStartTime) {
        this.engagementStartTime = engagementStartTime;
    }

    public boolean isTutorialStepDone(int step) {
        return tutorialSteps.contains(step);
    }

    public void setTutorialStep(int step) {
        tutorialSteps.add(step);
    }

    public boolean hasTransaction(String transactionId) {
        return transactions.contains(transactionId);
    }

    public void addTransaction(String transactionId) {
        transactions.add(transactionId);
    }

    public void addProgressionEvent(ProgressionEventMetric metric) {
        // Merged into the one held metric; getProgressionMetric takes the completed ones out.
        progression.mergeFrom(metric);
    }

    /**
     * Takes the completed progressions out, null when none are completed
     */
    public ProgressionEventMetric getProgressionMetric() {
        return progression.extractCompleted();
    }

    public ArrayList<String> getOpenedEventsNames() {
        return progression.getOpenedEventNames();
    }

    public int getCompletedProgressionsCount() {
        return progression.size();
    }

    public Player getPeople() {
        return people;
    }

    public int getUserDataCount() {
        return people.size();
    }

    public void addMetricsStorage(MetricsStorage storage) {
        metricsStorages.add(storage);
    }

    /**
     * The list keeps insertion order; each add copies the backing array.
     */
    public void addMetricsStorages(ArrayList<MetricsStorage> storages) {
        metricsStorages.addAll(storages);
    }

    public CopyOnWriteArrayList<MetricsStorage> getMetricsStorages() {
        // The live list, not a copy; changes made through it are stored.
        return metricsStorages;
    }

    public boolean isCurrencyTrackingEnabled() {
        // Always true; no field backs it.
        return true;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getUdids() {
        return udids;
    }

    /**
     * Starts the user's game over: level, tutorial, progressions and people data. Ids, install
     * date, sessions, transactions and unsent metrics stay.
     */
    public void reset() {
        level = 1;
        levelTracked = false;
        tutorialSteps.clear();
        // Progressions and people data get new objects rather than being cleared, so references
        // taken before the reset keep the old data.
        progression = new ProgressionEventMetric();
        people = new Player();
    }
}
