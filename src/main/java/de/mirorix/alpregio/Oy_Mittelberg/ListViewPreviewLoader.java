package de.mirorix.alpregio.Oy_Mittelberg;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This class loads all ListViewPreview's Images asynchronous.
 * Images are cached on SD-card
 */
public class ListViewPreviewLoader {

	private OAApi api;
	/**
	 * Static, so every loader instance shares one map; entries hold weak references and can empty
	 * out at any time. The worker thread puts into it while the UI thread reads, so it is
	 * synchronized.
	 */
	private static Map<String, WeakReference<Drawable>> cache = Collections.synchronizedMap(new HashMap<String, WeakReference<Drawable>>());
	private Queue queue;
	private PreviewLoaderThread previewLoaderThread;
	private File cacheDir;
	private Resources resources;
	private static final String TAG = "ListViewPreviewLoader";
	final int defaultIdPOI = R.drawable.poidefault;
	final int defaultIdTour = R.drawable.tourdefault;

	/**
	 * Constructor
	 */
	public ListViewPreviewLoader(Context context) {

		api = OAApi.instance(context);
		queue = new Queue();
		previewLoaderThread = new PreviewLoaderThread();
		previewLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		resources = context.getResources();

		// Make sure we have a directory if app went for SD-card
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {

			cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "AlpRegio");

		} else {

			cacheDir = context.getCacheDir();

		}

