// Stand-in for Facebook's Android SDK (sign-in): what a successful sign-in gives, its access token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult
{
    private final AccessToken m_accessToken;

    LoginResult(AccessToken accessToken)
    {
        m_accessToken = accessToken;
    }

    public AccessToken getAccessToken()
    {
        return m_accessToken;
    }
}
