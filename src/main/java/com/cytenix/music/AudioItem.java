/*
 * Holds one track: url keys it in the cache, and title is what items show and RENAME replaces.
 */
package com.cytenix.music;

/**
 * One track of a playlist. Only the title can change, by a rename.
 */
public class AudioItem
{
    final String url;
    String title;
    final String description;
    final String type;
    
    AudioItem(final String url, final String title, final String description, final String type) {
        super();
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
