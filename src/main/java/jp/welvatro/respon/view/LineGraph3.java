package jp.welvatro.respon.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Array;
import java.util.Random;

import jp.welvatro.respon.R;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

//----------------------------------------------------------------------
//　Modeから見る学生数のグラフ
//----------------------------------------------------------------------
public class LineGraph3 extends View {
    /**
     * Read as consecutive RGB triples, with choice k using entries k*3 to k*3+2; the 54 values
     * give 18 triples, enough for all LINE_SELECT_NUM choices.
     */
    static int[] colorTBL    = {245,64,103 , 255,186,0 , 0,      190,234,152, 208,0,
                                        245,64,103 , 255,186,0 , 0,      190,234,152, 208,0,
                                        245,64,103 , 255,186,0 , 0,      190,234,152, 208,0,
                                        245,64,103 , 255,186,0 , 0,      190,234,152, 208,0,
                                        255,0,0,     255,0,0};
    /**
     * Sizes every per-choice array, so selectNum and any choice index must stay below it;
     * setSelectChoice rejects IDs at or above it.
     */
    static int LINE_SELECT_NUM = 16; // 表示できる選択肢数
    /**
     * Static, so shared by all instances; onDraw overwrites it from the canvas size every frame,
     * and the initial value only matters to hit tests made before the first draw.
     */
    static int BASE_XPOS = 40;
    static int BASE_YPOS = 380;      // X軸の表示位置
    /**
     * Raised by every state change and cleared by onDraw when the transition animation has fully
     * settled; checkGraph returns it to the caller.
     */
    boolean drawCalcFlag = false;
    /**
     * Seconds since the last mode or relation change, advanced by dt at the end of each onDraw;
     * the icon cross-fade runs while it is below 1.0.
     */
    float gameTime = 0;
    /**
     * Number of choices drawn and hit-tested; set by setSelectNum without checking against
     * LINE_SELECT_NUM.
     */
    int selectNum = 0;
    Context ctx;
    String qName = "";
    /**
     * -1 means no choice is selected; otherwise the index whose co-selection counts are overlaid
     * on the bars.
     */
    int selectChoiceID = -1;

    /**
     * Recomputed from the canvas size at the start of each onDraw, before anything reads it.
     */
    int BASE_XPOS2 = 40;
    int BASE_YPOS2 = 420;      // X軸の表示位置

    private Paint mPaint = new Paint();
    int debugCount     = 0;
    /**
     * 0 shows the bar chart with axes; 1 collapses the bars to zero height and moves the markers
     * to the slots from setBasePos.
     */
    int modeF          = 0;
    /**
     * While true, onDraw moves each marker toward its target instead of leaving it in place.
     */
    boolean modeChangeF= false;
    /**
     * Time of the previous frame; each setter resets it so the first frame after a change does not
     * get a large dt.
     */
    long oldDrawTime   = 0;
    /**
     * Markers are first placed inside onDraw because their positions depend on the canvas size,
     * which is only known there.
     */
    boolean graph1ST   = true;
    /**
     * Source of the icon bitmaps; onDraw calls it without a null check, so it must be set before
     * the first draw.
     */
    PlayerFragment parentPtr = null;
    /**
     * One row per respondent and one column per choice, holding 1 if that respondent chose it;
     * setParam stops at 1000 respondents, so later rows stay 0.
     */
    int[][] ansMap = (int[][]) Array.newInstance(int.class, 1024, 16);

    int BASE_WIDTH2 = 0;
    int BASE_HEIGHT2 = 0;
    int BASE_BAR_WIDTH_SPACE2 = 0;
    int BASE_BAR_WIDTH_SPACE = 0;
    int BASE_WIDTH = 0;
    int BASE_HEIGHT = 0;
    int BASE_BAR_WIDTH = 0;
    /**
     * Rotation offset from 0 to 99 into the slot layout of setBasePos, drawn anew on each switch
     * into mode 1.
     */
    int baseSeed       = 0;
    Random rand        = new Random();
    /**
     * Set by setRelatedMode; enables the icon cross-fade in onDraw during the first second
     * afterwards.
     */
    boolean releatedChangeF = false;
    /**
     * 0 draws both positive (blue) and negative (red) correlation lines, 1 only positive, -1 only
     * negative; -1 also reverses slot order in setBasePos, and only 1 shows the getIconImage set
     * at full weight.
     */
    int releatedMode   = 1;
    /**
     * Largest per-choice total so far; starting at 1 keeps the bar height division from ever
     * dividing by zero.
     */
    int maxLineCnt     = 1;
    /**
     * Respondents processed so far, and so the ansMap row the next setParam call fills.
     */
    int userCnt = 0;
    /**
     * Running extremes of all correlations computed; they are never reset, so correlationMax stays
     * at or above 0 and correlationMin at or below 0.
     */
    double correlationMax = 0.0f;
    double correlationMin = 0.0f;
    /**
     * Its parity picks the forward or reverse sweep in calcCorrelationGraph; it keeps counting
     * across calls.
     */
    int calcCnt        = 0;

