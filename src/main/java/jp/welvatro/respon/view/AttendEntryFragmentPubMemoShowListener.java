/*
 * Runs when the previous animation ends and swaps the number view for the memo view. It then fades
 * the memo in over 800 ms, holds it, and fades it out from 3000 ms after the set starts. The
 * fade-out carries an AttendEntryFragmentPubMemoRepeatListener, which calls back into the fragment
 * to start the cycle again. The loop keeps going until pubMemoStopF is set, and both listeners
 * check that flag.
 */
package jp.welvatro.respon.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.TextView;

class AttendEntryFragmentPubMemoShowListener implements Animation.AnimationListener {
	final AttendEntryFragment fragment ;
	final TextView txtPubMemo ;
	final TextView txtNumber2 ;

	AttendEntryFragmentPubMemoShowListener(AttendEntryFragment attendEntryFragment, TextView pubMemoView, TextView numberView) {
        fragment = attendEntryFragment;
		txtPubMemo=pubMemoView;
		txtNumber2=numberView;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if(fragment.pubMemoStopF)return;
		txtPubMemo.setVisibility(android.view.View.VISIBLE);
		txtNumber2.setVisibility(android.view.View.GONE);
		AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
		fadeIn.setDuration(800L);
		fadeIn.setFillAfter(true);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
		fadeOut.setStartOffset(3000L);
		fadeOut.setDuration(800L);
		fadeOut.setFillAfter(true);
		// With false, each child keeps its own interpolator. Both run in one set, and the
		// fade-out's start offset keeps the memo fully shown from 800 ms to 3000 ms, with the set
		// ending at 3800 ms.
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(fadeIn);
		animationSet.addAnimation(fadeOut);
		txtPubMemo.startAnimation(animationSet);
		// The listener sits on the fade-out, not on the set, so the restart fires only after the
		// memo has faded out, about 3.8 s after the set starts.
		fadeOut.setAnimationListener(new AttendEntryFragmentPubMemoRepeatListener(AttendEntryFragmentPubMemoShowListener.this));
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
