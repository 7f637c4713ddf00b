/*
 * Stands in for the host app and the device in every test: a Robolectric Activity that owns a
 * ReactApplicationContext and forwards its results to it, module lookup through both packages,
 * helpers that open and answer started screens, and JPEG and APK files written to external
 * storage. setUpDevice runs before each test to make AsyncTasks synchronous and to grant
 * permissions.
 */
package com.cysavik.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.cyradex.counter.ChannelHelperPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** What the tests and the host example share: the host app's side and the files they make. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

  /** The host app's Activity: it makes React Native's context and hands its results to it. */
  public static class Host extends Activity {
    public ReactApplicationContext react;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Modules start their screens from the current activity, so results come back to this Host.
      react = new ReactApplicationContext(getApplication());
      react.setCurrentActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Forwards every result to React Native's listeners, which is how the modules receive their
      // screens' answers.
      react.onActivityResult(this, requestCode, resultCode, data);
    }
  }

  /** Records what JavaScript's callback would get. */
  public static class Got extends ArrayList<String> implements Callback {
    @Override
    public void invoke(Object... args) {
      // String.valueOf turns a null answer into "null", which the tests compare as text.
      add(String.valueOf(args[0]));
    }
  }

  @Before
  public void setUpDevice() {
    // AsyncTasks run at once on the calling thread, so their work is done before the next test
    // step.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // All three are granted, and a test may deny one afterwards, as the denied-permission test
    // does.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
  }

  public static Host host() {
    return Robolectric.buildActivity(Host.class).setup().get();
  }

  /** The module of that JS name from the app's package list, as React Native finds it. */
  @SuppressWarnings("unchecked")
  public static <T> T module(Host host, String name) {
    // Packages are searched in this order and the first name match wins; an unknown name fails
    // with that name.
    for (ReactPackage reactPackage : new ReactPackage[] {new ChannelHelperPackage(), new CysaVikPackage()}) {
      for (NativeModule module : reactPackage.createNativeModules(host.react)) {
        if (module.getName().equals(name)) {
          return (T) module;
        }
      }
    }
    throw new AssertionError(name);
  }

  /** Starts the screen that from asked for with startActivityForResult. */
  public static <T extends Activity> T open(Activity from, Class<T> screen) {
    // Fails unless the next screen started for a result from from is screen, then builds screen
    // with that same intent so it gets the extras.
    Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  /** Hands a finished screen's result back to the one that started it. */
  public static void handBack(Activity from, Activity done) {
    // The result is matched to from's pending request by done's starting intent, with done's code
    // and data.
    shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static File file(String name) {
    // Under Robolectric's external storage directory, which is a new folder for each test.
    return new File(Environment.getExternalStorageDirectory(), name);
  }

  public static String jpeg(String name, int width, int height, int color) throws IOException {
    try (OutputStream out = new FileOutputStream(file(name))) {
      jpeg(out, width, height, color);
    }
    return file(name).getPath();
  }

  public static void jpeg(OutputStream out, int width, int height, int color) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    // A solid colour at quality 95, so pixel checks survive the compression.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
  }

  /** An APK (an empty zip) whose signing block holds Walle's ID-value pair with this JSON. */
  public static String apk(String name, String json) throws IOException {
    byte[] value = json.getBytes(StandardCharsets.UTF_8);
    // The size field counts everything after itself: the 8-byte pair length, the 4-byte ID, the
    // value, and 24 bytes for the repeated size and the 16-byte magic. A 20-byte JSON gives 56.
    long size = 8 + 4 + value.length + 24;
    // The signing block is size plus its leading 8-byte size field, followed by the 22-byte end
    // record.
    ByteBuffer apk = ByteBuffer.allocate((int) size + 8 + 22).order(ByteOrder.LITTLE_ENDIAN);
    apk.putLong(size).putLong(4 + value.length).putInt(0x71777777).put(value).putLong(size)
        .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
    // The end record claims that the central directory starts here, right after the signing block,
    // which is where a reader looks for the block.
    int centralDirectory = apk.position();
    // 4 + 8 + 4 + 4 + 2 = 22 bytes: zero entries, a zero-length central directory at the block's
    // end, and no comment.
    apk.putInt(0x06054b50).putLong(0).putInt(0).putInt(centralDirectory).putShort((short) 0);
    Files.write(file(name).toPath(), apk.array());
    return file(name).getPath();
  }
}
