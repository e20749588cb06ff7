/*
 * Persists the downloaded guide and the scheduling state in one private SharedPreferences file.
 * saveJson parses the server JSON and stores its version, its URI and the message for the current
 * language. The getters read these back with the same locale chain, and the already-shown version
 * and next alarm time are stored beside them. Each method opens the preferences anew, so separate
 * instances built from the app's contexts all see the same data.
 */
package jp.telnotro.drawsticker.main.guidetodrawsticker;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideMessageDrawStickerIO {
	//Preference tag 
	private static final String PREFERENCE_TAG="guide_message_preference";
	//KEY
	private static final String KEY_GUIDE_VERSION="guide_version";
	/**
	 * There is one message key per language; saveJson and getGuideMessage choose among them with
	 * the same ordered locale tests.
	 */
	private static final String KEY_GUIDE_MESSAGE_JA="guide_message_ja";
	private static final String KEY_GUIDE_MESSAGE_HK="guide_message_hk";
	private static final String KEY_GUIDE_MESSAGE_KO="guide_message_ko";
	private static final String KEY_GUIDE_MESSAGE_TH="guide_message_th";
	private static final String KEY_GUIDE_MESSAGE_TW="guide_message_tw";
	private static final String KEY_GUIDE_MESSAGE_ZH="guide_message_zh";
	private static final String KEY_GUIDE_MESSAGE="guide_message";
	private static final String KEY_GUIDE_URI="guide_uri";
	/**
	 * This key holds the guide version for which the dialog was last launched.
	 */
	private static final String KEY_ALREADY_VERSION="already_guide_version";
	/**
	 * This key holds the next scheduled download time in epoch milliseconds; when it is absent, no
	 * alarm time has been computed yet.
	 */
	private static final String KEY_ALARM_TIME="alarm_time";
	//variables
	private Context mContext;

	public GuideMessageDrawStickerIO(Context context){
		mContext=context;
	}
	//save message
	void saveJson(String jsonString){
		// On any parse error nothing is written, not even the version, so the previously stored
		// guide stays as it was.
		String guideMessage="";
		String guideUri="";
		int guideVersion=0;
		try {
			// An empty string, which the download task returns on failure, makes this constructor
			// throw JSONException.
			JSONObject rootObject=new JSONObject(jsonString);
			guideVersion=rootObject.getInt(KEY_GUIDE_VERSION);
			// Order matters: zh_HK and zh_TW are tested before the plain zh test, since both
			// regions also report language zh and would otherwise take the simplified-Chinese
			// branch.
			if(mContext.getResources().getConfiguration().locale.getLanguage().equals("ja")){
				guideMessage=rootObject.getString(KEY_GUIDE_MESSAGE_JA);
			}
			else if(mContext.getResources().getConfiguration().locale.toString().startsWith("zh_HK")){
				guideMessage=rootObject.getString(KEY_GUIDE_MESSAGE_HK);
			}
			else if(mContext.getResources().getConfiguration().locale.getLanguage().equals("ko")){
				guideMessage=rootObject.getString(KEY_GUIDE_MESSAGE_KO);
			}
			else if(mContext.getResources().getConfiguration().locale.getLanguage().equals("th")){
				guideMessage=rootObject.getString(KEY_GUIDE_MESSAGE_TH);
			}
			else if(mContext.getResources().getConfiguration().locale.toString().startsWith("zh_TW")){
				guideMessage=rootObject.getString(KEY_GUIDE_MESSAGE_TW);
			}
			else if(mContext.getResources().getConfiguration().locale.getLanguage().equals("zh")){
				guideMessage=rootObject.getString(KEY_GUIDE_MESSAGE_ZH);
			}
			else{
				// Any other language, for example en_US or fr, falls through to the generic
				// message key.
				guideMessage=rootObject.getString(KEY_GUIDE_MESSAGE);
			}
			// getString throws when a key is missing, so JSON lacking the current language's
			// message or the URI aborts the whole save.
			guideUri=rootObject.getString(KEY_GUIDE_URI);
		} catch (JSONException e) {
			e.printStackTrace();
			//failed or incomplete download, keep the saved guide
			return;
		}
		//save sharedpreference
		SharedPreferences preferences=mContext.getSharedPreferences(PREFERENCE_TAG, mContext.MODE_PRIVATE);
		SharedPreferences.Editor preferenceEdit=preferences.edit();
		preferenceEdit.putInt(KEY_GUIDE_VERSION, guideVersion);
		// The same chain picks the key here, so the message lands where getGuideMessage will look;
		// after a later language switch the getter reads a different key.
		if(mContext.getResources().getConfiguration().locale.getLanguage().equals("ja")){
			preferenceEdit.putString(KEY_GUIDE_MESSAGE_JA, guideMessage);
		}
		else if(mContext.getResources().getConfiguration().locale.toString().startsWith("zh_HK")){
			preferenceEdit.putString(KEY_GUIDE_MESSAGE_HK, guideMessage);
		}
		else if(mContext.getResources().getConfiguration().locale.getLanguage().equals("ko")){
			preferenceEdit.putString(KEY_GUIDE_MESSAGE_KO, guideMessage);
		}
		else if(mContext.getResources().getConfiguration().locale.getLanguage().equals("th")){
			preferenceEdit.putString(KEY_GUIDE_MESSAGE_TH, guideMessage);
		}
		else if(mContext.getResources().getConfiguration().locale.toString().startsWith("zh_TW")){
			preferenceEdit.putString(KEY_GUIDE_MESSAGE_TW, guideMessage);
		}
		else if(mContext.getResources().getConfiguration().locale.getLanguage().equals("zh")){
			preferenceEdit.putString(KEY_GUIDE_MESSAGE_ZH, guideMessage);
		}
		else{
			preferenceEdit.putString(KEY_GUIDE_MESSAGE, guideMessage);
		}
		preferenceEdit.putString(KEY_GUIDE_URI, guideUri);
		// commit writes synchronously, so the values are stored before the caller re-arms the
		// alarm.
		preferenceEdit.commit();
	}
	//get current version
	int getGuideVersion(){
		SharedPreferences preferences=mContext.getSharedPreferences(PREFERENCE_TAG, mContext.MODE_PRIVATE);
		// This defaults to 0 when no guide was ever saved; since the already-shown default is also
		// 0, showDialog's strict greater-than test then fails.
		return preferences.getInt(KEY_GUIDE_VERSION, 0);
	}
	//get message
	String getGuideMessage(){
		SharedPreferences preferences=mContext.getSharedPreferences(PREFERENCE_TAG, mContext.MODE_PRIVATE);
		// The result stays null if nothing was ever saved under the key for the current language.
		String guideMessage=null;
		if(mContext.getResources().getConfiguration().locale.getLanguage().equals("ja")){
			guideMessage=preferences.getString(KEY_GUIDE_MESSAGE_JA, null);
		}
		else if(mContext.getResources().getConfiguration().locale.toString().startsWith("zh_HK")){
			guideMessage=preferences.getString(KEY_GUIDE_MESSAGE_HK, null);
		}
		else if(mContext.getResources().getConfiguration().locale.getLanguage().equals("ko")){
			guideMessage=preferences.getString(KEY_GUIDE_MESSAGE_KO, null);
		}
		else if(mContext.getResources().getConfiguration().locale.getLanguage().equals("th")){
			guideMessage=preferences.getString(KEY_GUIDE_MESSAGE_TH, null);
		}
		else if(mContext.getResources().getConfiguration().locale.toString().startsWith("zh_TW")){
			guideMessage=preferences.getString(KEY_GUIDE_MESSAGE_TW, null);
		}
		else if(mContext.getResources().getConfiguration().locale.getLanguage().equals("zh")){
			guideMessage=preferences.getString(KEY_GUIDE_MESSAGE_ZH, null);
		}
		else{
			guideMessage=preferences.getString(KEY_GUIDE_MESSAGE, null);
		}
		return guideMessage;
	}
	//get uri
	String getGuideUri(){
		SharedPreferences preferences=mContext.getSharedPreferences(PREFERENCE_TAG, mContext.MODE_PRIVATE);
		// This returns null until a guide has been saved successfully.
		return preferences.getString(KEY_GUIDE_URI, null);
	}
	//save current version
	void setAlreadyVersion(int versionNumber){
		SharedPreferences preferences=mContext.getSharedPreferences(PREFERENCE_TAG, mContext.MODE_PRIVATE);
		SharedPreferences.Editor preferenceEdit=preferences.edit();
		preferenceEdit.putInt(KEY_ALREADY_VERSION, versionNumber);
		preferenceEdit.commit();
	}	
	//get already version
	int getAlreadyVersion(){
		SharedPreferences preferences=mContext.getSharedPreferences(PREFERENCE_TAG, mContext.MODE_PRIVATE);
		return preferences.getInt(KEY_ALREADY_VERSION, 0);
	}
	//get alerm time
	long getAlermTime(){
		// There are three cases. With no stored time, a random moment within the next day is
		// chosen. A stored time already passed becomes exactly one day from now, e.g. now
		// 1,000,000 gives 87,400,000. A stored future time is kept, so a re-arm after boot does
		// not push the alarm later. The chosen time is always written back.
		SharedPreferences preferences=mContext.getSharedPreferences(PREFERENCE_TAG, mContext.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor=preferences.edit();
		long alermTime=-1;
		//get already alerm time
		long alreadyTime=preferences.getLong(KEY_ALARM_TIME, -1);
		alermTime=alreadyTime;
		//get current time
		long currentTime=System.currentTimeMillis();
		//equal -1, first boot
		if(alreadyTime==-1)	{
			alermTime=getTimeWithinDay();
		}
		//before now time
		else if(alreadyTime<currentTime){
			alermTime=getTime1DayAfter(currentTime);
		}
		preferencesEditor.putLong(KEY_ALARM_TIME, alermTime);
		preferencesEditor.commit();
		return alermTime;
	}
	
	private long getTimeWithinDay(){
		long currentTime=System.currentTimeMillis();
		// 60*60*24*1000 is 86,400,000 ms, which fits in an int; Math.random is in [0,1), so the
		// offset runs from 0 up to just under 24 hours.
		long plusTime=(long) ((60*60*24*1000)*Math.random());
		return currentTime+plusTime;
	}
	
	private long getTime1DayAfter(long currentTime){
		// This adds exactly 86,400,000 ms, so a current time of 1,000 gives 86,401,000.
		return currentTime+(60*60*24*1000);
	}
}
