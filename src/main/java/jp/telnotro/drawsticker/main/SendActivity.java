/*
 * Lets the user decide what happens to a finished PNG whose file path comes in the "path" extra:
 * add it to the gallery, send it to the LOUNGE app, share it with another app that accepts
 * image/png, or discard it. onCreate wires the buttons, and Onclick_LOUNGE and Onclick_OTHER send
 * ACTION_SEND intents carrying a file Uri. isSaveOK is the state onDestroy reads: unless the
 * gallery OK button set it, the file at path is deleted on destroy. The caller's roomId is passed
 * on to LOUNGE and is reset to -1 after a send or when system dialogs close.
 */
package jp.telnotro.drawsticker.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import jp.telnotro.drawsticker.custom_view.DarkenImageButton;
import jp.telnotro.drawsticker.util.IconContextMenu;
import jp.telnotro.drawsticker.util.IconContextMenu.IconContextMenuOnClickListener;

public class SendActivity extends Activity {

	private final String TAG = "SendActivity";

	// 画面用View
	private DarkenImageButton iv_save;
	private DarkenImageButton iv_ok;
	private DarkenImageButton iv_close;
	private DarkenImageButton iv_lounge;
	private DarkenImageButton iv_other;
	private DarkenImageButton iv_line;
	
	/**
	 * Apps that can receive an image/png ACTION_SEND, filled by Onclick_OTHER; menu item ids are
	 * positions in this list.
	 */
	private List<ResolveInfo> appInfoList;

	/**
	 * Becomes true only through the gallery OK button; onDestroy keeps the image file only when it
	 * is true.
	 */
	private boolean isSaveOK = false;
	/**
	 * File path of the image, used by saving, by both send paths and by the cleanup in onDestroy.
	 */
	private String path;
	
	// 送信元からもらうID用
	private int roomId;
	
