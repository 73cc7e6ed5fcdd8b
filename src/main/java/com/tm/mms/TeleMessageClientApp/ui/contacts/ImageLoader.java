package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.widget.ImageView;

import com.tm.mms.TeleMessageClientApp.data.Log;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the main thread. Subclasses say how an image is made from its
 * data in processBitmap, which runs on a background thread. Loaded images are kept in a memory
 * cache once addImageCache has been called, so a row scrolled back into view shows at once.
 */
public abstract class ImageLoader {

	private static final String TAG = "ImageLoader";
	private static final String CACHE_FRAGMENT_TAG = "ImageLoaderCache";
	private static final int FADE_IN_TIME = 200;

	protected final Context mContext;
	private final Resources mResources;
	private final int mImageSize;
	private int mLoadingImageId = 0;
	private boolean mFadeInBitmap = true;

	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * The load running for each view. A view reused for another row before its image arrived gets
	 * only the image of the newest request.
	 */
	private final Map<ImageView, LoadTask> mTasks = new WeakHashMap<ImageView, LoadTask>();

	/**
	 * @param imageSize the width and height, in pixels, the images are made for
	 */
	protected ImageLoader(Context context, int imageSize) {
		mContext = context;
		mResources = context.getResources();
		mImageSize = imageSize;
	}

	/**
	 * Makes the image of data. Runs on a background thread; null when there is none.
	 */
	protected abstract Bitmap processBitmap(Object data);

	public int getImageSize() {
		return mImageSize;
	}

	/**
	 * The image a view shows while its own image loads.
	 */
	public void setLoadingImage(int resId) {
		mLoadingImageId = resId;
	}

	/**
	 * Whether a loaded image fades in over the loading image.
	 */
	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * Keeps loaded images in memory, up to memCacheSizePercent of the memory the application may
	 * use. The cache is held by a retained fragment of fragmentManager, so it outlives a
	 * configuration change.
	 */
	public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
		CacheFragment cacheFragment = (CacheFragment) fragmentManager.findFragmentByTag(CACHE_FRAGMENT_TAG);
		if (cacheFragment == null) {
			cacheFragment = new CacheFragment();
			fragmentManager.beginTransaction().add(cacheFragment, CACHE_FRAGMENT_TAG).commitAllowingStateLoss();
		}
		if (cacheFragment.mCache == null) {
			float percent = Math.max(0.01f, Math.min(0.8f, memCacheSizePercent));
			int sizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
			cacheFragment.mCache = new LruCache<String, Bitmap>(sizeKb) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					int kb = bitmap.getByteCount() / 1024;
					return kb == 0 ? 1 : kb;
				}
			};
		}
		mMemoryCache = cacheFragment.mCache;
	}

	/**
	 * While paused, loads that have not started yet wait; a fling pauses them so scrolling stays
	 * smooth.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Shows the image of data in imageView: at once when it is cached, otherwise after it is made
	 * in the background, with the loading image until then. Nothing happens for null data.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null || imageView == null) {
			return;
		}
		String key = String.valueOf(data);

		LoadTask running = mTasks.get(imageView);
		if (running != null) {
			if (key.equals(running.mKey)) {
				// This image is already on its way to this view.
				return;
			}
			running.cancel(true);
			mTasks.remove(imageView);
		}

		Bitmap cached = (mMemoryCache != null) ? mMemoryCache.get(key) : null;
		if (cached != null) {
			imageView.setImageDrawable(createDrawable(cached));
			return;
		}

		if (mLoadingImageId != 0) {
			imageView.setImageResource(mLoadingImageId);
		}
		LoadTask task = new LoadTask(data, key, imageView);
		mTasks.put(imageView, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth x reqHeight, for
	 * BitmapFactory.Options.inSampleSize. Bounds not read yet (0 x 0) give 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * The drawable a loaded image is shown with.
	 */
	protected Drawable createDrawable(Bitmap bitmap) {
		return new BitmapDrawable(mResources, bitmap);
	}

	private void showImage(ImageView imageView, Bitmap bitmap) {
		Drawable drawable = createDrawable(bitmap);
		if (mFadeInBitmap) {
			TransitionDrawable fadeIn = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), drawable });
			imageView.setImageDrawable(fadeIn);
			fadeIn.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object mData;
		private final String mKey;
		private final WeakReference<ImageView> mImageViewReference;
		/**
		 * What the view showed when the load began. If the view shows something else by the time
		 * the image is ready, it was given to another row and the image is dropped.
		 */
		private final Drawable mStartDrawable;

		LoadTask(Object data, String key, ImageView imageView) {
			mData = data;
			mKey = key;
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mStartDrawable = imageView.getDrawable();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						// cancelled while waiting
					}
				}
			}
			if (isCancelled() || mImageViewReference.get() == null) {
				return null;
			}

			Bitmap bitmap = null;
			try {
				bitmap = processBitmap(mData);
			} catch (RuntimeException e) {
				Log.e(TAG, "failed to load image " + mKey, e);
			}
			if (bitmap != null && mMemoryCache != null) {
				mMemoryCache.put(mKey, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mImageViewReference.get();
			if (imageView == null || mTasks.get(imageView) != this) {
				return;
			}
			mTasks.remove(imageView);
			if (bitmap != null && imageView.getDrawable() == mStartDrawable) {
				showImage(imageView, bitmap);
			}
		}
	}

	/**
	 * Holds the memory cache across configuration changes.
	 */
	public static class CacheFragment extends Fragment {
		LruCache<String, Bitmap> mCache;

		public CacheFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
