package de.mibetix.launcher.client.download;

/**
 * Receives the progress of a download; called on the download's own thread.
 */
public interface DownloadProgressListener {

    public void downloadStarted();

    public void progressMade(String state, int percentTotal);

    public void downloadEnded(boolean successful, long size);

    /**
     * Polled after every chunk; true stops the download as cancelDownload does.
     */
    public boolean stopRequested();

}
