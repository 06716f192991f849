/*
 * A plain stand-in for the Vungle 5.x SDK's play callback (no registry serves that SDK).
 */
package com.vungle.warren;

public interface PlayAdCallback {
    void onAdStart(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onError(String placementId, Throwable throwable);
}
