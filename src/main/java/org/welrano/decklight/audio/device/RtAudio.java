package org.welrano.decklight.audio.device;

import java.io.IOException;

import org.welrano.utils.LibraryLoader;

/**
 * Native binding to the audio library. setup, playBuffer and recordBuffer return one of the RES_*
 * codes below.
 */
public class RtAudio {

    public static final int RES_OK = 0;
    public static final int RES_IOERROR = -1;
    public static final int RES_BADARG = -2;

    static {
        try {
            // A load failure is only printed, so the class still initialises and the first native
            // call then throws UnsatisfiedLinkError.
            LibraryLoader.loadLibrary(RtAudio.class, "Pyrotechnix");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Setup audio: open streams

    public native int setup(
            int recordDeviceNum,
            int nbRecordChans,
            int playDeviceNum,
            int nbPlayChans,
            int rate,
            int nbFrames,
            int nbBuffers);

    // Terminate audio: close streams

    public native void terminate();

    // Play as many of the given samples as possible

    public native int playBuffer(float[] samples, int offset, int count);
    // Record as many samples as possible

    public native int recordBuffer(float[] samples, int offset, int count);
}
