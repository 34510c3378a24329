/*
 * Data holder for one settings-list row. The constructors taking isSep with or without isLineType
 * store isSep directly. The isTitle/isActive constructors instead put the separator argument in
 * isSep2, set checkMark for non-title rows, and copy isSep2 into isSep only for titles. Only the
 * last constructor sets value2 and value2F; the others leave "" and false.
 */
package jp.welvatro.respon.view;

public class SettingItemData {
	String name;
	String value;
	
	String value2= "";
	boolean value2F= false;
	boolean isSep;
	boolean isSep2;
	boolean isTitle;
	boolean isActive;
	boolean checkMark = false;
	int  isLineType=0;

	public SettingItemData(String name,String value,boolean isSep){
		this.name = name;
		this.value = value;
		this.isSep = isSep;
		isSep2 = false;
		isTitle = false;
		isActive = false;
		checkMark = false;
		isLineType=0;
		value2F = false;
	}
	
	public SettingItemData(String name,String value,boolean isSep,int isLineType){
		this.name = name;
		this.value = value;
		this.isSep = isSep;
		isSep2 = false;
		isTitle = false;
		isActive = false;
		checkMark = false;
		this.isLineType = isLineType;
		value2F = false;
	}
	
	

	public SettingItemData(String name,String value,boolean isSep,boolean isTitle,boolean isActive){
		this.name = name;
		this.value = value;
		this.isSep = false;
		this.isSep2 = isSep;
		this.isTitle = isTitle;
		this.isActive = isActive;
		if(!isTitle){
			checkMark = true;
		}else{
			checkMark = false; 
			// For example, isSep=true with isTitle=true sets both isSep and isSep2 true. With
			// isTitle=false, isSep stays false while isSep2 and checkMark are true.
			this.isSep = isSep2;
		}
		isLineType=0;
		value2F = false;
	}
	
	public SettingItemData(String name,String value,boolean isSep,boolean isTitle,boolean isActive,int isLineType){
		this.name = name;
		this.value = value;
		this.isSep = false;
		this.isSep2 = isSep;
		this.isTitle = isTitle;
		this.isActive = isActive;
		if(!isTitle){
			checkMark = true;
		}else{
			checkMark = false; 
			this.isSep = isSep2;
		}
		this.isLineType =  isLineType;
		value2F = false;
	}
	
	public SettingItemData(String name,String value,boolean isSep,int isLineType,String value2,boolean value2F){
		this.name = name;
		this.value = value;
		this.isSep = isSep;
		this.isSep2 = false;
		this.isTitle = false;
		this.isActive = false;
		checkMark = false;
		this.isLineType =  isLineType;
		this.value2 = value2;
		this.value2F = value2F;
	}
}
