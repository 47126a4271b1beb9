// Stand-in for Facebook's Android SDK: the error a sign-in, dialog or graph call reports.
package com.facebook;

public class FacebookException extends RuntimeException
{
    public FacebookException(String message)
    {
        super(message);
    }
}
