/*
 * Carries an int code, exposed through getCode, for receiveStickyEvent.
 */
package com.ixrilia.master.task.event;

public class Event {
    private int code;

    public int getCode() {
        return code;
    }
}
