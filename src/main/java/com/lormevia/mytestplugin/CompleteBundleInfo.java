/*
 * Immutable record of one downloaded bundle: its type, saved path, asset bundle name, version,
 * byte size and hash, all set in the constructor and exposed through getters only.
 */
package com.lormevia.mytestplugin;

/**
 * A bundle of the download list. DownloadWorker writes it as the bundle's record once its file is
 * saved.
 */
public class CompleteBundleInfo {
    private final int bundleType;
    private final String savedPath;
    private final String assetBundleName;
    private final int bundleVersion;
    /**
     * Byte size of the single bundle; it is an int, while the running total in DownloadStatusInfo
     * is a long.
     */
    private final int size;
    private final String hash;

    public CompleteBundleInfo(int bundleType, String savedPath, String assetBundleName, int bundleVersion, int size, String hash) {
        this.bundleType = bundleType;
        this.savedPath = savedPath;
        this.assetBundleName = assetBundleName;
        this.bundleVersion = bundleVersion;
        this.size = size;
        this.hash = hash;
    }

    public int getBundleType() {
        return bundleType;
    }

    public String getSavedPath() {
        return savedPath;
    }

    public String getAssetBundleName() {
        return assetBundleName;
    }

    public int getBundleVersion() {
        return bundleVersion;
    }

    public int getSize() {
        return size;
    }

    public String getHash() {
        return hash;
    }
}
