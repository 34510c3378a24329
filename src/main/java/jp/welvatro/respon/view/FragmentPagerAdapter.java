/*
 * Supplies player fragments to a ViewPager. The page count depends on the card type, which is read
 * once from the attend_number of the shared attend entity when the adapter is built. Card types 3,
 * 4 and 6 get two pages and every other type gets one. Position 0 uses the fragment_player layout
 * and position 1 the fragment_player_type3 layout.
 */
package jp.welvatro.respon.view;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import jp.welvatro.respon.R;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

public class FragmentPagerAdapter extends FragmentStatePagerAdapter {
	public int cardType = 0;
	/**
	 * Holds the last fragment created for position 0 or any position above 1; the fragment for
	 * position 1 is not stored.
	 */
	public Fragment fragmentPtr = null;

	public FragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		cardType = ResponUtil.getCardTypeNumber(ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "attend_number"));
	}

	@Override
	public Fragment getItem(int position) {
		Log.d("FragmentPagerAdapter", "getItem" + position + "," + cardType);
		switch (position) {
		case 0:
			fragmentPtr = new PlayerFragment(R.layout.fragment_player);
			return fragmentPtr;
		case 1:
			return new PlayerFragment(R.layout.fragment_player_type3);
		default:
			fragmentPtr = new PlayerFragment();
			return fragmentPtr;
		}
	}

	@Override
	public int getCount() {
		if(cardType == 3 || cardType == 6 || cardType == 4) {
			return 2;
		}
		return 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "Page " + position;
	}
}
