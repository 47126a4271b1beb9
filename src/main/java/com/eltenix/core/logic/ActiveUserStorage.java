/*
 * Keeps analytics state per user id, with one UserDataStorage and one MetricsStorage for each id,
 * and the empty string standing for the anonymous user. setActiveUserId picks the key that every
 * later tracking call writes to. A first real id takes over the anonymous storages, and
 * application, device and user info metrics are queued and flushed through SDKClient. The tracking
 * methods for sessions, engagement, currency, levels and tutorial read and update the active
 * user's two storages. flushData swaps in a fresh metrics storage, archives the filled one in the
 * user data storage and hands the archive to DataSender, while newInstall is transient and comes
 * back false after deserialization.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventMetric;
import com.eltenix.core.data.metrics.simple.ApplicationInfo;
import com.eltenix.core.data.metrics.simple.DeviceInfo;
import com.eltenix.core.data.metrics.simple.SessionStart;
import com.eltenix.core.data.metrics.simple.UserEngagement;
import com.eltenix.core.data.metrics.simple.UserInfo;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.userinfo.BirthdateParser;
import com.eltenix.core.utils.userinfo.UserInfoCallback;
import com.eltenix.core.utils.userinfo.UserInfoRequester;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Contains data for current active user
 * Contains UserDataStorage
 * Contains MetricStorage
 */
public class ActiveUserStorage implements Serializable
{
    /**
     * Serial version uid
     */
    private static final long serialVersionUID = 5L;

    /**
     * Both maps use the caller's user id as key, with "" for the anonymous user;
     * ensureUserStorages keeps them paired, but getUserDataStorage and getMetricsStorage can each
     * add an entry to one map alone.
     */
    private HashMap<String,UserDataStorage> dataStorages = new HashMap<String,UserDataStorage>();
    private HashMap<String,MetricsStorage> metricsStorages = new HashMap<String,MetricsStorage>();

    /**
     * Null until first set; getLevel turns null into "", so most paths see "" before any login.
     */
    private String activeUserId;

	private transient boolean newInstall = false;

    /**
     * Only their own getters and setters touch these two values in this class.
     */
    private String advertisingId, udids;

    public ActiveUserStorage()
    {
        if (dataStorages==null)
        {
            dataStorages = new HashMap<String,UserDataStorage>();
        }

        if (metricsStorages==null)
        {
            metricsStorages = new HashMap<String,MetricsStorage>();
        }
    }

    /**
     * Sets new userId
     * Saves previous userId if exists
     * Sends UserInfo, AppInfo, DeviceInfo events with new userId
     * @param userId Id of the user
     */
    public void setActiveUserId(String userId)
    {
        // With a user already active, an id equal to it ignoring case, or a null id, keeps the
        // current key: only the anonymous id refresh and the user info resend run. For example,
        // active "Bob" with setActiveUserId("bob") keeps the key "Bob".
        if ((activeUserId!=null) && (activeUserId.equalsIgnoreCase(userId) || (userId == null)))
        {
            replaceAnonymousUserId();
            updateUserInfo();
            return;
        }

		// Null with no user active stands for the anonymous user
		if (userId == null)
			userId = "";
		// The key changes before its storages exist; the lookups below depend on
		// ensureUserStorages having run.
		activeUserId = userId;

        // Data collected before login moves to the new id only when that id has no storage yet; if
        // it already has one, the anonymous storages stay under "".
        if ((dataStorages.get("")!=null) && (dataStorages.get(userId)==null))
        {
            moveAnonymousStorage(userId);
        }
        ensureUserStorages(userId);

        CoreLog.i("ElteNix", "Set active userId to " + userId);
        UserDataStorage storage = dataStorages.get(activeUserId);
        // The install date is stamped once and only for named users, so the anonymous storage
        // keeps 0.
        if (storage.getInstallDate()==0 && !activeUserId.equals(""))
            storage.setInstallDate(DeviceUtils.getCurrentUnixTime());

        // Does nothing unless the new key is "".
        replaceAnonymousUserId();
        sendUserInfoMetrics();
    }

