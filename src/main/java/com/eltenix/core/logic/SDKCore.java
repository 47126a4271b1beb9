package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.InstallUtils;
import com.eltenix.core.utils.log.CoreLog;

/**
 * Holds the keys, the application context and the two storages of one init; SDKClient makes a new
 * one for each init that does not return early.
 */
public class SDKCore {

    private String applicationKey;
    private String secretKey;
    private ActiveUserStorage usersStorages;
    private NetworkStorage networkStorage;
    /**
     * Final; SDKClient compares it to tell whether a new init is needed.
     */
    private final Context context;

    private SDKCore(Context context){
        this.context = context;
    }

    public void setNetworkStorage(NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }

    public boolean hasStorages() {
        return usersStorages != null && networkStorage != null;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Context getContext() {
        return context;
    }

    public ActiveUserStorage getUsersStorages() {
        return usersStorages;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public void flushData() {
        // Both the users storage and the network storage must be set, or nothing is passed on.
        if(hasStorages()){
            usersStorages.flushData(context, networkStorage);
        }
    }

    public int getMaxCustomParams() {
        // Without a network storage, 10 is returned.
        return networkStorage != null ? networkStorage.getMaxCustomParams() : 10;
    }

    public String getActiveUserId() {
        return usersStorages != null ? usersStorages.getActiveUserId() : null;
    }

    public void start() {
        // With no user yet the anonymous user "" is set; otherwise the user info is sent again. The
        // session and the anonymous id follow in both cases.
        if(usersStorages.getUserCount() == 0){
            usersStorages.setActiveUserId("");
        } else {
            usersStorages.updateUserInfo();
        }
        usersStorages.trackSession();
        usersStorages.replaceAnonymousUserId();
        // isNewInstall sets its flag on its first call, so this is true only in the first process
        // after install, not on every start.
        if(InstallUtils.isNewInstall(context)) {
            usersStorages.setNewInstall(true);
        }
    }

    public void loadStorages() {
        // Loads the users storage before the move below, since the move writes into it; calling
        // moveOldStorages first would hit a null field.
        usersStorages = IOUtils.loadStorage(context, ActiveUserStorage.class, "UsersStorages", true);
        moveOldStorages();
    }

    /**
     * A failure in either save is logged and not thrown, and the users storage is not written if
     * the network storage save fails.
     */
    public void saveStorages() {
        try {
            // The network storage is written first. e.getMessage may be null, which is logged as
            // "null".
            IOUtils.saveStorage(context, networkStorage, NetworkStorage.NAME, true);
            IOUtils.saveStorage(context, usersStorages, "UsersStorages", true);
        } catch (Exception e) {
            CoreLog.d("ElteNix", e.getMessage());
        }
    }

    // Moves the old single-user data and metrics storages into the users storage and deletes them
    private void moveOldStorages() {
        // The old files are deleted at the end, so the move happens once and later inits find no
        // file.
        if(IOUtils.isStorageExist(context, UserDataStorage.NAME)){
            UserDataStorage dataStorage = IOUtils.loadDataStorage(context);
            MetricsStorage metricsStorage = IOUtils.loadStorage(context, MetricsStorage.class, MetricsStorage.NAME, true);

            String userId = dataStorage.getUserId();

            metricsStorage.setUserId(userId);
            // The old level goes into the moved metrics storage with no resources and false as the
            // last argument, where levelUp passes true.
            metricsStorage.setLevel(dataStorage.getLevel(), null, false);

            usersStorages.putUserDataStorage(userId, dataStorage);
            usersStorages.putMetricsStorage(userId, metricsStorage);
            usersStorages.setAdvertisingId(dataStorage.getAdvertisingId());
            usersStorages.setUdids(dataStorage.getUdids());

            // Deleted only after both storages are in the users storage; that storage is written
            // to disk later by saveStorages, not here.
            IOUtils.deleteStorage(context, UserDataStorage.NAME);
            IOUtils.deleteStorage(context, MetricsStorage.NAME);
        }
    }


    /**
     * The keys are set on one shared instance, and build() returns that same object each
     * time.
     */
    public static class Builder {

        private SDKCore core;

        public Builder(Context context){
            core = new SDKCore(context);
        }

        public Builder setApplicationKey(String applicationKey){
            core.applicationKey = applicationKey;
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            core.secretKey = secretKey;
            return this;
        }

        public SDKCore build(){
            return core;
        }

    }

}
