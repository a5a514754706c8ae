/*
 * Wraps one File as an EpubSource. openInputStream opens a new FileInputStream and keeps it so
 * that release() can close it, and getExternal gives the file's path. Caching is reported as
 * supported. Equality and hash follow the File, so two sources over equal files count as one
 * source.
 */
package com.selmerel.epub.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Epub source over a file on the local file system. Publication reads it through ZipFile,
 * opened on getExternal(), which is the file's path.
 */
public class FileEpubSource implements EpubSource {

    private final File file;
    /**
     * transient, so the open stream is left out if the source is serialized.
     */
    private transient InputStream inputStream;

    public FileEpubSource(File file) {
        this.file = file;
    }

    public InputStream openInputStream() throws IOException {
        inputStream = new FileInputStream(file);
        return inputStream;
    }

    public String getExternal() {
        return file.getPath();
    }

    public void release() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Best effort
            }
            // Cleared so that a second release() does nothing.
            inputStream = null;
        }
    }

    public boolean isCachingSupported() {
        return true;
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return file.equals(((FileEpubSource) obj).file);
    }
}
