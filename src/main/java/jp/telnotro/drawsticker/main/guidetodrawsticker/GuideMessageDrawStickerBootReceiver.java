/*
 * Re-arms the guide download alarm when the broadcast arrives, because AlarmManager alarms are
 * cleared on reboot; setAlarm keeps a stored time that is still in the future.
 */
package jp.telnotro.drawsticker.main.guidetodrawsticker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GuideMessageDrawStickerBootReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("BOOTRECEIVER", "ok");
		GuideMessageDrawStickerControl guideMessageControl=new GuideMessageDrawStickerControl(context);
		guideMessageControl.setAlarm();
	}
}
