package com.garvevo.mobilesdk.view.internal;

/**
 * This class is used to calculate view sizes for custom drawing or view setting
 * related to density of the device.
 * 
 */
public class SizeFormatter {

    private float density;

    public SizeFormatter(float density) {
        this.density = density;
    }

    /**
     * @param size
     * @return the device compliant size.
     */
    public int getDeviceCompliantSize(int size) {
        // Results are truncated. With density 1.5, 25 maps to 37 and getOriginalSize(37) returns
        // 24, so a round trip can lose a pixel.
        return (int) (size * density);
    }

    /**
     * @param size
     * @return the original size.
     */
    public int getOriginalSize(int size) {
        return (int) (size / density);
    }

}
