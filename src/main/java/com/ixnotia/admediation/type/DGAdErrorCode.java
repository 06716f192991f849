/*
 * Failure kinds the custom events report on load or playback.
 */
package com.ixnotia.admediation.type;

public enum DGAdErrorCode {
    ADAPTER_CONFIGURATION_ERROR,
    INTERNAL_ERROR,
    NETWORK_NO_FILL,
    VIDEO_NOT_AVAILABLE,
    VIDEO_PLAYBACK_ERROR
}
