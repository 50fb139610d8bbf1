/*
 * Plays a video matched to screen density inside the fragment, then reveals the activity's header
 * buttons and either shows the first-run tutorial or opens the menu. onCreateView wires views and
 * listeners, onResume calls loadVideo to set the video source, and the prepared listener starts
 * playback or, if an error was flagged, skips straight to inici. When the video finishes, that
 * also leads to inici, which fades the buttons in and decides between tutorial and menu. Before
 * the screen moves on, the cover images fondoVideo and logoAntic are made visible a little before
 * the video view is hidden, so the cover is in place when the video goes.
 */
package com.brilazo.fragments;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.brilazo.echevarne.MainActivity;
import com.brilazo.echevarne.R;

public class Fragment_Principal extends Fragment { 
	View view;
	ImageView buttonPreloaderMenu, buttonPreloaderTutorial, fondoVideo, logoAntic;
	VideoView videoView;	
	MainActivity p;
	RelativeLayout relButtonsPreloader,relPreloader;
	
	//Control de errores
	private boolean error=false;
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 	Bundle savedInstanceState){
		view = inflater.inflate(R.layout.fragment_principal, container, false);

		// Every later step relies on the host being MainActivity; the cast throws
		// ClassCastException otherwise.
		p = (MainActivity) getActivity();
		p.setNumFragment(-1);
		
		// GOOGLE ANALYTICS
		try {
		Tracker easyTracker = EasyTracker.getInstance(p);
			
			easyTracker.set("&cd", "Pantalla_Principal");
			easyTracker.send(MapBuilder.createAppView().build());
		} catch ( Exception e ) { }      
		
		//BOTONES


		relButtonsPreloader = (RelativeLayout) p.findViewById(R.id.relheather);
			// The header comes from the activity's layout, not the fragment's, and stays hidden
			// until inici makes it visible and fades it in.
			relButtonsPreloader.setVisibility(View.INVISIBLE);
		
		//LogoAntic i fons negre
		fondoVideo = (ImageView) view.findViewById(R.id.image);
		logoAntic = (ImageView) view.findViewById(R.id.fondo);
			logoAntic.setVisibility(View.INVISIBLE);
		
		// Both buttons are also looked up in the activity's layout, so their click listeners are
		// replaced each time this fragment creates its view.
		buttonPreloaderMenu = (ImageView) p.findViewById(R.id.menu);
		buttonPreloaderTutorial = (ImageView) p.findViewById(R.id.dreta);
		
		buttonPreloaderTutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				p.showFragmentTutorialFirst();

			}
		});
		
		buttonPreloaderMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
     			//Comprova que el menu no estigui obert, comprova que no estigui fent una animacio
				if (!p.isMenuOpened() && !p.isMenuAnimation()) {
					//Si ha donat click...ens mostra el fons i amaga el video
					fondoVideo.setVisibility(View.VISIBLE);
					logoAntic.setVisibility(View.VISIBLE);
					// The cover is shown first and the video is hidden 100 ms later, so the cover
					// is already in place when the video disappears.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							videoView.setVisibility(View.GONE);
						}
					}, 100);
					
					// Obre el Menu
					p.openMenu();
				} 
			}
		});
		
		//VIDEO 
		videoView = (VideoView) view.findViewById(R.id.video);
		videoView.setVisibility(View.VISIBLE);
		// The white background covers the video surface until the prepared listener clears it to
		// transparent.
		videoView.setBackgroundColor(Color.WHITE);
		videoView.setOnTouchListener(null);
		videoView.setMediaController(null);
		// When the video finishes, it leads to the same inici step as the error path of the
		// prepared listener.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {	
				inici();
			}
		});
		
		return view;
	}
	@Override
	public void onResume() {
		// Runs on every resume, so the video source is set again and the video plays from the
		// start each time the fragment comes back.
		loadVideo();
		super.onResume();
	}
	
	private void loadVideo(){
		// Loads the video from res/raw that matches the screen density
		if(p.isIsldpi()){
			String word = "v240x240";
			int id=getResources().getIdentifier(word, "raw", getActivity().getPackageName());
			String path = "android.resource://" + getActivity().getPackageName() + "/" + id;
			videoView.setVideoURI(Uri.parse(path));
		}else if(p.isIsmdpi()){
			String word = "v320x320";
			int id=getResources().getIdentifier(word, "raw", getActivity().getPackageName());
			String path = "android.resource://" + getActivity().getPackageName() + "/" + id;
			videoView.setVideoURI(Uri.parse(path));
 		}else if(p.isIshdpi()){		
 			String word = "v480x480";
			int id=getResources().getIdentifier(word, "raw", getActivity().getPackageName());
			String path = "android.resource://" + getActivity().getPackageName() + "/" + id;
			videoView.setVideoURI(Uri.parse(path));
 		}else{
 			String word = "v720x720";
			int id=getResources().getIdentifier(word, "raw", getActivity().getPackageName());
			String path = "android.resource://" + getActivity().getPackageName() + "/" + id;
			videoView.setVideoURI(Uri.parse(path));
 		}
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				
				if(!error){
					videoView.setVisibility(View.VISIBLE);
					videoView.requestFocus();
					// Clearing the background lets the video frames show; the still cover is
					// hidden 500 ms after playback starts.
					videoView.setBackgroundColor(Color.TRANSPARENT);
					videoView.start();
					
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							fondoVideo.setVisibility(View.INVISIBLE);
						}
					}, 500);
				}else{
					fondoVideo.setVisibility(View.VISIBLE);
					logoAntic.setVisibility(View.VISIBLE);
					inici();
				}
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					error=true;
					// Returning false leaves the error unhandled here, so VideoView's own error
					// handling still runs.
					return false;
				}
			});
	}
	
	private void inici(){
	//Mostra els botons del preloader
		relButtonsPreloader.setVisibility(View.VISIBLE);
		
		//Fem una animació per fer apareixer els botons
		AlphaAnimation alphaUp = new AlphaAnimation(0, 1);
		alphaUp.setDuration(500);
		// FillAfter keeps the buttons at full opacity after the 500 ms fade ends.
		alphaUp.setFillAfter(true);
		
		//Esdeveniments de l'animació
		alphaUp.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				relButtonsPreloader.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				//Comprova si es el primer cop que entrem a l'app i si es el primer cop ens mostra el tutorial
				
				if(p.isFirstLaunch()){
	 				p.setFirstLaunch(false);
	 				fondoVideo.setVisibility(View.VISIBLE);
	 				logoAntic.setVisibility(View.VISIBLE);
	 				Handler handler = new Handler();
	 				handler.postDelayed(new Runnable() {
	 					public void run() {
	 						videoView.setVisibility(View.GONE);
	 					}
	 				}, 100);
	 				p.showFragmentTutorialFirst();	
				}
				//Si no es el primer cop ens obre directament el menu
				else{
					fondoVideo.setVisibility(View.VISIBLE);
					logoAntic.setVisibility(View.VISIBLE);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							videoView.setVisibility(View.GONE);
						}
					}, 100);
					p.openMenu();
				}
			}
		});
		//Comença l'animació
		
		
		relButtonsPreloader.startAnimation(alphaUp);
	}
}
