package com.ixnotia.admediation.type;

/**
 * First: request the platforms one after another in priority order. All: request every accepted
 * platform at once.
 */
public enum DGAdCacheRule {
    First,
    All
}
