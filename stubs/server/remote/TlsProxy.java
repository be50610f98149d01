package remote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The HTTPS side of the remote service stand-in. The app's https URLs reach it as the JVM's HTTPS
 * proxy (-Dhttps.proxyHost/-Dhttps.proxyPort): it answers each CONNECT, ends TLS with a
 * certificate that the JDK's keytool makes for that host, and hands the plain requests on to the
 * stand-in's HTTP port. {@link #socketFactory()} trusts exactly those certificates; the tests make
 * it HttpsURLConnection's default, as a device trusts the service's certificate.
 */
public class TlsProxy {
    private static final String PASSWORD = "stand-in";

    private final int mTarget;
    private final ServerSocket mSocket;
    private final Map<String, SSLContext> mContexts = new HashMap<String, SSLContext>();
    private final Set<Certificate> mCertificates = Collections.synchronizedSet(new HashSet<Certificate>());

    TlsProxy(int port, int target) throws IOException {
        mTarget = target;
        mSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        daemon(this::accept);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "TLS stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (true) {
            try {
                Socket client = mSocket.accept();
                daemon(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers one "CONNECT host:443" and relays what comes through the tunnel.
     */
    private void tunnel(Socket client) {
        try {
            String host = head(client.getInputStream()).split(" ")[1].split(":")[0];
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket tls = (SSLSocket) context(host).getSocketFactory().createSocket(client, host, client.getPort(), true);
            tls.setUseClientMode(false);
            Socket plain = new Socket("localhost", mTarget);
            daemon(() -> copy(plain, tls));
            copy(tls, plain);
        } catch (Exception e) {
            close(client);
        }
    }

    /**
     * Reads the proxy request up to its blank line and returns its first line.
     */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) {
                throw new IOException("proxy request cut short");
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // One side closed: the tunnel ends.
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    /**
     * The server side for this host, with a key and certificate made on first use.
     */
    private synchronized SSLContext context(String host) throws Exception {
        SSLContext context = mContexts.get(host);
        if (context == null) {
            File store = File.createTempFile("stand-in", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "server",
                    "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "2")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool made no key for " + host);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            store.delete();
            mCertificates.add(keys.getCertificate("server"));
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD.toCharArray());
            context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            mContexts.put(host, context);
        }
        return context;
    }

    /**
     * A client side that trusts the certificates made here and no others; host names are still
     * checked against them.
     */
    public SSLSocketFactory socketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("no client certificates here");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!mCertificates.contains(chain[0])) {
                    throw new CertificateException("not a certificate of the stand-in");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context.getSocketFactory();
    }
}
