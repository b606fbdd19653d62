/*
 * Implements PNMLogs with every method empty, so a service given this instance discards every log
 * item, and start, stop and setParameters do nothing.
 */
package com.dorletro.pointme.sdk.service;

import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;

public class PNMLogsEmptyService implements PNMLogs{
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void setParameters(int logLevel, int logThreshold) {

    }

    @Override
    public void saveLogs(PNMLogsItem logsItem) {

    }

    @Override
    public void logsSentSuccessfully() {

    }

    @Override
    public void logsSentFailed() {

    }
}