    /**
     * Only the upper triangle (row index below column index) is filled.
     */
    double correlationData[][]  = new double[LINE_SELECT_NUM][LINE_SELECT_NUM];
    /**
     * [0] and [1] are the marker's current centre, [2] is its current icon size, each animated
     * toward a target in onDraw.
     */
    float markStatF[][]      = new float[LINE_SELECT_NUM][3];   // マーカー画像の位置
    float baseMarkPos[][]    = new float[LINE_SELECT_NUM][2];   // マーカー画像の位置(基準)
    /**
     * [j][m] counts respondents who chose both j and m, kept symmetric; the diagonal [j][j] counts
     * respondents who chose j.
     */
    int graphData[][]        = new int[LINE_SELECT_NUM][LINE_SELECT_NUM];
    /**
     * Counts every matching answer, so a respondent listing the same choice twice adds 2 here but
     * only 1 to graphData.
     */
    int graphTotalData[]     = new int[LINE_SELECT_NUM];
    /**
     * [0] is the drawn pixel height of the total bar, [1] of the selected-choice overlay bar.
     */
    float graphStatF[][]     = new float[LINE_SELECT_NUM][2];   // 棒グラフの表示高さ

    // コンストラクタ
    public LineGraph3(Context context) {
        // The two-argument constructor does all the field setup.
        this(context, null);
        this.ctx = context;
    } // of LineGraph3

    // コンストラクタ
    public LineGraph3(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;

        gameTime = 0;
        modeF         = 0;
        modeChangeF   = false;

        // データの初期化
        for(int k=0; k<LINE_SELECT_NUM; k++) {
            for(int j=0; j<LINE_SELECT_NUM; j++) {
                correlationData[k][j] = 0.0f;
            }
        }

        // データの初期化
        for(int k=0; k<LINE_SELECT_NUM; k++) {
            markStatF[k][0] = markStatF[k][1] = markStatF[k][2] = 0.0f;
        }

        for(int k=0; k<LINE_SELECT_NUM; k++) {
            baseMarkPos[k][0] = baseMarkPos[k][1] = 0.0f;
        }

        // データの初期化
        for(int k=0; k<LINE_SELECT_NUM; k++) {
            for(int j=0; j<LINE_SELECT_NUM; j++) {
                graphData[k][j] = 0;
            }
        }
        graphTotalData = new int[LINE_SELECT_NUM];
        for(int k=0; k<LINE_SELECT_NUM; k++) {
            graphTotalData[k] = 0;
        }
        // データの初期化
        graphStatF = new float[LINE_SELECT_NUM][2];
        for(int k=0; k<LINE_SELECT_NUM; k++) {
            graphStatF[k][0] = 0;
        }

        // データの初期化
        for(int k=0; k<1024; k++) {
            for(int j=0; j<LINE_SELECT_NUM; j++) {
                ansMap[k][j] = 0;
            }
        }

        // Starts the frame clock so the first onDraw measures dt from construction.
        oldDrawTime = System.currentTimeMillis();
    } // of LineGraph3

    // 親プレイヤカードに対するポインタを登録する
    public void setParent(PlayerFragment parent) {
        // Must run before the first onDraw, which fetches icons through this reference.
        this.parentPtr = parent;
    } // of setParent