		if (!cacheDir.exists()) {

			cacheDir.mkdirs();

		}

	}

	public void showPreview(String imageId, ImageView imageView, boolean typeTour) {

		if (cache.containsKey(imageId)) {

			WeakReference<Drawable> drawable = cache.get(imageId);

			Drawable tmp = drawable.get();

			if (tmp != null) {

				imageView.setImageDrawable(drawable.get());

			} else {

				cache.remove(imageId);
				queueItem(imageId, imageView, typeTour);

				if (typeTour) {
					imageView.setImageResource(defaultIdTour);
				} else {
					imageView.setImageResource(defaultIdPOI);
				}

			}

		} else {

			if (imageView != null && imageId != null) {

				queueItem(imageId, imageView, typeTour);

				if (typeTour) {
					imageView.setImageResource(defaultIdTour);
				} else {
					imageView.setImageResource(defaultIdPOI);
				}

			}

		}

	}

	/**
	 * This method sorts ListViewItems into queue
	 */
	private void queueItem(String imageId, ImageView imageView, boolean typeTour) {

		// delete old tasks if multiple images should be posted in one imageview

		queue.removeTasks(imageView);

		QueueItem queueItem = new QueueItem(imageId, imageView, typeTour);

		synchronized (queue.queueItems) {
			queue.queueItems.offer(queueItem);
			queue.queueItems.notifyAll();
		}

		// start thread if it's not started yet
		if (previewLoaderThread.getState() == Thread.State.NEW) {
			previewLoaderThread.start();
		}

	}

	/**
	 * This method checks if an image is saved on SD-card. If so it returns it, if not it tries to download it
	 * 
	 * @param imageId
	 * @param typeTour
	 * @return Drawable
	 */
	private Drawable getDrawable(String imageId, boolean typeTour) {

		Drawable draw;

		File f = new File(cacheDir, "cached-" + imageId);

		try {

			// A missing cache file throws FileNotFoundException, an IOException, which sends the
			// request to the web.
			FileInputStream in = new FileInputStream(f);
			draw = Drawable.createFromStream(in, f.getName());
			in.close();

		} catch (IOException e) {

			draw = api.recieveDrawableWithIdFromWeb(imageId, 120, 120, false);

			if (draw != null) {
				// Write to sdcard

				try {

					FileOutputStream fos = new FileOutputStream(f);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					// Assumes the web returns a BitmapDrawable; it is saved as JPEG at quality 100
					// under "cached-" plus the id.
					Bitmap bitmap = ((BitmapDrawable) draw).getBitmap();

					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

					byte[] bytes = baos.toByteArray();

					fos.write(bytes);
					fos.close();

				} catch (IOException e2) {

					Log.e(TAG, "Error while writing to sdcard");
					// A partial file would be read as the cached picture from then on.
					f.delete();

				}

			}

		}
		// Both a failed download and an unreadable cache file fall back to the default picture for
		// the type.
		if (draw == null) {
			if (typeTour) {
				draw = resources.getDrawable(defaultIdTour);
			} else {
				draw = resources.getDrawable(defaultIdPOI);
			}
		}

		return draw;

	}

	public void stopThread() {

		previewLoaderThread.interrupt();

	}

	/**
	 * Clears network cache
	 */
	public void deleteSDCache() {

		File[] files = cacheDir.listFiles();

		// listFiles returns null if the directory is missing or unreadable; then there is nothing
		// to delete.
		if (files == null)
			return;

		for (File f : files) {

			f.delete();

		}

	}

	/**
	 * Deletes HashMap cache
	 */
	public void clearCache() {

		cache.clear();

	}

	private class Queue {

		private LinkedList<QueueItem> queueItems = new LinkedList<QueueItem>();

		/**
		 * Method for removing duplicate items
		 */
		public void removeTasks(ImageView image) {

			// The worker polls the same list, under the same lock.
			synchronized (queueItems) {
				int j = 0;

				while (j < queueItems.size()) {

					try {

						QueueItem qi = queueItems.get(j);

						if (qi.imageView == image) {

							// Removing shifts later items down, so j only advances when nothing is
							// removed.
							queueItems.remove(j);

						} else {
							j++;
						}

					} catch (Exception e) {

						break;

					}
				}
			}

		}

	}

	/**
	 * Class for items that are in queue
	 * 
	 */
	private class QueueItem {

		public String imageId;
		public ImageView imageView;
		public boolean typeTour;

		public QueueItem(String id, ImageView i, boolean tour) {

			imageId = id;
			imageView = i;
			typeTour = tour;

		}
	}

	/**
	 * <p>
	 * This Thread is for loading images
	 * </p>
	 * 
	 */
	private class PreviewLoaderThread extends Thread {

		@Override
		public void run() {

			// Endless loop

			try {

				while (true) {

					// Size is read under the lock, so an item queued before the wait cannot have
					// its notifyAll missed.
					synchronized (queue.queueItems) {

						if (queue.queueItems.size() == 0) {

							// Woken by notifyAll in queueItem; interrupting the thread while it
							// waits ends the loop through InterruptedException.
							queue.queueItems.wait();

						}

					}

					if (queue.queueItems.size() != 0) {

						QueueItem queueItem;

						synchronized (queue.queueItems) {

							// take item and remove it from queue
							try {

								queueItem = queue.queueItems.poll();

							} catch (NoSuchElementException e) {

								continue;

							}

						}

						if (queueItem == null) {
							continue;
						}

						String imageId = queueItem.imageId;

						if (imageId == null) {
							continue;
						}

						// Runs on this worker thread, so disk and network access stay off the UI
						// thread.
						final Drawable draw = getDrawable(imageId, queueItem.typeTour);

						// cache picture
						cache.put(queueItem.imageId, new WeakReference<Drawable>(draw));

						// check if tag of view has changed, if so don't load
						if (((String) queueItem.imageView.getTag()).equals(queueItem.imageId)) {

							Activity activity = (Activity) queueItem.imageView.getContext();

							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {

									if (draw != null) {

										queueItem.imageView.setImageDrawable(draw);

									} else {
										if (queueItem.typeTour) {
											queueItem.imageView.setImageResource(defaultIdTour);
										} else {
											queueItem.imageView.setImageResource(defaultIdPOI);
										}

									}

								}

							});

						}

					}

					// Checked after each item, so an interrupt during a download takes effect only
					// once that item is finished.
					if (Thread.interrupted()) {

						break;

					}

				}

			} catch (InterruptedException e) {

			}

		}

	}

}
