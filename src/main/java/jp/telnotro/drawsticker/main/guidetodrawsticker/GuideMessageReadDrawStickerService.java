/*
 * Downloads the guide JSON each time it is started, then hands the text to
 * GuideMessageDrawStickerIO and re-arms the alarm. onStart launches an AsyncTask whose
 * doInBackground fetches the file with an HTTP GET off the main thread. It returns the body, or an
 * empty string on any failure. onPostExecute runs on the main thread, saves the result and calls
 * setAlarm, so the next download is scheduled whether or not this one succeeded.
 */
package jp.telnotro.drawsticker.main.guidetodrawsticker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GuideMessageReadDrawStickerService extends Service {
	//json file uri
	private static final String GUIDE_MESSAGE_FILE_URI="http://sticker-guide.example/Lounge/guide_message.json";
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v("DRAWSERVICE", "OK");
		// Returning null means clients cannot bind; the work starts in onStart.
		return null;
	}
	
	@Override
	public void onStart(Intent intent,  int startid){
		GuideMessageDataGetTask task=new GuideMessageDataGetTask(getApplicationContext());
		task.execute(GUIDE_MESSAGE_FILE_URI);	
		Log.v("DRAWSERVICE", "OK");
	}
	
	//connect server
	private class GuideMessageDataGetTask extends AsyncTask<String ,Void ,String>{
		private Context context;
		private GuideMessageDataGetTask(Context context){
			this.context=context;
			Log.v("DRAWSERVICE", "OK");
		}
		@Override
		protected String doInBackground(String... uri) {
			Log.v("doInBackground", "ok1");
			HttpClient httpClient=new DefaultHttpClient();
			// This stays empty unless a 200 response is read to the end, and saveJson's
			// parse-failure path relies on that.
			String guideMessageJson="";
			InputStream inputStream=null;
			try {
				HttpGet httpGet=new HttpGet(uri[0]);
				Log.v("doInBackground", "ok2");
				HttpResponse response=httpClient.execute(httpGet);
				Log.v("doInBackground", "ok3");
				int statusCode=response.getStatusLine().getStatusCode();
				Log.v("doInBackground", "ok3-2");
				if(statusCode==HttpStatus.SC_OK){
					inputStream=response.getEntity().getContent();
					Log.v("doInBackground", "ok4");
					InputStreamReader isReader=new InputStreamReader(inputStream);
					Log.v("doInBackground", "ok5");
					BufferedReader buf=new BufferedReader(isReader);
					Log.v("doInBackground", "ok6");
					StringBuilder sb=new StringBuilder();
					String line=null;
					// Lines are joined without separators; JSON treats newlines between tokens as
					// whitespace, so dropping them keeps the text parseable.
					while((line=buf.readLine())!=null){
						Log.v("doInBackground", "ok7");
						sb.append(line);
						Log.v("doInBackground", "ok8");
					}
					Log.v("doInBackground", "ok9");
					guideMessageJson=sb.toString();
					Log.v("doInBackground", "ok10");
				}
				else{
					// A non-200 status is turned into an exception so it takes the same
					// empty-result path as network errors.
					throw new Exception();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				Log.v("doInBackground", "ok11");
			} finally {
				try {
					if(inputStream!=null) inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return guideMessageJson;
		}
		@Override
		protected void onPostExecute(String result) {
			GuideMessageDrawStickerIO guideMessageIO=new GuideMessageDrawStickerIO(context);
			// This also runs with an empty result; saveJson then keeps the stored guide and only
			// the alarm is refreshed.
			guideMessageIO.saveJson(result);
			GuideMessageDrawStickerControl guideMessageControl=new GuideMessageDrawStickerControl(context);
			guideMessageControl.setAlarm();
		}
	}
}
