/*
 * Runs a single-screen image editor. It first obtains storage and camera permission, then either
 * shoots a new photo into a file under saving_picture on external storage or opens a path the
 * caller passed in, and shows the image in a zoomable editing view. Tool buttons switch that view
 * between preview, painting and cropping, with five brush sizes and an undo button tied to the
 * view's undo stack. Pressing finish in preview writes the bitmap from getCroppedImage as a JPEG
 * to a freshly named file and returns its path as newImagePath, while back returns a cancelled
 * result. The view and button references are static and are rebound in load, which must run before
 * any click handler.
 */
package com.cysavik.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cysavik.view.ZoomCysaVikView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

/**
 * The activity is its own OnClickListener, so one onClick routes every tool and brush button by
 * view id; only the back button has a separate listener.
 */
public class ImageEditorActivity extends AppCompatActivity implements OnClickListener {
	
	/**
	 * Static, so it outlives one activity instance: onCreate clears a view left from an earlier
	 * instance, and the static refreshUndo can read it without an activity reference.
	 */
	private static ZoomCysaVikView imageEditorView;
	  private TextView txt;
	  private static Button bt_draw;
	  private static Button bt_crop;
	  private static Button bt_undo;
	  private static Button bt_brush_0;
	  private static Button bt_brush_1;
	  private static Button bt_brush_2;
	  private static Button bt_brush_3;
	  private static Button bt_brush_4;
	  
	  /**
	   * Backgrounds saved in load so they can be put back after a button has been greyed out with
	   * a flat colour.
	   */
	  private static Drawable bt_draw_ori;
	  private static Drawable bt_crop_ori;
	  private static Drawable bt_undo_ori;
	  
	  /**
	   * The outline circle marks an unselected brush and the filled circle marks the selected one.
	   */
	  private Drawable circle;
	  private Drawable circle_filled;

	  private static Button bt_finish;
	  private static Drawable bt_finish_ori;

	  private String selectedImagePath;
	  private File currentPhoto;
	  public static final boolean isKitKat = Build.VERSION.SDK_INT >= 19;
	  
