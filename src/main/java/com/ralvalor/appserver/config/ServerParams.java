/*
 * Holds one value per name; a later set replaces the earlier one. A stored null reads back as the
 * default, the same as a missing name.
 */
package com.ralvalor.appserver.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The named parameters of the server configuration.
 */
public class ServerParams {
    private Map<String, String> params = new HashMap<String, String>();

    void setParamValue(String name, String value) {
        params.put(name, value);
    }

    public String getParamValue(String name, String defaultValue) {
        String value = params.get(name);
        return value != null ? value : defaultValue;
    }
}
