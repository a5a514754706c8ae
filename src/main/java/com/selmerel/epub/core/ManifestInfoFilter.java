package com.selmerel.epub.core;

import java.util.Map;

/**
 * Filter object that is being executed for every info set parsed
 * from the manifest
 * 
 */
public interface ManifestInfoFilter {
    /**
     * Receives one parsed info set per call. EpubManager passes null here by default.
     */
    boolean filter(Map<String, Object> infoSet);
}
