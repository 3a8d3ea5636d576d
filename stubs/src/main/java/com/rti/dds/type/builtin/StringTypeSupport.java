/*
 * Stand-in for RTI Connext DDS, which no registry serves: only the members that the packager calls, delivering
 * samples between the participants of one JVM. Not RTI code.
 */
package com.rti.dds.type.builtin;

public class StringTypeSupport {

    public static String get_type_name() {
        return "DDS::String";
    }
}
