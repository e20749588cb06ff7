/*
 * Runs the sticker drawing screen: it wires palette, line-width, frame, undo/redo, trash and send
 * controls around a DrawingView and passes each choice on to it. The field color holds the current
 * frame background drawable id. Frame taps, the left/right frame arrows, the trash button and the
 * clear menu item all read or update this one value. DrawingView reports its count through
 * onChangeCount, which keeps undoCount and redoCount and posts undo/redo image changes through a
 * main-thread Handler. Sending saves the drawing and starts SendActivity with the saved path and
 * roomId; a broadcast receiver can reset roomId to -1 first.
 */
package jp.telnotro.drawsticker.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import jp.telnotro.drawsticker.custom_view.ButtonFrameLayout;
import jp.telnotro.drawsticker.custom_view.DarkenImageButton;
import jp.telnotro.drawsticker.custom_view.ObservableHorizontalScrollView;
import jp.telnotro.drawsticker.drawing.DrawingView;
import jp.telnotro.drawsticker.main.guidetodrawsticker.GuideMessageDrawStickerControl;
import jp.telnotro.drawsticker.util.EvaluateGuideNotificationSetter;

/**
 * Serves as the DrawEventListener that receives onChangeCount from the drawing view, and as the ad
 * banner listener whose callbacks are at the end of the class.
 */
public class DrawingActivity extends Activity implements DrawEventListener, CustomEventBannerListener
{
	private static final String TAG = "DrawingActivity";
	
	/**
	 * Width in pixels of ll_frame_set, the row of frame thumbnails. It is read again on every
	 * frame tap or arrow tap because getWidth returns 0 until the row has been laid out, and every
	 * scroll target is computed from it.
	 */
	private int hsv_width;
	private ButtonFrameLayout bt_drawing_send;
	
	private LinearLayout ll_color_set;
	private ImageView iv_color_rainbow;
	private ImageView iv_color_black;
	private ImageView iv_color_white;
	private ImageView iv_color_pink;
	private ImageView iv_color_blue;
	private ImageView iv_color_green;
	private ImageView iv_color_yellow;
	private ImageView iv_color_brown;
	
	private LinearLayout ll_line_set;
	private ImageView iv_line_0;
	private ImageView iv_line_1;
	
	private ObservableHorizontalScrollView hsv_frame;
	private LinearLayout ll_frame_set;
	private ImageView iv_frame_0;
	private ImageView iv_frame_1;
	private ImageView iv_frame_2;
	private ImageView iv_frame_3;
	private ImageView iv_frame_4;
	private ImageView iv_frame_5;
	private ImageView iv_frame_6;
	private ImageView iv_frame_7;
	private ImageView iv_frame_8;
	private ImageView iv_frame_9;
	private ImageView iv_frame_10;
	private ImageView iv_frame_11;
	private ImageView iv_frame_12;
	private ImageView iv_frame_13;
	private ImageView iv_frame_14;
	
	private DarkenImageButton bt_undo_on_header;
	private DarkenImageButton bt_do_on_header;
	
	/**
	 * Parallel arrays: index i of tag_color, res_color and the iv_color_* views all refer to the
	 * same swatch, and res_color[i] is its inactive image. Reordering one array without the others
	 * would restore the wrong images.
	 */
	private String tag_color[] = {"rainbow", "black", "white", "pink", "blue", "green", "yellow", "brown"};
	private int tag_line[] = {0, 1};
	/**
	 * Filled with 0..14 in initViewComponent. Frame index i pairs with res_frame[i], iv_frame_i
	 * and the bg_(i+1) background drawable.
	 */
	private int tag_frame[];
	private int res_color[] = {R.drawable.rainbow, R.drawable.black, R.drawable.white, R.drawable.pink, R.drawable.blue, R.drawable.green, R.drawable.yellow, R.drawable.brown};
	private int res_line[] = {R.drawable.line_thin, R.drawable.line_thick};
	private int res_frame[] = {R.drawable.bg_frame_01, R.drawable.bg_frame_02, R.drawable.bg_frame_03, R.drawable.bg_frame_04, R.drawable.bg_frame_05, R.drawable.bg_frame_06, R.drawable.bg_frame_07, R.drawable.bg_frame_08, R.drawable.bg_frame_09, R.drawable.bg_frame_10, R.drawable.bg_frame_11, R.drawable.bg_frame_12, R.drawable.bg_frame_13, R.drawable.bg_frame_14, R.drawable.bg_frame_15};
		
	private DrawingView drawingView;
	
	private LinearLayout ll_ad;
	private AdView adView;
	
	private int roomId;
	private Bundle extras;
	
	/**
	 * Current frame background drawable id, starting at the first frame. Every assignment in this
	 * class uses one of bg_01_2x..bg_15_2x, so the switches in setPreFrame and setNextFrame always
	 * match a case.
	 */
	private int color = R.drawable.bg_01_2x;
	
	/**
	 * Number of leading children in each container that get a click listener. These values equal
	 * the lengths of the matching tag and resource arrays, and each container must have at least
	 * this many children, or getChildAt returns null.
	 */
	private final int colorChildCount = 8;
	private final int lineChildCount = 2;
	private final int frameChildCount = 15;
	
	private Handler handler;
	private DrawHomeButtonReceive m_HomeButtonReceive;
	
	/**
	 * undoCount is the last count reported by onChangeCount. redoCount is set one above a count
	 * that rose with action 0; the trace is at onChangeCount.
	 */
	private int undoCount = 0;
	private int redoCount = 0;
	
	/**
	 * Display density, for example 2.0 on a 2x screen. setPreFrame and setNextFrame multiply their
	 * fixed offsets by it to get pixels.
	 */
	private float scale;
	
