/*
 * Shows a status-bar notification that opens the app's store page when tapped and then dismisses
 * itself. The context saved by the constructor is what set() uses to get the notification service,
 * the strings and the pending intent.
 */
package jp.telnotro.drawsticker.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.telnotro.drawsticker.main.R;

/**
 * 評価ガイダンスの通知領域更新を行うクラス。
 *
 */
public class EvaluateGuideNotificationSetter {

    private Context mContext;

    public EvaluateGuideNotificationSetter(Context context) {
        this.mContext = context;
    }

    public void set() {

        // Each call posts under id 0 with this manager, so calling set() again replaces the
        // earlier notification instead of adding a second one.
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.homeicon, mContext.getString(R.string.app_name), System.currentTimeMillis());

        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.telnotro.drawsticker.main");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        // Title and message come from string resources, and tapping the notification fires the
        // pending intent built above, which sends a view intent for the store URL.
        notification.setLatestEventInfo(mContext,
                mContext.getString(R.string.notify_evaluate_guide_title),
                mContext.getString(R.string.notify_evaluate_guide_message),
                pendingIntent);

        // タップされたら通知を消す
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // notification出す
        manager.notify(0, notification);
    }

}
