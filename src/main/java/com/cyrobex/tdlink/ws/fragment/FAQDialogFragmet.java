/*
 * A dialog that shows a web page in a WebView. newInstance stores the URL in the arguments, and
 * onCreateView only inflates the layout and finds the WebView. Each onStart first resizes the
 * WebView to the screen minus fixed margins and then loads the URL, so the page loads again every
 * time the dialog starts.
 */
package com.cyrobex.tdlink.ws.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.util.GuiUtils;

import java.util.Map;

public class FAQDialogFragmet extends NoFrameDialogFragmetBase {
	
	private WebView mContent;
	
    public static FAQDialogFragmet newInstance(String url)
    {
    	FAQDialogFragmet f=new FAQDialogFragmet(); 
    	Bundle args = new Bundle();
        // Keeping the URL in the arguments lets a fragment the framework recreates load the same
        // page.
        args.putString("URL", url);
        f.setArguments(args);
        return f;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.faq_dialog, container,
				false);
		findViews(view);
		return view;
	}

	
	@Override
	public void onStart(){
		super.onStart();
		setDialogSize();
		setContent();
	}
	
	private void findViews(View view){
		mContent=(WebView) view.findViewById(R.id.wv_faq_content);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setContent(){
		String url=getArguments().getString("URL");
		// JavaScript is turned on for every page this dialog loads, including links followed
		// inside it.
		mContent.getSettings().setJavaScriptEnabled(true);
		mContent.setWebViewClient(new WebViewClient() { 
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)  
            {  
                /* load links inside this webview instead of the system's default browser */  
	            view.loadUrl(url);  
	            return true;  
	        } 
		}); 
		mContent.loadUrl(url);
	}
	
	/**
	 * The width is the screen width minus two 24 dp margins, and the height is the screen height
	 * minus two 96 dp margins. For example, if the margins convert to 72 and 288 px on a 1080x1920
	 * screen, the width is 1080-72-72 = 936 and the height is 1920-288-288 = 1344.
	 */
	private void setDialogSize() {
		float paddingLeft = GuiUtils.convertTypeValueToPixel(getActivity(),
				24, TypedValue.COMPLEX_UNIT_DIP);
		float paddingRight = GuiUtils.convertTypeValueToPixel(getActivity(),
				24, TypedValue.COMPLEX_UNIT_DIP);
		float paddingTop = GuiUtils.convertTypeValueToPixel(getActivity(), 96,
				TypedValue.COMPLEX_UNIT_DIP);
		float paddingBottom = GuiUtils.convertTypeValueToPixel(getActivity(),
				96, TypedValue.COMPLEX_UNIT_DIP);

		Map<String, Integer> screenResolutionMap = GuiUtils
				.getScreenResolution(getActivity());
		// The map must hold the SCREEN_HEIGHT and SCREEN_WIDTH keys, or unboxing the missing value
		// throws a NullPointerException.
		int height = Math.round(screenResolutionMap.get("SCREEN_HEIGHT")
				- paddingTop - paddingBottom);
		int width = Math.round(screenResolutionMap.get("SCREEN_WIDTH")
				- paddingLeft - paddingRight);
		// The cast needs the WebView's layout params to be FrameLayout params, or it throws
		// ClassCastException. When no params exist yet, new ones are made with the computed size.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContent
				.getLayoutParams();
		if (lp == null) {
			lp = new FrameLayout.LayoutParams(width, height);
		} else {
			lp.width = width;
			lp.height = height;
		}
		mContent.setLayoutParams(lp);
	}
	
}
