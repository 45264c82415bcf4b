/*
 * Result values, from plain success and failure to specific refusal reasons. Each toString returns
 * exactly the declared name, so ResultCode.valueOf(code.toString()) gives back the same constant.
 * Ordinals follow declaration order, so inserting a constant shifts the ordinals of every constant
 * after it.
 */
package com.melvotor.soundrecorder.state;

public enum ResultCode {
    OK {
        @Override
        public String toString() {
            return "OK";
        }
    },
    FAIL {
        @Override
        public String toString() {
            return "FAIL";
        }
    },
    WAIT {
        @Override
        public String toString() {
            return "WAIT";
        }
    },
    /**
     * Declared among the other constants, with no value or behaviour of its own beyond its name.
     */
    ERROR_BASE {
        @Override
        public String toString() {
            return "ERROR_BASE";
        }
    },
    UNKNOWN {
        @Override
        public String toString() {
            return "UNKNOWN";
        }
    },
    RECORD_DURING_CALL {
        @Override
        public String toString() {
            return "RECORD_DURING_CALL";
        }
    },
    NOT_ENOUGH_STORAGE {
        @Override
        public String toString() {
            return "NOT_ENOUGH_STORAGE";
        }
    },
    CAN_NOT_START_RECORD_WHILE_RECORDING {
        @Override
        public String toString() {
            return "CAN_NOT_START_RECORD_WHILE_RECORDING";
        }
    },
    REQUEST_AUDIO_FOCUS_FAIL {
        @Override
        public String toString() {
            return "REQUEST_AUDIO_FOCUS_FAIL";
        }
    },
    CAN_NOT_RESUME_RECORD_WHILE_IDLE {
        @Override
        public String toString() {
            return "CAN_NOT_RESUME_RECORD_WHILE_IDLE";
        }
    },
    LOW_BATTERY {
        @Override
        public String toString() {
            return "LOW_BATTERY";
        }
    },
    SCREEN_RECORDING_ACTIVE {
        @Override
        public String toString() {
            return "SCREEN_RECORDING_ACTIVE";
        }
    }
}
