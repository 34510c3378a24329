/*
 * Draws a given bitmap once at twice its size from the top-left corner, then frees the bitmap.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * アイコン描画用カスタムView
 *
 */
public class IconDrawView extends View {
	public IconDrawView(Context ctx) {
		super(ctx);
	}

	private Bitmap myImage = null;

	public void setBitmap(Bitmap bitmap) {
		myImage = bitmap;
	}

	/** 2倍に拡大して一度だけ描画し、描画後にBitmapを解放する */
	@Override
	protected void onDraw(Canvas canvas) {
		if(myImage != null) {
			int bitmapWidth = myImage.getWidth();
			int bitmapHeight = myImage.getHeight();

			Rect srcRect = new Rect(0, 0, (0 + bitmapWidth), (0 + bitmapHeight));
			Rect dstRect = new Rect(0, 0, (0 + (bitmapWidth * 2)), (0 + (bitmapHeight * 2)));

			canvas.drawBitmap(myImage, srcRect, dstRect, null);
			// The bitmap is recycled after drawing, so the caller must not use it again, and
			// setBitmap must be called again before a later draw shows anything.
			myImage.recycle();
			myImage = null;
		}
	}
}
