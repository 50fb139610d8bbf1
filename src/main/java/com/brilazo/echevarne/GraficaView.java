/*
 * Draws a line chart of test results into an offscreen bitmap and shows that bitmap. Callers set
 * the density, the orientation, the point spacing (setDispersio), the data list and the no-values
 * flag, then call draw(width, height), which paints a dot for each point joined by a path, with
 * arrow icons for values outside their range. The density setters and setOrientationPortrait read
 * each other's flags, so the order of those calls changes the starting x. onDraw only copies the
 * finished bitmap.
 */
package com.brilazo.echevarne;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.brilazo.pack.TCDetall;

import java.util.ArrayList;
import java.util.List;

public class GraficaView extends View
{
	Paint paint = new Paint();
	Paint pathPaint = new Paint();
	
	Paint mBitmapPaint=new Paint();
	Bitmap bmDest;
	
	List<TCDetall> listDetall = new ArrayList<TCDetall>();
		
	float maxRange = 0;
	float minRange = 0;
	
	private boolean initOk = false;
	
	/**
	 * Dot radius and arrow offsets in pixels. The density setters overwrite them; these defaults
	 * equal the hdpi values.
	 */
	int offsetFlechaHorizontal = 6;
	int radius = 7;
	int offsetFlechaUp = 15;
	int offsetFlechaDown =25;
	
	private boolean noValors = false;
	
	/**
	 * Horizontal step between points. draw truncates it to an int, so a spacing of 60 moves each
	 * next point 60 px right.
	 */
	float dispersio = 0;
	
	/**
	 * X where the path starts; draw's first point sits at xPositionActual.
	 */
	int startPoint = 50;

	public GraficaView(Context context) 
	{
		super(context);
		
		paint.setColor(Color.argb(255, 18, 58, 102));
		paint.setAntiAlias(true);
		
		pathPaint.setColor(Color.argb(255, 18, 58, 102));
		pathPaint.setStrokeWidth(2);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setAntiAlias(true);
		
		flechaUp = BitmapFactory.decodeResource(getResources(), R.drawable.flecha_roja_up);
		flechaDown = BitmapFactory.decodeResource(getResources(), R.drawable.flecha_roja_down);
	}
	
	public GraficaView(Context context, AttributeSet attrs)
	{
        super(context, attrs);

        paint.setColor(Color.argb(255, 18, 58, 102));
        paint.setAntiAlias(true);
        
        pathPaint.setColor(Color.argb(255, 18, 58, 102));
        pathPaint.setAntiAlias(true);
        pathPaint.setStrokeWidth(2);
        pathPaint.setStyle(Paint.Style.STROKE);
        
        flechaUp = BitmapFactory.decodeResource(getResources(), R.drawable.flecha_roja_up);
		flechaDown = BitmapFactory.decodeResource(getResources(), R.drawable.flecha_roja_down);
    }
	
    public GraficaView(Context context, AttributeSet attrs,int defStyle) 
	{
	    super(context, attrs, defStyle);
	    
	    paint.setColor(Color.argb(255, 18, 58, 102));
        paint.setAntiAlias(true);
        
        pathPaint.setColor(Color.argb(255, 18, 58, 102));
        pathPaint.setAntiAlias(true);
        pathPaint.setStrokeWidth(2);
        pathPaint.setStyle(Paint.Style.STROKE);
        
        flechaUp = BitmapFactory.decodeResource(getResources(), R.drawable.flecha_roja_up);
		flechaDown = BitmapFactory.decodeResource(getResources(), R.drawable.flecha_roja_down);
	}	
    
    public void setNoValors(boolean valors)
    {
	    this.noValors = valors;
    }
	
	int offsetElements = 100;
	int offsetFirstElement = 50;
	
	// Amplades
	int xPositionActual = 50;
	/**
	 * x of the next point drawn. draw moves it one step right for each point.
	 */
	int numElements = 0;
	
	private boolean isxxhdpi = false;
	private boolean isxhdpi = false;
	private boolean ishdpi = false;
	private boolean ismdpi = false;
	private boolean isldpi = false;
	
	private boolean orientationPortrait = true;
	
	// SET decaiment x densitat
	public void setOrientationPortrait(boolean oriPortrait)
	{
		// Reads the ldpi/mdpi flags, so a density setter called before this one decides the
		// portrait start. For example, setIsmdpi(true) and then setOrientationPortrait(true) gives
		// x 25. Landscape always sets both x and startPoint to 75.
		this.orientationPortrait = oriPortrait;
		
		if (orientationPortrait)
		{
			if (isldpi || ismdpi)
			{
				// Ldpi o mdpi
				xPositionActual = 25;
			}else
				xPositionActual = 50;
		}else
		{
			xPositionActual = 75;
			startPoint = 75;
		}
				
	}
	
	public void setIsxxhdpi(boolean isxxhdpi)
	{
		this.isxxhdpi = isxxhdpi;
		
		// The sizes are set whatever value is passed; only the flag stores the argument.
		offsetFlechaHorizontal = 10;
		radius = 10;		
		offsetFlechaUp = 20;
		offsetFlechaDown = 40;
	}
	
	public void setIsxhdpi(boolean isxhdpi)
	{
		this.isxhdpi = isxhdpi;
		
		offsetFlechaHorizontal = 8;
		radius = 10;		
		offsetFlechaUp = 20;
		offsetFlechaDown = 30;
	}
	
