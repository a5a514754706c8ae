/*
 * Keys for messages that LocalDriver.getString turns into text, with or without format arguments.
 */
package com.selmerel.epub.core;

public enum StringResource {
    
    malformed_io_error,
    malformed_publication,
    malformed_initialisation_failed,
    malformed_not_epub,
    
    resource_decryption_failed,
    resource_does_next_exist,
    resource_query_failed,
    
}
