package com.valrotia.android;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the game's asset files out of the APK itself.
 *
 * The files are packed into the APK's pack/ directory and read directly out of
 * the package. Reads are answered out of a memory cache that holds up to
 * 48 megabytes of recently used files.
 */
final class PackAssets {

  private static final String TAG = "ValroTiaPack";

  // Both sizes are in bytes.
  private static final int CACHE_BYTES = 48 * 1024 * 1024;
  private static final int CACHE_ENTRY_MAX = 256 * 1024;

  /** One packed file. */
  private static final class Entry {
    final int bin;
    final int offset;
    final int length;
    final String stamp;

    Entry(int bin, int offset, int length, String stamp) {
      this.bin = bin;
      this.offset = offset;
      this.length = length;
      this.stamp = stamp;
    }
  }

  /** An open pack file. */
  private static final class Bin {
    final AssetFileDescriptor descriptor;
    final FileInputStream stream;
    final FileChannel channel;
    final long start;

    Bin(AssetFileDescriptor descriptor) {
      this.descriptor = descriptor;
      this.stream = new FileInputStream(descriptor.getFileDescriptor());
      this.channel = stream.getChannel();
      this.start = descriptor.getStartOffset();
    }
  }

  private final AssetManager assets;
  private final Map<String, Entry> index = new HashMap<>(32768);
  private final Map<Integer, Bin> bins = new HashMap<>();
  private final Object binLock = new Object();
  private final CountDownLatch loaded = new CountDownLatch(1);
  private volatile int count;
  private volatile String indexCache;

  private final LruCache<String, byte[]> cache =
      new LruCache<String, byte[]>(CACHE_BYTES) {
    @Override protected int sizeOf(String key, byte[] value) {
      return value.length;
    }
  };

  final AtomicInteger hits = new AtomicInteger();
  final AtomicInteger misses = new AtomicInteger();
  final AtomicInteger seen = new AtomicInteger();
  private final AtomicInteger faults = new AtomicInteger();

  PackAssets(AssetManager assets) {
    this.assets = assets;
  }

  /** Reads the index. The ready latch is released however the read ends. */
  void load() {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(assets.open("pack/index.tsv"), "UTF-8"), 1 << 16)) {
      String line;
      while ((line = reader.readLine()) != null) {
        // split drops trailing empty fields, so a line whose stamp is blank has fewer than five
        // parts and is skipped.
        String[] parts = line.split("\t");
        if (parts.length < 5) {
          continue;
        }
        try {
          // If a path appears twice, the later line wins.
          index.put(parts[0], new Entry(
              Integer.parseInt(parts[1]),
              Integer.parseInt(parts[2]),
              Integer.parseInt(parts[3]),
              parts[4]));
        } catch (NumberFormatException ignored) {
          // A broken line is skipped. The rest of the index still works.
        }
      }
    } catch (IOException | RuntimeException ex) {
      // A broken or missing index leaves nothing to serve, so every file is
      // loaded over the network.
      index.clear();
      Log.w(TAG, "index unreadable: " + ex);
    } finally {
      // The count is set before the latch opens, so size() is final once awaitReady returns true,
      // even after a failed read.
      count = index.size();
      Log.i(TAG, "index ready: " + count + " files");
      loaded.countDown();
    }
  }

  /** Waits for the index. */
  boolean awaitReady(long timeoutMs) {
    try {
      // False means a timeout or an interrupt. The interrupt flag is set again for the caller.
      return loaded.await(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  int size() {
    return count;
  }

  /** The index as a JSON document of path to stamp. Built once, then reused. */
  String indexJson() {
    // Two first calls at once may each build the document. Both write the same text, so either
    // result can be kept.
    String built = indexCache;
    if (built != null) {
      return built;
    }
    StringBuilder sb = new StringBuilder(1 << 20);
    sb.append("{\"files\":{");
    boolean first = true;
    for (Map.Entry<String, Entry> e : index.entrySet()) {
      if (!first) {
        sb.append(',');
      }
      first = false;
      sb.append('"').append(e.getKey().replace("\\", "\\\\").replace("\"", "\\\""))
          .append("\":\"").append(e.getValue().stamp).append('"');
    }
    built = sb.append("}}").toString();
    indexCache = built;
    return built;
  }

  /**
   * Returns the file's exact bytes, or null if the game has to ask the server.
   * Never returns stale bytes, because the stamp is checked first.
   */
  byte[] serve(String path, String stamp) {
    Entry entry = index.get(path);
    if (entry == null) {
      misses.incrementAndGet();
      return null;
    }
    // An empty stamp on either side skips the comparison, and the packed file is served for any
    // build.
    if (entry.stamp.length() > 0 && stamp.length() > 0
        && !entry.stamp.equals(stamp)) {
      // A different build is wanted, so this file is not handed out.
      misses.incrementAndGet();
      return null;
    }
    // The stamp is part of the key, so a new stamp for the same path gets its own cache slot and
    // never hits the old bytes. The NUL keeps path and stamp apart as long as the path holds no
    // NUL.
    String key = path + "\0" + entry.stamp;
    byte[] cached = cache.get(key);
    if (cached != null) {
      hits.incrementAndGet();
      return cached;
    }
    byte[] data = read(entry);
    if (data == null) {
      misses.incrementAndGet();
      return null;
    }
    // Files over 256 KB are returned but not cached, so only smaller files count against the 48 MB
    // budget.
    if (data.length <= CACHE_ENTRY_MAX) {
      cache.put(key, data);
    }
    // A read from the pack counts as a hit too. Only the first hit is logged.
    if (hits.incrementAndGet() == 1) {
      Log.i(TAG, "serving game files from the APK");
    }
    return data;
  }

  private byte[] read(Entry entry) {
    try {
      Bin bin = bin(entry.bin);
      if (bin == null) {
        return null;
      }
      // A zero length gives an empty array without reading. A negative length throws and ends in
      // the catch below.
      ByteBuffer buffer = ByteBuffer.allocate(entry.length);
      // The offset is relative to the pack's start inside the APK.
      long at = bin.start + entry.offset;
      while (buffer.hasRemaining()) {
        // A positional read leaves the channel position alone, so threads sharing one channel
        // don't disturb each other. Short reads are looped until the buffer fills.
        int done = bin.channel.read(buffer, at);
        // End of file before the full length means the entry does not fit the pack.
        if (done < 0) {
          return null;
        }
        at += done;
      }
      return buffer.array();
    } catch (IOException | RuntimeException ex) {
      // Only the first failure is logged.
      if (faults.incrementAndGet() == 1) {
        Log.w(TAG, "read failed, serving over the network", ex);
      }
      return null;
    }
  }

  private Bin bin(int number) throws IOException {
    // The lock keeps each pack opened only once. It stays open for the life of this object.
    synchronized (binLock) {
      Bin bin = bins.get(number);
      if (bin != null) {
        return bin;
      }
      // Number 3 opens "pack/pack03.bin".
      String path = String.format(Locale.US, "pack/pack%02d.bin", number);
      // openFd needs the pack stored uncompressed in the APK, or it throws.
      bin = new Bin(assets.openFd(path));
      bins.put(number, bin);
      return bin;
    }
  }
}
