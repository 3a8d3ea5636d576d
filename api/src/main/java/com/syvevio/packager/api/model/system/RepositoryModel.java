package com.syvevio.packager.api.model.system;

/**
 * The repository from which a deployment's packages are taken.
 */
public class RepositoryModel {
    /**
     * Read from the JSON "type" string: "maven" becomes RepositoryType.maven.
     */
    private RepositoryType type;

    public RepositoryType getType() {
        return type;
    }

    public void setType(RepositoryType type) {
        this.type = type;
    }
}
