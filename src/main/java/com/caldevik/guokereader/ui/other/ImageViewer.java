/*
 * Full-screen activity that shows one image whose URL arrives in the "image" intent extra.
 * getImage() first looks for a cached copy under a fixed external-storage directory and decodes it
 * on a plain thread. Otherwise it requests the URL through HttpUtil, saves a successful body to
 * that cache and decodes the bytes. Both paths end in updateUI(), which posts to the handler so
 * that the bitmap, or a default image when decoding gave nothing, is set on the UI thread and the
 * progress bar is hidden. imageFile() turns a name into a cache path and rejects any name that
 * leads outside the cache directory.
 */
package com.caldevik.guokereader.ui.other;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.caldevik.common.page.HttpUtil;
import com.caldevik.common.page.LogUtils;
import com.caldevik.common.page.PageManager;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.Util;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageViewer extends Activity {
	public final static String TAG = ImageViewer.class.getSimpleName();
	/**
	 * The handler is created while the activity is constructed, so its posts run on the main
	 * thread's looper.
	 */
	private Handler mHandler = new Handler();
	private View mProgressBar;
	private ZoomableImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);
		mProgressBar = findViewById(R.id.progressBar);
		mImageView = (ZoomableImageView) findViewById(R.id.show_webimage_imageview);
		String imgUrl = getIntent().getStringExtra("image");
		// With no usable URL, only a log line is written and the layout's own visibility settings
		// stay in place.
		if (imgUrl == null || imgUrl.isEmpty()) {
			LogUtils.LOGD(TAG, "image url error.");
		} else {
			LogUtils.LOGD(TAG, "image url : " + imgUrl);
			getImage(imgUrl);
		}
	}

	private void updateUI(final Bitmap bm) {
		if (mHandler != null)
			mHandler.post(new Runnable() {
				public void run() {
					if (mImageView != null && mProgressBar != null) {
						// A null bitmap falls back to the bundled default image. This covers a
						// failed request, an empty body or data that cannot be decoded.
						if (bm != null)
							mImageView.setImageBitmap(bm);
						else
							mImageView.setImageBitmap(((BitmapDrawable) getResources()
									.getDrawable(R.drawable.default_img))
									.getBitmap());
						mProgressBar.setVisibility(View.GONE);
						mImageView.setVisibility(View.VISIBLE);
					}
				}
			});
	}

	private void getImage(final String url) {
		// The progress bar shows while loading, and updateUI() reverses both visibilities when
		// loading is done.
		mProgressBar.setVisibility(View.VISIBLE);
		mImageView.setVisibility(View.GONE);
		final String name = url.substring("http://".length());
		final File file = imageFile(name);
		// A null file means the name escaped the cache directory. Such URLs are always fetched
		// from the network and are never saved, because saveToFile fails on the null path.
		if (file != null && file.exists()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					LogUtils.LOGD(TAG, "getImage() " + url + " from local.");
					Bitmap bm = BitmapFactory.decodeFile(file.getPath());
					updateUI(bm);
				}
			}).start();

		} else {
			Request request = new Request.Builder()
					.url(url)
					.addHeader(
							"User-Agent",
							PageManager.USER_AGENT)
					.addHeader(
							"Accept",
							"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
					.addHeader("Accept-Language",
							"zh-CN,zh;q=0.8,en;q=0.6")
					.build();
			HttpUtil.enqueue(request, new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					LogUtils.LOGD(TAG, "onResponse() exception => "
							+ e.getMessage());
					updateUI(null);
				}

				@Override
				public void onResponse(Response response) throws IOException {
					LogUtils.LOGD(TAG, "onResponse() code => " + response.code());
					// Any non-empty body is decoded, including one from an unsuccessful response.
					// If it is not an image, the decode gives null and the default image is shown.
					byte[] b = response.body().bytes();
					if (b != null && b.length > 0) {
						// Only a successful answer's bytes are saved, before decoding, so an error page
						// is never kept as the image.
						if (response.isSuccessful())
							saveToFile(name, b);
						Bitmap bm = BitmapFactory.decodeByteArray(b, 0,
								b.length);
						updateUI(bm);
					} else
						updateUI(null);
				}
			});
		}
	}

	private File imageFile(String name) {
		File base = new File("/mnt/sdcard/.com.caldevik.guokr/images/");
		File file = new File(base, name);
		try {
			// The trailing separator stops a sibling directory such as "images2" from matching the
			// prefix. A name like "../x" resolves outside the base and yields null.
			String basePath = base.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(basePath))
				return file;
		} catch (IOException e) {
			LogUtils.LOGD(TAG, "image path exception " + e);
		}
		return null;
	}

	public boolean saveToFile(String fileName, InputStream stream) {
		// ret is never set to true, so this returns false in every case. Failures are logged and
		// leave no partial file.
		boolean ret = false;
		File destFile = null;
		FileOutputStream fileOutStream = null;
		try {
			destFile = imageFile(fileName);
			if (destFile == null)
				throw new IOException("invalid file name : " + fileName);
			// The cache directory tree is created on the first save.
			if (!destFile.getParentFile().exists())
				destFile.getParentFile().mkdirs();
			LogUtils.LOGD(TAG, "save path is : " + destFile.getPath());
			fileOutStream = new FileOutputStream(destFile);
			byte[] bytes = new byte[1024];
			int size = 0;
			while ((size = stream.read(bytes)) != -1)
				fileOutStream.write(bytes, 0, size);
			fileOutStream.close();
		} catch (Exception e) {
			LogUtils.LOGD(TAG, "save exception " + e);
			// A failed copy closes the file and drops what was written, so no partial image stays.
			if (fileOutStream != null) {
				try {
					fileOutStream.close();
				} catch (IOException closeException) {
				}
				destFile.delete();
			}
		}
		return ret;
	}

	public boolean saveToFile(String fileName, byte[] bytes) {
		boolean ret = false;
		File destFile = null;
		FileOutputStream fileOutStream = null;
		try {
			destFile = imageFile(fileName);
			if (destFile == null)
				throw new IOException("invalid file name : " + fileName);
			if (!destFile.getParentFile().exists())
				destFile.getParentFile().mkdirs();
			Util.Log(TAG, "save path is : " + destFile.getPath());
			fileOutStream = new FileOutputStream(destFile);
			fileOutStream.write(bytes, 0, bytes.length);
			fileOutStream.close();
		} catch (Exception e) {
			Util.Log(TAG, "save exception " + e);
			// A failed write closes the file and drops what was written, so no truncated image is
			// loaded later.
			if (fileOutStream != null) {
				try {
					fileOutStream.close();
				} catch (IOException closeException) {
				}
				destFile.delete();
			}
		}
		return ret;
	}

}