	/**
	 * Built anew on each Onclick_OTHER call and must exist before showDialog asks onCreateDialog
	 * for the menu.
	 */
	private IconContextMenu iconContextMenu = null;
	private DrawHomeButtonReceive m_HomeButtonReceive;
    private final int CONTEXT_MENU_ID = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send);

		Intent it = getIntent();
		Bundle b = it.getExtras();
		
		path = it.getStringExtra("path");
		// Without extras the room is -1; with extras the "roomId" value is taken as an Integer and
		// unboxed.
		roomId = b != null ? (Integer) b.get("roomId") : -1;
		Log.v("roomId:splash", String.valueOf(roomId));

		Log.v(TAG, "path : " + path);

		iv_save = (DarkenImageButton) findViewById(R.id.iv_send_save);

		iv_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "iv_save onClick");
				// Swapping the layout replaces the whole screen, so the OK button only exists
				// after this call and its listener has to be wired here.
				setContentView(R.layout.saved);

				// OKボタン用クリックリスナ設定
				iv_ok = (DarkenImageButton) findViewById(R.id.iv_send_ok);
				iv_ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.v(TAG, "iv_ok onClick");
						
						// Set before finish so that onDestroy, which runs afterwards, leaves the
						// file in place.
						isSaveOK = true;
						
						File file = new File(path);
						
						try{
						// A gallery failure is only printed; the activity still finishes and the
						// file is kept because isSaveOK is already true.
						addGarally(file);
						}catch(Exception ex){
							ex.printStackTrace();
						}
						
						finish();
					}
				});
			}
		});

		iv_lounge = (DarkenImageButton) findViewById(R.id.iv_send_lounge);

		iv_lounge.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "iv_lounge onClick");
				Onclick_LOUNGE();
			}

		});

		iv_other = (DarkenImageButton) findViewById(R.id.iv_send_other);
		
		iv_other.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "iv_other onClick");
				Onclick_OTHER(v);
			}
		});
		
		iv_close = (DarkenImageButton) findViewById(R.id.iv_send_close);

		iv_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "iv_close onClick");
				
				// Closing discards the image: onDestroy deletes the file.
				isSaveOK = false;
				finish();
			}
		});
		
		//Home button を検知する
		m_HomeButtonReceive = new DrawHomeButtonReceive();
		IntentFilter iFilter = new IntentFilter();
		// The system sends ACTION_CLOSE_SYSTEM_DIALOGS when, among other cases, the Home key is
		// pressed; the receiver uses it to forget the caller's room.
		iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Unregistered in onDestroy.
		registerReceiver(m_HomeButtonReceive, iFilter);
		
	}
	
	 //Home button を検知したらおとす
    class DrawHomeButtonReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// With -1, a later LOUNGE send goes out without a room.
			roomId = -1;
		}
    }


	@Override
	protected void onDestroy() {

		Log.v(TAG, "onDestroy");

		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(m_HomeButtonReceive);

		Log.v(TAG, "isSaveOK : " + isSaveOK);
		
		// Any exit other than the gallery OK, such as Close, Back or leaving after a share,
		// removes the file if it still exists.
		if (!isSaveOK) {
			File file = new File(path);
			
			if (file.exists()) {
				Log.v(TAG, "file delete!!");
				file.delete();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back counts as discarding, so the file is deleted in onDestroy.
			isSaveOK = false;
			break;
		}
		return super.onKeyDown(keyCode,event);
	}
	
	 @Override
     protected Dialog onCreateDialog(int id) {
             switch(id){
             case CONTEXT_MENU_ID:
                     // Reached through showDialog(CONTEXT_MENU_ID) in Onclick_OTHER, which builds
                     // iconContextMenu first.
                     return iconContextMenu.createMenu("アプリケーション選択");
             }
             return super.onCreateDialog(id);
	 }
	 
	public void Onclick_LOUNGE() {
		
		Log.v(TAG, "Onclick_LOUNGE");
		File file = new File(path);
		
		Uri uri = Uri.fromFile(file);
        
		PackageManager pm = this.getPackageManager();
		try {
			// Used only as an install check: a missing LOUNGE package throws NameNotFoundException
			// and leads to the store page below.
			pm.getApplicationInfo("jp.telnotro.lounge", 0);
			try {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_STREAM, uri);
				// Both -1 (no room given, or reset) and 0 send a null roomId extra instead of a
				// number; a roomId of 5 is sent as 5.
				if (roomId == -1 || roomId == 0) {
					i.putExtra("roomId", (Integer) null);
					Log.v("(Integer)null",String.valueOf((Integer) null));
				} else {
					i.putExtra("roomId", roomId);
				}
				i.setType("image/png");
				i.setClassName("jp.telnotro.lounge","jp.telnotro.lounge.AuthCheckActivity");
				// NEW_TASK starts LOUNGE's AuthCheckActivity in its own task rather than in this
				// one.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				
				// The room is used for one send only; every branch of this method resets it to -1.
				roomId = -1;
				
				
			} catch (Exception e) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle("失敗しました");
				dialog.setNeutralButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						finish();
					}
				});
				dialog.create();
				dialog.show();
				roomId = -1;
			}
		} catch (NameNotFoundException e) {
			// Opens the store listing so the user can install LOUNGE; no image is sent on this
			// path.
			Uri uri2 = Uri.parse("market://details?id=jp.telnotro.lounge");
			Intent it = new Intent(Intent.ACTION_VIEW, uri2);
			startActivity(it);
			roomId = -1;
		}
	}

	public void Onclick_OTHER(View v) {
		Log.v(TAG, "Onclick_OTHER");

		PackageManager pm = this.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("image/png");
		// MATCH_DEFAULT_ONLY keeps activities that can answer the implicit ACTION_SEND for
		// image/png.
		appInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		iconContextMenu = new IconContextMenu(this, CONTEXT_MENU_ID);
		
		Log.v("START1", String.valueOf(System.currentTimeMillis()));
		
        if(appInfoList != null){
                // i tracks the position in appInfoList and is passed as the menu item id.
                int i = 0;

                for(ResolveInfo ri: appInfoList){

                	Drawable drawable = null;
                	
                    try{

                    	Log.v("PACKAGELIST", ri.activityInfo.packageName);
                    	
                    	if (ri.loadLabel(pm).toString() != null) {
                    		// Hides this app, LOUNGE and the listed sticker apps by their labels,
                    		// so they are not offered as share targets.
                    		if(!ri.loadLabel(pm).toString().equals(getResources().getString(R.string.app_name))
                    				&& ! ri.loadLabel(pm).toString().equals("LOUNGE")
                    				&& ! ri.loadLabel(pm).toString().equals("スタンプメーカー")
                    				&& ! ri.loadLabel(pm).toString().equals("Sticker Maker")
                    				&& ! ri.loadLabel(pm).toString().equals("AA スタンプメーカー")
                    				&& ! ri.loadLabel(pm).toString().equals("AA Sticker Maker")
                    				&& ! ri.loadLabel(pm).toString().equals("LOVE スタンプメーカー")
                    				&& ! ri.loadLabel(pm).toString().equals("LOVE StickerMaker")
                    				){
                    			
                        		Log.v("NAME", ri.loadLabel(pm).toString());
                        		drawable = pm.getApplicationIcon(ri.activityInfo.packageName);
                        		// The item id is the list position i, so onClick can map the
                        		// chosen menuId back to its ResolveInfo.
                        		iconContextMenu.addItem( getResources(), ri.loadLabel(pm).toString(), drawable, i);
                        	} else {
                        		Log.v("NAME１", ri.loadLabel(pm).toString());
                        	}
                    	} else {
                    		iconContextMenu.addItem( getResources(), "NoName", drawable, 0);

                    	}
                    		

                    } catch(NameNotFoundException e){
                          e.printStackTrace();
                    }
                    
                    // Incremented for hidden entries too, so item ids stay equal to positions in
                    // appInfoList; if entry 0 is hidden, entry 1 still gets id 1.
                    i++;
                }
                
        }else{
                Toast.makeText(this, "aieurgnaoe", Toast.LENGTH_SHORT);
        }
        
        Log.v("END1", String.valueOf(System.currentTimeMillis()));
		
        iconContextMenu.setOnClickListener(new IconContextMenuOnClickListener() {
                
 
				@Override
				public void onClick(int menuId) {
					 try{
						              // Sharing to another app drops the caller's room.
						              roomId = -1;	 
						    		  ResolveInfo ri = appInfoList.get(menuId);
						
						    		  File file = new File(path);
						  				
						  			  Uri U = Uri.fromFile(file);	
					                
					                Intent mIntent = new Intent();
					                mIntent.setAction(Intent.ACTION_SEND);
					                mIntent.setType("image/png");
					                mIntent.putExtra(Intent.EXTRA_STREAM, U);
					                // Targets the chosen activity by package and class name
					                // instead of letting the system pick one.
					                mIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
					                Log.v("CLASSNAME",ri.activityInfo.packageName + ri.activityInfo.name);
					                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					                startActivity(mIntent);
					                
					        }catch(Exception e){
					                Log.v("CLASSNAME", "失敗");
					   }
				}
        });	
        
        
        // Shows the menu through onCreateDialog, which returns the dialog built from
        // iconContextMenu.
        showDialog(CONTEXT_MENU_ID);
	}
	
	/**
	 * Registers an existing file with the media store so it appears in the gallery; the file is
	 * not written here, only a row pointing at its path is inserted.
	 */
	public void addGarally(File path) throws Exception {
		try {

			// コンテントリゾルバオブジェクトを取得する
			final ContentValues values = new ContentValues();
			ContentResolver contentResolver = getContentResolver();

			// 追加する画像情報を設定する
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png"); // 画像形式
			// DATE_MODIFIED is in seconds, so milliseconds are divided by 1000; 12345 ms becomes
			// 12.
			values.put(MediaStore.Images.Media.DATE_MODIFIED,(System.currentTimeMillis() / 1000)); // 日付
			values.put(MediaStore.Images.Media.SIZE, path.length()); // サイズ
			values.put(MediaStore.Images.Media.TITLE, this.getResources().getString(R.string.app_name)); // ギャラリーに表示する名前
			values.put(MediaStore.Images.Media.DISPLAY_NAME, this.getResources().getString(R.string.app_name)); // 画像ファイルの名前
			// DATA holds the file path the gallery row points to.
			values.put(MediaStore.Images.Media.DATA, path.getPath()); // 画像ファイルの保存場所

			// ギャラリーに画像を追加する
			contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values);

		} catch (Exception e) {
			throw e;
		}
	}
	
}
