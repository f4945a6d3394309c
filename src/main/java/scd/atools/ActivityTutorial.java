/*
 * Shows a tutorial screen with titled steps and pictures, closed by its button or the home action.
 * By default it shows the texts and images set in the layout. An intent extra "TAG" equal to
 * "COPY-CUT-PASTE" swaps in the copy, cut and paste title, three step texts and three step images.
 */
package scd.atools;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ActivityTutorial extends AppCompatActivity {

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.AppThemeLight);
		setContentView(R.layout.activity_tutorial);
		setTitle(R.string.app_name);

		// hasExtra is tested first, so the string comparison runs only when a TAG extra was sent.
		// Any other tag value keeps the layout's own content.
		if ((getIntent().hasExtra("TAG") && (getIntent().getStringExtra("TAG").equals("COPY-CUT-PASTE")))) {
			TextView textView0 = (TextView) findViewById(R.id.textView0);
			textView0.setText(R.string.tutorial_cp_title);
			TextView textView1 = (TextView) findViewById(R.id.textView1);
			textView1.setText(R.string.tutorial_cp_step1);
			TextView textView2 = (TextView) findViewById(R.id.textView2);
			textView2.setText(R.string.tutorial_cp_step2);
			TextView textView3 = (TextView) findViewById(R.id.textView3);
			textView3.setText(R.string.tutorial_cp_step3);
			ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
			imageView1.setImageResource(R.drawable.tutorial_cp_step1);
			ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
			imageView2.setImageResource(R.drawable.tutorial_cp_step2);
			ImageView imageView3 = (ImageView) findViewById(R.id.imageView3);
			imageView3.setImageResource(R.drawable.tutorial_cp_step3);
		}

		Button button = (Button) findViewById(R.id.button1);
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar home arrow behaves like the back key.
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
}
