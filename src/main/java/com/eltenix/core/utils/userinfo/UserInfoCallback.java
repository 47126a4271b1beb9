package com.eltenix.core.utils.userinfo;

import org.json.JSONObject;

/**
 * Receives what Facebook knows about the signed-in user
 */
public interface UserInfoCallback {

    /**
     * Gets the /me JSON with the gender and birthday fields asked for; it is called only when the
     * answer has a JSON object.
     */
    void onUserInfo(JSONObject json);
}
