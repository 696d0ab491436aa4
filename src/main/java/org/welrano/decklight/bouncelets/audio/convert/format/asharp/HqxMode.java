/*
 * Lists the selectable presets, each pairing a display label with a fixed SharpInfo that other
 * stages read through getInfo. toString returns the label, so user-facing lists show it, while
 * name() still returns the constant's identifier, which valueOf expects.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

public enum HqxMode {
    DEGENERATED         ("Degenerated",                  new SharpInfo(4096f,  1, 1f,  4096f, 3f)),
    DOUBLE_LOW          ("Fastest",                      new SharpInfo(4096f,  2, 4f,  2048f, 1.5f)),
    DOUBLE_HIGH         ("High Skew",                    new SharpInfo(8192f,  2, 16f, 1024f, 3f)),
    DOUBLE_SMOOTH       ("Smooth",                       new SharpInfo(16384f, 2, 4f,  2048f, 3f)),
    TRIPLE_LOW          ("Normal",                       new SharpInfo(4096f,  3, 2f,  1024f, 3f)),
    TRIPLE_HIGH         ("High Quality",                 new SharpInfo(8192f,  3, 4f,  1024f, 3f)),
    DOUBLE_LOW_LARGE    ("Low Large",                    new SharpInfo(8192f,  2, 4f,  2048f, 1.5f)),
    TRIPLE_HIGH_LARGE   ("High Large",                   new SharpInfo(16384f, 3, 4f,  2048f, 3f)),
    
    /**
     * The last four presets pass an extra false flag to SharpInfo, which the first eight omit.
     */
    SINGLE_OCTAVE_PS    ("Single Octave, Pitch Shifting",new SharpInfo(3000f,  1, 1f,  256f,  16f, false)),
    SINGLE_OCTAVE_TS    ("Single Octave, Time Stretching",new SharpInfo(5500f,  1, 1f,  512f,  16f, false)),
    DOUBLE_OCTAVE_PS    ("Triple Octave, Pitch Shifting",new SharpInfo(3000f,  2, 4.3f,128f,  8f, false)),
    DOUBLE_OCTAVE_TS    ("Triple Octave, Time Stretching",new SharpInfo(5500f,  2, 5.3f,  256f,  8f, false));
    
    private final String    name;
    private final SharpInfo sharpInfo;

    HqxMode(String name, SharpInfo sharpInfo) {
        this.name      = name;
        this.sharpInfo = sharpInfo;
    }

    public SharpInfo getInfo() {
        return sharpInfo;
    }

    @Override
    public String toString() {
        return name;
    }
}
