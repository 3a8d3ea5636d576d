/*
 * Publishes each log event's text as a DDS string sample on TOPIC. The constructor enables the
 * service through the singleton participant factory, creating a participant in domain 0, a topic
 * of the built-in string type and a data writer; disable deletes these again and shutdown
 * disables. log reads the volatile writer into a local once, so a concurrent disable cannot clear
 * it between the check and the write, and while no writer exists events are dropped with a debug
 * message.
 */
package com.syvevio.packager.osgi.remote.log;

import com.rti.dds.domain.DomainParticipant;
import com.rti.dds.domain.DomainParticipantFactory;
import com.rti.dds.infrastructure.InstanceHandle_t;
import com.rti.dds.publication.Publisher;
import com.rti.dds.topic.Topic;
import com.rti.dds.type.builtin.StringDataWriter;
import com.rti.dds.type.builtin.StringTypeSupport;
import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.log.LogEvent;
import com.syvevio.packager.api.log.PackagerLogService;
import com.syvevio.packager.osgi.remote.discovery.DomainParticipantAware;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each log event over DDS, on a topic of its own, to the readers of that topic on every node.
 */
public class RemotePackagerLogService implements PackagerLogService, DomainParticipantAware {

    private static final Logger log = LoggerFactory.getLogger(RemotePackagerLogService.class);

    /**
     * Readers must subscribe to this topic name to receive the events.
     */
    public static final String TOPIC = "com.syvevio.packager.log";

    /**
     * Volatile because enable and disable are synchronized but log reads the writer without the
     * lock.
     */
    @Nullable
    private volatile DomainParticipant participant;
    @Nullable
    private volatile StringDataWriter datawriter;

    public RemotePackagerLogService() {
        enable(DomainParticipantFactory.get_instance());
    }

    @Override
    public void log(LogEvent e) throws PackagerException {
        StringDataWriter writer = datawriter;
        if (writer == null) {
            log.debug("DDS not available");
            return;
        }
        // Written without an instance handle, as the string type carries no key.
        writer.write(e.toString(), InstanceHandle_t.HANDLE_NIL);
    }

    @Override
    public synchronized void enable(DomainParticipantFactory factory) {
        // Only the first call while disabled creates entities; further enable calls do nothing.
        if (participant == null) {
            participant = factory.create_participant(0, DomainParticipantFactory.PARTICIPANT_QOS_DEFAULT, null, 0);
            Topic topic = participant.create_topic(TOPIC, StringTypeSupport.get_type_name(), DomainParticipant.TOPIC_QOS_DEFAULT, null, 0);
            // The create calls are not checked for null, so a null from the factory or participant
            // fails on the next step.
            datawriter = (StringDataWriter) participant.create_datawriter(topic, Publisher.DATAWRITER_QOS_DEFAULT, null, 0);
        }
    }

    @Override
    public synchronized void disable(@Nullable DomainParticipantFactory factory) {
        // Cleared before deletion so log stops using the writer first.
        datawriter = null;
        if (participant != null) {
            participant.delete_contained_entities();
            // With a null factory the contained entities are still deleted but the participant
            // itself is only forgotten.
            if (factory != null) {
                factory.delete_participant(participant);
            }
            participant = null;
        }
    }

    @Override
    public void shutdown() {
        disable(DomainParticipantFactory.get_instance());
    }
}
