/*
 * A plain stand-in for the Vungle 5.x SDK's load callback (no registry serves that SDK).
 */
package com.vungle.warren;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, Throwable throwable);
}
