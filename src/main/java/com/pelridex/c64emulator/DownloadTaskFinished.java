package com.pelridex.c64emulator;

/**
 * Gets the finished task; error_text is null on success.
 */
public interface DownloadTaskFinished {

    public void DownloadFinished(DownloadTask task, String error_text);
}
