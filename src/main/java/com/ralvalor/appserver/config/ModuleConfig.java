package com.ralvalor.appserver.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A repository module's class path entries, relative to the module's folder.
 */
public class ModuleConfig {
    /**
     * Entries are kept in file order and trimmed, as ModuleParser reads them.
     */
    private List<String> classpath = new ArrayList<String>();

    public List<String> getClasspath() {
        return classpath;
    }
}
