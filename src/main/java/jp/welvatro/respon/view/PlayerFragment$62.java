package jp.welvatro.respon.view;

/**
 * Reads the scroll offset but neither stores nor returns it.
 */
class PlayerFragment$62 implements Runnable {

	final PlayerFragment fragment;
	final BounceScrollView view;

	PlayerFragment$62(PlayerFragment fragment, BounceScrollView view) {
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	public void run() {
		view.getScrollY();
	};

}
