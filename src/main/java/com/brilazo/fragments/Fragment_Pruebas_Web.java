package com.brilazo.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilazo.echevarne.MainActivity;
import com.brilazo.echevarne.R;

/**
 * Screen 13: the shop entry of the highlighted tests, its page shown in a WebView as Fragment_Shop
 * shows the shop. Back returns to the highlighted tests.
 */
public class Fragment_Pruebas_Web extends Fragment {

	View view;
	MainActivity activity;
	WebView wv;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_shop, container, false);

		//indica a la actividad padre el fragment activo
		activity = (MainActivity) getActivity();
		// 13 is this screen's number, which MainActivity keeps as the active fragment.
		activity.setNumFragment(13);

		wv = (WebView) view.findViewById(R.id.webview);
		wv.getSettings().setJavaScriptEnabled(true);
		// The page's spinner (from fragment_shop) goes once the page has loaded.
		wv.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				// The fragment's field is named explicitly because the parameter view shadows it.
				// This runs after every page load, and the spinner simply stays hidden.
				Fragment_Pruebas_Web.this.view.findViewById(R.id.progresDialog).setVisibility(View.GONE);
			}
		});
		wv.loadUrl("https://www.lab-store.example/");

		return view;
	}

	public void pressBack() {
		// Back does not step through the WebView's history. It always leaves this screen.
		activity.returnFragmentPruebas();
	}
}