    // ここに時間毎の描画を
    @Override
    public void onDraw(Canvas canvas) {
        // 経過時間を計算する
        long passTime   = System.currentTimeMillis() - oldDrawTime;
        // Caps a frame's elapsed time at one second, so after a 5 s pause dt is 1.0 rather than
        // 5.0, limiting how far one frame can jump.
        oldDrawTime     = System.currentTimeMillis();
        if (passTime > 1000) passTime = 1000;
        float dt        = (float)passTime / 1000.0f;

        Resources res = ctx.getResources();
        canvas.scale(1.0f, 1.0f);
        canvas.drawColor(res.getColor(R.color.asPlayerCardColor));

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        // Bar spacing depends on the choice-count bucket; for example a width of 1110 with 10
        // choices gives (1110-150)/12 = 80 px spacing and a 70 px bar.
        if (selectNum <= 8) {
            BASE_BAR_WIDTH = BASE_BAR_WIDTH_SPACE2 = (int)(canvasWidth-150)/8;
            BASE_BAR_WIDTH -= 10;
        }
        else if (selectNum <= 12) {
            BASE_BAR_WIDTH = BASE_BAR_WIDTH_SPACE2 = (int)(canvasWidth-150)/12;
            BASE_BAR_WIDTH -= 10;
        } else {
            BASE_BAR_WIDTH = BASE_BAR_WIDTH_SPACE2 = (int)(canvasWidth-150)/16;
            BASE_BAR_WIDTH -= 10;
        }
        // Continuing the example, BASE_XPOS2 = 70/2+100 = 135, and the marker row sits one spacing
        // (80 px) above the canvas bottom.
        BASE_WIDTH2    = canvasWidth - 150;
        BASE_HEIGHT2   = canvasHeight - 50;
        BASE_XPOS2     = BASE_BAR_WIDTH/2 + 100;
        BASE_YPOS2     = canvasHeight - BASE_BAR_WIDTH_SPACE2;

        // The bar chart area is derived from the marker layout: baseline 30 px above the marker
        // row and 200 px shorter than the mode-1 area.
        BASE_XPOS      = BASE_XPOS2;
        BASE_YPOS      = BASE_YPOS2 - 30;
        BASE_WIDTH     = BASE_WIDTH2;
        BASE_HEIGHT    = BASE_HEIGHT2 - 200;
        BASE_BAR_WIDTH_SPACE = BASE_BAR_WIDTH_SPACE2;

        // Axes only in mode 0: a vertical line left of the first bar, the baseline, and gridlines
        // at half and full bar height.
        if (modeF == 0) {
            mPaint.setColor(Color.rgb(182, 182, 182));
            float lineSX = BASE_XPOS - BASE_BAR_WIDTH/2 - 10;

            canvas.drawLine(lineSX, 0, lineSX, BASE_YPOS, mPaint);
            canvas.drawLine(lineSX, BASE_YPOS, canvasWidth, BASE_YPOS, mPaint);
            canvas.drawLine(lineSX, BASE_YPOS - BASE_HEIGHT/2, canvasWidth, BASE_YPOS - BASE_HEIGHT/2, mPaint);
            canvas.drawLine(lineSX, BASE_YPOS - BASE_HEIGHT, canvasWidth, BASE_YPOS - BASE_HEIGHT, mPaint);
        }

        // マーカーの位置を計算する
        mPaint.setTextSize(30);

        // Places each marker under its bar, using the layout just computed, once on the first
        // frame.
        if (graph1ST) {
            graph1ST = false;
            for (int k=0; k<LINE_SELECT_NUM; k++) {
                markStatF[k][0] = BASE_XPOS2 + k*BASE_BAR_WIDTH_SPACE2;
                markStatF[k][1] = BASE_YPOS2 + 4;
            }
        }

        //----------------------------------------
        // マーカーの位置に画像を表示する(モード２の描画)
        //----------------------------------------
        float sx, sy;
        float bx, by;
        float ax, ay;
        float dx, dy;
        // bar_width holds BASE_HEIGHT, the pixel height a bar reaches when its count equals
        // maxLineCnt.
        float bbw       = BASE_BAR_WIDTH;
        float bar_width = BASE_HEIGHT;

        // 移動完了フラグ
        boolean moveFlag = true;

        for (int k=0; k<selectNum; k++) {

            // 展開中
            if (modeChangeF) {
                // グループに変更する
                if (modeF == 1) {
                    // In mode 1 the target is the spread slot from setBasePos; otherwise it is the
                    // slot under bar k.
                    ax = baseMarkPos[k][0];
                    ay = baseMarkPos[k][1];
                } else {
                    ax = BASE_XPOS2 + k*BASE_BAR_WIDTH_SPACE2 + 2;
                    ay = BASE_YPOS2 + BASE_BAR_WIDTH_SPACE2/2 - 10;

                    // マーカーの位置も変更
                    markStatF[k][1] = ay;
                }

                // Eases by dt*2 of the remaining distance per frame, about 3.3% at 60 fps; at dt
                // of 1.0 the factor is 2 and the step overshoots, which the checks below pull back
                // to the target.
                sx = markStatF[k][0] + (ax-markStatF[k][0]) * dt * 2.0f;
                sy = markStatF[k][1] + (ay-markStatF[k][1]) * dt * 2.0f;
                // Snaps to the target once within 0.01 px, so the easing ends instead of
                // approaching forever.
                dx = sx - ax; dy = sy - ay;
                if (dx<0.01f && dx>-0.01f) sx = ax;
                if (dy<0.01f && dy>-0.01f) sy = ay;

                // 移動中確認(行き過ぎた場合は目標位置に合わせる)
                if (ax != markStatF[k][0]) {
                    if (markStatF[k][0] > ax) {
                        if (sx < ax) sx = ax;
                        else moveFlag = false;
                    } else if (markStatF[k][0] < ax) {
                        if (sx > ax) sx = ax;
                        else moveFlag = false;
                    }
                }
                if (ay != markStatF[k][1]) {
                    if (markStatF[k][1] > ay) {
                        if (sy < ay) sy = ay;
                        else moveFlag = false;
                    } else if (markStatF[k][1] < ay) {
                        if (sy > ay) sy = ay;
                        else moveFlag = false;
                    }
                }
                markStatF[k][0] = sx;
                markStatF[k][1] = sy;
            } else {
                // No transition running, so the marker is drawn where it already is.
                sx = markStatF[k][0];
                sy = markStatF[k][1];
            }

            // 棒グラフの情報を更新する
            ax = BASE_BAR_WIDTH_SPACE2 - 4; if (modeF == 1) {
                if (userCnt>0) {
                    ax = ax * (1.0f + 1.5f * (float)graphTotalData[k] / (float)userCnt);
                }

                // 選択肢の表示がない場合のみ関係線を書く
                for (int l=k+1; l<selectNum; l++) {
                    if (correlationData[k][l] > 0) {
                        if (releatedMode==0 || releatedMode==1) {
                            mPaint.setStrokeWidth(1 + (float) (correlationData[k][l] / correlationMax) * 10);
                            mPaint.setColor(Color.rgb(0, 0, 255));
                            canvas.drawLine(sx, sy, markStatF[l][0], markStatF[l][1], mPaint);
                            mPaint.setStrokeWidth(1);
                        }
                    } else if (correlationData[k][l] < 0) {
                        if (releatedMode==0 || releatedMode==-1) {
                            mPaint.setStrokeWidth(1 - (float) (correlationData[k][l] / -correlationMin) * 10);
                            mPaint.setColor(Color.rgb(255, 0, 0));
                            canvas.drawLine(sx, sy, markStatF[l][0], markStatF[l][1], mPaint);
                            mPaint.setStrokeWidth(1);
                        }
                    }
                }
            }

            // 棒グラフの変更
            if (markStatF[k][2] > ax) {
                markStatF[k][2]-= 4;
                if (markStatF[k][2] < ax) markStatF[k][2]= ax;
                else moveFlag = false;
            } else if (markStatF[k][2] < ax) {
                markStatF[k][2]+= 4;
                if (markStatF[k][2] > ax) markStatF[k][2]= ax;
                else moveFlag = false;
            }

            // 棒グラフのサイズ
            int maxLine = maxLineCnt;
            ax          = BASE_XPOS - BASE_BAR_WIDTH/2 + k*BASE_BAR_WIDTH_SPACE;
            bx          = ax + bbw;
            by          = BASE_YPOS;
            float rate  = 1;
            // In mode 1 every bar's target height becomes 0, so the bars shrink away.
            if (modeF == 1) rate = 0;

            // Target pixel height is proportional to the count, truncated to int; 5 of maxLine 10
            // with BASE_HEIGHT 300 gives 150 px, reached in steps of 40 px per frame.
            float target = (int)(graphTotalData[k]*bar_width / maxLine * rate);
            sy = graphStatF[k][0];
            if( target > sy ) {
                sy += 40.0f;
                if( target < sy ){
                    sy = target;
                } else moveFlag = false;
            } else if( target < sy ){
                sy -= 40.0f;
                if( target > sy ){
                    sy = target;
                } else moveFlag = false;
            }
            // With a choice selected, totals are drawn grey so the coloured overlay below stands
            // out.
            if (selectChoiceID != -1) mPaint.setColor(Color.rgb(182, 182, 182));
            else    mPaint.setColor(Color.rgb(colorTBL[k*3],colorTBL[k*3+1],colorTBL[k*3+2]));
            canvas.drawRect(ax, by-sy, bx, by, mPaint);
            graphStatF[k][0] = sy;

            // 個別選択のデータを描画
            if (selectChoiceID == -1) {
                // Stores the raw count, not a pixel height; the overlay animates from this value
                // once a choice is selected.
                graphStatF[k][1] = graphTotalData[k];
            } else if ( selectChoiceID>=0 ) {
                // The overlay height counts respondents who chose both k and the selected choice;
                // for k equal to the selection it is the diagonal count.
                target = (int)(graphData[k][selectChoiceID]*bar_width / maxLine * rate);
                sy = graphStatF[k][1];
                if( target > sy ) {
                    sy += 40.0f;
                    if( target < sy ){
                        sy = target;
                    } else moveFlag = false;
                } else if( target < sy ){
                    sy -= 40.0f;
                    if( target > sy ){
                        sy = target;
                    } else moveFlag = false;
                }
                graphStatF[k][1] = sy;
                // A bar of zero height is not drawn.
                if (sy > 0) {
                    mPaint.setColor(Color.rgb(colorTBL[k*3],colorTBL[k*3+1],colorTBL[k*3+2]));
                    canvas.drawRect(ax, by - sy, bx, by, mPaint);
                }
            }
        }

        // Both source sizes come from the width of icon 0 of the getIconImage2 set and serve as
        // square source rectangles for both icon sets.
        float bw = parentPtr.getIconImage2(0).getWidth();
        float bh = parentPtr.getIconImage2(0).getWidth();
        for (int k=0; k<selectNum; k++) {
            float left;
            float top;
            float iw   = markStatF[k][0]; // 表示位置
            float ih   = markStatF[k][1]; // 表示位置
            float is   = markStatF[k][2]; // サイズ
            // In relation mode 1 the enlarged alternate icon fades out over the first second while
            // the main icon is drawn on top; alpha 255 - (int)(255*0.25) gives 192 at a quarter
            // second.
            if (releatedMode == 1) {
                if (gameTime<1.0f && releatedChangeF) {
                    mPaint.setColor(Color.argb(255 - (int)(255.0f * gameTime), 255,255,255));
                    // The alternate icon is scaled by 52/44, so a size of 88 px becomes 104 px,
                    // centred on the same point.
                    left = is * 52.0f/44.0f; top  = is * 52.0f/44.0f;
                    ax   = iw - left/2.0f;
                    ay   = ih - top/2.0f;
                    canvas.drawBitmap(parentPtr.getIconImage2(k), new Rect(0, 0, (int) bh, (int) bh), new Rect((int) ax, (int) ay, (int) (ax+left), (int) (ay+top)), mPaint);
                    mPaint.setColor(Color.rgb(255,255,255));
                }

                left = is; top  = is;
                ax   = iw - left/2.0f;
                ay   = ih - top/2.0f;
                canvas.drawBitmap(parentPtr.getIconImage(k), new Rect(0, 0, (int)bw, (int)bw), new Rect((int)ax, (int)ay, (int)(ax+left), (int)(ay+top)), mPaint);
            } else {
                // For other relation modes the main icon fades out while the alternate icon fades
                // in with the rising alpha set at the end of this block.
                if (gameTime<1.0f && releatedChangeF) {
                    mPaint.setColor(Color.argb(255 - (int)(255.0f * gameTime), 255,255,255));
                    left = is; top  = is;
                    ax   = iw - left/2.0f;
                    ay   = ih - top/2.0f;
                    canvas.drawBitmap(parentPtr.getIconImage(k), new Rect(0, 0, (int)bw, (int)bw), new Rect((int)ax, (int)ay, (int)(ax+left), (int)(ay+top)), mPaint);
                    mPaint.setColor(Color.argb((int)(255.0f * gameTime), 255,255,255));
                }

                left = is * 52.0f/44.0f; top  = is * 52.0f/44.0f;
                ax   = iw - left/2.0f;
                ay   = ih - top/2.0f;
                canvas.drawBitmap(parentPtr.getIconImage2(k), new Rect(0, 0, (int) bh, (int) bh), new Rect((int) ax, (int) ay, (int) (ax+left), (int) (ay+top)), mPaint);
                // Restores an opaque paint so later drawing is not left translucent.
                if (gameTime<1.0f && releatedChangeF) mPaint.setColor(Color.rgb(255,255,255));
            }

       }

        // Ends the transition only when nothing in this frame was still moving, which lets
        // checkGraph report that redrawing can stop.
        if (modeChangeF && moveFlag) {
            modeChangeF = false;
            drawCalcFlag = false;
        }
        // Advanced after drawing, so the first frame after a change draws with gameTime 0.
        gameTime+=dt;
        mPaint.setTextSize(30);
        mPaint.setColor(Color.rgb(0, 0, 0));

    } // of onDraw

