/*
 * Holds a mutable width and height as floats, with getters, setters and a printable form.
 */
package com.talrevex.main.Utility;

public class CGSize {

	float mWidth;
	float mHeight;
	
	public float GetWidth() {
		return mWidth;
	}
	
	public void SetWidth(float width){
		mWidth = width;
	}

	public float GetHeight() {
		return mHeight;
	}
	
	public void SetHeight(float height){
		mHeight = height;
	}
	
	public CGSize(int width, int height){		
		mWidth = width;
		mHeight = height;
	}
	
	@Override
	public String toString() {
		// Width 3 and height 4 print as "CGSize( 3.000000 - 4.000000 )"; %f follows the default
		// locale's decimal mark.
		return String.format("CGSize( %f - %f )", mWidth, mHeight);
	}
	
}
