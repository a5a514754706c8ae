/*
 * Log levels passed to LocalDriver.log, one for each severity.
 */
package com.selmerel.epub.core;

public enum LogType {
    d,
    e,
    i,
    v,
    w,
    wtf
}
