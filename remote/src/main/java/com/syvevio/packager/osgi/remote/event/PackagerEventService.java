/*
 * Owns the DDS entities for one scope: a participant on domain 0, a string-typed topic named after
 * the scope key, a reader whose listener is this object, and a writer. init builds them. publish
 * serializes a PackagerEvent onto the topic. on_data_available takes an arriving sample,
 * deserializes it and passes it to the handler. disable deletes the entities and nulls their
 * fields, enable rebuilds them through init when they are gone, and shutdown calls disable with a
 * fallback factory.
 */
package com.syvevio.packager.osgi.remote.event;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.rti.dds.domain.DomainParticipant;
import com.rti.dds.domain.DomainParticipantFactory;
import com.rti.dds.infrastructure.InstanceHandle_t;
import com.rti.dds.infrastructure.RETCODE_ERROR;
import com.rti.dds.infrastructure.RETCODE_NO_DATA;
import com.rti.dds.infrastructure.StatusKind;
import com.rti.dds.publication.Publisher;
import com.rti.dds.subscription.DataReader;
import com.rti.dds.subscription.DataReaderAdapter;
import com.rti.dds.subscription.DataReaderListener;
import com.rti.dds.subscription.SampleInfo;
import com.rti.dds.subscription.Subscriber;
import com.rti.dds.topic.Topic;
import com.rti.dds.type.builtin.StringDataReader;
import com.rti.dds.type.builtin.StringDataWriter;
import com.rti.dds.type.builtin.StringTypeSupport;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackagerEventService extends DataReaderAdapter implements DataReaderListener {

    private static final Logger log = LoggerFactory.getLogger(PackagerEventService.class);

    private String scopeKey;

    /**
     * The factory last passed to enable; shutdown hands it to disable, falling back to the
     * singleton instance when none is set.
     */
    @Nullable
    private volatile DomainParticipantFactory factory;
    /**
     * Volatile so that a reference cleared by disable or replaced by init is seen by threads
     * calling publish; it is null from disable until enable runs init again.
     */
    @Nullable
    private volatile StringDataWriter datawriter;
    @Nullable
    private volatile StringDataReader datareader;
    @Nullable
    private volatile DomainParticipant participant;
    @Nullable
    private volatile Topic topic;

    /**
     * Set by disable and cleared by enable; on_data_available ignores samples while it is true.
     */
    private boolean shutdown;
    private PackageEventHandler handler;

    public void init(PackageEventHandler handler, Scope scope) {
        this.handler = handler;
        setScopeKey(scope.getScopeKey());
        // Uses the DomainParticipantFactory singleton and domain id 0, not the factory passed to
        // enable, with default QoS and no listener.
        participant = DomainParticipantFactory.get_instance().create_participant(0, DomainParticipantFactory.PARTICIPANT_QOS_DEFAULT, null, 0);
        if (participant == null) {
            throw new IllegalStateException("Unable to create DomainParticipant");
        }
        // The topic name is the scope key and the type is the built-in DDS string type, so only
        // instances sharing a scope key exchange events.
        topic = participant.create_topic(getScopeKey(), StringTypeSupport.get_type_name(), DomainParticipant.TOPIC_QOS_DEFAULT, null, 0);
        if (topic == null) {
            throw new IllegalStateException("Unable to create Topic");
        }
        // This object is the reader's listener, with the status mask limited to
        // DATA_AVAILABLE_STATUS, so new samples arrive through on_data_available.
        datareader = (StringDataReader) participant.create_datareader(topic, Subscriber.DATAREADER_QOS_DEFAULT, this, StatusKind.DATA_AVAILABLE_STATUS);
        if (datareader == null) {
            throw new IllegalStateException("Unable to create DDS DataReader");
        }
        datawriter = (StringDataWriter) participant.create_datawriter(topic, Publisher.DATAWRITER_QOS_DEFAULT, null, 0);
        if (datawriter == null) {
            throw new IllegalStateException("Unable to create DataWriter");
        }
    }

    public void enable(DomainParticipantFactory factory) {
        PackagerUtil.debugDiscovery(log, "RemoteScopedDiscoveryService.enable for scope " + getScopeKey());
        this.factory = factory;
        this.shutdown = false;
        // Rebuilds only when disable has cleared the participant, so a repeated enable keeps the
        // existing entities; the scope is recreated from the stored key.
        if (participant == null) {
            init(handler, new Scope(getScopeKey()));
        }
    }

    public void disable(@Nullable DomainParticipantFactory factory) {
        PackagerUtil.debugDiscovery(log, "RemoteScopedDiscoveryService.disable for scope " + getScopeKey());
        // The topic, reader and writer are deleted first, because DDS refuses to delete a
        // participant that still contains entities. With a null factory, the participant itself is
        // not deleted.
        if (participant != null) {
            participant.delete_contained_entities();
            if (factory != null) {
                factory.delete_participant(participant);
            }
        }
        // The fields are cleared even when no participant existed, so publish becomes a logged
        // no-op and enable knows it must call init.
        datawriter = null;
        topic = null;
        participant = null;
        datareader = null;
        this.factory = null;
        this.shutdown = true;
    }

    @Override
    final public void on_data_available(DataReader reader) {
        PackagerUtil.debugDiscovery(log, "RemoteScopedDiscoveryService.on_data_available for scope " + getScopeKey());
        // Samples that arrive after disable are ignored.
        if (!shutdown) {
            try {
                StringDataReader stringReader = (StringDataReader) reader;
                SampleInfo info = new SampleInfo();
                // Takes a single sample per callback and removes it from the reader;
                // RETCODE_NO_DATA, raised when nothing is left, ends the callback quietly.
                String sample = stringReader.take_next_sample(info);
                // Samples without valid data, such as disposal notices, carry no string and are
                // skipped.
                if (info.valid_data) {
                    handler.handle(PackagerEvent.deserialize(sample));
                }
            } catch (RETCODE_NO_DATA noData) {
                return;
            } catch (RETCODE_ERROR e) {
                log.debug(e.toString(), e);
            } catch (Exception e) {
                log.debug(e.toString(), e);
            }
        }
    }

    /**
     * While DDS is disabled the event is dropped with a debug log rather than queued.
     */
    final public void publish(PackagerEvent event) throws PackagerException {
        if (datawriter == null) {
            log.debug("DDS not available");
            return;
        }
        // The payload is the JSON string from PackagerEvent.serialize, written with no instance
        // handle.
        datawriter.write(event.serialize(), InstanceHandle_t.HANDLE_NIL);

    }

    public void shutdown() {
        // Falls back to the singleton that init also uses, so the participant is still deleted
        // when enable was never called.
        disable(factory != null ? factory : DomainParticipantFactory.get_instance());
    }

    final public String getScopeKey() {
        return scopeKey;
    }

    final public void setScopeKey(String scopeKey) {
        this.scopeKey = scopeKey;
    }
}
