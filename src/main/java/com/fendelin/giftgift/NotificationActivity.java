/*
 * Lists the notifications held in S.noti and opens a chosen one as a dialog. onCreate reads the
 * "isimage" extra and binds the views in define(). It then calls init(), which fills the list and,
 * when an "id" extra is present, opens that notification at once. showNotification uses a plain
 * AlertDialog for text-only items or a MaterialDialog with an image, whose layout is handed to
 * DownloadImagesTask to fetch the picture. In both dialogs the "Show" button opens URLs containing
 * "market" through an ACTION_VIEW intent and all other URLs in WebViewActivity.
 */
package com.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendelin.giftgift.classes.AppStatus;
import com.fendelin.giftgift.classes.ObjectNotification;
import com.fendelin.giftgift.classes.S;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class NotificationActivity extends Activity {
	public Button btn_back;
	ArrayList<ObjectNotification> ol;
	TextView tvm;
	ProgressBar pb;
	ImageView iv;
	public TextView top_title;
	ListView lv;
	TextView tv;
	/**
	 * Starts as true, but onCreate always overwrites it from the intent, and each list click sets
	 * it again from the clicked item.
	 */
	public boolean isImage = true;
	int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_result);
		// Defaults to false, so a launch without "isimage" opens the notification given by "id" as
		// a text-only dialog.
		isImage = getIntent().getBooleanExtra("isimage", false);
		// define() must run first because init() calls methods on the views it looks up.
		define();
		init();
	}

	private void define() {
		lv = (ListView) findViewById(R.id.lv);
		tv = (TextView) findViewById(R.id.tv_title);
		top_title = (TextView) findViewById(R.id.top_title);
		btn_back = (Button) findViewById(R.id.btn_back);
	}

	private void init() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		top_title.setText(getResources().getString(R.string.type_order));
		S.setTypeFace(top_title);

		tv.setText(getResources().getString(R.string.notify_now));	
		S.setTypeFace(tv);
		// The adapter is given this same list reference, and list clicks index into it by
		// position.
		ol = S.noti.getAll();

		// An empty list hides the ListView, shows a toast and finishes after 500 ms, but the rest
		// of init() still runs, so an "id" extra can still open a dialog before the activity
		// closes.
		if (ol.size() == 0) {
			lv.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.empty_notify_list),
					Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();									
				}
			}, 500);
		}	

		lv.setAdapter(new MyListAdapter(ol));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// Each clicked item chooses its own dialog: a non-empty image field gives the
				// image dialog, while null or "" gives the text dialog.
				isImage = !TextUtils.isEmpty(ol.get(pos).image);

				showNotification(ol.get(pos), isImage);
			}

		});

		if (getIntent().hasExtra("id")) {
			// hasExtra has confirmed the key, so the default 1 is returned only if the extra was
			// not stored as an int.
			id = getIntent().getIntExtra("id", 1);

			// This path uses isImage from the launch intent rather than the notification's own
			// image field, unlike list clicks.
			showNotification(S.noti.getById(id), isImage);

		}
	}

	private class MyListAdapter extends BaseAdapter {
		ArrayList<ObjectNotification> ol;

		public MyListAdapter(ArrayList<ObjectNotification> ol) {
			this.ol = ol;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			// A fresh row is inflated on every call, and the recycled view v is ignored.
			View view = View.inflate(getApplicationContext(),
					R.layout.purchase_desc_item, null);
			TextView tv_desc = (TextView) view.findViewById(R.id.tv_desc);
			TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
			// tv_desc receives the date and tv_date receives the header.
			tv_desc.setText(ol.get(pos).date);
			tv_date.setText(ol.get(pos).header);
			S.setTypeFace(tv_desc);
			S.setTypeFace(tv_date);
			return view;
		}

		@Override
		public int getCount() {
			return ol.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return placeholders; the click listener reads ol by position,
			// so nothing here depends on them.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	private void showNotification(final ObjectNotification n, boolean isImage) {

		if (isImage == false) {
			try {
				AlertDialog.Builder ab = new AlertDialog.Builder(
						NotificationActivity.this);
				ab.setMessage(n.noti);
				ab.setPositiveButton(
						getResources().getString(R.string.show),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (n.url.contains("market") == false) {
									startActivity(new Intent(
											NotificationActivity.this,
											WebViewActivity.class).putExtra(
											"type", "noti").putExtra("url",
											n.url));
								} else {
									Intent c = new Intent(Intent.ACTION_VIEW,
											Uri.parse(n.url));
									// NEW_TASK and MULTIPLE_TASK open the target in a separate
									// task, and NO_HISTORY keeps it out of the back stack once the
									// user leaves it.
									c.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
											| Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									startActivity(c);
								}
							}
						});

				S.showCustomAlertDialog(ab.create());
			} catch (Exception e) {
				// Any failure while building or showing the text dialog is printed, and nothing is
				// shown.
				e.printStackTrace();
			}
		} else {
			// The custom layout must contain the views iv, tv and pb, and passing true wraps it in
			// a scroll view.
			MaterialDialog dialog = new MaterialDialog.Builder(this)
					.customView(R.layout.dialog_custom_view_with_image, true)
					.positiveText(getResources().getString(R.string.show))

					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							super.onPositive(dialog);
							if (n.url.contains("market") == false) {
								startActivity(new Intent(
										NotificationActivity.this,
										WebViewActivity.class).putExtra("type",
										"noti").putExtra("url", n.url));
							} else {
								Intent c = new Intent(Intent.ACTION_VIEW,
										Uri.parse(n.url));
								c.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
										| Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								startActivity(c);
							}
						}

						@Override
						public void onNeutral(MaterialDialog dialog) {
							super.onNeutral(dialog);
						}
					}).build();
			iv = (ImageView) dialog.getCustomView().findViewById(R.id.iv);
			tvm = (TextView) dialog.getCustomView().findViewById(R.id.tv);
			S.setTypeFace(tvm);
			tvm.setLineSpacing(0.0f, 1.5f);
			pb = (ProgressBar) dialog.getCustomView().findViewById(R.id.pb);
			// download the image from its url if internet is available

			try {
				// When offline no download starts, and the image and progress views stay as the
				// layout defines them.
				if (AppStatus.getInstance(NotificationActivity.this)
						.isOnline()) {
					// The tag carries the image URL to the task, which receives only the
					// ImageView's parent cast to RelativeLayout, so iv and pb must sit inside that
					// RelativeLayout.
					iv.setTag(n.image);
					new DownloadImagesTask().execute((RelativeLayout) iv
							.getParent());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The text and dialog appear immediately, while the bitmap is filled in later by
			// onPostExecute.
			tvm.setText(n.noti);
			dialog.show();
		}
	}

	/**
	 * The view fields start out null and are set in doInBackground, before onProgressUpdate and
	 * onPostExecute use them.
	 */
	public class DownloadImagesTask extends
			AsyncTask<RelativeLayout, Void, Bitmap> {
		ImageView imageView = null;
		ProgressBar progressBar = null;

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(RelativeLayout... layouts) {
			this.imageView = (ImageView) layouts[0]
					.findViewById(R.id.iv);
			progressBar = ((ProgressBar) layouts[0].findViewById(R.id.pb));
			// This triggers onProgressUpdate on the UI thread, which is where the progress bar is
			// made visible.
			publishProgress();

			return download_Image((String) imageView.getTag());
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed or non-image download gives a null result, which clears the ImageView.
			progressBar.setVisibility(View.GONE);
			imageView.setImageBitmap(result);

		}

		/**
		 * Returns null on any exception, and also when decodeStream cannot read the bytes as an
		 * image.
		 */
		private Bitmap download_Image(String url) {

			Bitmap bmp = null;
			try {
				URL imageUrl = new URL(url);
				HttpURLConnection con = (HttpURLConnection) imageUrl
						.openConnection();
				InputStream is = con.getInputStream();
				bmp = BitmapFactory.decodeStream(is);
				is.close();
				con.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bmp;
		}
	}

	/**
	 * Malformed base64 throws IllegalArgumentException, and bytes that
	 * are not an image give null.
	 */
	public static Bitmap decodeBase64(String input) {
		byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory
				.decodeByteArray(decodedByte, 0, decodedByte.length);
	}
}