	public void setIshdpi(boolean ishdpi)
	{
		this.ishdpi = ishdpi;
		
		offsetFlechaHorizontal = 6;
		radius = 7;
		offsetFlechaUp = 15;
		offsetFlechaDown =25;
	}
	
	public void setIsmdpi(boolean ismdpi)
	{
		this.ismdpi = ismdpi;
		
		offsetFlechaHorizontal = 4;
		radius = 5;
		offsetFlechaUp = 10;
		offsetFlechaDown = 15;
		
		// Reads the current orientation flag, so calling this after setOrientationPortrait(false)
		// keeps 75, while calling it first gives 25 in portrait.
		if (orientationPortrait)
		{
			startPoint = 25;
			xPositionActual = 25;
		}else
		{
			startPoint = 75;
			xPositionActual = 75;
		}		
	}
	
	public void setIsldpi(boolean isldpi)
	{
		this.isldpi = isldpi;
		
		offsetFlechaHorizontal = 3;
		radius = 4;
		offsetFlechaUp = 5;
		offsetFlechaDown = 12;
		
		if (orientationPortrait)
		{
			startPoint = 25;
			xPositionActual = 25;
		}else
		{
			startPoint = 75;
			xPositionActual = 75;
		}		
	}
	public void setListDetall(List<TCDetall> listDetal)
	{
		this.listDetall = listDetal;		
	}
	
	public void setMaxRange(float max)
	{
		maxRange = max;
	}
	
	public void setMinRange(float min)
	{
		minRange = min;
	}
	
	Bitmap flechaUp;
	Bitmap flechaDown;
    
	/**
	 * Renders the whole chart into a fresh width by height bitmap, then invalidates so onDraw
	 * shows it. Unless noValors is set, the list must not be empty, because its first entry gives
	 * the path's start, and each value must parse as a float for the range checks.
	 */
	public void draw(int width, int height)
    {
		Log.v("Grafica", "draw listDetall");

		initOk = true;
		
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		
	    bmDest=Bitmap.createBitmap(width, height, conf);
	    
		Canvas mycanvas = new Canvas(bmDest);
		
		Paint borrar = new Paint();
		
		// The CLEAR mode paints the whole bitmap fully transparent.
		borrar.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		mycanvas.drawRect(0, 0, width, height, borrar); 	

	    Path path = new Path();
	    
	    if (!noValors)
	    {
	    	if (orientationPortrait)
	    		path.moveTo(startPoint, listDetall.get(0).getyReal());
	    	else
	    		path.moveTo(75, listDetall.get(0).getyReal());
	    }else
	    {
	    	// With no values, every point sits on the vertical middle line, so the chart shows a
	    	// flat line of dots.
	    	if (orientationPortrait)
	    		path.moveTo(startPoint, height/2);
	    	else
	    		path.moveTo(75, height/2);
	    }
	    
	    for(TCDetall detall : listDetall)
	    {	    	
	    	if (!noValors)
	    	{
	    		mycanvas.drawCircle(xPositionActual, detall.getyReal(), radius, paint);
	    		path.lineTo(xPositionActual, detall.getyReal());
	    		
			    // A value below the range gets the down arrow, placed under the dot. A value above
			    // the range gets the up arrow, placed over it. A value inside the range gets no
			    // arrow.
			    if (isMenor(detall))
			    	mycanvas.drawBitmap(flechaDown, (xPositionActual - offsetFlechaHorizontal), detall.getyReal() + offsetFlechaUp, paint);
			    else if (isMajor(detall))
			    	mycanvas.drawBitmap(flechaUp, (xPositionActual - offsetFlechaHorizontal), detall.getyReal() - offsetFlechaDown, paint);
			    
			    if (orientationPortrait)
			    	xPositionActual += (int)dispersio;
			    else
			    	xPositionActual += (int)dispersio;
	    	}else
	    	{
	    		mycanvas.drawCircle(xPositionActual, height/2, radius, paint);
	    		path.lineTo(xPositionActual, height/2);
	    		
	    		if (orientationPortrait)
			    	xPositionActual += (int)dispersio;
			    else
			    	xPositionActual += (int)dispersio;
	    	}
	    }
	    
	    mycanvas.drawPath(path, pathPaint);
	    
	    invalidate();
    }
	
	private boolean isMenor(TCDetall detall)
	{
		// getValor() is text, so a value that isn't numeric throws NumberFormatException out of
		// draw.
		float valor = Float.parseFloat(detall.getValor());
		
		return (valor < detall.getMinValueRang());			    		    	
	}
	
	private boolean isMajor(TCDetall detall)
	{
		float valor = Float.parseFloat(detall.getValor());
		
		return (valor > detall.getMaxValueRang());
	}
	
	//DIBUJO EL BITMAP RESULTANTE EN EL LIENZO
    @Override
    public void onDraw(Canvas canvas)
    {	    	
     	// Nothing is drawn until draw() has built the bitmap.
     	if (bmDest != null)
     		canvas.drawBitmap(bmDest,0, 0, mBitmapPaint);
    }    
    
    public void setDispersio(int dispersio)
    {
    	this.dispersio = dispersio;
    }
}
