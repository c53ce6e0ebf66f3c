// Plain stand-in of the per-key ad buffers behind the Google Mobile Ads *AdPreloader classes.
package com.google.android.gms.ads.preload;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.LoadAdError;
import java.util.*;
import java.util.function.Supplier;

public final class Preloader<T> {
    private final Map<String, ArrayDeque<T>> buffers = new HashMap<>();
    private final Supplier<T> newAd;

    public Preloader(Supplier<T> newAd) { this.newAd = newAd; }

    /** False when the key is already started; else preloads one ad on a posted task. */
    public boolean start(String key, PreloadConfiguration config, PreloadCallbackV2 cb) {
        if (buffers.containsKey(key)) return false;
        ArrayDeque<T> buffer = new ArrayDeque<>();
        buffers.put(key, buffer);
        LoadAdError error = LoadAdError.of(config.getAdUnitId());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (buffers.get(key) != buffer) return;
            if (error != null) {
                cb.onAdFailedToPreload(key, error);
                return;
            }
            buffer.add(newAd.get());
            cb.onAdPreloaded(key);
        });
        return true;
    }

    public boolean isAdAvailable(String key) { ArrayDeque<T> b = buffers.get(key); return b != null && !b.isEmpty(); }
    public T pollAd(String key) { ArrayDeque<T> b = buffers.get(key); return b == null ? null : b.poll(); }
    public void destroy(String key) { buffers.remove(key); }
    public void destroyAll() { buffers.clear(); }
}
