/*
 * testConnection returns null on success and an error message otherwise. One test calls it with a
 * wrong password, a right password and a port with no listener, and reads the server info after
 * the successful call. The other test taps Cancel on the demo wizard step.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.real1.bebin2tv.R;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servicestandin.RemoteMediaServer;

/** Internet access: the connection test of a remote server against the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServerTest {

    /**
     * Builds an entry with id 1, name "home" and user "me" for the given URL and password.
     */
    static RemoteServer server(String host, String password) {
        RemoteServer s = new RemoteServer(1, "home", host, "me", null, 3, false);
        s.setPassword(password);
        return s;
    }

    @Test
    public void testsTheConnectionAndReadsTheServerInfo() throws Exception {
        RemoteMediaServer remote = new RemoteMediaServer("me", "pw", 0);
        String url = remote.start();
        BubbleUpnpApp app = BubbleUpnpApp.getInstance2();

        // A wrong password gives exactly the auth-failed string.
        assertEquals(app.getString(R.string.remote_server_err_auth_failed), server(url, "wrong").testConnection());
        RemoteServer ok = server(url, "pw");
        assertNull(ok.testConnection());
        // Server info is read after the successful test; the remote server reports Chromecast as
        // available.
        assertTrue(ok.getServerInfo().isChromecastAvailable());

        int closedPort;
        // A port bound and then closed has no listener, so the connection is refused; the error
        // only has to contain the check-port text.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        String error = server("http://127.0.0.1:" + closedPort, "pw").testConnection();
        assertTrue(error, error.contains(app.getString(R.string.remote_server_err_check_port)));
        remote.stop();
    }

    /** The demo server step has the Cancel button that it hides once connected (a crash before); Cancel closes it. */
    @Test
    public void demoServerStepCancels() {
        RemoteUpnpWizardDemoActivity demo = Robolectric.buildActivity(RemoteUpnpWizardDemoActivity.class).setup().get();
        MainScreen.tap(demo.findViewById(R.id.cancel_button));
        assertTrue(demo.isFinishing());
    }
}
