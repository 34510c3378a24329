/*
 * Turns URL-like text in a TextView into tappable spans and reports taps to a caller-supplied
 * listener. autoLink copies the text into a SpannableString, colors text past 2000 characters red,
 * wraps each pattern match in a SensibleUrlSpan and installs a new SensibleLinkMovementMethod.
 * When a touch is released, the movement method finds the span under the finger, lets it open its
 * URL only if the URL still fully matches its pattern, and records the result. The view's click
 * listener then reads that record to call onLinkClicked or onClicked.
 */
package jp.welvatro.respon.common;

import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LinkUtils {

    /**
     * Case-insensitive: matches http, https or ftp, then :// and a run of the listed URL
     * characters, so a space or any character outside that set ends the link. Group 1 covers the
     * whole match and is the part autoLink turns into a span.
     */
    public static final Pattern URL_PATTERN = Pattern
        .compile("(?i)((https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+))");

    private static boolean checkLength;

    public static void autoLink(TextView target, final OnClickListener listener) {
        checkLength = false;
        autoLink(target, listener, null);
    }

    public static void autoLink(TextView target, final OnClickListener listener, final boolean checkLengthFlg) {
        checkLength = checkLengthFlg;
        autoLink(target, listener, null);
    }

    public static void autoLink(TextView target, final OnClickListener listener, String pattern) {
        final String targetString = target.getText().toString();
        // Empty or null text returns early, leaving the view's text, movement method and click
        // listener unchanged.
        if (TextUtils.isEmpty(targetString))
            return;
        Spannable spannable = new SpannableString(targetString);
        // 2000文字を超えた部分は赤字で表示する
        if(targetString.length() > 2000) {
            // For a 2500-character text, the red span covers offsets 2000 to 2499.
            spannable.setSpan(new ForegroundColorSpan(Color.RED), 2000,
                targetString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        Pattern patternObject = null;
        // A null or empty pattern selects URL_PATTERN. A custom pattern must define capturing
        // group 1, since the loop reads group(1).
        if (TextUtils.isEmpty(pattern)) {
            patternObject = URL_PATTERN;
        } else {
            patternObject = Pattern.compile(pattern);
        }

        Matcher matcher = patternObject.matcher(targetString);
        while (matcher.find()) {
            // Each span keeps the pattern so a tap can check its URL again. With a custom pattern
            // whose group 1 alone does not fully match the pattern, taps on that span never open
            // it.
            SensibleUrlSpan span = new SensibleUrlSpan(matcher.group(1), patternObject);
            spannable.setSpan(span, matcher.start(1), matcher.end(1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        target.setText(spannable, TextView.BufferType.SPANNABLE);
        // A new instance is created on each call, and the click listener below captures it to
        // learn what the last touch hit.
        SensibleLinkMovementMethod method = new SensibleLinkMovementMethod();
        target.setMovementMethod(method);
        if (listener != null) {
            target.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    // This reads the state recorded on the last ACTION_UP. A tap on a span whose
                    // URL fails the pattern check therefore counts as a plain click.
                    if (method.isLinkClicked()) {
                        listener.onLinkClicked(method.getClickedLink());
                    } else {
                        listener.onClicked();
                    }
                }

            });
        }
    }


    public interface OnClickListener {
        /**
         * リンク以外のViewが押された場合に呼び出される.
         */
        void onClicked();

        /**
         * リンクが押された場合に呼び出される.
         */
        void onLinkClicked(String link);
    }

    public static class SensibleUrlSpan extends URLSpan {

        private Pattern mPattern;

        public SensibleUrlSpan(String url, Pattern patternObject) {
            super(url);
            mPattern = patternObject;
        }

        /**
         * URLがパターンに一致する場合のみクリック処理を行う
         *
         * @return パターンに一致した場合 true
         */
        public boolean onClickSpan(View view) {
            // URLSpan.onClick opens the URL with an ACTION_VIEW intent, so it runs only for full
            // matches.
            boolean isUrl = mPattern.matcher(getURL()).matches();
            if (isUrl) {
                super.onClick(view);
            }
            return isUrl;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Keeps the link color that URLSpan applies and removes only the underline.
            ds.setUnderlineText(false);
        }
    }

    /**
     * タッチ位置のリンクを判定し、クリックされたリンクを保持する
     *
     * @see android.text.method.LinkMovementMethod
     */
    static class SensibleLinkMovementMethod extends LinkMovementMethod {
        private boolean mLinkClicked = false;
        private String mClickedLink = null;

        public boolean onTouchEvent(android.widget.TextView widget,
                android.text.Spannable buffer,
                android.view.MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP) {
                // Cleared on every release so that a tap outside any link does not report the
                // previous link.
                mLinkClicked = false;
                mClickedLink = null;
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Converts view coordinates to layout coordinates. A touch at x=120 with 20 px of
                // total left padding and no scroll becomes x=100.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                if (0 != link.length) {
                    // The cast holds for spans added by autoLink. When several spans cover the
                    // offset, the first one is used.
                    SensibleUrlSpan span = (SensibleUrlSpan) link[0];
                    mLinkClicked = span.onClickSpan(widget);
                    mClickedLink = span.getURL();
                    // A hit consumes the event without calling the superclass, so
                    // LinkMovementMethod's own link click never fires.
                    return mLinkClicked;
                }
            }
            // All other events go to the superclass, but false is returned whatever the superclass
            // returns.
            super.onTouchEvent(widget, buffer, event);
            return false;
        }

        /**
         * Determine if a link was clicked
         *
         * @return true if a link was clicked
         */
        public boolean isLinkClicked() {
            return mLinkClicked;
        }

        /**
         * URL of the clicked link
         *
         * @return clicked URL
         */
        public String getClickedLink() {
            return mClickedLink;
        }

    }
}
