/*
 * Decodes one photo from photos into a square thumbnail, stamps photoCheckBase in its top-right
 * corner, and posts the result to the ImageView whose id equals the photo's index. loadNdxs is
 * shared with the caller and works as a set of indexes already being loaded, so one index is not
 * decoded twice. loadImageQueue records views in the order they were filled. Once it holds more
 * than ten, the oldest view is reset to noPhotoThumb, its bitmap is recycled and its index is
 * freed for reloading.
 */
package com.nortarex.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

class PhotoLoadRunnable implements Runnable {
	public PhotoLoadRunnable(MessageActivity messageActivity, int loadStartNdx, List<Integer> loadNdxs, ArrayList<String> photos, float pxPhotoSize, Bitmap photoCheckBase, LinearLayout layout, Queue<ImageView> loadImageQueue, Bitmap noPhotoThumb) {
		this.messageActivity = messageActivity;
		this.loadNdxs = loadNdxs;
		this.photos = photos;
		this.pxPhotoSize = pxPhotoSize;
		this.photoCheckBase = photoCheckBase;
		this.layout = layout;
		this.loadImageQueue = loadImageQueue;
		this.noPhotoThumb = noPhotoThumb;
		ndx = loadStartNdx;
	}

	/**
	 * Index into photos, also used as the id of the target view in layout.
	 */
	int ndx;
	final MessageActivity messageActivity;
	private final List<Integer> loadNdxs;
	private final ArrayList<String> photos;
	private final float pxPhotoSize;
	private final Bitmap photoCheckBase;
	private final LinearLayout layout;
	private final Queue<ImageView> loadImageQueue;
	private final Bitmap noPhotoThumb;

	@Override
	public void run() {
		// check that the ndx is not already locked
		if (!loadNdxs.contains(ndx)) {
			// lock the ndx for loading
			loadNdxs.add(ndx);
			
			// thumbnail image from file path
			final Bitmap thumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(photos.get(ndx)), (int) pxPhotoSize, (int) pxPhotoSize);
			// blank thumbnail with the proper dimensions
			final Bitmap photoThumb = Bitmap.createBitmap((int) pxPhotoSize, (int) pxPhotoSize, Bitmap.Config.ARGB_8888);
			// Draws onto the blank ARGB bitmap so the thumbnail and check mark are merged into one
			// image.
			Canvas mCanvas = new Canvas(photoThumb);

			// only draw bitmap if it loaded properly
			if (thumbImage != null) {
				
				mCanvas.drawBitmap(thumbImage, new Matrix(), null);
				// Places the check mark 5px from the top and right edges: with size 120 and a
				// 30px-wide mark, x = 120 - 30 - 5 = 85 and y = 5.
				mCanvas.drawBitmap(photoCheckBase, (int) pxPhotoSize - photoCheckBase.getWidth() - 5, 5, null);				
				// The layout must give each thumbnail view an id equal to its photo index.
				final ImageView imageView = ((ImageView) layout.findViewById(ndx));
				
				loadImageQueue.add(imageView);
				final AtomicBoolean releasePeek = new AtomicBoolean(false);
				
				// The decision is captured now, so the posted task releases a view only if the
				// queue was over ten when this load finished.
				if(loadImageQueue.size() > 10){
					releasePeek.set(true);
				}else{
					releasePeek.set(false);
				}
				
				if(imageView != null){
					// Posting runs the view update on the view's UI thread.
					imageView.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(photoThumb);
							// The pixels have already been copied into photoThumb, so the scaled
							// source is no longer needed.
							thumbImage.recycle();
							
							if(releasePeek.get()){
								// Takes the oldest filled view, first in the queue.
								ImageView releasedImageview = loadImageQueue.poll();
								
								// Expects the released view to hold a BitmapDrawable.
								Bitmap releaseBitmap = ((BitmapDrawable)releasedImageview.getDrawable()).getBitmap();
								
								// Reference comparison: the shared placeholder is never recycled,
								// and a view already showing it needs no release.
								if(releaseBitmap != noPhotoThumb){
									releasedImageview.setImageBitmap(noPhotoThumb);
									releaseBitmap.recycle();
									
									// Removes the released view's index so a later run can load
									// that photo again; the Integer is unboxed for the comparison
									// with the view id.
									Iterator<Integer> it = loadNdxs.iterator();
									while (it.hasNext()) {
										Integer i = it.next();
										if(i == releasedImageview.getId()){
											it.remove();
											break;
										}
									}
								}
							}
						}
					});
				}
				
			}
		}
	};
}
