// Stand-in for Facebook's Android SDK (graph calls): no network; a request answers, posted to the
// main looper, with the graph data set for its path by a test's own call to setGraphData (none
// unless set: then GraphResponse.getJSONObject() is null).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest
{
    public interface Callback
    {
        void onCompleted(GraphResponse response);
    }

    private static final Map<String, JSONObject> s_graphData = new HashMap<String, JSONObject>();

    private final String m_graphPath;
    private final Callback m_callback;

    /**
     * The token, parameters and method are ignored, though Facebook's SDK sends them.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
    {
        m_graphPath = graphPath;
        m_callback = callback;
    }

    /** For tests only: the data requests of graphPath (e.g. "/me", "/me/friends") answer with; null for none. */
    public static void setGraphData(String graphPath, JSONObject data)
    {
        s_graphData.put(graphPath, data);
    }

    public void executeAsync()
    {
        final GraphResponse response = new GraphResponse(s_graphData.get(m_graphPath));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                m_callback.onCompleted(response);
            }
        });
    }
}
