/*
 * Recording lifecycle states, posted under the sticky RECORD_STATE_CHANGED key; StateQueries
 * reports IDLE when nothing has been posted.
 */
package com.melvotor.soundrecorder.state;

public enum RecordState {
    IDLE {
        @Override
        public String toString() {
            return "IDLE";
        }
    },
    RECORDING {
        @Override
        public String toString() {
            return "RECORDING";
        }
    },
    PAUSED {
        @Override
        public String toString() {
            return "PAUSED";
        }
    },
    STOPPED {
        @Override
        public String toString() {
            return "STOPPED";
        }
    },
    CANCELED {
        @Override
        public String toString() {
            return "CANCELED";
        }
    }
}
