/*
 * Shows one photo whose URL comes from the "url" extra, closing at once if the extras or that key
 * are missing; a tap recycles the photo and closes the screen.
 */
package com.garmeren.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.R;
import com.garmeren.view.component.PhotoView;

public class ImageActivity extends Activity implements View.OnClickListener {
	private PhotoView image;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_show);

		image = (PhotoView) findViewById(R.id.image);
		image.setOnClickListener(this);
		// Once the photo has loaded, the view fills its parent and the image is scaled to fit
		// inside it without cropping.
		image.setOnPhotoLoadedListener(new PhotoView.OnPhotoLoadedListener() {

			@Override
			public void onLoaded(PhotoView view) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				image.setLayoutParams(layoutParams);
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
		});
		Bundle paras = getIntent().getExtras();

		if (paras != null && paras.containsKey("url")) {
			String url = paras.getString("url");
			image.setPhotoUrl(url);
			image.load();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		image.recycle();
		finish();
	}
}
