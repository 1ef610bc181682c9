package com.ralvalor.appserver.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream reading helpers.
 */
public class StreamHelper {

    /**
     * Reads the stream to its end. The stream is left open.
     */
    public static byte[] readAll(InputStream input) throws IOException {
        // The whole stream is held in memory at once.
        return input.readAllBytes();
    }
}