    //----------------------------------------------------
    //　モードの変更
    //----------------------------------------------------
    public void setModeSwitch(int mode) {
        // Repeating the current mode does nothing, so an ongoing animation is not restarted.
        if (modeF != mode) {
            modeF        = mode;
            modeChangeF  = true;
            drawCalcFlag = true;
            gameTime     = 0;
            // Each mode change resets the relation view to positive lines without a cross-fade.
            releatedMode = 1;
            releatedChangeF = false;

            //----------------------------------------
            // ランダム係数を利用可能にする
            //----------------------------------------
            if (modeF == 1) {
                // The seed rotates which slot each choice gets, via (k + baseSeed) % slot count in
                // setBasePos.
                baseSeed = rand.nextInt(100);
                setBasePos(0);
            }

            // Resets the clock so the first animation frame gets a small dt.
            oldDrawTime = System.currentTimeMillis();
        }
    } // of setModeSwitch

    //----------------------------------------------------
    //　選択中の選択肢を変更する
    //----------------------------------------------------
    public void setSelectChoice(int flag) {
        // 不正なIDの場合は何もしない
        if (flag >= LINE_SELECT_NUM || flag<-1 || flag>=selectNum) return;
        // Reselecting the same choice does not restart the animation.
        if (selectChoiceID != flag) {
            selectChoiceID = flag;
            drawCalcFlag   = true;
            modeChangeF    = true;
            gameTime       = 0;
            oldDrawTime = System.currentTimeMillis();
        }
    } // of setSelectChoice

