package com.selmerel.epub.core;

/**
 * Exception that is thrown when a resource is not found in the publication's source.
 */
public class ResourceNotFoundException extends PublicationException {

    /**
     * Checked subtype of PublicationException. Every constructor only delegates.
     */
    public ResourceNotFoundException() {
        super();
    }

    public ResourceNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    public ResourceNotFoundException(Throwable throwable) {
        super(throwable);
    }

    public ResourceNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
