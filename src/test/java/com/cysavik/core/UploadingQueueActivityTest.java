/*
 * Robolectric tests that start UploadingQueueActivity with image paths and a map of edits, click
 * its strip and buttons, and check the preview and the result it returns. Each image has its own
 * width, so the width of the preview bitmap tells which file is on show.
 */
package com.cysavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UploadingQueueActivityTest extends TestSupport {

  private static UploadingQueueActivity open(HashMap<String, String> edits, String... paths) {
    Intent intent = new Intent().putExtra("mSelectList", new ArrayList<>(Arrays.asList(paths)))
        .putExtra("mSelectListModi", edits);
    UploadingQueueActivity queue = Robolectric.buildActivity(UploadingQueueActivity.class, intent).setup().get();
    idle();
    return queue;
  }

  /**
   * A preview without a bitmap drawable throws here, so the test fails instead of reading a width
   * of zero.
   */
  private static int previewWidth(Activity queue) {
    return ((BitmapDrawable) ((ImageView) queue.findViewById(R.id.im_preview)).getDrawable()).getBitmap().getWidth();
  }

  @Test
  public void showsEditsAndReturnsTheQueue() throws Exception {
    String first = jpeg("a.jpg", 40, 30, Color.BLUE);
    String second = jpeg("b.jpg", 60, 30, Color.GREEN);
    UploadingQueueActivity queue = open(new HashMap<>(), first, second);
    RecyclerView strip = queue.findViewById(R.id.im_list);
    // Position 1 is the 60-pixel image, so the width check below proves the preview followed the
    // click.
    strip.findViewHolderForAdapterPosition(1).itemView.performClick();
    idle();
    assertEquals(1, UploadingQueueActivity.selected);
    assertEquals(60, previewWidth(queue));
    assertSame(UploadingQueueActivity.border, strip.findViewHolderForAdapterPosition(1).itemView.getBackground());

    queue.findViewById(R.id.editing).performClick();
    ImageEditorActivity editor = open(queue, ImageEditorActivity.class);
    assertEquals(second, editor.getIntent().getStringExtra("imagePath"));
    String edited = jpeg("b1.jpg", 1000, 30, Color.RED);
    // The edit is simulated by handing the queue RESULT_OK with a path 1000 pixels wide; 1000
    // halves to 500, then to 250.
    shadowOf(queue).receiveResult(editor.getIntent(), Activity.RESULT_OK, new Intent().putExtra("newImagePath", edited));
    idle();
    assertEquals(250, previewWidth(queue)); // halved until it fits the 320 × 470 screen

    queue.findViewById(R.id.bt_finish_upd).performClick();
    // Finishing returns code 1, not RESULT_OK. The edited path takes the place of the second
    // entry, and the map records second to edited.
    assertEquals(1, shadowOf(queue).getResultCode());
    Intent result = shadowOf(queue).getResultIntent();
    assertEquals(Arrays.asList(first, edited), result.getStringArrayListExtra("mSelectList"));
    assertEquals(Map.of(second, edited), result.getSerializableExtra("mSelectListModi"));
  }

  @Test
  public void opensAtTheLastEditAndBacksOut() throws Exception {
    // a.jpg maps to a1.jpg, which maps to a2.jpg. Only a2.jpg is written, so a width of 70 shows
    // the chain was followed to its end.
    HashMap<String, String> edits = new HashMap<>(Map.of("a.jpg", "a1.jpg", "a1.jpg", jpeg("a2.jpg", 70, 30, Color.RED)));
    UploadingQueueActivity queue = open(edits, "a.jpg");
    assertEquals(70, previewWidth(queue));
    queue.findViewById(R.id.bt_back_upd).performClick();
    // Backing out returns -1, the value of RESULT_OK.
    assertEquals(-1, shadowOf(queue).getResultCode());
    assertEquals(Arrays.asList(file("a2.jpg").getPath()), shadowOf(queue).getResultIntent().getStringArrayListExtra("mSelectList"));
  }
}
