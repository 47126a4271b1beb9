// Stand-in for Facebook's Android SDK (sign-in): the signed-in user's profile (id and name), none
// at first; LoginManager sets it on a sign-in and clears it on a sign-out.
package com.facebook;

public class Profile
{
    private static Profile s_currentProfile;

    private final String m_id;
    private final String m_name;

    public Profile(String id, String name)
    {
        m_id = id;
        m_name = name;
    }

    public String getId()
    {
        return m_id;
    }

    public String getName()
    {
        return m_name;
    }

    public static Profile getCurrentProfile()
    {
        return s_currentProfile;
    }

    public static void setCurrentProfile(Profile profile)
    {
        s_currentProfile = profile;
    }
}
