/*
 * Stand-in for RTI Connext DDS, which no registry serves: only the members that the packager calls, delivering
 * samples between the participants of one JVM. Not RTI code.
 */
package com.rti.dds.infrastructure;

public class StatusKind {

    public static final int DATA_AVAILABLE_STATUS = 0x0001 << 10;
}
