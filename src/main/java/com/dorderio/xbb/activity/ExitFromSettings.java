package com.dorderio.xbb.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.dorderio.xbb.R;
import com.dorderio.xbb.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picks one picture for the case editors (BQ, BQH, UpCheck, UpMe, UpRe), taken with the camera or
 * chosen from the gallery. It is kept as a local file under the cache folder "pictures", and the
 * screen returns result code 100 with its path in the extra "filename". Cancelling returns
 * RESULT_CANCELED, which the editors ignore.
 */
public class ExitFromSettings extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_ALBUM = 2;
	private static final int REQUEST_CAMERA_PERMISSION = 3;

	/**
	 * The MediaStore entry the camera writes into, or null when none could be made (the camera then
	 * returns only a thumbnail). Kept across a restart of this screen while the camera runs.
	 */
	private Uri photoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_picture);
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photo_uri");
		}
		findViewById(R.id.tv_pick_camera).setOnClickListener(this);
		findViewById(R.id.tv_pick_album).setOnClickListener(this);
		findViewById(R.id.tv_pick_cancel).setOnClickListener(this);
		// A tap on the shaded area above the buttons cancels too.
		findViewById(R.id.ll_pick_root).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photo_uri", photoUri);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_pick_camera:
			// The manifest declares CAMERA, so the camera intent is refused until it is granted.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
					== PackageManager.PERMISSION_GRANTED) {
				takePhoto();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
			}
			break;
		case R.id.tv_pick_album:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			start(intent, REQUEST_ALBUM, R.string.pick_photo_no_album);
			break;
		default: // tv_pick_cancel, ll_pick_root
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			takePhoto();
		} else {
			Toast.makeText(this, R.string.pick_photo_no_camera, Toast.LENGTH_SHORT).show();
		}
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		try {
			photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			// Android 6 to 9 refuse it without the storage permission.
			photoUri = null;
		}
		if (photoUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		start(intent, REQUEST_CAMERA, R.string.pick_photo_no_camera);
	}

	private void start(Intent intent, int requestCode, int failText) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, failText, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or gallery leaves the choice open.
		File file = FileUtil.getDiskCacheDir(this, "pictures", "IMG_"
				+ new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date()) + ".jpg");
		file.getParentFile().mkdirs();
		boolean ok = false;
		if (requestCode == REQUEST_CAMERA && photoUri != null) {
			ok = resultCode == RESULT_OK && copy(photoUri, file);
			try {
				getContentResolver().delete(photoUri, null, null);
			} catch (Exception e) {
				// the entry stays in the gallery
			}
			photoUri = null;
		} else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null
				&& data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
			ok = save((Bitmap) data.getExtras().get("data"), file);
		} else if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			ok = copy(data.getData(), file);
		}
		if (ok) {
			Intent result = new Intent();
			result.putExtra("filename", file.getAbsolutePath());
			setResult(100, result);
			finish();
		} else if (resultCode == RESULT_OK) {
			file.delete();
			Toast.makeText(this, R.string.pick_photo_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/** true when at least one byte was copied. */
	private boolean copy(Uri uri, File target) {
		long total = 0;
		try (InputStream in = getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			for (int n; in != null && (n = in.read(buffer)) != -1; total += n) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			return false;
		}
		return total > 0;
	}

	private boolean save(Bitmap bitmap, File target) {
		try (OutputStream out = new FileOutputStream(target)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			return false;
		}
	}
}
