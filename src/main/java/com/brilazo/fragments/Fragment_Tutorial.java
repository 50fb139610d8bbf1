/*
 * Shows a three-page swipeable tutorial with a circle page indicator. onCreateView reports
 * fragment number 0 to the hosting activity, sends a screen view to analytics, attaches
 * ImagePagerAdapter to the pager and the indicator, and wires the activity's menu icon. The
 * adapter inflates one layout per page, and the last page adds create-account and sign-in buttons,
 * which are hidden when a session is already active. The adapter reads the activity field while it
 * is built, so that field must be set before the adapter is created.
 */
package com.brilazo.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.brilazo.echevarne.MainActivity;
import com.brilazo.echevarne.R;
import com.brilazo.viewpager.CirclePageIndicator;

public class Fragment_Tutorial extends Fragment {
	
	ImagePagerAdapter myAdapter;
	ViewPager mPager;
	CirclePageIndicator  mIndicator;
	
	View view;
	MainActivity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.fragment_tutorial_principal, container, false);
		
		//indica a la actividad padre el fragment activo
		activity = (MainActivity) getActivity();
		activity.setNumFragment(0);
		// Registra la pantalla en analytics
		try {
			// The empty catch swallows any exception from tracking, so an analytics failure cannot
			// stop the screen from being shown.
			Tracker tracker = EasyTracker.getInstance(activity);
			// The screen name is set on the tracker before the app-view hit is built, so the hit
			// carries "Tutorial".
			tracker.set("&cd", "Tutorial");
			tracker.send(MapBuilder.createAppView().build());
		} catch(Exception e){}
		
		myAdapter = new ImagePagerAdapter();
		mPager = (ViewPager)view.findViewById(R.id.pager_principal);
		mPager.setAdapter(myAdapter);
		mIndicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
		// The indicator is bound after the adapter is set, so it can read the page count of 3.
		mIndicator.setViewPager(mPager);
		
		// MENU //
		ImageView menu = (ImageView) activity.findViewById(R.id.menu);
		
		// The menu icon lives in the activity's layout, not this fragment's view; the click opens
		// the menu only when it is neither open nor animating, so repeated taps don't start a
		// second opening.
		menu.setOnClickListener(
				new View.OnClickListener () {
					@Override
					public void onClick (View v) {
						if (!activity.isMenuOpened() && !activity.isMenuAnimation()) activity.openMenu();
			
					}
				});
		
		return view;
	}

	/**
	 * Overrides the View-based PagerAdapter callbacks; each page's root view is itself the key
	 * object returned from instantiateItem.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		/**
		 * This initializer runs when the adapter is constructed, which is why activity must
		 * already be assigned in onCreateView.
		 */
		private LayoutInflater inflater = activity.getLayoutInflater();
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Must stay in step with the three cases in instantiateItem, which has no default
			// branch.
			return 3;
		}

		@Override
		public Object instantiateItem(View pager, int position) {
			View imageLayout = null;
			// Each page inflates its own layout with no parent; the view is attached to the pager
			// afterwards with addView.
			switch (position) {
			case 0:
				imageLayout = inflater.inflate(R.layout.fragment_tutorial_1, null);
				break;
			case 1:
				imageLayout = inflater.inflate(R.layout.fragment_tutorial_2, null);
				break;
			case 2:
				imageLayout = inflater.inflate(R.layout.fragment_tutorial_3, null);
				
				TextView textCrear = (TextView) imageLayout.findViewById(R.id.textbtncrear);
				// Only the third page carries the account buttons, so their listeners and fonts
				// are set here alone.
				textCrear.setTypeface(activity.getTipoBoldNeto());
				
				
				RelativeLayout btnCrearCuenta = (RelativeLayout) imageLayout.findViewById(R.id.btncrear);
				
				
				btnCrearCuenta.setOnClickListener(
						new View.OnClickListener () {
							@Override
							public void onClick (View v) {
								activity.showFragmentCrearCuenta();
							}
						});
				
				TextView textIniciar = (TextView) imageLayout.findViewById(R.id.textbtninit);
				textIniciar.setTypeface(activity.getTipoBoldNeto());
				
				
				RelativeLayout btnInciar = (RelativeLayout) imageLayout.findViewById(R.id.btninitsesion);
				
				btnInciar.setOnClickListener(
						new View.OnClickListener () {
							@Override
							public void onClick (View v) {
								
								//si ya existe una sesion iniciada se muestra un alert
								if(!activity.isSessionIniciated()){
									//SHOW INIT SESSION 
									activity.showFragmentInitSession(0); //estamos en tutorial ===> 0
								}
								else{
									// A session already exists, so an alert is shown instead of
									// opening the sign-in screen.
									activity.callAlert(activity.getString(R.string.echevarne_sesio_initsessiontutorial));
								}
							}
						});
				//miramos si la sesion esta iniciada, si es asi desaparecen los botones de iniciar sesion y crear cuenta.
				if(activity.isSessionIniciated()){
					
					// INVISIBLE rather than GONE keeps the buttons' space, so the page layout does
					// not shift.
					btnInciar.setVisibility(View.INVISIBLE);
					btnCrearCuenta.setVisibility(View.INVISIBLE);
				}
				break;
			}
			
			// These lookups run for all three pages, so every tutorial layout must contain tittuto
			// and tutotext.
			TextView tittuto = (TextView) imageLayout.findViewById(R.id.tittuto);
			tittuto.setTypeface(activity.getTipoBoldNeto());
			
			TextView texttuto = (TextView) imageLayout.findViewById(R.id.tutotext);
			texttuto.setTypeface(activity.getTipoNormal());
			
			((ViewPager) pager).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches the view returned by instantiateItem, because the page view is its own key.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so the pager rebuilds its pages from scratch.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
