/*
 * Shows a queue of selected images as a horizontal thumbnail strip with a large preview of the
 * selected one, and lets the user open ImageEditorActivity for that image. The caller passes a
 * path list and an edit map from each old path to its edited path. onCreate first replaces every
 * path with the end of its edit chain. setSlide decodes the preview off the UI thread, reloads the
 * strip and records the index in the static selected. An editor result adds to the map and
 * replaces the list entry. Back and Finish both return the list and the map to the caller.
 */
package com.cysavik.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavik.queue.ImageAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadingQueueActivity extends Activity {

    /**
     * Static fields let ImageAdapter and other classes reach this screen's data and state;
     * instance and border are set in each onCreate.
     */
    public static ImageAdapter mImageAdapter;
    public static ArrayList<String> mSelectList;
    public static HashMap<String, String> mSelectListModi;
    public static UploadingQueueActivity instance;
    public static Drawable border;
    private ProgressDialog mProgressDialog;
    private static RecyclerView im_list;
    private static ImageView bkg;
    /**
     * Request code for the editor; only results carrying it with RESULT_OK change the list.
     */
    private static int EDIT_IMG = 334;
    /**
     * Index into mSelectList of the previewed image, read by the editing button and by
     * onActivityResult.
     */
    public static int selected = 0;
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_uploadingqueue);
        instance = this;
        border = getResources().getDrawable(R.drawable.border);
        // Resets ImageAdapter's static cache so thumbnails from an earlier visit are not shown.
        ImageAdapter.cache = null;
        Intent intent = getIntent();
        mSelectList = intent.getStringArrayListExtra("mSelectList");
        // Both extras must be present: the loop below dereferences the list and the map without
        // null checks.
        mSelectListModi = (HashMap<String, String>) intent.getSerializableExtra("mSelectListModi");

        // Replace originals that were already edited with their latest edited paths
        for(int i = 0;i < mSelectList.size();i++){
            // Example: list [a.jpg] with map {a.jpg → a1.jpg, a1.jpg → a2.jpg} becomes [a2.jpg].
            while(mSelectListModi.containsKey(mSelectList.get(i))){
                mSelectList.set(i, mSelectListModi.get(mSelectList.get(i)));
            }
        }
        for (String key:mSelectListModi.keySet()) {
            Log.i("Modi","FROM " + key + " TO " + mSelectListModi.get(key));
        }

        Log.i("imgnum", mSelectList.size()+"");
        for (String s: mSelectList) {
            Log.i("img", s);
        }
        im_list = findViewById(R.id.im_list);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);

        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        im_list.setLayoutManager(mLinearLayoutManager);
        // Returning true lets the animator animate changed items in place on the same view holder
        // instead of swapping in a second one.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(
                    RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        im_list.setItemAnimator(itemAnimator);
        mImageAdapter = new ImageAdapter(this, mSelectList);
        im_list.setAdapter(mImageAdapter);

        findViewById(R.id.bt_back_upd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.bt_finish_upd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedAndFinish();
            }
        });

        findViewById(R.id.editing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the cached entry for the selected index so that slot is rebuilt once the
                // edited file replaces it.
                if(ImageAdapter.cache != null && ImageAdapter.cache.containsKey(selected))ImageAdapter.cache.remove(Integer.valueOf(selected));
                Intent intent = new Intent (UploadingQueueActivity.this, ImageEditorActivity.class);
                intent.putExtra("imagePath", mSelectList.get(selected));
                startActivityForResult(intent, EDIT_IMG);
            }
        });

        bkg = findViewById(R.id.im_preview);

        // Opens on the first image; with an empty list the lookup throws in the background task,
        // the exception is logged and the preview is left empty.
        setSlide(0);
    }

    /**
     * The decode runs asynchronously, while the strip reload and the update of selected happen at
     * once, so selected holds the new index before the preview appears.
     */
    public void setSlide(int position){

        // Decodes on a background thread, halved until no side is longer than the screen's; any
        // dialog still showing is dismissed first so only one is open.
        new AsyncTask() {

            private Bitmap bitmap;

            @Override
            protected void onPreExecute() {

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                mProgressDialog = ProgressDialog.show(UploadingQueueActivity.this, null, "载入中……");
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    if(objects[0] instanceof Integer){
                        Log.i("AsyncTask", "doInBackground");
                        int position = (int) objects[0];
                        String imgpath = mSelectList.get(position);
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // The bounds-only pass fills outWidth and outHeight without allocating
                        // pixel memory.
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imgpath, opts);
                        opts.inJustDecodeBounds = false;
                        opts.inSampleSize = 1;
                        // Example: a 4000×3000 photo on a 1920-pixel screen goes through sample
                        // sizes 1, 2 and 4, since 4000 and 2000 exceed 1920 and 1000 does not, so
                        // it decodes at 1000×750.
                        int screen = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > screen) opts.inSampleSize *= 2;
                        bitmap = BitmapFactory.decodeFile(imgpath, opts);
                    }
                }catch (Exception e) {
                    Log.i("AsyncTask", "exception");
                    e.printStackTrace();
                }
                // The result is unused; the decoded image reaches onPostExecute through the bitmap
                // field.
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs on the UI thread; if decoding failed, bitmap is null and the preview is
                // cleared.
                bkg.setImageBitmap(bitmap);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Log.i("AsyncTask", "onPostExecute");
            }
        }.execute(position);

        Log.i("setSlide", "s: " + selected + " ,p: " + position);
        mImageAdapter.reload(mSelectList);
        mImageAdapter.notifyDataSetChanged();
        selected = position;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_IMG && resultCode == RESULT_OK){
            String newImagePath = data.getStringExtra("newImagePath");
            // Adds an edit from the current path to the new one. After a.jpg→a1.jpg, a second edit
            // adds a1.jpg→a2.jpg, and the chain resolution in onCreate then maps a.jpg to a2.jpg.
            mSelectListModi.put(mSelectList.get(selected),newImagePath);
            mSelectList.set(selected,newImagePath);
            for (String key:mSelectListModi.keySet()) {
                Log.i("Modi Afteredit","FROM " + key + " TO " + mSelectListModi.get(key));
            }
            // Redecodes the preview and reloads the strip so both show the edited file.
            setSlide(selected);
            Log.i("UQA", data.getStringExtra("newImagePath"));
        }
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("mSelectList", mSelectList);
        intent.putExtra("mSelectListModi", mSelectListModi);
        // Back returns RESULT_OK and Finish returns RESULT_FIRST_USER, so the caller can tell the
        // two apart; both carry the list and the edit map.
        setResult(RESULT_OK, intent);
        this.finish();
        super.onBackPressed();
    }

    /**
     * Reached only from the finish button; it is not an override, so the system back key never
     * calls it.
     */
    public void onBackPressedAndFinish() {
        Intent intent = new Intent();
        intent.putExtra("mSelectList", mSelectList);
        intent.putExtra("mSelectListModi", mSelectListModi);
        setResult(RESULT_FIRST_USER, intent);
        this.finish();
        super.onBackPressed();
    }
}
