/*
 * Starts the app. On launch it restores the saved app language, runs the stream-format preference
 * migration, registers a default-network callback and installs the panel sync, notification,
 * motion and theme helpers, in that order. As Coil's ImageLoaderFactory it also supplies the
 * shared image loader built in newImageLoader.
 */
package com.velvolin.iptv

import android.app.Application
import android.net.ConnectivityManager
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.velvolin.iptv.core.PanelNotifications
import com.velvolin.iptv.core.PanelSyncMonitor
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.ui.Motion
import com.velvolin.iptv.ui.ThemeProfiles

class App : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        val app = this
        // Re-apply the user's saved app language on startup.
        val lang = Prefs.language(app)
        // A stored value of "system" maps to an empty locale list, which tells AppCompat to follow
        // the device language; any other value is parsed as language tags such as "de" or "pt-BR".
        AppCompatDelegate.setApplicationLocales(
            if (lang == "system") LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(lang)
        )
        Prefs.migrateStreamFormatToAuto(app)
        watchNetworkChanges()
        PanelSyncMonitor.install(app)
        PanelNotifications.install(app)
        Motion.install(app)
        ThemeProfiles.install(app)
    }

    private fun watchNetworkChanges() {
        // registerDefaultNetworkCallback exists only from API 24, so older devices skip the
        // registration entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        runCatching {
            // A missing service returns early, and runCatching swallows any exception thrown while
            // registering the callback, which overrides nothing.
            val connectivity = getSystemService(ConnectivityManager::class.java) ?: return
            connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {})
        }
    }

    /**
     * Images are cached whatever the server's cache headers say, and they crossfade in when shown.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components {
            // API 28 and later decode animated images through the platform ImageDecoder; older
            // versions use Coil's GIF decoder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                add(ImageDecoderDecoder.Factory())
            } else {
                add(GifDecoder.Factory())
            }
        }
        .crossfade(true)
        .respectCacheHeaders(false)
        .memoryCache {
            // Up to a quarter of the memory Coil counts as available to the app holds decoded
            // bitmaps.
            MemoryCache.Builder(this).maxSizePercent(0.25).build()
        }
        .diskCache {
            // Posters persist in a poster_cache folder under the app cache directory, capped at
            // 256 MiB (268,435,456 bytes).
            DiskCache.Builder()
                .directory(cacheDir.resolve("poster_cache"))
                .maxSizeBytes(256L * 1024L * 1024L)
                .build()
        }
        .build()
}
