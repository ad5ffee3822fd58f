package com.lanrenix.agitiveanalytics;

import android.app.Activity;
import android.os.Environment;

import com.lanrenix.CommandFile;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsEventsRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsRegisterRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsScreensRequest;
import com.lanrenix.agitiveanalytics.objects.requests.AnalyticsSessionRequest;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A short example of the analytics library: one plain Activity in the foreground, the manager in
 * the mode given by -Dmode=RELEASE|DEBUG (RELEASE when absent), and a listener that prints each
 * request handed to it and answers as the command file says. It runs the command file named by
 * -Dcommands=<path>, one call a line: register <applicationID> <version> <language>,
 * logEvent <category> <action> <label> <JSON arguments>, logScreen <name>; or a host line: pause,
 * resume, sleep <ms>, accept, refuse (the listener's answer from then on), unmount (external
 * storage is no longer mounted). Lines starting with # are skipped. In DEBUG it prints each new
 * database dump after each line.
 * Run it with: mvn -q test -Dtest=AnalyticsExample -Dcommands=<path> [-Dmode=DEBUG]
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {
    private AnalyticsManager mAnalyticsManager;
    private ActivityController<Activity> mController;
    /**
     * volatile, because the listener can be called on the manager's send thread while the command
     * loop changes the answer.
     */
    private volatile boolean mAnswer = true;
    /**
     * Names of dumps already printed, so each dump is shown only once.
     */
    private final Set<String> mDumpsShown = new HashSet<>();

    @Test
    public void run() throws Exception {
        // Storage starts mounted so that DEBUG mode can write its dumps. The unmount line changes
        // this later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mAnalyticsManager = AnalyticsManager.getAnalyticsManager(RuntimeEnvironment.getApplication(),
                AnalyticsManager.Mode.valueOf(System.getProperty("mode", "RELEASE")));
        mAnalyticsManager.setListener(new AnalyticsManager.AnalyticsManagerListener() {
            @Override
            public boolean onRegisterRequestReady(AnalyticsRegisterRequest analyticsRegisterRequest) {
                return answer(analyticsRegisterRequest);
            }

            @Override
            public boolean onEventsRequestReady(AnalyticsEventsRequest analyticsEventsRequest) {
                return answer(analyticsEventsRequest);
            }

            @Override
            public boolean onScreensRequestReady(AnalyticsScreensRequest analyticsScreensRequest) {
                return answer(analyticsScreensRequest);
            }

            @Override
            public void onSessionRequestReady(AnalyticsSessionRequest analyticsSessionRequest) {
                System.out.println("  listener " + analyticsSessionRequest);
            }
        });
        // setup takes the Activity to resumed, so the pause and resume lines act on an Activity
        // already in the foreground.
        mController = Robolectric.buildActivity(Activity.class).setup();

        CommandFile.run((name, rest) -> {
            try {
                runLine(name, rest);
            } catch (Exception e) {
                System.out.println("< throws " + e);
            }
            showNewDumps();
        });
    }

    private void runLine(String name, String rest) throws Exception {
        switch (name) {
            case "register":
                // With limit 3, any further spaces stay in the language. Fewer than three words
                // throws, and that is printed as a failed line.
                String[] register = rest.split("\\s+", 3);
                mAnalyticsManager.register(register[0], register[1], register[2]);
                break;
            case "logEvent":
                // With limit 4, the JSON keeps its spaces as the last part: "ui tap ok {"x": 1}"
                // gives the arguments {"x": 1}.
                String[] event = rest.split("\\s+", 4);
                mAnalyticsManager.logEvent(event[0], event[1], event[2], new JSONObject(event[3]));
                break;
            case "logScreen":
                // The whole rest is the name, so a screen name may contain spaces.
                mAnalyticsManager.logScreen(rest);
                break;
            case "pause":
                mController.pause();
                break;
            case "resume":
                mController.resume();
                break;
            case "sleep":
                Thread.sleep(Long.parseLong(rest));
                break;
            case "accept":
            case "refuse":
                // Only later listener calls see the new answer. Session requests return nothing,
                // so it does not affect them.
                mAnswer = name.equals("accept");
                break;
            case "unmount":
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
                break;
            default:
                System.out.println("< not known: " + name);
        }
    }

    private boolean answer(AnalyticsRequest analyticsRequest) {
        System.out.println("  listener " + analyticsRequest + (mAnswer ? "" : ": refused"));
        return mAnswer;
    }

    /** Prints each database dump that appeared in LanrenixAnalytics/ since the last line. */
    private void showNewDumps() {
        // listFiles gives null while the folder does not exist, as in RELEASE mode or before the
        // first dump.
        File[] dumps = new File(Environment.getExternalStorageDirectory(), "LanrenixAnalytics").listFiles();
        if (dumps == null) {
            return;
        }
        // Sorted so that new dumps print in name order.
        Arrays.sort(dumps);
        for (File dump : dumps) {
            if (mDumpsShown.add(dump.getName())) {
                System.out.println("  dump LanrenixAnalytics/" + dump.getName() + ", " + dump.length() + " bytes");
            }
        }
    }
}
