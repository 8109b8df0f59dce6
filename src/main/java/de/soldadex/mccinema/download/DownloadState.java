package de.soldadex.mccinema.download;

/**
 * Download states for active downloads in the job queue.
 */
public enum DownloadState {
    /**
     * Constant order follows a job from metadata lookup through transfer to one of the three final
     * outcomes.
     */
    FETCHING_INFO,
    SELECTING_FORMAT,
    DOWNLOADING,
    COMPLETED,
    ERROR,
    CANCELLED
}
