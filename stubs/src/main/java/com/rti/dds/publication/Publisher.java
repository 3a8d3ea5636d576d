/*
 * Stand-in for RTI Connext DDS, which no registry serves: only the members that the packager calls, delivering
 * samples between the participants of one JVM. Not RTI code.
 */
package com.rti.dds.publication;

public interface Publisher {

    Object DATAWRITER_QOS_DEFAULT = new Object();
}
