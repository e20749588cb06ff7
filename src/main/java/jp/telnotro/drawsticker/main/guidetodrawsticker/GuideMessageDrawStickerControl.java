/*
 * Schedules the guide download and decides whether to show the guide. setAlarm asks
 * GuideMessageDrawStickerIO for the next fire time and arms a wake-up alarm that starts
 * GuideMessageReadDrawStickerService. showDialog opens the guide dialog only for a stored version
 * newer than the one already shown. All state lives in the IO's shared preferences, and the
 * context is kept only to reach them and system services.
 */
package jp.telnotro.drawsticker.main.guidetodrawsticker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

public class GuideMessageDrawStickerControl {
	private Context drawguideContext;
	public GuideMessageDrawStickerControl(Context context) {
		drawguideContext=context;
	}
	//set alarm
	public void setAlarm(){
		GuideMessageDrawStickerIO guideMessageIO=new GuideMessageDrawStickerIO(drawguideContext);
		long alarmTime=guideMessageIO.getAlermTime();
		Log.v("FlipLauncher", "alarmTime:"+new Date(alarmTime).toString());
		Intent intent=new Intent(drawguideContext, GuideMessageReadDrawStickerService.class);
		// Request code 0 with the same explicit intent yields an equal PendingIntent, so each call
		// replaces the earlier alarm instead of adding another.
		PendingIntent pi=PendingIntent.getService(drawguideContext, 0, intent, 0);
		AlarmManager am=(AlarmManager) drawguideContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP , alarmTime, pi);
	}
	
	public void showDialog(){
		Log.v("CONTROL", "ok");
		GuideMessageDrawStickerIO guideMessageIO=new GuideMessageDrawStickerIO(drawguideContext);
		int currentVersion=guideMessageIO.getGuideVersion();
		Log.v("currentVersion", ""+currentVersion);
		int alreadyVersion=guideMessageIO.getAlreadyVersion();
		Log.v("alreadyVersion", ""+alreadyVersion);
		if(currentVersion>alreadyVersion){
			String message=guideMessageIO.getGuideMessage();
			Log.v("guideMessage", ""+message);
			String uri=guideMessageIO.getGuideUri();
			Log.v(uri, drawguideContext.getPackageName());
			//null check
			if(message!=null&&uri!=null){
				//if uri is not myself, show dialog
				if(!uri.contains(drawguideContext.getPackageName())) {
					// The version is marked before launch, so a given version opens the dialog
					// once. When the URI contains this app's own package name the version stays
					// unmarked and the check repeats on later calls.
					guideMessageIO.setAlreadyVersion(currentVersion);
					Intent dialogIntent=new Intent(drawguideContext, GuideMessageDialogDrawStickerActivity.class);
					// This flag is needed because the context may be an application context, which
					// cannot start an activity without a new task.
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					drawguideContext.startActivity(dialogIntent);
				}
			}
		}
	}
}
