/*
 * A requirement on a named item, with a scope and a kind; every field is mutable.
 */
package com.syvevio.packager.api.model.system;

public class RequiresModel {
    private RequiresScope scope;
    private RequiresType type;
    private String name;

    /**
     * Leaves every field null; values come through the setters.
     */
    public RequiresModel() {
    }

    /**
     * Sets scope and name only; type stays null until setType.
     */
    public RequiresModel(RequiresScope scope, String name) {
        this.scope = scope;
        this.name = name;
    }

    public RequiresScope getScope() {
        return scope;
    }

    public void setScope(RequiresScope scope) {
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RequiresType getType() {
        return type;
    }

    public void setType(RequiresType type) {
        this.type = type;
    }
}
