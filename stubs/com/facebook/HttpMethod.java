// Stand-in for Facebook's Android SDK (graph calls): the HTTP method of a graph request.
package com.facebook;

public enum HttpMethod
{
    /**
     * Only GET; Facebook's SDK also has POST and DELETE.
     */
    GET
}
