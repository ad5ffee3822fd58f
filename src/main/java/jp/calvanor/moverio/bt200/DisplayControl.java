/*
 * Sets the display backlight, the 2D/3D dimension mode and a dim-to-mute toggle through a system
 * permission-setting service, the AudioManager and Settings.System.SCREEN_BRIGHTNESS. Levels 0..21
 * map to raw brightness 30..266 when written and are rounded back to levels when read.
 * setMute(true) must come before setMute(false), since unmute restores the raw value that mute
 * stored in mBrightness. The setters return 0 on success and -1 otherwise.
 */
package jp.calvanor.moverio.bt200;

import android.content.Context;
import android.media.AudioManager;
import android.os.IPermissionSettingService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;

public class DisplayControl {

    public static final int DISPLAY_MODE_2D = 0;
    public static final int DISPLAY_MODE_3D = 1;

    private String TAG = getClass().getName();
    private Context mContext = null;
    private AudioManager mAudioManager = null;
    /**
     * Raw brightness saved by the last mute; -1 means nothing is saved, and the unmute range check
     * rejects it.
     */
    private int mBrightness = -1;

    public DisplayControl(Context aContext) {
        mContext      = aContext;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public int setBacklight(int aLevel) {
        int ret            = -1;
        int backlight      = 0;
        int brightness     = 0;

        // Only levels 0 through 21 are accepted; anything else is logged and returns -1 without
        // touching the display.
        if(aLevel < 0 || 21 < aLevel) {
            Log.e(TAG, "argument error.");
            return ret;
        }

        // Scale the level (0..21) to a raw brightness value offset by 30
        backlight = (aLevel * 45) / 4;
        // Integer division truncates, so level 10 gives 450 / 4 = 112 and raw 142, while level 21
        // gives the maximum raw value of 266.
        brightness = backlight + 30;

        try {
            // The service is looked up on every call; if it is absent, or the call throws
            // RemoteException, ret stays -1.
            IPermissionSettingService service = IPermissionSettingService.Stub.asInterface(ServiceManager.getService("permission.seting"));
            if(service != null) {
                service.setBacklightBrightness(brightness);
                ret = 0;
            }
        } catch (RemoteException e) { }

        return ret;
    }

    public int getBacklight() {
        int backlight = -1;

        try {
            // Rounds to the nearest level, so every raw value that setBacklight writes reads back
            // as its level: raw 266 gives (944 + 22) / 45 = 21. It returns -1 when the setting is
            // missing.
            backlight = ((Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) - 30) * 4 + 22) / 45;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return backlight;
    }

    public int setMode(int aMode, boolean aIsClearness) {
        int ret = 0;

        // For both modes the second argument is 3 when aIsClearness is true and 2 otherwise; any
        // other mode returns -1.
        if(aMode == DISPLAY_MODE_2D) {
            if(aIsClearness == true) {
                mAudioManager.setDimensionMode(DISPLAY_MODE_2D, 3);
            } else {
                mAudioManager.setDimensionMode(DISPLAY_MODE_2D, 2);
            }
        }else if(aMode == DISPLAY_MODE_3D) {
            if(aIsClearness == true) {
                mAudioManager.setDimensionMode(DISPLAY_MODE_3D, 3);
            } else {
                mAudioManager.setDimensionMode(DISPLAY_MODE_3D, 2);
            }
        }else{
            Log.e(TAG, "argument error.");
            ret = -1;
        }

        return ret;
    }

    /**
     * Mute saves the raw brightness, then dims to level 0. Unmute restores the saved value only if
     * it is in 0..266 (setBacklight writes at most 266), so unmuting before any mute returns -1.
     */
    public int setMute(boolean aIsMute) {
        int ret = -1;

        if(aIsMute == true) { 
            try {
                mBrightness = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                ret = 0;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // ret reports only that the brightness was read and saved; the return value of dimming
            // is ignored.
            setBacklight(0);
        }else{
            if(mBrightness >= 0 && mBrightness <= 266) {
                try {
                    IPermissionSettingService service = IPermissionSettingService.Stub.asInterface(ServiceManager.getService("permission.seting"));
                    if(service != null){
                        service.setBacklightBrightness(mBrightness);
                        ret = 0;
                    }
                } catch (RemoteException e) { }
            }
        }

        return ret;
    }
}
