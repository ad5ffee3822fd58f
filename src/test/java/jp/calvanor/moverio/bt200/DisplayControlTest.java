/*
 * Checks DisplayControl, run under Robolectric, against the system screen_brightness setting it
 * writes. Each test builds a fresh DisplayControl and compares its return codes (0 accepted, -1
 * refused) with the raw value stored.
 */
package jp.calvanor.moverio.bt200;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayControlTest {
    private Context mContext;
    private DisplayControl mDisplayControl;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDisplayControl = new DisplayControl(mContext);
    }

    /**
     * Reads the stored setting directly, bypassing getBacklight, so tests see what was actually
     * written.
     */
    private int rawBrightness() throws Settings.SettingNotFoundException {
        return Settings.System.getInt(mContext.getContentResolver(), "screen_brightness");
    }

    @Test
    public void theBacklightLevelIsSetAndReadBack() throws Exception {
        assertEquals(0, mDisplayControl.setBacklight(8));
        // Level 8 is stored as the raw value 120.
        assertEquals(120, rawBrightness());
        assertEquals(8, mDisplayControl.getBacklight());

        // A level that the scale does not divide evenly reads back as itself too.
        assertEquals(0, mDisplayControl.setBacklight(21));
        assertEquals(266, rawBrightness());
        assertEquals(21, mDisplayControl.getBacklight());
    }

    @Test
    public void aLevelOutOfRangeChangesNothing() throws Exception {
        mDisplayControl.setBacklight(8);

        assertEquals(-1, mDisplayControl.setBacklight(-1));
        assertEquals(-1, mDisplayControl.setBacklight(22));
        // Still the 120 written by setBacklight(8) above, so the refused levels wrote nothing.
        assertEquals(120, rawBrightness());
    }

    @Test
    public void muteDimsAndUnmutePutsTheBrightnessBack() throws Exception {
        // Unmuting when nothing was muted is refused.
        assertEquals(-1, mDisplayControl.setMute(false));
        mDisplayControl.setBacklight(12);

        assertEquals(0, mDisplayControl.setMute(true));
        assertEquals(0, mDisplayControl.getBacklight());
        assertEquals(0, mDisplayControl.setMute(false));
        assertEquals(12, mDisplayControl.getBacklight());

        mDisplayControl.setBacklight(21);
        mDisplayControl.setMute(true);
        assertEquals(0, mDisplayControl.setMute(false));
        // After mute and unmute, level 21 is back to the same raw 266 that setting it directly
        // stored.
        assertEquals(266, rawBrightness());
    }

    @Test
    public void anUnknownModeIsRefused() {
        // Mode 2 is refused with -1.
        assertEquals(-1, mDisplayControl.setMode(2, true));
    }
}
