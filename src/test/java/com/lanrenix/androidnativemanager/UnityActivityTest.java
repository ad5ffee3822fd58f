/*
 * Drives UnityActivity under Robolectric and checks what it sends to Unity, which is read back
 * from the log kept under UnityPlayer.TAG. The tests cover deep links, screen and device names,
 * permission requests and their answers, gallery saving, photo capture, the rotation sensor and
 * refocusing. Analytics calls post form bodies to a MockWebServer, and the tests decode those
 * bodies to check their fields. Each test resets Singletons and starts a fresh server. The server
 * answers 200 whenever no response is queued, so only the tests that enqueue a response control
 * the status code.
 */
package com.lanrenix.androidnativemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;

import com.lanrenix.Singletons;
import com.lanrenix.androidnativemanager.exceptions.AndroidNativeManagerException;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        mServer = new MockWebServer();
        // Answers 200 to any request that finds no answer enqueued.
        ((QueueDispatcher) mServer.getDispatcher()).setFailFast(new MockResponse());
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    /**
     * setup() takes the activity through create, start and resume before returning it, so each
     * call below runs on a resumed activity.
     */
    private static UnityActivity start(Intent intent) {
        return Robolectric.buildActivity(UnityActivity.class, intent).setup().get();
    }

    /**
     * Returns the messages in the order they were logged, from the start of the test.
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Splits on the first '=' only, then URL-decodes both sides. If a name appears twice, the last
     * value wins.
     */
    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), URLDecoder.decode(nameAndValue[1], "UTF-8"));
        }
        return fields;
    }

    /**
     * Returns null if nothing arrives within 5 seconds, so a missing request fails at the next
     * assertion instead of blocking the test.
     */
    private RecordedRequest nextRequest() throws InterruptedException {
        return mServer.takeRequest(5, TimeUnit.SECONDS);
    }

    private void registerAnalytics(UnityActivity activity, String jwtToken) throws Exception {
        // Passes the server root; the analytics paths such as /api/analytics/register_data/ are
        // appended to it.
        activity.registerAnalytics("game", "1.0", "en", "device-7", jwtToken, mServer.url("/").toString());
    }

    @Test
    public void theLaunchAndEachNewIntentForwardTheirDeepLink() {
        ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://level/3"))).setup();

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://shop?item=a b")));
        controller.newIntent(new Intent()); // No URI: nothing is sent.

        // The URI is sent as the text it was given, so the space in "a b" is not encoded.
        assertEquals(List.of("NativeFunctions.OnDeepLink: mygame://level/3",
                "NativeFunctions.OnDeepLink: mygame://shop?item=a b"), unityMessages());
    }

    @Test
    @Config(qualifiers = "large-xxhdpi")
    public void deviceNamesDescribeScreenMakerAndSystem() throws Exception {
        ShadowBuild.setManufacturer("EPSON");
        UnityActivity activity = start(new Intent());

        assertEquals("large_xxhdpi", activity.getScreenName());
        assertEquals("EPSON", activity.getManufacturer());
        assertEquals("15", activity.getSystemVersion());
    }

    @Test
    @Config(qualifiers = "xlarge-420dpi")
    public void anXlargeScreenIsNamedXlargeAndDensityRoundsUp() throws Exception {
        // 420dpi lies between xhdpi (320) and xxhdpi (480), and the name takes the higher bucket,
        // so it reads "xxhdpi".
        assertEquals("xlarge_xxhdpi", start(new Intent()).getScreenName());
    }

    @Test
    @Config(qualifiers = "700dpi")
    public void aDensityAbove640IsNotKnown() {
        UnityActivity activity = start(new Intent());

        AndroidNativeManagerException e = assertThrows(AndroidNativeManagerException.class, activity::getScreenName);
        // 700 is above the highest bucket, 640, so getScreenName throws, and the message prints
        // the density as a float.
        assertEquals("Not known density: 700.0", e.getMessage());
    }

    @Test
    public void permissionsAreCheckedAndTheAnswerReachesUnity() throws Exception {
        UnityActivity activity = start(new Intent());
        ShadowActivity shadowActivity = shadowOf(activity);
        // "Camera" maps to the CAMERA permission; the shadow application grants it directly on the
        // next line.
        assertFalse(activity.isPermissionGranted("Camera"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(activity.isPermissionGranted("Camera"));
        assertFalse(activity.isPermissionGranted("Gallery"));

        activity.grantPermission("Gallery");
        // "Gallery" maps to WRITE_EXTERNAL_STORAGE, which is the permission the activity requests.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowActivity.getLastRequestedPermission().requestedPermissions);
        // The next started activity is the system's permission request intent; the helper answers
        // it the way the system would.
        UnityHostExample.answerPermissionRequest(activity, shadowActivity.getNextStartedActivity(), PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.isPermissionGranted("Gallery"));
        activity.grantPermission("Camera");
        UnityHostExample.answerPermissionRequest(activity, shadowActivity.getNextStartedActivity(), PackageManager.PERMISSION_DENIED);
        // This request is never answered, so it sends nothing to Unity, and it keeps the following
        // Gallery request waiting.
        activity.grantPermission("Camera");
        // A request made while another waits for its answer is cancelled at once: not granted.
        activity.grantPermission("Gallery");

        // There are three results in order: Gallery granted, Camera denied, and the Gallery
        // request cancelled while Camera was still waiting.
        assertEquals(List.of("NativeFunctions.OnPermissionResult: {\"permissionName\":\"Gallery\",\"result\":true}",
                "NativeFunctions.OnPermissionResult: {\"permissionName\":\"Camera\",\"result\":false}",
                "NativeFunctions.OnPermissionResult: {\"permissionName\":\"Gallery\",\"result\":false}"),
                unityMessages());
    }

    @Test
    public void anUnknownPermissionNameThrows() {
        UnityActivity activity = start(new Intent());

        // The exception message names the permission that was not recognised.
        assertEquals("Not known permission: Microphone", assertThrows(AndroidNativeManagerException.class,
                () -> activity.isPermissionGranted("Microphone")).getMessage());
        assertThrows(AndroidNativeManagerException.class, () -> activity.grantPermission("Microphone"));
    }

    @Test
    public void anImageMovesIntoTheGalleryAndIsScanned() throws Exception {
        UnityActivity activity = start(new Intent());
        // The source image sits in the app's own external files directory.
        File image = new File(activity.getExternalFilesDir(null), "shot.jpg");
        try (FileOutputStream output = new FileOutputStream(image)) {
            output.write(new byte[]{1, 2, 3});
        }

        // The file is moved, not copied, into the public Pictures directory under the same name. A
        // media scan broadcast then carries the new file's URI.
        activity.addImageToSystemGallery(image.getAbsolutePath());

        File moved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shot.jpg");
        assertFalse(image.exists());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(moved.toPath()));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(moved), scan.getData());
    }

    @Test
    public void aMissingImageThrows() {
        UnityActivity activity = start(new Intent());

        // A path that does not exist throws instead of broadcasting a scan.
        assertThrows(AndroidNativeManagerException.class, () -> activity.addImageToSystemGallery("/no/such.jpg"));
    }

    @Test
    public void registerAnalyticsPostsTheRegisterAndTheSessionWithTheToken() throws Exception {
        UnityActivity activity = start(new Intent());

        registerAnalytics(activity, "t0k3n");

        // One registerAnalytics call posts two requests in order: the register data first, then
        // the session.
        RecordedRequest register = nextRequest();
        assertEquals("/api/analytics/register_data/", register.getPath());
        assertEquals("POST", register.getMethod());
        assertEquals("JWT t0k3n", register.getHeader("Authorization"));
        Map<String, String> fields = form(register);
        assertEquals("device-7", fields.get("uuid"));
        assertEquals("game", fields.get("application_id"));
        assertEquals("1.0", fields.get("application_version"));
        assertEquals("en", fields.get("application_language"));
        RecordedRequest session = nextRequest();
        assertEquals("/api/analytics/session/", session.getPath());
        assertEquals("JWT t0k3n", session.getHeader("Authorization"));
        Map<String, String> sessionFields = form(session);
        // The session reuses the session_id that the register sent, and its time starts at 0.
        assertEquals(fields.get("session_id"), sessionFields.get("session_id"));
        assertEquals("0", sessionFields.get("session_time"));
        // The log file in the app's files directory masks the token as "***" instead of writing it
        // out.
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "AndroidNativeManager.log").toPath()),
                StandardCharsets.UTF_8).contains("jwtToken: ***"));
    }

    @Test
    public void withoutATokenNoAuthorizationIsSent() throws Exception {

        // With an empty token, no Authorization header is sent at all, rather than a bare "JWT ".
        registerAnalytics(start(new Intent()), "");

        assertNull(nextRequest().getHeader("Authorization"));
    }

    @Test
    public void aMalformedServerURLThrows() {
        UnityActivity activity = start(new Intent());

        // The server text is parsed when registerAnalytics is called, so a malformed URL throws
        // right there instead of in a later send.
        assertThrows(MalformedURLException.class,
                () -> activity.registerAnalytics("game", "1.0", "en", "device-7", "t", "no server"));
    }

    @Test
    public void onlyAnAnswerOf500KeepsTheRequestForTheNextPass() throws Exception {
        // Trace of the queued answers. The first register gets 500, so it is kept and its session
        // is held back. On the second pass that register goes again and gets 200, then its session
        // gets the 404 and is not retried. After that the second register and its session get the
        // fail-fast 200s.
        mServer.enqueue(new MockResponse().setResponseCode(500));
        mServer.enqueue(new MockResponse());
        mServer.enqueue(new MockResponse().setResponseCode(404));
        UnityActivity activity = start(new Intent());

        registerAnalytics(activity, "t");
        registerAnalytics(activity, "t");

        assertEquals("/api/analytics/register_data/", nextRequest().getPath());
        assertEquals("/api/analytics/register_data/", nextRequest().getPath());
        // The register refused with 500 went again and held back its session; the 404 counts as sent.
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            paths.add(nextRequest().getPath());
        }
        assertEquals(List.of("/api/analytics/session/", "/api/analytics/register_data/", "/api/analytics/session/"), paths);
    }

    @Test
    public void aRegisterThatCannotReachTheServerIsKeptForTheNextPass() throws Exception {
        UnityActivity activity = start(new Intent());
        int closedPort;
        // The socket binds a free port and closes at once, which leaves a port that nothing
        // listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        activity.registerAnalytics("game", "0.9", "en", "device-7", "t", "http://localhost:" + closedPort + "/");

        registerAnalytics(activity, "t");

        // The first request the mock server receives carries version 0.9. This shows the
        // unreachable register was kept and sent again on the next pass, to the server named in
        // that later call.
        assertEquals("0.9", form(nextRequest()).get("application_version"));
    }

    @Test
    public void loggedEventsReachTheServerOnTheNextSendPass() throws Exception {
        UnityActivity activity = start(new Intent());
        registerAnalytics(activity, "t");
        // These two calls drain the register and session, so the next request taken is the one
        // under test.
        nextRequest();
        nextRequest();

        activity.logEvent("level", "won", "forest", "{\"score\": 12, \"bonus\": \"gold star\"}");
        // logEvent sends nothing by itself: the count is still the two requests from the register.
        assertEquals(2, mServer.getRequestCount());
        registerAnalytics(activity, "t");

        // The queued events go out on the next pass, ahead of that pass's new register.
        RecordedRequest events = nextRequest();
        assertEquals("/api/analytics/event/", events.getPath());
        // The events field is a JSON array, and the arguments text is parsed into a nested object
        // rather than kept as a string.
        JSONObject event = new JSONArray(form(events).get("events")).getJSONObject(0);
        assertEquals("forest", event.getString("label"));
        assertEquals("gold star", event.getJSONObject("arguments").getString("bonus"));
    }

    @Test
    public void malformedEventArgumentsThrow() throws Exception {
        UnityActivity activity = start(new Intent());
        registerAnalytics(activity, "t");

        // The arguments text is parsed when logEvent is called, so malformed JSON throws there.
        assertThrows(JSONException.class, () -> activity.logEvent("level", "won", "forest", "{score"));
    }

    @Test
    public void aCapturedPhotoIsSavedAndItsPathHandedBack() throws Exception {
        UnityActivity activity = start(new Intent());
        List<String> captured = new ArrayList<>();

        // The capture happens between start and stop; the callback receives the path of the saved
        // photo.
        activity.startRunningPhoto();
        activity.captureImage(captured::add);
        activity.stopRunningPhoto();

        File photo = new File(activity.getExternalFilesDir(null), "TEST.jpg");
        assertEquals(List.of(photo.getPath()), captured);
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, which shows the file holds JPEG data.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void aGameRotationVectorGivesEulerAnglesInDegreesUntilTheActivityEnds() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the activity is built, so the activity can find it during
        // setup.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(sensor);
        ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class).setup();
        UnityActivity activity = controller.get();
        // Before any reading arrives, the rotation is all zeros.
        assertArrayEquals(new float[3], activity.getGyroRotation(), 0f);

        // Upright facing the user, then tilted 20 degrees back, turned 30 degrees about the
        // vertical and rolled 10 degrees about the line of sight: the quaternion x, y, z, w.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor)
                .setValues(new float[]{0.8067f, 0.1422f, 0.1962f, 0.539f})
                .build());

        // Pitch first, then yaw, then the roll negated.
        assertArrayEquals(new float[]{-20f, -30f, 10f}, activity.getGyroRotation(), 0.05f);

        controller.destroy();
        // Destroying the activity unregisters it as a sensor listener.
        assertFalse(shadowOf(sensorManager).hasListener(activity));
    }

    @Test
    public void requestFocusStartsTheActivityAgain() {
        UnityActivity activity = start(new Intent());

        activity.requestFocus();

        // requestFocus starts UnityActivity itself again.
        assertEquals(UnityActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
