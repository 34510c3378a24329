package jp.welvatro.respon.view;

/**
 * Scrolls the given BounceScrollView back to its top-left position.
 */
class PlayerFragment$61 implements Runnable {

	final PlayerFragment fragment;
	final BounceScrollView view;

	PlayerFragment$61(PlayerFragment fragment, BounceScrollView view) {
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	public void run() {
		view.scrollTo(0, 0);
	};

}
