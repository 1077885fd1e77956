package com.zaltavia.statistics.util;

import java.util.UUID;

public class SessionUtil {

    /**
     * A new random id of 32 hex characters; it holds no comma, so it fits the uploaded text.
     */
    public static String generateSessionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
