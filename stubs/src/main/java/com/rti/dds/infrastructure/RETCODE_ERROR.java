/*
 * Stand-in for RTI Connext DDS, which no registry serves: only the members that the packager calls, delivering
 * samples between the participants of one JVM. Not RTI code.
 */
package com.rti.dds.infrastructure;

public class RETCODE_ERROR extends RuntimeException {

    public RETCODE_ERROR(String message) {
        super(message);
    }
}
