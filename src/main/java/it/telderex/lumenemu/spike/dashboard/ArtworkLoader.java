/*
 * Produces cover bitmaps for game records off the main thread. `load` merges requests that share a
 * request key and passes misses to a pool of two threads. A worker either decodes the record's
 * artwork file after size and dimension checks, downsampling it, or draws a generated gradient
 * tile with initials. Bitmaps sit in an LRU cache sized by memory; a record without an artwork
 * file reaches its bitmap through an alias map from request key to cache key. Results are
 * delivered on the main looper. One lock guards the cache, the aliases and the in-flight lists,
 * and `closed` stops new work and any pending deliveries.
 */
package it.telderex.lumenemu.spike.dashboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import it.telderex.lumenemu.spike.model.GameRecord;
import it.telderex.lumenemu.spike.theme.LumenTheme;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads and renders artwork on worker threads. Results are posted only to the
 * main thread and every work item is cancellable/interruptible.
 */
final class ArtworkLoader implements AutoCloseable {
    /**
     * Decoding halves the image until the longest side would drop below this. Generated tiles are
     * exactly this size on each side.
     */
    private static final int TARGET_PIXELS = 512;
    private static final int MAX_DIMENSION = 8192;
    private static final long MAX_PIXELS = 32L * 1024L * 1024L;
    private static final long MAX_FILE_BYTES = 16L * 1024L * 1024L;
    /**
     * Budget in kilobytes, because `sizeOf` reports each bitmap in KB.
     */
    private static final int CACHE_KILOBYTES = 32 * 1024;
    private static final int MAX_ALIASES = 512;
    private static final int MAX_QUEUED_LOADS = 64;
    private static final int WORKER_COUNT = 2;

    interface Callback {
        void onArtworkReady(Bitmap bitmap);
    }

    private static final class LoadedArtwork {
        final String cacheKey;
        final Bitmap bitmap;

        LoadedArtwork(String cacheKey, Bitmap bitmap) {
            this.cacheKey = cacheKey;
            this.bitmap = bitmap;
        }
    }

