// Stand-in for Facebook's Android SDK (sharing): show starts an ACTION_SHARE activity for a result
// (REQUEST_CODE) with the link in EXTRA_LINK; RESULT_OK's EXTRA_POST_ID makes the Sharer.Result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog
{
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_POST_ID = "postId";
    public static final int REQUEST_CODE = 1003;

    private final Activity m_activity;

    public ShareDialog(Activity activity)
    {
        m_activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback)
    {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultReader<Sharer.Result>() {
            @Override
            public Sharer.Result read(Intent data)
            {
                return new Sharer.Result(data.getStringExtra(EXTRA_POST_ID));
            }
        }, callback);
    }

    public void show(ShareLinkContent content)
    {
        // Only the link's text goes into the intent and nothing is drawn, where the SDK shows its
        // own share dialog.
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra(EXTRA_LINK, String.valueOf(content.getContentUrl()));
        m_activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
