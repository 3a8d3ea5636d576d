/*
 * Stand-in for RTI Connext DDS, which no registry serves: only the members that the packager calls, delivering
 * samples between the participants of one JVM. Not RTI code.
 */
package com.rti.dds.domain;

import com.rti.dds.subscription.DataReaderListener;
import com.rti.dds.topic.Topic;
import com.rti.dds.type.builtin.StringDataReader;
import com.rti.dds.type.builtin.StringDataWriter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DomainParticipant {

    public static final Object TOPIC_QOS_DEFAULT = new Object();

    /** The readers of each topic, by domain id and topic name. */
    private static final Map<Integer, Map<String, List<StringDataReader>>> DOMAINS = new ConcurrentHashMap<>();

    private final int domainId;

    private final List<StringDataReader> readers = new CopyOnWriteArrayList<>();

    private volatile boolean deleted;

    DomainParticipant(int domainId) {
        this.domainId = domainId;
    }

    public Topic create_topic(String name, String typeName, Object qos, Object listener, int mask) {
        return deleted ? null : new Topic(name, typeName);
    }

    /**
     * The mask is ignored, so the listener hears every sample, unlike DDS, which calls it only for
     * statuses in the mask.
     */
    public StringDataReader create_datareader(Topic topic, Object qos, DataReaderListener listener, int mask) {
        if (deleted) {
            return null;
        }
        StringDataReader reader = new StringDataReader(listener);
        readers.add(reader);
        topicReaders(topic.get_name()).add(reader);
        return reader;
    }

    public StringDataWriter create_datawriter(Topic topic, Object qos, Object listener, int mask) {
        return deleted ? null : new StringDataWriter(this, topic);
    }

    /**
     * Hands a sample written on a topic to every reader of that topic in this participant's domain.
     */
    public void deliver(Topic topic, String sample) {
        if (!deleted) {
            for (StringDataReader reader : topicReaders(topic.get_name())) {
                reader.receive(sample);
            }
        }
    }

    public void delete_contained_entities() {
        deleted = true;
        for (StringDataReader reader : readers) {
            for (List<StringDataReader> topic : DOMAINS.get(domainId).values()) {
                topic.remove(reader);
            }
            reader.close();
        }
        readers.clear();
    }

    private List<StringDataReader> topicReaders(String topicName) {
        return DOMAINS.computeIfAbsent(domainId, id -> new ConcurrentHashMap<>())
                .computeIfAbsent(topicName, name -> new CopyOnWriteArrayList<>());
    }
}
