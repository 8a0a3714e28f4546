/*
 * Wraps a message in an ElectionCompletionEvent, with this bean as the source, and hands it to
 * Spring's event publisher for listeners.
 */
package com.syvitra.mel.event;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.context.ApplicationEventPublisher;

@Named
public class EventPublisher {

    @Inject
    private ApplicationEventPublisher applicationEventPublisher;

    public void publishElectionCompletionEvent(final String message) {
        applicationEventPublisher.publishEvent(new ElectionCompletionEvent(this, message));
    }

}
