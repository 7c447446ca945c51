/*
 * Mutable counters for completed bundles and their total bytes; reset sets both back to zero.
 */
package com.lormevia.mytestplugin;

/**
 * The status record saved as bg-download-status.json: how many bundles and bytes are done.
 */
public class DownloadStatusInfo {
    private int completeDownloadCount;
    /**
     * A long, so the sum of many bundle sizes, each held as an int, can grow past the int range.
     */
    private long completeDownloadSize;

    public int getCompleteDownloadCount() {
        return completeDownloadCount;
    }

    public void setCompleteDownloadCount(int completeDownloadCount) {
        this.completeDownloadCount = completeDownloadCount;
    }

    public long getCompleteDownloadSize() {
        return completeDownloadSize;
    }

    public void setCompleteDownloadSize(long completeDownloadSize) {
        this.completeDownloadSize = completeDownloadSize;
    }

    public void reset() {
        completeDownloadCount = 0;
        completeDownloadSize = 0;
    }
}
