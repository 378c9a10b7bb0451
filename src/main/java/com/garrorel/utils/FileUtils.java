/*
 * Helpers that move whole files in and out of memory. Asset reads and path reads both go through
 * one buffered loop that collects a stream into a byte array. Text reads and writes are fixed to
 * UTF-8. Existence checks and deletes answer with a boolean instead of throwing.
 */
package com.garrorel.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes whole files: the app's assets and files given by path.
 */
public class FileUtils {

    public static byte[] readAssetFile(Context context, String name) throws IOException {
        // Try-with-resources closes the asset stream even when the read throws; the IOException
        // from open or read reaches the caller.
        try (InputStream in = context.getAssets().open(name)) {
            return readStream(in);
        }
    }

    public static boolean checkFile(String path) {
        return new File(path).exists();
    }

    /**
     * The whole file as UTF-8 text.
     */
    public static String readFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return new String(readStream(in), StandardCharsets.UTF_8);
        }
    }

    /**
     * Replaces the file's content with data, as UTF-8.
     */
    public static void writeFile(String data, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            // The data is encoded as UTF-8 whatever the platform default is, so readFile gives the
            // same string back.
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static boolean deleteFile(String path) {
        // Returns false instead of throwing when nothing was deleted, which includes a path that
        // does not exist.
        return new File(path).delete();
    }

    private static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each pass copies only the n bytes that were read. For an 8292-byte file, the first read
        // adds 8192 bytes and the second adds just 100, and then read returns -1.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
