/*
 * Tests HTTPManager.postSynchronized against a local MockWebServer. The first test checks that the
 * headers and the URL-encoded form reach the server, and that an error status comes back as a
 * response carrying its body instead of an exception. The second checks that no request goes out
 * when connectivity reports no active network. The third checks that a refused connection throws
 * IOException. Each test resets Singletons and starts a fresh server before it runs, and shuts the
 * server down after.
 */
package com.lanrenix.androidnativemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanrenix.Singletons;
import com.lanrenix.androidnativemanager.objects.HTTPHeader;
import com.lanrenix.androidnativemanager.objects.HTTPParameter;
import com.lanrenix.androidnativemanager.objects.HTTPResponse;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTTPManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Reset before each test, so that getInstance does not hand back an instance kept from an
        // earlier test.
        Singletons.reset();
        mServer.start();
    }

    @After
    public void tearDown() throws IOException {
        mServer.shutdown();
    }

    /**
     * The parameter values include a space, '&', '=' and an empty string, so the assertions can
     * check how the form is encoded.
     */
    private HTTPResponse post(URL url) throws IOException {
        return HTTPManager.getInstance(mContext).postSynchronized(url,
                new ArrayList<>(List.of(new HTTPHeader("Authorization", "JWT a.b"))),
                new ArrayList<>(List.of(new HTTPParameter("name", "a b&c=d"), new HTTPParameter("empty", ""))));
    }

    @Test
    public void postsAnEncodedFormAndAnswersAnErrorWithItsBody() throws Exception {
        mServer.enqueue(new MockResponse().setResponseCode(500).setBody("down"));

        HTTPResponse response = post(mServer.url("/api/").url());

        RecordedRequest request = mServer.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("JWT a.b", request.getHeader("Authorization"));
        // Each name and value is form-encoded and the pairs are joined by '&' in list order: "a
        // b&c=d" becomes "a+b%26c%3Dd", and the empty value leaves nothing after "empty=".
        assertEquals("name=a+b%26c%3Dd&empty=", request.getBody().readUtf8());
        assertEquals(500, response.getHTTPCode());
        assertEquals("down", response.getBody());
    }

    @Test
    public void withoutANetworkNothingIsSent() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the response reports isOnline false, and the request count of
        // zero shows the manager checked first and never opened a connection.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        assertFalse(post(mServer.url("/api/").url()).isOnline());
        assertEquals(0, mServer.getRequestCount());
    }

    @Test
    public void aFailedConnectionThrows() throws Exception {
        URL url = mServer.url("/api/").url();
        // The URL was taken while the server was up, so the post now targets a port with nothing
        // listening.
        mServer.shutdown();

        assertThrows(IOException.class, () -> post(url));
    }
}
