/*
 * Callback contract for recording an emoji as recently used, given a Context.
 */
package com.nortarex.emojicon;

import android.content.Context;

import com.nortarex.emojicon.emoji.Emojicon;

public interface EmojiconRecents {
    void addRecentEmoji(Context context, Emojicon emojicon);
}
