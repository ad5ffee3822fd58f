package io.fotoapparat.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for Fotoapparat's preview view (see io.fotoapparat.Fotoapparat).
 */
public class CameraView extends FrameLayout {
    public CameraView(Context context) {
        super(context);
    }
}
