// Stand-in for Facebook's Android SDK (sign-in and sharing): the callback a sign-in or dialog
// reports its result to.
package com.facebook;

public interface FacebookCallback<RESULT>
{
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
