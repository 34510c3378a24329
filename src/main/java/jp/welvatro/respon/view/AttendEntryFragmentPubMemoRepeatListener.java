/*
 * Restarts the public-memo cycle when the fade-out ends by calling the fragment's setPubMemoAnim
 * with the two text views kept by the show listener, unless the fragment's pubMemoStopF flag is
 * set.
 */
package jp.welvatro.respon.view;

import android.view.animation.Animation;

class AttendEntryFragmentPubMemoRepeatListener implements Animation.AnimationListener {
	final AttendEntryFragmentPubMemoShowListener parent;

	AttendEntryFragmentPubMemoRepeatListener(AttendEntryFragmentPubMemoShowListener listener) {
		parent = listener;
	}

	@Override
    public void onAnimationEnd(Animation animation) {
		if(!parent.fragment.pubMemoStopF)parent.fragment.setPubMemoAnim(parent.txtPubMemo, parent.txtNumber2);
	}

	@Override
    public void onAnimationRepeat(Animation animation) {

	}

	@Override
    public void onAnimationStart(Animation animation) {

	}
}
