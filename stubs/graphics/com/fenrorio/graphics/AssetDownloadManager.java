/*
 * Stand-in for the maker's asset library (com.fenrorio.graphics), which can't be had: only the
 * members this library calls. It downloads nothing: a named image comes from the app's assets,
 * <folder>/<name>.png, with the folder given to init; an image the app lacks is answered through
 * onBitmapFailed with a plain placeholder, one solid colour for each kind of image.
 */
package com.fenrorio.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class AssetDownloadManager {

    private static final int BRANDING_COLOR = 0xFF9E9E9E;
    private static final int BANK_COLOR = 0xFF1565C0;
    private static final int CARD_COLOR = 0xFF6A1B9A;

    private static AssetDownloadManager instance = null;
    private Context context = null;
    private String folder = null;

    public static synchronized AssetDownloadManager getInstance() {
        if (instance == null) {
            instance = new AssetDownloadManager();
        }
        return instance;
    }

    public void init(Context context, String folder) {
        this.context = context.getApplicationContext();
        this.folder = folder;
    }

    public void getBrandingBitmap(String name, BitmapCallBack callBack) {
        load(name, BRANDING_COLOR, callBack);
    }

    public void getLargeBankBitmap(String bankId, BitmapCallBack callBack) {
        load(bankId, BANK_COLOR, callBack);
    }

    public void getLargeCardBitmap(String cardImage, BitmapCallBack callBack) {
        load(cardImage, CARD_COLOR, callBack);
    }

    private void load(String name, int placeholderColor, BitmapCallBack callBack) {
        Bitmap bitmap = null;
        try {
            InputStream in = context.getAssets().open(folder + "/" + name + ".png");
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            // not in the app: the placeholder below
        }
        if (bitmap != null) {
            callBack.onBitmapReceived(bitmap);
        } else {
            Bitmap placeholder = Bitmap.createBitmap(96, 32, Bitmap.Config.ARGB_8888);
            placeholder.eraseColor(placeholderColor);
            callBack.onBitmapFailed(placeholder);
        }
    }
}
