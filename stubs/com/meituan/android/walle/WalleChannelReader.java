// Replacement for Walle's channel reader (not served by the registries here), written from its
// caller: it reads the channel that Walle writes into the APK Signing Block of the installed APK.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Only getChannel(Context) is offered; Walle's reader also has overloads with a default channel
 * and getters for the other channel-info entries.
 */
public final class WalleChannelReader {
  private static final int CHANNEL_BLOCK_ID = 0x71777777;
  private static final int EOCD_MAGIC = 0x06054b50;
  private static final String BLOCK_MAGIC = "APK Sig Block 42";

  private WalleChannelReader() {
  }

  /** The "channel" value of the installed APK's channel block, or null when there is none. */
  public static String getChannel(Context context) {
    try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
      long cdOffset = centralDirectoryOffset(apk);
      if (cdOffset < 24) {
        return null;
      }
      ByteBuffer footer = read(apk, cdOffset - 24, 24);
      long blockSize = footer.getLong();
      if (!BLOCK_MAGIC.equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))
          || blockSize < 24 || blockSize + 8 > cdOffset) {
        return null;
      }
      // The pairs stand between the leading size field and the trailing size + magic.
      ByteBuffer pairs = read(apk, cdOffset - blockSize, (int) blockSize - 24);
      while (pairs.remaining() >= 12) {
        long length = pairs.getLong();
        if (length < 4 || length > pairs.remaining()) {
          return null;
        }
        int id = pairs.getInt();
        if (id == CHANNEL_BLOCK_ID) {
          String json = new String(pairs.array(), pairs.position(), (int) length - 4, StandardCharsets.UTF_8);
          return new JSONObject(json).optString("channel", null);
        }
        pairs.position(pairs.position() + (int) length - 4);
      }
      return null;
    } catch (IOException | JSONException e) {
      return null;
    }
  }

  /** Finds the end-of-central-directory record from the end (it may carry a comment). */
  private static long centralDirectoryOffset(RandomAccessFile apk) throws IOException {
    long size = apk.length();
    if (size < 22) {
      return -1;
    }
    int tail = (int) Math.min(size, 22 + 0xffff);
    ByteBuffer end = read(apk, size - tail, tail);
    for (int i = tail - 22; i >= 0; i--) {
      if (end.getInt(i) == EOCD_MAGIC) {
        return end.getInt(i + 16) & 0xffffffffL;
      }
    }
    return -1;
  }

  private static ByteBuffer read(RandomAccessFile apk, long offset, int length) throws IOException {
    byte[] bytes = new byte[length];
    apk.seek(offset);
    apk.readFully(bytes);
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }
}
