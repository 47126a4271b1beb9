package com.eltenix.core.utils.encoding;

import com.eltenix.core.utils.log.CoreLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding of names and values sent to the server.
 */
public final class StringEncoder {

    public static String encode(String s, String charset) {
        // Null in, null out.
        if (s == null) return null;
        try {
            return URLEncoder.encode(s, charset);
        } catch (UnsupportedEncodingException e) {
            CoreLog.e("ElteNix", "", e);
            // With an unknown charset the string comes back unencoded.
            return s;
        }
    }
}
