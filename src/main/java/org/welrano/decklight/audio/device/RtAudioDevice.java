/*
 * Wraps the native RtAudio calls as an AudioDevice and turns their integer results into
 * AudioException: RES_BADARG and RES_IOERROR throw, and any other value counts as success. Setup,
 * play and record are synchronized on this instance, and so is the shutdown hook, which terminates
 * the native device once and clears the field. After that, play and record throw "Device closed".
 * The preference methods report real-time use, 1024 frames and 3 buffers.
 */
package org.welrano.decklight.audio.device;

public class RtAudioDevice implements AudioDevice {

    private RtAudio device = new RtAudio();

    public RtAudioDevice() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // Uses the same monitor as the synchronized methods, so terminate waits for a play
                // or record call in progress, and no call starts on a terminated device.
                synchronized (RtAudioDevice.this) {
                    if (device != null) {
                        device.terminate();
                        device = null;
                    }
                }
            }
        });
    }

    @Override
    public synchronized void setup(int recordDeviceNum, int nbRecordChans, int playDeviceNum, int nbPlayChans, int rate, int nbFrames, int nbBuffers) throws AudioException {
        int result = device.setup(recordDeviceNum, nbRecordChans, playDeviceNum, nbPlayChans, rate, nbFrames, nbBuffers);
        if (result == RtAudio.RES_BADARG) {
            throw new AudioException("Audio parameters are not supported or are different between capture and playback");
        } else if (result == RtAudio.RES_IOERROR) {
            throw new AudioException("I/O Error");
        }
    }

    @Override
    public synchronized void playBuffer(float[] samples, int offset, int count) throws AudioException {
        if (device == null) {
            throw new AudioException("Device closed");
        }
        // Any positive result is discarded here; only the two error codes change the outcome.
        int result = device.playBuffer(samples, offset, count);
        if (result == RtAudio.RES_BADARG) {
            throw new AudioException("Invalid arguments");
        } else if (result == RtAudio.RES_IOERROR) {
            throw new AudioException("I/O Error");
        }
    }

    @Override
    public synchronized void recordBuffer(float[] samples, int offset, int count) throws AudioException {
        if (device == null) {
            throw new AudioException("Device closed");
        }
        int result = device.recordBuffer(samples, offset, count);
        if (result == RtAudio.RES_BADARG) {
            throw new AudioException("Invalid arguments");
        } else if (result == RtAudio.RES_IOERROR) {
            throw new AudioException("I/O Error");
        }
    }

    @Override
    public boolean prefersRealTime() {
        return true;
    }

    @Override
    public int preferredFrameSize() {
        return 1024;
    }

    @Override
    public int preferredNumberOfBuffers() {
        return 3;
    }
}
