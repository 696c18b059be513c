/*
 * Sets up the universal image loader singleton on first use and answers cache lookups and removals
 * for an image URI across its memory and disk caches. The lookup and removal methods get the
 * loader through getImageLoader, so they never act on an uninitialised loader.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class ImageCacheHelper {
    public static ImageLoader getImageLoader(Context c){
        if( !ImageLoader.getInstance().isInited() ){
            initCache(c);
        }
        return ImageLoader.getInstance();
    }

    public static void initCache(Context c){
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        // Memory cache is a 2097152-byte (2 MiB) LRU, images held in memory are bounded to
        // 480x800, and only one decoded size per URI is kept; the disk cache is capped at 52428800
        // bytes (50 MiB) and 100 files.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(c)
                .memoryCacheExtraOptions(480, 800)
                .memoryCache(new LruMemoryCache(2097152))
                .memoryCacheSize(2097152)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(52428800)
                .diskCacheFileCount(100)
                .defaultDisplayImageOptions(options)
                .writeDebugLogs()
                .build();

        ImageLoader.getInstance().init(config);

    }

    public static boolean isImageInCache( String imageUri, Context c ){
        final ImageLoader imageLoader = ImageCacheHelper.getImageLoader(c);
        // Memory is checked first; the disk cache is looked up only on a memory miss.
        boolean hasImageInCache = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, imageLoader.getMemoryCache()).size() > 0;
        if( !hasImageInCache ){
            hasImageInCache = DiskCacheUtils.findInCache(imageUri, imageLoader.getDiskCache()) != null;
        }
        return hasImageInCache;
    }

    public static void removeImageFromCache( String imageUri, Context c){
        final ImageLoader imageLoader = ImageCacheHelper.getImageLoader(c);
        // Clears the URI from both caches so a later load fetches the image again.
        DiskCacheUtils.removeFromCache(imageUri, imageLoader.getDiskCache());
        MemoryCacheUtils.removeFromCache(imageUri, imageLoader.getMemoryCache());
    }
}
