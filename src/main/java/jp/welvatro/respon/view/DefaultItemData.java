/*
 * Holds one list row: a name, a value, and whether the row is a section separator.
 */
package jp.welvatro.respon.view;

public class DefaultItemData {
	String name;
	String value;
	boolean isSep;

	public DefaultItemData(String name, String value, boolean isSep){
		this.name = name;
		this.value = value;
		this.isSep = isSep;
	}
}
