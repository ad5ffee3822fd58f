package io.fotoapparat.result;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for Fotoapparat's photo result (see io.fotoapparat.Fotoapparat): there is no camera
 * image, so a small plain grey placeholder is saved as a JPEG.
 */
public class PhotoResult {
    private static final int PLACEHOLDER_WIDTH = 64;
    private static final int PLACEHOLDER_HEIGHT = 48;

    public PendingResult<Void> saveToFile(File file) {
        Bitmap bitmap = Bitmap.createBitmap(PLACEHOLDER_WIDTH, PLACEHOLDER_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return new PendingResult<>(null);
    }
}
