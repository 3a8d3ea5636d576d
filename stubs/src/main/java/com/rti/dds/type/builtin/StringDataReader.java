/*
 * Stand-in for RTI Connext DDS, which no registry serves: only the members that the packager calls, delivering
 * samples between the participants of one JVM. Not RTI code.
 */
package com.rti.dds.type.builtin;

import com.rti.dds.infrastructure.RETCODE_NO_DATA;
import com.rti.dds.subscription.DataReader;
import com.rti.dds.subscription.DataReaderListener;
import com.rti.dds.subscription.SampleInfo;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues the samples it receives and tells its listener, on a thread of its own, as a DDS reader does.
 */
public class StringDataReader implements DataReader {

    private final DataReaderListener listener;

    private final Queue<String> samples = new ConcurrentLinkedQueue<>();

    private final ExecutorService delivery = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dds-reader");
        thread.setDaemon(true);
        return thread;
    });

    public StringDataReader(DataReaderListener listener) {
        this.listener = listener;
    }

    public void receive(String sample) {
        samples.add(sample);
        if (listener != null && !delivery.isShutdown()) {
            delivery.execute(() -> listener.on_data_available(this));
        }
    }

    public String take_next_sample(SampleInfo info) {
        String sample = samples.poll();
        if (sample == null) {
            info.valid_data = false;
            throw new RETCODE_NO_DATA();
        }
        info.valid_data = true;
        return sample;
    }

    public void close() {
        delivery.shutdownNow();
        samples.clear();
    }
}
