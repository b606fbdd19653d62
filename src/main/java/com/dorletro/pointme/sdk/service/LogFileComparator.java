/*
 * Orders files oldest first by last-modified time through one shared instance; Long.compare avoids
 * overflow from subtracting large times.
 */
package com.dorletro.pointme.sdk.service;

import java.io.File;
import java.util.Comparator;

/**
 * Compares files by their last modified time
 */
public final class LogFileComparator implements Comparator<File> {
    public static final LogFileComparator INSTANCE = new LogFileComparator();

    private LogFileComparator() {
    }

    @Override
    public int compare(File file, File t1) {
        return Long.compare(file.lastModified(), t1.lastModified());
    }
}
