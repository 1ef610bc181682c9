package com.ralvalor.appserver.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The main http connector's protocol and the parameters applied to it.
 */
public class HttpConfig {
    /**
     * Kept unless the http-connector element has a non-empty protocol attribute.
     */
    private String protocol = "http";
    private List<ParamConfig> parameters = new ArrayList<ParamConfig>();

    public String getProtocol() {
        return protocol;
    }

    void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public List<ParamConfig> getParameters() {
        return parameters;
    }
}
