// Stand-in for Facebook's Android SDK (graph calls): a graph request's answer, null when the path
// has no graph data.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse
{
    private final JSONObject m_jsonObject;

    GraphResponse(JSONObject jsonObject)
    {
        m_jsonObject = jsonObject;
    }

    public JSONObject getJSONObject()
    {
        return m_jsonObject;
    }
}
