/*
 * Serves a list of pre-built views to a ViewPager. Views are appended with addView,
 * instantiateItem attaches the view at a position to the container and returns the view itself as
 * the page key, and destroyItem detaches it again.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager.PagerAdapterの実装クラス
 *(表示させたい各ページの情報を設定するクラス)
 */
public class CustomPagerAdapter extends PagerAdapter {

    private Context mContext;
    private List<View> mViewList;

    public CustomPagerAdapter(Context context) {
        super();
        mContext       = context;
        mViewList   = new ArrayList<View>();
    }

    public void addView(View view) {
        mViewList.add(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = null;
        v = mViewList.get(position);
        container.addView(v);
        // The page key is the view itself, which is why isViewFromObject compares by identity.
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        //表示しているViewの数を取得
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
