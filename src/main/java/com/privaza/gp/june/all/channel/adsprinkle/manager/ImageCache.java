package com.privaza.gp.june.all.channel.adsprinkle.manager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LruCache;

import com.privaza.gp.june.all.AdSdk;
import com.privaza.gp.june.all.channel.adsprinkle.callback.SprinkleCallback;
import com.privaza.gp.june.all.channel.adsprinkle.model.SprinkleAdItem;
import com.privaza.gp.june.all.channel.adsprinkle.util.ImageLoader;

import java.util.ArrayList;

/**
 * Process-wide LRU bitmap cache keyed by image URL. It also prefetches ad images, one new image
 * per pass.
 */
public class ImageCache {

	public static LruCache<String, Bitmap> cache;

	private static ImageCache instance = null;

	private ArrayList<SprinkleAdItem> fullScreenAds = null;
	private ArrayList<SprinkleAdItem> bannerAds = null;
	private SprinkleCallback callback = null;

	private Handler handler = null;

	private ImageCache() {
		// Sizes are in KB, with the cache at an eighth of the max heap. A 256 MB heap gives 262144
		// KB, so the cache holds 32768 KB.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize = maxMemory / 8;
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// 重写此方法来衡量每张图片的大小，默认返回图片数量。
				return sizeOfBitmap(key, bitmap);
			}

			// Returns KB to match the cache size unit.
			protected int sizeOfBitmap(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public static ImageCache getInstance() {
		if (null == instance)
			instance = new ImageCache();
		return instance;
	}

	/**
	 * An existing entry is kept; the first bitmap stored for a key wins.
	 */
	public void putBitmap(String key, Bitmap bitmap) {
		if (getBitmap(key) == null) {
			cache.put(key, bitmap);
		}
	}

	public Bitmap getBitmap(String key) {
		return cache.get(key);
	}

	public void removeBitmap(String key) {
		cache.remove(key);
	}

	/**
	 * The first non-null list and callback are kept. Later calls, including null ones, only
	 * schedule another pass.
	 */
	public synchronized void loadFullScreen(ArrayList<SprinkleAdItem> fullScreenAds,
			SprinkleCallback callback) {
		if (this.fullScreenAds == null) {
			this.fullScreenAds = fullScreenAds;
		}
		if (this.callback == null) {
			this.callback = callback;
		}
		// The main-looper handler starts a new worker thread per message, so image loading never
		// runs on the main thread.
		getHandler().sendEmptyMessage(1);
	}

	/**
	 * Refreshes statuses when none is 0. It then loads the first uninstalled, status-0, uncached
	 * image and stops. Cached images are skipped.
	 */
	private void cacheFullScreenImage() {
		boolean allInstalled = true;
		for (SprinkleAdItem sprinkleAdItem : fullScreenAds) {
			if (sprinkleAdItem.getStatus() == 0) {
				allInstalled = false;
				break;
			}
		}

		if (allInstalled) {
			AdManager.getInstance().refreshFullAds(AdSdk.getActivity());
		}

		for (SprinkleAdItem sprinkleAdItem : fullScreenAds) {
			if (AdManager.isPackageInstalled(AdSdk.getActivity(),
					sprinkleAdItem.getPackageName())) {
				continue;
			} else {
				if (sprinkleAdItem.getStatus() != 0) {
					continue;
				}
				if (cache.get(sprinkleAdItem.getImageUrl()) != null) {
					continue;
				}

				Bitmap bitmap = ImageLoader
						.loadBitmap(sprinkleAdItem.getImageUrl());
				if (bitmap == null) {
					continue;
				} else {
					if (this.callback != null) {
						this.callback.reportCached("full");
					}

					putBitmap(sprinkleAdItem.getImageUrl(), bitmap);
					break;
				}
			}
		}
	}

	public synchronized void loadBanner(ArrayList<SprinkleAdItem> bannerAds,
			SprinkleCallback callback) {
		if (this.bannerAds == null) {
			this.bannerAds = bannerAds;
		}
		if (this.callback == null) {
			this.callback = callback;
		}
		getHandler().sendEmptyMessage(2);
	}

	/**
	 * Same pass as cacheFullScreenImage, applied to the banner list.
	 */
	public void cacheBannerImage() {
		boolean allInstalled = true;
		for (SprinkleAdItem sprinkleAdItem : this.bannerAds) {
			if (sprinkleAdItem.getStatus() == 0) {
				allInstalled = false;
				break;
			}
		}

		if (allInstalled) {
			AdManager.getInstance().refreshBannerAds(AdSdk.getActivity());
		}
		for (SprinkleAdItem sprinkleAdItem : this.bannerAds) {
			if (AdManager.isPackageInstalled(AdSdk.getActivity(),
					sprinkleAdItem.getPackageName())) {
				continue;
			} else {
				if (sprinkleAdItem.getStatus() != 0) {
					continue;
				}
				if (cache.get(sprinkleAdItem.getImageUrl()) != null) {
					continue;
				}

				Bitmap bitmap = ImageLoader
						.loadBitmap(sprinkleAdItem.getImageUrl());
				if (bitmap == null) {
					continue;
				} else {
					if (this.callback != null) {
						this.callback.reportCached("banner");
					}
					putBitmap(sprinkleAdItem.getImageUrl(), bitmap);
					break;
				}
			}
		}
	}

	private Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						new Thread() {
							@Override
							public void run() {
								cacheFullScreenImage();
							}
						}.start();
						break;
					case 2:
						new Thread() {
							@Override
							public void run() {
								cacheBannerImage();
							}
						}.start();
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				}

			};
		}
		return handler;
	}
}
