package com.bystysz.androidfilesmanager;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Stand-in for the files library that no registry here serves: only the file copy that the
 * analytics library's DEBUG database dump calls, done byte for byte.
 */
public class AndroidFilesManager {
    private static AndroidFilesManager sAndroidFilesManager;

    public static synchronized AndroidFilesManager getAndroidFilesManager(Context context) {
        if (sAndroidFilesManager == null) {
            sAndroidFilesManager = new AndroidFilesManager();
        }

        return sAndroidFilesManager;
    }

    /**
     * Copies the source file over the destination file; a failed read or write throws
     * UncheckedIOException.
     */
    public void copy(String sourcePath, String destinationPath) {
        try (InputStream input = new FileInputStream(sourcePath);
             OutputStream output = new FileOutputStream(destinationPath)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
