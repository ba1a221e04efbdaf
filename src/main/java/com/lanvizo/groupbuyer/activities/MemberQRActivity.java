/*
 * Screen that shows the logged-in member's avatar, name and mail, all read from UserConfig, along
 * with a QR code of a JSON object holding the member id and name. The QR bitmap is built on a
 * worker thread while a progress dialog is shown, then set on the image view from the UI thread.
 * The save control starts hidden. When clicked, it asks for any missing external storage
 * permissions with request code 0, and onRequestPermissionsResult calls saveQRCode once access is
 * granted. saveQRCode writes a PNG under the public Pictures folder. The header's more button
 * finishes the activity.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberQRActivity extends Activity implements HeaderFragment.OnButtonClickListener{
	public static final String	DEBUG_TAG = MemberQRActivity.class.getSimpleName();
	private HeaderFragment 				_headerFragment;				//for Header Fragment
	private ProgressDialog				_progressDialog;				//for Progress Dialog
	
	private  ImageView			_memberProfile;
	private TextView			_memberName;
	private TextView			_memberMail;
	private TextView			_saveQR;
	private ImageView			_memberQRImg;
	private int					_qrWidth ;
	private UserConfig 				userConfig;
	private AppManager 				appManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws at runtime.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//Remove title bar
		 this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//Remove notification bar  
		setContentView(R.layout.activity_member_qr);
		userConfig = UserConfig.getInstance(this);
		appManager = AppManager.getInstance(this);
		//for find header fragment
		_headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
		// The header fragment comes from the inflated layout, so this must follow setContentView;
		// only the left button is enabled, shown as a back icon, and its clicks arrive in
		// onHeaderButtonClick.
		_headerFragment.setHeaderTitle(getResources().getString(R.string.show_qr_code));			
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setSearchEnable(false);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
		
		_memberProfile = (ImageView)findViewById(R.id.member_profile);
		_memberName = (TextView)findViewById(R.id.member_name);
		_memberMail = (TextView)findViewById(R.id.member_mail);
		_saveQR = (TextView)findViewById(R.id.save_qr);
		_saveQR.setText(getResources().getString(R.string.save_qr));
		_saveQR.setVisibility(View.GONE);
		_saveQR.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				
				// Collects only the permissions not yet held, so the system prompt asks just for
				// those; if both are held, the file is saved at once.
				List<String> reqList = new ArrayList<String>();
				if(!appManager.checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)){
		    		Log.i(this.getClass().getName(), "PERMISSION_READ_EXTERNAL_STORAGE has not permission");
		    		reqList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);

		    	}
                if(!appManager.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
		    		Log.i(this.getClass().getName(), "PERMISSION_WRITE_EXTERNAL_STORAGE has not permission");
		    		reqList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		    	}

				if(reqList.size()>0){
					// Request code 0 must match the case handled in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(MemberQRActivity.this, reqList.toArray(new String[reqList.size()]), 0);

				}else{

					saveQRCode();

				}	
				
			}
		});
		
		// Each value defaults to an empty string, so a missing key shows empty text and a missing
		// picture picks the bundled avatar below.
		String id = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
		String name = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_NAME), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
		String mail = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_MAIL), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
		String profile_pic = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_PROFILE_PIC), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
		
		if(profile_pic.equals("")){
			_memberProfile.setImageDrawable(this.getResources().getDrawable(R.drawable.avatar_blue));  
		}else{
			appManager.getImageLoader().displayImage(profile_pic, _memberProfile);
		}
		_memberName.setText(name);
		_memberMail.setText(mail);
		_memberQRImg = (ImageView)findViewById(R.id.member_qr);
	
		
		// The JSON string, for example {"member_id":"42","member_name":"Ann"}, is what the
		// on-screen QR code encodes; the id and name are read again from UserConfig here.
		JSONObject json = new JSONObject();
		
		try {
			json.put("member_id", userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
			json.put("member_name", userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_NAME), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
			
			createQRcode(json.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
   private void saveQRCode(){
		 
	   
	   // The saved image encodes this fixed URL at WIDTH pixels, not the member JSON shown on
	   // screen.
	   String url = "https://www.shop-portal.example";
		Bitmap bitmap = null;
        try {
            bitmap = this.encodeAsBitmap(url,WIDTH);
        } catch (WriterException e) {
        	Log.i(DEBUG_TAG, "WriterException", e);
        }

		 FileOutputStream out = null;
			try {
				
				
				String filename = "qr.png";
				
				File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		        // mkdir creates only this last folder level, so it relies on the public Pictures
		        // directory already existing.
		        File targetDir = new File(sd + "/Screenshots/");
		        
		        Log.i(DEBUG_TAG, "targetDir: " + targetDir.exists());
		        if(!targetDir.exists()) {
		            targetDir.mkdir();
		        }
		        File dest = new File(targetDir, filename);
		        Log.i(DEBUG_TAG, "dest: " + dest.exists());
		        // Whether qr.png was deleted or just created, FileOutputStream writes it from
		        // empty, so each save replaces the previous image.
		        if(dest.exists()) {
		            dest.delete();
		        } else {
		            dest.createNewFile();
		        }
				out = new FileOutputStream(dest);
				
				// PNG is lossless, so the quality value 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				Toast.makeText(this, "Save Completed", Toast.LENGTH_SHORT).show();
				out.flush();
				out.close();
				
			} catch(FileNotFoundException e) {
				Log.i(DEBUG_TAG, "FileNotFoundException", e);
				 Toast.makeText(this, "Save Fail", Toast.LENGTH_SHORT).show();
				
			} catch(IOException e) {
				Log.i(DEBUG_TAG, "IOException", e);
				Toast.makeText(this, "Save Fail", Toast.LENGTH_SHORT).show();

			}finally {
				if(out != null) {
					try {
						out.close();
					} catch(IOException e) {
						Log.i(DEBUG_TAG, "IOException", e);
					}
				}
			}
		 
	}
	private void createQRcode(final String data){

		final ProgressDialog _progressDialog = this._progressDialog;
		// The dialog is kept in the field so the UI-thread runnable can dismiss it after encoding.
		this._progressDialog = ProgressDialog.show(this, "", this.getString(R.string.loading_data_from_server), true);
		

		// Encoding runs off the main thread; the views are touched only inside runOnUiThread,
		// since Android allows view changes only on the UI thread.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				 try {
			            final Bitmap bitmap = MemberQRActivity.this.encodeAsBitmap(data, MemberQRActivity.this.WIDTH);
			            MemberQRActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								MemberQRActivity.this._progressDialog.dismiss();
								
								 _memberQRImg.setImageBitmap(bitmap);
							        _memberQRImg.setAdjustViewBounds(true); 
								
							}
						});
			       
			            
			        } catch (WriterException e) {
			            e.printStackTrace();
			        }
				
			}
		});
		t.start();
	}

    /**
     * Used as both width and height of the square QR image, for display and for saving.
     */
    public int WIDTH = 500;


    Bitmap encodeAsBitmap(String contents, int width) throws WriterException {
        Bitmap bitmap = null;
        BitMatrix result = null;
        try {
            // Null hints means ZXing defaults; an IllegalArgumentException from the encoder makes
            // this method return null instead of a bitmap.
            result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, width, width, null);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // Pixels are row-major: point (x, y) goes to index y*w + x, so with w = 500 the point (3,
        // 2) is index 1003. Set cells become crBlack and unset cells crWhite.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ?
                        this.getResources().getColor(R.color.crBlack):this.getResources().getColor(R.color.crWhite);
            }
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The row stride passed is the requested width, which matches the indexing above when the
        // matrix width w equals it, as with 500 and 500.
        bitmap.setPixels(pixels, 0, width, 0, 0, w, h);
   
        return bitmap;
    }


	@Override
	public void onHeaderButtonClick(int id) {
		switch (id) {
		// Any other button id is ignored.
		case R.id.header_button_more:
			finish();
			break;

		default:
			break;
		}
		
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch(requestCode){
		case 0:
			// Only the first result is checked; when both permissions were requested, it is the
			// read permission, because reqList adds that one first. An empty result array, as when
			// the prompt is cancelled, shows the error toast.
			if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				Log.i(this.getClass().getName(), "OnRequestPermissionsResultCallBack granted");
				saveQRCode();
			}else{
				Log.i(this.getClass().getName(), "OnRequestPermissionsResultCallBack fail");
				Toast.makeText(this, "Permission error", Toast.LENGTH_LONG).show();
			}

			break;

		}
	}


	
}
