package com.lanrenix.androidnativemanager;

/**
 * Handed in by Unity with captureImage; told the image's path once the picture is saved.
 */
public interface IPhotoCaptured {
    /**
     * Receives the path that was given to capture, once the file is saved there.
     */
    void onPhotoCaptured(String imagePath);
}
