// Stand-in for Facebook's Android SDK (sign-in): logInWithReadPermissions starts an ACTION_LOGIN
// activity for a result (REQUEST_CODE); RESULT_OK with EXTRA_TOKEN (and EXTRA_USER_ID,
// EXTRA_USER_NAME) signs in: AccessToken and Profile become current. logOut clears both.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager
{
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_USER_NAME = "userName";
    public static final int REQUEST_CODE = 1001;

    private static final LoginManager s_instance = new LoginManager();

    public static LoginManager getInstance()
    {
        return s_instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
    {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultReader<LoginResult>() {
            @Override
            public LoginResult read(Intent data)
            {
                String token = data.getStringExtra(EXTRA_TOKEN);
                if (token == null) {
                    return null;
                }
                AccessToken.setCurrentAccessToken(new AccessToken(token));
                // The profile is taken from the intent's extras, where the SDK fetches it from the
                // graph once the token changes.
                Profile.setCurrentProfile(new Profile(data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_USER_NAME)));
                return new LoginResult(AccessToken.getCurrentAccessToken());
            }
        }, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
    {
        // The SDK opens its own login screen; here only an activity that answers ACTION_LOGIN can
        // finish the sign-in.
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut()
    {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
