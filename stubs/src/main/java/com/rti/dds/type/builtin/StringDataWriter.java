/*
 * Stand-in for RTI Connext DDS, which no registry serves: only the members that the packager calls, delivering
 * samples between the participants of one JVM. Not RTI code.
 */
package com.rti.dds.type.builtin;

import com.rti.dds.domain.DomainParticipant;
import com.rti.dds.infrastructure.InstanceHandle_t;
import com.rti.dds.topic.Topic;

public class StringDataWriter {

    private final DomainParticipant participant;

    private final Topic topic;

    public StringDataWriter(DomainParticipant participant, Topic topic) {
        this.participant = participant;
        this.topic = topic;
    }

    public void write(String sample, InstanceHandle_t handle) {
        participant.deliver(topic, sample);
    }
}
