/*
 * Adapts a list of DefaultItemData rows to a ListView, drawing ordinary rows with the caller's
 * layout and separator rows with default_listview_sep. isEnabled marks separators as not
 * selectable, and getView uses that same test to pick the separator layout. The optional topRedF
 * flag colours the first row's name red. The SectionIndexer methods work from a sections array
 * built from the indexer map.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.welvatro.respon.R;

public class DefaultListviewAdapter extends ArrayAdapter<DefaultItemData> implements SectionIndexer {
	/** 区切り用のレイアウトファイル */
	private int separetorResourceId = R.layout.default_listview_sep;
	private LayoutInflater layoutInflater_;
	private String[] sections;

	/**
	 * Nothing in this class puts entries in this map, so the sections array that either
	 * constructor builds from its keys is empty.
	 */
	private HashMap<String, Integer> indexer =new HashMap<String, Integer>();
    private int resId = 0;
    private boolean _topRedF = false;			// 一番上の項目だけ赤にする

    public DefaultListviewAdapter(Context context, int textViewResourceId, List<DefaultItemData> objects) {
		super(context, textViewResourceId, objects);
        // インフレーターを生成
        layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row layout id also serves as the check value for view recycling in getView.
        this.resId = textViewResourceId;

        //  セパレータリストを作成
        ArrayList<String> sectionList =new ArrayList<String>(indexer.keySet());
        Collections.sort(sectionList);
        sections=new String[sectionList.size()];
        sectionList.toArray(sections);
	}

    public DefaultListviewAdapter(Context context, int textViewResourceId, List<DefaultItemData> objects, boolean topRedF) {
		super(context, textViewResourceId, objects);
        // インフレーターを生成
        layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resId = textViewResourceId;

        //  セパレータリストを作成
        ArrayList<String> sectionList =new ArrayList<String>(indexer.keySet());
        Collections.sort(sectionList);
        sections=new String[sectionList.size()];
        sectionList.toArray(sections);

        // Only this constructor can turn on the red first row; the other one leaves the flag
        // false.
        _topRedF = topRedF;
	}

	/**
	 * リストビューを構成するViewを取得します。<br />
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
		DefaultItemData item = getItem(position);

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
            holder.textView_name = (TextView) convertView.findViewById(R.id.listview_item_name);
            // The value text view is optional, so a layout with only a name still works and the
            // value is then not set.
            if(convertView.findViewById(R.id.listview_item_value) != null){
            	holder.textView_value = (TextView) convertView.findViewById(R.id.listview_item_value);
            }

            // 生成したViewにアクセッサを登録
            convertView.setTag(holder);
        }

        // 区切り項目は区切り用レイアウトで表示する
        if(!isEnabled(position)) convertView = layoutInflater_.inflate(separetorResourceId, null);

        if(!isEnabled(position)) {
        	((TextView)convertView.findViewById(R.id.listView_sep_name)).setText(item.name);
        }
        else {
        	holder.textView_name.setText(item.name);
        	if(holder.textView_value != null) holder.textView_value.setText(item.value);

        	// 上だけ赤にする
        	if(_topRedF) {
        		// Only position 0 gets the red colour set here.
        		if(position == 0) holder.textView_name.setTextColor(Color.parseColor("#ff0000"));
        	}
        }

        return convertView;
    }

	/**
	 * View内の各項目へを試すアクセッサ
	 */
	static class ViewHolder {
		TextView textView_name;
		TextView textView_value;
	}

	/**
     * リストビューの項目が有効かを確認します。<br />
     * 区切り項目だけは無効とします。
     */
	@Override
    public boolean isEnabled(int position) {
    	DefaultItemData item = getItem(position);
		// For a separator this returns false, so separators are disabled; every other row returns
		// true.
		if(item.isSep) return !item.isSep;
		else return true;
    }

	@Override
	public int getPositionForSection(int section) {
		String letter =sections[section];
		// Looks up, in indexer, the starting position of the section named at that index.
		return indexer.get(letter);
	}

	@Override
    public int getSectionForPosition(int position){
        // Every position maps to section 1.
        return 1;
    }

	@Override
    public Object[] getSections() {
        return sections;
    }
}
