/*
 * Holds one selectable photo's path, its view, checked state (false at first) and unchecked
 * bitmap, tied to its MessageActivity.
 */
package com.nortarex.message;

import android.graphics.Bitmap;
import android.widget.ImageView;

class PhotoPojo {
    boolean checked;
    String path;
    ImageView imageView;
	final MessageActivity messageActivity;
    Bitmap unCheckBitmap;
    
    PhotoPojo(MessageActivity messageActivity) {
        this.messageActivity = messageActivity;
        this.checked = false;
    }
}
