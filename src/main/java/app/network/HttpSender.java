/*
 * Wraps one OkHttpClient for synchronous POSTs; the no-argument constructor builds it with a 30 s
 * connect timeout and 10 s write and read timeouts.
 */
package app.network;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

public final class HttpSender {

    public final OkHttpClient client;

    public HttpSender() {
        client = createClient(30, 10, 10);
    }

    public static OkHttpClient createClient(long connectTimeout, long writeTimeout, long readTimeout) {
        // TLS 1.2 only, restricted to AES-GCM cipher suites
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                .build();

        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(5, 2 * connectTimeout, TimeUnit.SECONDS))
                .connectionSpecs(Collections.singletonList(spec))
                .build();
    }

    /**
     * Blocks the calling thread; the body is encoded with String.getBytes, which uses the platform
     * default charset, and the caller must read or close the returned Response.
     */
    public Response post(String url, String body, MediaType mediaType) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(mediaType, body.getBytes()))
                .build();

        // Non-2xx statuses come back as normal Responses; only transport failures throw
        // IOException.
        return client.newCall(request).execute();
    }
}
