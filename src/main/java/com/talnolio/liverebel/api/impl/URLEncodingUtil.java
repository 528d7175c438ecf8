package com.talnolio.liverebel.api.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLEncodingUtil {

    /**
     * Encodes a value as one segment of a request path: "/" becomes %2F and a space %20.
     */
    public static String encodeForRequestPath(String value) {
        try {
            // URLEncoder encodes for forms and writes a space as "+"; a literal "+" is already
            // %2B, so only spaces change. "web 1/a" gives "web%201%2Fa".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
