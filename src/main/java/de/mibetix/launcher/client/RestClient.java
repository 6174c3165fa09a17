/*
 * Sends form-encoded POST requests to endpoints under one base URL and returns the reply either
 * parsed as a JSON object or copied into a caller's stream. Each constructor prepares a shared
 * HttpClientBuilder with 3-second timeouts and a TLS socket factory, and the second one also adds
 * username and password credentials. Each post call then builds a fresh client from that builder,
 * runs one request, and closes the response and the client before returning. A non-200 status, any
 * exception and any Error all reach the caller as LauncherException or LauncherError.
 */
package de.mibetix.launcher.client;

import de.mibetix.launcher.exception.LauncherError;
import de.mibetix.launcher.exception.LauncherException;
import de.mibetix.launcher.utils.Utils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RestClient {

    /**
     * Base URL; each request appends "/" and the method name to it.
     */
    private String urlString;

    /**
     * Template kept for the life of the instance: every post call calls build() on it, so the
     * constructor's settings apply to every request.
     */
    private HttpClientBuilder builder;

    public RestClient(final String aUrlString) throws LauncherException {
        this.urlString = aUrlString;
        try {
            // 3000 ms each for opening the connection, for obtaining a pooled connection and for
            // waiting between data packets.
            RequestConfig requestConfig = RequestConfig.custom()
                            .setConnectTimeout(3000)
                            .setConnectionRequestTimeout(3000)
                            .setSocketTimeout(3000).build();
            // A null KeyStore makes the context use the JVM's default trust store, and the null
            // strategy adds no extra trust rule.
            SSLContext sslcontext = SSLContexts.custom()
                            .loadTrustMaterial((KeyStore) null, null).build();
            // Allow TLSv1.2 and earlier TLS protocols
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                            sslcontext,
                            new String[] { "TLSv1.2", "TLSv1.1", "TLSv1" },
                            null,
                            SSLConnectionSocketFactory
                                .getDefaultHostnameVerifier());
            // Only configured here; no client exists until a post call builds one.
            this.builder = HttpClientBuilder.create()
                            .setDefaultRequestConfig(requestConfig)
                            .setSSLSocketFactory(sslsf);
        } catch (KeyManagementException e) {
            // All three checked exceptions from the SSL setup are wrapped the same way, so the
            // constructor declares only LauncherException.
            throw new LauncherException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new LauncherException(e);
        } catch (KeyStoreException e) {
            throw new LauncherException(e);
        }
    }

    /**
     * Same setup as the one-argument constructor, plus basic credentials registered for
     * AuthScope.ANY, so they are offered to any host and realm that asks for authentication.
     */
    public RestClient(final String aUrlString, final String aUser, final String aPass)
                    throws LauncherException {
        this.urlString = aUrlString;
        try {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider
                .setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(aUser, aPass));
            RequestConfig requestConfig = RequestConfig.custom()
                            .setConnectTimeout(3000)
                            .setConnectionRequestTimeout(3000)
                            .setSocketTimeout(3000).build();
            SSLContext sslcontext = SSLContexts.custom()
                            .loadTrustMaterial((KeyStore) null, null).build();
            // Allow TLSv1.2 and earlier TLS protocols
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                            sslcontext,
                            new String[] { "TLSv1.2", "TLSv1.1", "TLSv1" },
                            null,
                            SSLConnectionSocketFactory
                                .getDefaultHostnameVerifier());
            this.builder = HttpClientBuilder.create()
                            .setDefaultCredentialsProvider(credsProvider)
                            .setDefaultRequestConfig(requestConfig)
                            .setSSLSocketFactory(sslsf);
        } catch (KeyManagementException e) {
            throw new LauncherException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new LauncherException(e);
        } catch (KeyStoreException e) {
            throw new LauncherException(e);
        }
    }

    public JSONObject postJson(final String aMethod, final List<NameValuePair> aPairs)
                    throws LauncherException {
        try {
            Header[] headers = new Header[2];
            // no-cache asks intermediaries not to serve a stored answer; Accept tells the server
            // that JSON is expected.
            headers[0] = new BasicHeader("Cache-Control", "no-cache");
            headers[1] = new BasicHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
            HttpPost method = new HttpPost(this.urlString + "/" + aMethod);
            method.setHeaders(headers);
            // Built before any connection is opened, so an encoding failure here is wrapped in
            // LauncherException without any network traffic.
            final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(aPairs);
            method.setEntity(entity);

            CloseableHttpClient httpclient = null;
            CloseableHttpResponse response = null;
            try {
                // A new client for each call: no connection is kept between calls, and closing the
                // client in the finally block releases everything this call opened.
                httpclient = this.builder.build();
                response = httpclient.execute(method);
                // Any other status, including other 2xx codes, counts as failure; this
                // LauncherException is caught below and wrapped in another, so the caller gets it
                // as the cause.
                if (response.getStatusLine().getStatusCode() != 200)
                    throw new LauncherException();
                final String jsonString = EntityUtils
                    .toString(response.getEntity(), StandardCharsets.ISO_8859_1);
                // The body is read fully into a String before the finally block closes the
                // response, so the returned object does not depend on the connection.
                return new JSONObject(jsonString);
            } finally {
                // The response is closed before the client that produced it.
                Utils.close(response);
                Utils.close(httpclient);
            }
        } catch (final Exception exception) {
            // Every checked or runtime failure, including the status check above, leaves as
            // LauncherException.
            throw new LauncherException(exception);
        } catch (final Error error) {
            // Errors such as OutOfMemoryError are wrapped too, as LauncherError.
            throw new LauncherError(error);
        }
    }

    /**
     * Same request path as postJson, but it asks for an octet stream and copies the raw body of a
     * 200 reply into os. If reading fails midway, bytes may already have reached os, so a failed
     * call can leave os partly written.
     */
    public void postStream(
        final String aMethod, final List<NameValuePair> aPairs, final OutputStream os)
        throws LauncherException {
        try {
            Header[] headers = new Header[2];
            headers[0] = new BasicHeader("Cache-Control", "no-cache");
            headers[1] = new BasicHeader(
                "Accept", ContentType.APPLICATION_OCTET_STREAM.getMimeType());
            HttpPost method = new HttpPost(this.urlString + "/" + aMethod);
            method.setHeaders(headers);
            final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(aPairs);
            method.setEntity(entity);

            CloseableHttpClient httpclient = null;
            CloseableHttpResponse response = null;
            try {
                httpclient = this.builder.build();
                response = httpclient.execute(method);
                if (response.getStatusLine().getStatusCode() != 200)
                    throw new LauncherException();
                // The copy runs while the response is still open; the finally block closes it only
                // after the copy has finished or failed.
                Utils.copyStream(response.getEntity().getContent(), os);
            } finally {
                Utils.close(response);
                Utils.close(httpclient);
            }
        } catch (final Exception exception) {
            throw new LauncherException(exception);
        } catch (final Error error) {
            throw new LauncherError(error);
        }
    }

}
