/*
 * Shows HTML in a TextView at once and then swaps in inline images as they download. The
 * constructor sets the parsed text and starts ImageLoadTask. Its background loop fetches each
 * image not yet in the cache and publishes that image's span. onProgressUpdate, on the UI thread,
 * reads the drawable back from the cache, scales it to the screen width, replaces the span and
 * resets the text. The caller supplies the cache map, so one map can serve several instances and
 * skip repeated URLs.
 */
package com.caldevik.guokereader.ui.other;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class EXTextView {
	private TextView mTextView;
	private DisplayMetrics mMetrics;
	private HashMap<String, Drawable> mImageCache;

	private class ImageLoadTask extends
			AsyncTask<SpannableStringBuilder, ImageSpan, Void> {
		SpannableStringBuilder htmlSpannable;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(SpannableStringBuilder... params) {
			htmlSpannable = params[0];
			for (ImageSpan img : htmlSpannable.getSpans(0,
					htmlSpannable.length(), ImageSpan.class)) {
				// make sure you are not re-download
				// if image already exist in cache
				if (!mImageCache.containsKey(img.getSource())) {
					// downloadImage returns null on any failure, and that null is cached too. The
					// URL is then not fetched again, and its span keeps the placeholder.
					Drawable d = downloadImage(img.getSource());
					// load download image to cache; the UI thread reads it in onProgressUpdate
					synchronized (mImageCache) {
						mImageCache.put(img.getSource(), d);
					}
				}
				// call onProgressUpdate function
				publishProgress(img);
			}
			return null;
		}

		private Drawable downloadImage(String imageUrl) {
			BitmapDrawable drawable = null;
			try {
				URL url = new URL(imageUrl);
				InputStream in = url.openStream();
				BufferedInputStream buf = new BufferedInputStream(in);
				Bitmap bMap = BitmapFactory.decodeStream(buf);
				if (in != null) {
					in.close();
				}
				if (buf != null) {
					buf.close();
				}
				drawable = new BitmapDrawable(bMap);
			} catch (Exception e) {
				Log.e("Error reading file", e.toString());
			}
			return drawable;
		}

		protected void onProgressUpdate(ImageSpan... img) {

			// fetch new loading image from cache
			Drawable d;
			synchronized (mImageCache) {
				d = mImageCache.get(img[0].getSource());
			}
			if (d == null) {
				return;
			}
			int originalWidthScaled = (int) (d.getIntrinsicWidth() * mMetrics.density);
			int originalHeightScaled = (int) (d.getIntrinsicHeight() * mMetrics.density);
			int scaledHeight = originalHeightScaled;
			int scaledWidth = originalWidthScaled;
			// Only images wider than the screen after density scaling are shrunk, and they keep
			// their intrinsic aspect ratio. A 400x300 image at density 2 becomes 800x600, and on a
			// 720 px screen it ends up 720x540.
			if (originalWidthScaled > mMetrics.widthPixels) {
				scaledHeight = d.getIntrinsicHeight() * mMetrics.widthPixels
						/ d.getIntrinsicWidth();
				scaledWidth = mMetrics.widthPixels;
			}
			d.setBounds(0, 0, scaledWidth, scaledHeight);
			ImageSpan newImg = new ImageSpan(d, img[0].getSource());
			int start = htmlSpannable.getSpanStart(img[0]);
			int end = htmlSpannable.getSpanEnd(img[0]);
			// The new span covers the same range as the old one, and setting the text again makes
			// the view redraw with it.
			htmlSpannable.removeSpan(img[0]);
			htmlSpannable.setSpan(newImg, start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTextView.setText(htmlSpannable);
		}
	}

	public EXTextView(TextView textView, String html,
			DisplayMetrics metrics, HashMap<String, Drawable> imageCache) {
		mImageCache = imageCache;
		mMetrics = metrics;
		this.mTextView = textView;
		// HTML text from anywhere
		Spanned spanned = Html.fromHtml(html);
		// set text at first for fast display
		textView.setText(spanned);
		// call AsyncTask to perform network operation on separate thread
		new ImageLoadTask()
				.execute((SpannableStringBuilder) spanned);
	}
}
