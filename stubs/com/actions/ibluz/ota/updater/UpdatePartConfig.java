package com.actions.ibluz.ota.updater;

import java.util.Map;

/**
 * Stand-in for the board vendor's OTA part settings, which no registry serves. Whoever creates it
 * gives it each part's maximum size; only the member that this library calls.
 */
public class UpdatePartConfig {
    private final Map<Integer, Integer> partMaxSizes;

    public UpdatePartConfig(Map<Integer, Integer> partMaxSizes) {
        this.partMaxSizes = partMaxSizes;
    }

    public int getPartMaxSize(int partId) {
        return partMaxSizes.get(partId);
    }
}
