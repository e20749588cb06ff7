/*
 * Shows a title-less, dialog-styled screen holding the guide message that
 * GuideMessageDrawStickerIO stored for the device's current language. The positive button opens
 * the stored guide URI with an ACTION_VIEW intent and then closes the screen. The negative button
 * only closes it.
 */
package jp.telnotro.drawsticker.main.guidetodrawsticker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.telnotro.drawsticker.main.R;

public class GuideMessageDialogDrawStickerActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//window setting
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to run before setContentView, because Android rejects feature
		// requests once content has been set.
		setContentView(R.layout.guide_message_dialog_drawsticker);
		GuideMessageDrawStickerIO guideMessageItem=new GuideMessageDrawStickerIO(getApplicationContext());
		//title
		TextView titleText=(TextView)findViewById(R.id.title_text);
		titleText.setText(R.string.guide_message_dialog_title);
		//message
		TextView guideMessageView=(TextView)findViewById(R.id.message_text);
		// The message is looked up with the same locale chain that saved it, so it is found only
		// if the language has not changed since the download.
		guideMessageView.setText(guideMessageItem.getGuideMessage());
		//positive
		Button positiveButton=(Button)findViewById(R.id.positive_button);
		positiveButton.setText(R.string.guide_message_positive_button);
		positiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent=new Intent(Intent.ACTION_VIEW);
				// A fresh IO object inside the listener makes the URI come from preferences at
				// click time rather than when the screen was created.
				GuideMessageDrawStickerIO guideMessageItem=new GuideMessageDrawStickerIO(getApplicationContext());
				browserIntent.setData(Uri.parse(guideMessageItem.getGuideUri()));
				startActivity(browserIntent);
				// The screen finishes after starting the viewer, so the dialog does not stay on
				// the back stack.
				finish();
			}
		});
		//negative
		Button negativeButton=(Button)findViewById(R.id.negative_button);
		negativeButton.setText(R.string.guide_message_negative_button);
		negativeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
