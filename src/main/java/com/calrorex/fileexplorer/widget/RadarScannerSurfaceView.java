/*
 * Draws an animated radar on top of a background color through the normal onDraw path, which
 * setWillNotDraw(false) enables. When the surface is created a ScanThread starts that, every tick,
 * posts a redraw and calls advanceSweep; destroying the surface stops and interrupts it. Circle
 * mode draws three rings that grow outward and fade, with sweepAngle as a pixel offset from 0 to
 * 99. Sweep mode draws fixed rings and a 90-degree wedge filled with a rotating gradient, with
 * sweepAngle in degrees from 0 to 359. The centre is the middle of the canvas or, when set, the
 * middle of alignView.
 */
package com.calrorex.fileexplorer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class RadarScannerSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public class ScanThread extends Thread {
	    
	    private RadarScannerSurfaceView surfaceView;
	    private SurfaceHolder surfaceHolder;

	    public boolean running = false;
	    
	    public ScanThread(RadarScannerSurfaceView view, SurfaceHolder holder) {
	        surfaceHolder = holder;
	        surfaceView = view;
	    }

	    public void run() {
	        try {
	            // The loop first waits 600 ms, then ticks about every 20 ms plus drawing time.
	            sleep(600);
	            while (running) {
	            	// While the surface is not valid it polls every 40 ms without advancing the
	            	// animation; an interrupt during that wait is swallowed, and the loop then
	            	// ends once running is false.
	            	if(surfaceView == null || !surfaceHolder.getSurface().isValid()) {
	            		try {
							sleep(40);
						} catch (InterruptedException e) {
						}
	            		continue;
	            	}
                    surfaceView.postInvalidate();
					sleep(20);
					surfaceView.advanceSweep();
	            }
	        } catch (InterruptedException e) {
	            try {
					sleep(40);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
	        }
	    }
	}
	
	private ScanThread scanThread;
	private boolean scanning = true;
	private boolean circleMode = true;
	private Paint paint;
	private Paint sweepPaint;
	private Matrix matrix;
	private int[] sweepColors;
	private int bgColor = Color.WHITE;
	/**
	 * onDraw skips drawRadar only while this is -1. advanceSweep moves it off -1 on the next tick,
	 * so after stopScan it is the scanning flag that keeps the radar from being drawn.
	 */
	float sweepAngle = -1;
	private int[] ringRadii;
	
	private int centerX = 0;
	private int centerY = 0;
	private float density = 1.0f;
	
	private View alignView;
	
	private Paint.Style paintStyle = Paint.Style.STROKE;
	private int alpha = 255;
	private int red = 0x24;
	private int green = 0xb2;
	private int blue = 0xca;
	private int bgColorSet = Color.WHITE;

	public RadarScannerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	public RadarScannerSurfaceView(Context context) {
		super(context);
		initPaints(context);
	}

	public RadarScannerSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	private void initPaints(Context context) {
		setWillNotDraw(false);
		getHolder().addCallback(this);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		
		sweepPaint = new Paint();
		sweepPaint.setAntiAlias(true);
		// The wedge paint uses 40% of alpha, (int)(0.4 * 255) = 102.
		sweepPaint.setARGB((int)(0.4 * alpha), red, green, blue);
		sweepPaint.setStyle(Paint.Style.FILL);
		// With null positions the five gradient stops are spread evenly around the full circle.
		sweepColors = new int[] { 0x00ffffff, 0xff24b2ca, 0x00ffffff, 0xff24b2ca, 0x00ffffff };
		matrix = new Matrix();
		density = getResources().getDisplayMetrics().density;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(bgColor);
		if(sweepAngle != -1) {
			drawRadar(canvas);
		}
	}
	
	private void drawRadar(Canvas canvas) {
		// alignView's centre is recomputed every frame, so the radar follows it if it moves.
		if(alignView != null) {
			int[] win1 = new int[2];
			alignView.getLocationInWindow(win1);
			int[] win2 = new int[2];
			getLocationInWindow(win2);
			// alignView's centre in window coordinates. Subtracting this view's window position
			// turns it into local coordinates.
			int alignCenterX = win1[0] + alignView.getWidth() / 2;
			int alignCenterY = win1[1] + alignView.getHeight() / 2;
			centerX = alignCenterX - win2[0];
			centerY = alignCenterY - win2[1];
		} else {
			centerX = canvas.getWidth() / 2;
			centerY = canvas.getHeight() / 2;
		}
		
		if(!scanning) {
			return ;
		}
		
		if(circleMode){
			// Ring spacing is 50 dp in circle mode and 40 dp in sweep mode; at density 2 circle
			// mode gives radii 100, 200, 300 and 400 px.
			int step = (int)(50 * density);
			ringRadii = new int[] { 
					step, 
					step * 2, 
					step * 3, 
					step * 4 };
			
			drawCircles(canvas);
		} else {
			int step = (int)(40 * density);
			ringRadii = new int[] { 
					step, 
					step * 2, 
					step * 3, 
					step * 4 };
			
			drawSweep(canvas);
		}
	}
	
	private void drawCircles(Canvas canvas) {
		// Ring k (1 to 3) has radius sweepAngle + k * r0, and its opacity falls as sweepAngle + (k
		// - 1) * r0 nears 3 * r0. With r0 = 50 and sweepAngle 0 the rings are 50, 100 and 150 px
		// with alphas 255, 170 and 85.
		int color = Color.argb((int)(alpha * (1.0 - sweepAngle / (ringRadii[0] * 3.0))), red, green, blue);
		paint.setColor(color);
		canvas.drawCircle(centerX, centerY, sweepAngle + ringRadii[0] * 1, paint);
		
		color = Color.argb((int)(alpha * (1.0 - (sweepAngle + ringRadii[0] * 1) / (ringRadii[0] * 3.0))), red, green, blue);
		paint.setColor(color);
		canvas.drawCircle(centerX, centerY, (int)(sweepAngle + ringRadii[0] * 2), paint);
		
		color = Color.argb((int)(alpha * (1.0 - (sweepAngle + ringRadii[0] * 2) / (ringRadii[0] * 3.0))), red, green, blue);
		paint.setColor(color);
		canvas.drawCircle(centerX, centerY, (int)(sweepAngle + ringRadii[0] * 3), paint);
	}

	private void drawSweep(Canvas canvas) {
		int color = Color.argb((int) (0.3 * alpha), red, green, blue);
		paint.setColor(color);
		// Draws the rings from index 1 on, skipping the innermost, with stroke widths 2, 3 and 4;
		// the width is reset to 2 afterwards for the line.
		for(int i = 1; i < ringRadii.length; i++) {
			paint.setStrokeWidth(i + 1);
			canvas.drawCircle(centerX, centerY, ringRadii[i], paint);
		}
		paint.setStrokeWidth(2);
		// Index of the last, largest ring, whose radius bounds the wedge.
		int maxRingRadius = ringRadii.length - 1;
		
		float outerX = (float) (centerX + ringRadii[maxRingRadius] * Math.cos(sweepAngle * Math.PI / 180));
		float outerY = (float) (centerY + ringRadii[maxRingRadius] * Math.sin(sweepAngle * Math.PI / 180));
		
		float innerX = (float) (centerX + ringRadii[maxRingRadius] * Math.cos((sweepAngle + 90) * Math.PI / 180));
        float innerY = (float) (centerY + ringRadii[maxRingRadius] * Math.sin((sweepAngle + 90) * Math.PI / 180));
        
		// The line marks the wedge's edge at sweepAngle + 90 degrees; angles grow clockwise on
		// screen because y points down.
		canvas.drawLine(centerX, centerY, innerX, innerY, paint);
		// 扫描线
        SweepGradient sg = new SweepGradient(centerX, centerY, sweepColors, null);
        // Rotating the gradient by sweepAngle keeps its colors fixed relative to the wedge as it
        // turns.
        matrix.setRotate(sweepAngle, centerX, centerY);   // 跟随扫描线一起旋转
        sg.setLocalMatrix(matrix);
        sweepPaint.setShader(sg);
        
        Path path = new Path();
        path.moveTo(centerX, centerY);  // 中心
        path.lineTo(outerX, outerY);
        RectF r = new RectF(centerX - ringRadii[maxRingRadius], centerY - ringRadii[maxRingRadius], 
        		centerX + ringRadii[maxRingRadius], centerY + ringRadii[maxRingRadius]);
        // Without forceMoveTo the arc joins the line to the outer point, so the path closes as a
        // pie slice from sweepAngle through 90 degrees.
        path.arcTo(r, sweepAngle, 90);
        path.lineTo(centerX, centerY);
        path.close();
        
        canvas.drawPath(path, sweepPaint);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each surface creation starts a fresh thread.
		scanThread = new ScanThread(this, holder);
		scanThread.running = true;
		scanThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		scanThread.running = false;
		scanThread.interrupt();
	}

	/**
	 * @return this view
	 */
	public RadarScannerSurfaceView setCircleMode(boolean circleMode) {
		this.circleMode = circleMode;
		return this;
	}

	public void startScan() {
		scanning  = true;
		sweepAngle = 0;
	}
	
	public void stopScan() {
		scanning = false;
		sweepAngle = -1;
	}

	/**
	 * Wraps at 100 in circle mode and at 360 in sweep mode. The step of 1 from a whole number
	 * keeps the float exact, so the equality checks hit.
	 */
	public void advanceSweep() {
		sweepAngle += 1;
		if(circleMode){
			if (sweepAngle == 100) {
				sweepAngle = 0;
			}
		}else {
			if (sweepAngle == 360) {
				sweepAngle = 0;
			}
		}
	}

	/**
	 * Posts a redraw so the new centre is used at once.
	 */
	public void setAlignView(View alignView) {
		this.alignView = alignView;
		postInvalidate();
	}
}