    /**
     * After this, both maps hold an entry for userId, and existing entries are left as they are.
     */
    private void ensureUserStorages(String userId)
    {
        if (dataStorages.get(userId) == null)
            createUserStorage(userId);

        if (metricsStorages.get(userId) == null)
            createMetricsStorage(userId);
    }

    /**
     * Expects a "" entry in both maps; both storages record the data storage's reported id as
     * their previous id, so the two stay consistent after the re-key.
     */
    private void moveAnonymousStorage(String userId)
    {
        UserDataStorage dataStorage = dataStorages.get("");
        MetricsStorage metricsStorage = metricsStorages.get("");

        dataStorage.setPrevUserId(dataStorage.getUserId());
        metricsStorage.setPrevUserId(dataStorage.getUserId());

        dataStorage.setUserId(userId);
        metricsStorage.setUserId(userId);

        dataStorages.remove("");
        metricsStorages.remove("");

        dataStorages.put(userId,dataStorage);
        metricsStorages.put(userId,metricsStorage);
    }

    private void updateGenderAndAge()
    {
        // The callback runs when the info arrives and writes through ElteNix.getActivePlayer() at
        // that time, not into a storage held here.
        UserInfoRequester.getInstance().requestUserInfo(new UserInfoCallback(){
            @Override
            public void onUserInfo(JSONObject json) {
                // optString returns "" for a missing key, so a missing gender ends as Unknown and
                // a missing birthday reaches the parser as "".
                String gender = json.optString("gender");
                String birthdate = json.optString("birthday");

                if (gender!=null)
                {
                    Gender sex = Gender.Unknown;
                    if(gender.equals("male"))
                        sex = Gender.Male;
                    else
                    if(gender.equals("female"))
                        sex = Gender.Female;

                    ElteNix.getActivePlayer().setGender(sex);
                }

                if (birthdate!=null)
                {
                    int age = new BirthdateParser().getAge(birthdate);
                    // Ages of zero or below from the parser are not applied.
                    if(age>0)
                        ElteNix.getActivePlayer().setAge(age);
                }
            }
        });
    }

    /**
     * Only for the anonymous user: once an advertising id is known, the reported id (first set by
     * resolveUserId, possibly the device id) switches to it and the old one becomes the previous
     * id. For example, reported "dev1" and ad id "ad9" give userId "ad9" and prevUserId "dev1",
     * and a UserInfo for "ad9" is queued and flushed. Later calls return early because the ids
     * then match.
     */
    public void replaceAnonymousUserId()
    {
        if (!"".equals(activeUserId))
            return;

        UserDataStorage storage = getUserDataStorage();
        MetricsStorage metricsStorage = getMetricsStorage();
        String devId = storage.getUserId();

        String adId = DeviceUtils.CurrentAdId;

        if (adId==null)
            return;

        // A storage made by getUserDataStorage has no reported id, so nothing changes for it here.
        if ((devId!=null) && !devId.equalsIgnoreCase(adId))
        {
            storage.setUserId(adId); metricsStorage.setUserId(adId);
            storage.setPrevUserId(devId); metricsStorage.setPrevUserId(devId);
            UserInfo info = new UserInfo(SDKClient.getInstance().getContext(),adId,storage.getInstallDate());
            addMetricAtLevel(info, storage.getLevel());
            SDKClient.getInstance().sendBufferedEvents();
        }
    }

    public void updateUserInfo()
    {
        sendUserInfoMetrics();
        updateGenderAndAge();
    }

