package com.selmerel.epub.core;

/**
 * Exception that is thrown when publication is malformed, i.e. does not 
 * follow OCF or OPF specification, or missing some of the resources.
 * 
 */
public class MalformedPublicationException extends PublicationException {

    /**
     * Checked subtype of PublicationException, so catching that type also catches this. Every
     * constructor only delegates.
     */
    public MalformedPublicationException() {
        super();
    }

    public MalformedPublicationException(String detailMessage) {
        super(detailMessage);
    }

    public MalformedPublicationException(Throwable throwable) {
        super(throwable);
    }

    public MalformedPublicationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
