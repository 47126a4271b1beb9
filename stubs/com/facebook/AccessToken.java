// Stand-in for Facebook's Android SDK (sign-in): the access token of the signed-in user, none at
// first; LoginManager sets it on a sign-in and clears it on a sign-out.
package com.facebook;

public class AccessToken
{
    private static AccessToken s_currentAccessToken;

    private final String m_token;

    public AccessToken(String token)
    {
        m_token = token;
    }

    public String getToken()
    {
        return m_token;
    }

    public static AccessToken getCurrentAccessToken()
    {
        return s_currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken)
    {
        s_currentAccessToken = accessToken;
    }
}
