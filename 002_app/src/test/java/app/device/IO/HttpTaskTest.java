/*
 * Runs HttpTask against a fake network: a proxy ConnectorDelegate registered for "http" in
 * MicroEmulator's ImplFactory notes each URL opened and the Cookie header sent. The tests check
 * that after a failed first request the next one goes to the server found by the check, and that
 * the session cookie is picked out of a Set-Cookie header that carries another cookie first.
 */
package app.device.IO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.MemoryPhone;
import app.device.RecordStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import org.junit.Before;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** Requests in the automatic server choice: the server that answers, and the session cookie it sets. */
public class HttpTaskTest {
    /**
     * Each URL opened, in order; the last one is the latest request.
     */
    private final Vector opened = new Vector();
    private String cookieSent;

    @Before
    public void freshDevice() {
        MemoryPhone.fresh();
        RecordStorage.initStores();
        // Server choice 0 with last server 0 makes the first request go to the first choice, which
        // serve does not let answer.
        RecordStorage.serverChoice = 0; // "automatic" in the server list
        RecordStorage.lastServer = 0;
    }

    /** The network: the online check and the servers whose base is up answer 200 with an empty body. */
    private void serve(final String up, final String setCookie) {
        final InvocationHandler http = new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("setRequestProperty") && a[0].equals("Cookie")) cookieSent = (String) a[1];
                if (n.equals("getResponseCode")) return HttpConnection.HTTP_OK;
                if (n.equals("getLength")) return 0L;
                if (n.equals("openInputStream")) return new ByteArrayInputStream(new byte[0]);
                // Only header index 0 exists, named set-cookie, and only when a cookie is given;
                // getHeaderField then returns the whole cookie text.
                if (n.equals("getHeaderFieldKey")) return setCookie != null && (Integer) a[0] == 0 ? "set-cookie" : null;
                if (n.equals("getHeaderField")) return setCookie;
                return null;
            }
        };
        ImplFactory.registerGCF("http", Proxy.newProxyInstance(HttpTaskTest.class.getClassLoader(),
                new Class[] { ConnectorDelegate.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws IOException {
                        String url = (String) a[0];
                        opened.addElement(url);
                        if (!url.startsWith(up) && !url.startsWith("http://www.maps.example/serverlist/")) {
                            throw new IOException("no answer from " + url);
                        }
                        return Proxy.newProxyInstance(HttpTaskTest.class.getClassLoader(),
                                new Class[] { HttpConnection.class }, http);
                    }
                }));
    }

    private static boolean fetch() {
        return new HttpTask("/j2me/J2MEVersion.asp", null, false, null).fetch();
    }

    @Test
    public void afterAFailoverTheNextRequestGoesToTheServerThatAnswered() {
        serve("http://server1.maps.example:80/", null);
        // The failed request returns false but leaves lastServer at 1, the server the check found.
        assertFalse(fetch()); // the first choice does not answer; the check finds server 1
        assertEquals(1, RecordStorage.lastServer);
        assertTrue(fetch());
        // The second request opens its URL on server 1.
        assertTrue(((String) opened.lastElement()).startsWith("http://server1.maps.example:80/j2me/J2MEVersion.asp"));
    }

    @Test
    public void theSessionCookieIsReadWhenAnotherCookieComesFirst() {
        RecordStorage.lastServer = 1;
        // The session cookie comes second in the header, after a lang cookie.
        serve("http://server1.maps.example:80/", "lang=en; path=/, ASPSESSIONIDQQ=KLMNOP; path=/");
        assertTrue(fetch());
        assertTrue(fetch());
        // Only the session cookie is sent back, without its path or the lang cookie.
        assertEquals("ASPSESSIONIDQQ=KLMNOP", cookieSent); // sent back on the next request
    }
}
