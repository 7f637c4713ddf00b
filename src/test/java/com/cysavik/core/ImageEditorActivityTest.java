/*
 * Runs ImageEditorActivity on a generated 200 × 100 blue JPEG: drawing, undo, cropping and saving,
 * checked against the saved file's pixels; a denied camera permission that ends the editor before
 * its buttons are wired; and a save that fails and leaves the editor open.
 */
package com.cysavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ImageEditorActivityTest extends TestSupport {

  private ImageEditorActivity open(String path) {
    // The editor loads the image named by the imagePath extra.
    return Robolectric.buildActivity(ImageEditorActivity.class, new Intent().putExtra("imagePath", path)).setup().get();
  }

  /** Drags a finger across the editor's view between two points of the 200 × 100 image. */
  private static void drag(View view, float fromX, float fromY, float toX, float toY) {
    // Repeats the view's CENTER fit: in a 400 × 400 view the scale is 2, left is 0 and top is 100,
    // so image point (80, 10) is touched at (160, 120).
    float scale = Math.min(view.getWidth() / 200f, view.getHeight() / 100f);
    float left = (view.getWidth() - 200 * scale) / 2;
    float top = (view.getHeight() - 100 * scale) / 2;
    long now = SystemClock.uptimeMillis();
    // One DOWN, one MOVE and one UP make a single stroke or corner drag.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + fromX * scale, top + fromY * scale, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, left + toX * scale, top + toY * scale, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, left + toX * scale, top + toY * scale, 0));
  }

  @Test
  public void drawsUndoesCropsAndSavesTheResult() throws Exception {
    ImageEditorActivity editor = open(jpeg("source.jpg", 200, 100, Color.BLUE));
    View image = editor.findViewById(R.id.im_view);
    View undo = editor.findViewById(R.id.bt_undo);
    // The undo stack starts empty.
    assertFalse(undo.isEnabled());

    editor.findViewById(R.id.bt_draw).performClick();
    // This stroke is undone at once, so its pixels must not reach the saved image.
    drag(image, 80, 10, 85, 10);
    assertTrue(undo.isEnabled());
    undo.performClick();
    assertFalse(undo.isEnabled());
    // This stroke is kept and later checked at (32, 30).
    drag(image, 30, 30, 35, 30);
    // After one press to end drawing and two after the crop, the result checked below has been
    // saved.
    editor.findViewById(R.id.bt_finish).performClick();
    editor.findViewById(R.id.bt_crop).performClick();
    // Drags the bottom right corner from (200, 100) to (100, 50), leaving the frame 0, 0 to 100,
    // 50, hence the 100 × 50 result.
    drag(image, 200, 100, 100, 50);
    editor.findViewById(R.id.bt_finish).performClick();
    editor.findViewById(R.id.bt_finish).performClick();

    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    String saved = shadowOf(editor).getResultIntent().getStringExtra("newImagePath");
    assertTrue(saved, saved.contains("/saving_picture/"));
    Bitmap result = BitmapFactory.decodeFile(saved);
    assertEquals(100, result.getWidth());
    assertEquals(50, result.getHeight());
    // (32, 30) lies on the kept red stroke inside the crop, and JPEG loss is allowed for with the
    // bounds.
    assertTrue(Color.red(result.getPixel(32, 30)) > 200 && Color.blue(result.getPixel(32, 30)) < 80);
    // (82, 10) was under the undone stroke and must still be blue.
    assertTrue(Color.blue(result.getPixel(82, 10)) > 200);
  }

  @Test
  public void aDeniedPermissionFinishesWithoutLoading() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    ImageEditorActivity editor = open(jpeg("source.jpg", 200, 100, Color.BLUE));
    // Camera is the third permission requested, and the answer below denies only that one.
    assertEquals(Manifest.permission.CAMERA, shadowOf(editor).getLastRequestedPermission().requestedPermissions[2]);
    editor.onRequestPermissionsResult(123, shadowOf(editor).getLastRequestedPermission().requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertEquals("权限申请失败，用户拒绝权限", ShadowToast.getTextOfLatestToast());
    assertTrue(editor.isFinishing());
    // No listener on the draw button means the editor stopped before wiring its buttons.
    assertFalse(editor.findViewById(R.id.bt_draw).hasOnClickListeners());
    // An empty answer arriving after the editor is finishing must not throw.
    editor.onRequestPermissionsResult(123, new String[0], new int[0]);
  }

  @Test
  public void aFailedSaveKeepsTheEditorOpen() throws Exception {
    // A plain file named saving_picture sits where the editor's output folder goes, so saving
    // fails with the failure toast.
    file("saving_picture").createNewFile();
    ImageEditorActivity editor = open(jpeg("source.jpg", 200, 100, Color.BLUE));
    editor.findViewById(R.id.bt_finish).performClick();
    assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    assertFalse(editor.isFinishing());
  }
}