    /**
     * Queues application info, device info, then user info, all at the current level, and flushes
     * them at once.
     */
    private void sendUserInfoMetrics()
    {
        Context context = SDKClient.getInstance().getContext();

		addMetricAtLevel(new ApplicationInfo(context), getLevel());
		addMetricAtLevel(new DeviceInfo(context), getLevel());

        // The anonymous user reports the ad id if known, else the device id, always with install
        // date 0.
        if ("".equals(activeUserId))
        {
            String userId;

            if (DeviceUtils.CurrentAdId == null)
            {
                userId= DeviceUtils.getDeviceId(context);
            }
            else
            {
                userId = DeviceUtils.CurrentAdId;
            }
            addMetricAtLevel(new UserInfo(context,userId,0), getLevel());
        }
        else
        {
            // Named users report the install date stamped in setActiveUserId or renameUser.
            long installDate = dataStorages.get(activeUserId).getInstallDate();
        	addMetricAtLevel(new UserInfo(context,activeUserId,installDate), getLevel());
        }
        SDKClient.getInstance().sendBufferedEvents();
    }

    /**
     * Is this transaction exists in any user and payment should be ignored
     * @param transactionId id of the transaction to check
     * @return true if transaction exists, else false
     */
    boolean hasTransaction(String transactionId)
    {
        // Checks the storages of every user, not just the active one, so a transaction recorded
        // under any id counts.
        for (UserDataStorage storage : dataStorages.values()) 
        {
        	if (storage.hasTransaction(transactionId))
        		return true;
        }
        return false;
    }

    /**
     * Swaps storages: a fresh MetricsStorage goes under the active key and the old one is returned
     * for sending. The fresh one copies the levels above the current one from the old storage and
     * takes its ids from the user data storage. The old one gets the resolved id and, if that
     * differs, keeps its own id as previous: for key "", own id "dev1" and ad id "ad9", it is sent
     * as "ad9" with prev "dev1".
     */
    private MetricsStorage createNewMetricsStorage()
    {
        MetricsStorage oldMetricsStorage = metricsStorages.get(activeUserId);
        MetricsStorage newMetricsStorage = new MetricsStorage(getLevel());
        UserDataStorage userDataStorage = getUserDataStorage();

        metricsStorages.put(activeUserId,newMetricsStorage);

        newMetricsStorage.mergeLevelsAbove(getLevel(), oldMetricsStorage);
        newMetricsStorage.setUserId(userDataStorage.getUserId());
        newMetricsStorage.setPrevUserId(userDataStorage.getPrevUserId());

        // Assumes the active key already has a metrics storage with a reported id.
        String userId = oldMetricsStorage.getUserId();
        String newUserId = resolveUserId(activeUserId);
        oldMetricsStorage.setUserId(newUserId);
        if (!userId.equals(newUserId))
            oldMetricsStorage.setPrevUserId(userId);

        return oldMetricsStorage;
    }

    boolean addMetric(Metric metric)
    {
        return addMetricAtLevel(metric, getLevel());
    }

    private boolean addMetricAtLevel(Metric metric, int level)
    {
        UserDataStorage dataStorage = dataStorages.get(activeUserId);
        // A progression event is folded into the user data storage, and its combined progression
        // metric is stored instead of the raw event.
        if (metric instanceof ProgressionEventMetric)
        {
            dataStorage.addProgressionEvent((ProgressionEventMetric) metric);
            return metricsStorages.get(activeUserId).addMetric(level, dataStorage.getProgressionMetric());
        }

        // Other metrics are stored with the names of the currently opened progression events
        // attached; the result comes straight from MetricsStorage.
        ArrayList<String> progressionMetrics = dataStorage.getOpenedEventsNames();
        return metricsStorages.get(activeUserId).addMetricWithProgress(level, metric, progressionMetrics);
    }

    /**
     * A session starts when there is no previous timestamp or the gap reaches the network timeout.
     * For example, with timeout 1800, last 1000 and now 2900, the gap is 1900 and a SessionStart
     * is sent. The last session time moves on every call, so steady calls keep one session open.
     */
    public void trackSession()
    {
        UserDataStorage userDataStorage = getUserDataStorage();
        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();

        long oldTimestamp = userDataStorage.getLastSessionTime();
        long newTimestamp = DeviceUtils.getCurrentUnixTime();
        long timeout = networkStorage.getSessionTimeout();

        if (isNewSession(newTimestamp, oldTimestamp, timeout))
        {
            SessionStart sessionStart = new SessionStart(newTimestamp);
            addMetric(sessionStart);
            // Flushed at once instead of waiting for the next batch.
            ElteNix.sendBufferedEvents();	

            userDataStorage.setSessionStartTime(newTimestamp);
        }
        userDataStorage.setLastSessionTime(newTimestamp);
    }

