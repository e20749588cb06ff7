/*
 * Shows a drawing surface over a background image scaled from a drawable resource, draws touch
 * strokes into an off-screen bitmap, and keeps a bounded undo/redo history of pixel snapshots.
 * onSizeChanged must run first: it builds the bitmap, binds the Canvas that the Drawing object
 * paints on, and seeds the history with the background. Each finished stroke goes through
 * addUndoArray, which snapshots the bitmap and, via diffPixels, marks pixels equal to the
 * background with -1. undo2 and redo2 later fill those marks from pixels_bg. setFrameColor and
 * clear swap the background, and the DrawEventListener is told the history position after each
 * stroke, undo and redo.
 */
package jp.telnotro.drawsticker.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import jp.telnotro.drawsticker.main.DrawEventListener;
import jp.telnotro.drawsticker.main.R;

public class DrawingView extends ImageView {
	
	private final String TAG = "DrawingView";
	
	public Drawing myDrawing;
	
	/**
	 * View size as reported to onSizeChanged; pixels_width/pixels_height come from the scaled
	 * bitmap and match it because the background is scaled to exactly width by height.
	 */
	private int width, height;
	private int pixels_width, pixels_height;
	
	private Bitmap bitmap;
	private Canvas canvas;
	/**
	 * Position of the last handled touch event, so each move or up event draws a segment from
	 * there to the new point.
	 */
	private float prevX, prevY;
	
	private boolean initialized;
	
	/**
	 * Row-major ARGB buffers indexed y * pixels_width + x: pixels is the old background reference,
	 * pixels_before the bitmap before a frame change, pixels_after the newest frame, pixels_undo
	 * the latest snapshot or rebuild, pixels_bg the background that fills -1 marks.
	 */
	private int[] pixels, pixels_before, pixels_after, 
		pixels_undo, pixels_bg;
	/**
	 * History holds at most undoMax snapshots; entry 0 is the baseline and undoCount is the shown
	 * entry.
	 */
	private int undoMax = 10;
	private int[][] undoArray;
	private int undoCount;
	/**
	 * Set once the history has overflowed and shifted, so entry 0 is a diffed snapshot rather than
	 * the plain background.
	 */
	private boolean over10draw;
	
	/**
	 * Action codes passed to the listener with the new undoCount.
	 */
	private final int DRAW = 0;
	private final int UNDO = 1;
	private final int REDO = 2;
	
	private DrawEventListener listener;

	private FileOutputStream fos;
	
