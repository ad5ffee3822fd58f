package com.lanrenix.androidnativemanager;

/**
 * The camera that UnityActivity drives: opened by initialize, closed by deinitialize, and asked
 * for a picture saved to imagePath in between.
 */
public interface ICameraWrapper {
    void initialize();

    void deinitialize();

    /**
     * Completion is reported through photoCaptured, with the same path.
     */
    void capture(String imagePath, IPhotoCaptured photoCaptured);
}
