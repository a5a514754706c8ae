/*
 * Checked base exception for publication errors; its four constructors only pass the message and
 * cause on to Exception, and the malformed-publication and query exceptions extend it.
 */
package com.selmerel.epub.core;

/**
 * Generic publication exception
 */
public class PublicationException extends Exception {

    public PublicationException() {
        super();
    }

    public PublicationException(String detailMessage) {
        super(detailMessage);
    }

    public PublicationException(Throwable throwable) {
        super(throwable);
    }

    public PublicationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
