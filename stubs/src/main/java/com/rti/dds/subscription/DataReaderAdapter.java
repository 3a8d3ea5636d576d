/*
 * Stand-in for RTI Connext DDS, which no registry serves: only the members that the packager calls, delivering
 * samples between the participants of one JVM. Not RTI code.
 */
package com.rti.dds.subscription;

public class DataReaderAdapter implements DataReaderListener {

    @Override
    public void on_data_available(DataReader reader) {
    }
}
