/*
 * Holder class for the event type that Wi-Fi Direct discovery and connection code pass to their
 * listeners.
 */
package com.hp.android.print.printer.discovery.p2p;

import java.io.Serializable;

/**
 * Events the Wi-Fi Direct discovery and connection report to their listeners.
 */
public final class ConnectionEvents {

    /**
     * Holds only the nested event class and is never instantiated.
     */
    private ConnectionEvents() {
    }

    /**
     * An event of a type (3 started, 5 wrong group owner, 6 connection lost, 7 printer not found,
     * 8 request failed; other values are the framework's status codes), with the failure reason
     * the framework gave and the object it concerns, if any.
     */
    public static class ConnectionEvent implements Serializable {
        private static final long serialVersionUID = 1L;

        private final int type;
        private final int reason;
        /**
         * Transient, so a serialized event arrives with a null subject; only type and reason
         * cross.
         */
        private final transient Object subject;

        public ConnectionEvent(int type) {
            // The shorter constructors default to reason 0 and no subject.
            this(type, 0, null);
        }

        public ConnectionEvent(int type, int reason) {
            this(type, reason, null);
        }

        public ConnectionEvent(int type, int reason, Object subject) {
            this.type = type;
            this.reason = reason;
            this.subject = subject;
        }

        public int getType() {
            return type;
        }

        public int getReason() {
            return reason;
        }

        public Object getSubject() {
            return subject;
        }

        @Override
        public String toString() {
            return "ConnectionEvent{type=" + type + ", reason=" + reason + ", subject=" + subject + "}";
        }
    }
}
