/*
 * A Button whose text is drawn in a typeface read from the asset fontawesome-webfont.ttf. Both
 * constructors call applyIconTypeface after the superclass setup, and the Typeface is kept in a
 * static cache that every instance shares, so later buttons reuse it.
 */
package com.RaltaLor.example;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.Button;

public class ButtonAwesome extends Button {

	private static LruCache<String, Typeface> typefaceCache = new LruCache<String,Typeface>(12);
	
    public ButtonAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyIconTypeface();
    }

    public ButtonAwesome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyIconTypeface();
    }
    
    public void applyIconTypeface(){
    	String iconTypeface = "FONTAWESOME";
    	Typeface icon = typefaceCache.get(iconTypeface);
    	
    	// Only a cache miss reads the asset, and the result is stored under the fixed key.
    	if(icon == null){
    	    icon = Typeface.createFromAsset(getContext()
    	            .getAssets(), "fontawesome-webfont.ttf");
    	    typefaceCache.put(iconTypeface, icon);
    	}
    	
        this.setTypeface(icon);
    }
	
}
