package com.valdelix.baselibrary.preview;

/**
 * The live preview's modes: normal or VR for the SDK views, and the flat screen layout.
 */
public class PreviewController {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_VR = 1;
    public static final int FULL_SCREEN = 0;
    /** The flat picture twice, left and right halves. */
    public static final int SPLIT_SCREEN = 1;

    private static PreviewController instance;
    private int mode = MODE_NORMAL;
    private final int screenMode = FULL_SCREEN;

    public static synchronized PreviewController getInstance() {
        if (instance == null) {
            instance = new PreviewController();
        }
        return instance;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getScreenMode() {
        return screenMode;
    }
}
