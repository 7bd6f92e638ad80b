/*
 * Fixed actions whose declaration order sets the order, and so the index, of a row's buttons; each
 * holds a string resource id.
 */
package com.cytenix.music;

/**
 * What a FlipperItem offers for its track, each with its button label.
 */
enum ItemAction {
    DOWNLOAD(R.string.action_download),
    DELETE(R.string.action_delete),
    INFO(R.string.action_info),
    RENAME(R.string.action_rename);

    final int labelId;

    ItemAction(final int labelId) {
        this.labelId = labelId;
    }
}