    //----------------------------------------------------
    //　関係数の表示を切り替える
    //----------------------------------------------------
    public void setRelatedMode(int mode) {
        //----------------------------------------
        //　展開中マーカーの位置を更新する
        //----------------------------------------
        releatedMode    = mode;
        // Runs even when the mode is unchanged, so every call restarts the cross-fade and
        // recomputes the slots with the existing baseSeed.
        modeChangeF     = true;
        drawCalcFlag    = true;
        releatedChangeF = true;
        gameTime        = 0;
        oldDrawTime     = System.currentTimeMillis();
        // Passing the mode lets -1 reverse slot order; the new slots drive the markers only while
        // modeF is 1.
        setBasePos(releatedMode);
    }

    //----------------------------------------
    // 問題の選択肢数を設定する
    //----------------------------------------
    public void setSelectNum(int num) {
        // setParam takes its choices from the JSON choice array, not from this count.
        this.selectNum = num;
    } // of setSelectNum

    //----------------------------------------
    // 問題の名前を設定
    //----------------------------------------
    public void setQuestionName(String name) {
        // setParam and getBarName look the choices up under this name.
        this.qName = name;
    } // of setQuestionName

    //----------------------------------------
    // グラフ用のパラメータ計算
    //----------------------------------------
    public void setParam(JSONArray answer) {

        // グラフのデータが最大数未満の場合のみ計算する
        if (userCnt < 1000) {
            // Each accepted answer set triggers a redraw cycle so the bars animate to the new
            // counts.
            drawCalcFlag = true;
            modeChangeF  = true;

            // データを計算する
            try {
                // Any JSON failure jumps to the catch, skipping the correlation recompute, but
                // userCnt is still incremented below, leaving an all-zero ansMap row.
                JSONObject quesOB = SharedData.mAttendEntity.getJSONObject("questions");
                JSONArray array = quesOB.getJSONObject(qName).getJSONArray("choice");
                // Each answer is matched to the first choice with identical text; answers matching
                // no choice are ignored.
                for (int k=0; k<answer.length(); k++) {
                    String answerText = answer.get(k).toString();
                    for (int j = 0; j < array.length(); j++) {
                        String choiceText = array.get(j) + "";
                        if (answerText.equals(choiceText)) {
                            graphTotalData[j]++;
                            if (graphTotalData[j] > maxLineCnt) maxLineCnt = graphTotalData[j];
                            // The co-selection matrix changes only the first time this respondent
                            // picks j: e.g. answers [A, C] add 1 to [0][0], then to [2][0], [0][2]
                            // and [2][2].
                            if (ansMap[userCnt][j] == 0) {
                                for (int m = 0; m < LINE_SELECT_NUM; m++) {
                                    if (ansMap[userCnt][m] == 1) { graphData[j][m]++; graphData[m][j]++; }
                                }
                                graphData[j][j]++;
                            }
                            ansMap[userCnt][j] = 1;
                            break;
                        }
                    }
                }

                //----------------------------------------
                // データがある場合は計算をしなおす
                //----------------------------------------
                // データの初期化
                for(int l=0; l<LINE_SELECT_NUM; l++) {
                    for(int j=0; j<LINE_SELECT_NUM; j++) {
                        correlationData[l][j] = 0.0f;
                    }
                }

                // 総人数の計算
                int counted = userCnt + 1;

                // 分散を求める

                for (int k = 0; k < LINE_SELECT_NUM; k++) {
                    //----------------------------
                    // K番目の選択肢が選ばれた率
                    //----------------------------
                    double vk = (double)graphTotalData[k] / (double)counted;

                    //----------------------------
                    // K番目の選択肢以下について検討
                    //----------------------------
                    for (int j = k + 1; j < LINE_SELECT_NUM; j++) {
                        //----------------------------
                        // K番目とj番目の選択肢の選択数
                        //----------------------------
                        double vj     = 0;
                        // These accumulate the covariance and the two sums of squares of the 0/1
                        // choice columns over all respondents so far, giving a Pearson (phi)
                        // correlation.
                        double tCorre = 0;
                        double vv     = 0;
                        double vv2    = 0;

                        // K番目の選択肢に対するその他の選択肢の選択率
                        vj = (double)graphTotalData[j] / (double)counted;

                        //----------------------------
                        // 相関性の分母・分子を求める
                        //----------------------------
                        for (int l = 0; l < counted; l++) {
                            // Worked example with 4 respondents, column k = 1,1,0,0 and column j =
                            // 1,0,0,0: the covariance sum is 0.5, vv is 1 and vv2 is 0.75, so r =
                            // 0.5/√0.75 ≈ 0.577.
                            tCorre += (ansMap[l][j] - vj) * (ansMap[l][k] - vk);
                            vv   += (ansMap[l][k] - vk) * (ansMap[l][k] - vk);
                            vv2  += (ansMap[l][j] - vj) * (ansMap[l][j] - vj);
                        }

                        //----------------------------
                        // 相関性を求める
                        //----------------------------
                        double ret = tCorre/Math.sqrt((double)vv*(double)vv2);
                        // A choice chosen by nobody or by everyone has zero variance, so 0/0 gives
                        // NaN; it is replaced by 0.
                        if (Math.sqrt((double)vv*(double)vv2)==0) ret = 0;
                        // The cell was cleared above, so after += it holds just this call's value.
                        correlationData[k][j] += ret;
                        // The extremes only widen across calls and scale both line thickness and
                        // the layout forces.
                        if (correlationData[k][j] > correlationMax) correlationMax = correlationData[k][j];
                        if (correlationData[k][j] < correlationMin) correlationMin = correlationData[k][j];
                    }
                }

                // Logs the whole upper triangle on every call.
                for (int k = 0; k < LINE_SELECT_NUM; k++) {
                    Log.d("", "--" + k);
                    for (int j = k+1; j < LINE_SELECT_NUM; j++) {
                        Log.d("", "" + correlationData[k][j]);
                    }
                }

            } catch (Exception e) {
            }

            // ユーザー数
            userCnt++;
        }

        // テスト　
        for (int k=0; k<3; k++) {
            // Logs the first three rows of the co-selection matrix on every call, including calls
            // past the respondent cap.
            Log.d("", k+":" + graphData[k][0] + "," + graphData[k][1] + "," + graphData[k][2] );
        }

    } // of setParam

