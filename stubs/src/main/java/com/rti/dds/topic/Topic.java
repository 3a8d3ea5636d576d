/*
 * Stand-in for RTI Connext DDS, which no registry serves: only the members that the packager calls, delivering
 * samples between the participants of one JVM. Not RTI code.
 */
package com.rti.dds.topic;

public class Topic {

    private final String name;

    private final String typeName;

    public Topic(String name, String typeName) {
        this.name = name;
        this.typeName = typeName;
    }

    public String get_name() {
        return name;
    }

    public String get_type_name() {
        return typeName;
    }
}
