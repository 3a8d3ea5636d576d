/*
 * Describes one deployment: its name, version, description, repository, container kinds, systems
 * and options, plus a table of services or packages keyed by reference. Version, description and
 * containers keep their defaults until a setter replaces them. The reference table is filled
 * through addServiceRef and read through getServiceRef, which throws when a reference is absent.
 * The getters marked JsonIgnore derive their values, and Jackson skips them.
 */
package com.syvevio.packager.api.model.system;

import com.syvevio.packager.api.PackagerException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnore;

public class DeploymentModel {
    private String name;
    private String version = "0.0.0";
    private String description = "";
    private RepositoryModel repository;
    /**
     * Arrays.asList gives a fixed-size list, so add or remove on the default throws
     * UnsupportedOperationException until setContainers replaces it.
     */
    private List<String> containers = Arrays.asList("distributed", "local", "none");
    private List<SystemModel> systems;
    private List<String> options;
    /**
     * Has no getter or setter, so entries come only from addServiceRef. A repeated ref overwrites
     * the earlier model, and a null result from get is reported as missing.
     */
    private Map<String, ServiceOrPackageModel> serviceRefs = new HashMap<>();

    public ServiceOrPackageModel getServiceRef(String ref) throws PackagerException {
        ServiceOrPackageModel model = serviceRefs.get(ref);
        if (model == null) {
            throw new PackagerException("Unable to find service with reference " + ref);
        }
        return model;
    }

    public void addServiceRef(String ref, ServiceOrPackageModel service) {
        serviceRefs.put(ref, service);
    }

    public List<SystemModel> getSystems() {
        return systems;
    }

    public void setSystems(List<SystemModel> systems) {
        this.systems = systems;
    }

    public String getName() {
        // A null name is replaced on first read by "anon-" plus a random UUID and stored, so later
        // calls return that same value.
        if (name == null) {
            name = "anon-" + UUID.randomUUID().toString();
        }
        return name;
    }

    @JsonIgnore
    public String getFabricName() {
        // Unlike getName, this neither generates nor stores a name; a null name maps to a fixed
        // default instead.
        if (name == null) {
            return "packager-default-fabric";
        }
        return name;
    }

    @JsonIgnore
    public String getAdminNode() {
        // Reads the packager.admin.node system property on every call and falls back to localhost.
        return System.getProperty("packager.admin.node", "localhost");
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<String> getContainers() {
        return containers;
    }

    public void setContainers(List<String> containers) {
        this.containers = containers;
    }

    public RepositoryModel getRepository() {
        return repository;
    }

    public void setRepository(RepositoryModel repository) {
        this.repository = repository;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }
}
