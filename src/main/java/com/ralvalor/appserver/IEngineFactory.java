/*
 * Factory that creates a Catalina engine within an embedded container.
 */
package com.ralvalor.appserver;

import org.apache.catalina.Engine;
import org.apache.catalina.startup.Embedded;

public interface IEngineFactory {

    public Engine createEngine(Embedded container) throws Exception;
}
