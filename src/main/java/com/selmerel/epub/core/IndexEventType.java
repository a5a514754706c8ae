/*
 * Values naming the stages of indexing that an index event reports.
 */
package com.selmerel.epub.core;

public enum IndexEventType {
    started,
    indexing,
    failed,
    complete
}
