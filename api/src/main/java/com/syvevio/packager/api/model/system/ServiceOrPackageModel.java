package com.syvevio.packager.api.model.system;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A package or a service of a system: its name, and its configuration (one for a singleton, several for a factory).
 */
public abstract class ServiceOrPackageModel {
    private String name;

    /**
     * The single configuration, or null when none or a list was given.
     */
    @Nullable
    protected ConfigurationModel configuration;

    /**
     * The list form, used for several configurations. Null when absent; the test reads a package
     * with only this set as a factory.
     */
    @Nullable
    protected List<ConfigurationModel> configurations;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable
    public ConfigurationModel getConfiguration() {
        return configuration;
    }

    public void setConfiguration(@Nullable ConfigurationModel configuration) {
        this.configuration = configuration;
    }

    @Nullable
    public List<ConfigurationModel> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(@Nullable List<ConfigurationModel> configurations) {
        this.configurations = configurations;
    }
}
