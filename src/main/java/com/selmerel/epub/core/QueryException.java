/*
 * Publication exception for failed queries; handlers that catch PublicationException also catch
 * it, and each constructor only forwards to its superclass.
 */
package com.selmerel.epub.core;

public class QueryException extends PublicationException {

    public QueryException() {
        super();
    }

    public QueryException(String detailMessage) {
        super(detailMessage);
    }

    public QueryException(Throwable throwable) {
        super(throwable);
    }

    public QueryException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
