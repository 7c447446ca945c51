package com.lormevia.mytestplugin;

/**
 * Hears each read of a download: downloadedBytes is what that read alone added.
 */
public interface DownloadProgressListener {
    void update(long downloadedBytes, long totalBytes, boolean isFinished);
}
