/*
 * Runs launchCamera end to end: the host starts the editor, the editor asks the camera to write to
 * a FileProvider content Uri, the test writes a JPEG there and returns OK, and the finished
 * editor's result reaches the module's done callback as JSON. A second launch cancelled at the
 * camera must reach cancel.
 */
package com.cysavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;

import java.io.OutputStream;
import java.util.Arrays;

public class CysaVikModuleTest extends TestSupport {

  /**
   * The module's done and cancel callbacks record their first arguments here.
   */
  private final Got done = new Got();
  private final Got cancel = new Got();
  private Host host;

  /** JavaScript's launchCamera: the editor opens and asks the camera for its photo. */
  private ImageEditorActivity launchCamera() {
    host = host();
    CysaVikModule module = module(host, "CysaVik");
    module.launchCamera(done, cancel);
    // open fails unless the module started ImageEditorActivity from the host.
    return open(host, ImageEditorActivity.class);
  }

  // One test: FileProvider keeps its roots for the whole run, and Robolectric's external storage
  // is a new folder for each test.
  @Test
  public void launchCameraAnswersTheEditedPhotoOrCancels() throws Exception {
    ImageEditorActivity editor = launchCamera();
    Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("content", photo.getScheme());
    assertEquals("com.cysavik.core.provider", photo.getAuthority());
    // Writes the photo through the Uri, as a camera app would.
    try (OutputStream out = editor.getContentResolver().openOutputStream(photo)) {
      jpeg(out, 64, 48, Color.GREEN);
    }
    shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
    editor.findViewById(R.id.bt_finish).performClick();
    handBack(host, editor);
    // A second hand-back of the same result must not answer again, since done has to hold one
    // entry.
    handBack(host, editor);
    assertEquals(1, done.size());
    // The JSON escapes slashes as \/, so they are restored before matching.
    String answer = done.get(0).replace("\\/", "/");
    assertTrue(answer, answer.matches("\\[\\{\"path\":\"file://.*/saving_picture/[^\"]*\\.jpg\",\"mime\":\"image/jpeg\"}]"));

    editor = launchCamera();
    shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    handBack(host, editor);
    // The cancelled camera brings the editor's result, and cancel records "0".
    assertEquals(Arrays.asList("0"), cancel);
  }
}
