package com.ralvalor.appserver.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A named resource (a DataSource, an environment entry or a module) with its parameters.
 */
public class ResourceConfig {
    private String name;
    private String type;
    private String auth;
    private String value;
    private String delim;
    private List<ParamConfig> parameters = new ArrayList<ParamConfig>();

    public ResourceConfig(String name, String type, String auth, String value, String delim) {
        this.name = name;
        this.type = type;
        this.auth = auth;
        this.value = value;
        this.delim = delim;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getAuth() {
        return auth;
    }

    public String getValue() {
        return value;
    }

    public String getDelim() {
        return delim;
    }

    public List<ParamConfig> getParameters() {
        return parameters;
    }

    /**
     * Returns the named parameter, or null.
     */
    public ParamConfig getParameter(String name) {
        // Case-sensitive and the first match wins, unlike the case-insensitive resource names in
        // AppConfig.
        for (ParamConfig param : parameters) {
            if (param.getName().equals(name)) {
                return param;
            }
        }
        return null;
    }

    /**
     * Replaces the value of the named parameter in place, or appends it.
     */
    public void setParameter(String name, String value) {
        ParamConfig param = getParameter(name);
        // ParamConfig has no setters, so changing a value means putting a new object at the same
        // position.
        ParamConfig newParam = new ParamConfig(name, value);
        if (param != null) {
            // ParamConfig does not override equals, so indexOf finds exactly the object returned
            // by getParameter.
            parameters.set(parameters.indexOf(param), newParam);
        } else {
            parameters.add(newParam);
        }
    }
}
