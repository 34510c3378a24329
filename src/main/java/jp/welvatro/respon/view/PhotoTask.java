/*
 * Loads a bitmap by id off the UI thread, shrinks it to a SharedData.IconSize square, and shows it
 * in the given ImageView back on the UI thread.
 */
package jp.welvatro.respon.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.SharedData;

class PhotoTask extends AsyncTask<Long, Void, Bitmap> {

	TabActivity TAB;
	private ImageView mView;

	public PhotoTask(TabActivity tab,ImageView imageView) {
		TAB = tab;
		mView = imageView;
	}

	@Override
	protected Bitmap doInBackground(Long... params) {
		// 非同期で実行させるメソッド
		// ここに書いた内容が非同期処理される
		try {
			// Only params[0] is used. Any exception, including being run with no params, ends in
			// null.
			Bitmap bitmap = TAB.getBitmapFromID(params[0]);
			if (bitmap == null) {
				return null;
			} else {
				Bitmap retbitmap = TAB.resizeBitmap(bitmap,
						SharedData.IconSize ,SharedData.IconSize);
				// The source bitmap is recycled on both branches, so only the resized copy
				// outlives this call.
				if (retbitmap != null) {
					bitmap.recycle();
					System.gc();
					return retbitmap;
				} else {
					bitmap.recycle();
					return null;
				}
			}
		} catch (Exception e) {
			return null;
		}

	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {

		// 非同期が終わった時にこの関数へbitmapとして返ってくる。

		if (bitmap != null) {
			// A null result leaves the view's current image in place.
			mView.setImageBitmap(bitmap);
		}
	}

}
