/*
 * Holds one global debug message string, which initDebugMessage resets to empty.
 */
package jp.welvatro.respon;

public class DebugHelper {
	public static String DebugMessage = "";
	public static void initDebugMessage(){
		DebugMessage = "";
	}
}
