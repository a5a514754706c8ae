package com.selmerel.epub.core;

/**
 * The fifteen Dublin Core elements, named as the dc:* elements of the OPF metadata. Constants are
 * lowercase, so valueOf() takes the element's local name as it stands.
 */
public enum DublinCore {
    contributor,
    coverage,
    creator,
    date,
    description,
    format,
    identifier,
    language,
    publisher,
    relation,
    rights,
    source,
    subject,
    title,
    type
}
