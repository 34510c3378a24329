/*
 * Adapts IconItem entries to rows of icons. Each row uses either the adapter's layout or the
 * item's own layout and starts a PhotoTask for the item's id. getView also resizes the second icon
 * view to SharedData.IconSize and limits how many loads start in a burst, using three counters
 * shared by all rows of the adapter.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.welvatro.respon.R;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.SharedData;

public class IconListviewAdapter extends ArrayAdapter<IconItem> implements SectionIndexer {
	private LayoutInflater layoutInflater_;
	Context ctx;
	private String[] sections;
	Handler mHandler;

	private HashMap<String, Integer> indexer =new HashMap<String, Integer>();
    private int resId = R.layout.setting_icon_item;
    private boolean startPlayerF = false;

    public IconListviewAdapter(Context context, int textViewResourceId, List<IconItem> objects) {
		super(context, textViewResourceId, objects);
		this.ctx = context;
        // インフレーターを生成
        layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHandler = new Handler();
        this.resId = textViewResourceId;

        //  セパレータリストを作成
        ArrayList<String> sectionList =new ArrayList<String>(indexer.keySet());
        Collections.sort(sectionList);
        sections=new String[sectionList.size()];
        sectionList.toArray(sections);
	}

	/**
	 * リストビューを構成するViewを取得します。<br />
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
		IconItem item = getItem(position);

		int resId = this.resId;
		// An item's own non-zero resource id overrides the adapter's layout for that row.
		if(item.getResourceId() != 0) resId = item.getResourceId();

        // Viewを再利用する場合
        if (convertView != null && convertView.getId() == resId) {
            // ViewHolderを取得
            holder = (ViewHolder) convertView.getTag();
        }
        // Viewを新規に生成する場合
        else {
            // レイアウトIDを指定してインフレート
            convertView = layoutInflater_.inflate(resId, null);

            // 各項目へのアクセッサを生成
            holder = new ViewHolder();
            holder.imgPlayIcon = (ImageView) convertView.findViewById(R.id.play_icon);
            holder.imgPlayIcon2 = convertView.findViewById(R.id.play_icon2);

            // 生成したViewにアクセッサを登録
            convertView.setTag(holder);
        }

        // setting/icon初期アイコン表示
        try {
        	Log.d("", "******* " + position + "," + item.getPathName());
        	View image = holder.imgPlayIcon2;

        	// imgPlayIcon2 is set to a square of SharedData.IconSize pixels on every bind, whether
        	// the view is new or recycled.
        	ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        	layoutParams.width = SharedData.IconSize;
        	layoutParams.height = SharedData.IconSize;
        	image.setLayoutParams(layoutParams);
        	image.requestLayout();

        	// 短時間に読み込みが集中した場合は一定時間読み込みを抑える
        	if(System.currentTimeMillis() - loadTime2 > 100L) loadCount = 0;
        	loadTime2 = System.currentTimeMillis();
        	boolean loadF;
        	// Once more than 50 loads have started in a burst, a call at or before loadTime starts
        	// nothing. A later call sets loadTime 100 ms ahead, resets the count and loads. So
        	// when the count next passes 50, any rows bound before that time are skipped.
        	if(loadCount > 50) {
        		if(System.currentTimeMillis() <= loadTime) {
        			loadF = false;
        		}
        		else {
        			loadTime = System.currentTimeMillis() + 100L;
        			loadCount = 0;
        			loadF = true;
        		}
        	}
        	else {
        		loadF = true;
        	}

        	if(loadF) {
        		// The context must be a TabActivity; otherwise the cast throws, and like any other
        		// failure here it is only logged before the row is returned.
        		new PhotoTask((TabActivity)ctx, holder.imgPlayIcon).execute(item.getID());
        		loadCount++;
        	}
		} catch(Exception excep) {
			Log.d("", "error!");
		}

        return convertView;
    }
    /**
     * Number of loads started in the current burst.
     */
    int loadCount = 0;
    /**
     * End of the current 100 ms hold window, in milliseconds since the epoch.
     */
    long loadTime = 0L;
    /**
     * Time of the previous getView call, used to detect a new burst.
     */
    long loadTime2 = 0L;


	@Override
	public int getPositionForSection(int section) {
		String letter =sections[section];
		return indexer.get(letter);
	}

	@Override
    public int getSectionForPosition(int position){
        return 1;
    }

	@Override
    public Object[] getSections() {
        return sections;
    }


	/**
	 * View内の各項目へを試すアクセッサ
	 */
	class ViewHolder {
		ImageView imgPlayIcon;
		View imgPlayIcon2;
	}

	/** デバッグメッセージ出力 */
	private static void debug(String msg){
		if(SharedData.DEBUG){
			Log.d("Respon IconListviewAdapter", msg);
		}
	}
}
