// Stand-in for Facebook's Android SDK (game requests): what a game request sends (message, title,
// data, recipients).
package com.facebook.share.model;

import java.util.List;

/**
 * Keeps only message, title, data and recipients; the SDK's content also has action type, object
 * id, filters and suggestions.
 */
public final class GameRequestContent
{
    private final String m_message;
    private final String m_title;
    private final String m_data;
    private final List<String> m_recipients;

    private GameRequestContent(Builder builder)
    {
        m_message = builder.m_message;
        m_title = builder.m_title;
        m_data = builder.m_data;
        m_recipients = builder.m_recipients;
    }

    public String getMessage()
    {
        return m_message;
    }

    public String getTitle()
    {
        return m_title;
    }

    public String getData()
    {
        return m_data;
    }

    public List<String> getRecipients()
    {
        return m_recipients;
    }

    public static class Builder
    {
        private String m_message;
        private String m_title;
        private String m_data;
        private List<String> m_recipients;

        public Builder setMessage(String message)
        {
            m_message = message;
            return this;
        }

        public Builder setTitle(String title)
        {
            m_title = title;
            return this;
        }

        public Builder setData(String data)
        {
            m_data = data;
            return this;
        }

        public Builder setRecipients(List<String> recipients)
        {
            m_recipients = recipients;
            return this;
        }

        public GameRequestContent build()
        {
            return new GameRequestContent(this);
        }
    }
}
