package com.selmerel.epub.core;

import java.io.File;

/**
 * This interface is used to provide all the platform specific operations such as:
 * logging error and debugging information. retrieving string resources, setting up
 * resources like cache dir which depends on the system on which code is being run.
 * 
 */
public interface LocalDriver {

    /** Create container with local driver */
    void onCreate();
    
    /** Get reference to local cache dir */
    File getCacheDir();
    
    /** Get string defined in string enum */
    String getString(StringResource s);
    /** Get string defined in string enum */
    String getString(StringResource s, Object...args);
    
    /** Log message on the level of given log type */
    int log(LogType logType, String tag, String message);
    /**
     * Same as the three-argument form, with a throwable attached so its stack trace can be logged.
     */
    int log(LogType logType, String tag, String message, Throwable throwable);

    /** Destroy container with local driver */
    void onDestroy();
    
    /** Return current ID of the device */
    String getUniqueId();
    
    /** Generates encryption key from the given seed */
    byte[] generateKey(String seed);
    
}
