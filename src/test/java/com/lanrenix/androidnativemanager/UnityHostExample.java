package com.lanrenix.androidnativemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;

import com.lanrenix.CommandFile;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.calvanor.moverio.bt200.DisplayControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does the Unity host's part, and no more: starts UnityActivity (with -DdeepLink=<uri> as the
 * launch intent's data), then runs the command file named by -Dcommands=<path>, one call a line.
 * A line names a public UnityActivity method and its arguments, the last taking the rest of the
 * line; or it is a host line: pause, resume, newIntent <uri>, permissionAnswer granted|denied,
 * display <DisplayControl method> <arguments>, sensor <x> <y> <z> <w> (a reading of the device's
 * game rotation vector sensor, as a quaternion), sleep <ms>. Lines starting with # are skipped.
 * After each line it prints what reached Unity and each activity start that the app asked for.
 * Run it with: mvn -q test -Dtest=UnityHostExample -Dcommands=<path>
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private ActivityController<UnityActivity> mController;
    private DisplayControl mDisplayControl;
    private SensorManager mSensorManager;
    private Sensor mRotationSensor;
    private Intent mPermissionRequest;
    private int mUnityMessagesShown;

    @Test
    public void run() throws Exception {
        // Without the property the launch intent has no data.
        String deepLink = System.getProperty("deepLink");
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (deepLink != null) {
            launch.setData(Uri.parse(deepLink));
        }
        // The device has the headset's game rotation vector sensor.
        mSensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Added before the activity is built, as in UnityActivityTest, so the sensor is there when
        // the activity starts.
        mRotationSensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(mSensorManager).addSensor(mRotationSensor);
        mController = Robolectric.buildActivity(UnityActivity.class, launch).setup();
        // Shows what the launch sent, such as the deep link.
        showUnityMessagesAndActivityStarts();

        CommandFile.run((name, rest) -> {
            runLine(name, rest);
            // Runs work posted to the main thread before printing what it sent.
            shadowOf(Looper.getMainLooper()).idle();
            showUnityMessagesAndActivityStarts();
        });
    }

    private void runLine(String name, String rest) throws Exception {
        UnityActivity activity = mController.get();
        switch (name) {
            case "pause":
                mController.pause();
                break;
            case "resume":
                mController.resume();
                break;
            case "newIntent":
                mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                break;
            case "permissionAnswer":
                // Anything other than "granted" counts as denied.
                answerPermissionRequest(activity, mPermissionRequest, rest.equals("granted")
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                break;
            case "sensor":
                // One value per word. A quaternion reading takes four: x, y, z, w.
                String[] texts = rest.split("\\s+");
                float[] values = new float[texts.length];
                for (int i = 0; i < texts.length; i++) {
                    values[i] = Float.parseFloat(texts[i]);
                }
                shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(mRotationSensor).setValues(values).build());
                break;
            case "sleep":
                // A real wait, giving work off the main thread time to reach the server.
                Thread.sleep(Long.parseLong(rest));
                break;
            case "display":
                // Made once, on the first display line, then reused.
                if (mDisplayControl == null) {
                    mDisplayControl = new DisplayControl(activity);
                }
                String[] methodAndArguments = rest.split("\\s+", 2);
                // A method name with nothing after it gets "" as its text.
                call(mDisplayControl, methodAndArguments[0], methodAndArguments.length > 1 ? methodAndArguments[1] : "");
                break;
            default:
                call(activity, name, rest);
        }
    }

    /**
     * The user's answer to the permission request that the app started, delivered as the system
     * does it; a granted permission is then held by the app.
     */
    static void answerPermissionRequest(Activity activity, Intent request, int grantResult) {
        ShadowActivity shadowActivity = shadowOf(activity);
        // The names come from the last request made. A single result code goes with them, which
        // fits one permission per request.
        String[] permissions = shadowActivity.getLastRequestedPermission().requestedPermissions;
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            // Granted before the result is delivered, so a check made while handling it already
            // sees the permission.
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        // RESULT_OK carrying the names and results extras, as the system's permission activity
        // answers.
        shadowActivity.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grantResult}));
    }

    /**
     * Calls the public method by name, as Unity's AndroidJavaObject.Call does: the text is split
     * into as many arguments as the method takes, the last taking the rest, and each is converted
     * to its parameter's type. An IPhotoCaptured parameter takes no text: it gets a proxy that
     * prints the callback, as Unity's AndroidJavaProxy would.
     */
    private void call(Object target, String name, String text) {
        // The first public method with that name is called, inherited ones included; overloads are
        // not told apart.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            // IPhotoCaptured parameters take no text, so only the others count towards the split.
            long textCount = Arrays.stream(types).filter(type -> type != IPhotoCaptured.class).count();
            // The limit leaves the rest of the line, spaces and all, in the last argument.
            String[] texts = textCount == 0 ? new String[0] : text.split("\\s+", (int) textCount);
            Object[] arguments = new Object[types.length];
            for (int i = 0, t = 0; i < types.length; i++) {
                arguments[i] = types[i] == IPhotoCaptured.class ? photoCaptured() : convert(texts[t++], types[i]);
            }
            try {
                Object result = method.invoke(target, arguments);
                // A float[] is printed as its values, not as an array reference.
                if (result instanceof float[]) {
                    result = Arrays.toString((float[]) result);
                }
                System.out.println("< " + (method.getReturnType() == void.class ? "done" : result));
            } catch (InvocationTargetException e) {
                // A throwing method is reported and the run goes on with the next line.
                System.out.println("< throws " + e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        System.out.println("< no public method " + name);
    }

    /**
     * Only int and boolean are converted; every other parameter gets the text as it is.
     */
    private static Object convert(String text, Class<?> type) {
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == boolean.class) {
            // Anything but "true", in any case, is false.
            return Boolean.parseBoolean(text);
        }
        return text;
    }

    private static IPhotoCaptured photoCaptured() {
        return (IPhotoCaptured) Proxy.newProxyInstance(IPhotoCaptured.class.getClassLoader(),
                new Class<?>[]{IPhotoCaptured.class}, (proxy, method, arguments) -> {
                    System.out.println("  callback " + method.getName() + " " + Arrays.toString(arguments));
                    return null;
                });
    }

    /**
     * Prints what reached Unity through UnitySendMessage and the activities that the app started
     * since the last call, and keeps the last permission request for permissionAnswer.
     */
    private void showUnityMessagesAndActivityStarts() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // The count carries over between calls, so each message is printed once.
        for (; mUnityMessagesShown < messages.size(); mUnityMessagesShown++) {
            System.out.println("  UnitySendMessage " + messages.get(mUnityMessagesShown).msg);
        }
        // Robolectric hands the started activities back newest first.
        List<Intent> starts = new ArrayList<>();
        // Drains the queue, and inserting at 0 turns newest first into oldest first.
        for (Intent start; (start = shadowOf(mController.get()).getNextStartedActivity()) != null; ) {
            starts.add(0, start);
        }
        for (Intent start : starts) {
            System.out.println("  startActivity " + start);
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(start.getAction())) {
                // The last permission request is kept for the next permissionAnswer line.
                mPermissionRequest = start;
            }
        }
    }
}
