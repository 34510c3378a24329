package jp.welvatro.respon.view;

import android.view.animation.Animation;

class AttendEntryFragment$56$1 implements Animation.AnimationListener {
	final AttendEntryFragment$56 parent;

	AttendEntryFragment$56$1(AttendEntryFragment$56 listener) {
		parent = listener;
	}

	@Override
    public void onAnimationEnd(Animation animation) {
		// When the fade-out ends, the memo cycle restarts unless pubMemoStopF has been set. So the
		// memo keeps cycling until the stop flag is raised.
		if(!parent.fragment.pubMemoStopF)parent.fragment.setPubMemoAnim(parent.txtPubMemo, parent.txtNumber2);
	}

	@Override
    public void onAnimationRepeat(Animation animation) {

	}

	@Override
    public void onAnimationStart(Animation animation) {

	}
}
