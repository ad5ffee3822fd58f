package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.result.PhotoResult;

/**
 * Stand-in for the Fotoapparat camera library, which no registry here serves; the camera itself is
 * a device and is not rebuilt. start opens the stand-in camera and stop closes it; a picture is
 * taken only while it is open.
 */
public class Fotoapparat {
    private boolean mStarted;

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder();
    }

    public void start() {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    public PhotoResult takePicture() {
        if (!mStarted) {
            throw new IllegalStateException("Camera is not started");
        }

        return new PhotoResult();
    }
}
