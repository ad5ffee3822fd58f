package android.media;

/**
 * Stand-in that declares the Moverio BT-200's AudioManager.setDimensionMode, which stock Android
 * lacks, so that DisplayControl compiles. Only the headset switches 2D/3D; at run time Android's
 * own AudioManager is loaded in place of this class, and it has no such method.
 */
public class AudioManager {
    public void setDimensionMode(int mode, int clearness) {
    }
}