    //----------------------------------------
    //　表示対象があるかを確認する
    //----------------------------------------
    public boolean checkGraph() {
        // The caller polls this to decide whether another frame is needed.
        return drawCalcFlag;
    } // of checkGraph

    //----------------------------------------
    //　いずれの選択肢がタッチされたかをチェックする
    //----------------------------------------
    public int checkHitPoint(int x, int y) {
        // Uses the layout from the last onDraw; e.g. with BASE_XPOS 135, bar width 70 and spacing
        // 80, choice 0 spans x 100 to 170 and choice 1 spans 180 to 250.
        int retID  = -1;
        int left   = BASE_XPOS - BASE_BAR_WIDTH/2;
        int right  = left + BASE_BAR_WIDTH;
        int top    = BASE_YPOS - BASE_HEIGHT;
        int bottom = BASE_YPOS;

        //----------------------------------------
        //　他の選択肢よりタッチされたかをチェックする
        //----------------------------------------
        for (int k=0; k<selectNum; k++,left+=BASE_BAR_WIDTH_SPACE, right+=BASE_BAR_WIDTH_SPACE) {
            //----------------------------------------
            //　タッチの判定
            //----------------------------------------
            if (left<x && right>x && top<y && bottom>y) {
                retID = k;
                break;
            }
        }

        return retID;
    } // of checkHitPoint

