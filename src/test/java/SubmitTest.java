/*
 * Tests score submission against a local HttpServer that the emulator reaches as its HTTP proxy,
 * set through the http.proxyHost and http.proxyPort system properties. One test checks the posted
 * request and the success text built from the server's answer. The other sends the proxy to a
 * closed port and checks the failure text. The @After method clears the properties and stops any
 * server, so the proxy never carries over to another test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The score server is reached as the emulator's HTTP proxy, so the URL in the game stays. */
public class SubmitTest {

    private HttpServer server;

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // server stays null in the test that uses a closed port.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void submitPostsTheTopEntryAndShowsTheAnswer() throws Exception {
        final String[] posted = new String[1];
        // Port 0 lets the system pick any free port; the chosen one is read back for the proxy
        // setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/submitscore.php", exchange -> {
            // A proxy request carries the full URL in its request line, so the URI includes the
            // host. Only the first line of the body is kept.
            posted[0] = exchange.getRequestURI() + " "
                    + new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine();
            byte[] answer = "1234".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        proxy(server.getAddress().getPort());
        Host host = Host.start();
        host.press("submitCommand");
        assertTrue(posted[0], posted[0].startsWith("http://www.games.example/submitscore.php imei="));
        // A fresh start posts the top placeholder entry, and the body ends with the device id read
        // from the "uniqueid" store.
        assertTrue(posted[0], posted[0].endsWith(";" + Host.readStore("uniqueid") + "&name=Robin&score=200"));
        assertSame(Host.get(host.midlet, "submittedForm"), host.current());
        assertEquals("Your highscore was submited. The highest score in games.example is: 1234",
                ((StringItem) ((Form) host.current()).get(0)).getText());
    }

    @Test
    public void withNothingListeningTheFailureIsShown() throws Exception {
        // Binding and then closing gives a port that nothing listens on, so the connection fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        proxy(closed.getLocalPort());
        Host host = Host.start();
        host.press("submitCommand");
        assertEquals("Your highscore could not be submitted.",
                ((StringItem) ((Form) host.current()).get(0)).getText());
    }
}
