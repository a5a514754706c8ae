/*
 * Gives each epub source an integer id and builds one Publication per id on demand, holding them
 * in a Guava loading cache. Calling id(source), directly or through get(source), puts the source
 * in a two-way map. Later the cache loader looks the source up by that id and builds the
 * publication from the driver, the parser and the filter from buildFilter. Calling cleanUp empties
 * the cache and the map.
 */
package com.selmerel.epub.core;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.concurrent.ExecutionException;

public class EpubManager {
    
    private LocalDriver localDriver;
    /**
     * Stays null when the one-argument constructor is used, and is then passed to
     * Publication.create as null.
     */
    private ManifestInfoParser manifestInfoParser = null;

    private int generator = 0;
    
    LoadingCache<Integer, Publication> publications = 
            CacheBuilder.newBuilder()
            .build(new CacheLoader<Integer, Publication>() {

                @Override
                public Publication load(Integer id) throws Exception {
                    // The id must have been given out by id(source) beforehand; for an unknown id
                    // this lookup yields null.
                    EpubSource source = source(id);
                    return Publication.create(localDriver, source, manifestInfoParser, buildFilter(source), Publication.class);
                }
            });
    
    BiMap<Integer, EpubSource> epubFiles = HashBiMap.create();
    
    public EpubManager(LocalDriver localDriver) {
        this.localDriver = localDriver;
    }

    /**
     * Because this returns null, every publication gets a null filter unless a subclass overrides
     * it.
     */
    public ManifestInfoFilter buildFilter(EpubSource epubSource) {
        return null;
    }
    
    public EpubManager(LocalDriver localDriver, ManifestInfoParser manifestInfoParser) {
        this.localDriver = localDriver;
        this.manifestInfoParser = manifestInfoParser;
    }
    
    public int id(EpubSource source) {
        // The inverse view finds an id already given to an equal source, so registering twice
        // returns the same id.
        Integer id = epubFiles.inverse().get(source);
        if (id == null) {
            // The cast keeps only the low 32 bits of the clock, so ids can be negative; if 500 and
            // 501 are taken, the loop settles on 502.
            id = (int) System.currentTimeMillis();
            // sources registered within the same millisecond must not share an id
            while (epubFiles.containsKey(id)) {
                id++;
            }
            epubFiles.put(id, source);
        }
        return id;
    }
    
    public EpubSource source(int id) {
        return epubFiles.get(id);
    }
    
    public Publication get(int id) {
        try {
            return publications.get(id);
        } catch (ExecutionException ex) {
            throw new RuntimeException("Cannot get publication: "+ex.getMessage(), ex);
        }
    }
    
    public Publication get(EpubSource source) {
        try {
            // Registers a source not seen before, then loads its publication.
            return publications.get(id(source));
        } catch (ExecutionException ex) {
            throw new RuntimeException("Cannot get publication: "+ex.getMessage(), ex);
        }
    }
    
    /**
     * Forgets every registered source and drops every loaded publication from the cache.
     */
    public void cleanUp() {
        // Both are cleared, so later ids and loads start from an empty state.
        publications.invalidateAll();
        epubFiles.clear();
    }
    
}
