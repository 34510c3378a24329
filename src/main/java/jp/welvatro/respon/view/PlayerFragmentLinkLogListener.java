/*
 * Link-click callback for PlayerFragment. It only logs the clicked URL through
 * PlayerFragment.debug, and onClicked does nothing.
 */
package jp.welvatro.respon.view;

import jp.welvatro.respon.common.LinkUtils;

class PlayerFragmentLinkLogListener implements LinkUtils.OnClickListener {

	final PlayerFragment fragment;

	PlayerFragmentLinkLogListener(PlayerFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * LinkUtilsにリンククリックされた時どうするかを指示する
	 * 
	 * @param linkedUrl
	 *            クリックされたURL
	 */
	@Override
	public void onLinkClicked(String linkedUrl) {
		// 該当するURLのリンクがクリックされた時の処理をここに記述できる
		PlayerFragment.debug("リンククリック:" + linkedUrl);
	};

	@Override
	public void onClicked() {
	}
}