	  /**
	   * Request code shared by startActivityForResult in init and the check in onActivityResult.
	   */
	  private static final int TAKE_PICTURE = 2;
	  private int imageOrientation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_imgeditor);
		
		circle = getResources().getDrawable(R.drawable.circle);
	    circle_filled = getResources().getDrawable(R.drawable.circle_filled);
		

	    // Clears edits still held by the static view from a previous run of this activity before
	    // anything new is loaded.
	    if (imageEditorView != null) {
	    	imageEditorView.clear();
	    }
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	    {
			
			int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
			if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED) 
			{
				
				// 123 is the code matched in onRequestPermissionsResult; init is deferred until
				// that callback reports all three grants.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA},123);
				
			}else{
				init();
			}
		}
	    else
	    {
	    	// permissions are granted at install time before Android M
	    	init();
	    }
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if(requestCode == 123)
		{
			// Indexes 0, 1 and 2 follow the order of the array passed to requestPermissions: read,
			// write, camera. Any denial, or a cancelled request with no results, closes the activity.
			if(grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)
			{
				Toast.makeText(this, "权限申请成功", Toast.LENGTH_SHORT).show();
				init();
			}
			else
			{
				Toast.makeText(this, "权限申请失败，用户拒绝权限", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		
	}


	public void load(String path) {

	    Log.d("PhotoEditorSDK", "Selected image path: " + path);

	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // A sample size of 1 decodes the file at full resolution, with no downscaling.
	    options.inSampleSize = 1;
	    Bitmap image = BitmapFactory.decodeFile(path, options);
	    // Views are bound here rather than in onCreate, so the click handlers and refreshUndo
	    // assume load has already run once.
	    imageEditorView = findViewById(R.id.im_view);

	    imageEditorView.setImageBitmap(image);

	    txt = findViewById(R.id.txt);
	    
	    bt_finish = findViewById(R.id.bt_finish);
	    
	    
	    bt_crop = findViewById(R.id.bt_crop);
	    bt_draw = findViewById(R.id.bt_draw);
	    bt_undo = findViewById(R.id.bt_undo);

	    bt_brush_0 = findViewById(R.id.bt_brush_0);
	    bt_brush_1 = findViewById(R.id.bt_brush_1);
	    bt_brush_2 = findViewById(R.id.bt_brush_2);
	    bt_brush_3 = findViewById(R.id.bt_brush_3);
	    bt_brush_4 = findViewById(R.id.bt_brush_4);

	    bt_brush_0.setOnClickListener(this);
	    bt_brush_1.setOnClickListener(this);
	    bt_brush_2.setOnClickListener(this);
	    bt_brush_3.setOnClickListener(this);
	    bt_brush_4.setOnClickListener(this);
	    
	    // Brush 2 starts filled because entering draw mode sets width 45, which is brush 2's
	    // width.
	    bt_brush_0.setBackground(circle);
	    bt_brush_0.invalidate();
	    bt_brush_1.setBackground(circle);
	    bt_brush_1.invalidate();
	    bt_brush_2.setBackground(circle_filled);
	    bt_brush_2.invalidate();
	    bt_brush_3.setBackground(circle);
	    bt_brush_3.invalidate();
	    bt_brush_4.setBackground(circle);
	    bt_brush_4.invalidate();

	    // The brush row stays hidden until draw is pressed and is hidden again when painting is
	    // confirmed.
	    bt_brush_0.setVisibility(View.INVISIBLE);
	    bt_brush_1.setVisibility(View.INVISIBLE);
	    bt_brush_2.setVisibility(View.INVISIBLE);
	    bt_brush_3.setVisibility(View.INVISIBLE);
	    bt_brush_4.setVisibility(View.INVISIBLE);

	    bt_draw.setOnClickListener(this);
	    bt_crop.setOnClickListener(this);
	    bt_undo.setOnClickListener(this);
	    bt_finish.setOnClickListener(this);

	    // mutate gives each saved background its own state, not shared with other drawables from
	    // the same resource, before setBackgroundColor replaces it.
	    bt_draw_ori = bt_draw.getBackground().mutate();
	    bt_crop_ori = bt_crop.getBackground().mutate();
	    bt_undo_ori = bt_undo.getBackground().mutate();
	    bt_finish_ori = bt_finish.getBackground().mutate();

	    // Undo starts disabled and dimmed: a black background with white text at alpha 112 out of
	    // 255. Draw and crop get the same look while the other tool is active.
	    bt_undo.setEnabled(false);
	    bt_undo.setClickable(false);
	    bt_undo.setBackgroundColor(Color.BLACK);
	    bt_undo.setTextColor(Color.argb(112, 255,255,255));
	    bt_undo.setVisibility(View.INVISIBLE);
	    
	    // Back discards the view's edits and reports RESULT_CANCELED, so the caller receives no
	    // image path.
	    findViewById(R.id.bt_back).setOnClickListener(
		            new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    if (imageEditorView != null) {
		                        imageEditorView.clear();
		                    }
		                    ImageEditorActivity.this.setResult(RESULT_CANCELED);
		                    finish();
		                }
		            }
		        );
	    
	}
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("gal","on result");
		if (requestCode == TAKE_PICTURE) 
		{
			if (resultCode == RESULT_OK) 
			  {
			    
			    Log.i("IEA", "currentPhoto.getAbsolutePath()");
			    
			    // currentPhoto was set in init before the camera started, so this decodes the file
			    // the camera wrote through EXTRA_OUTPUT.
			    load(currentPhoto.getAbsolutePath());
			   
			} 
			else 
			{
				// A cancelled or failed capture leaves nothing to edit, so the editor closes
				// through the normal back handling.
				this.onBackPressed();
			}
		}

		 super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	public void init()
	{
		Intent intentget = getIntent();
		// Only the presence of the launchCamera extra matters; its value is never read.
		if(intentget.hasExtra("launchCamera"))
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			String strFileName = generateRandomFilename() + ".jpg";
			String strPath = Environment.getExternalStorageDirectory().toString() + "/saving_picture";
			
			File dir = new File(strPath);
			// The folder is created on demand; the finish handler repeats this check for the same
			// path.
			if(!dir.exists())
			{
				dir.mkdirs();
			}
			
			currentPhoto = new File(strPath+"/"+strFileName);
			
			// The authority string must match a FileProvider declared in the app manifest, or
			// getUriForFile throws.
			Uri mPhotoUri = FileProvider.getUriForFile(this, "com.cysavik.core.provider", currentPhoto);
			
			// EXTRA_OUTPUT makes the camera app write the full-size image to currentPhoto.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			

			startActivityForResult(intent,TAKE_PICTURE);
		}
		else
		{
			// Without the camera flag the caller must provide imagePath, which goes straight to
			// load.
			load(intentget.getStringExtra("imagePath"));
		}
	}
	
	/**
	 * Syncs the undo button with the view's undo stack: enabled with its saved background while
	 * entries remain, otherwise dimmed like the initial state in load.
	 */
	public static void refreshUndo(){
		if (imageEditorView.undoStack.size() > 0){
			bt_undo.setEnabled(true);
			bt_undo.setClickable(true);
			bt_undo.setBackground(bt_undo_ori);
			// The finish button is never dimmed, so its text colour serves as the normal colour to
			// restore.
			bt_undo.setTextColor(bt_finish.getCurrentTextColor());
		}
		else{
			bt_undo.setEnabled(false);
			bt_undo.setClickable(false);
			bt_undo.setBackgroundColor(Color.BLACK);
			bt_undo.setTextColor(Color.argb(112, 255,255,255));
		}
		
		bt_undo.invalidate();
	}
	
	public void clear() {
		imageEditorView.clear();
		
	  }
	@Override
	public void onClick(View view) {
		 // Entering draw mode greys out crop, shows the text view and the brush row, and starts at
		 // width 45.
		 if(view.getId() == R.id.bt_draw)
		 {
			 Log.i("TIE", "press draw");
			 bt_finish.setText("确认");
			 
			 bt_crop.setEnabled(false);
			 bt_crop.setClickable(false);
			 txt.setVisibility(View.VISIBLE);
			 
			 bt_crop.setBackgroundColor(Color.BLACK);
			 bt_crop.setTextColor(Color.argb(112, 255, 255,255));
			 

		      imageEditorView.setPainting();

		      imageEditorView.invalidate();

		      imageEditorView.setWidth(45);

		      // onClick already runs on the UI thread, so runOnUiThread executes this runnable
		      // immediately.
		      runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	bt_brush_0.setVisibility(View.VISIBLE);
		            	bt_brush_1.setVisibility(View.VISIBLE);
		            	bt_brush_2.setVisibility(View.VISIBLE);
		            	bt_brush_3.setVisibility(View.VISIBLE);
		            	bt_brush_4.setVisibility(View.VISIBLE);

		            	bt_brush_0.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_1.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_2.setBackground(getResources().getDrawable(R.drawable.circle_filled));
		            	bt_brush_3.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_4.setBackground(getResources().getDrawable(R.drawable.circle));

		            	imageEditorView.requestLayout();
		            }
		      });
		      
		      // Only finish and undo remain on screen while painting; finish now acts as confirm.
		      bt_draw.setVisibility(View.INVISIBLE);
		      bt_crop.setVisibility(View.INVISIBLE);
		      bt_undo.setVisibility(View.VISIBLE);
		 }
		 else if(view.getId() == R.id.bt_crop)
		 {
			 Log.i("TIE", "press crop");
			 bt_finish.setText("确认");
			 bt_draw.setEnabled(false);
			 bt_draw.setClickable(false);
			 
			 bt_draw.setBackgroundColor(Color.BLACK);
			 bt_draw.setTextColor(Color.argb(112, 255, 255,255));
		      // Crop mode mirrors draw mode but greys out draw instead, and shows no brush row or
		      // text view.
		      imageEditorView.setCropping();
		      imageEditorView.invalidate();
			 bt_draw.setVisibility(View.INVISIBLE);
			 bt_crop.setVisibility(View.INVISIBLE);
			 bt_undo.setVisibility(View.VISIBLE);
		 }
		 
		 else if(view.getId() == R.id.bt_finish)
		 {
			 Log.i("TIE", "press fin");
			 boolean checker = false;
		      // checker stays false for CROPPING and PAINTING, which sends them through the block
		      // below back to preview; PREVIEW and the default case set it and skip that block.
		      switch (imageEditorView.getState()) {
		        // In preview, finish saves the result and ends the activity.
		        case PREVIEW:
		          Log.i("TIE", "FIN EDITTING");
		        	
		    		String strFileName = generateRandomFilename() + ".jpg";
		    		
		    		Bitmap bitmap = imageEditorView.getCroppedImage();
		    		
		    		
		    		// Output goes to the same saving_picture folder the camera path in init uses.
		    		String strPath = Environment.getExternalStorageDirectory().toString()
		    				+ "/saving_picture";

		    		Log.i("strFileName", strFileName);
		    		Log.i("strPath", strPath);


		    		File destFile = new File(strPath);
		    		if (!destFile.exists()) {
		    			destFile.mkdirs();
		    		}

		    		try {
		    			// The name holds the date and a random number; createNewFile's return
		    			// value is ignored, and the FileOutputStream writes to the path either
		    			// way.
		    			File imagePathFile = new File(strPath + "/" + strFileName);
		    			imagePathFile.createNewFile();

		    			FileOutputStream fos = new FileOutputStream(imagePathFile);

		    			// JPEG at quality 75; the stream is flushed and closed before the path is
		    			// handed back. A failed write keeps the editor open with its edits.
		    			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)) throw new IOException("compress failed");
		    			fos.flush();
		    			fos.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    			Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
		    			return;
		    		}
		    		
		    		
		    		// The caller reads the saved file's full path from the newImagePath extra.
		    		Intent data = new Intent();
		    		data.putExtra("newImagePath", strPath+"/"+strFileName);
		        	setResult(Activity.RESULT_OK, data);
		        	
		        	// The view is cleared only after the result is set, just before the activity
		        	// finishes.
		        	clear();
		        	finish();
		          
		          checker = true;
		          break;

		        case CROPPING:
		          break;

		        // Painting additionally hides the brush row here; the shared block below restores
		        // draw and crop.
		        case PAINTING:
		          
		          bt_brush_0.setVisibility(View.INVISIBLE);
		          bt_brush_1.setVisibility(View.INVISIBLE);
		          bt_brush_2.setVisibility(View.INVISIBLE);
		          bt_brush_3.setVisibility(View.INVISIBLE);
		          bt_brush_4.setVisibility(View.INVISIBLE);
		          
		          bt_draw.setVisibility(View.VISIBLE);
		          bt_crop.setVisibility(View.VISIBLE);
		          bt_undo.setVisibility(View.INVISIBLE);
		          
		          break;

		        // Any other state sets checker and leaves buttons and the view unchanged.
		        default:
		          checker = true;
		          break;
		      }

		      // Puts back the saved backgrounds and normal text colour, re-enables both tools,
		      // restores the finish label and returns the view to preview.
		      if (!checker) {
				bt_draw.setBackground(bt_draw_ori);
				bt_draw.setTextColor(bt_finish.getCurrentTextColor());
				
					bt_draw.setEnabled(true);
					bt_draw.setClickable(true);

				bt_crop.setBackground(bt_crop_ori);
				bt_crop.setTextColor(bt_finish.getCurrentTextColor());
				
				bt_crop.setEnabled(true);
				bt_crop.setClickable(true);
				
				bt_finish.setText("完成");
		        imageEditorView.setPreview();
		        
		        bt_draw.setVisibility(View.VISIBLE);
		        bt_crop.setVisibility(View.VISIBLE);
		        bt_undo.setVisibility(View.INVISIBLE);

		        imageEditorView.invalidate();
		        
		      }

		 }
		 
		 else if(view.getId() == R.id.bt_undo)
		 {
			 // The button is enabled only by refreshUndo while the stack has entries, and
			 // refreshUndo runs again after this pop to dim the button once the last entry is
			 // gone.
			 imageEditorView.undoStack.pop().undo();
		      imageEditorView.invalidate();
		      refreshUndo();
		 }
		 
		 else if(view.getId() == R.id.bt_brush_0)
		 {
			 // The five brushes set widths 15, 30, 45, 60 and 75, that is 15 × (index + 1); each
			 // handler fills only its own circle and outlines the other four.
			 imageEditorView.setWidth(15);
		      runOnUiThread(new Runnable() {
		            @Override
		            public void run() {

		            	bt_brush_0.setBackground(getResources().getDrawable(R.drawable.circle_filled));
		            	bt_brush_1.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_2.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_3.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_4.setBackground(getResources().getDrawable(R.drawable.circle));
		            	
		            	imageEditorView.requestLayout();
		            	
		            }
		      });
		 }
		 else if(view.getId() == R.id.bt_brush_1)
		 {
			 imageEditorView.setWidth(30);
		      runOnUiThread(new Runnable() {
		            @Override
		            public void run() {

		            	bt_brush_0.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_1.setBackground(getResources().getDrawable(R.drawable.circle_filled));
		            	bt_brush_2.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_3.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_4.setBackground(getResources().getDrawable(R.drawable.circle));
		            	
		            	imageEditorView.requestLayout();
		            	
		            }
		      });
		 }
		 else if(view.getId() == R.id.bt_brush_2)
		 {
			 imageEditorView.setWidth(45);
		      runOnUiThread(new Runnable() {
		            @Override
		            public void run() {

		            	bt_brush_0.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_1.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_2.setBackground(getResources().getDrawable(R.drawable.circle_filled));
		            	bt_brush_3.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_4.setBackground(getResources().getDrawable(R.drawable.circle));
		            	
		            	imageEditorView.requestLayout();
		            	
		            }
		      });
		 }
		 else if(view.getId() == R.id.bt_brush_3)
		 {
			 imageEditorView.setWidth(60);
		      runOnUiThread(new Runnable() {
		            @Override
		            public void run() {

		            	bt_brush_0.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_1.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_2.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_3.setBackground(getResources().getDrawable(R.drawable.circle_filled));
		            	bt_brush_4.setBackground(getResources().getDrawable(R.drawable.circle));
		            	
		            	imageEditorView.requestLayout();
		            	
		            }
		      });
		 }
		 else if(view.getId() == R.id.bt_brush_4)
		 {
			 imageEditorView.setWidth(75);
		      runOnUiThread(new Runnable() {
		            @Override
		            public void run() {

		            	bt_brush_0.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_1.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_2.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_3.setBackground(getResources().getDrawable(R.drawable.circle));
		            	bt_brush_4.setBackground(getResources().getDrawable(R.drawable.circle_filled));

		            	imageEditorView.requestLayout();
		            	
		            }
		      });
		 }
		 
	}
	
	/**
	 * Builds year_month_day_N without zero padding, where N is the random int with its sign
	 * dropped; the callers append .jpg. Calendar.MONTH counts from 0, hence the + 1. A draw of -42
	 * gives suffix 42, and 0 goes through the else branch and stays 0. Two calls on the same day
	 * differ only in N.
	 */
	public static  String generateRandomFilename() 
	{

		int random;
		Random rand = new Random();

		random = rand.nextInt();

		int intDay, intMonth, intYear;
		String strFileName;

		Calendar calCurrent = Calendar.getInstance();

		intDay = calCurrent.get(Calendar.DATE);
		intMonth = calCurrent.get(Calendar.MONTH) + 1;
		intYear = calCurrent.get(Calendar.YEAR);

		strFileName = String.valueOf(intYear) + "_" + String.valueOf(intMonth)
				+ "_" + String.valueOf(intDay) + "_";

		if (random > 0) {
			strFileName = strFileName + String.valueOf(random);
		} else {
			strFileName = strFileName + String.valueOf(random * -1);
		}


		return strFileName;
	 }
}
