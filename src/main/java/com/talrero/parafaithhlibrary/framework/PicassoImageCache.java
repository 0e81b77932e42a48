package com.talrero.parafaithhlibrary.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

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

    /**
     * Loads the image for a target, which hears when the bitmap is ready or the load fails.
     * Picasso keeps only a weak reference to the target, so the caller must keep it reachable.
     */
    public void loadImage(String url, Target target) {
        RequestCreator request = picasso.load(url);
        if (refreshImage) {
            request.memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE);
        }
        request.into(target);
    }

    /**
     * Shows the image on a text view (a button): as its background when asBackground, otherwise
     * above its text. The view keeps its look if the load fails.
     */
    public void loadImage(final TextView textView, String url, final boolean asBackground) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable image = new BitmapDrawable(textView.getResources(), bitmap);
                if (asBackground)
                    textView.setBackground(image);
                else
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso holds its targets weakly: the view keeps this one until the load ends.
        textView.setTag(R.id.picassoImageTarget, target);
        RequestCreator request = picasso.load(url);
        if (refreshImage) {
            request.memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE);
        }
        request.into(target);
    }
}
