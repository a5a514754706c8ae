package com.selmerel.epub.core;

/**
 * Index Event listener - object that is being executed when index event
 * happens
 * 
 */
public interface IndexEventListener {
    void onIndexEvent(IndexEvent event);
}
