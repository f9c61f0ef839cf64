package com.mivorio.dev137436.app270578;

/**
 * The download cache's bookkeeping, one entry per remote URI: whether its file is complete, the
 * entry's state, the file's path and the saved play position (-1 for none).
 */
public interface CacheHelper {
    CacheItem getItem(String filePath);

    String getCacheDirPath();

    void setListener(Listener listener);

    void setProgress(String filePath, int progress);

    void setProgressStatus(String filePath, int progress, CacheItem.CacheItemState status);

    void setStatus(String filePath, CacheItem.CacheItemState status);

    void setFilePath(String filePath, String toPath);

    void setComplete(String filePath, boolean complete);

    boolean contains(String filePath);

    boolean hasFile(String filePath);

    int getProgress(String filePath);

    CacheItem.CacheItemState getStatus(String filePath);

    String getFilePath(String filePath);

    String getFileName(String filePath);

    String createFilePath(String filePath);

    /**
     * Told of every change of an entry's state.
     */
    interface Listener {
        void onStatusChanged(String filePath, CacheItem.CacheItemState status);
    }
}
