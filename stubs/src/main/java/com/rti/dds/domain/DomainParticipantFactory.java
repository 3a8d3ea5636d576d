/*
 * Stand-in for RTI Connext DDS, which no registry serves: only the members that the packager calls, delivering
 * samples between the participants of one JVM. Not RTI code.
 */
package com.rti.dds.domain;

/**
 * Creates participants; participants made on one domain id share their topics by name.
 */
public class DomainParticipantFactory {

    public static final Object PARTICIPANT_QOS_DEFAULT = new Object();

    private static final DomainParticipantFactory INSTANCE = new DomainParticipantFactory();

    public static DomainParticipantFactory get_instance() {
        return INSTANCE;
    }

    public DomainParticipant create_participant(int domainId, Object qos, Object listener, int mask) {
        return new DomainParticipant(domainId);
    }

    /**
     * Deletes the entities itself; RTI refuses while any remain.
     */
    public void delete_participant(DomainParticipant participant) {
        participant.delete_contained_entities();
    }
}
