package io.fotoapparat;

import io.fotoapparat.view.CameraView;

/**
 * Stand-in for Fotoapparat's builder (see Fotoapparat): the preview view may be null, since the
 * stand-in camera draws no preview.
 */
public class FotoapparatBuilder {
    public FotoapparatBuilder into(CameraView cameraView) {
        return this;
    }

    public Fotoapparat build() {
        return new Fotoapparat();
    }
}
