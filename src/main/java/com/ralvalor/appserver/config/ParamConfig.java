package com.ralvalor.appserver.config;

/**
 * A name and value pair from a configuration file.
 */
public class ParamConfig {
    private String name;
    private String value;

    /**
     * Either part may be null; a param without a value attribute has a null value.
     */
    public ParamConfig(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
