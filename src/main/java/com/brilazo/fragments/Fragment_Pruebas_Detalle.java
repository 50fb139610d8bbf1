/*
 * Shows a swipeable pager of detail pages, one per element of the list the activity holds, each
 * with an image, an upper-cased title and an HTML description in a WebView. onCreateView takes the
 * list and the chosen id from MainActivity, uses getPosition to find the starting page, and wires
 * two arrow buttons that move the pager one page at a time. The field position is the shared
 * current index: onPageSelected updates it, the arrows read it, and it is set once after the first
 * page is chosen. AdapterPruebas builds each page on demand, and getHtmlText wraps the description
 * in a styled HTML page sized by screen density. A null or empty list sends the user back through
 * pressBack.
 */
package com.brilazo.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.brilazo.echevarne.MainActivity;
import com.brilazo.echevarne.R;
import com.brilazo.pack.DetailsPruebas;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Fragment_Pruebas_Detalle extends Fragment
{
	MainActivity p;
	
	View view;
	ViewPager mPager;
	/**
	 * Compared against by checkMatchedLoadedURL.
	 */
	String mUrl = "";
	List<DetailsPruebas> listPruebasDetalle = new ArrayList<DetailsPruebas>();
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Id of the element to open first, taken from the activity; -1 until onCreateView sets it.
	 */
	int idFirstElement=-1;
	/**
	 * Index of the page currently shown; the arrow listeners move relative to it.
	 */
	int position = -1;
	
	ImageView flechaEsquerra,flechaDreta;
	AdapterPruebas myAdapter;
	
	private int positionFinal;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 	Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_pruebas_detalle, container, false);

		p = (MainActivity) getActivity();
		p.setNumFragment(12);
		
		// GOOGLE ANALYTICS
		try {
			Tracker easyTracker = EasyTracker.getInstance(p);
			
			easyTracker.set("&cd", "Prueba destacada");
			easyTracker.send(MapBuilder.createAppView().build());
		} catch ( Exception e ) { }      
				
		// Images are cached in memory and on disk, rotated by their EXIF data, and decoded as
		// RGB_565, which uses 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		imageLoader = ImageLoader.getInstance();
		
		listPruebasDetalle = p.getListPruebasDetalle();
		idFirstElement = p.getIdPrueba();
		positionFinal = getPosition();

		if( listPruebasDetalle != null && listPruebasDetalle.size() > 0 ){
			
			flechaEsquerra =(ImageView)view.findViewById(R.id.flechaesq);
			flechaEsquerra.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// At page 0, previous is -1 and the click does nothing; the right arrow
					// likewise stops when position+1 would pass the last index, e.g. size 5 and
					// position 4.
					int previous = position - 1;
					if (previous >= 0) {
						mPager.setCurrentItem(position - 1);
					}
				}
			});
			
			flechaDreta =(ImageView)view.findViewById(R.id.flechadreta);
			flechaDreta.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int next = position + 1;
					if (next <= listPruebasDetalle.size() - 1) {
						mPager.setCurrentItem(position+1);

					}
				}
			});

			
			myAdapter = new AdapterPruebas();
			mPager = (ViewPager)view.findViewById(R.id.pager);
			mPager.setAdapter(myAdapter);
			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrollStateChanged(int arg0) {}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}

				@Override
				public void onPageSelected(int pos) {
						position = pos;
						// Checked in order, so index 0 takes the first branch even when it is also
						// the last.
						if (position == 0) {
							flechaEsquerra.setVisibility(View.INVISIBLE);
							flechaDreta.setVisibility(View.VISIBLE);
						} else if (position == listPruebasDetalle.size() - 1) {
							flechaDreta.setVisibility(View.INVISIBLE);
							flechaEsquerra.setVisibility(View.VISIBLE);
						} else {
							flechaEsquerra.setVisibility(View.VISIBLE);
							flechaDreta.setVisibility(View.VISIBLE);
						}
				}
			});
			
			// Only a start index from 1 up to size-1 is applied here; 0 or any out-of-range value
			// falls to the else branch, which opens page 0 with the left arrow hidden.
			if (positionFinal > 0 && positionFinal < listPruebasDetalle.size()) {
				mPager.setCurrentItem(positionFinal);

				if (positionFinal == 0) {
					flechaEsquerra.setVisibility(View.INVISIBLE);
				} else if (positionFinal == listPruebasDetalle.size() -1) {
					flechaDreta.setVisibility(View.INVISIBLE);
				}
			} else {
				flechaEsquerra.setVisibility(View.INVISIBLE);
				mPager.setCurrentItem(0);
			}
			// The first page shown: onPageSelected runs only when the page changes.
			position = mPager.getCurrentItem();
		}else{
			// A null or empty list leaves nothing to page through, so control goes back through
			// the activity.
			pressBack();
		}  

		return view;
	}
	
	private class AdapterPruebas extends PagerAdapter 
	{	
		private LayoutInflater inflater;
		/**
		 * Holds only the WebView of the most recently built page; each instantiateItem call
		 * overwrites it.
		 */
		WebView web;
		AdapterPruebas(){
			inflater = p.getLayoutInflater();
		}
		
		/**
		 * The pager passes back the layout returned by instantiateItem, which is removed here;
		 * isViewFromObject matches it to its view with equals.
		 */
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public int getCount(){
			return listPruebasDetalle.size();
		}

		@SuppressLint("NewApi") 
		@Override
		public Object instantiateItem(View view, int position)
		{
			// Each page is inflated fresh and added at index 0 of the pager; the inflated layout
			// is also the key object returned to the pager.
			View imageLayout = inflater.inflate(R.layout.viewpager_pruebas_destacadas, null);
			final ImageView foto = (ImageView) imageLayout.findViewById(R.id.foto);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			
			// The spinner is visible while the image loads and hidden whether loading completes or
			// fails.
			imageLoader.displayImage(listPruebasDetalle.get(position).getUrlImage(), foto, options, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					spinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason){
					spinner.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					spinner.setVisibility(View.GONE);
				}
				
			});
			
			TextView titulo = (TextView) imageLayout.findViewById(R.id.titulo);
			titulo.setTypeface(p.getTipoBoldNeto());
			// Language 0 selects the Spanish name and text; any other value selects the Catalan
			// ones, and matches of the pattern in the Catalan name are replaced by an apostrophe.
			if(p.getIdioma()==0){
				titulo.setText(listPruebasDetalle.get(position).getNombre_es().toUpperCase(Locale.getDefault()));
			}else{
				String nombreCa = listPruebasDetalle.get(position).getNombre_ca().toUpperCase(Locale.getDefault()).replaceAll("\\XXXX", "'");
				titulo.setText(nombreCa);
			}
			
			
			
			
			String textDescripcion;
			if(p.getIdioma()==0){
				textDescripcion=listPruebasDetalle.get(position).getTexto_es();
			}else{
				textDescripcion=listPruebasDetalle.get(position).getTexto_ca();
			}
			
			// Turns backslash-escaped quotes back into plain quotes, e.g. \"hola\" becomes "hola".
			textDescripcion = textDescripcion.replaceAll("\\\\\"", "\"");
			Log.v("textHtml", "textHtml= "+textDescripcion);
			
			String textHtml = getHtmlText(textDescripcion);
			// A backslash before the entity &#39; is dropped along with the entity, leaving an
			// apostrophe, e.g. l\&#39;art becomes l'art.
			textHtml = textHtml.replaceAll("\\\\&#39;", "'");
			
			try {
				// loadData takes the markup as encoded data, so it is percent-encoded; URLEncoder
				// writes spaces as +, which are turned back into spaces, e.g. "a b#" becomes
				// "a+b%23" and then "a b%23". If encoding throws, the markup is loaded unencoded.
				textHtml = URLEncoder.encode(textHtml, "utf-8").replaceAll("\\+", " ");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			web = (WebView) imageLayout.findViewById(R.id.descripcion);
			web.setVerticalScrollBarEnabled(false);
			web.setHorizontalScrollBarEnabled(false);
			
			// TEXT_AUTOSIZING exists only from API 19, which is why the method suppresses the
			// NewApi lint check; older releases use SINGLE_COLUMN.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Log.v("Pruebas", ">=19");
				web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
				
				web.getSettings().setUseWideViewPort(true);
				web.getSettings().setLoadWithOverviewMode(true);
				
				web.loadData(textHtml, "text/html", "utf-8");
			}else{					
				web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				web.loadData(textHtml, "text/html", "utf-8");
			}

			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object){
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState(){
			// No pager state is saved, so nothing is handed to restoreState.
			return null;
		}

		@Override
		public void startUpdate(View container){}
	}

	private int getPosition()
	{
		// Stays 0 when no element has the requested id.
		int position = 0;
		for (int i = 0; i < listPruebasDetalle.size(); i++)
		{
			if (listPruebasDetalle.get(i).getId() == idFirstElement)
			{
				// When the first element's trimmed URL equals the fixed address, the found index
				// is shifted down by one: a match at index 3 gives 2, and a match at index 0 gives
				// -1, which onCreateView treats as out of range.
				if (listPruebasDetalle.get(0).getUrl().trim().compareTo("http://www.lab-store.example/")==0)
				{
					position = i-1;
				}else{
					position = i;
				}
				break;
			}
		}		
		return position;
	}
	
	private boolean checkMatchedLoadedURL(String loadedUrl)
	{
		boolean result = false;

		if (loadedUrl != null)
		{
			if (mUrl != null)
			{
				int urlLastIndex = loadedUrl.length() - 1;

				if (loadedUrl.charAt(urlLastIndex) == '/')
				{
					loadedUrl = loadedUrl.substring(0, urlLastIndex);
				}

				result = mUrl.equalsIgnoreCase(loadedUrl);
			}
		}

		return result;
	}
	
	private String getHtmlText(String text)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<head>");
		sb.append("</head>");
		// Density flags are checked in order, each setting the same font, grey colour and 14px
		// size with a fixed width: 220px for ldpi, 240px mdpi, 230px hdpi, 280px xhdpi, 517px
		// xxhdpi, and no width for any other density.
		if(p.isIsldpi()){
			sb.append("<body style=\"font-family:Helvetica; width:220px; color:#525252; font-size:14px;\">");
			sb.append("<div style=\"font-family:Helvetica; width:220px; color:#525252; font-size:14px;\">");
		}else if(p.isIsmdpi()){
			sb.append("<body style=\"font-family:Helvetica; width:240px; color:#525252; font-size:14px;\">");
			sb.append("<div style=\"font-family:Helvetica; width:240px; color:#525252; font-size:14px;\">");
		}else if(p.isIshdpi()){
			sb.append("<body style=\"font-family:Helvetica; width:230px; color:#525252; font-size:14px;\">");
			sb.append("<div style=\"font-family:Helvetica; width:230px; color:#525252; font-size:14px;\">");
		}else if(p.isIsxhdpi()){
			Log.v("Pager", "isIsxhdpi version= "+android.os.Build.VERSION.RELEASE);
			// On xhdpi, a release string exactly equal to the compared value gets a 917px width
			// instead of 280px.
			if(android.os.Build.VERSION.RELEASE.compareTo("4.4.4")==0){
				Log.v("Pager", "isIsxhdpi version= "+android.os.Build.VERSION.RELEASE);
				sb.append("<body style=\"font-family:Helvetica; width:917px; color:#525252; font-size:14px;\">");
				sb.append("<div style=\"font-family:Helvetica; width:917px; color:#525252; font-size:14px;\">");
			}else{
				sb.append("<body style=\"font-family:Helvetica; width:280px; color:#525252; font-size:14px;\">");
				sb.append("<div style=\"font-family:Helvetica; width:280px; color:#525252; font-size:14px;\">");
			}
		}else if(p.isIsxxhdpi()){
			sb.append("<body style=\"font-family:Helvetica; width:517px; color:#525252; font-size:14px;\">");
			sb.append("<div style=\"font-family:Helvetica; width:517px; color:#525252; font-size:14px;\">");
		}else{
			sb.append("<body style=\"font-family:Helvetica; color:#525252; font-size:14px;\">");
			sb.append("<div style=\"font-family:Helvetica; color:#525252; font-size:14px;\">");
		}	
		// The text is inserted as-is, so any markup in it is rendered by the WebView.
		sb.append(text);
		sb.append("</div>");
		sb.append("</body>");
		sb.append("</html>");

		return sb.toString();
	}
	//GESTIO BACK
	public void pressBack()
	{
		// Also called from onCreateView when the list is null or empty.
		p.returnFragmentPruebas();
	} 
}
