package android.os;

import android.app.ActivityThread;
import android.provider.Settings;

/**
 * Stand-in for the Moverio BT-200's platform service "permission.seting" (a device service, not
 * rebuilt here). Stock Android has neither the service nor this interface. The headset always runs
 * it, so asInterface answers the stand-in whatever binder the platform hands in (none here), and
 * the stand-in writes the brightness to the system screen_brightness setting of the running
 * application, where the headset's own service puts it.
 */
public interface IPermissionSettingService {
    void setBacklightBrightness(int brightness) throws RemoteException;

    abstract class Stub implements IPermissionSettingService {
        /**
         * The binder is ignored here, unlike an AIDL-generated asInterface, which returns null for
         * a null binder.
         */
        public static IPermissionSettingService asInterface(IBinder binder) {
            return new Stub() {
                @Override
                public void setBacklightBrightness(int brightness) {
                    Settings.System.putInt(ActivityThread.currentApplication().getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, brightness);
                }
            };
        }
    }
}
