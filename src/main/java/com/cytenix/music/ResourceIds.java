package com.cytenix.music;

/**
 * Resource ids that the views read, as aapt generates them in R.
 */
final class ResourceIds {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
