/*
 * Holds one queued transfer: the bundle record, source URL and destination path, which are fixed
 * at construction, and a status that can be changed afterwards.
 */
package com.lormevia.mytestplugin;

/**
 * One transfer of the queue: the bundle, where it comes from and goes to, and its status.
 */
public class DownloadInfo {
    private final CompleteBundleInfo bundleInfo;
    private final String url;
    private final String destinationPath;
    /**
     * volatile, so a status set on one thread is seen at once by another thread that reads it
     * without a lock.
     */
    private volatile FileDownloadStatus status;

    public DownloadInfo(CompleteBundleInfo bundleInfo, String url, String destinationPath, FileDownloadStatus status) {
        this.bundleInfo = bundleInfo;
        this.url = url;
        this.destinationPath = destinationPath;
        this.status = status;
    }

    public CompleteBundleInfo getBundleInfo() {
        return bundleInfo;
    }

    public String getUrl() {
        return url;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public FileDownloadStatus getStatus() {
        return status;
    }

    public void setStatus(FileDownloadStatus status) {
        this.status = status;
    }
}
