/*
 * Robolectric tests that launch MainActivity against a plain HTTP and an HTTPS LoginServer, both
 * started once for the whole class, and compare the text the activity ends up showing. The shown
 * helper builds the intent with a fixed fqdn and group, and each test expects either the server's
 * address with its SHA-256 key for that group and query, or the failure message.
 */
package com.example.VnProjectDemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static HttpServer http;
    private static HttpServer https;

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 lets the system pick a free port, and the tests read it back through getAddress.
        http = LoginServer.start(0, false);
        https = LoginServer.start(0, true);
    }

    @AfterClass
    public static void stopServers() {
        http.stop(0);
        https.stop(0);
    }

    private static String shown(String url, String query) throws Exception {
        Intent intent = new Intent().putExtra("url", url).putExtra("fqdn", "localhost").putExtra("group", "staff").putExtra("query", query);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The TextView passed to setContentView is the only child of the android.R.id.content
        // container.
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, so a result set after
        // setup returns is still caught; idling the main looper runs callbacks posted to it. If
        // nothing arrives, an empty string is returned.
        for (int i = 0; i < 200 && text.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text.getText().toString();
    }

    @Test
    public void showsTheAnswerOfAnHttpLogin() throws Exception {
        assertEquals("ad_address: 127.0.0.1\nkey: " + LoginServer.key("staff", "user1"), shown("http://localhost:" + http.getAddress().getPort(), "user1"));
    }

    @Test
    public void sendsAUrlWithNoSchemeOverHttps() throws Exception {
        // The url has no scheme, yet the test expects the request to reach the HTTPS server.
        assertEquals("ad_address: 127.0.0.1\nkey: " + LoginServer.key("staff", "user2"), shown("localhost:" + https.getAddress().getPort(), "user2"));
    }

    @Test
    public void refusesAnHttpsServerWhoseCertificateNamesAnotherHost() throws Exception {
        assertEquals("Login failed", shown("127.0.0.2:" + https.getAddress().getPort(), "user3"));
    }

    @Test
    public void showsAFailureWhenTheServerRefuses() throws Exception {
        // An empty query makes LoginServer answer 403 with no body, which must show as a failure.
        assertEquals("Login failed", shown("http://localhost:" + http.getAddress().getPort(), ""));
    }
}
