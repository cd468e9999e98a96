/*
 * Sends one HTTPS request per object to the Azure Blob service. The constructor opens the
 * connection with the caller's trust manager, addHttpAuthHeader sets the body and signs the
 * request with the Shared Key scheme, and getHttpResponse or getHttpResponseInputStream send it;
 * the status and error getters then read that same connection. Signing has to happen before
 * sending, because headers and streaming mode cannot change once the connection is connected.
 * getServerCertificates is a separate path that only connects and reads the TLS chain.
 */
package oracle.backup.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One HTTPS request to the cloud service, signed for its authorization scheme. The proxy settings
 * of ConfigSetup apply to it.
 */
public class FileDownload {

    private static final Logger lg
            = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());

    public enum ReqMethod { GET, PUT }

    public enum AuthMethod { AZSHAREDKEY }

    private HttpsURLConnection con;
    private byte[] payload = null;


    /**
     * The socket factory is set on this connection only, so the JVM default stays untouched.
     * Opening the URL does not yet connect.
     */
    public FileDownload(String url, ReqMethod method, X509TrustManager tm) {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { tm }, null);
            con = (HttpsURLConnection)new URL(url).openConnection();
            con.setSSLSocketFactory(ctx.getSocketFactory());
            con.setRequestMethod(method.name());
        } catch (IOException | GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Signs the request with the account's shared key. A payload that is not null is the request
     * body.
     */
    public void addHttpAuthHeader(String account, String sharedKey, byte[] payload,
                                  AuthMethod auth, String version) {
        // Kept for getHttpResponse, which writes it as the body.
        this.payload = payload;
        int length = payload == null ? 0 : payload.length;
        if (con.getRequestMethod().equals("PUT")) {
            // A PUT always sends its Content-Length, 0 without a body, and no Content-Type.
            con.setDoOutput(true);
            // Fixed-length mode sends Content-Length without buffering; a PUT with a null payload
            // sends 0.
            con.setFixedLengthStreamingMode(length);
        }

        // The TreeMap sorts the x-ms-* headers by name, which is the order the canonicalized
        // headers must take in the signed string.
        TreeMap<String, String> msHeaders = new TreeMap<String, String>();
        msHeaders.put("x-ms-date", DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'",
                Locale.US).format(ZonedDateTime.now(ZoneOffset.UTC)));
        msHeaders.put("x-ms-version", version);

        // VERB, then Content-Encoding, Content-Language, Content-Length, Content-MD5,
        // Content-Type, Date, If-Modified-Since, If-Match, If-None-Match, If-Unmodified-Since and
        // Range, of which only Content-Length is ever sent.
        StringBuilder toSign = new StringBuilder(con.getRequestMethod() + "\n\n\n");
        // A zero length is signed as an empty line. With a 10-byte body the string starts
        // "PUT\n\n\n10" and then has nine newlines: one ends the length line and eight stand for
        // the other empty standard headers.
        toSign.append(length == 0 ? "" : String.valueOf(length)).append("\n\n\n\n\n\n\n\n\n");
        for (Map.Entry<String, String> h : msHeaders.entrySet()) {
            con.setRequestProperty(h.getKey(), h.getValue());
            // Each header is set on the request and signed as "name:value\n", so the sent and
            // signed values are the same.
            toSign.append(h.getKey() + ":" + h.getValue() + "\n");
        }

        URL url = con.getURL();
        toSign.append("/" + account + url.getPath());
        TreeMap<String, String> query = new TreeMap<String, String>();
        if (url.getQuery() != null) {
            for (String param : url.getQuery().split("&")) {
                // A limit of 2 keeps any '=' inside a value. Names are lower-cased and values
                // URL-decoded, and the TreeMap keeps only the last value of a repeated name.
                String[] nv = param.split("=", 2);
                query.put(nv[0].toLowerCase(),
                          URLDecoder.decode(nv.length > 1 ? nv[1] : "", StandardCharsets.UTF_8));
            }
        }
        for (Map.Entry<String, String> q : query.entrySet()) {
            toSign.append("\n" + q.getKey() + ":" + q.getValue());
        }
        lg.fine(String.format("addHttpAuthHeader, string to sign: %s", toSign));

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The shared key is the Base64 account key. Bad Base64 throws
            // IllegalArgumentException, which this catch does not wrap.
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(sharedKey), "HmacSHA256"));
            String signature = Base64.getEncoder().encodeToString(
                    mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
            con.setRequestProperty("Authorization", "SharedKey " + account + ":" + signature);
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Sends the request, with its body if any, and reads the status line.
     */
    public void getHttpResponse() throws IOException {
        // Only a PUT sets doOutput, so a GET skips this block and is sent by getResponseCode.
        // Closing the stream completes the fixed-length body.
        if (con.getDoOutput()) {
            try (OutputStream out = con.getOutputStream()) {
                if (payload != null) {
                    out.write(payload);
                }
            }
        }
        // getResponseCode sends the request if needed and reads the status line. The connection
        // keeps the result, so later getters do not resend.
        lg.fine(String.format("%s %s: %d", con.getRequestMethod(), con.getURL(), con.getResponseCode()));
    }


    /**
     * The response body; for a status of 400 or above, the error body.
     */
    public InputStream getHttpResponseInputStream() throws IOException {
        getHttpResponse();
        // getErrorStream can be null when an error response has no body.
        return con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
    }


    /**
     * Connects and returns the certificate chain that the server presents.
     */
    public Certificate[] getServerCertificates() throws IOException {
        // Connecting performs the TLS handshake with the trust manager given to the constructor,
        // so an untrusted server makes this throw an IOException.
        con.connect();
        Certificate[] chain = con.getServerCertificates();
        con.disconnect();
        return chain;
    }


    public int getHttpResponseCode() throws IOException {
        return con.getResponseCode();
    }


    public String getHttpResponseMessage() throws IOException {
        return con.getResponseMessage();
    }


    public String getHttpResponseErrorBody() throws IOException {
        InputStream err = con.getErrorStream();
        // Returns an empty string when there is no error stream, for example after a successful
        // status.
        return err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
    }
}
