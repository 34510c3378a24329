package jp.welvatro.respon.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import org.json.JSONObject;

public class PlayerFragment extends Fragment {

    static PlayerActivity ACT;

    int layoutId;
    public View rootView = null;



    /* ----------------------------------------------------------------------- */
    //  スクロールを先頭に戻す
    /* ----------------------------------------------------------------------- */

    // アニメーションで先頭に戻し、終了後に画面外のViewを整理する
    public void topScrollView2(){

        // The questions layout never gets the scroll-to-top animation.
        if(layoutId==R.layout.fragment_player_questions){return;}

        try {
            BounceScrollView scrollView = rootView.findViewById(R.id.scrollview);
            Log.d("","************** !!!");

            int scrollY = scrollView.getScrollY();

            // Nothing happens within 10px of the top, so no animation runs and no view is swapped.
            if(scrollY > 10){
                ObjectAnimator animX = ObjectAnimator.ofInt(scrollView, "scrollX", 0);
                ObjectAnimator animY = ObjectAnimator.ofInt(scrollView, "scrollY", 0);
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(500);
                animatorSet.playTogether(animX, animY);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override public void onAnimationEnd(Animator animation) {
                        // The comment list is checked with mode 1, which uses each child's
                        // measured top. Other layouts go through the card type 2 check.
                        if(layoutId==R.layout.fragment_player_comment_list){
                            checkOutScreenView2(1);
                        }else{
                            checkOutScreenView();
                        }
                    }
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                });
                animatorSet.start();
            }
        }catch(Exception ex){}
    }


    /**
     * The index matches the children of liveContent and userQueue2. "0" means the real view is
     * shown and "1" means a dummy holds its place. Children past the end of this list are never
     * touched.
     */
    ArrayList<String> dispViewFlags;
    /**
     * While this is true, none of the checks swap any views.
     */
    public Boolean dispViewLockFlag;
    ArrayList<JSONObject> userQueue2;

    // カードタイプ2のとき、画面外のViewをダミーに置き換え、画面内に戻ったViewを再生成する
    public void checkOutScreenView(){

        int cardType = ACT.GetCardType();

        // For example, with scrollY=1000 and scrollH=800, a child is rebuilt when its top is above
        // 100 and below 1800. Otherwise it may become a dummy.
        int offset = 500;
        int scrollY = getScrollY();
        int scrollH = this.getScrollViewHeight();

        if(this.dispViewLockFlag==true){
            return;
        }

        // Other card types are left unchanged here.
        if(cardType==2){

            LinearLayout layout = rootView.findViewById(R.id.liveContent);

            View v1a = null;

            int countTrue = 0;
            int MAX_SIZE = 10;

            for(int i=0;i<layout.getChildCount();i++){
                if(dispViewFlags.size()<=i){ continue; }

                // 表示しようとしているViewを取り出す
                v1a = layout.getChildAt(i);
                int localH = v1a.getTop();	//Y座標

                if(i==0){
                    localH = 0;
                }
                if(i==1){
                    localH = 0;
                }

                // 先頭と２本目は対象外
                if(i==0){ continue; }
                if(i==1){ continue; }

                // 範囲内
                if( (localH        <  scrollY+scrollH) &&
                        ((localH+offset) > scrollY-400)){

                    //　すでにダミー状態なら元に戻す
                    if(dispViewFlags.get(i).equals("1")==true){
                        debug2("","   ->IN"+i+","+localH+">"+(scrollY+scrollH)+"  "+(localH+offset)+"<"+(scrollY-400));

                        JSONObject mm = userQueue2.get(i);
                        View oldLayout = layout.getChildAt(i);

                        // The view is removed, and i is passed to the rebuild, so children,
                        // dispViewFlags and userQueue2 keep the same positions.
                        layout.removeViewAt(i);
                        nextAnswerCardType2_remake(mm,false,i);

                        //戻す
                        oldLayout = null;
                        dispViewFlags.set(i,"0");
                    }
                // 範囲外ですが...
                }else{
                    if((localH        <= scrollY+scrollH) &&
                            ((localH+offset) >= scrollY)){
                        // 近いのでそのまま
                    }else{
                        // 範囲外なのでダミーに置き換える
                        if(countTrue<MAX_SIZE){
                            if(dispViewFlags.get(i).equals("0")==true){
                                debug2("","   ->OUT"+i+","+localH+">"+(scrollY+scrollH)+"  "+(localH+offset)+"<"+(scrollY));
                                // The height is read before removal so the dummy takes the same
                                // space. This keeps the views below at the same Y and the scroll
                                // position steady.
                                int cH = v1a.getHeight();
                                layout.removeViewAt(i);
                                setDummyComment(layout,i,cH);

                                dispViewFlags.set(i,"1"); // アラートオンにする
                                countTrue++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This returns true only when not locked and liveContent exists. It changes no views.
     */
    public boolean checkOutScreenView2_test(int mode){

        if(this.dispViewLockFlag==true){
            return false;
        }
        LinearLayout layout = rootView.findViewById(R.id.liveContent);
        if(layout==null){ return false; }

        return true;
    }


    // 画面外のViewをダミーに置き換え、画面内に戻ったViewを再生成する
    public void checkOutScreenView2(int mode){

        // A smaller offset than checkOutScreenView. With scrollY=1000 and scrollH=800, a child is
        // rebuilt only when its top is above 550 and below 1800.
        int offset = 50;
        int scrollY = this.getScrollY();
        int scrollH = this.getScrollViewHeight();

        if(this.dispViewLockFlag==true){
            return;
        }

        LinearLayout layout = rootView.findViewById(R.id.liveContent);

        if(layout==null) return;

        debug2("","checkOutScreenView2() ++++++++++++++++++++++++++++++++"+layout.getChildCount()+"&"+dispViewFlags.size());
        int countTrue = 0;
        int countTrue2 = 0;
        int MAX_SIZE = 10;
        int MAX_S = 10;

        for(int i=0;i<layout.getChildCount();i++){

            if(dispViewFlags.size()<=i){continue;}

            View v1a = layout.getChildAt(i);
            int localH = v1a.getTop();	//Y座標
            // Mode 0 uses i*50 instead of the measured top, so child 4 counts as being at 200.
            if(mode==0){
                localH = i*50;	//Y座標
            }

            // 先頭と２本目は表示中なら対象外
            if(i==0){
                if(dispViewFlags.get(i).equals("0")==true){
                    continue;
                }
            }
            if(i==1){
                if(dispViewFlags.get(i).equals("0")==true){
                    continue;
                }
            }
            // Child 0 is always treated as being at the top.
            if(i==0){ localH = 0; }
            // 範囲内
            if( (localH        <  scrollY+scrollH) &&
                    ((localH+offset) > scrollY-400) ){

                // At most 10 rebuilds and 10 replacements happen in one call.
                if(countTrue<MAX_SIZE){
                    //　既にアラート状態なら元に戻す
                    if(dispViewFlags.get(i).equals("1")==true){
                        JSONObject mm = userQueue2.get(i);
                        debug2("","   ->IN="+i+","+mm);
                        layout.removeViewAt(i);

                        if(ACT.GetCardType() ==2){
                            nextAnswerCardType2_remake(mm,false,i);
                        }else{
                            nextComment_ONE(mm,layout,i);
                        }

                        dispViewFlags.set(i,"0");
                        countTrue++;
                    }
                }
            }else{

                if( (localH        <= scrollY+scrollH) &&
                        ((localH+offset) >= scrollY) ){ }
                else{

                    if(countTrue2<MAX_S){
                        // 範囲外
                        if(dispViewFlags.get(i).equals("0")==true){
                            int xH = v1a.getHeight();
                            debug2("","   ->OUT="+i);
                            layout.removeViewAt(i);
                            setDummyComment(layout,i,xH);

                            dispViewFlags.set(i,"1");
                            countTrue2++;
                        }
                    }
                }
            }
        }

    }


    // 画面外のViewをダミーに置き換え、画面内に戻ったViewを再生成する（再生成は一度に5件まで）
    public void checkOutScreenView2B(int mode){

        int cardType = ACT.GetCardType();

        int offset = 50;
        int scrollY = this.getScrollY();
        int scrollH = this.getScrollViewHeight();

        LinearLayout layout = rootView.findViewById(R.id.liveContent);
        debug2("","checkOutScreenView2B() ++++++++++++++++++++++++++++++++"+layout.getChildCount()+"&"+dispViewFlags.size());

        int countTrue = 0;
        int countTrue2 = 0;

        // Rebuilding creates views, so it is capped at 5 per call. The loop stops once 5 are done,
        // and later children wait for the next call.
        int IN_SIZE = 5;
        int OUT_SIZE = 10;

        for(int i=0;i<layout.getChildCount();i++){
            if(dispViewFlags.size()<=i){ continue; }

            View v1a = layout.getChildAt(i);
            int localH = v1a.getTop();	//Y座標

            if(mode==0){
                localH = i*50;	//Y座標
            }

            // Child 0 is placed at the top before the skip test. It is skipped while it is real.
            if(i==0){ localH = 0; }

            if(i==0){ if (dispViewFlags.get(i).equals("0")==true) { continue; }}
            if(i==1){ if (dispViewFlags.get(i).equals("0")==true) { continue; }}

            debug2("", " checkOutScreenView2 = " + i + "," + v1a.getTop() + "<" + (scrollY + scrollH) + "//" + (v1a.getTop() + offset) + ">" + scrollY);
            // 範囲内
            if((localH         < scrollY+scrollH) &&
                ((localH+offset) > scrollY-400)    ){
                //　既にアラート状態なら元に戻す
                if (dispViewFlags.get(i).equals("1") == true) {
                    JSONObject mm = userQueue2.get(i);
                    View oldLayout = layout.getChildAt(i);

                    layout.removeViewAt(i);

                    debug2("", "   ->IN" + i+","+mm);

                    if(cardType ==2){
                        int flag2 = ACT.GetCardTypeEX();
                        if(flag2==0){
                            nextAnswerCardType2_remake(mm,false,i);
                        }else{
                            nextAnswerCardType2_remake(mm,false,i);
                        }
                    }else{
                        nextComment_ONE(mm,layout,i);
                    }

                    //戻す
                    oldLayout = null;
                    dispViewFlags.set(i, "0");
                    countTrue++;
                }
            }else{

                if( (localH         <= scrollY+scrollH) &&
                        ((localH+offset) >= scrollY)){ // OK
                    debug2("", "   ->KEEP");
                }else{

                    if(countTrue2 < OUT_SIZE) {
                        // 表示しないようにする
                        if (dispViewFlags.get(i).equals("0") == true) {
                            debug2("", "   ->OUT" + i);
                            int cH = v1a.getHeight();
                            layout.removeViewAt(i);
                            setDummyComment(layout, i, cH);
                            dispViewFlags.set(i, "1"); // アラートオンにする
                            countTrue2++;
                        }
                    }
                }
            }

            // Only rebuilds count toward this stop. Replacements are limited to OUT_SIZE
            // separately.
            if(countTrue>=IN_SIZE){ break; } // MAX
        }
    }


    // 元の高さを保った非表示のダミーViewを差し込む
    void setDummyComment(LinearLayout layout,int index,int cH){

        int colorID = 0xfff9ce20;

        View v1a = ACT.getLayoutInflater().inflate(R.layout.dummy_view, null);
        v1a.setBackgroundColor(colorID);
        v1a.setVisibility(View.INVISIBLE);

        // The view was inflated with no parent, so addView gives it LinearLayout parameters. That
        // is why the cast below works.
        layout.addView(v1a,index);
        v1a.setScaleX(1);// スケールを元に戻す
        v1a.setScaleY(1);

        LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams)v1a.getLayoutParams());
        // The height must equal the removed view's height, or later children move and getTop
        // values change.
        layoutParams.height = cH;
        layoutParams.width  = 10;
        v1a.requestLayout();

    }

}
