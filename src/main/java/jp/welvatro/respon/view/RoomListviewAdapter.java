/*
 * Binds RoomItem objects into recycled room_item rows and disables separator entries. getView
 * validates a recycled row's ViewHolder, then compares its create_position with the requested
 * position. Together with SharedData.roomGridViewRefreshF, that comparison decides whether the
 * course icon reloads. Text fields are refilled on every call, while the spinning icon animation
 * is attached only when a row is first inflated.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.welvatro.respon.R;
import jp.welvatro.respon.common.SharedData;

public class RoomListviewAdapter extends ArrayAdapter<RoomItem> implements SectionIndexer {

	class ViewHolder {

		/** list_item holder */
		AsyncLoaderImageView imgCourseIcon = null;
		View imgIconAnime = null;
		TextView txtTalkNum = null;
		TextView txtDate = null;
		TextView txtTitle = null;
		TextView txtSmileyIcon = null;
		
		/**
		 * Position this row was last bound to; getView compares it with the requested position to
		 * decide on an icon reload.
		 */
		int create_position;

	}

	private int separetorResourceId = R.layout.default_listview_sep;
	private HashMap<String, Integer> indexer = new HashMap<String, Integer>();
	private String[] sections;
	private LayoutInflater layoutInflater_;
	Context ctx = null;
	
	FragmentActivity act = null;
	
	public RoomListviewAdapter(Context context, int textViewResourceId, List<RoomItem> objects,FragmentActivity act) {

		super(context, textViewResourceId, objects);
		this.ctx = context;
		layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// indexer is still empty here, so sections starts as an empty array.
		List<String> sectionList = new ArrayList<String>(indexer.keySet());
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
		this.act = act;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.d("", "getView pos1 = " + position);
		View view = convertView;
		
		/** 再利用するビューのタグが有効か確認する */
		if(view!=null){
			ViewHolder holder = null;
			try{
				holder = (ViewHolder) view.getTag();
				if(holder==null){
					Log.d("","tag null");
					view = null;
				}
				if(holder.create_position==-1){
					Log.d("","tag -1");
					view = null;
				}
			}catch(Exception e){
				Log.d("","tag error");
				view = null;
			}
		}
		
		boolean refreshF = false;
		boolean firstF = false;
		ViewHolder holder;
		if (view == null) {
			view = layoutInflater_.inflate(R.layout.room_item, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) view.findViewById(R.id.title);
			holder.txtDate = (TextView) view.findViewById(R.id.date);
			holder.txtSmileyIcon = (TextView) view.findViewById(R.id.smiley_icon);
			holder.txtTalkNum = (TextView) view.findViewById(R.id.talk_num);
			holder.imgCourseIcon = (AsyncLoaderImageView) view.findViewById(R.id.course_icon);
			holder.imgIconAnime = view.findViewById(R.id.icon_anime);
			holder.create_position = position;
			view.setTag(holder);
			Log.d("","get1");
			// Marks a fresh row, which gets the rotation animation and a plain icon load below.
			firstF = true;
			
		} else {
			holder = (ViewHolder) view.getTag();
			Log.d("","get2 "+position+"/"+holder.create_position);
			
			// While roomGridViewRefreshF is set, a recycled view bound again to the position it
			// was built for does not reload its icon.
			if(SharedData.roomGridViewRefreshF && holder.create_position==position){
				position = holder.create_position;
				Log.d("","recycleF xxxxxxxxxxxxx");
				refreshF = false;
			}else{
				// A row built for position 3 and now asked for 7 sets create_position to 7 and
				// sets refreshF, so the icon reloads. Asked for 3 again, the row reloads nothing.
				if(holder.create_position!=position){
					holder.create_position = position;
					Log.d("","recycleF");
					refreshF = true;
				}
			}
			
		}
		
		
	
		
		Log.d("", "getView pos2 = " + position);

		RoomItem entity = getItem(position);

		/** アイコンイメージアニメ */
		final ViewHolder finalHolder = holder;
		if (firstF) {
			// The rotation is set up after layout so the width is known; both pivot coordinates
			// use half the width. The listener stays registered, so later layout passes start the
			// animation again.
			final ViewTreeObserver observer = holder.imgIconAnime.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, finalHolder.imgIconAnime.getWidth() / 2, finalHolder.imgIconAnime.getWidth() / 2);
					// One full turn per 1000 ms, restarting forever.
					animation.setDuration(1000);
					animation.setRepeatCount(Animation.INFINITE);
					animation.setRepeatMode(Animation.RESTART);
					animation.setFillAfter(true);
					finalHolder.imgIconAnime.startAnimation(animation);
				}
			});
		}

		// dateend is stored in seconds and formatted with the localized room_date_format pattern.
		// It shows "" when the key is missing.
		holder.txtDate.setText(entity.getDateStringByName("dateend", ctx.getText(R.string.room_date_format).toString()));

		if (SharedData.isJapanese()) {
			holder.txtTitle.setText(entity.getCourseStringByName("coursenameloc"));
		} else {
			holder.txtTitle.setText(entity.getCourseStringByName("coursenameint"));
		}

		Log.d("","text = "+holder.txtTitle.getText());

		/** 出席人数 */

		String att_num = entity.getCourseStringByName("att_num").toString();
		// An att_num of "-1" shows the room_manin text in red instead of a count. Any other value,
		// including "", is shown as is in dark brown.
		if (att_num.equals("-1")) {
			holder.txtSmileyIcon.setText(entity.getCourseStringByName("smiley").toString() + " " + ctx.getText(R.string.room_manin).toString());
			holder.txtSmileyIcon.setTextColor(Color.parseColor("#ff0000"));
		} else {
			holder.txtSmileyIcon.setText(entity.getCourseStringByName("smiley").toString() + " " + att_num);
			holder.txtSmileyIcon.setTextColor(Color.parseColor("#453e30"));
		}

		/** トークの数 */
		String talk_num = entity.getCourseStringByName("talk_num").toString();
		if (talk_num != null) {
			// The balloon field's text precedes the count, separated by one space.
			holder.txtTalkNum.setText(entity.getCourseStringByName("balloon").toString() + " " + talk_num);
			holder.txtTalkNum.setTextColor(Color.parseColor("#453e30"));
			holder.txtTalkNum.setVisibility(View.VISIBLE);
		} else {
			holder.txtTalkNum.setVisibility(View.INVISIBLE);
		}

		/** アイコンイメージ */
		String iconURL = entity.getIconURL();
		// An empty icon URL skips loading. Otherwise the path is joined to
		// SharedData.mWelvatroServer over https.
		if (!iconURL.equals("")) {
			iconURL = "https://" + SharedData.mWelvatroServer + iconURL;
			
			// For a reused row moved to a new position, a measured view resets to the placeholder
			// and loads at its current pixel size with resizing off. A view with zero width or
			// height falls back to a plain load.
			if(refreshF){
				Log.d("","windth = "+holder.imgCourseIcon.getWidth()+","+holder.imgCourseIcon.getHeight());
				if(holder.imgCourseIcon.getWidth() !=0 && holder.imgCourseIcon.getHeight() !=0){
					
					holder.imgCourseIcon.setResizeOff();
					holder.imgCourseIcon.setImageResource(R.drawable.courseicon);
					holder.imgCourseIcon.loadImageUrlEX(act, iconURL, holder.imgCourseIcon.getWidth(),holder.imgCourseIcon.getHeight());
				}else{
					holder.imgCourseIcon.loadImageUrl(act, iconURL);
				}
			}else if(firstF){
				// Fresh rows load plainly. A reused row still at its own position loads nothing
				// and keeps its current image.
				holder.imgCourseIcon.loadImageUrl(act, iconURL);	
			}
		} else if (!firstF) {
			// Without an icon URL, a reused row is reset to the placeholder, while a fresh row
			// keeps its layout default.
			holder.imgCourseIcon.setImageResource(R.drawable.courseicon);
		}

		Log.d("", "end");
		
		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		RoomItem entity = getItem(position);
		// Separator items return false, so the list treats them as not clickable.
		if (entity.isSep) {
			return !entity.isSep;
		}
		return true;
	}

	@Override
	public int getPositionForSection(int section) {
		return indexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position maps to section 1.
		return 1;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	private static void debug(String str) {
		if (SharedData.DEBUG) {
			Log.d("Respon", str);
		}
	}
}
