/*
 * Stand-in for one slice of HoloGraph's pie chart (com.echo.holographlibrary.PieSlice, a customised
 * fork that is not served anywhere), written from its callers in this app (view/PlayerFragment.java):
 * colour, title, value animated towards a goal value, a background picture and an alpha.
 */
package com.echo.holographlibrary;

import android.graphics.Path;
import android.graphics.Region;

public class PieSlice {

	private int mColor = 0xFF33B5E5;
	private int mSelectedColor = -1;
	private String mTitle = "";
	private float mValue;
	private float mOldValue;
	private float mGoalValue;
	private int mBackground = 0;
	private int mBitmapWidth;
	private int mBitmapHeight;
	private int mIndexID;
	private float mAlpha = 1f;

	// where the graph last drew this slice (for taps)
	final Path mPath = new Path();
	final Region mRegion = new Region();

	public int getColor() { return mColor; }
	public void setColor(int color) { mColor = color; }
	public int getSelectedColor() { return mSelectedColor == -1 ? mColor : mSelectedColor; }
	public void setSelectedColor(int selectedColor) { mSelectedColor = selectedColor; }
	public String getTitle() { return mTitle; }
	public void setTitle(String title) { mTitle = title; }
	public float getValue() { return mValue; }
	public void setValue(float value) { mValue = value; }
	public float getGoalValue() { return mGoalValue; }
	public void setGoalValue(float goalValue) { mGoalValue = goalValue; }
	public int getBackground() { return mBackground; }
	public void setBackground(int drawableId) { mBackground = drawableId; }
	public void setBitmapSize(int width, int height) { mBitmapWidth = width; mBitmapHeight = height; }
	public int getBitmapWidth() { return mBitmapWidth; }
	public int getBitmapHeight() { return mBitmapHeight; }
	public int getIndexID() { return mIndexID; }
	public void setIndexID(int indexID) { mIndexID = indexID; }
	public float getAlpha() { return mAlpha; }
	public void setAlpha(float alpha) { mAlpha = alpha; }

	float getOldValue() { return mOldValue; }
	void setOldValue(float oldValue) { mOldValue = oldValue; }
}
