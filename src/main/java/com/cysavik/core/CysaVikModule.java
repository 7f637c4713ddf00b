/*
 * Lets JavaScript open an image picker or a camera-backed editor and get back the chosen file
 * paths. selectImages and launchCamera each start an activity for result with their own request
 * code and store the done/cancel callbacks in the module's two fields. The listener registered in
 * the constructor receives the result and turns each returned path into a map of a file URI and a
 * MIME type. It then calls done with the array, or calls cancel, and clears both fields. The
 * callbacks live in one pair of fields, so a new call replaces any request still pending.
 */
package com.cysavik.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.cysavik.util.BaseActivityEventListener;

import java.io.File;
import java.util.ArrayList;

/**
 * React Native module, exposed to JavaScript as "CysaVik", that opens the picker or the
 * editor for a result and answers through the stored done/cancel callback pair.
 */
public class CysaVikModule extends ReactContextBaseJavaModule {
  /**
   * Request codes passed to startActivityForResult; onActivityResult uses them to tell picker
   * results from editor results.
   */
  private final static int PICK_PHOTO = 0x1;
  private final static int TAKE_PICTURE = 0x2;
  /**
   * Static, so it holds the React context of the most recently constructed module.
   */
  public static Context context;
  public CysaVikModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public String getName() {
    return "CysaVik";
  }

  /**
   * Set by selectImages or launchCamera and cleared after the matching result; onActivityResult
   * only answers when mDoneCallback is non-null.
   */
  private Callback mCancelCallback;
  private Callback mDoneCallback;


  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      if(requestCode == PICK_PHOTO){
        if (mDoneCallback != null) {
          if (resultCode == Activity.RESULT_CANCELED){
            mCancelCallback.invoke(resultCode);
          }else {
            ArrayList<String> selectList = data.getStringArrayListExtra("picker_result");
            WritableArray wa= new WritableNativeArray();
            for(String s:selectList){
              WritableMap mp = new WritableNativeMap();
              mp.putString("path", Uri.fromFile(new File(s)).toString());
              // The extension is the text after the last dot, so "/sdcard/a.png" is looked up as
              // "png"; with no dot, lastIndexOf gives -1 and the whole path is looked up.
              mp.putString("mime", MimeTypeMap.getSingleton().getMimeTypeFromExtension(s.substring(s.lastIndexOf(".") + 1)));
              wa.pushMap(mp);
            }
            mDoneCallback.invoke(wa);
          }
        }
        // Cleared for every PICK_PHOTO result, answered or not, so a later unrelated result cannot
        // reuse these callbacks.
        mCancelCallback = null;
        mDoneCallback = null;
      }else if(requestCode == TAKE_PICTURE) {
        if (mDoneCallback != null) {
          if (resultCode == Activity.RESULT_CANCELED){
            mCancelCallback.invoke(resultCode);
          }else {
            // The editor reports its single output file under "newImagePath"; the answer is still
            // an array, of one map, matching the picker's shape.
            Log.i("TIE", data.getStringExtra("newImagePath") );
            WritableArray wa= new WritableNativeArray();
            WritableMap mp = new WritableNativeMap();
            String s = data.getStringExtra("newImagePath");
            mp.putString("path", Uri.fromFile(new File(s)).toString());
            mp.putString("mime", MimeTypeMap.getSingleton().getMimeTypeFromExtension(s.substring(s.lastIndexOf(".") + 1)));
            wa.pushMap(mp);
            mDoneCallback.invoke(wa);
          }
        }
        // As for a pick, one launchCamera call is answered at most once.
        mCancelCallback = null;
        mDoneCallback = null;
      }
    }
  };

  private Thread.UncaughtExceptionHandler originalHandler;
  private Activity activity;

  @ReactMethod
  public void selectImages(Callback onDone, Callback onCancel) throws Exception {
    Log.i("PPA2","loading ");
    // The picker is configured only through these extras: no camera entry, select mode 1 and at
    // most 5 images.
    Intent intent = new Intent (getCurrentActivity(), PhotoPickerActivity.class);
    intent.putExtra ("is_show_camera", false);
    intent.putExtra ("select_mode", 1);
    intent.putExtra ("max_num", 5);

    mCancelCallback = onCancel;
    mDoneCallback = onDone;
    // Resets the picker's static edit map before it opens, so edits from an earlier session are
    // not passed into this one.
    PhotoPickerActivity.mSelectListModi = null;
    getCurrentActivity().startActivityForResult (intent, PICK_PHOTO);
  }

  @ReactMethod
  public void launchCamera(Callback onDone, Callback onCancel){
    // An empty imagePath together with launchCamera=true makes the editor start from a new camera
    // shot instead of an existing file.
    Intent intent = new Intent (getCurrentActivity(), ImageEditorActivity.class);
    intent.putExtra("imagePath", "");
    intent.putExtra("launchCamera", true);
    getCurrentActivity().startActivityForResult(intent, TAKE_PICTURE);
    mCancelCallback = onCancel;
    mDoneCallback = onDone;
  }


}
