/*
 * Lists the train images that TempActivity.getTrainImageFiles returns, each as a name line
 * followed by the decoded picture, both added in that order to the LinearLayout trainImagesList.
 */
package com.example.orbfeaturedetection;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class ViewTrainImagesActivity extends Activity {

	/** Shows each train image of the database folder with its object name. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_train_images);

		LinearLayout list = findViewById(R.id.trainImagesList);

		File[] trainImageFiles = TempActivity.getTrainImageFiles();
		for (int i = 0; i < trainImageFiles.length; i++) {
			TextView name = new TextView(this);
			// The name is the file name cut before its last dot, so "cup.png" shows as "cup" and
			// "a.b.jpg" as "a.b".
			name.setText(trainImageFiles[i].getName().substring(0,
					trainImageFiles[i].getName().lastIndexOf(".")));
			list.addView(name);

			ImageView image = new ImageView(this);
			// BitmapFactory.decodeFile gives null for a file it cannot decode, which leaves this
			// ImageView empty.
			image.setImageBitmap(BitmapFactory.decodeFile(trainImageFiles[i].getPath()));
			list.addView(image);
		}
	}
}
