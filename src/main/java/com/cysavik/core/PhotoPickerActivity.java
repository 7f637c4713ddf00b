/*
 * Lists every MediaStore image path, newest first, into photos, and shows them in a grid whose
 * cells take a border while their path is in checked. A tap goes to toggle, which keeps checked at
 * no more than maxNum paths and refreshes both the count on the next button and the grid. Next
 * hands a snapshot of checked, with the static edit map, to UploadingQueueActivity.
 * onActivityResult either ends the picker with the queue's list or keeps the queue's edits for its
 * next opening. mSelectListModi is static, so it outlives any one picker.
 */
package com.cysavik.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.cysavik.queue.ImageAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the device's photos in a grid for checking up to max_num of them, hands the checked ones to
 * UploadingQueueActivity, and returns the queue's list as picker_result when the queue finishes.
 */
public class PhotoPickerActivity extends Activity {

  /** Original path → edited path, shared with the queue; made anew when null. */
  public static HashMap<String, String> mSelectListModi;

  /**
   * Request code that lets onActivityResult recognise the queue's answer and ignore any other.
   */
  private static final int QUEUE = 0x3;

  /**
   * Grid positions index this list, so position 0 is the newest image.
   */
  private final ArrayList<String> photos = new ArrayList<>();
  /**
   * Kept in tap order, and that order is what the queue receives.
   */
  private final ArrayList<String> checked = new ArrayList<>();
  private int maxNum;
  private Button btNext;
  private BaseAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photopicker);
    // Created only when null, so edits made on an earlier visit to the queue survive a new picker.
    if (mSelectListModi == null) {
      mSelectListModi = new HashMap<>();
    }
    // Multiple choice without a camera cell is the one mode that callers ask for.
    maxNum = getIntent().getIntExtra("max_num", 5);

    // The MediaStore's images, newest first.
    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
    // A null cursor leaves photos empty, so the grid shows nothing and next does nothing.
    if (cursor != null) {
      while (cursor.moveToNext()) {
        // Column 0 is DATA, the only column the query projects.
        photos.add(cursor.getString(0));
      }
      cursor.close();
    }

    adapter = new BaseAdapter() {
      @Override
      public int getCount() {
        return photos.size();
      }

      @Override
      public Object getItem(int position) {
        return photos.get(position);
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView == null ? new ImageView(PhotoPickerActivity.this) : (ImageView) convertView;
        // The cell height is 100 dp in pixels, for example 200 at density 2, and the thumbnail is
        // decoded for that same size.
        int side = Math.round(100 * getResources().getDisplayMetrics().density);
        view.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, side));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setPadding(8, 8, 8, 8);
        // Decoded again on every bind; this grid keeps no cache.
        view.setImageBitmap(ImageAdapter.thumbnail(photos.get(position), side));
        // A checked photo carries the queue's border.
        view.setBackground(checked.contains(photos.get(position)) ? getResources().getDrawable(R.drawable.border) : null);
        return view;
      }
    };
    GridView grid = findViewById(R.id.gv_photos);
    grid.setAdapter(adapter);
    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        toggle(photos.get(position));
      }
    });

    btNext = findViewById(R.id.bt_next);
    btNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With nothing checked the tap is ignored, so the queue never opens empty.
        if (checked.isEmpty()) {
          return;
        }
        Intent intent = new Intent(PhotoPickerActivity.this, UploadingQueueActivity.class);
        // A new list taken at this moment, so later taps in the grid do not reach the queue's
        // copy.
        intent.putExtra("mSelectList", new ArrayList<>(checked));
        intent.putExtra("mSelectListModi", mSelectListModi);
        startActivityForResult(intent, QUEUE);
      }
    });
    findViewById(R.id.bt_back_picker).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    // btNext must already be assigned, because showCount writes to it; before any tap it reads 0
    // of maxNum.
    showCount();
  }

  /**
   * Unchecking always works, even at the limit. Adding past maxNum only shows a toast: with maxNum
   * 5 and five checked, a sixth tap leaves the count at 5/5 and skips the redraw.
   */
  private void toggle(String path) {
    if (checked.contains(path)) {
      checked.remove(path);
    } else if (checked.size() >= maxNum) {
      Toast.makeText(this, "最多只能选择" + maxNum + "张图片", Toast.LENGTH_SHORT).show();
      return;
    } else {
      checked.add(path);
    }
    showCount();
    // The grid redraws so that the borders follow the new checked list.
    adapter.notifyDataSetChanged();
  }

  private void showCount() {
    btNext.setText("下一步(" + checked.size() + "/" + maxNum + ")");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A result with no intent, such as a queue closed without setting one, changes nothing here.
    if (requestCode != QUEUE || data == null) {
      return;
    }
    // RESULT_FIRST_USER means the queue finished and RESULT_OK means the user backed out of it;
    // other codes are ignored.
    if (resultCode == RESULT_FIRST_USER) {
      // The queue finished: its list, with edited paths where edited, is the picker's result.
      Intent result = new Intent();
      result.putStringArrayListExtra("picker_result", data.getStringArrayListExtra("mSelectList"));
      setResult(RESULT_OK, result);
      finish();
    } else if (resultCode == RESULT_OK) {
      // Back from the queue: its edits stay for the next time it opens.
      mSelectListModi = (HashMap<String, String>) data.getSerializableExtra("mSelectListModi");
    }
  }
}
