/*
 * Hosts the Unity player and gives the game native services. Permission checks and requests report
 * their results back to the NativeFunctions game object as JSON, and deep-link URIs from the
 * launch or a later intent go to the same object. It also builds screen size and density labels,
 * moves images into the public Pictures folder, captures photos through a camera wrapper, and
 * posts analytics requests to a server with an optional JWT header. onCreate stores the instance
 * statically, builds the camera wrapper and registers a game-rotation-vector listener that
 * onDestroy releases. Each sensor event is smoothed and turned into Euler angles in degrees, which
 * getGyroRotation returns. registerAnalytics must run before logEvent, because logEvent uses the
 * manager it creates.
 */
package com.lanrenix.androidnativemanager;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanrenix.agitiveanalytics.AnalyticsManager;
import com.lanrenix.agitiveanalytics.exceptions.LanrenixAnalyticsException;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsEventsRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsRegisterRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsScreensRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsSessionRequest;
import com.lanrenix.androidnativemanager.exceptions.AndroidNativeManagerException;
import com.lanrenix.androidnativemanager.objects.HTTPHeader;
import com.lanrenix.androidnativemanager.objects.HTTPParameter;
import com.lanrenix.androidnativemanager.objects.HTTPResponse;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityActivity extends UnityPlayerActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, SensorEventListener {
    /**
     * These request codes are how onRequestPermissionsResult tells the two requests apart, so they
     * must stay distinct.
     */
    private static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 0;
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 1;

    /**
     * These are the names the game passes to isPermissionGranted and grantPermission, and the
     * names it gets back in the permissionName field.
     */
    private static final String PERMISSION_NAME_GALLERY = "Gallery";
    private static final String PERMISSION_NAME_CAMERA = "Camera";

    private static final String SCREEN_SIZE_UNDEFINED = "undefined";
    private static final String SCREEN_SIZE_SMALL = "small";
    private static final String SCREEN_SIZE_NORMAL = "normal";
    private static final String SCREEN_SIZE_LARGE = "large";
    private static final String SCREEN_SIZE_XLARGE = "xlarge";

    private static final String SCREEN_DPI_LOW = "ldpi";
    private static final String SCREEN_DPI_MEDIUM = "mdpi";
    private static final String SCREEN_DPI_HIGH = "hdpi";
    private static final String SCREEN_DPI_XHIGH = "xhdpi";
    private static final String SCREEN_DPI_XXHIGH = "xxhdpi";
    private static final String SCREEN_DPI_XXXHIGH = "xxxhdpi";

    private static final String SCREEN_SIZE_AND_DPI_SEPARATOR = "_";

    /**
     * UnitySendMessage looks up this game object and these methods by name, so they must match the
     * Unity scene and scripts.
     */
    private static final String SEND_MESSAGE_GAME_OBJECT_NAME = "NativeFunctions";
    private static final String SEND_MESSAGE_METHOD_NAME_ON_PERMISSION_RESULT = "OnPermissionResult";
    private static final String SEND_MESSAGE_METHOD_NAME_ON_DEEP_LINK = "OnDeepLink";
    private static final String PERMISSION_RESULT_KEY_PERMISSION_NAME = "permissionName";
    private static final String PERMISSION_RESULT_KEY_PERMISSION_VALUE = "result";

    /**
     * Holds null until the first onCreate, and afterwards holds the most recently created
     * instance.
     */
    private static UnityActivity sUnityActivity;
    public static UnityActivity getCreatedUnityActivity() { return sUnityActivity; }

    /**
     * Holds null until registerAnalytics runs; logEvent dereferences it, so calling logEvent first
     * throws a NullPointerException.
     */
    private AnalyticsManager mAnalyticsManager;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            JSONObject jObject = new JSONObject();

            // An unknown code throws, and the catch below swallows it, so Unity gets no message
            // for that request.
            switch (requestCode) {
                case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE:
                    jObject.put(PERMISSION_RESULT_KEY_PERMISSION_NAME, PERMISSION_NAME_GALLERY);
                    break;
                case REQUEST_CODE_PERMISSION_CAMERA:
                    jObject.put(PERMISSION_RESULT_KEY_PERMISSION_NAME, PERMISSION_NAME_CAMERA);
                    break;
                default:
                    throw new AndroidNativeManagerException("Not known permissions request code: " + requestCode);
            }

            // For example, a granted camera request sends
            // {"permissionName":"Camera","result":true} to OnPermissionResult.
            boolean result = isPermissionGranted(permissions, grantResults);
            jObject.put(PERMISSION_RESULT_KEY_PERMISSION_VALUE, result);

            UnityPlayer.UnitySendMessage(
                    SEND_MESSAGE_GAME_OBJECT_NAME,
                    SEND_MESSAGE_METHOD_NAME_ON_PERMISSION_RESULT, jObject.toString());

        } catch (JSONException | AndroidNativeManagerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the file rather than copying it, keeping its name, then broadcasts a media scan so the
     * gallery picks it up. renameTo returns false when the move fails, for example across file
     * systems, and that is turned into an exception before any broadcast.
     */
    public void addImageToSystemGallery(String imagePath) throws AndroidNativeManagerException {
        File imageFile = new File(imagePath);

        if(!imageFile.exists())
            throw new AndroidNativeManagerException("File not exists: " + imageFile.getAbsolutePath());

        File galleryPath = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), imageFile.getName());

        if(!(imageFile.renameTo(galleryPath))){
            throw new AndroidNativeManagerException("Error in moving file from " + imageFile.getAbsolutePath() + " to " + galleryPath.getAbsolutePath());
        }

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(galleryPath);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Joins the size and density labels, for example "normal_xhdpi"; either part can throw for
     * values it does not recognise.
     */
    public String getScreenName() throws AndroidNativeManagerException {
        return  getScreenSize() + SCREEN_SIZE_AND_DPI_SEPARATOR + getScreenDensity();
    }

    public String getManufacturer(){
        return Build.MANUFACTURER;
    }

    /**
     * An unrecognised name throws instead of returning false.
     */
    public boolean isPermissionGranted(String permission) throws AndroidNativeManagerException {
        int permissionRequestResult = PackageManager.PERMISSION_DENIED;

        switch (permission)
        {
            case PERMISSION_NAME_GALLERY:
                permissionRequestResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case PERMISSION_NAME_CAMERA:
                permissionRequestResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                break;
            default:
                throw new AndroidNativeManagerException("Not known permission: " + permission);
        }

        return permissionRequestResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns at once; the outcome arrives later in onRequestPermissionsResult under the matching
     * request code.
     */
    public void grantPermission(String permission) throws AndroidNativeManagerException {
        switch (permission)
        {
            case PERMISSION_NAME_GALLERY:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE );
                break;
            case PERMISSION_NAME_CAMERA:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA );
                break;
            default:
                throw new AndroidNativeManagerException("Not known permission: " + permission);
        }
    }

    public String getSystemVersion(){
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Logs the parameters with the token masked, stores a non-empty token for later request
     * headers, and then registers with the analytics manager. jwtToken must be non-null. An empty
     * string leaves any earlier stored token in place, so it is still sent.
     */
    public void registerAnalytics(
            String applicationID,
            String applicationVersion,
            String applicationLanguage,
            String deviceID,
            String jwtToken,
            String serverURL
    ) throws IOException, AndroidNativeManagerException, LanrenixAnalyticsException, JSONException {

        LogsManager
                .getInstance(this.getApplicationContext())
                .logMessage(
                        "applicationID: " + applicationID + "\n" +
                        "applicationVersion: " + applicationVersion + "\n" +
                        "applicationLanguage: " + applicationLanguage + "\n" +
                        "deviceID: " + deviceID + "\n" +
                        "jwtToken: " + (jwtToken != null && !jwtToken.isEmpty() ? "***" : "") + "\n" +
                        "serverURL: " + serverURL
                );

        if(!jwtToken.isEmpty())
            SharedPreferencesManager
                    .getInstance(this.getApplicationContext())
                    .setString(SharedPreferencesManager.KEY_JWT_TOKEN, jwtToken);

        // A malformed serverURL throws MalformedURLException, an IOException, before the manager
        // is created.
        final URL url = new URL(serverURL);

        mAnalyticsManager = AnalyticsManager.getAnalyticsManager(this.getApplication(), AnalyticsManager.Mode.RELEASE);
        mAnalyticsManager.setListener(new AnalyticsManager.AnalyticsManagerListener() {
            // The boolean results come from the posts; if sending throws, false is returned after
            // the stack trace is printed, so the rows are kept for the next pass.
            @Override
            public boolean onRegisterRequestReady(AnalyticsRegisterRequest analyticsRegisterRequest) {
                try {
                    LogsManager
                            .getInstance(UnityActivity.this.getApplicationContext())
                            .logMessage("Analytics register: " + analyticsRegisterRequest.toString());

                    URL finalURL = new URL(url, "/api/analytics/register_data/");
                    return sendAnalyticsDataAndGetResult(finalURL, deviceID, analyticsRegisterRequest);
                } catch (AndroidNativeManagerException | IOException | JSONException e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            public boolean onScreensRequestReady(AnalyticsScreensRequest analyticsScreensRequest) {
                // Returns true without posting anything, so screen data is never sent to the
                // server.
                return true;
            }

            @Override
            public boolean onEventsRequestReady(AnalyticsEventsRequest analyticsEventsRequest) {
                try {
                    LogsManager
                            .getInstance(UnityActivity.this.getApplicationContext())
                            .logMessage("Analytics events: " + analyticsEventsRequest.toString());

                    URL finalURL = new URL(url, "/api/analytics/event/");
                    return sendAnalyticsDataAndGetResult(finalURL, deviceID, analyticsEventsRequest);
                } catch (AndroidNativeManagerException | IOException | JSONException e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            public void onSessionRequestReady(AnalyticsSessionRequest analyticsSessionRequest) {
                try {
                    LogsManager
                            .getInstance(UnityActivity.this.getApplicationContext())
                            .logMessage("Analytics session: " + analyticsSessionRequest.toString());

                    URL finalURL = new URL(url, "/api/analytics/session/");
                    // The post result is ignored here, since this callback returns nothing.
                    sendAnalyticsDataAndGetResult(finalURL, deviceID, analyticsSessionRequest);
                } catch (AndroidNativeManagerException | IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mAnalyticsManager.register(applicationID, applicationVersion, applicationLanguage);
    }

    public void logEvent(String category, String action, String label, String args) throws IOException, AndroidNativeManagerException, JSONException, LanrenixAnalyticsException {
        LogsManager
                .getInstance(this.getApplicationContext())
                .logMessage(
                        "category: " + category + "\n" +
                        "action: " + action + "\n" +
                        "label: " + label + "\n" +
                        "arguments: " + args
                );

        // args must be JSON object text; an empty or invalid string throws JSONException, so the
        // event is not passed to the manager.
        JSONObject jArguments = new JSONObject(args);
        mAnalyticsManager.logEvent(category, action, label, jArguments);
    }

    public void requestFocus()
    {
        // Starts an intent for this activity's own class to bring it to the front.
        Intent intent = new Intent(this, getClass());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before the deep link is sent, so code reached from it can already use
        // getCreatedUnityActivity.
        sUnityActivity = this;
        sendDeepLink(getIntent());

        cameraWrapper = new FotoapparatCameraWrapper(this, null);

        SensorManager manager = (SensorManager)getApplicationContext().getSystemService(SENSOR_SERVICE);
        // Readings arrive at game rate through onSensorChanged until onDestroy unregisters the
        // listener.
        manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
    }

    private ICameraWrapper cameraWrapper = null;

    public void startRunningPhoto(){
        cameraWrapper.initialize();
    }

    public void stopRunningPhoto(){
        cameraWrapper.deinitialize();
    }

    public void captureImage(IPhotoCaptured ipc){
        // The file name is fixed, so each capture overwrites the previous one in the app's
        // external files directory.
        final String imagePath = getApplicationContext().getExternalFilesDir(null) + "/" + "TEST" + ".jpg";
        cameraWrapper.capture(imagePath, ipc);
    }

    /**
     * Returns the live array, which each later sensor event overwrites in place, in the order
     * pitch, azimuth, negated roll, in degrees.
     */
    public float[] getGyroRotation(){
        return gyroEulerRotation;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Releases the rotation sensor that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        ((SensorManager)getApplicationContext().getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        // The listener is removed before super.onDestroy, so no sensor event reaches an activity
        // that is being torn down.
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers deep links that arrive while the activity already exists, which onCreate alone
        // would miss.
        sendDeepLink(intent);
    }

    /**
     * Sends the device ID as "uuid" first, then every key/value pair of the request's data, as
     * POST parameters. Success means the response is online and its code is not 500, so a 404
     * still returns true, while a 503 or being offline returns false.
     */
    private boolean sendAnalyticsDataAndGetResult(URL url, String deviceID, AnalyticsRequest analyticsRequest) throws JSONException, IOException, AndroidNativeManagerException {
        ArrayList<HTTPHeader> httpHeaders = createHTTPHeaders();
        ArrayList<HTTPParameter> httpParameters = new ArrayList<>();
        httpParameters.add(new HTTPParameter("uuid", deviceID));

        Map<String, String> analyticsRequestData = analyticsRequest.getData();

        for ( Map.Entry<String, String> entry : analyticsRequestData.entrySet())
            httpParameters.add(new HTTPParameter(entry.getKey(), entry.getValue()));

        HTTPResponse httpResponse = HTTPManager.getInstance(this.getApplicationContext()).postSynchronized(url, httpHeaders, httpParameters);
        return httpResponse.isOnline() && httpResponse.getHTTPCode() != 500;
    }

    /**
     * Adds "Authorization: JWT <token>" only when a token was stored by registerAnalytics;
     * otherwise the list is empty.
     */
    private ArrayList<HTTPHeader> createHTTPHeaders() throws AndroidNativeManagerException {
        ArrayList<HTTPHeader> httpHeaders = new ArrayList<>();

        if(SharedPreferencesManager.getInstance(this.getApplicationContext()).hasKey(SharedPreferencesManager.KEY_JWT_TOKEN)){
            String keyJwtToken = SharedPreferencesManager
                    .getInstance(this.getApplicationContext())
                    .getStringValue(SharedPreferencesManager.KEY_JWT_TOKEN);
            httpHeaders.add(new HTTPHeader("Authorization", String.format("JWT %s", keyJwtToken)));
        }

        return httpHeaders;
    }

    private void sendDeepLink(Intent intent)
    {
        Uri data = intent.getData();
        // A plain launch intent has no data URI, so nothing is sent.
        if (data == null) return;

        UnityPlayer.UnitySendMessage(
                SEND_MESSAGE_GAME_OBJECT_NAME,
                SEND_MESSAGE_METHOD_NAME_ON_DEEP_LINK, data.toString());
    }

    private String getScreenSize() throws AndroidNativeManagerException {
        String result = SCREEN_SIZE_UNDEFINED;
        int screenLayout = getResources().getConfiguration().screenLayout;

        // The mask keeps only the size bits of screenLayout; any size value not listed here
        // throws.
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK){
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                result = SCREEN_SIZE_SMALL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                result = SCREEN_SIZE_NORMAL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                result = SCREEN_SIZE_LARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                result = SCREEN_SIZE_XLARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                result = SCREEN_SIZE_UNDEFINED;
                break;
            default:
                throw new AndroidNativeManagerException("Not known size: " + (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
        }

        return result;
    }

    private boolean isPermissionGranted(String permissions[], int[] grantResults) {
        // An empty permissions array, as when a request is interrupted, gives false; only the
        // first grant result is read, since each request here asks for one permission.
        return permissions.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The initial "undefined" is never returned, because every branch below either sets a label or
     * throws.
     */
    private String getScreenDensity() throws AndroidNativeManagerException {
        String result = SCREEN_SIZE_UNDEFINED;

        // Density
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float density  = metrics.densityDpi;

        // Each bucket takes everything up to its upper bound; for example, 420 dpi is above 320
        // and at most 480, so it gives xxhdpi, and anything above 640 throws.
        if (density <= 120) {
            result = SCREEN_DPI_LOW;
        } else if (density <= 160) {
            result = SCREEN_DPI_MEDIUM;
        } else if (density <= 240) {
            result = SCREEN_DPI_HIGH;
        } else if (density <= 320) {
            result = SCREEN_DPI_XHIGH;
        } else if (density <= 480) {
            result = SCREEN_DPI_XXHIGH;
        } else if (density <= 640) {
            result = SCREEN_DPI_XXXHIGH;
        } else {
            throw new AndroidNativeManagerException("Not known density: " + density);
        }

        return result;
    }

    /**
     * Holds the filter state; it is null until the first rotation event, which seeds it.
     */
    private float[] smoothedRotationSensor;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {

            // With alpha 0.2 each event moves the state a fifth of the way toward the reading; for
            // example, a state of 0.0 and a steady reading of 1.0 give 0.2 and then 0.36.
            smoothedRotationSensor = applyLowPassFilter(event.values, smoothedRotationSensor, 0.2f);
            // A 16-element array receives the rotation in 4x4 matrix form.
            SensorManager.getRotationMatrixFromVector(gyroRotationMatrix , smoothedRotationSensor);

            WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
            int screenRotation = windowManager.getDefaultDisplay().getRotation();

            // Remap coordinate system
            if (screenRotation == Surface.ROTATION_0)
            {
                // The remap depends on the display rotation, so the angles follow the screen
                // rather than the device's natural orientation.
                SensorManager.remapCoordinateSystem(gyroRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, gyroRotationMatrix);
            }
            else if (screenRotation == Surface.ROTATION_90)
            {
                SensorManager.remapCoordinateSystem(gyroRotationMatrix, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, gyroRotationMatrix);
            }
            else if (screenRotation == Surface.ROTATION_180)
            {
                SensorManager.remapCoordinateSystem(gyroRotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, gyroRotationMatrix);
            }
            else if (screenRotation == Surface.ROTATION_270)
            {
                SensorManager.remapCoordinateSystem(gyroRotationMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, gyroRotationMatrix);
            }

            // getOrientation fills azimuth, pitch and roll in radians, which the next lines
            // reorder and convert.
            SensorManager.getOrientation(gyroRotationMatrix, gyroEulerRotation);

            // Swap azimuth and pitch, negate roll, convert all to degrees
            float tmp = gyroEulerRotation[0];
            // For example, a pitch of π/2 radians becomes 90 in slot 0.
            gyroEulerRotation[0] = (float)Math.toDegrees(gyroEulerRotation[1]);
            gyroEulerRotation[1] = (float)Math.toDegrees(tmp);
            gyroEulerRotation[2] = (float)Math.toDegrees(-gyroEulerRotation[2]);
        }
    }

    /**
     * Both arrays are reused on every event instead of being reallocated.
     */
    private float[] gyroRotationMatrix = new float[16];
    private float[] gyroEulerRotation = new float[3];

    /**
     * The first call returns a copy of the input as the state, since the framework reuses the
     * event's array; later calls blend input into output in place and return it.
     */
    private float[] applyLowPassFilter(float[] input, float[] output, float alpha) {
        if (output == null) {
            return input.clone();
        } else {
            for(int i = 0; i < input.length; ++i){
                // Each element moves a fraction alpha of its gap toward the new input; for
                // example, output 2.0, input 4.0 and alpha 0.2 give 2.4.
                output[i] += (input[i] - output[i]) * alpha;
            }

            return output;
        }
    }

    /**
     * Accuracy changes are not used; the method exists only to satisfy SensorEventListener.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
