/*
 * Talks to one HTTP endpoint with form-encoded POST requests, each carrying a command parameter,
 * and turns the plain-text replies into launcher values. A constructor prepares one
 * HttpClientBuilder with three-second timeouts and TLS checked against the JVM's default trust
 * store, optionally adding user credentials. Every request method builds its own client from that
 * shared builder, sends one POST and reads the body as ISO-8859-1 lines. It then closes reader,
 * response and client before the result reaches the caller. A status other than 200, and any
 * exception or error on the way, is rethrown as LauncherException or LauncherError.
 */
package de.mibetix.launcher.client;

import de.mibetix.launcher.client.api.WebappCode;
import de.mibetix.launcher.client.api.WebappInfo;
import de.mibetix.launcher.client.api.WebappInstanceToken;
import de.mibetix.launcher.exception.LauncherError;
import de.mibetix.launcher.exception.LauncherException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;

/**
 * Keeps only the endpoint URL and the configured builder between calls. Each request method
 * creates and closes its own client, so no connection carries over from one call to the next.
 */
public class LauncherClient {

    private String urlString;

    /**
     * Set once in a constructor and read by every request method through build(), so any setting
     * added here applies to all four commands.
     */
    private HttpClientBuilder builder;

    /**
     * Builds the configuration without credentials. Connect, connection-request and socket
     * timeouts are all 3000 ms, so each stage gives up after three seconds without progress
     * instead of blocking indefinitely. The three checked exceptions from building the SSL context
     * are each wrapped in LauncherException.
     */
    public LauncherClient(final String pUrlString) throws LauncherException {
        this.urlString = pUrlString;
        try {
            final RequestConfig config = RequestConfig.custom().setConnectTimeout(3000).setConnectionRequestTimeout(3000).setSocketTimeout(3000)
                    .build();
            // default JVM trust store
            final SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build();
            // Passing null for the protocol and cipher-suite arrays keeps the SSL context's
            // defaults. The default hostname verifier still checks that the server certificate
            // matches the host.
            final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext, null, null,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            this.builder = HttpClientBuilder.create().setDefaultRequestConfig(config).setSSLSocketFactory(sslsf);
        } catch (KeyManagementException kex) {
            throw new LauncherException(kex);
        } catch (NoSuchAlgorithmException naex) {
            throw new LauncherException(naex);
        } catch (KeyStoreException ksex) {
            throw new LauncherException(ksex);
        }
    }