	public DrawingView(Context context) {
		super(context);
		init();
	}
	
	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		myDrawing = new Drawing();
		initialized = false;
		over10draw = false;
	}
	
	@Override
	protected void onSizeChanged(final int xNew, final int yNew, final int xOld, final int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		
		// Only the first size change sets up the bitmap and history; later resizes keep the
		// existing drawing.
		if(!initialized){
			width = xNew;
			height = yNew;
			Log.v(TAG, "width : " + width + " height : " + height);
			
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			// The Drawing keeps this Canvas object, so rebinding it to the background copy below
			// makes strokes land on that copy.
			myDrawing.setCanvas(canvas);
			myDrawing.setSize(width, height);
			
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.bg_01_2x);
			Bitmap bm_resize = Bitmap.createScaledBitmap(bm, width, height, true);
			// A mutable copy is needed because the scaled bitmap may be immutable; the sources are
			// recycled only after copying.
			bitmap = bm_resize.copy(Bitmap.Config.ARGB_8888, true);
			Log.v(TAG, "bm width : " + bm.getWidth() + " height : " + bm.getHeight());
			Log.v(TAG, "bm_r width : " + bm_resize.getWidth() + " height : " + bm_resize.getHeight());
			canvas.setBitmap(bitmap);
			
			bm.recycle();
			bm_resize.recycle();
			
			pixels_width = bitmap.getWidth();
			pixels_height = bitmap.getHeight();

			pixels = new int[pixels_width * pixels_height];
			bitmap.getPixels(pixels, 0, pixels_width, 0, 0, pixels_width, pixels_height);
			
			// pixels, pixels_bg and undoArray[0] all refer to this one array.
			pixels_bg = pixels;
			
			Log.v(TAG, "pixels width : " + pixels_width + " height : " + pixels_height);
			
			undoArray = new int[undoMax][];
			undoCount = 0;
			undoArray[undoCount] = pixels;
			
			initialized = true;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		
		if(myDrawing != null){
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Rainbow mode restarts its colour on touch down and advances it on every move
					// and up event.
					if(myDrawing.isRainbow){
						myDrawing.initRainbow();
					}
					myDrawing.touch_start(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					if(myDrawing.isRainbow){
						myDrawing.updateRainbow();
					}
					myDrawing.touch_move(prevX, prevY, x, y);
					break;
				case MotionEvent.ACTION_UP:
					if(myDrawing.isRainbow){
						myDrawing.updateRainbow();
					}
					myDrawing.touch_end(prevX, prevY, x, y);
					// The stroke is complete on ACTION_UP, so that is when a snapshot is pushed;
					// the listener must already be set here.
					addUndoArray();
					listener.onChangeCount(undoCount, DRAW);
					break;
				default:
					// Unhandled actions return false without redrawing or moving prevX/prevY.
					return handled;
			}
			invalidate();
			prevX = x;
			prevY = y;
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(myDrawing != null){
			// The view canvas is cleared to transparent before the off-screen bitmap is drawn at
			// the origin.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}
	
	/**
	 * color is used as a drawable resource id. Where the current bitmap differs from the old
	 * background it is kept (a stroke); elsewhere the new frame shows. Example: old background A,
	 * current A gives new frame B; current S differs from A so S stays.
	 */
	public void setFrameColor(int color){
		Log.v(TAG, "setFrameColor color : " + color);
		
		if(pixels_after != null){
			// After an earlier frame change, that frame becomes the reference for detecting
			// strokes.
			pixels = pixels_after;
		}
		
		pixels_before = new int[pixels_width * pixels_height];
		bitmap.getPixels(pixels_before, 0, pixels_width, 0, 0, pixels_width, pixels_height);
		
		pixels_after = new int[pixels_width * pixels_height];
		Bitmap bm = BitmapFactory.decodeResource(getResources(), color);
		Bitmap bm_resize = Bitmap.createScaledBitmap(bm, width, height, true);
		// pixels_bg aliases pixels_after, so it holds the new frame once getPixels fills it below.
		pixels_bg = pixels_after;
		Log.v(TAG, "bm width : " + bm.getWidth() + " height : " + bm.getHeight());
		Log.v(TAG, "bm_r width : " + bm_resize.getWidth() + " height : " + bm_resize.getHeight());
		Log.v(TAG, "pixels width : " + pixels_width + " height : " + pixels_height);
		bm_resize.getPixels(pixels_after, 0, pixels_width, 0, 0, pixels_width, pixels_height);
		for(int y =0; y < pixels_height; y++){
			for(int x = 0; x < pixels_width; x++){
				if(pixels[(y * pixels_width) + x] != pixels_before[(y * pixels_width) + x]){
					pixels[(y * pixels_width) + x] = pixels_before[(y * pixels_width) + x];
				} else {
					pixels[(y * pixels_width) + x] = pixels_after[(y * pixels_width) + x];
				}
			}
		}
		
		bitmap = bm_resize.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.setPixels(pixels, 0, pixels_width, 0, 0, pixels_width, pixels_height);
		canvas.setBitmap(bitmap);
		
		bm.recycle();
		bm_resize.recycle();
	}
	
	/**
	 * Replaces the drawing with the scaled resource and starts a fresh history whose entry 0 is
	 * that background; the listener is not notified.
	 */
	public void clear(boolean sending, int color){
		if(myDrawing != null){
			Bitmap bm = BitmapFactory.decodeResource(getResources(), color);
			Bitmap bm_resize = Bitmap.createScaledBitmap(bm, width, height, true);
			Log.v(TAG, "bm width : " + bm.getWidth() + " height : " + bm.getHeight());
			Log.v(TAG, "bm_r width : " + bm_resize.getWidth() + " height : " + bm_resize.getHeight());
			Log.v(TAG, "pixels width : " + pixels_width + " height : " + pixels_height);
			
			bitmap = bm_resize.copy(Bitmap.Config.ARGB_8888, true);
			canvas.setBitmap(bitmap);
			
			bm.recycle();
			bm_resize.recycle();

			int[] p = new int[pixels_width * pixels_height];
			bitmap.getPixels(p, 0, pixels_width, 0, 0, pixels_width, pixels_height);
			
			pixels_bg = p;
			
			undoArray = null;
			undoArray = new int[undoMax][];
			undoCount = 0;
			undoArray[undoCount] = p;
			over10draw = false;
			
			invalidate();
		}
	}
	
	public void addUndoArray(){
		Log.v(TAG, "addUndoArray");
		Log.v(TAG, "undoCount : " + undoCount);
		
		pixels_undo = new int[pixels_width * pixels_height];
		bitmap.getPixels(pixels_undo, 0, pixels_width, 0, 0, pixels_width, pixels_height);

		diffPixels();
		// With room left, the snapshot goes at the next index; otherwise the oldest entry is
		// dropped. Example with undoMax 10: at undoCount 9, 10 is not below 10, so entries 1..9
		// shift to 0..8 and the new one lands at 9.
		if((undoCount + 1) < undoMax){
			undoCount++;
			undoArray[undoCount] = pixels_undo;
			Log.v(TAG, "undoArray[" + undoCount + "] : " + undoArray[undoCount]);
			// A new stroke after undo discards redo entries; after undoing to 3, this push lands
			// at 4 and clears 5 onward.
			if((undoCount + 1) < undoMax && undoArray[undoCount + 1] != null){
				Log.v(TAG, "ぬるぽ");
				for(int i = undoCount + 1; i < undoArray.length; i++){
					Log.v(TAG, "undoArray[" + undoCount + "] : " + undoArray[undoCount]);
					undoArray[i] = null;
				}
			}
		} else {
			over10draw = true;
			System.arraycopy(undoArray, 1, undoArray, 0, undoArray.length - 1);
			undoArray[undoCount] = pixels_undo;
		}
	}

	// Marks pixels that still match the background as -1
	public void diffPixels(){
		Log.v(TAG, "addUndoArray2");
		
		for(int y =0; y < pixels_height; y++){
			for(int x = 0; x < pixels_width; x++){
				// Compares against the newest frame when one was set, else the initial background.
				if(pixels_after != null){
					if(pixels_after[(y * pixels_width) + x]
							== pixels_undo[(y * pixels_width) + x]){
						pixels_undo[(y * pixels_width) + x] = -1;
					}
				} else {
					if(pixels[(y * pixels_width) + x]
							== pixels_undo[(y * pixels_width) + x]){
						pixels_undo[(y * pixels_width) + x] = -1;
					}
				}
			}
		}
	}
	
	public void undo(){
		Log.v(TAG, "undo");
		
		// Below entry 0 the count is clamped and the baseline shown. Unlike undo2, entries are
		// written as stored, without replacing -1 marks.
		undoCount--;
		if(undoCount > 0){
			bitmap.setPixels(undoArray[undoCount], 0, pixels_width, 0, 0, pixels_width, pixels_height);
		} else {
			undoCount = 0;
			bitmap.setPixels(undoArray[0], 0, pixels_width, 0, 0, pixels_width, pixels_height);
		}
		canvas.setBitmap(bitmap);
		invalidate();
		listener.onChangeCount(undoCount, UNDO);
		Log.v(TAG, "undoCount : " + undoCount);
	}
	
	/**
	 * Rebuilds the previous entry by replacing each -1 mark with the matching pixels_bg pixel.
	 */
	public void undo2(){
		Log.v(TAG, "undo2");
		
		pixels_undo = new int[pixels_width * pixels_height];
		undoCount--;
		if(undoCount > 0){
			for(int y = 0; y < pixels_height; y++){
				for(int x = 0; x < pixels_width; x++){
					if(undoArray[undoCount][(y * pixels_width) + x] == -1){
						pixels_undo[(y * pixels_width) + x] = pixels_bg[(y * pixels_width) + x];
					} else {
						pixels_undo[(y * pixels_width) + x] = undoArray[undoCount][(y * pixels_width) + x];
					}
				}
			}
			bitmap.setPixels(pixels_undo, 0, pixels_width, 0, 0, pixels_width, pixels_height);
		} else {
			undoCount = 0;
			// After overflow, entry 0 is itself diffed and must be rebuilt; otherwise the current
			// background is shown directly.
			if(over10draw){
				for(int y = 0; y < pixels_height; y++){
					for(int x = 0; x < pixels_width; x++){
						if(undoArray[undoCount][(y * pixels_width) + x] == -1){
							pixels_undo[(y * pixels_width) + x] = pixels_bg[(y * pixels_width) + x];
						} else {
							pixels_undo[(y * pixels_width) + x] = undoArray[undoCount][(y * pixels_width) + x];
						}
					}
				}
				bitmap.setPixels(pixels_undo, 0, pixels_width, 0, 0, pixels_width, pixels_height);
			} else {
				bitmap.setPixels(pixels_bg, 0, pixels_width, 0, 0, pixels_width, pixels_height);
			}
		}
		canvas.setBitmap(bitmap);
		invalidate();
		listener.onChangeCount(undoCount, UNDO);
		Log.v(TAG, "undoCount : " + undoCount);
	}
	
	public void redo(){
		Log.v(TAG, "redo");
		
		undoCount++;
		// Redo stops at the end of the history or at an entry cleared by a later stroke, rolling
		// undoCount back; the listener hears REDO either way.
		if(undoCount < undoMax && undoArray[undoCount] != null){
			bitmap.setPixels(undoArray[undoCount], 0, pixels_width, 0, 0, pixels_width, pixels_height);
			canvas.setBitmap(bitmap);
			invalidate();
		} else {
			undoCount--;
		}
		listener.onChangeCount(undoCount, REDO);
		Log.v(TAG, "undoCount : " + undoCount);
	}
	
	public void redo2(){
		Log.v(TAG, "redo2");
		
		undoCount++;
		if(undoCount < undoMax && undoArray[undoCount] != null){
			// Writes into the pixels_undo buffer left by the last addUndoArray or undo2 call
			// rather than allocating one.
			for(int y = 0; y < pixels_height; y++){
				for(int x = 0; x < pixels_width; x++){
					if(undoArray[undoCount][(y * pixels_width) + x] == -1){
						pixels_undo[(y * pixels_width) + x] = pixels_bg[(y * pixels_width) + x];
					} else {
						pixels_undo[(y * pixels_width) + x] = undoArray[undoCount][(y * pixels_width) + x];
					}
				}
			}
			bitmap.setPixels(pixels_undo, 0, pixels_width, 0, 0, pixels_width, pixels_height);
			canvas.setBitmap(bitmap);
			invalidate();
		} else {
			undoCount--;
		}
		listener.onChangeCount(undoCount, REDO);
		Log.v(TAG, "undoCount : " + undoCount);
	}
	
	public String saveOekaki(){
		Log.v(TAG, "saveOekaki");
		
		String imgName = "";
		
		try{
			// Saves under a DrawSticker folder on external storage, named by the current time in
			// milliseconds.
			File file = new File(Environment.getExternalStorageDirectory().getPath() + "/DrawSticker/");
			
			if(!file.exists()){
				file.mkdir();
			}
			imgName = file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".png";

			File _file = new File(imgName);
			// Keeps drawing new timestamps until the name is free, so an existing file is never
			// overwritten.
			while(_file.exists()){
				imgName = file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".png";
				_file = new File(imgName);
			}
			
			fos = new FileOutputStream(imgName);
			// PNG is lossless, so the quality value 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			
			return imgName;
		} catch(Exception e){
			Log.v(TAG, "Exception e : " + e);
			// Nothing was saved: the stream is closed, a partial file removed and null returned.
			try{
				fos.close();
			} catch(Exception closeError){
			}
			new File(imgName).delete();
			imgName = null;
		}
		
		// Returns the absolute path on success, null after a failure.
		return imgName;
	}
	
	public void setListener(DrawEventListener listener) {
		this.listener = listener;
	}
	
	/**
	 * After removal, strokes, undo and redo must not run until a new listener is set, since they
	 * call it without a check.
	 */
	public void removeListener(){
		this.listener = null;
	}
}
