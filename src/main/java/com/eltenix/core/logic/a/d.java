package com.eltenix.core.logic.a;

import android.content.Context;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.f;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.b_2;
import com.eltenix.core.utils.log.CoreLog;

public class d {

    private String b_3;
    private String c_3;
    private f d_3;
    private com.eltenix.core.logic.c e;
    private final Context a;

    private d(Context context){
        this.a = context;
    }

    public void a(com.eltenix.core.logic.c networkStorage) {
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

    public f e() {
        return d_3;
    }

    public com.eltenix.core.logic.c f() {
        return e;
    }

    public void g() {
        // Both the users storage and the network storage must be set, or nothing is passed on.
        if(a()){
            d_3.a(a, e);
        }
    }

    public int h() {
        // Without a network storage, 10 is returned.
        return e != null ? e.b() : 10;
    }

    public String i() {
        return d_3 != null ? d_3.e() : null;
    }

    public void j() {
        // When l() returns zero, a(String) is called with an empty string; otherwise b() runs. m()
        // and a() follow in both cases.
        if(d_3.l() == 0){
            d_3.a("");
        } else {
            d_3.b();
        }
        d_3.m();
        d_3.a();
        if(b_2.a(a)) {
            d_3.a(true);
        }
    }

    public void k() {
        // Loads the users storage before the move below, since the move writes into it; calling m
        // first would hit a null field.
        d_3 = IOUtils.loadStorage(a, f.class, "UsersStorages", true);
        m();
    }

    /**
     * A failure in either save is logged and not thrown, and the users storage is not written if
     * the network storage save fails.
     */
    public void l() {
        try {
            IOUtils.saveStorage(a, this.e, com.eltenix.core.logic.c.a, true);
            IOUtils.saveStorage(a, d_3, "UsersStorages", true);
        } catch (Exception e) {
            CoreLog.d("ElteNix", e.getMessage());
        }
    }

    // Moves the old single-user data and metrics storages into the users storage and deletes them
    private void m() {
        if(IOUtils.isStorageExist(a, com.eltenix.core.logic.b.a)){
            com.eltenix.core.logic.b dataStorage = IOUtils.loadDataStorage(a);
            MetricsStorage metricsStorage = IOUtils.loadStorage(a, MetricsStorage.class, "MetricsStorage", true);

            String userId = dataStorage.e();

            metricsStorage.setUserId(userId);
            metricsStorage.setLevel(dataStorage.b(), null, false);

            d_3.a(userId, dataStorage);
            d_3.a(userId, metricsStorage);
            d_3.c(dataStorage.h());
            d_3.d(dataStorage.g());

            IOUtils.deleteStorage(a, com.eltenix.core.logic.b.a);
            IOUtils.deleteStorage(a, "MetricsStorage");
        }
    }


    /**
     * Builder: the keys are set on one shared instance, and a() returns that same object each
     * time.
     */
    public static class a {

        private d a;

        public a(Context context){
            a = new d(context);
        }

        public a a(String applicationKey){
            a.b_3 = applicationKey;
            return this;
        }

        public a b(String secretKey) {
            a.c_3 = secretKey;
            return this;
        }

        public d a(){
            return a;
        }

    }

}
