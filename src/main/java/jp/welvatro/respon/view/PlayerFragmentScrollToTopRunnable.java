/*
 * Runnable that scrolls the given BounceScrollView back to offset (0, 0) when run.
 */
package jp.welvatro.respon.view;

class PlayerFragmentScrollToTopRunnable implements Runnable {

	final PlayerFragment fragment;
	final BounceScrollView view;

	PlayerFragmentScrollToTopRunnable(PlayerFragment fragment, BounceScrollView view) {
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	public void run() {
		view.scrollTo(0, 0);
	};

}
