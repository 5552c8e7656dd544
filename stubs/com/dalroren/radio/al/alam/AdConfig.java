package com.dalroren.radio.al.alam;

/**
 * Stand-in for the ad network's settings: the kinds of ad a screen asks AdManager for.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdType {
        BANNER,
        CONTENT
    }
}
