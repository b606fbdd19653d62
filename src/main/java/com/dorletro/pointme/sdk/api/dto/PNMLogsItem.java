package com.dorletro.pointme.sdk.api.dto;

/**
 * One log line of the SDK. Stored in the log buffers, written to the log file and uploaded as
 * {logLevel, message, timeStamp}.
 */
public class PNMLogsItem {

    /**
     * Lower values are more severe; an item is kept when its value is at most the configured
     * level, so level 5 keeps everything.
     */
    public enum LogLevel {
        ERROR(1),
        WARNING(2),
        INFO(3),
        DEBUG(4),
        TRACE(5);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a value that matches no level.
         */
        public static LogLevel fromValue(int value) {
            for (LogLevel level : values()) {
                if (level.value == value) {
                    return level;
                }
            }
            return null;
        }
    }

    private LogLevel logLevel;
    private String message;
    private long timeStamp;

    // Used by Gson when reading saved logs
    private PNMLogsItem() {
    }

    public PNMLogsItem(LogLevel logLevel, String message) {
        this.logLevel = logLevel;
        this.message = message;
        this.timeStamp = System.currentTimeMillis();
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Milliseconds since the epoch, taken when the item was created.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        return "PNMLogsItem{" +
                "logLevel=" + logLevel +
                ", message='" + message + '\'' +
                ", timeStamp=" + timeStamp +
                '}';
    }
}
