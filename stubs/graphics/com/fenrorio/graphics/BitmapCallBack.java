/*
 * Stand-in for the maker's asset library (com.fenrorio.graphics), which can't be had: only the
 * members this library calls.
 */
package com.fenrorio.graphics;

import android.graphics.Bitmap;

public interface BitmapCallBack {

    void onBitmapReceived(Bitmap bitmap);

    void onBitmapFailed(Bitmap defaultBitmap);
}
