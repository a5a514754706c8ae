package com.selmerel.epub.core;

/**
 * Index event - what an IndexEventListener receives while a publication is being indexed.
 * Resource, title, progress and size are set for indexing events only.
 */
public class IndexEvent {

    private final Publication publication;
    private final IndexEventType type;
    private final String resource;
    private final String title;
    private final int progress;
    private final int size;

    public IndexEvent(Publication publication, IndexEventType type) {
        this(publication, type, null, null, 0, 0);
    }

    public IndexEvent(Publication publication, IndexEventType type, String resource, String title, int progress, int size) {
        this.publication = publication;
        this.type = type;
        this.resource = resource;
        this.title = title;
        this.progress = progress;
        this.size = size;
    }

    public Publication getPublication() {
        return publication;
    }

    public IndexEventType getType() {
        return type;
    }

    public String getResource() {
        return resource;
    }

    public String getTitle() {
        return title;
    }

    public int getProgress() {
        return progress;
    }

    public int getSize() {
        return size;
    }
}
