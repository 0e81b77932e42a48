package com.talrero.parafaithhlibrary.framework;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Loads server images into views through Picasso, which keeps them in its memory and disk
 * caches.
 */
public class PicassoImageCache {

    /** Mode that downloads the image again instead of taking it from the caches. */
    private static final int REFRESH_IMAGE = 1;

    private final Picasso picasso;
    private final boolean refreshImage;

    public PicassoImageCache(Context context) {
        this(context, 0);
    }

    /**
     * @param mode 1 to download each image again (the new copy replaces the cached
     *             one); any other value uses the caches.
     */
    public PicassoImageCache(Context context, int mode) {
        picasso = Picasso.with(context);
        refreshImage = (mode == REFRESH_IMAGE);
    }

    /**
     * Address of a server image: the Images folder of the server's web root.
     */
    public static String getImageDownloadPath(Server server, String imageName) {
        return "http://" + server.getIpAddress() + "/Images/" + imageName;
    }

    /**
     * Shows placeholderResId while loading and errorResId (-1 for none) if the load fails; the
     * callback hears how it ended.
     */
    public void loadImage(ImageView imageView, String url, int placeholderResId, int errorResId, Callback callback) {
        RequestCreator request = picasso.load(url).placeholder(placeholderResId);
        if (errorResId != -1)
            request.error(errorResId);
        if (refreshImage) {
            request.memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE);
        }
        request.into(imageView, callback);
    }
}
