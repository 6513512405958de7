/*
 * Measures text with one shared Paint that setNativePaint configures, so setNativePaint must run
 * first for measureText to use the chosen font and size.
 */
package org.cocos2dx.xExtern;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class XFontMethod{
	public static Paint m_paint = new Paint();
	
	public static float measureText(String text, int start, int end){
		return m_paint.measureText(text, start, end);
	}
	
	public static void setNativePaint(String name, float size){
		m_paint.setColor(Color.WHITE);
		m_paint.setTextSize(size);
		m_paint.setAntiAlias(true);
        // A name ending in ".ttf" is read as a font file path; any other name is used as a family
        // name.
        if(name.endsWith(".ttf")){
        	try{
        		m_paint.setTypeface(Typeface.createFromFile(name));
        	}catch(RuntimeException e){
        		// 找不到字体文件时使用系统字体
        		m_paint.setTypeface(Typeface.create(name, Typeface.NORMAL));
        	}
        }else{
        	m_paint.setTypeface(Typeface.create(name, Typeface.NORMAL));
        }
	}
}
