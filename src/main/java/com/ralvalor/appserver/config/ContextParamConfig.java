package com.ralvalor.appserver.config;

/**
 * A servlet context parameter set on a web module's context when it starts.
 */
public class ContextParamConfig extends ParamConfig {

    /**
     * Holds the same data as ParamConfig; the subtype only gives context parameters their own list
     * type.
     */
    public ContextParamConfig(String name, String value) {
        super(name, value);
    }
}