    private boolean isNewSession(long newTimestamp, long oldTimestamp, long timeout)
    {
        return (oldTimestamp == 0 || (newTimestamp - oldTimestamp) >= timeout);
    }

    /**
     * Reports time since the engagement start and moves the start to now, so each span is counted
     * once; for example, start 100 and now 160 give UserEngagement(60). A gap of zero or less
     * sends nothing and keeps the start.
     */
    void trackEngagement()
    {
        UserDataStorage userDataStorage = getUserDataStorage();
        long newTimestamp = DeviceUtils.getCurrentUnixTime();
        long oldTimestamp = userDataStorage.getEngagementStartTime();

        long engagementTime = newTimestamp - oldTimestamp;
        if (engagementTime > 0)
        {
            UserEngagement engagement = new UserEngagement(engagementTime);
            addMetric(engagement);
            ElteNix.sendBufferedEvents();
            userDataStorage.setEngagementStartTime(newTimestamp);
        }
    }

    /**
     * Recorded only when the active user's data storage has currency tracking enabled; this and
     * the next two methods each write to a different MetricsStorage counter.
     */
    void trackIncome(int level, int price, String currency)
    {
        UserDataStorage userDataStorage = getUserDataStorage();
        if (userDataStorage != null && userDataStorage.isCurrencyTrackingEnabled())
            metricsStorages.get(activeUserId).addPurchase(level, price, currency);
    }

    void trackSpend(int level, int price, String currency)
    {
        UserDataStorage userDataStorage = getUserDataStorage();
        if (userDataStorage != null && userDataStorage.isCurrencyTrackingEnabled())
            metricsStorages.get(activeUserId).addEarned(level, price, currency);
    }

    void trackPurchase(int level, int price, String currency)
    {
        UserDataStorage userDataStorage = getUserDataStorage();
        if (userDataStorage != null && userDataStorage.isCurrencyTrackingEnabled())
            metricsStorages.get(activeUserId).addSpent(level, price, currency);
    }

    public void setNewInstall(boolean newInstall) {
		this.newInstall = newInstall;
	}

	public String getActiveUserId()
    {
        return activeUserId;
    }

    /**
     * Assumes the active user's data storage exists.
     */
    boolean isTutorialStepDone(int step)
    {
        return dataStorages.get(activeUserId).isTutorialStepDone(step);
    }

    /**
     * Also repairs state: a null active id becomes "" and missing storages are created, so other
     * methods can call this before any user is set.
     */
    public int getLevel()
    {
        if (activeUserId==null)
            activeUserId = "";

        if (dataStorages.get(activeUserId) == null)
            ensureUserStorages(activeUserId);

        return dataStorages.get(activeUserId).getLevel();
    }

    /**
     * Sums stored user data, completed progressions and buffered metrics for the active user;
     * flushData sends only when the total is above 0.
     */
    int getTotalMetricsCount()
    {
        int result = 0;
        if (activeUserId!=null)
        {
            UserDataStorage dataStorage = dataStorages.get(activeUserId);
            MetricsStorage metricsStorage = metricsStorages.get(activeUserId);
            int personalBmSize = dataStorage.getUserDataCount();
            int progressionBmSize = dataStorage.getCompletedProgressionsCount();
            int metricBmSize = metricsStorage.size();
            result = personalBmSize + metricBmSize + progressionBmSize;
        }
        return result;
    }

    void setTutorialStep(int stepId)
    {
        dataStorages.get(activeUserId).setTutorialStep(stepId);
    }

