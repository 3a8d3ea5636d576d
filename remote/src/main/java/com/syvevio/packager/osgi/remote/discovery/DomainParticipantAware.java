/*
 * Callbacks for objects that react as a DDS DomainParticipantFactory appears or goes away.
 */
package com.syvevio.packager.osgi.remote.discovery;

import com.rti.dds.domain.DomainParticipantFactory;

public interface DomainParticipantAware {

    void disable(DomainParticipantFactory factory);

    void enable(DomainParticipantFactory factory);

    void shutdown();
}
