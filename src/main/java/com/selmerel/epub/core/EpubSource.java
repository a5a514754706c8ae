package com.selmerel.epub.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * This interface defines a source of Epub file, hiding the complexities of the
 * particular storage method used
 * 
 */
public interface EpubSource extends Serializable {

    /**
     * Sources are BiMap keys in EpubManager, so equals and hashCode must stay consistent.
     */
    InputStream openInputStream() throws IOException;

    String getExternal();

    void release();
    
    boolean isCachingSupported();
    
}
