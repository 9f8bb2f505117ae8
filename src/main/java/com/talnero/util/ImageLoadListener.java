/*
 * Callback delivering a Drawable together with an image URL string.
 */
package com.talnero.util;

import android.graphics.drawable.Drawable;

public interface ImageLoadListener {  
    public void onImageLoaded(Drawable imageDrawable, String imageUrl);  
}
