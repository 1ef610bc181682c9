/*
 * Holds one dependency's org, name and rev exactly as read from its attributes. Each is null when
 * absent or empty, and none changes after construction.
 */
package com.ralvalor.appserver.config;

/**
 * A module dependency, found in the repository as org/name/name-rev.zip.
 */
public class DependencyConfig {
    private String org;
    private String name;
    private String rev;

    public DependencyConfig(String org, String name, String rev) {
        this.org = org;
        this.name = name;
        this.rev = rev;
    }

    public String getOrg() {
        return org;
    }

    public String getName() {
        return name;
    }

    public String getRev() {
        return rev;
    }
}
