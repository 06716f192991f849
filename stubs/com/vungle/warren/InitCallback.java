/*
 * A plain stand-in for the Vungle 5.x SDK's init callback (no registry serves that SDK).
 */
package com.vungle.warren;

public interface InitCallback {
    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
