/*
 * Lets native code overlay an Android WebView on the activity, move and resize it, load URLs, show
 * or hide it and remove it, with the end of each page load reported back through the native
 * onDataLoadOver. setJavaActivity builds the shared instance kept in selfInstance, and its
 * constructor stores the activity in the static actInstance that every method uses. Each public
 * method only logs and posts its work through runOnUiThread, so calls made from any thread run
 * later, in order, on the UI thread. displayWebView has to run before the other methods, since
 * they read m_webView.
 */
package org.cocos2dx.lib.ccxwebview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class CCXWebview
{
	/**
	 * Overwrites the static actInstance, so the most recently built instance decides which
	 * activity hosts the view.
	 */
	public CCXWebview(Activity act)
	{
		actInstance = act;
	}
	
    private WebView				m_webView		= null;
    private LinearLayout		m_webLayout		= null;
    public static Activity		actInstance		= null;
	public static CCXWebview	selfInstance	= null;
	/**
	 * Returns the CCXWebview instance, not the activity. It is null until setJavaActivity is called.
	 */
	public static Object getJavaActivity()
	{
	    return selfInstance;
	}
	public static void setJavaActivity(Activity activity)
	{
	    selfInstance = new CCXWebview(activity);
	}
	
	// 加载显示WebView用的方法.
    public void displayWebView(final int x, final int y, final int width, final int height)
    {
    	Log.e("yoyo", "displayWebView:" + x + "," + y + "," + width+ "," + height);
        
    	// The view work must happen on the UI thread, so this method returns before the WebView
    	// exists.
    	actInstance.runOnUiThread(new Runnable()
    	{
	    	@Override
    		public void run()
    		{
	    		// 再次显示时先移除上一次的布局和WebView
	    		if (m_webLayout != null)
	    			((ViewGroup)m_webLayout.getParent()).removeView(m_webLayout);
	    		if (m_webView != null)
	    			m_webView.destroy();
	    		m_webLayout = new LinearLayout(actInstance); 
	    		
	    		// The layout fills the content area, so the margins set below place the WebView
	    		// relative to its top left corner.
	    		actInstance.addContentView(m_webLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    		
	            m_webView = new WebView(actInstance);
	            m_webLayout.addView(m_webView);
	               
	            // The cast holds because addView to a LinearLayout gave the WebView LinearLayout
	            // parameters. For example, displayWebView(10, 20, 300, 200) puts it 10 pixels from
	            // the left and 20 from the top, at 300 by 200 pixels.
	            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)m_webView.getLayoutParams();
	            lp.leftMargin = x;
	            lp.topMargin = y;
	            lp.width = width;
	            lp.height = height;
	            m_webView.setLayoutParams(lp);
	               
	            m_webView.setPadding(0, 0, 0, 0); 
	            m_webView.requestFocusFromTouch();
	               
	            WebSettings wbSettings = m_webView.getSettings();
	            wbSettings.setJavaScriptEnabled(true);
	            wbSettings.setPluginsEnabled(true);
	            wbSettings.setAllowFileAccess(true);
	            wbSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	            wbSettings.setLoadsImagesAutomatically(true);
	            wbSettings.setUseWideViewPort(false);
	            wbSettings.setSupportZoom(true);
	            wbSettings.supportMultipleWindows();
	              
	            // Colour 0 is fully transparent, so the game shows through where the page draws
	            // nothing.
	            m_webView.setBackgroundColor(0);
	              
	            m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	            m_webView.getSettings().setAppCacheEnabled(false);
	              
	            m_webView.setWebViewClient(new WebViewClient()
	            {
	            	@Override
	            	public boolean shouldOverrideUrlLoading(WebView view, String url)
	            	{
	                    // Returning false lets this WebView load the link itself, so no other app
	                    // is opened.
	                    return false; //使用本窗口打开新链接
	                }
	                
	            	@Override
	                public void onPageFinished(WebView view, String url)
	                {
	            		super.onPageFinished(view, url);
	                    // Called on success and on error, so the native side hears once per load
	                    // whichever way it ends.
	                    onDataLoadOver();
	                }
	                
	            	@Override
	                public void onPageStarted(WebView view, String url,	Bitmap favicon)
	                {
	            		super.onPageStarted(view, url, favicon);
	                }
	
	                @Override
	                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	                {
	                    super.onReceivedError(view, errorCode, description, failingUrl);
	                    onDataLoadOver();
	                }
	                
	            });
    		}
    	});
    }
	
	// 结束显示和移除WebView用的方法.
	public void removeWebView()
	{
		Log.e("yoyo", "removeWebView");	    
		
		actInstance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Must follow displayWebView; afterwards m_webView is null, so setVisible,
				// updateURL and the setters need a new displayWebView.
				m_webLayout.removeView(m_webView);
				m_webView.destroy();
			    m_webView = null;
			}
		});
	}
	
	// 显示或者隐藏WebView用的方法.
	public void setVisible(final boolean visible)
	{
		Log.e("yoyo", "setVisible:" + visible);
		
		actInstance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (visible)
				{
			    	m_webView.setVisibility(View.VISIBLE);
				}
				else
				{
			    	// INVISIBLE hides the view but keeps its place in the layout.
			    	m_webView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	// 更新WebView的URL用的方法.
	public void updateURL(final String url)
	{
    	Log.e("yoyo", "updateURL:" + url);
		
		actInstance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_webView.loadUrl(url);
			}
		});
	}
	
	// 动态设置WebView的尺寸用的方法.
	public void setWebViewContentSize(final int width, final int height)
	{
    	Log.e("yoyo", "setWebViewContentSize:" + width + "," + height);
	    
		actInstance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Only the size changes; the margins from displayWebView or setWebViewPosition are
				// kept.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)m_webView.getLayoutParams();
				lp.width = width;
				lp.height = height;
				m_webView.setLayoutParams(lp);
			}
		});
	}
	
	// 动态设置WebView的位置用的方法.
	public void setWebViewPosition(final int x, final int y)
	{
		Log.e("yoyo", "setWebViewPosition:" + x + "," + y);
	    
		actInstance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)m_webView.getLayoutParams();
				lp.leftMargin = x;
				lp.topMargin = y;
				m_webView.setLayoutParams(lp);
			}
		});
	}
	
	/**
	 * Implemented in native code and called from the WebViewClient on the UI thread.
	 */
	public native void onDataLoadOver();
}
