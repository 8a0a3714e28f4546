/*
 * Spring application event carrying a text message with its source; the tests expect the message
 * "SUCCESS".
 */
package com.syvitra.mel.event;

import org.springframework.context.ApplicationEvent;

public class ElectionCompletionEvent extends ApplicationEvent {

    private final String message;

    public ElectionCompletionEvent(Object source, String message) {
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
