package com.ralvalor.appserver.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's realm: its className parameter and the properties set on it.
 */
public class RealmConfig {
    private List<ParamConfig> parameters = new ArrayList<ParamConfig>();

    public List<ParamConfig> getParameters() {
        return parameters;
    }

    /**
     * Returns the value of the named parameter, or null.
     */
    public String getParameter(String name) {
        for (ParamConfig param : parameters) {
            // The match is case-sensitive, and when a name repeats the first parameter wins.
            if (param.getName().equals(name)) {
                return param.getValue();
            }
        }
        return null;
    }
}
