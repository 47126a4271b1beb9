package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * Posts the pending metrics storages to the ElteNix server, one JSON document a storage, off the
 * main thread. The server's address is the system property "eltenix.server.url".
 */
public class DataSender
{
    /**
     * This is used only when the system property is unset, and it points at the device itself.
     */
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8090/";

    // Sends run one after another, so no storage is posted by two sends at once
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, "ElteNix DataSender");
            // The thread is a daemon, so a queued send does not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * A storage the server accepts leaves the pending list; one that fails stays, whole, for the next
     * send. Once a send has removed any, the storages are saved again.
     */
    public static void send(Context context, NetworkStorage networkStorage, final List<MetricsStorage> pending)
    {
        // This is read on the calling thread, so the key in effect when send was called is the one
        // used.
        final String appKey = SDKClient.getInstance().getApplicationKey();
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                String serverUrl = System.getProperty("eltenix.server.url", DEFAULT_SERVER_URL);
                boolean sent = false;
                for (MetricsStorage storage : pending)
                {
                    if (post(serverUrl, appKey, storage))
                        sent |= pending.remove(storage);
                }
                if (sent)
                    SDKClient.getInstance().saveStorages();
            }
        });
    }

    private static boolean post(String serverUrl, String appKey, MetricsStorage storage)
    {
        try
        {
            JSONObject document = new JSONObject();
            document.put("userId", storage.getUserId());
            if (storage.getPrevUserId() != null)
                document.put("prevUserId", storage.getPrevUserId());
            document.put("appKey", appKey);
            // Built from a copy, since toJSON takes the completed progressions out of the storage
            MetricsStorage copy = new MetricsStorage();
            copy.mergeLevelsAbove(Integer.MIN_VALUE, storage);
            document.put("data", copy.toJSON());

            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(document.toString().getBytes("UTF-8"));
            out.close();
            // This waits for the server's answer. Only a 2xx code counts as sent, so redirects and
            // errors keep the storage.
            int responseCode = connection.getResponseCode();
            connection.disconnect();

            if (responseCode >= 200 && responseCode < 300)
            {
                CoreLog.i("ElteNix", "Data of '" + storage.getUserId() + "' sent");
                return true;
            }
            CoreLog.i("ElteNix", "Server answered " + responseCode + ", data kept for the next send");
        }
        catch (Exception e)
        {
            CoreLog.e("ElteNix", "Sending failed, data kept for the next send", e);
        }
        return false;
    }
}
