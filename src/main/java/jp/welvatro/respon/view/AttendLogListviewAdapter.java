/*
 * Renders AttendLogItem rows for a ListView, choosing per position between a separator row
 * inflated from default_listview_sep and an entry row from attend_log_item. For entry rows,
 * attend_status is parsed into an ATTEND_STATE, and its entry state decides the status text, which
 * timestamp is shown, and whether the exclamation icon appears. The course sub-object supplies the
 * title and icon URL, the card-type helpers pick the type icon, and checkKoizumiAtari decides the
 * atari icon. Entry rows keep their child views in a ViewHolder stored as the row's tag. isEnabled
 * doubles as the separator test, so separator rows are also not clickable.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.welvatro.respon.R;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.ResponUtil.ATTEND_ENTRY_STATE;
import jp.welvatro.respon.common.ResponUtil.ATTEND_STATE;
import jp.welvatro.respon.common.SharedData;

public class AttendLogListviewAdapter extends ArrayAdapter<AttendLogItem> implements SectionIndexer  {
    Context ctx;
    FragmentActivity act;
    private int separetorResourceId = R.layout.default_listview_sep;
    private LayoutInflater layoutInflater_;
    /**
     * Cached child views of one attend_log_item row, stored in the row's tag so a reused row skips
     * the findViewById calls.
     */
    class ViewHolder {
        TextView txtAttendNumber;
        TextView txtTitle;
        TextView txtPubMemo;
        TextView txtMessage;
        TextView txtStatus;
        TextView txtDebug;
        TextView txtDebugStatus;
        AsyncLoaderImageView imgCourseIcon;
        ImageView  imgArrowRightIcon;
        ImageView  imgPlayIcon;
        RoundImageView imgExclamIcon;
        ImageView  imgCardTypeIcon;
        ImageView  imgAtariIcon;
    }
    //---------------

    private HashMap<String, Integer> indexer = new HashMap<String, Integer>();//indexerとして使用するHashMapの生成
    /**
     * Sorted copy of indexer's keys. getPositionForSection maps an index in this array back to a
     * position through indexer.
     */
    private String[] sections;




    /**
     * Keeps the context for inflating and resource lookups, and the activity for course-icon
     * loads. sections is fixed from indexer's keys at construction, so later changes to indexer do
     * not reach it.
     */
    public AttendLogListviewAdapter(Context context, int textViewResourceId,
            List<AttendLogItem> objects,FragmentActivity act) {
        super(context, textViewResourceId, objects);
        ctx = context;
        layoutInflater_ = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //---------
        ArrayList<String> sectionList = new ArrayList<String> (indexer.keySet());//HashMapのKeyをArraylistにセット
        Collections.sort(sectionList); //Arraylistに変換したSectionを並び替え()ソートしなければこの時点の並び順
        sections = new String[sectionList.size()];//ソート結果をセクション配列に変換
        sectionList.toArray(sections);

        this.act = act;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	ViewHolder holder;
        AttendLogItem item = getItem(position);

        
        // A recycled view is reused only when its id equals R.layout.attend_log_item. Otherwise a
        // new row is inflated and a new holder is stored in its tag.
        if (convertView != null && convertView.getId() == R.layout.attend_log_item) {//元のビューを再利用するけどIDチェック
            //ビューホルダーの利用
            holder = (ViewHolder) convertView.getTag();
        }else{
            // Inflating with a null parent means the inflater applies no layout params from the
            // row's root element.
            convertView = layoutInflater_.inflate(R.layout.attend_log_item, null);
            holder = new ViewHolder();
            holder.txtAttendNumber = (TextView) convertView.findViewById(R.id.attend_number);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
            holder.txtPubMemo = (TextView) convertView.findViewById(R.id.pub_memo);
            holder.txtMessage = (TextView) convertView.findViewById(R.id.message);
            holder.txtStatus = (TextView) convertView.findViewById(R.id.status);
            holder.txtDebug = (TextView) convertView.findViewById(R.id.debug_message);
            holder.txtDebugStatus = (TextView) convertView.findViewById(R.id.debug_status);
            holder.imgCourseIcon = (AsyncLoaderImageView) convertView.findViewById(R.id.course_icon);
            holder.imgArrowRightIcon = (ImageView) convertView.findViewById(R.id.arrow_right_icon);
            holder.imgPlayIcon = (ImageView) convertView.findViewById(R.id.play_icon);
            holder.imgExclamIcon = (RoundImageView) convertView.findViewById(R.id.exclam_icon);
            holder.imgCardTypeIcon = (ImageView) convertView.findViewById(R.id.card_type_icon);
            holder.imgAtariIcon = (ImageView) convertView.findViewById(R.id.atari_icon);
            convertView.setTag(holder);
        }

        //修正時、報告時表示
        if(holder.txtPubMemo != null){
            try{
                // Cleared first so a reused row does not keep an earlier item's memo. A missing
                // memo gives "", and the text "null" is also treated as no memo.
                holder.txtPubMemo.setText("");
                String memo = item.getLogStringByName("pubmemo");
                if(memo != null && !memo.equals("null"))holder.txtPubMemo.setText(""+memo);


            }catch(Exception e){

            }
        }

        // Separator positions swap convertView for a freshly inflated separator layout that shows
        // only the item's label. The holder's entry views are not touched on this path.
        if(!isEnabled(position)){

            convertView = layoutInflater_.inflate(separetorResourceId, null);

            TextView textView;

            textView = (TextView) convertView.findViewById(R.id.listView_sep_name);
            textView.setText(item.getStringByName("label"));
            //ヘッダーの場合!

        }else{
            holder.txtAttendNumber.setText(ResponUtil.formatAttendNumber(item.getStringByName("attend_number")));
            //------------
            //出欠の状態、コース名の表示
            ATTEND_STATE state = ATTEND_STATE.valueOf(item.getStringByName("attend_status"));

            if(state != null){
                holder.txtStatus.setText("");
                ATTEND_ENTRY_STATE entry_state = state.getStatusEntry();
                Log.d("","++++++++++++++++++ "+entry_state);
                // Only error and pending-error states write the coloured HTML status here; other
                // states stay cleared unless the pending or draft branches below fill them. For
                // example, an error item with trial "1" and anonymous "1" reads "<message> |
                // <trial text> | <anon text>".
                if(entry_state == ATTEND_ENTRY_STATE.TYPE_ERROR||entry_state == ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR){
                    //ステータスがあきらかにエラーなものは、チェックしないのでここにくる
                    String status = "<font color="+ResponUtil.getHexColor(state.getStatusColor())+">"+ctx.getText(state.getStatusMessageId()).toString()+"</font>";
                    if(item.getStringByName("trial")!=null && item.getStringByName("trial").equals("1")){
                        status += " | "+ctx.getText(R.string.status_trial).toString();
                    }
                    if(item.getStringByName("anonymous")!=null && item.getStringByName("anonymous").equals("1")){
                        status += " | "+ctx.getText(R.string.status_anon).toString();
                    }
                    setTextHTML(holder.txtStatus, status);

                    holder.txtStatus.setTextColor(Color.parseColor("#453E30"));
                }
                // The debug label has the form t<card type>_<status code>, using the unfolded card
                // type, so a type 7 row shows t7_ rather than t1_.
                if(SharedData.DEBUG){
                    int card_type = ResponUtil.getCardTypeNumber(item.getStringByName("attend_number"));
                    holder.txtDebug.setText("t"+card_type+"_"+state.getStatusCode());
                }else{
                    //サブ情報ラベルはトレース用
                    //表示しない
                    holder.txtDebug.setVisibility(View.GONE);
                }
                holder.txtMessage.setText("");
                if(entry_state != null){
                    String dateId;
                    
                    // Picks the timestamp field: complete entries use accepted for B_complete and
                    // P_complete, and posted otherwise. Every other entry uses localposted, unless
                    // that is missing, empty or "0", in which case entered is used.
                    if(entry_state != null && entry_state == ATTEND_ENTRY_STATE.TYPE_COMPLETE){
                        /*入力済みか、提出完了か*/
                        if(state == ATTEND_STATE.B_complete||state == ATTEND_STATE.P_complete){
                                //記録済みの場合は、AcceptedなtimeStamp
                                dateId = "accepted";
                        }else{
                            dateId = "posted";
                        }
                    
                    }else{
                        dateId = "localposted";
                        if(item.getStringByName("localposted") == null||item.getStringByName("localposted").equals("")||item.getStringByName("localposted").equals("0")){
                            //未提出
                            dateId = "entered";
                        }
                    }
                    
                    if(entry_state != null && (entry_state == ATTEND_ENTRY_STATE.TYPE_DRAFT)){
                        //下書き保存だった場合、日付表示しない
                        holder.txtMessage.setText("");
                    }else{
                        // Formats the chosen seconds field with the date_format resource. A
                        // missing or unparsable field gives "", so only the two trailing spaces
                        // remain.
                        holder.txtMessage.setText(item.getDateStringByName(dateId,ctx.getText(R.string.date_format).toString())+"  ");
                    }
                    // The pending and draft branches run after the date was written, so their
                    // status text and cleared message line replace what was set above.
                    if(entry_state != null && entry_state == ATTEND_ENTRY_STATE.TYPE_PENDING){
                        //未提出詳細案内
                        Resources Res = ctx.getResources();
                        holder.txtStatus.setText(ctx.getText(R.string.log_card_status_pending).toString());
                        holder.txtStatus.setTextColor(Res.getColor(R.color.asLogStatusColor));
                        holder.txtMessage.setText("");

                    }
                    if(entry_state != null && (entry_state == ATTEND_ENTRY_STATE.TYPE_DRAFT)){
                        //下書き保存だったら、一行に表示
                        Resources Res = ctx.getResources();
                        holder.txtStatus.setText(ctx.getText(R.string.status_draft).toString());
                        holder.txtStatus.setTextColor(Res.getColor(R.color.asLogStatusColor));
                        holder.txtMessage.setText("");
                    }
                    if(entry_state == ATTEND_ENTRY_STATE.TYPE_DRAFT||entry_state == ATTEND_ENTRY_STATE.TYPE_PENDING){
                        //下書き、または未提出
                        holder.imgExclamIcon.setVisibility(View.VISIBLE);
                    }
                }
            }else{

                //ありえない
                holder.txtStatus.setText("unknown");
                holder.txtStatus.setTextColor(0xffff0000);
                holder.txtMessage.setText("");

            }
            //------------
            String title = null;
            // A missing cardId gives "", which is not "0", so only items whose cardId is exactly
            // "0" fall back to the entered timestamp (formatted with no_format) when the course
            // name is empty. Other items show the course name as it is, even if empty. The
            // language check picks nameloc for Japanese and nameint otherwise.
            if(item.getStringByName("cardId").equals("0")){
                if(SharedData.isJapanese()){
                    title = item.getCourseStringByName("nameloc");
                }else{
                    title = item.getCourseStringByName("nameint");
                }
                if(title == null)title = "";
                if(title.equals("")){
                    holder.txtTitle.setText(item.getDateStringByName("entered",ctx.getText(R.string.no_format).toString()));
                }else{
                    holder.txtTitle.setText(title);
                }
            }else{
                if(SharedData.isJapanese()){
                    title = item.getCourseStringByName("nameloc");
                }else{
                    title = item.getCourseStringByName("nameint");
                }
                holder.txtTitle.setText(title);
            }		        

            // checkAuthPlayer hands the whole entity JSON to ResponUtil. INVISIBLE rather than
            // GONE keeps the icon's space in the row.
            boolean auth = item.checkAuthPlayer();
            if(auth){
                holder.imgPlayIcon.setVisibility(View.VISIBLE);//再生アイコンの表示非表示処理
            }else{
                holder.imgPlayIcon.setVisibility(View.INVISIBLE);//再生アイコンの表示非表示処理
            }

            try{
                if(holder.imgCardTypeIcon != null){
                    // cardTypeC 1 takes priority over the attend_number type. Types 3, 4 and 6
                    // share the questionnaire icon. Any other value, including 0 from a failed
                    // lookup, hides the icon. Because getCardType folds 7 into 1, a type 7 row
                    // gets the attendance icon.
                    int cardType = item.getCardType();
                    int cardTypeC = item.getCardTypeC();
                    if(cardTypeC == 1){
                        if(SharedData.isJapanese()){
                            holder.imgCardTypeIcon.setImageResource(R.drawable.icon_type_room_attendance);
                        }else{
                            holder.imgCardTypeIcon.setImageResource(R.drawable.icon_type_room_attendance_en);
                        }
                    }else if(cardType == 1){
                        if(SharedData.isJapanese()){
                            holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_attendance);
                        }else{
                            holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_attendance_en);
                        }						            	
                    }else if(cardType == 2){
                        if(SharedData.isJapanese()){
                            holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_cliker);
                        }else{
                            holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_cliker_en);
                        }
                    }else if(cardType == 3||cardType == 4||cardType == 6){
                        if(SharedData.isJapanese()){
                            holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_questionnaire);
                        }else{
                            holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_questionnaire_en);
                        }
                    }else{
                        holder.imgCardTypeIcon.setVisibility(View.GONE);//問題タイプアイコンを表示しない
                    }
                }
            }catch(Exception e){}
            /*当たり表示*/
            try {
            	if(holder.imgAtariIcon != null ){
            		// The atari icon is switched to VISIBLE only here. When checkKoizumiAtari
            		// returns false, this code leaves its visibility unchanged.
            		if(checkKoizumiAtari(item)){
            			holder.imgAtariIcon.setVisibility(View.VISIBLE);
            		}
            	}
            	
            }catch(Exception e){}
            
            String img_url = null;
            if(item.getCourseStringByName("courseicon")!=null&&item.getCourseStringByName("courseicon").length()>0){
                img_url = "https://"+SharedData.mWelvatroServer+item.getCourseStringByName("courseicon");

                Log.d("","CourseIcon "+img_url);
                int lt = holder.imgCourseIcon.getPaddingTop();
                int lb = holder.imgCourseIcon.getPaddingLeft();
                int rt = holder.imgCourseIcon.getPaddingRight();
                int rb = holder.imgCourseIcon.getPaddingBottom();
                // The activity stored in the constructor goes with the URL to
                // AsyncLoaderImageView.loadImageUrl.
                holder.imgCourseIcon.loadImageUrl(act, img_url);
            }

        }

        //トレース用ステータスの表示
        try {
            // Shows the raw state name in brackets, for example "[B_complete]", only when
            // debugMode returns true. This class's debugMode returns false.
            if (debugMode() && (holder.txtDebugStatus != null)) {
                ATTEND_STATE attend_state;
                attend_state = ATTEND_STATE.valueOf(item.getStringByName("attend_status"));
                if(attend_state != null){
                    holder.txtDebugStatus.setVisibility(View.VISIBLE);
                    holder.txtDebugStatus.setText("["+attend_state+"]");
                }	
            }
        }catch(Exception e){}
        //---------



        return convertView;

    }
    /**
     *　引数の位置にあるアイテムがイベントを発生させないかどうか
     *　falseならイベントを発生させない
     */
    @Override
    public boolean isEnabled(int position) {

        AttendLogItem item = getItem(position);

        // Separator items return false and every other item returns true. Click handling and
        // getView's separator test both follow isSep this way.
        if(item.isSep){
            return !item.isSep;
        }else{
            return true;
        }

    }
    
    

	@Override
    public int getPositionForSection(int section) {
		// Looks up the section name at the given index and returns the position stored for it in
		// indexer. section must lie within the bounds of sections.
		return indexer.get(sections[section]);
	}

	@Override
    public int getSectionForPosition(int position) {
            // Every position reports section 1, whatever its content.
            return 1;
	}

	@Override
    public Object[] getSections() {
		return sections; //セクション配列を返すように
	}
    private static void debug(String string) {
        if (SharedData.DEBUG)
            Log.d("Respon AttendLogListviewAdapter", string);
    }
    
    public boolean debugMode(){return false;}
    
    public void setTextHTML(TextView view, String htmlString)
    {
        // Flag 0 is Html.FROM_HTML_MODE_LEGACY. This two-argument fromHtml needs API level 24 or
        // newer.
        view.setText(Html.fromHtml(htmlString, 0));
    } 
    
    /**
     * Returns true only for card type 7, read unfolded through getCardType2, whose status is not
     * an error or pending-error state and whose win field is non-empty and not "0". For example,
     * win "1" gives true, while "0" or a missing win gives false. If attend_status cannot be
     * parsed, enabled stays true and win alone decides.
     */
    public boolean checkKoizumiAtari(AttendLogItem item){
        boolean isAtari = false;
        try {
            int cardType = item.getCardType2();
            if(cardType == 7){
                boolean enabled = true;
                try{
                    String status = item.getStringByName("attend_status");
                    ATTEND_STATE state = ATTEND_STATE.valueOf(status);
                    ATTEND_ENTRY_STATE stateEntry = null;
                    if(state != null)stateEntry = state.getStatusEntry();
                    if(stateEntry == ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR||stateEntry == ATTEND_ENTRY_STATE.TYPE_ERROR){
                        //ステータスがあきらかにエラーなものは、チェックしないのでここにくる
                        enabled = false;
                    }

                }catch(Exception e){}
                if(enabled){
                    String win = item.getEntityStringByName("win");
                    Log.d("","win = "+win);
                    if(win != null && !win.equals("")){
                        if(win.equals("0")){
                            //はずれ
                        }else{
                            //あたり
                            isAtari = true;
                        }
                    }
                }

            }
        }catch(Exception e){}
        return isAtari;
    }
}
