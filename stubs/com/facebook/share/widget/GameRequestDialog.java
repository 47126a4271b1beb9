// Stand-in for Facebook's Android SDK (game requests): show starts an ACTION_GAME_REQUEST activity
// for a result (REQUEST_CODE) with the content in its extras; RESULT_OK's EXTRA_REQUEST_ID and
// EXTRA_RECIPIENTS make the Result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog
{
    public static final String ACTION_GAME_REQUEST = "com.facebook.share.GAME_REQUEST";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_RECIPIENTS = "recipients";
    public static final String EXTRA_REQUEST_ID = "requestId";
    public static final int REQUEST_CODE = 1002;

    public static final class Result
    {
        private final String m_requestId;
        private final List<String> m_requestRecipients;

        Result(String requestId, List<String> requestRecipients)
        {
            m_requestId = requestId;
            m_requestRecipients = requestRecipients;
        }

        public String getRequestId()
        {
            return m_requestId;
        }

        public List<String> getRequestRecipients()
        {
            return m_requestRecipients;
        }
    }

    private final Activity m_activity;

    public GameRequestDialog(Activity activity)
    {
        m_activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback)
    {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultReader<Result>() {
            @Override
            public Result read(Intent data)
            {
                return new Result(data.getStringExtra(EXTRA_REQUEST_ID), data.getStringArrayListExtra(EXTRA_RECIPIENTS));
            }
        }, callback);
    }

    public void show(GameRequestContent content)
    {
        // No dialog is drawn: an activity answering ACTION_GAME_REQUEST must send the result,
        // where the SDK shows its own dialog.
        Intent intent = new Intent(ACTION_GAME_REQUEST);
        intent.putExtra(EXTRA_MESSAGE, content.getMessage());
        intent.putExtra(EXTRA_TITLE, content.getTitle());
        intent.putExtra(EXTRA_DATA, content.getData());
        if (content.getRecipients() != null) {
            intent.putStringArrayListExtra(EXTRA_RECIPIENTS, new ArrayList<String>(content.getRecipients()));
        }
        m_activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
