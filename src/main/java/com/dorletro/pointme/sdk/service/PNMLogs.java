/*
 * Logging contract passed to both services, which call only saveLogs on it.
 */
package com.dorletro.pointme.sdk.service;

import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;

public interface PNMLogs {
    void start();
    void stop();
    void setParameters(int logLevel, int logThreshold);
    void saveLogs(PNMLogsItem logsItem);
    void logsSentSuccessfully();
    void logsSentFailed();
}
