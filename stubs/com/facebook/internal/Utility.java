// Stand-in for Facebook's Android SDK (graph calls): the signed-in user's "/me" graph data, as
// GraphRequest answers it; with none, onFailure.
package com.facebook.internal;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONObject;

public class Utility
{
    public interface GraphMeRequestWithCacheCallback
    {
        void onSuccess(JSONObject userInfo);

        void onFailure(FacebookException error);
    }

    public static void getGraphMeRequestWithCacheAsync(String accessToken, final GraphMeRequestWithCacheCallback callback)
    {
        // No cache is read or filled: each call makes a new "/me" request, unlike the SDK, which
        // keeps the answer per token.
        new GraphRequest(new AccessToken(accessToken), "/me", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response)
            {
                if (response.getJSONObject() != null) {
                    callback.onSuccess(response.getJSONObject());
                }
                else {
                    callback.onFailure(new FacebookException("No graph data for /me"));
                }
            }
        }).executeAsync();
    }
}
