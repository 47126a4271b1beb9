package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.InstallUtils;
import com.eltenix.core.utils.log.CoreLog;

public class SDKCore {

    private String b_3;
    private String c_3;
    private ActiveUserStorage d_3;
    private NetworkStorage e;
    private final Context a;

    private SDKCore(Context context){
        this.a = context;
    }

    public void a(NetworkStorage networkStorage) {
        this.e = networkStorage;
    }

    public boolean a() {
        return d_3 != null && e != null;
    }

    public String b() {
        return b_3;
    }

    public String c() {
        return c_3;
    }

    public Context d() {
        return a;
    }

    public ActiveUserStorage e() {
        return d_3;
    }

    public NetworkStorage f() {
        return e;
    }

    public void g() {
        // Both the users storage and the network storage must be set, or nothing is passed on.
        if(a()){
            d_3.flushData(a, e);
        }
    }

    public int h() {
        // Without a network storage, 10 is returned.
        return e != null ? e.getMaxCustomParams() : 10;
    }

    public String i() {
        return d_3 != null ? d_3.getActiveUserId() : null;
    }

    public void j() {
        // When l() returns zero, a(String) is called with an empty string; otherwise b() runs. m()
        // and a() follow in both cases.
        if(d_3.getUserCount() == 0){
            d_3.setActiveUserId("");
        } else {
            d_3.updateUserInfo();
        }
        d_3.trackSession();
        d_3.replaceAnonymousUserId();
        if(InstallUtils.isNewInstall(a)) {
            d_3.setNewInstall(true);
        }
    }

    public void k() {
        // Loads the users storage before the move below, since the move writes into it; calling m
        // first would hit a null field.
        d_3 = IOUtils.loadStorage(a, ActiveUserStorage.class, "UsersStorages", true);
        m();
    }

    /**
     * A failure in either save is logged and not thrown, and the users storage is not written if
     * the network storage save fails.
     */
    public void l() {
        try {
            IOUtils.saveStorage(a, this.e, NetworkStorage.NAME, true);
            IOUtils.saveStorage(a, d_3, "UsersStorages", true);
        } catch (Exception e) {
            CoreLog.d("ElteNix", e.getMessage());
        }
    }

    // Moves the old single-user data and metrics storages into the users storage and deletes them
    private void m() {
        if(IOUtils.isStorageExist(a, UserDataStorage.NAME)){
            UserDataStorage dataStorage = IOUtils.loadDataStorage(a);
            MetricsStorage metricsStorage = IOUtils.loadStorage(a, MetricsStorage.class, "MetricsStorage", true);

            String userId = dataStorage.getUserId();

            metricsStorage.setUserId(userId);
            metricsStorage.setLevel(dataStorage.getLevel(), null, false);

            d_3.putUserDataStorage(userId, dataStorage);
            d_3.putMetricsStorage(userId, metricsStorage);
            d_3.setAdvertisingId(dataStorage.getAdvertisingId());
            d_3.setUdids(dataStorage.getUdids());

            IOUtils.deleteStorage(a, UserDataStorage.NAME);
            IOUtils.deleteStorage(a, "MetricsStorage");
        }
    }


    /**
     * Builder: the keys are set on one shared instance, and a() returns that same object each
     * time.
     */
    public static class Builder {

        private SDKCore a;

        public Builder(Context context){
            a = new SDKCore(context);
        }

        public Builder a(String applicationKey){
            a.b_3 = applicationKey;
            return this;
        }

        public Builder b(String secretKey) {
            a.c_3 = secretKey;
            return this;
        }

        public SDKCore a(){
            return a;
        }

    }

}
