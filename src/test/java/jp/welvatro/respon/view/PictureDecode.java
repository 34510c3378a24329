package jp.welvatro.respon.view;

import android.graphics.Bitmap;

/**
 * Robolectric's BitmapFactory closes a file descriptor after decoding it once, so the image list
 * cannot decode the picture tapped (it reads the size, then the pixels, from one descriptor):
 * tests hand the settings screen the picture as that decode gives it.
 */
public final class PictureDecode {

    private PictureDecode() {
    }

    public static void decoded(ResponSettingFragment iconList, Bitmap picture) {
        iconList.icon2BmpDataSRC = picture;
    }
}
