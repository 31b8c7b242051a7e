/*
 * Keeps links inside a WebView and updates the browser controls around it. Loading a page shows
 * the progress bar; when the page is done the bar is hidden and the back and forward buttons are
 * dimmed or brightened to match the history.
 */
package de.mirorix.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class MyWebViewClient extends WebViewClient {
	private ProgressBar progress;
	/**
	 * The code never checks these for null, so both must be set, while the progress bar may be
	 * null.
	 */
	private ImageButton buttonBack, buttonForward;
	public MyWebViewClient(ProgressBar progress, ImageButton buttonBack, ImageButton buttonForward) {
		super();
		
		this.progress = progress;
		this.buttonBack = buttonBack;
		this.buttonForward = buttonForward;
	}

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true keeps the link in this WebView rather than
        // passing it to another app.
        view.loadUrl(url);
        return true;
    }
    
    @Override
    public void onPageFinished(WebView webview, String url) {
    	// hide progress bar
    	if (progress != null) {
    		if (progress.isShown()) {
    			progress.setVisibility(View.GONE);
    		}
    	}
    	
    	// check if forward button should be enabled or disabled
    	if (webview.canGoForward()) {
    		// Alpha 255 is fully opaque; 102 is about 40%. The button is only dimmed and still
    		// receives taps.
    		buttonForward.getBackground().setAlpha(255);
    	} else {
    		buttonForward.getBackground().setAlpha(102);
    	}
        // The new alpha shows only after the button is redrawn.
        buttonForward.invalidate();
        
        
    	// check if back button should be enabled or disabled
    	if (webview.canGoBack()) {
        	buttonBack.getBackground().setAlpha(255);
    	} else {
    		buttonBack.getBackground().setAlpha(102);
		}
        buttonBack.invalidate();
    }
    
    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
    	// show progress bar
    	if (progress != null) {
    		progress.setVisibility(View.VISIBLE);
    	}
    }
}
