// Stand-in for the store's HTTPS side: a proxy port that answers CONNECT, speaks TLS with the
// stand-in's own certificate (made by stubs/with-store-server.sh) and hands the plain requests on
// to the stand-in's HTTP port, so the app's https:// URLs reach the same routes.
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class Tunnel {

    private Tunnel() {
    }

    /** Listens on 127.0.0.1:port for CONNECT, tunnelling each to TLS in front of 127.0.0.1:httpPort. */
    static void start(int port, int httpPort, String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = listener.accept();
                    new Thread(() -> serve(client, httpPort, tls)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket client, int httpPort, SSLContext tls) {
        try (client; Socket http = new Socket(InetAddress.getByName("127.0.0.1"), httpPort)) {
            String head = readHead(client.getInputStream());
            if (!head.startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, null, false);
            Thread up = new Thread(() -> pipe(secure, http));
            up.start();
            pipe(http, secure);
            up.join();
        } catch (Exception e) {
            // the client has gone or refused the handshake
        }
    }

    /** Copies from one socket to the other until the first is done, then ends the other's output. */
    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // a side closed
        }
        try {
            if (to instanceof SSLSocket) to.close(); else to.shutdownOutput();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** The request head up to its blank line, read byte by byte so that nothing after it is taken. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
            if (sb.length() >= 4 && sb.substring(sb.length() - 4).equals("\r\n\r\n")) break;
        }
        return sb.toString();
    }
}