    //----------------------------------------
    //　棒グラフのX位置を取得する
    //----------------------------------------
    public int getBarPosX(int graphID) {
        // Same left edge onDraw uses for bar graphID.
        return BASE_XPOS - BASE_BAR_WIDTH/2 + graphID * BASE_BAR_WIDTH_SPACE;
    } // of getBarPosX

    //----------------------------------------
    //　棒グラフのY位置を取得する
    //----------------------------------------
    public int getBarPosY(int graphID) {
        // The top of the chart area is the same for every bar, so graphID is not used.
        return BASE_YPOS - BASE_HEIGHT;
    } // of getBarPosY

    //----------------------------------------
    //　グラフの選択肢名を取得する
    //----------------------------------------
    public String getBarName(int graphID) {
        // Returned unchanged if the question or the index cannot be found.
        String name = "name";
        try {
            JSONObject quesOB = SharedData.mAttendEntity.getJSONObject("questions");
            JSONArray array = quesOB.getJSONObject(qName).getJSONArray("choice");
            name = "" + array.get(graphID);
        } catch (Exception e) {
        }
        return name;
    } // of getBarName

    //----------------------------------------
    //　グラフのパラメータを取得する
    //----------------------------------------
    public String getBarParam(int graphID) {
        //----------------------------------------
        //　パラメータを確認する
        //----------------------------------------
        String param2 = graphTotalData[graphID] + "(0%)";
        return param2;
    } // of getBarParam

    //----------------------------------------
    //　アイコン生成場所の設定を行う
    //----------------------------------------
    public void setBasePos(int releatedMode) {
        float  px,py;

        for (int k=0; k<selectNum; k++) {
            // Slots form groups on circles around a left centre (x + 200) and a right centre near
            // the right edge, all at BASE_YPOS2 - BASE_HEIGHT2/2; BASE_WIDTH2 and BASE_HEIGHT2
            // come from the last onDraw.
            px = BASE_XPOS2; py = BASE_YPOS2; double dr;
            if( selectNum <= 8 ){
                // Up to 8 choices: 4 slots 90° apart on a 200 px circle on each side, the right
                // group offset by 45°; e.g. kk = 1 gives dr = π/2, putting the marker 400 px right
                // of BASE_XPOS2.
                int kk = (k+baseSeed)%8;
                // Relation mode -1 ignores the seed and reverses order, so choice 0 takes slot 7.
                if (releatedMode == -1) kk = 7-k;
                if ( kk<=3 ){
                    dr = kk/4.0*Math.PI*2.0;
                    px = px + (float)Math.sin(dr)*200.0f + 200.0f;
                    py = py + (float)Math.cos(dr)*200.0f - (BASE_HEIGHT2/2);
                } else {
                    dr = -(kk-4)/4.0*Math.PI*2.0 + 0.25*Math.PI;
                    px = px + (float)Math.sin(dr)*200.0f + (BASE_WIDTH2-400);
                    py = py + (float)Math.cos(dr)*200.0f - (BASE_HEIGHT2/2);
                }
            } else if( selectNum <= 12 ){
                // 9 to 12 choices: 4 groups of 3, a 100 px and a 200 px circle on each side, with
                // angle offsets of 1.0, 1.7 and 2.5 radians separating the groups.
                int kk = (k+baseSeed)%12;
                if (releatedMode == -1) kk = 11-k;
                if ( kk<=2 ){
                    dr = kk/3.0*Math.PI*2.0;
                    px = px + (float)Math.sin(dr)*100.0f + 200.0f;
                    py = py + (float)Math.cos(dr)*100.0f - (BASE_HEIGHT2/2);
                } else if ( kk<=5 ){
                    dr = (kk-3)/3.0*Math.PI*2.0 + 1.0;
                    px = px + (float)Math.sin(dr)*200.0f + 200.0f;
                    py = py + (float)Math.cos(dr)*200.0f - (BASE_HEIGHT2/2);
                } else if ( kk<=8 ){
                    dr = (kk-6)/3.0*Math.PI*2.0 + 1.7;
                    px = px + (float)Math.sin(dr)*100.0f + (BASE_WIDTH2-300);
                    py = py + (float)Math.cos(dr)*100.0f - (BASE_HEIGHT2/2);
                } else {
                    dr = (kk-9)/3.0*Math.PI*2.0 + 2.5;
                    px = px + (float)Math.sin(dr)*200.0f + (BASE_WIDTH2-300);
                    py = py + (float)Math.cos(dr)*200.0f - (BASE_HEIGHT2/2);
                }
            } else {
                // 13 or more choices use the same scheme with 4 groups of 4 slots.
                int kk = (k+baseSeed)%16;
                if (releatedMode == -1) kk = 15-k;
                if ( kk<=3 ){
                    dr = kk/4.0*Math.PI*2.0;
                    px = px + (float)Math.sin(dr)*100.0f + 200.0f;
                    py = py + (float)Math.cos(dr)*100.0f - (BASE_HEIGHT2/2);
                } else if ( kk<=7 ){
                    dr = (kk-4)/4.0*Math.PI*2.0 + 1.0;
                    px = px + (float)Math.sin(dr)*200.0f + 200.0f;
                    py = py + (float)Math.cos(dr)*200.0f - (BASE_HEIGHT2/2);
                } else if ( kk<=11 ){
                    dr = (kk-8)/4.0*Math.PI*2.0 + 1.7;
                    px = px + (float)Math.sin(dr)*100.0f;
                    px = px +  (BASE_WIDTH2-300);
                    py = py + (float)Math.cos(dr)*100.0f - (BASE_HEIGHT2/2);
                } else {
                    dr = (kk-12)/4.0*Math.PI*2.0 + 2.5;
                    px = px + (float)Math.sin(dr)*200.0f;
                    px = px +  (BASE_WIDTH2-300);
                    py = py + (float)Math.cos(dr)*200.0f - (BASE_HEIGHT2/2);
                }
            }

            //----------------------------------------
            //　基本マーカー位置を変更する
            //----------------------------------------
            baseMarkPos[k][0] = px;
            baseMarkPos[k][1] = py;
        }

        //----------------------------------------
        //　関係数を元に表示位置の調整を行う
        //----------------------------------------
        calcCorrelationGraph();
    } // of setBasePos

