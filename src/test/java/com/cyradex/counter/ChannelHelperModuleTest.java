/*
 * Checks that ChannelHelperModule.getChannel reads the channel from the signing block of the APK
 * at the app's sourceDir, and answers "null" when no block holds one.
 */
package com.cyradex.counter;

import static org.junit.Assert.assertEquals;

import com.cysavik.core.TestSupport;

import org.junit.Test;

import java.util.Arrays;

public class ChannelHelperModuleTest extends TestSupport {

  @Test
  public void getChannelAnswersTheChannelOfTheInstalledApk() throws Exception {
    Host host = host();
    ChannelHelperModule module = module(host, "ChannelHelperModule");
    Got got = new Got();
    // Robolectric's own APK carries no signing block.
    module.getChannel(got);
    host.react.getApplicationInfo().sourceDir = apk("channel.apk", "{\"channel\":\"huawei\"}");
    module.getChannel(got);
    // A block whose JSON lacks a channel key also answers "null".
    host.react.getApplicationInfo().sourceDir = apk("other.apk", "{\"version\":\"1\"}");
    module.getChannel(got);
    assertEquals(Arrays.asList("null", "huawei", "null"), got);
  }
}
