/*
 * Builds android.util.Log tags from an object's simple class name, cut to at most 23 characters.
 */
package jp.welvatro.respon.common;

/**
 * ログ用のTAG出力ユーティリティ
 */

public class LogUtil {

    /**
     * android.util.Logのタグは23文字までしか出力してはいけない
     */
    private static final int MAX_TAG_SIZE = 23;

    /**
     * Logのタグ(コンソール上またはファイル上のログに表示されるログの頭の部分)
     *
     * @return タグ名(23文字まで)
     */
    public static String TAG(Object object) {
        String simpleName = object.getClass().getSimpleName();
        // シンプルクラス名の文字数が23未満
        if (simpleName.length() < MAX_TAG_SIZE) {
            return simpleName;
        } else {
            return simpleName.substring(0, MAX_TAG_SIZE);
        }
    }
}
