// Stand-in for Facebook's Android SDK (sign-in and sharing): hands an activity result to the
// callback registered for its request code. RESULT_OK with a result in the data calls onSuccess,
// RESULT_CANCELED onCancel, anything else onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager
{
    public static class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager();
        }
    }

    /** Reads a result from the data of RESULT_OK; null when the data holds none. */
    public interface ResultReader<RESULT>
    {
        RESULT read(Intent data);
    }

    private static class Registration<RESULT>
    {
        private final ResultReader<RESULT> m_reader;
        private final FacebookCallback<RESULT> m_callback;

        Registration(ResultReader<RESULT> reader, FacebookCallback<RESULT> callback)
        {
            m_reader = reader;
            m_callback = callback;
        }

        void deliver(int resultCode, Intent data)
        {
            if (resultCode == Activity.RESULT_CANCELED) {
                m_callback.onCancel();
                return;
            }
            RESULT result = (resultCode == Activity.RESULT_OK && data != null) ? m_reader.read(data) : null;
            if (result != null) {
                m_callback.onSuccess(result);
            }
            else {
                m_callback.onError(new FacebookException("No result, result code " + resultCode));
            }
        }
    }

    private final Map<Integer, Registration<?>> m_registrations = new HashMap<Integer, Registration<?>>();

    public <RESULT> void registerCallback(int requestCode, ResultReader<RESULT> reader, FacebookCallback<RESULT> callback)
    {
        m_registrations.put(requestCode, new Registration<RESULT>(reader, callback));
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Registration<?> registration = m_registrations.get(requestCode);
        if (registration == null) {
            return false;
        }
        registration.deliver(resultCode, data);
        return true;
    }
}
