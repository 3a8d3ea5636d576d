/*
 * Stand-in for RTI Connext DDS, which no registry serves: only the members that the packager calls, delivering
 * samples between the participants of one JVM. Not RTI code.
 */
package com.rti.dds.infrastructure;

public class InstanceHandle_t {

    public static final InstanceHandle_t HANDLE_NIL = new InstanceHandle_t();
}
