/*
 * Runnable that calls getScrollY on the given BounceScrollView when run.
 */
package jp.welvatro.respon.view;

class PlayerFragmentReadScrollYRunnable implements Runnable {

	final PlayerFragment fragment;
	final BounceScrollView view;

	PlayerFragmentReadScrollYRunnable(PlayerFragment fragment, BounceScrollView view) {
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	public void run() {
		view.getScrollY();
	};

}