    //------------------------------------------------
    //　相関性に基づいて生成位置を変更する
    //------------------------------------------------
    public void calcCorrelationGraph() {
        //------------------------------------------------
        //　一番関係の強い線に対する比率を計算する
        //------------------------------------------------
        float offSetX,offSetY;
        double dist;
        double corr = 0.0f;

        //----------------------------------------
        //　正と負の相関がそろっていない場合は何もしない
        //----------------------------------------
        if (correlationMax <=0.0f || correlationMin>=0.0f) return;

        //----------------------------------------
        //　正負の大きい方を基準にする
        //----------------------------------------
        corr = correlationMax;
        // Normalises by the larger magnitude, so every pair's rate lies between -1 and 1.
        if (!(correlationMax > -correlationMin)) corr = -correlationMin;

        //----------------------------------------
        //　バネの修正案にしたがって座標を変更する
        //----------------------------------------
        for (int cnt=0; cnt<50; cnt++) {
            //----------------------------------------
            //　座標を変更する
            //----------------------------------------
            if ((calcCnt&1) == 0) {
                //----------------------------------------
                //　オブジェクトを全く走査する
                //----------------------------------------
                for( int k=0; k<selectNum; k++ ){
                    for( int j=k+1; j<selectNum; j++ ){
                        // A positive rate pulls a pair together and a negative one pushes it
                        // apart, each marker by rate/1500 of their offset; at 300 px apart with
                        // rate 1, each moves 0.2 px per step.
                        float rate   = (float)(correlationData[k][j] / corr);
                        offSetX = baseMarkPos[k][0] - baseMarkPos[j][0];
                        offSetY = baseMarkPos[k][1] - baseMarkPos[j][1];
                        dist = Math.sqrt(offSetX*offSetX + offSetY*offSetY);
                        // Pairs within 20 px are left alone, so the pulling stops before markers
                        // overlap completely.
                        if (dist > 20.0) {
                            offSetX = offSetX/1500.0f*-rate;
                            offSetY = offSetY/1500.0f*-rate;

                            // バネ自体の動き
                            baseMarkPos[k][0] += offSetX; baseMarkPos[k][1] += offSetY;
                            baseMarkPos[j][0] -= offSetX; baseMarkPos[j][1] -= offSetY;
                        }
                    }
                }
            } else {
                //----------------------------------------
                //　オブジェクトを全く走査する
                //----------------------------------------
                for (int k = selectNum - 1; k >= 0; k--) {
                    for (int j = selectNum - 1; j>= k + 1; j--) {
                        float rate = (float) (correlationData[k][j] / corr);
                        offSetX = baseMarkPos[k][0] - baseMarkPos[j][0];
                        offSetY = baseMarkPos[k][1] - baseMarkPos[j][1];
                        dist = Math.sqrt(offSetX * offSetX + offSetY * offSetY);
                        if (dist > 20.0) {
                            offSetX = offSetX / 1500.0f * -rate;
                            offSetY = offSetY / 1500.0f * -rate;
                            // バネ自体の動き
                            baseMarkPos[k][0] += offSetX;
                            baseMarkPos[k][1] += offSetY;
                            baseMarkPos[j][0] -= offSetX;
                            baseMarkPos[j][1] -= offSetY;

                            // 壁を考慮する
                            if (baseMarkPos[k][0] < 20.0f) baseMarkPos[k][0] = 20.0f;
                            if (baseMarkPos[k][0] > BASE_WIDTH2 - 20) baseMarkPos[k][0] = BASE_WIDTH2 - 20;
                            if (baseMarkPos[j][0] < 40.0f) baseMarkPos[j][0] = 40.0f;
                            if (baseMarkPos[j][0] > BASE_WIDTH2 - 20) baseMarkPos[j][0] = BASE_WIDTH2 - 20;
                            if (baseMarkPos[k][1] < 20.0f) baseMarkPos[k][1] = 20.0f;
                            if (baseMarkPos[k][1] > BASE_HEIGHT2 - 20) baseMarkPos[k][1] = BASE_HEIGHT2 - 20;
                            if (baseMarkPos[j][1] < 40.0f) baseMarkPos[j][1] = 40.0f;
                            if (baseMarkPos[j][1] > BASE_HEIGHT2 - 20) baseMarkPos[j][1] = BASE_HEIGHT2 - 20;
                        }
                    }
                }
            }
            // Counts every step so the next step uses the other sweep direction.
            calcCnt++;
        }
    } // of calcCorrelationGraph

} // of LineGraph3
