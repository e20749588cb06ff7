/*
 * Shows a full-screen splash layout for 1.5 seconds, then opens DrawingActivity and closes itself.
 * onCreate posts a splashHandler to a Handler, records the display size for logging and calls
 * setAlarm on a GuideMessageDrawStickerControl. When the delay ends, the runnable reads roomId
 * from this activity's launch intent and passes it on to DrawingActivity.
 */
package jp.telnotro.drawsticker.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import jp.telnotro.drawsticker.main.guidetodrawsticker.GuideMessageDrawStickerControl;

public class SplashActivity extends Activity{
	
	private final String TAG = "SplashActivity";
	private int dispwidth, dispheight;
	
	//送信元からもらうID用
    private Bundle extras;
    private int roomId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(TAG, "onCreate");

		//requestWindowFeatureはsetContentViewより前
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.splash);
		
		//ここでhandlerに処理を渡す。
		Handler hdl = new Handler();
		// The runnable runs on the main thread after 1500 ms, keeping the splash visible for that
		// long.
		hdl.postDelayed(new splashHandler(), 1500);
		
		//画面サイズ取得
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		dispwidth = disp.getWidth();
		dispheight = disp.getHeight();
		
		GuideMessageDrawStickerControl control_draw = new GuideMessageDrawStickerControl(this);
		// setAlarm is called on every launch of this screen.
		control_draw.setAlarm();
		
		Log.v(TAG, "dispwidth : " + dispwidth + " dispheight : " + dispheight);	
	}
	
	//ロゴ表示が終わったら画面遷移に移るためのハンドラ
	class splashHandler implements Runnable{
		public void run() {
			Log.v(TAG, "splashHandler run");

			Intent data = getIntent();
			extras = data.getExtras();
			// Without extras or without a "roomId" entry, the room is -1.
			roomId = extras != null ? extras.getInt("roomId", -1) : -1;
			Log.v("roomId:splash", String.valueOf(roomId));

			Intent i = new Intent(getApplication(),
				DrawingActivity.class);
		    
			i.putExtra("roomId", roomId);
			// CLEAR_TOP closes activities above an existing DrawingActivity in the task instead of
			// stacking another on top of them.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			// Finishing removes the splash from the back stack, so Back from the drawing screen
			// does not return here.
			finish();
		}
	}
}
