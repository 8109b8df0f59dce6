package de.soldadex.mccinema.download;

import java.io.File;

/**
 * Holds callback methods for download progress updates
 */
public interface DownloadProgressCallback {

    /**
     * Called on download progress updates
     * @param progress The current progress
     */
    void onProgress(int progress);

    /**
     * Called when conversion of the downloaded file starts.
     * @param message Status message for the conversion
     */
    default void onConversionStart(String message) {
    }

    /**
     * Called with status updates during subtitle handling.
     * @param message User-facing subtitle status message
     */
    default void onSubtitleStatus(String message) {
    }

    /**
     * Called when the download is complete
     * @param file The downloaded file
     */
    void onComplete(File file);

    /**
     * Called on an exception during the download
     * @param exception The exception that occurred
     */
    void onError(Throwable exception);
}