    private final Object lock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor = createExecutor();
    /**
     * Maps each request key to the callbacks waiting on it. A present key means a worker task is
     * queued or running for it.
     */
    private final Map<String, List<Callback>> inFlight = new HashMap<>();
    /**
     * Maps a request key to the cache key of its result. The cache key is known only after reading
     * file attributes, so `load` cannot compute it up front, and it uses an alias only for a record
     * without an artwork file.
     */
    private final LruCache<String, String> aliases = new LruCache<>(MAX_ALIASES);
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            CACHE_KILOBYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Cost is at least 1 KB, so tiny bitmaps still count. A 512x512 ARGB_8888 tile is
            // 1,048,576 bytes, which is 1024 KB, so about 32 fit in the budget.
            return Math.max(1, value.getAllocationByteCount() / 1024);
        }
    };
    /**
     * Volatile, because workers and posted deliveries read it outside the lock.
     */
    private volatile boolean closed;

    /**
     * Returns false when closed or when the pool rejects the task. True means the callback was
     * answered, was queued, or will get the worker's result. The callback is never invoked if
     * loading yields nothing.
     */
    boolean load(GameRecord record, Callback callback) {
        String key = requestKey(record);
        Bitmap immediate = null;
        synchronized (lock) {
            if (closed) {
                return false;
            }
            // A record with an artwork file always goes to a worker, which rereads the file's
            // attributes, so a replaced or edited file is decoded again.
            String cacheKey = record.getArtworkFile() == null ? aliases.get(key) : null;
            // An alias can outlive its bitmap after an LRU eviction. In that case the stale alias
            // is dropped and a new load starts.
            immediate = cacheKey == null ? null : cache.get(cacheKey);
            if (immediate == null) {
                if (cacheKey != null) {
                    aliases.remove(key);
                }
                List<Callback> waiters = inFlight.get(key);
                // A second request for the same key only joins the waiters and does not start
                // another task.
                if (waiters != null) {
                    waiters.add(callback);
                    return true;
                }
                waiters = new ArrayList<>();
                waiters.add(callback);
                inFlight.put(key, waiters);
            }
        }
        // Delivery happens outside the lock, so the callback cannot run while the lock is held.
        if (immediate != null) {
            if (closed) {
                return false;
            }
            // On the main thread the callback runs at once; from any other thread it is posted to
            // the main looper.
            if (Looper.myLooper() == mainHandler.getLooper()) {
                callback.onArtworkReady(immediate);
            } else {
                postResult(callback, immediate);
            }
            return true;
        }
        try {
            executor.execute(() -> loadOnWorker(key, record));
            return true;
        } catch (RejectedExecutionException rejected) {
            synchronized (lock) {
                inFlight.remove(key);
            }
            return false;
        }
    }

    @Override
    public void close() {
        // Only the first call does anything. The state is cleared under the lock, and then workers
        // are interrupted and posted deliveries tagged with this object are removed.
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            inFlight.clear();
            aliases.evictAll();
            cache.evictAll();
        }
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(this);
    }

    private void loadOnWorker(String key, GameRecord record) {
        LoadedArtwork loaded = load(record);
        final List<Callback> waiters;
        synchronized (lock) {
            // The entry is removed even when loading failed, so a later request for the same key
            // starts a new attempt. An alias is recorded only on success.
            waiters = inFlight.remove(key);
            if (closed || loaded == null || waiters == null) {
                return;
            }
            aliases.put(key, loaded.cacheKey);
        }
        for (Callback waiter : waiters) {
            postResult(waiter, loaded.bitmap);
        }
    }

    private void postResult(Callback callback, Bitmap bitmap) {
        Runnable deliver = () -> {
            if (!closed) {
                callback.onArtworkReady(bitmap);
            }
        };
        // Posting for the current uptime runs the task as soon as possible. It also tags it with
        // this object so that `close` can remove it by token.
        mainHandler.postAtTime(deliver, this, SystemClock.uptimeMillis());
    }

    private LoadedArtwork load(GameRecord record) {
        // Closure and interruption are checked before each stage, so shutdown stops a load between
        // the file attempt and the fallback.
        if (closed || Thread.currentThread().isInterrupted()) {
            return null;
        }
        File file = record.getArtworkFile();
        if (file != null) {
            LoadedArtwork artwork = loadFile(file);
            if (artwork != null) {
                return artwork;
            }
        }
        if (closed || Thread.currentThread().isInterrupted()) {
            return null;
        }
        return fallback(record);
    }

    private LoadedArtwork loadFile(File file) {
        try {
            Path path = file.toPath();
            // NOFOLLOW_LINKS makes a symbolic link report its own attributes, which then fail the
            // regular-file test.
            LinkOption[] noFollow = {LinkOption.NOFOLLOW_LINKS};
            BasicFileAttributes attrs = Files.readAttributes(
                    path, BasicFileAttributes.class, noFollow);
            if (!attrs.isRegularFile() || attrs.isSymbolicLink() || attrs.size() <= 0
                    || attrs.size() > MAX_FILE_BYTES) {
                return null;
            }
            // The key includes the file key, size and modification time, so a replaced or edited
            // file gets a new entry. The old bitmap simply ages out of the LRU.
            String key = file.getAbsolutePath() + '|' + attrs.fileKey() + '|'
                    + attrs.size() + '|' + attrs.lastModifiedTime().toMillis();
            Bitmap cached;
            synchronized (lock) {
                cached = cache.get(key);
            }
            if (cached != null) {
                return new LoadedArtwork(key, cached);
            }

            // The bytes are read once and decoded twice from the same array: first for bounds
            // only, then for pixels.
            byte[] source = readFile(file, attrs.size());
            if (closed || Thread.currentThread().isInterrupted()) {
                return null;
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
            // A bounds-only decode rejects oversized images before any pixel memory is allocated.
            // For example, 8192x4096 equals MAX_PIXELS and passes, while 8192x8192 fails.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > MAX_DIMENSION || bounds.outHeight > MAX_DIMENSION
                    || (long) bounds.outWidth * bounds.outHeight > MAX_PIXELS) {
                return null;
            }

            // Example for 3000x2000: 3000/2=1500 gives 2, 3000/4=750 gives 4, and 3000/8=375 is
            // below 512, so sample is 4 and the decode is about 750x500.
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2L)
                    >= TARGET_PIXELS) {
                sample *= 2;
            }

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap decoded = BitmapFactory.decodeByteArray(
                    source, 0, source.length, decode);
            // Same limits applied to the actual decode result. A rejected bitmap is recycled at
            // once.
            if (decoded == null || decoded.getWidth() <= 0 || decoded.getHeight() <= 0
                    || decoded.getWidth() > MAX_DIMENSION
                    || decoded.getHeight() > MAX_DIMENSION
                    || (long) decoded.getWidth() * decoded.getHeight() > MAX_PIXELS) {
                if (decoded != null) {
                    decoded.recycle();
                }
                return null;
            }
            synchronized (lock) {
                // After close nothing is cached and null is returned, so no waiter gets the
                // result.
                if (closed) {
                    return null;
                }
                cache.put(key, decoded);
            }
            return new LoadedArtwork(key, decoded);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Reopens without following links and requires the size to equal the earlier stat. A file that
     * changed in between is treated as an error.
     */
    private static byte[] readFile(File file, long expectedSize) throws IOException {
        Set<OpenOption> options = new HashSet<>();
        options.add(StandardOpenOption.READ);
        options.add(LinkOption.NOFOLLOW_LINKS);
        try (SeekableByteChannel channel = Files.newByteChannel(file.toPath(), options)) {
            long channelSize = channel.size();
            if (channelSize <= 0 || channelSize > MAX_FILE_BYTES
                    || channelSize != expectedSize) {
                throw new IOException("artwork changed while opening");
            }
            // The cast is exact because channelSize is at most 16 MiB.
            ByteBuffer buffer = ByteBuffer.allocate((int) channelSize);
            while (buffer.hasRemaining()) {
                // Interruption is checked on every pass, so `shutdownNow` can stop a long read.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("artwork load interrupted");
                }
                int read = channel.read(buffer);
                if (read < 0) {
                    throw new IOException("truncated artwork");
                }
            }
            return buffer.array();
        }
    }

    private LoadedArtwork fallback(GameRecord record) {
        // The tile depends only on the library id and title, so it is cached under the library id.
        String key = "fallback|" + record.getLibraryId();
        Bitmap cached;
        synchronized (lock) {
            cached = cache.get(key);
        }
        if (cached != null) {
            return new LoadedArtwork(key, cached);
        }

        int[] accents = {LumenTheme.MINT, LumenTheme.AMBER, LumenTheme.VIOLET};
        int[] deep = {Color.rgb(17, 77, 66), Color.rgb(103, 58, 26), Color.rgb(60, 47, 111)};
        // FNV-1a-style hash over the UTF-8 bytes, so the same id gives the same colours on every
        // run.
        long hash = stableHash(record.getLibraryId());
        int first = (int) Long.remainderUnsigned(hash, accents.length);
        // The shift keeps the value non-negative, so the offset is 0 or 1 and the deep colour's
        // index is the accent's index or the next one. For example, first=2 with offset 1 gives
        // second=0.
        int second = (first + (int) ((hash >>> 8) % (accents.length - 1)))
                % accents.length;
        Bitmap bitmap = Bitmap.createBitmap(
                TARGET_PIXELS, TARGET_PIXELS, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, TARGET_PIXELS, TARGET_PIXELS,
                accents[first], deep[second], Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, TARGET_PIXELS, TARGET_PIXELS, paint);
        paint.setShader(null);

        paint.setColor(Color.argb(23, 255, 255, 255));
        // Three translucent bars start at 10%, 36% and 62% of the width, each moved right by 0–15
        // px from a different slice of the hash. Band 0 starts at 51.2 px plus `hash & 15`.
        for (int band = 0; band < 3; band++) {
            float x = TARGET_PIXELS * (0.10f + 0.26f * band)
                    + ((hash >>> (band * 7)) & 0x0fL);
            RectF rounded = new RectF(x, TARGET_PIXELS * 0.08f,
                    x + TARGET_PIXELS * 0.18f, TARGET_PIXELS * 0.92f);
            canvas.drawRoundRect(rounded, TARGET_PIXELS * 0.0576f, TARGET_PIXELS * 0.0576f, paint);
        }

        String initials = initials(record.getTitle());
        paint.setColor(Color.argb(235, 255, 255, 255));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(TARGET_PIXELS * 0.28f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent+descent centres the glyphs vertically
        // on the tile's middle.
        float baseline = TARGET_PIXELS * 0.5f - 0.5f * (metrics.ascent + metrics.descent);
        canvas.drawText(initials, TARGET_PIXELS * 0.5f, baseline, paint);

        synchronized (lock) {
            if (closed) {
                return null;
            }
            cache.put(key, bitmap);
        }
        return new LoadedArtwork(key, bitmap);
    }

    /**
     * Built only from record fields, so it is known before any file I/O. A record without a file
     * gets its own "fallback" key.
     */
    private static String requestKey(GameRecord record) {
        File file = record.getArtworkFile();
        return record.getLibraryId() + '|'
                + (file == null ? "fallback" : file.getAbsolutePath());
    }

    private static ThreadPoolExecutor createExecutor() {
        AtomicInteger counter = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread worker = new Thread(runnable,
                    "lumen-artwork-" + counter.incrementAndGet());
            worker.setDaemon(true);
            return worker;
        };
        // Two fixed threads and a queue of 64. AbortPolicy throws RejectedExecutionException,
        // which `load` handles, and idle threads exit after 30 seconds because of
        // allowCoreThreadTimeOut.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                WORKER_COUNT, WORKER_COUNT, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(MAX_QUEUED_LOADS), factory,
                new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Takes the first code point of up to two whitespace-separated words and uppercases it with
     * the ROOT locale. "super mario world" gives "SM", and a blank title splits to [""] and gives
     * "K".
     */
    private static String initials(String title) {
        String[] words = title.trim().split("\\s+");
        StringBuilder result = new StringBuilder(2);
        for (String word : words) {
            if (!word.isEmpty()) {
                result.appendCodePoint(word.codePointAt(0));
                if (result.codePointCount(0, result.length()) >= 2) {
                    break;
                }
            }
        }
        return result.length() == 0 ? "K" : result.toString().toUpperCase(Locale.ROOT);
    }

    private static long stableHash(String value) {
        long hash = 1469598103934665603L;
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        for (byte current : bytes) {
            hash ^= current & 0xffL;
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
