/*
 * Runs selectImages through the picker and the queue: Media answers the picker's image query with
 * generated JPEG paths, grid clicks check photos, and the queue's finish or back result is handed
 * back through the picker to the host and the module's callbacks. Covers checking two photos,
 * refusing a sixth, and an edit made in the queue that survives backing out and reopening it.
 */
package com.cysavik.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class PhotoPickerActivityTest extends TestSupport {

  /** The device's MediaStore: its images' _data paths. */
  public static class Media extends ContentProvider {
    /**
     * Set by each test before the picker queries it; every query gets this cursor whatever its
     * projection or sort, so rows come in the order added.
     */
    static MatrixCursor images;

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      return images;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  private final Got done = new Got();
  private final Got cancel = new Got();
  private Host host;

  /** JavaScript's selectImages over a device with this many photos, p0.jpg first. */
  private PhotoPickerActivity selectImages(int photos) throws Exception {
    // _data is the column behind MediaStore.Images.Media.DATA, the one the picker reads.
    Media.images = new MatrixCursor(new String[] {"_data"});
    for (int i = 0; i < photos; i++) {
      Media.images.addRow(new Object[] {jpeg("p" + i + ".jpg", 40, 30, Color.GRAY)});
    }
    // The "media" authority is the one MediaStore's image URI uses, so the picker's query reaches
    // this provider.
    Robolectric.setupContentProvider(Media.class, "media");
    host = host();
    CysaVikModule module = module(host, "CysaVik");
    module.selectImages(done, cancel);
    return open(host, PhotoPickerActivity.class);
  }

  private static void check(PhotoPickerActivity picker, int... positions) {
    GridView grid = picker.findViewById(R.id.gv_photos);
    for (int position : positions) {
      // Each click reaches the picker's item listener, and so toggle.
      grid.performItemClick(null, position, position);
    }
  }

  private static UploadingQueueActivity next(PhotoPickerActivity picker) {
    picker.findViewById(R.id.bt_next).performClick();
    UploadingQueueActivity queue = open(picker, UploadingQueueActivity.class);
    // Runs the work the queue posted on the main looper before the test reads its state.
    idle();
    return queue;
  }

  /**
   * The queue's finish result goes to the picker, which ends with its own result, and that reaches
   * the host and then done.
   */
  private void finish(PhotoPickerActivity picker, UploadingQueueActivity queue) {
    queue.findViewById(R.id.bt_finish_upd).performClick();
    handBack(picker, queue);
    handBack(host, picker);
  }

  /**
   * Builds the expected JSON with slashes escaped: /a.jpg becomes
   * [{"path":"file:\/\/\/a.jpg","mime":"image\/jpeg"}].
   */
  private static String answer(String... paths) {
    StringBuilder json = new StringBuilder();
    for (String path : paths) {
      json.append(json.length() == 0 ? "[" : ",").append("{\"path\":\"file:\\/\\/").append(path.replace("/", "\\/"))
          .append("\",\"mime\":\"image\\/jpeg\"}");
    }
    return json + "]";
  }

  @Test
  public void selectImagesAnswersTheCheckedPhotos() throws Exception {
    PhotoPickerActivity picker = selectImages(3);
    check(picker, 0, 2);
    UploadingQueueActivity queue = next(picker);
    List<String> checked = Arrays.asList(file("p0.jpg").getPath(), file("p2.jpg").getPath());
    // The queue received the checked paths in tap order.
    assertEquals(checked, UploadingQueueActivity.mSelectList);
    finish(picker, queue);
    assertEquals(Arrays.asList(answer(checked.get(0), checked.get(1))), done);
  }

  @Test
  public void refusesASixthPhotoAndCancelsOnBack() throws Exception {
    PhotoPickerActivity picker = selectImages(6);
    check(picker, 0, 1, 2, 3, 4, 5);
    assertEquals("最多只能选择5张图片", ShadowToast.getTextOfLatestToast());
    // The refused tap left the count at the limit.
    assertEquals("下一步(5/5)", ((Button) picker.findViewById(R.id.bt_next)).getText().toString());
    picker.onBackPressed();
    handBack(host, picker);
    // Backing out of the picker reaches cancel with "0".
    assertEquals(Arrays.asList("0"), cancel);
  }

  @Test
  public void keepsAnEditAfterBackingOutOfTheQueue() throws Exception {
    PhotoPickerActivity picker = selectImages(1);
    check(picker, 0);
    UploadingQueueActivity queue = next(picker);
    queue.findViewById(R.id.editing).performClick();
    // The editor's answer names /edited.jpg as the new image for the queue's current photo.
    shadowOf(queue).receiveResult(open(queue, ImageEditorActivity.class).getIntent(), Activity.RESULT_OK,
        new Intent().putExtra("newImagePath", "/edited.jpg"));
    // Backing out of the queue returns its edit map to the picker, and the second queue opened
    // below must use it.
    queue.onBackPressed();
    handBack(picker, queue);
    finish(picker, next(picker));
    assertEquals(Arrays.asList(answer("/edited.jpg")), done);
  }
}
