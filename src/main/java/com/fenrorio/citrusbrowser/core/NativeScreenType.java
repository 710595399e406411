/*
 * Pop-up sizes, each a divisor of the screen height.
 */
package com.fenrorio.citrusbrowser.core;

/**
 * How much of the screen the pop-up takes: its height is the screen height divided by the factor.
 */
public enum NativeScreenType {
    /**
     * On a screen 1920 px high, HALF gives 960 px and ONE_QUARTER 480 px.
     */
    ONE_QUARTER(4.0f), HALF(2.0f);

    private final float viewHeightFactor;

    NativeScreenType(float viewHeightFactor) {
        this.viewHeightFactor = viewHeightFactor;
    }

    public float getViewHeightFactor() {
        return viewHeightFactor;
    }
}
