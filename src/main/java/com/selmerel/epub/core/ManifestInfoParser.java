package com.selmerel.epub.core;

import java.util.Map;

/**
 * Manifest info epub extractor. Interface that is required when custom
 * implementation of manifest information has to be provided in order to
 * extract entries for search indexes.
 * 
 */
public interface ManifestInfoParser {
    /**
     * Turns manifest text into an info set. EpubManager holds null unless given a parser.
     */
    Map<String, Object> parse(String manifest);
}
