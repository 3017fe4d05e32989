package com.pelrotia.vantop.common.internal;

/**
 * One voice clip: its length in seconds and where its file is.
 */
public class Recorder {
    private final float time;
    private final String filePathString;

    public Recorder(float time, String filePathString) {
        this.time = time;
        this.filePathString = filePathString;
    }

    public float getTime() {
        return time;
    }

    public String getFilePathString() {
        return filePathString;
    }

    /**
     * True for a clip in a file on this device (recorded here), false for one the server holds.
     */
    public boolean isLocal() {
        return !filePathString.startsWith("http");
    }
}
