package com.eltenix.core.utils.userinfo;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

/**
 * Asks Facebook's Graph for the gender and birthday of the signed-in user
 */
public class UserInfoRequester {

    /**
     * Holds no state; one shared instance.
     */
    private static final UserInfoRequester instance = new UserInfoRequester();

    public static UserInfoRequester getInstance() {
        return instance;
    }

    /**
     * With nobody signed in nothing is asked; the callback gets only an answer with data.
     */
    public void requestUserInfo(final UserInfoCallback callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            return;
        }

        Bundle parameters = new Bundle();
        // Only these two fields are asked for.
        parameters.putString("fields", "gender,birthday");
        // The request runs asynchronously, and this method returns before the answer comes.
        new GraphRequest(token, "/me", parameters, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // A failed request gives no JSON object, so the callback is skipped and the
                // failure is not passed on.
                if (response.getJSONObject() != null) {
                    callback.onUserInfo(response.getJSONObject());
                }
            }
        }).executeAsync();
    }
}
