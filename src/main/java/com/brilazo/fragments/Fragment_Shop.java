/*
 * Shows a web store page inside an embedded WebView, with a progress bar and back/forward arrows.
 * onCreateView reports fragment number 10 to the hosting activity and sets up the WebView for
 * JavaScript and zoom. It installs a chrome client that shows or hides the progress bar, and a
 * WebViewClientButtons client that keeps navigation inside the view. After each page finishes
 * loading, that client shows each arrow only when the WebView history allows a move in that
 * direction, and a click on an arrow steps through the history.
 */
package com.brilazo.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brilazo.echevarne.MainActivity;
import com.brilazo.echevarne.R;

public class Fragment_Shop extends Fragment {

	View view;
	MainActivity activity;
	WebView wv;
	private ProgressBar progress;
	ImageView webBack;
	ImageView webForward;
	@SuppressWarnings("static-access")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_shop, container, false);

		//indica a la actividad padre el fragment activo
		activity = (MainActivity) getActivity();
		// The activity is told 10 so it knows the shop is on screen; getActivity() is cast to
		// MainActivity, so this fragment can only be hosted by that activity.
		activity.setNumFragment(10);
		
		wv = (WebView) view.findViewById(R.id.webview);
		progress = (ProgressBar) view.findViewById(R.id.progresDialog);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		wv.setScrollBarStyle(wv.SCROLLBARS_INSIDE_OVERLAY );
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false); 

		
		//Enable zoom a la web
		wv.getSettings().setSupportZoom(true);
		// Overview mode together with a wide viewport opens the page zoomed out to fit its full
		// width, and the built-in controls let the user zoom back in.
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setBuiltInZoomControls(true);
	
		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The progress parameter shadows the field, hence Fragment_Shop.this; any value
				// below 100, e.g. 45, keeps the bar visible, and it hides once loading reports
				// 100.
				if(progress >= 100) {
					Fragment_Shop.this.progress.setVisibility(wv.INVISIBLE);
				} else {
					Fragment_Shop.this.progress.setVisibility(wv.VISIBLE);
				}
			}
		});
		
		//comprovamos si se carga en el mismo webview la web o no 
		wv.setWebViewClient(new WebViewClientButtons());
		
		// Loading starts before the arrows are wired, but their visibility is only set in
		// onPageFinished, so no page event is missed.
		wv.loadUrl("https://www.tienda.example");
		
		webBack = (ImageView) view.findViewById(R.id.web_atras);
		webForward = (ImageView) view.findViewById(R.id.web_adelante);
		
		// Hidden at start because a fresh WebView has no history; onPageFinished shows it once
		// canGoBack is true.
		webBack.setVisibility(View.GONE);
		webBack.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				// The guard makes a tap with no history do nothing.
				if( wv.canGoBack())
					wv.goBack();
			}
		});
		
		webForward.setVisibility(View.GONE);
		webForward.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				if( wv.canGoForward())
					wv.goForward();
			}
		});
		
		return view;
	}
	
	private class WebViewClientButtons extends WebViewClient{
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Este metodo permite mantener el webview dentro de la app y
			// no tener que abrir el navegador del telefono
			return false;
		}
		/**
		 * Runs after every load, including back and forward moves: after opening a second page,
		 * back is visible and forward hidden; after going back, forward appears and back hides
		 * again.
		 */
		public void onPageFinished( WebView view, String url){
			if( wv.canGoBack())
				webBack.setVisibility(View.VISIBLE);
			else
				webBack.setVisibility(View.GONE);
			
			if( wv.canGoForward())
				webForward.setVisibility(View.VISIBLE);
			else
				webForward.setVisibility(View.GONE);
			super.onPageFinished( view, url);
		}
	}
}