	/**
	 * Reassigned in the send handler, which rereads the same "pref" file before checking the
	 * reminder flags.
	 */
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drawing);
		
		
		Intent data = getIntent();
		extras = data.getExtras();
		// When there are no extras at all, roomId falls back to -1. Otherwise the value stored
		// under "roomId" is cast to Integer and unboxed.
		roomId = (Integer) (extras != null ? extras.get("roomId") :  - 1);
				
		Log.v("roomId:splash", String.valueOf(roomId));

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		scale = metrics.density;
		
		preferences = getSharedPreferences("pref", MODE_PRIVATE);
		// Runs only while "first_app_launched" is still false, so the stored time stays the one
		// from the very first launch. commit writes synchronously, so the flag is on disk before
		// any later send reads it.
		if(!preferences.getBoolean("first_app_launched", false)){
			Log.v(TAG, " ---------- preference save --------------");
			editor = preferences.edit();
			editor.putLong("first_app_terminate_time_millis", System.currentTimeMillis());
			editor.putBoolean("first_app_launched", true);
			editor.commit();
		}
		
		// initViewComponent must come first because every setter after it attaches listeners to
		// views it looks up. setTrashButton runs before bt_undo_on_header and bt_do_on_header are
		// assigned; this is fine because its listener reads them only when tapped.
		initViewComponent();
		setTrashButton();
		setUndoButton();
		setRedoButton();
		setFrameLeftButton();
		setFrameRightButton();
		setColorListener();
		setLineListener();
		setFrameListener();
		setSendButton();

		adView = new AdView(this, new AdSize(-1, -2), "YOUR_AD_UNIT_ID");
		ll_ad = (LinearLayout) findViewById(R.id.ll_ad);
		ll_ad.addView(adView);
		// AdMobを読み込みます。
		AdRequest adRequest = new AdRequest();
		// Marks the emulator as a test device for this ad request.
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		adView.loadAd(adRequest);
		
		// The guide dialog control is built and asked to show on every creation of this activity.
		GuideMessageDrawStickerControl control_draw = new GuideMessageDrawStickerControl(DrawingActivity.this);
		control_draw.showDialog();
        
        // Created on the main thread, so the Runnables that onChangeCount posts change button
        // images on that thread, whatever thread reports the count. onChangeCount uses this field,
        // so it must be set before any count is reported.
        handler = new Handler();
	
		m_HomeButtonReceive = new DrawHomeButtonReceive();
        final IntentFilter iFilter = new IntentFilter();
          //ホームボタンを押した時にはAndroidシステムから「android.intent.action.CLOSE_SYSTEM_DIALOGS」というインテントが発行される
        iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); 
        // Paired with the unregisterReceiver call in onDestroy. The receiver stays registered for
        // the whole life of the activity, not just while it is in front.
        this.registerReceiver(m_HomeButtonReceive, iFilter);
	}

	/**
	 * Declared as an inner class, so it can write the enclosing activity's roomId. After it fires,
	 * the next send passes -1 to SendActivity.
	 */
	class DrawHomeButtonReceive extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Home button pressed: forget the current room
			roomId=-1;
		}
	}
	
	
	/**
	 * onResume and onPause only log; no drawing state is saved or restored at these points.
	 */
	@Override
	public void onResume()
	{
	    super.onResume(); 
	    Log.v(TAG, "onResume");
	}
	
	@Override
	public void onPause()
	{
	    super.onPause();
	    Log.v(TAG, "onPause");
	}

	/**
	 * Releases the two resources that onCreate acquired: the home-button receiver and the ad view.
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
	 * call depends on the unconditional registration in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	    unregisterReceiver(m_HomeButtonReceive);
	    // AdMobで使用したAdViewを破棄します。
    	adView.destroy();
    	Log.v(TAG, "onDestroy");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds a single "all clear" item with the trash icon and id MENU_ID_MENU1 (11), which
		// onMenuItemSelected matches. Using the constant before its declaration is legal because
		// it is a static final compile-time constant.
		MenuItem item = menu.add(0, MENU_ID_MENU1, 0, getResources().getString(R.string.drawing_allclear));
		Drawable d = getResources().getDrawable(R.drawable.trash);
		item.setIcon(d);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean ret = true;
		switch (item.getItemId())
		{
		case MENU_ID_MENU1:
			// Clears the canvas with the current frame background, the same call the trash button
			// makes. Unlike the trash button, this path leaves undoCount, redoCount and the header
			// images unchanged; they change only if onChangeCount is called.
			drawingView.clear(true,color);
			break;
			
		default:
			// Any other id is passed to the framework's default handling, and its result is
			// returned.
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
		
	}
	private static final int MENU_ID_MENU1 = 11;
	
	/**
	 * Both overrides only call the superclass; no request codes are handled here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	public void initViewComponent()
	{
		Log.v(TAG, "initViewComponent");
		
		// The starting brush is rainbow at size 10, the same size the thin-line button sets.
		// setListener(this) routes the view's count reports to onChangeCount.
		drawingView = (DrawingView) findViewById(R.id.surf_canvas);
		drawingView.myDrawing.isRainbow = true;
		drawingView.myDrawing.setColorIndex(0);
		drawingView.myDrawing.setSizeIndex(10);
		drawingView.setListener(this);
		
		ll_color_set = (LinearLayout) findViewById(R.id.ll_color_set);
		ll_color_set.setTag("color_set");
		ll_line_set = (LinearLayout) findViewById(R.id.ll_line_set);
		ll_line_set.setTag("line_set");
		ll_frame_set = (LinearLayout) findViewById(R.id.ll_frame_set);
		ll_frame_set.setTag("frame_set");
		
		bt_drawing_send = (ButtonFrameLayout) findViewById(R.id.bt_drawing_send);
		
		
		// The click handlers find these views again through findViewWithTag, so each tag must stay
		// equal to the matching tag_color entry.
		iv_color_rainbow = (ImageView) findViewById(R.id.color_00);
		iv_color_rainbow.setTag(tag_color[0]);
		iv_color_black = (ImageView) findViewById(R.id.color_01);
		iv_color_black.setTag(tag_color[1]);
		iv_color_white = (ImageView) findViewById(R.id.color_02);
		iv_color_white.setTag(tag_color[2]);
		iv_color_pink = (ImageView) findViewById(R.id.color_03);
		iv_color_pink.setTag(tag_color[3]);
		iv_color_blue = (ImageView) findViewById(R.id.color_04);
		iv_color_blue.setTag(tag_color[4]);
		iv_color_green = (ImageView) findViewById(R.id.color_05);
		iv_color_green.setTag(tag_color[5]);
		iv_color_yellow = (ImageView) findViewById(R.id.color_06);
		iv_color_yellow.setTag(tag_color[6]);
		iv_color_brown = (ImageView) findViewById(R.id.color_07);
		iv_color_brown.setTag(tag_color[7]);
		
		// The int tags are autoboxed to Integer. findViewWithTag compares tags with equals, so the
		// boxed ints used by the handlers match them.
		iv_line_0 = (ImageView) findViewById(R.id.ibt_line_change01);
		iv_line_0.setTag(tag_line[0]);
		iv_line_1 = (ImageView) findViewById(R.id.ibt_line_change02);
		iv_line_1.setTag(tag_line[1]);

		// Frame tags reuse the values 0 and 1 that the line buttons also carry. There is no clash
		// because each lookup searches only its own container, ll_frame_set or ll_line_set.
		tag_frame = new int[frameChildCount];
		for(int i=0; i<frameChildCount; i++) {
			tag_frame[i] = i;
		}
		iv_frame_0 = (ImageView) findViewById(R.id.frame_01);
		iv_frame_0.setTag(tag_frame[0]);
		iv_frame_1 = (ImageView) findViewById(R.id.frame_02);
		iv_frame_1.setTag(tag_frame[1]);
		iv_frame_2 = (ImageView) findViewById(R.id.frame_03);
		iv_frame_2.setTag(tag_frame[2]);
		iv_frame_3 = (ImageView) findViewById(R.id.frame_04);
		iv_frame_3.setTag(tag_frame[3]);
		iv_frame_4 = (ImageView) findViewById(R.id.frame_05);
		iv_frame_4.setTag(tag_frame[4]);
		iv_frame_5 = (ImageView) findViewById(R.id.frame_06);
		iv_frame_5.setTag(tag_frame[5]);
		iv_frame_6 = (ImageView) findViewById(R.id.frame_07);
		iv_frame_6.setTag(tag_frame[6]);
		iv_frame_7 = (ImageView) findViewById(R.id.frame_08);
		iv_frame_7.setTag(tag_frame[7]);
		iv_frame_8 = (ImageView) findViewById(R.id.frame_09);
		iv_frame_8.setTag(tag_frame[8]);
		iv_frame_9 = (ImageView) findViewById(R.id.frame_10);
		iv_frame_9.setTag(tag_frame[9]);
		iv_frame_10 = (ImageView) findViewById(R.id.frame_11);
		iv_frame_10.setTag(tag_frame[10]);
		iv_frame_11 = (ImageView) findViewById(R.id.frame_12);
		iv_frame_11.setTag(tag_frame[11]);
		iv_frame_12 = (ImageView) findViewById(R.id.frame_13);
		iv_frame_12.setTag(tag_frame[12]);
		iv_frame_13 = (ImageView) findViewById(R.id.frame_14);
		iv_frame_13.setTag(tag_frame[13]);
		iv_frame_14 = (ImageView) findViewById(R.id.frame_15);
		iv_frame_14.setTag(tag_frame[14]);
		hsv_frame = (ObservableHorizontalScrollView) findViewById(R.id.hsv_frame_set);
        // The scroll listener is registered but does nothing; scrolling is driven only by the
        // smoothScrollTo calls in the frame handlers.
        hsv_frame.setOnScrollViewListener(new ObservableHorizontalScrollView.HorizontalScrollViewListener() {
			
			@Override
			public void onScrollChanged(ObservableHorizontalScrollView hsv,
					int l, int t, int oldl, int oldt) {
				
			}
		});
	}
	
	/**
	 * One shared listener for all swatches: it first resets every swatch to its inactive image,
	 * then switches on the tapped view's id to set the brush and the active image.
	 */
	public void setColorListener()
	{
		Log.v(TAG, "setLlColor");
		OnClickListener colorset = new OnClickListener()
		{
			
			
			public void onClick(View view)
			{
				Log.v(TAG, "onClick view : " + view + "  view.getId() : " + view.getId());
				// Resetting all swatches before highlighting one keeps exactly one swatch active
				// after each tap.
				for (int i = 0; i < tag_color.length; i++)
				{
					ImageView iv = (ImageView) ll_color_set.findViewWithTag(tag_color[i]);
					iv.setImageResource(res_color[i]);
				}
				switch (view.getId())
				{
				case R.id.color_00:
					
					
					// Rainbow mode only sets the flag and leaves the colour index unchanged, so
					// after switching from black to rainbow, index 1 is still stored.
					drawingView.myDrawing.isRainbow = true;
					iv_color_rainbow.setImageResource(R.drawable.rainbow_active);
					break;
				case R.id.color_01:
					
					drawingView.myDrawing.isRainbow = false;
					drawingView.myDrawing.setColorIndex(1);
					iv_color_black.setImageResource(R.drawable.black_active);
					break;
				case R.id.color_02:
					drawingView.myDrawing.isRainbow = false;
					drawingView.myDrawing.setColorIndex(2);
					iv_color_white.setImageResource(R.drawable.white_active);
					break;
				case R.id.color_03:
					drawingView.myDrawing.isRainbow = false;
					drawingView.myDrawing.setColorIndex(3);
					iv_color_pink.setImageResource(R.drawable.pink_active);
					break;
				case R.id.color_04:
					drawingView.myDrawing.isRainbow = false;
					drawingView.myDrawing.setColorIndex(4);
					iv_color_blue.setImageResource(R.drawable.blue_active);
					break;
				case R.id.color_05:
					drawingView.myDrawing.isRainbow = false;
					drawingView.myDrawing.setColorIndex(5);
					iv_color_green.setImageResource(R.drawable.green_active);
					break;
				case R.id.color_06:
					drawingView.myDrawing.isRainbow = false;
					drawingView.myDrawing.setColorIndex(6);
					iv_color_yellow.setImageResource(R.drawable.yellow_active);
					break;
				case R.id.color_07:
					drawingView.myDrawing.isRainbow = false;
					drawingView.myDrawing.setColorIndex(7);
					iv_color_brown.setImageResource(R.drawable.brown_active);
					break;
				default:
					break;
				}
				
				// Redraws the view so the new brush settings take effect.
				drawingView.invalidate();
			}
		};
		// Each of the first 8 children must have one of the ids color_00..color_07 for a case to
		// match. A child with any other id only gets the reset and the redraw.
		for (int index = 0; index < colorChildCount; index++)
		{
			ll_color_set.getChildAt(index).setOnClickListener(colorset);
		}

	}
	
	/**
	 * Same reset-then-highlight pattern as the colour set. Thin sets size index 10 and thick sets
	 * 25; these are the only two sizes used in this class.
	 */
	public void setLineListener()
	{
		Log.v(TAG, "setLlLine");
		OnClickListener lineset = new OnClickListener()
		{
			
			public void onClick(View view)
			{
				for (int i = 0; i < tag_line.length; i++)
				{
					ImageView iv = (ImageView) ll_line_set.findViewWithTag(tag_line[i]);
					iv.setImageResource(res_line[i]);
				}

				switch (view.getId())
				{
				case R.id.ibt_line_change01:
					
					drawingView.myDrawing.setSizeIndex(10);
					iv_line_0.setImageResource(R.drawable.ms_line_thin_on);
					break;
				case R.id.ibt_line_change02:
					drawingView.myDrawing.setSizeIndex(25);
					iv_line_1.setImageResource(R.drawable.ms_line_thick_on);
					break;
				default:
					break;
				}
				drawingView.invalidate();
			}
		};
		for (int index = 0; index < lineChildCount; index++)
		{
			ll_line_set.getChildAt(index).setOnClickListener(lineset);
		}
	}
	
	/**
	 * Tapping a thumbnail sets the frame background on the drawing view, records it in color for
	 * the arrows and the clear actions, highlights it, and scrolls the row so the choice stays in
	 * view.
	 */
	public void setFrameListener()
	{
		Log.v(TAG, "setLlFrame");
		OnClickListener frameset = new OnClickListener()
		{
			
			public void onClick(View view)
			{
				Log.v(TAG, "frame onClick");
				for (int i = 0; i < tag_frame.length; i++)
				{
					ImageView iv = (ImageView) ll_frame_set.findViewWithTag(tag_frame[i]);
					iv.setImageResource(res_frame[i]);
				}
				// Integer division by 16 sets the scroll step. For example, with a width of 1600
				// the step is 100.
				hsv_width = ll_frame_set.getWidth();
					int scrollWidth = 0;
				switch (view.getId())
				{
				case R.id.frame_01:
					
					Log.v("color", "on Click  white");
					drawingView.setFrameColor(R.drawable.bg_01_2x);
					color = R.drawable.bg_01_2x;
					iv_frame_0.setImageResource(R.drawable.bg_frame_01_check);
					 // With a step of 100: frame 1 gives 100 - 200 = -100, frame 2 gives 0, frame
					 // 3 gives 100, and frame n from 3 on gives 100 * (n - 2), up to 1300 for
					 // frame 15. The offsets 200 and 100 here are raw pixels and are not
					 // multiplied by scale.
					 scrollWidth = ((hsv_width / 16) * 1) - 200;
					break;
				case R.id.frame_02:
					Log.v("color", "on Click  pink");
					
					drawingView.setFrameColor(R.drawable.bg_02_2x);
					color = R.drawable.bg_02_2x;
					iv_frame_1.setImageResource(R.drawable.bg_frame_02_check);
					scrollWidth = ((hsv_width / 16) * 1) - 100;
					break;
				case R.id.frame_03:
					Log.v("color", "on Click  purple");
					drawingView.setFrameColor(R.drawable.bg_03_2x);
					color = R.drawable.bg_03_2x;
					iv_frame_2.setImageResource(R.drawable.bg_frame_03_check);
					scrollWidth = ((hsv_width / 16) * 1);
					break;
				case R.id.frame_04:
					Log.v("color", "on Click  blue");
					drawingView.setFrameColor(R.drawable.bg_04_2x);
					color = R.drawable.bg_04_2x;
					iv_frame_3.setImageResource(R.drawable.bg_frame_04_check);
					scrollWidth = ((hsv_width / 16) * 2);
					break;
				case R.id.frame_05:
					Log.v("color", "on Click  sky");
					drawingView.setFrameColor(R.drawable.bg_05_2x);
					color = R.drawable.bg_05_2x;
					iv_frame_4.setImageResource(R.drawable.bg_frame_05_check);
					scrollWidth = ((hsv_width / 16) * 3);
					break;
				case R.id.frame_06:
					Log.v("color", "on Click  eme");
					drawingView.setFrameColor(R.drawable.bg_06_2x);
					color = R.drawable.bg_06_2x;
					iv_frame_5.setImageResource(R.drawable.bg_frame_06_check);
					scrollWidth = ((hsv_width / 16) * 4);
					break;
				case R.id.frame_07:
					Log.v("color", "on Click  green");
					drawingView.setFrameColor(R.drawable.bg_07_2x);
					color = R.drawable.bg_07_2x;
					iv_frame_6.setImageResource(R.drawable.bg_frame_07_check);
					scrollWidth = ((hsv_width / 16) * 5);
					break;
				case R.id.frame_08:
					Log.v("color", "on Click  lg");
					drawingView.setFrameColor(R.drawable.bg_08_2x);
					color = R.drawable.bg_08_2x;
					iv_frame_7.setImageResource(R.drawable.bg_frame_08_check);
					scrollWidth = ((hsv_width / 16) * 6);
					break;
				case R.id.frame_09:
					Log.v("color", "on Click  lg");
					drawingView.setFrameColor(R.drawable.bg_09_2x);
					color = R.drawable.bg_09_2x;
					iv_frame_8.setImageResource(R.drawable.bg_frame_09_check);
					scrollWidth = ((hsv_width / 16) * 7);
					break;
				case R.id.frame_10:
					Log.v("color", "on Click  lg");
					drawingView.setFrameColor(R.drawable.bg_10_2x);
					color = R.drawable.bg_10_2x;
					iv_frame_9.setImageResource(R.drawable.bg_frame_10_check);
					scrollWidth = ((hsv_width / 16) * 8);
					break;
				case R.id.frame_11:
					Log.v("color", "on Click  lg");
					drawingView.setFrameColor(R.drawable.bg_11_2x);
					color = R.drawable.bg_11_2x;
					iv_frame_10.setImageResource(R.drawable.bg_frame_11_check);
					scrollWidth = ((hsv_width / 16) * 9);
					break;
				case R.id.frame_12:
					Log.v("color", "on Click  lg");
					drawingView.setFrameColor(R.drawable.bg_12_2x);
					color = R.drawable.bg_12_2x;
					iv_frame_11.setImageResource(R.drawable.bg_frame_12_check);
					scrollWidth = ((hsv_width / 16) * 10);
					break;
				case R.id.frame_13:
					Log.v("color", "on Click  lg");
					drawingView.setFrameColor(R.drawable.bg_13_2x);
					color = R.drawable.bg_13_2x;
					iv_frame_12.setImageResource(R.drawable.bg_frame_13_check);
					scrollWidth = ((hsv_width / 16) * 11);
					break;
				case R.id.frame_14:
					Log.v("color", "on Click  lg");
					drawingView.setFrameColor(R.drawable.bg_14_2x);
					color = R.drawable.bg_14_2x;
					iv_frame_13.setImageResource(R.drawable.bg_frame_14_check);
					scrollWidth = ((hsv_width / 16) * 12);
					break;
				case R.id.frame_15:
					Log.v("color", "on Click  lg");
					drawingView.setFrameColor(R.drawable.bg_15_2x);
					color = R.drawable.bg_15_2x;
					iv_frame_14.setImageResource(R.drawable.bg_frame_15_check);
					scrollWidth = ((hsv_width / 16) * 13);
					break;
				default:
					break;
				}
				
				// The default case leaves scrollWidth at 0, so an unmatched id scrolls the row to
				// its start.
				drawingView.invalidate();
				hsv_frame.smoothScrollTo(scrollWidth, 0);
			}
		};
		for (int index = 0; index < frameChildCount; index++)
		{
			ll_frame_set.getChildAt(index).setOnClickListener(frameset);
		}

	}
	
	/**
	 * Handles the send button in two steps: it first decides once whether to schedule the review
	 * reminder, then saves the drawing and opens SendActivity.
	 */
	public void setSendButton()
	{
		Log.v(TAG, "setSendButton");
		bt_drawing_send.setOnClickListener(new OnClickListener() {
			
			
			public void onClick(View v)
			{
				Log.v(TAG, "bt_drawing_send onClick");
				
				// Rereads the preferences at tap time, so flags written by earlier sends are seen.
				preferences = getSharedPreferences("pref", MODE_PRIVATE);
				Log.v(TAG, "notification : " + preferences.getBoolean("evaluate_notification_done", false));
				Log.v(TAG, "terminate_time : " + preferences.getLong("first_app_terminate_time_millis", -1));
				// Schedule the review reminder once, a day after the first launch
				if(!preferences.getBoolean("evaluate_notification_done", false)){
					// 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. If the start time
					// were missing, the default -1 would make the check true at once, but onCreate
					// writes it on first launch.
					if(preferences.getLong("first_app_terminate_time_millis", -1) + (1000 * 60 * 60 * 24) < System.currentTimeMillis()) {
						Log.v(TAG, " ----------- Notification -------------");			
						EvaluateGuideNotificationSetter notificationSetter = new EvaluateGuideNotificationSetter(getApplicationContext());
						notificationSetter.set();
						
						// Setting this flag in the same branch means the reminder is scheduled at
						// most once, on the first send made more than a day after the stored time.
						editor = preferences.edit();
						editor.putBoolean("evaluate_notification_done", true);
						editor.commit();
					}
				}
				// The drawing is saved first, and its path and the current roomId (possibly -1)
				// are passed to SendActivity. If it could not be saved, the drawing screen stays.
				String path = drawingView.saveOekaki();
						
				Log.v(TAG, "path : " + path);
				if(path == null){
					return;
				}
				// The explicit intent targets SendActivity in this package. It is started from the
				// activity, so no new-task flag is needed.
				Intent i = new Intent(getApplicationContext(), SendActivity.class);
				i.putExtra("path", path);
				i.putExtra("roomId", roomId);
				startActivity(i);
			}
		});
	}
	
	/**
	 * Reads the row width again before each step, because setPreFrame uses hsv_width and does not
	 * read it itself.
	 */
	private void setFrameLeftButton()
	{

		DarkenImageButton bt_frame_left = (DarkenImageButton) findViewById(R.id.frame_left);
		bt_frame_left.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View v)
			{
				hsv_width = ll_frame_set.getWidth();
				setPreFrame();
			}
		});
	}

	/**
	 * Moves color one frame back and updates the background, highlight and scroll to match. From
	 * the first frame it stays on the first frame and scrolls the same way again.
	 */
	private void setPreFrame()
	{
		Log.v(TAG, "setNextFrame");
		for (int i = 0; i < tag_frame.length; i++)
		{
			ImageView iv = (ImageView) ll_frame_set.findViewWithTag(tag_frame[i]);	
			iv.setImageResource(res_frame[i]);
		}
		int scrollWidth = 0;
		int w;
		switch (color)
		{
		case R.drawable.bg_01_2x:
			
			Log.v("color", "on Click  white");
			drawingView.setFrameColor(R.drawable.bg_01_2x);

			color = R.drawable.bg_01_2x;
			iv_frame_0.setImageResource(R.drawable.bg_frame_01_check);
			// The offsets here are multiplied by density. With scale 2.0 and width 1600, staying
			// on frame 1 gives 100 - 400 = -300.
			w = (int)(200 * scale);
			scrollWidth = ((hsv_width / 16) * 1) - w;
			break;
		case R.drawable.bg_02_2x:
			Log.v("color", "on Click  pink");
			drawingView.setFrameColor(R.drawable.bg_01_2x);

			color = R.drawable.bg_01_2x;
			iv_frame_0.setImageResource(R.drawable.bg_frame_01_check);
			// Stepping back from frame 2 to frame 1 uses a smaller offset than staying on frame 1.
			// With scale 2.0 and width 1600, w is 266 and the target is -166.
			w = (int)(133 * (scale));
			scrollWidth = ((hsv_width / 16) * 1) - w;
			break;
		case R.drawable.bg_03_2x:
			Log.v("color", "on Click  purple");
			drawingView.setFrameColor(R.drawable.bg_02_2x);

			color = R.drawable.bg_02_2x;
			iv_frame_1.setImageResource(R.drawable.bg_frame_02_check);
			w = (int)(67 * (scale));
			scrollWidth = ((hsv_width / 16) * 1) - w;
			break;
		case R.drawable.bg_04_2x:
			Log.v("color", "on Click  blue");
			drawingView.setFrameColor(R.drawable.bg_03_2x);

			color = R.drawable.bg_03_2x;
			iv_frame_2.setImageResource(R.drawable.bg_frame_03_check);
			// From here on, landing on frame n scrolls to (hsv_width / 16) * (n - 2), the same
			// target a direct tap on that frame gives, so arrows and taps agree for frames 3 to
			// 15.
			scrollWidth = ((hsv_width / 16) * 1);
			break;
		case R.drawable.bg_05_2x:
			Log.v("color", "on Click  sky");
			drawingView.setFrameColor(R.drawable.bg_04_2x);

			color = R.drawable.bg_04_2x;
			iv_frame_3.setImageResource(R.drawable.bg_frame_04_check);
			scrollWidth = ((hsv_width / 16) * 2);
			break;
		case R.drawable.bg_06_2x:
			Log.v("color", "on Click  eme");
			drawingView.setFrameColor(R.drawable.bg_05_2x);

			color = R.drawable.bg_05_2x;
			iv_frame_4.setImageResource(R.drawable.bg_frame_05_check);
			scrollWidth = ((hsv_width / 16) * 3);
			break;
		case R.drawable.bg_07_2x:
			Log.v("color", "on Click  green");
			drawingView.setFrameColor(R.drawable.bg_06_2x);

			color = R.drawable.bg_06_2x;
			iv_frame_5.setImageResource(R.drawable.bg_frame_06_check);
			scrollWidth = ((hsv_width / 16) * 4);
			break;
		case R.drawable.bg_08_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_07_2x);
			color = R.drawable.bg_07_2x;
			iv_frame_6.setImageResource(R.drawable.bg_frame_07_check);
			scrollWidth = ((hsv_width / 16) * 5);
			break;
		case R.drawable.bg_09_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_08_2x);
			color = R.drawable.bg_08_2x;
			iv_frame_7.setImageResource(R.drawable.bg_frame_08_check);
			scrollWidth = ((hsv_width / 16) * 6);
			break;
		case R.drawable.bg_10_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_09_2x);
			color = R.drawable.bg_09_2x;
			iv_frame_8.setImageResource(R.drawable.bg_frame_09_check);
			scrollWidth = ((hsv_width / 16) * 7);
			break;
		case R.drawable.bg_11_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_10_2x);
			color = R.drawable.bg_10_2x;
			iv_frame_9.setImageResource(R.drawable.bg_frame_10_check);
			scrollWidth = ((hsv_width / 16) * 8);
			break;
		case R.drawable.bg_12_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_11_2x);
			color = R.drawable.bg_11_2x;
			iv_frame_10.setImageResource(R.drawable.bg_frame_11_check);
			scrollWidth = ((hsv_width / 16) * 9);
			break;
		case R.drawable.bg_13_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_12_2x);
			color = R.drawable.bg_12_2x;
			iv_frame_11.setImageResource(R.drawable.bg_frame_12_check);
			scrollWidth = ((hsv_width / 16) * 10);
			break;
		case R.drawable.bg_14_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_13_2x);
			color = R.drawable.bg_13_2x;
			iv_frame_12.setImageResource(R.drawable.bg_frame_13_check);
			scrollWidth = ((hsv_width / 16) * 11);
			break;
		case R.drawable.bg_15_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_14_2x);
			color = R.drawable.bg_14_2x;
			iv_frame_13.setImageResource(R.drawable.bg_frame_14_check);
			scrollWidth = ((hsv_width / 16) * 12);
			break;
		// Reached only if color were outside the 15 frame drawables. Every thumbnail would then
		// stay inactive and the row would scroll to 0.
		default:
			break;
		}
		
		drawingView.invalidate();
		hsv_frame.smoothScrollTo(scrollWidth, 0);
	}

	/**
	 * Mirrors setFrameLeftButton: it refreshes hsv_width, then calls setNextFrame.
	 */
	private void setFrameRightButton()
	{

		DarkenImageButton bt_frame_right = (DarkenImageButton) findViewById(R.id.frame_right);
		bt_frame_right.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View v)
			{
				hsv_width = ll_frame_set.getWidth();
				setNextFrame();
			}
		});
	}

	/**
	 * Moves color one frame forward. From the last frame it stays on frame 15 and re-highlights it
	 * with the same scroll target.
	 */
	private void setNextFrame()
	{
		Log.v(TAG, "setNextFrame");
		for (int i = 0; i < tag_frame.length; i++)
		{
			ImageView iv = (ImageView) ll_frame_set.findViewWithTag(tag_frame[i]);
			iv.setImageResource(res_frame[i]);
		}
		int scrollWidth = 0;
		switch (color)
		{
		case R.drawable.bg_01_2x:
			
			Log.v("color", "on Click  white");
			drawingView.setFrameColor(R.drawable.bg_02_2x);
			color = R.drawable.bg_02_2x;
			iv_frame_1.setImageResource(R.drawable.bg_frame_02_check);
			// The only scaled offset when stepping forward. For example, scale 2.0 and width 1600
			// give w = 134 and a target of 100 - 134 = -34 for frame 2.
			int w = (int)(67 * (scale));
			scrollWidth = ((hsv_width / 16) * 1) - w;
			
			break;
	
		case R.drawable.bg_02_2x:
			Log.v("color", "on Click  pink");
			drawingView.setFrameColor(R.drawable.bg_03_2x);
			color = R.drawable.bg_03_2x;
			iv_frame_2.setImageResource(R.drawable.bg_frame_03_check);
			scrollWidth = ((hsv_width / 16) * 1);
			break;
		case R.drawable.bg_03_2x:
			Log.v("color", "on Click  purple");
			drawingView.setFrameColor(R.drawable.bg_04_2x);
			color = R.drawable.bg_04_2x;
			iv_frame_3.setImageResource(R.drawable.bg_frame_04_check);
			scrollWidth = ((hsv_width / 16) * 2);
			break;
		case R.drawable.bg_04_2x:
			Log.v("color", "on Click  blue");
			drawingView.setFrameColor(R.drawable.bg_05_2x);
			color = R.drawable.bg_05_2x;
			iv_frame_4.setImageResource(R.drawable.bg_frame_05_check);
			scrollWidth = ((hsv_width / 16) * 3);
			break;
		case R.drawable.bg_05_2x:
			Log.v("color", "on Click  sky");
			drawingView.setFrameColor(R.drawable.bg_06_2x);
			color = R.drawable.bg_06_2x;
			iv_frame_5.setImageResource(R.drawable.bg_frame_06_check);
			scrollWidth = ((hsv_width / 16) * 4);
			break;
		case R.drawable.bg_06_2x:
			Log.v("color", "on Click  eme");
			drawingView.setFrameColor(R.drawable.bg_07_2x);
			color = R.drawable.bg_07_2x;
			iv_frame_6.setImageResource(R.drawable.bg_frame_07_check);
			scrollWidth = ((hsv_width / 16) * 5);
			break;
		case R.drawable.bg_07_2x:
			Log.v("color", "on Click  green");
			drawingView.setFrameColor(R.drawable.bg_08_2x);
			color = R.drawable.bg_08_2x;
			iv_frame_7.setImageResource(R.drawable.bg_frame_08_check);
			scrollWidth = ((hsv_width / 16) * 6);
			break;
		case R.drawable.bg_08_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_09_2x);
			color = R.drawable.bg_09_2x;
			iv_frame_8.setImageResource(R.drawable.bg_frame_09_check);
			scrollWidth = ((hsv_width / 16) * 7);
			break;
		case R.drawable.bg_09_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_10_2x);
			color = R.drawable.bg_10_2x;
			iv_frame_9.setImageResource(R.drawable.bg_frame_10_check);
			scrollWidth = ((hsv_width / 16) * 8);
			break;
		case R.drawable.bg_10_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_11_2x);
			color = R.drawable.bg_11_2x;
			iv_frame_10.setImageResource(R.drawable.bg_frame_11_check);
			scrollWidth = ((hsv_width / 16) * 9);
			break;
		case R.drawable.bg_11_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_12_2x);
			color = R.drawable.bg_12_2x;
			iv_frame_11.setImageResource(R.drawable.bg_frame_12_check);
			scrollWidth = ((hsv_width / 16) * 10);
			break;
		case R.drawable.bg_12_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_13_2x);
			color = R.drawable.bg_13_2x;
			iv_frame_12.setImageResource(R.drawable.bg_frame_13_check);
			scrollWidth = ((hsv_width / 16) * 11);
			break;
		case R.drawable.bg_13_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_14_2x);
			color = R.drawable.bg_14_2x;
			iv_frame_13.setImageResource(R.drawable.bg_frame_14_check);
			scrollWidth = ((hsv_width / 16) * 12);
			break;
		case R.drawable.bg_14_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_15_2x);
			color = R.drawable.bg_15_2x;
			iv_frame_14.setImageResource(R.drawable.bg_frame_15_check);
			scrollWidth = ((hsv_width / 16) * 13);
			break;
		case R.drawable.bg_15_2x:
			Log.v("color", "on Click  lg");
			drawingView.setFrameColor(R.drawable.bg_15_2x);
			color = R.drawable.bg_15_2x;
			iv_frame_14.setImageResource(R.drawable.bg_frame_15_check);
			scrollWidth = ((hsv_width / 16) * 13);
			break;
		default:
			break;
		}
		
		drawingView.invalidate();
		hsv_frame.smoothScrollTo(scrollWidth, 0);
	}
	
	/**
	 * Clears the canvas with the current frame background and resets both counters to 0. Both
	 * header buttons turn grey, so the images match the reset counts without waiting for
	 * onChangeCount.
	 */
	private void setTrashButton()
	{

		DarkenImageButton bt_trash_on_header = (DarkenImageButton) findViewById(R.id.bt_trash_on_header);
		bt_trash_on_header.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View v)
			{
				drawingView.clear(true,color);
				undoCount = 0;
				redoCount = 0;
				bt_undo_on_header.setImageResource(R.drawable.undo_gray);
				bt_do_on_header.setImageResource(R.drawable.do_gray);
			}
		});
	}
	
	/**
	 * Calls the drawing view's undo, then updates the images from the counts last stored by
	 * onChangeCount. Undo turns grey only here, at count 0, because onChangeCount only ever turns
	 * it active.
	 */
	private void setUndoButton()
	{

		bt_undo_on_header = (DarkenImageButton) findViewById(R.id.bt_undo_on_header);
		bt_undo_on_header.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View v)
			{
				drawingView.undo2();
				Log.v(TAG, "undoCount : " + undoCount);
				if(undoCount == 0){
					bt_undo_on_header.setImageResource(R.drawable.undo_gray);
				} 
				// Any recorded redo height means at least one undone step can be redone, so the
				// redo image becomes active.
				if(redoCount > 0){
					bt_do_on_header.setImageResource(R.drawable.do_);
				}
			}
		});
	}
	
	
	/**
	 * Redo turns grey once the stored count is one below redoCount, which is the highest point
	 * recorded by onChangeCount.
	 */
	private void setRedoButton()
	{

		bt_do_on_header = (DarkenImageButton) findViewById(R.id.bt_do_on_header);
		bt_do_on_header.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View v)
			{
				drawingView.redo2();
				Log.v(TAG, "undoCount : " + undoCount);
				if(undoCount + 1 == redoCount) {
					bt_do_on_header.setImageResource(R.drawable.do_gray);
				}
			}
		});
	}
	
	/**
	 * Called by the drawing view with its current count. A report with action 0 and a count above
	 * the previous one sets redoCount to count + 1. Example: from 0/0, count 1 with action 0 gives
	 * undoCount 1 and redoCount 2, so undo turns active and redo grey. A later count 0 with
	 * another action gives undoCount 0 and redoCount 2, and no redo change is posted here.
	 */
	@Override
	public void onChangeCount(int count, int action)
	{
		Log.v("DrawingActivity", "onChangeCount count : " + count + " action : " + action);
		if(count > undoCount && action == 0){
			redoCount = count;
			redoCount++;
		} 
		undoCount = count;
		Log.v("DrawingActivity", "undoCount : " + undoCount + " redoCount : " + redoCount);
		if(undoCount > 0){
			// Image changes are posted rather than applied directly, so this callback does not
			// touch views on whatever thread delivered it.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					bt_undo_on_header.setImageResource(R.drawable.undo);
				}
			});
		}
		
		// Same test as the redo click handler: the count has returned to the highest recorded
		// point, so nothing is left to redo.
		if(undoCount + 1 == redoCount) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					bt_do_on_header.setImageResource(R.drawable.do_gray);
				}
			});
		} 
	}
	
	/**
	 * The banner callbacks from here on only log, except onReceivedAd, which places the delivered
	 * view.
	 */
	@Override
	public void onDismissScreen() {
		Log.v("DrawingActivity", "onDismissScreen");
	}
	
	@Override
	public void onFailedToReceiveAd() {
		Log.v("DrawingActivity", "onFailedToReceiveAd");
	}
	
	@Override
	public void onLeaveApplication() {
		Log.v("DrawingActivity", "onLeaveApplication");
	}
	
	@Override
	public void onPresentScreen() {
		Log.v("DrawingActivity", "onPresentScreen");
	}
	
	/**
	 * Adds the delivered banner view to ll_ad, the same container that already holds adView from
	 * onCreate.
	 */
	@Override
	public void onReceivedAd(View view) {
		Log.v("DrawingActivity", "onReceivedAd view : " + view);
	ll_ad.addView(view);
	}

	/**
	 * The banner click callback only logs and does not change any drawing state.
	 */
	@Override
	public void onClick() {
		Log.v("DrawingActivity", "onClick");
	}
	
}
