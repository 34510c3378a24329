/*
 * Binds NewsItem entries to list rows, drawing each normal entry with the news_item layout and
 * each separator entry with a separator layout that shows only its label. getView reads the
 * entry's "class" field to choose the message text and which icons are visible, reads card and
 * course data through NewsItem's getters, and compares newsid against SharedData.mLastNewsId2 to
 * show a badge on newer entries. isEnabled, driven by NewsItem.isSep, decides both which layout a
 * row gets and whether it can be selected. The SectionIndexer methods serve a section array built
 * once from indexer in the constructor.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.welvatro.respon.R;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

public class NewsListviewAdapter extends ArrayAdapter<NewsItem> implements
		SectionIndexer {

	Context ctx;

	private int separetorResourceId = R.layout.default_listview_sep;

	private LayoutInflater layoutInflater_;

	/**
	 * Maps a section label to its first row position for getPositionForSection; nothing in this
	 * class adds entries to it.
	 */
	private HashMap<String, Integer> indexer = new HashMap<String, Integer>();
	/** As required by the parent interface */
	private String[] sections;

	/**
	 * Caches the child views of a news_item row in the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	class ViewHolder {
		TextView txtTitle;
		TextView txtMessage;
		TextView txtDate;
		TextView txtNewsTypeMessage;
		TextView txtAttendNumber;
		TextView txtPubMemo;
		ImageView imgArrowRightIcon;
		ImageView imgPlayIcon;
		TextView txtTeacher;
		RoundImageView imgExclamIcon;
		TextView txtBadgeIcon;
	}

	public NewsListviewAdapter(Context context, int textViewResourceId,
			List<NewsItem> objects) {
		// 親クラスのコンストラクタ
		super(context, textViewResourceId, objects);

		ctx = context;

		layoutInflater_ = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// sections is a sorted snapshot of indexer's keys taken at construction; keys added
		// afterwards would not appear in it.
		ArrayList<String> sectionList = new ArrayList<String>(
				indexer.keySet());
		Collections.sort(sectionList); // アルファベット順にソート
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	/**
	 * 各行のビューを返します。
	 * 
	 * @param position
	 *            行ポジション
	 * @param convertView
	 *            再利用するビュー
	 * @param parent
	 *            親ビュー
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewholder;

		// 現在の行のNewsItemオブジェクトを取得します。
		NewsItem newsItem = this.getItem(position);
		// 該当行のビューを作成します。
		if (view != null && view.getId() == R.layout.news_item) {
			viewholder = (ViewHolder) view.getTag();
		} else {
			viewholder = new ViewHolder();
			view = layoutInflater_.inflate(R.layout.news_item, null);
			viewholder.txtAttendNumber = (TextView) view
					.findViewById(R.id.attend_number);
			viewholder.txtTitle = (TextView) view.findViewById(R.id.title);
			viewholder.txtMessage = (TextView) view.findViewById(R.id.message);
			viewholder.txtPubMemo = (TextView) view.findViewById(R.id.pub_memo);
			viewholder.txtDate = (TextView) view.findViewById(R.id.date);
			viewholder.txtNewsTypeMessage = (TextView) view
					.findViewById(R.id.news_type_message);
			viewholder.imgArrowRightIcon = (ImageView) view
					.findViewById(R.id.arrow_right_icon);
			viewholder.imgPlayIcon = (ImageView) view
					.findViewById(R.id.play_icon);
			viewholder.txtBadgeIcon = (TextView) view.findViewById(R.id.badgeNews);
			viewholder.txtTeacher = (TextView) view.findViewById(R.id.teacher);
			viewholder.imgExclamIcon = (RoundImageView) view
					.findViewById(R.id.exclam_icon);
			view.setTag(viewholder);
		}

		viewholder.txtPubMemo.setText("");

		if (viewholder.txtPubMemo != null) {
			try {
				// The card field can come back as the text "null" for a JSON null, so that value
				// is kept off the screen.
				if (!newsItem.getLogStringByName("pubmemo").equals("null")) {
					viewholder.txtPubMemo.setText(""
							+ newsItem.getLogStringByName("pubmemo"));
				}
			} catch (Exception e) {
			}
		}

		if (viewholder.txtNewsTypeMessage != null) {
			try {
				String cls = newsItem.getStringByName("class");
			
				if(cls != null){
					// studentlog and submitterlog count as new entries, qheader and sfooter as
					// updates; any other class leaves this label as it is here.
					if ((cls.equals("studentlog"))||(cls.equals("submitterlog"))) {
						viewholder.txtNewsTypeMessage.setText(ctx
								.getText(R.string.news_type_message_new).toString());
					} else if ((cls.equals("qheader")) || (cls.equals("sfooter")))  {
						viewholder.txtNewsTypeMessage.setText(ctx
								.getText(R.string.news_type_message_update).toString());
					} else if (cls.equals("delayed")) {
						viewholder.txtNewsTypeMessage.setText(ctx
								.getText(R.string.news_delayed_title).toString());
					}
				}
				
			} catch (Exception e) {
			}
		}

		if (isEnabled(position)) {
			viewholder.txtAttendNumber.setText(""
					+ ResponUtil.formatAttendNumber(newsItem
							.getAttendNumber()));
			viewholder.txtDate.setText(newsItem.getDateStringByName(
							"published", ctx.getText(R.string.news_date_format).toString()));
			if (SharedData.isJapanese()) {
				viewholder.txtTitle.setText(newsItem.getCourseStringByName("nameloc"));
			} else {
				viewholder.txtTitle.setText(newsItem.getCourseStringByName("nameint"));
			}
			// Both icons start hidden on every bind so that a recycled row does not keep them from
			// its previous class; the matching branch below turns them on.
			viewholder.imgPlayIcon.setVisibility(View.INVISIBLE);
			viewholder.imgArrowRightIcon.setVisibility(View.INVISIBLE);

			String cls = newsItem.getStringByName("class");
			
			if (cls != null) {
				if (cls.equals("submitterlog")) {
					if (viewholder.txtMessage != null) {
						viewholder.txtMessage
								.setText(ctx.getText(R.string.news_submitterlog_title));
					}
					viewholder.imgPlayIcon.setVisibility(View.VISIBLE);
					viewholder.imgArrowRightIcon.setVisibility(View.VISIBLE);
				} else if (cls.equals("studentlog")) {
					if (viewholder.txtMessage != null) {
						viewholder.txtMessage
								.setText(ctx.getText(R.string.news_studentlog_title));
					}
					viewholder.imgPlayIcon.setVisibility(View.VISIBLE);
					viewholder.imgArrowRightIcon.setVisibility(View.VISIBLE);
				} else if (cls.equals("qheader")) {
					if (viewholder.txtMessage != null) {
						viewholder.txtMessage
								.setText(ctx.getText(R.string.news_qheader_title));
					}
					viewholder.imgPlayIcon.setVisibility(View.VISIBLE);
					viewholder.imgArrowRightIcon.setVisibility(View.VISIBLE);
				} else if (cls.equals("summon")) {
					if (viewholder.txtNewsTypeMessage != null) {
						viewholder.txtNewsTypeMessage
								.setText(ctx.getText(R.string.news_summon_title).toString().replaceAll("%", SharedData.mMailaddr));
					}
					viewholder.imgExclamIcon.setVisibility(View.VISIBLE);
					
					// The teacher line is shown only if either name variant is non-empty, and then
					// the variant matching the display language is used.
					if(!TextUtils.isEmpty(newsItem.getCourseStringByName("teacher")) || !TextUtils.isEmpty(newsItem.getCourseStringByName("teacherint"))){
						if (SharedData.isJapanese()) {
							viewholder.txtTeacher.setText(newsItem.getCourseStringByName("teacher"));
						} else {
							viewholder.txtTeacher.setText(newsItem.getCourseStringByName("teacherint"));
						}
						viewholder.txtTeacher.setVisibility(View.VISIBLE);
					}

					viewholder.txtAttendNumber.setVisibility(View.GONE);
				} else if (cls.equals("delayed")) {
					if (viewholder.txtMessage != null) {
						viewholder.txtMessage
								.setText(ctx.getText(R.string.news_delayed_title));
					}
				}
			}

			viewholder.txtBadgeIcon.setVisibility(View.INVISIBLE);
			// The badge shows when this entry's newsid is larger than the last stored id, e.g. a
			// stored "40" and a newsid of 42 make it visible; a missing value on either side keeps
			// it hidden.
			if(SharedData.mLastNewsId2 != null && newsItem.getLongByName("newsid") != null && Long.parseLong(SharedData.mLastNewsId2) < newsItem.getLongByName("newsid")) {
				viewholder.txtBadgeIcon.setVisibility(View.VISIBLE);
			}
		} else {
			// Separator rows are inflated fresh on each call and carry no ViewHolder tag.
			view = layoutInflater_.inflate(separetorResourceId, null);
			TextView textView = (TextView) view.findViewById(R.id.listView_sep_name);
			textView.setText(newsItem.getStringByName("label"));
		}

		return view;
	}

	/**
	 * 各行を選択可能にするかどうかを指定します。
	 * 
	 * @param position
	 *            行位置
	 * @return 選択可能にする場合はtrue
	 */
	@Override
	public boolean isEnabled(int position) {
		NewsItem item = this.getItem(position);
		// A row is enabled exactly when it is not a separator, which also routes it to the
		// news_item branch of getView.
		if (!item.isSep) {
			return true;
		}

		return !item.isSep;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the position stored in indexer for the label at that section index.
		return indexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {

		return 1;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	/////// Debug Print ///////
	private static void debug(String str) {
		if (SharedData.DEBUG) {
			String tag = "Respon";
			Log.d(tag, str);
		}
	}
}
