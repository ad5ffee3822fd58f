/*
 * Adapts the Fotoapparat library to ICameraWrapper. The constructor builds one camera bound to the
 * given view, initialize starts it and deinitialize stops it. capture saves a picture to the given
 * file path and, once the save result is available, reports that same path back through
 * IPhotoCaptured.
 */
package com.lanrenix.androidnativemanager;

import android.content.Context;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.view.CameraView;

import java.io.File;

/**
 * ICameraWrapper over Fotoapparat; the preview view may be null where Unity draws the screen.
 */
public class FotoapparatCameraWrapper implements ICameraWrapper {
    private Fotoapparat mFotoapparat;

    public FotoapparatCameraWrapper(Context context, CameraView cameraView) {
        mFotoapparat = Fotoapparat.with(context).into(cameraView).build();
    }

    @Override
    public void initialize() {
        mFotoapparat.start();
    }

    @Override
    public void deinitialize() {
        mFotoapparat.stop();
    }

    @Override
    public void capture(final String imagePath, final IPhotoCaptured photoCaptured) {
        mFotoapparat.takePicture()
                .saveToFile(new File(imagePath))
                .whenAvailable(new PendingResult.Callback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        photoCaptured.onPhotoCaptured(imagePath);
                    }
                });
    }
}
