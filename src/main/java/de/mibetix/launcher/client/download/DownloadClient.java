/*
 * Streams a product's client file from the service into a local file on a background thread and
 * reports each step to a listener. storeDownload flags the running download to stop, then starts a
 * new DownloadThread that first joins the previous one, so one download's calls from started to
 * ended finish before the next download's begin. The thread posts a form with the command and the
 * access token, using the constructor's user and password as default credentials. It writes the
 * body in 8192-byte chunks and reports a percentage against the length taken from WebappInfo.
 */
package de.mibetix.launcher.client.download;

import de.mibetix.launcher.client.api.WebappInfo;
import de.mibetix.launcher.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * Downloads a product's client file from the launcher service ("get-client-file") in a thread of
 * its own, reporting progress against the length the client info gives.
 */
public class DownloadClient {

    private class DownloadThread extends Thread {

        /**
         * Set by cancelDownload on the caller's thread and read in the copy loop on this one, so
         * it is volatile.
         */
        private volatile boolean stop;

        // the download started before this one; it has ended before this one starts
        private DownloadThread previous = DownloadClient.this.last;

        private DownloadProgressListener downloadProgressListener;

        private File localFile;

        private String accessToken;

        private long totalBytes;

        public DownloadThread(DownloadProgressListener aDownloadProgressListener, File aLocalFile,
            String aAccessToken, long aTotalBytes) {
            this.downloadProgressListener = aDownloadProgressListener;
            this.localFile = aLocalFile;
            this.accessToken = aAccessToken;
            this.totalBytes = aTotalBytes;
        }

        @Override
        public void run() {
            boolean successful = false;
            long bytesSend = 0;
            // Waiting here keeps the previous download's downloadEnded ahead of this one's
            // downloadStarted on the listener; clearing the reference afterwards lets the finished
            // thread be collected.
            if (this.previous != null) {
                try {
                    this.previous.join();
                } catch (InterruptedException ex) {
                }
                this.previous = null;
            }
            this.downloadProgressListener.downloadStarted();
            CloseableHttpClient httpclient = null;
            CloseableHttpResponse response = null;
            FileOutputStream fout = null;
            try {
                httpclient = HttpClients.custom()
                                .setDefaultCredentialsProvider(DownloadClient.this.provider)
                                .build();
                HttpPost method = new HttpPost(DownloadClient.this.urlString);
                List<NameValuePair> urlParameters = new ArrayList<>();
                urlParameters.add(new BasicNameValuePair("command", "get-client-file"));
                urlParameters.add(new BasicNameValuePair("access-token", this.accessToken));
                method.setEntity(new UrlEncodedFormEntity(urlParameters));

                response = httpclient.execute(method);
                // Any other status skips the copy, so no file is written and the listener gets
                // downloadEnded(false, 0).
                if (response.getStatusLine().getStatusCode() == 200) {
                    InputStream in = response.getEntity().getContent();
                    if (this.localFile.getParentFile() != null)
                        this.localFile.getParentFile().mkdirs();
                    fout = new FileOutputStream(this.localFile);
                    // 2 << 12 is 8192 bytes.
                    byte[] buf = new byte[2 << 12];
                    int c = 0;
                    // Set before copying, so it stays true only if the stream runs to its end
                    // without a stop.
                    successful = true;
                    while ((c = in.read(buf)) != -1) {
                        fout.write(buf, 0, c);
                        bytesSend += c;
                        int progress = 0;
                        // Guards against bodies longer than the given length: the percentage then
                        // drops to 0 rather than passing 100. For 3276800 bytes expected and
                        // 327680 received, 327680 * 100 / 3276800 = 10.
                        if (this.totalBytes >= bytesSend) {
                            progress = (int) (bytesSend * 100 / this.totalBytes);
                        }
                        this.downloadProgressListener.progressMade(this.localFile.getName(), progress);

                        // Checked after the chunk is written and counted, so the reported size
                        // matches the bytes written to the file.
                        if (this.stop || this.downloadProgressListener.stopRequested()) {
                            successful = false;
                            break;
                        }
                    }
                }
            } catch (IOException ioex) {
                successful = false;
                ioex.printStackTrace();
            } finally {
                // Closing before reporting lets the listener see the finished file in
                // downloadEnded; nulls left by an early failure are skipped.
                Utils.close(fout, response, httpclient);
                this.downloadProgressListener.downloadEnded(successful, bytesSend);
            }
        }
    }

    private String urlString;

    private CredentialsProvider provider;

    private DownloadThread thread = null;

    private DownloadThread last = null;

    public DownloadClient(final String aUrlString, final String aUser, final String aPass) {
        this.urlString = aUrlString;
        this.provider = new BasicCredentialsProvider();
        this.provider
            .setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(aUser, aPass));
    }

    public void storeDownload(DownloadProgressListener aDownloadProgressListener, File aLocalFile,
        String aAccessToken, WebappInfo aWebappInfo) {
        // Flags any running download to stop; the new thread waits for it to end rather than
        // running beside it.
        cancelDownload();
        this.thread = new DownloadThread(aDownloadProgressListener, aLocalFile, aAccessToken,
            aWebappInfo.getLength());
        // The new thread took the old value of last as its previous while it was being
        // constructed, so last is updated only after that.
        this.last = this.thread;
        this.thread.start();
    }

    public void cancelDownload() {
        if (this.thread != null) {
            // Returns without waiting; the thread stops after its current read and still calls
            // downloadEnded.
            this.thread.stop = true;
            this.thread = null;
        }
    }
}