    /**
     * The map key stays as given ("" for anonymous), while the reported id is resolved, so an
     * anonymous storage reports the ad or device id.
     */
    private void createUserStorage(String userId)
    {
        UserDataStorage userDataStorage = new UserDataStorage();
        userDataStorage.setUserId(resolveUserId(userId));
        dataStorages.put(userId, userDataStorage);
    }

    private void createMetricsStorage(String userId)
    {
        MetricsStorage metricsStorage = new MetricsStorage();
        metricsStorage.setUserId(resolveUserId(userId));
        metricsStorages.put(userId, metricsStorage);
    }

    /**
     * Falls back from the given id to the advertiser id, then to the device id; a non-empty input
     * comes back unchanged.
     */
    private String resolveUserId(String userId)
    {
        if ((userId==null) || (userId.length()==0))
            userId = DeviceUtils.getAdvertiserID();

        if ((userId==null) || (userId.length()==0))
            userId = DeviceUtils.getDeviceId(SDKClient.getInstance().getContext());

        return userId;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getUdids() {
        return udids;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setUdids(String udids) {
        this.udids = udids;
    }

    /**
     * Used to put storages back: fills in a blank reported id, and for named users with no
     * previous id links them to the resolved anonymous id. Any entry already under the key is
     * replaced.
     */
    public void putUserDataStorage(String userId, UserDataStorage storage)
    {
        if (userId==null)
            userId = "";

        if ((storage.getUserId()==null) || (storage.getUserId().length()==0))
            storage.setUserId(resolveUserId(userId));

        String prevUserId = storage.getPrevUserId();
        if ((userId.length()>0) && ((prevUserId==null)||(prevUserId.length()==0)))
            storage.setPrevUserId(resolveUserId(null));

        dataStorages.put(userId, storage);
    }

    public void putMetricsStorage(String userId, MetricsStorage storage)
    {
        if (userId==null)
            userId = "";

        if ((storage.getUserId()==null) || (storage.getUserId().length()==0))
            storage.setUserId(resolveUserId(userId));

        String prevUserId = storage.getPrevUserId();
        if ((userId.length()>0) && ((prevUserId==null)||(prevUserId.length()==0)))
            storage.setPrevUserId(resolveUserId(null));

        metricsStorages.put(userId, storage);
    }

    /**
     * Marks the level as tracked, then stores it in both storages with the given resources.
     */
    void setLevel(int level, HashMap<String,Integer> resources, boolean isNew)
    {
        UserDataStorage dataStorage = dataStorages.get(activeUserId);
        dataStorage.setLevelTracked(true);
        dataStorage.setLevel(level);
        metricsStorages.get(activeUserId).setLevel(level, resources, isNew);
    }

    /**
     * The change check compares with the level before this call; on a real change the metrics
     * levels are updated and the tracked flag is cleared until setLevel sets it again. Resources
     * are passed as null and isNew as false.
     */
    void changeLevel(int level)
    {
        ensureUserStorages(activeUserId);
        UserDataStorage dataStorage = dataStorages.get(activeUserId);
        MetricsStorage metricsStorage = metricsStorages.get(activeUserId);

        if (getLevel()!=level)
        {
            getMetricsStorage().updateLevels();
            dataStorage.setLevelTracked(false);
        }

        dataStorage.setLevel(level);
        metricsStorage.setLevel(level, null, false);
        CoreLog.i("ElteNix", "Set level " + level + " on user '" + activeUserId + "'");
    }

    /**
     * Moves both storages to toId, keeping each one's old reported id as previous and stamping a
     * missing install date; any entry already under toId is replaced. The active key follows the
     * rename.
     */
    void renameUser(String fromId, String toId)
    {
        UserDataStorage dataStorageFrom =  dataStorages.get(fromId);
        MetricsStorage metricStorageFrom = metricsStorages.get(fromId);

        if (dataStorageFrom != null)
        {
            dataStorages.remove(fromId);
            dataStorages.put(toId, dataStorageFrom);
            dataStorageFrom.setPrevUserId(dataStorageFrom.getUserId());
            dataStorageFrom.setUserId(toId);
            if (dataStorageFrom.getInstallDate() == 0)
                dataStorageFrom.setInstallDate(DeviceUtils.getCurrentUnixTime());
        }

        if (metricStorageFrom != null)
        {
            metricsStorages.remove(fromId);
            metricsStorages.put(toId, metricStorageFrom);
            metricStorageFrom.setPrevUserId(metricStorageFrom.getUserId());
            metricStorageFrom.setUserId(toId);
        }

        if (fromId.equals(activeUserId))
            activeUserId = toId;

        // A UserInfo for toId is queued only when a data storage moved; addMetricAtLevel writes to
        // the active user's storages, so when fromId was not active the metric goes to that user.
        if (dataStorageFrom!=null)
        {
            SDKClient client = SDKClient.getInstance();
            UserInfo info = new UserInfo(client.getContext(), toId, dataStorageFrom.getInstallDate());
            int level = dataStorages.get(toId).getLevel();

            addMetricAtLevel(info, level);
            client.sendBufferedEvents();
            CoreLog.i("ElteNix", "User '" + fromId + "' renamed to '" + toId +"'");
        }
    }

    /**
     * Creates an entry on demand, with no reported id set, unlike createUserStorage.
     */
    public UserDataStorage getUserDataStorage()
    {
        UserDataStorage dataStorage = dataStorages.get(activeUserId);
        if (dataStorage == null)
        {
            dataStorage = new UserDataStorage();
            dataStorages.put(activeUserId, dataStorage);
        }
        return dataStorage;
    }

    private MetricsStorage getMetricsStorage()
    {
        MetricsStorage metricsStorage = metricsStorages.get(activeUserId);
        if (metricsStorage == null)
        {
            metricsStorage = new MetricsStorage();
            metricsStorages.put(activeUserId, metricsStorage);
        }
        return metricsStorage;
    }

    public boolean isNewInstall() {
		return newInstall;
	}

    @Override
    public String toString()
    {
        StringBuilder str1 = new StringBuilder();
		str1.append("ActiveUserId: " +activeUserId);

        Iterator<Map.Entry<String, UserDataStorage>> it = dataStorages.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, UserDataStorage> me = it.next();
            str1.append("\n\tDataStorage: ");
            str1.append("\n\t\t"+me.getValue().toString());
        }
        return str1.toString();
    }
    
    public int getUserCount()
    {
    	// Counts every stored user, but reports 0 until an active id exists.
    	return activeUserId==null? 0 : dataStorages.size();
    }

    public void flushData(Context ctx, NetworkStorage networkStorage)
    {
        // создаем новый MetricStorage
        // из текущего
        // только если хватает event_ов
        if (getTotalMetricsCount()>0)
        {
            UserDataStorage userDataStorage = getUserDataStorage();
            MetricsStorage mstorage = createNewMetricsStorage();
            // The people metric goes into the storage that was just swapped out, so it ships with
            // this batch; the fresh storage stays empty of it.
            PeopleMetric pmetr = getUserDataStorage().getPeople().getPeopleMetric(); // получение Аналитики
            if (pmetr!=null)
                mstorage.addMetricWithProgress(getLevel(),pmetr, userDataStorage.getOpenedEventsNames());
            // The whole archived list, including storages put back by restoreMetricsStorages, goes
            // to DataSender.
            userDataStorage.addMetricsStorage(mstorage);
            DataSender.send(ctx, networkStorage, userDataStorage.getMetricsStorages());
        }
    }

    /**
     * Appends the given storages to the active user's archive, so the next flush sends them.
     */
    void restoreMetricsStorages(ArrayList<MetricsStorage> list)
    {
        getUserDataStorage().addMetricsStorages(list);
    }

    public void resetUserData() {
        // Clears only the data storage; the metrics storage keeps its buffered events.
        dataStorages.get(activeUserId).reset();
    }
}
