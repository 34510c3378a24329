/*
 * A GridView that sizes itself to hold every item instead of scrolling: its width is the column
 * count times 150 dp, and its height is the row count times 150 dp.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

// Viewの大きさをコードで指定する

public class IconGridView extends GridView {

    private static final int COLUMN_SIZE = 150; // 単位:dp

    public IconGridView(Context context) {
        super(context);
    }

    public IconGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int columnSize = getNumColumns();
        // dpをpxに単位変換
        int itemSize = Math.round(getResources().getDisplayMetrics().density * COLUMN_SIZE);

        // 指定する幅は、列数*カラムのサイズとする
        int dynamicWidth = columnSize * itemSize;

        // 指定する高さは、項目数を列数で割り、ceilで切り上げてrow数をだし、カラムのサイズをかける
        int dynamicHeight = (int) (itemSize * Math.ceil((float)getAdapter().getCount() / columnSize));

        // 求めた値でセットする
        setMeasuredDimension(dynamicWidth, dynamicHeight);
    }
}
