package jp.welvatro.respon.common.cache;

import androidx.fragment.app.FragmentActivity;

/**
 * The app's two image fetchers, each with its own memory and disk cache.
 */
public class Utils {

	private static ImageFetcher sImageFetcher = null;
	private static ImageFetcher sImageFetcher2 = null;

	/** Fetcher for course icons and other images. */
	public static synchronized ImageFetcher getImageFetcher(FragmentActivity activity) {
		if (sImageFetcher == null) {
			sImageFetcher = new ImageFetcher(activity.getApplicationContext(), "images");
		}
		return sImageFetcher;
	}

	/** Fetcher for user icons; its cache is cleared when the account changes. */
	public static synchronized ImageFetcher getImageFetcher2(FragmentActivity activity) {
		if (sImageFetcher2 == null) {
			sImageFetcher2 = new ImageFetcher(activity.getApplicationContext(), "images2");
		}
		return sImageFetcher2;
	}
}
