/*
 * Playback lifecycle states. Each constant's toString returns its own declared name, which is the
 * same text name() gives.
 */
package com.melvotor.soundrecorder.state;

public enum PlaybackState {
    IDLE {
        @Override
        public String toString() {
            return "IDLE";
        }
    },
    PLAYING {
        @Override
        public String toString() {
            return "PLAYING";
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
    }
}
