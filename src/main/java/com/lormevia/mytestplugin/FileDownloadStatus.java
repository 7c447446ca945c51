/*
 * Lifecycle of one queued download; FAILED items are returned to WAITING for retry.
 */
package com.lormevia.mytestplugin;

public enum FileDownloadStatus {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
