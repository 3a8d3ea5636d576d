/*
 * Tests RemoteScopedDiscoveryService nodes in one JVM exchanging application service references by
 * scope, and RemotePackagerLogService writing log events to its topic. Each test builds its own
 * nodes, acts on one of them and polls the others with await until the expected view appears. The
 * first test also checks that a node in another scope sees nothing, and that a node that has shut
 * down stops taking in new publications.
 */
package com.syvevio.packager.osgi.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rti.dds.domain.DomainParticipant;
import com.rti.dds.domain.DomainParticipantFactory;
import com.rti.dds.subscription.DataReader;
import com.rti.dds.subscription.DataReaderAdapter;
import com.rti.dds.subscription.SampleInfo;
import com.rti.dds.subscription.Subscriber;
import com.rti.dds.type.builtin.StringDataReader;
import com.rti.dds.type.builtin.StringTypeSupport;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;
import com.syvevio.packager.api.log.LogEvent;
import com.syvevio.packager.osgi.remote.discovery.RemoteScopedDiscoveryService;
import com.syvevio.packager.osgi.remote.log.RemotePackagerLogService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class RemoteDiscoveryTest {

    /**
     * Polls every 100 ms and fails with "timed out" once 30000 ms pass without the condition
     * holding; a condition already true returns at once with no sleep.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void aUrlPublishedOnOneNodeReachesTheOtherNodesOfItsScope() throws Exception {
        RemoteScopedDiscoveryService one = new RemoteScopedDiscoveryService(new Scope("remote-a"));
        RemoteScopedDiscoveryService two = new RemoteScopedDiscoveryService(new Scope("remote-a"));
        RemoteScopedDiscoveryService other = new RemoteScopedDiscoveryService(new Scope("remote-b"));
        // A thread-safe list, so the listener can add events while the awaits read them.
        List<Set<ApplicationServiceReference>> told = new CopyOnWriteArrayList<>();
        two.addListener(event -> told.add(event.getServiceReferences()));

        ApplicationServiceReference ref = new ApplicationServiceReference("http://h/1");
        one.publish(ref);
        await(() -> two.getActiveReferences().contains(ref) && one.getActiveReferences().contains(ref));
        // Only the latest notification is checked, and it must hold the published reference.
        await(() -> told.get(told.size() - 1).contains(ref));
        one.retract(ref);
        await(() -> two.getActiveReferences().isEmpty() && one.getActiveReferences().isEmpty());
        // A node in scope remote-b must never have seen the reference published in remote-a.
        assertTrue(other.getActiveReferences().isEmpty());

        // With a second argument of 1, the next two awaits require the reference to reach one and
        // then disappear without any retract.
        two.publish(new ApplicationServiceReference("http://h/short", 1));
        await(() -> one.getActiveReferences().size() == 1);
        await(() -> one.getActiveReferences().isEmpty());
        // After shutdown, two still sees its own new publication but one's set stays empty.
        one.shutdown();
        two.publish(ref);
        await(() -> two.getActiveReferences().contains(ref));
        assertEquals(Collections.emptySet(), one.getActiveReferences());
    }

    @Test
    public void aNodeWhoseDdsFactoryCameBackReceivesAndExpiresReferencesAgain() throws Exception {
        RemoteScopedDiscoveryService one = new RemoteScopedDiscoveryService(new Scope("remote-c"));
        RemoteScopedDiscoveryService two = new RemoteScopedDiscoveryService(new Scope("remote-c"));
        // Disabling and re-enabling with the same factory instance must leave one able to receive
        // a reference and to expire it again.
        one.disable(DomainParticipantFactory.get_instance());
        one.enable(DomainParticipantFactory.get_instance());
        two.publish(new ApplicationServiceReference("http://h/short", 1));
        await(() -> one.getActiveReferences().size() == 1);
        await(() -> one.getActiveReferences().isEmpty());
    }

    @Test
    public void aLogEventReachesTheReadersOfTheLogTopic() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // A plain participant on domain 0 with its own reader of the log topic watches what the
        // log service writes, independently of the service.
        DomainParticipant participant = DomainParticipantFactory.get_instance().create_participant(0, DomainParticipantFactory.PARTICIPANT_QOS_DEFAULT, null, 0);
        participant.create_datareader(participant.create_topic(RemotePackagerLogService.TOPIC, StringTypeSupport.get_type_name(), DomainParticipant.TOPIC_QOS_DEFAULT, null, 0),
                Subscriber.DATAREADER_QOS_DEFAULT, new DataReaderAdapter() {
                    @Override
                    public void on_data_available(DataReader reader) {
                        // Takes one sample per data-available notification.
                        received.add(((StringDataReader) reader).take_next_sample(new SampleInfo()));
                    }
                }, 0);
        RemotePackagerLogService logService = new RemotePackagerLogService();
        logService.log(new LogEvent(new Date(), "main", LogEvent.Level.INFO, "demo", "package started", null));
        await(() -> received.size() == 1);
        // Only the start and end of the sample are pinned; the text between "INFO " and " main" is
        // not checked.
        assertTrue(received.get(0).startsWith("INFO ") && received.get(0).endsWith(" main demo package started"));
        logService.shutdown();
        // A log call after shutdown must not reach the reader; the 300 ms sleep gives a late
        // sample time to arrive before the count is checked.
        logService.log(new LogEvent(new Date(), "main", LogEvent.Level.INFO, "demo", "not sent", null));
        Thread.sleep(300);
        assertEquals(1, received.size());
    }
}