    /**
     * Same setup as the one-argument constructor plus a credentials provider. Through
     * AuthScope.ANY it offers the given user and password to any host, port and realm that asks
     * for authentication.
     */
    public LauncherClient(final String pUrlString, final String pUser, final String pPassword) throws LauncherException {
        this.urlString = pUrlString;
        try {
            final CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(pUser, pPassword));
            final RequestConfig config = RequestConfig.custom().setConnectTimeout(3000).setConnectionRequestTimeout(3000).setSocketTimeout(3000)
                    .build();
            // default JVM trust store
            final SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build();
            final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext, null, null,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            this.builder = HttpClientBuilder.create().setDefaultCredentialsProvider(credsProvider).setDefaultRequestConfig(config)
                    .setSSLSocketFactory(sslsf);
        } catch (KeyManagementException kex) {
            throw new LauncherException(kex);
        } catch (NoSuchAlgorithmException naex) {
            throw new LauncherException(naex);
        } catch (KeyStoreException ksex) {
            throw new LauncherException(ksex);
        }
    }

    /**
     * Posts get-webapp-code for a customer email and maps the first reply line to a WebappCode
     * status. For example, a body starting with "resend" yields SUCCESS_RESEND, while an empty
     * body or an unknown first line such as "ok" yields SERVER_ERROR. Lines after the first are
     * never read.
     */
    public WebappCode getWebappCode(final String pCustomerEmail) throws LauncherException {
        try {
            // Asks for plain text and disables caching; every command sends these same two
            // headers.
            final Header[] headers = new Header[] { new BasicHeader("Cache-Control", "no-cache"),
                    new BasicHeader("Accept", ContentType.TEXT_PLAIN.getMimeType()) };
            final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("command", "get-webapp-code"));
            parameters.add(new BasicNameValuePair("customer-email", pCustomerEmail));
            final HttpPost method = new HttpPost(this.urlString);
            method.setHeaders(headers);
            // UrlEncodedFormEntity sends the parameters as an application/x-www-form-urlencoded
            // body. Its constructor can throw UnsupportedEncodingException, which the outer catch
            // turns into a LauncherException.
            method.setEntity(new UrlEncodedFormEntity(parameters));
            // A fresh client for each call; the outer finally closes it even when sending or
            // reading fails.
            final CloseableHttpClient client = this.builder.build();
            CloseableHttpResponse response = null;
            try {
                // A connect or read timeout, or a refused connection, surfaces here as an
                // IOException and ends in the outer catch.
                response = client.execute(method);
                if (response.getStatusLine().getStatusCode() == 200) {
                    InputStreamReader isr = null;
                    BufferedReader br = null;
                    try {
                        // Decoded as ISO-8859-1 whatever charset the response headers declare.
                        isr = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.ISO_8859_1);
                        br = new BufferedReader(isr);
                        String line = "";
                        // Comparisons are exact and case-sensitive, so a first line of "Send" or "
                        // send" also falls through to SERVER_ERROR.
                        if ((line = br.readLine()) != null) {
                            if (line.equals("send")) {
                                return new WebappCode(WebappCode.SUCCESS_SEND);
                            } else if (line.equals("resend")) {
                                return new WebappCode(WebappCode.SUCCESS_RESEND);
                            } else if (line.equals("error")) {
                                return new WebappCode(WebappCode.SUCCESS_ERROR);
                            }
                        }
                        return new WebappCode(WebappCode.SERVER_ERROR);
                    } finally {
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException ioex) {
                            }
                        }
                        if (isr != null) {
                            try {
                                isr.close();
                            } catch (IOException ioex) {
                            }
                        }
                    }
                } else {
                    // The outer catch (Exception) catches this and wraps it again, so a non-200
                    // status reaches the caller as a LauncherException whose cause is another
                    // LauncherException.
                    throw new LauncherException();
                }
            } finally {
                // Runs after the return value has been computed, so closing the response and
                // client does not change the result; close failures are ignored.
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException ioex) {
                    }
                }
                try {
                    client.close();
                } catch (IOException ioex) {
                }
            }
        } catch (Exception pEx) {
            // Every exception raised above ends up wrapped here, including runtime ones such as a
            // NullPointerException when the response has no entity.
            throw new LauncherException(pEx);
        } catch (Error pEr) {
            // Errors such as OutOfMemoryError are wrapped in LauncherError instead.
            throw new LauncherError(pEr);
        }
    }

    /**
     * Posts get-webapp-instances with an email and a code. A first line of "code-right" makes
     * every later line a candidate instance. Any other first line, including "code-error",
     * "code-wrong", "code-expired" and an empty body, returns null, so the return value alone does
     * not tell these cases apart.
     */
    public Collection<WebappInstanceToken> getWebappInstances(final String pCustomerEmail, final String pWebappCode) throws LauncherException {
        try {
            final Header[] headers = new Header[] { new BasicHeader("Cache-Control", "no-cache"),
                    new BasicHeader("Accept", ContentType.TEXT_PLAIN.getMimeType()) };
            final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("command", "get-webapp-instances"));
            parameters.add(new BasicNameValuePair("customer-email", pCustomerEmail));
            parameters.add(new BasicNameValuePair("webapp-code", pWebappCode));
            final HttpPost method = new HttpPost(this.urlString);
            method.setHeaders(headers);
            method.setEntity(new UrlEncodedFormEntity(parameters));
            final CloseableHttpClient client = this.builder.build();
            CloseableHttpResponse response = null;
            try {
                response = client.execute(method);
                if (response.getStatusLine().getStatusCode() == 200) {
                    InputStreamReader isr = null;
                    BufferedReader br = null;
                    try {
                        isr = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.ISO_8859_1);
                        br = new BufferedReader(isr);
                        String line = "";
                        if ((line = br.readLine()) != null) {
                            if (line.equals("code-right")) {
                                // Keyed by getWebappInstanceDesc(), so the returned collection is
                                // in ascending string order of that value, and of two lines with
                                // the same key only the later one is kept.
                                final Map<String, WebappInstanceToken> instances = new TreeMap<String, WebappInstanceToken>();
                                while ((line = br.readLine()) != null) {
                                    // Echoes each instance line to standard output before parsing
                                    // it.
                                    System.out.println(line);
                                    // Dots separate the four names before the first tab, like
                                    // tabs; the descriptions after it keep their dots. For
                                    // example, "a.b\tc\td\te\tf" yields six fields.
                                    final int tab = line.indexOf('\t') < 0 ? line.length() : line.indexOf('\t');
                                    // split drops trailing empty strings, so "a.b.c.d\te\t"
                                    // becomes "a\tb\tc\td\te\t" and yields only five fields, which
                                    // the check below skips. An empty line splits into a single
                                    // empty field and is skipped too.
                                    final String[] fields = (line.substring(0, tab).replace('.', '\t') + line.substring(tab)).split("\t");
                                    // A line with more than six fields keeps the first six and
                                    // ignores the rest.
                                    if (fields.length >= 6) {
                                        final WebappInstanceToken instance = new WebappInstanceToken(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
                                        instances.put(instance.getWebappInstanceDesc(), instance);
                                    }
                                }
                                // values() is a view of the local map; with no valid instance
                                // lines it is an empty collection, not null.
                                return instances.values();
                            } else if (line.equals("code-error")) {
                                return null;
                            } else if (line.equals("code-wrong")) {
                                return null;
                            } else if (line.equals("code-expired")) {
                                return null;
                            }
                        }
                        return null;
                    } finally {
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException ioex) {
                            }
                        }
                        if (isr != null) {
                            try {
                                isr.close();
                            } catch (IOException ioex) {
                            }
                        }
                    }
                } else {
                    throw new LauncherException();
                }
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException ioex) {
                    }
                }
                try {
                    client.close();
                } catch (IOException ioex) {
                }
            }
        } catch (Exception pEx) {
            throw new LauncherException(pEx);
        } catch (Error pEr) {
            throw new LauncherError(pEr);
        }
    }

    /**
     * Posts get-access-token with the email and an instance name. It returns the first reply line
     * unchanged, or null for an empty body. The line is not compared with any keyword, so whatever
     * text the server puts there reaches the caller.
     */
    public String getAccessToken(final String pCustomerEmail, final String pWebappInstanceClientNm) throws LauncherException {
        try {
            final Header[] headers = new Header[] { new BasicHeader("Cache-Control", "no-cache"),
                    new BasicHeader("Accept", ContentType.TEXT_PLAIN.getMimeType()) };
            final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("command", "get-access-token"));
            parameters.add(new BasicNameValuePair("customer-email", pCustomerEmail));
            parameters.add(new BasicNameValuePair("webapp-instance-nm", pWebappInstanceClientNm));
            final HttpPost method = new HttpPost(this.urlString);
            method.setHeaders(headers);
            method.setEntity(new UrlEncodedFormEntity(parameters));
            final CloseableHttpClient client = this.builder.build();
            CloseableHttpResponse response = null;
            try {
                response = client.execute(method);
                if (response.getStatusLine().getStatusCode() == 200) {
                    InputStreamReader isr = null;
                    BufferedReader br = null;
                    try {
                        isr = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.ISO_8859_1);
                        br = new BufferedReader(isr);
                        String line = "";
                        if ((line = br.readLine()) != null) {
                            return line;
                        }
                        return null;
                    } finally {
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException ioex) {
                            }
                        }
                        if (isr != null) {
                            try {
                                isr.close();
                            } catch (IOException ioex) {
                            }
                        }
                    }
                } else {
                    throw new LauncherException();
                }
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException ioex) {
                    }
                }
                try {
                    client.close();
                } catch (IOException ioex) {
                }
            }
        } catch (Exception pEx) {
            throw new LauncherException(pEx);
        } catch (Error pEr) {
            throw new LauncherError(pEr);
        }
    }

    /**
     * Posts get-client-info with an access token and fills a WebappInfo from key=value lines
     * processed in order. A key that appears twice calls its setter again, and lines with no known
     * prefix are skipped. Any line beginning with "-" discards what was read so far and returns
     * null, even after valid fields.
     */
    public WebappInfo getClientInfo(final String pAccessToken) throws LauncherException {
        try {
            final Header[] headers = new Header[] { new BasicHeader("Cache-Control", "no-cache"),
                    new BasicHeader("Accept", ContentType.TEXT_PLAIN.getMimeType()) };
            final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("command", "get-client-info"));
            parameters.add(new BasicNameValuePair("access-token", pAccessToken));
            final HttpPost method = new HttpPost(this.urlString);
            method.setHeaders(headers);
            method.setEntity(new UrlEncodedFormEntity(parameters));
            final CloseableHttpClient client = this.builder.build();
            CloseableHttpResponse response = null;
            try {
                response = client.execute(method);
                if (response.getStatusLine().getStatusCode() == 200) {
                    InputStreamReader isr = null;
                    BufferedReader br = null;
                    try {
                        isr = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.ISO_8859_1);
                        br = new BufferedReader(isr);
                        String line = "";
                        // Because it is created before reading, a 200 reply with an empty body
                        // returns a WebappInfo with nothing set rather than null.
                        final WebappInfo webappInfo = new WebappInfo();
                        while ((line = br.readLine()) != null) {
                            if (line.startsWith("-")) {
                                return null;
                            } else if (line.startsWith("file-version=")) {
                                // split("=")[1] keeps only the text between the first and second
                                // '=', and "file-version=" throws ArrayIndexOutOfBoundsException,
                                // which surfaces as a LauncherException. Name, hash and parameter
                                // keep everything after the first '='.
                                webappInfo.setVersion(Integer.parseInt(line.split("=")[1]));
                            } else if (line.startsWith("file-name=")) {
                                webappInfo.setName(line.substring(line.indexOf('=') + 1));
                            } else if (line.startsWith("file-length=")) {
                                // Parsed like the version, so "file-length=2048" gives 2048. A
                                // value outside the int range makes parseInt throw
                                // NumberFormatException, and the call ends in a LauncherException.
                                webappInfo.setLength(Integer.parseInt(line.split("=")[1]));
                            } else if (line.startsWith("hash=")) {
                                // Name and hash keep any further '=' characters, so "hash=ab=="
                                // stores "ab==".
                                webappInfo.setHash(line.substring(line.indexOf('=') + 1));
                            } else if (line.startsWith("_param")) {
                                // The prefix test contains no '=', so a line such as "_params=x"
                                // also matches. A bare "_param" line adds the whole line, because
                                // indexOf returns -1 and the substring starts at 0.
                                webappInfo.getParameters().add(line.substring(line.indexOf('=') + 1));
                            }
                        }
                        return webappInfo;
                    } finally {
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException ioex) {
                            }
                        }
                        if (isr != null) {
                            try {
                                isr.close();
                            } catch (IOException ioex) {
                            }
                        }
                    }
                } else {
                    throw new LauncherException();
                }
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException ioex) {
                    }
                }
                try {
                    client.close();
                } catch (IOException ioex) {
                }
            }
        } catch (Exception pEx) {
            throw new LauncherException(pEx);
        } catch (Error pEr) {
            throw new LauncherError(pEr);
        }
    }

    public String getUrlString() {
        return this.urlString;
    }

}
