/*
 * Downloads files over HTTP POST on background threads, writing each reply body to a local file
 * and reporting start, progress and end to a DownloadProgressListener. storeDownload cancels the
 * running download and starts a new DownloadThread. Each thread first joins the thread started
 * before it, so downloads run one after another and a cancelled one finishes before its successor
 * opens its file. One CredentialsProvider is shared by all downloads, and the fields thread and
 * last record the current download and the most recently started one.
 */
package de.mibetix.launcher.client;

import de.mibetix.launcher.client.download.DownloadProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class TransferClient {

    /**
     * One download: it waits for its predecessor, POSTs an empty form to urlString, streams the
     * body into localFile and reports to the listener. It stops after the current chunk when
     * shutdown() is called or the listener asks to stop.
     */
    private class DownloadThread extends Thread {

        private Object stopSemaphore = new Object();

        /**
         * Set by shutdown() from another thread; volatile so the download loop sees the change at
         * its next check.
         */
        private volatile boolean stop;

        // the download started before this one; it has ended before this one starts
        private DownloadThread previous = TransferClient.this.last;

        private DownloadProgressListener downloadProgressListener;

        private File localFile;

        private String urlString;

        public DownloadThread(DownloadProgressListener aDownloadProgressListener,
            File aLocalFile, String aUrlString) {
            this.downloadProgressListener = aDownloadProgressListener;
            this.localFile = aLocalFile;
            this.urlString = aUrlString;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Stays true unless a caught failure, a non-200 status or a stop request clears it;
            // the value is passed to downloadEnded.
            boolean successful = true;
            // Counts the bytes written to localFile so far.
            long bytesSend = 0;
            if (this.previous != null) {
                try {
                    // If the wait is interrupted, this download goes on without having waited for
                    // the previous one to end.
                    this.previous.join();
                } catch (InterruptedException ex) {
                }
                // Dropping the reference lets the finished thread be garbage-collected.
                this.previous = null;
            }
            try {
                // Called inside the outer try, so downloadEnded in the finally below still runs
                // even when this call throws.
                this.downloadProgressListener.downloadStarted();
                CloseableHttpClient httpclient = null;
                CloseableHttpResponse response = null;
                FileOutputStream fout = null;
                try {

                    // Each download builds its own client with the shared credentials and the
                    // library's default settings; the finally block closes it.
                    httpclient = HttpClients.custom()
                                    .setDefaultCredentialsProvider(TransferClient.this.provider)
                                    .build();
                    HttpPost method = new HttpPost(this.urlString);
                    // An empty parameter list gives an empty form body.
                    List<NameValuePair> urlParameters = new ArrayList<>();
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(urlParameters);
                    method.setEntity(entity);

                    response = httpclient.execute(method);
                    // The early return still passes through both finally blocks: resources are
                    // closed and downloadEnded(false, 0) is reported.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        successful = false;
                        return;
                    }

                    // Stays null when the reply has no Content-Length header; progress then stays
                    // 0 for the whole download.
                    Double totalBytes = null;
                    Header[] headers = response.getHeaders("Content-Length");
                    if (headers != null) {
                        for (final Header header : headers) {
                            if (header.getName().equals("Content-Length")) {
                                totalBytes = Double.valueOf(header.getValue());
                                break;
                            }
                        }
                    }
                    int lastProgress = 0;

                    // 2 << 12 is 8192 bytes per read.
                    byte[] buf = new byte[2 << 12];
                    int c = 0;
                    InputStream in = response.getEntity().getContent();
                    // A bare file name has no parent; otherwise any missing directories are
                    // created before the file is opened.
                    if (this.localFile.getParentFile() != null)
                        this.localFile.getParentFile().mkdirs();
                    // Opening truncates an existing file, so a stopped or failed download leaves a
                    // partial file in its place.
                    fout = new FileOutputStream(this.localFile);
                    while ((c = in.read(buf)) != -1) {
                        fout.write(buf, 0, c);
                        bytesSend += c;
                        double completedBytes = bytesSend;
                        // The percentage is only updated while the byte count does not exceed the
                        // announced size. Example: with a total of 10000, after 8192 bytes it is
                        // (int)(0.8192 * 100) = 81. Past the total it keeps its last value.
                        if ((totalBytes != null) && (totalBytes >= completedBytes)) {
                            lastProgress = (int) (completedBytes / totalBytes * 100d);
                        }

                        // Reported after every chunk, even when the percentage has not changed.
                        this.downloadProgressListener
                            .progressMade(this.localFile.getName(), lastProgress);

                        // Both stop checks run after the chunk has been written, so the file keeps
                        // the bytes read so far.
                        if (this.stop) {
                            successful = false;
                            break;
                        }
                        if (this.downloadProgressListener.stopRequested()) {
                            successful = false;
                            break;
                        }
                    }
                } catch (FileNotFoundException ex) {
                    // The file could not be opened; no stack trace is printed.
                    successful = false;
                } catch (UnsupportedEncodingException uex) {
                    successful = false;
                    uex.printStackTrace();
                } catch (ClientProtocolException cpex) {
                    successful = false;
                    cpex.printStackTrace();
                } catch (IOException ioex) {
                    successful = false;
                    ioex.printStackTrace();
                } finally {
                    // Closes the file, the response and the client in that order; each close
                    // ignores its own IOException so the later ones still run.
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException ex) {
                        }
                    }
                    if (response != null) {
                        try {
                            response.close();
                        } catch (IOException ex) {
                        }
                    }
                    if (httpclient != null) {
                        try {
                            httpclient.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            } finally {
                // Runs once for each started download, after its resources are closed, with the
                // byte count reached.
                this.downloadProgressListener.downloadEnded(successful, bytesSend);
            }
        }

        /**
         * Only sets the flag and wakes any thread waiting on stopSemaphore; the download notices
         * the flag after its current read returns.
         */
        public void shutdown() {
            this.stop = true;
            synchronized (this.stopSemaphore) {
                this.stopSemaphore.notifyAll();
            }
        }
    }

    /**
     * Shared by every download of this client; empty unless credentials were given to the
     * constructor.
     */
    private CredentialsProvider provider;

    /**
     * The download that cancelDownload will stop; null when no download is current.
     */
    private DownloadThread thread = null;

    /**
     * The most recently started thread. The next DownloadThread's field initializer reads it so
     * the new thread can join it, and cancelDownload does not clear it.
     */
    private DownloadThread last = null;

    public TransferClient() {
        this.provider = new BasicCredentialsProvider();
    }

    public TransferClient(final String aUser, final String aPass) {
        this();
        // AuthScope.ANY offers the credentials to any host and realm that asks for them.
        this.provider
            .setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(aUser, aPass));
    }

    /**
     * cancelDownload always leaves thread null, so this always creates a new thread. last is set
     * before start so that the next download chains to this one, and the new thread waits for the
     * cancelled one to end before it writes.
     */
    public void storeDownload(DownloadProgressListener aDownloadProgressListener, File aLocalFile,
        String aUrlString) {
        cancelDownload();
        if (this.thread == null) {
            this.thread = new DownloadThread(aDownloadProgressListener, aLocalFile, aUrlString);
            this.last = this.thread;
            this.thread.start();
        }
    }

    /**
     * Does not wait for the thread to end. The thread only checks the flag inside its read loop,
     * so one still waiting for its predecessor or for the server keeps going until its first chunk
     * arrives.
     */
    public void cancelDownload() {
        if (this.thread != null) {
            this.thread.shutdown();
            this.thread = null;
        }
    }
}
