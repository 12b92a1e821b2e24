/*
 * Stand-in for the release server, which can't be reached from here. Over HTTPS on localhost
 * (mockwebserver3, with a certificate from okhttp-tls that it makes this JVM trust) it serves
 * GET /latest.json, the release manifest of one APK file, and GET /download/v<version>/<name>.apk
 * with that file's bytes; any other path is 404. It listens on the port of the app's
 * "release.gateway" setting, which it points at a free port on this machine when it is unset.
 */
package updates;

import java.io.Closeable;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;

public final class ReleaseServer implements Closeable {
    public final MockWebServer server = new MockWebServer();
    /** The body of /latest.json. */
    public volatile String metadata;

    private final String download;
    private final byte[] apk;

    public ReleaseServer(String version, String notes, File apk) throws Exception {
        this.apk = Files.readAllBytes(apk.toPath());
        StringBuilder digest = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(this.apk)) {
            digest.append(String.format("%02x", value & 0xff));
        }
        metadata = new JSONObject()
            .put("version", version)
            .put("notes", notes)
            .put("sha256", digest.toString())
            .put("size", this.apk.length)
            .toString();
        download = "/download/v" + version + "/";

        HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .build();
        server.useHttps(new HandshakeCertificates.Builder()
            .heldCertificate(certificate)
            .build()
            .sslSocketFactory());
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate())
            .build()
            .sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getTarget();
                if (path.equals("/latest.json")) {
                    return new MockResponse.Builder().body(metadata).build();
                }
                String name = path.startsWith(download) ? path.substring(download.length()) : "";
                if (name.endsWith(".apk") && !name.contains("/")) {
                    return new MockResponse.Builder().body(new Buffer().write(ReleaseServer.this.apk)).build();
                }
                return new MockResponse.Builder().code(404).build();
            }
        });
        server.start(InetAddress.getByName("localhost"), gateway().getPort());
    }

    /** The address that the app's "release.gateway" setting names. */
    public static synchronized URI gateway() throws Exception {
        if (System.getProperty("release.gateway") == null) {
            try (ServerSocket free = new ServerSocket(0)) {
                System.setProperty("release.gateway", "https://localhost:" + free.getLocalPort());
            }
        }
        return URI.create(System.getProperty("release.gateway"));
    }

    @Override
    public void close() {
        server.close();
    }
}
