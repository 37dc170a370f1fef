package com.dorderio.xbb.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dorderio.xbb.R;
import com.dorderio.xbb.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picks one picture for the case editors (BQ, BQH, UpCheck, UpMe, UpRe), either taken with the
 * camera or chosen from the gallery. The picture always ends up as a local file under the cache
 * folder "pictures", and the screen returns result code 100 with its path in the extra
 * "filename". Cancelling returns RESULT_CANCELED, which the editors ignore. (99 is never
 * returned: the editors read it as "delete picture number requestCode".)
 */
public class ExitFromSettings extends BaseActivity implements View.OnClickListener {

	/**
	 * 选图返回: the result code the editors wait for.
	 */
	public static final int RESULT_PICTURE = 100;
	public static final String EXTRA_FILENAME = "filename";
	public static final String PICTURE_CACHE_DIR = "pictures";

	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_ALBUM = 2;
	private static final int REQUEST_CAMERA_PERMISSION = 3;
	private static final String KEY_PHOTO_PATH = "photo_path";
	private static final String KEY_PHOTO_URI = "photo_uri";

	/**
	 * The file the camera result ends up in, and the Uri the camera was asked to write to (a file
	 * Uri, a MediaStore Uri, or null when the camera only returns a thumbnail). Kept across a
	 * restart of this activity while the camera runs.
	 */
	private String photoPath;
	private Uri photoUri;
	/**
	 * True while a picture is being copied; further taps are ignored then.
	 */
	private boolean copying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_picture);
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
			photoUri = savedInstanceState.getParcelable(KEY_PHOTO_URI);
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
		outState.putString(KEY_PHOTO_PATH, photoPath);
		outState.putParcelable(KEY_PHOTO_URI, photoUri);
	}

	@Override
	public void onClick(View v) {
		if (copying) {
			return;
		}
		switch (v.getId()) {
		case R.id.tv_pick_camera:
			if (hasCameraPermission()) {
				takePhoto();
			} else {
				// The manifest declares CAMERA, so the camera intent fails until it is granted.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.CAMERA },
						REQUEST_CAMERA_PERMISSION);
			}
			break;
		case R.id.tv_pick_album:
			pickFromAlbum();
			break;
		case R.id.tv_pick_cancel:
		case R.id.ll_pick_root:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	private boolean hasCameraPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takePhoto();
			} else {
				Toast.makeText(this, R.string.pick_photo_no_camera, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * A new, not yet existing file in the picture cache folder, e.g. IMG_20240101120000123.jpg.
	 */
	private File newPictureFile(String extension) {
		String fileName = "IMG_"
				+ new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date())
				+ "." + extension;
		File file = FileUtil.getDiskCacheDir(this, PICTURE_CACHE_DIR, fileName);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return file;
	}

	private void takePhoto() {
		File file = newPictureFile("jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = getCameraOutputUri(file);
		if (uri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			photoPath = file.getAbsolutePath();
			photoUri = uri;
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			cameraFailed(e);
		} catch (SecurityException e) {
			// The camera permission is declared but not granted.
			cameraFailed(e);
		}
	}

	private void cameraFailed(Exception e) {
		e.printStackTrace();
		deleteMediaStoreRow();
		photoPath = null;
		photoUri = null;
		Toast.makeText(this, R.string.pick_photo_no_camera, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A file Uri of the target file where the platform still lets one leave the app (before
	 * Android 7, or for an app targeting an older API). Otherwise a new MediaStore entry the
	 * camera writes into and that is copied to the file afterwards. null if neither is possible:
	 * the camera then returns only a thumbnail.
	 */
	private Uri getCameraOutputUri(File file) {
		if (Build.VERSION.SDK_INT < 24 || getApplicationInfo().targetSdkVersion < 24) {
			return Uri.fromFile(file);
		}
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void pickFromAlbum() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(intent, REQUEST_ALBUM);
		} catch (ActivityNotFoundException e) {
			// Some systems have no document picker but a gallery.
			try {
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_ALBUM);
			} catch (ActivityNotFoundException e1) {
				Toast.makeText(this, R.string.pick_photo_no_album, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CAMERA:
			onCameraResult(resultCode, data);
			break;
		case REQUEST_ALBUM:
			// A cancelled pick leaves the choice open.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				copyToLocal(data.getData(), newPictureFile(getExtension(data.getData())), false);
			}
			break;
		default:
			break;
		}
	}

	private void onCameraResult(int resultCode, Intent data) {
		if (photoPath == null) {
			return;
		}
		File file = new File(photoPath);
		if (resultCode != RESULT_OK) {
			// Cancelled: nothing is kept and the choice stays open.
			deleteMediaStoreRow();
			if (file.exists()) {
				file.delete();
			}
			photoPath = null;
			photoUri = null;
			return;
		}
		if (photoUri != null && "content".equals(photoUri.getScheme())) {
			// The camera wrote into the MediaStore entry; copy it into the file, then drop the
			// entry.
			copyToLocal(photoUri, file, true);
			return;
		}
		if (file.exists() && file.length() > 0) {
			returnPicture(file.getAbsolutePath());
			return;
		}
		// The camera ignored EXTRA_OUTPUT (or had none) and returned a thumbnail in "data".
		Object thumbnail = (data != null && data.getExtras() != null) ? data.getExtras().get(
				"data") : null;
		if (thumbnail instanceof Bitmap && saveBitmap((Bitmap) thumbnail, file)) {
			returnPicture(file.getAbsolutePath());
			return;
		}
		Toast.makeText(this, R.string.pick_photo_failed, Toast.LENGTH_SHORT).show();
	}

	/**
	 * File extension for the picked content, from its MIME type; "jpg" when unknown.
	 */
	private String getExtension(Uri uri) {
		String extension = null;
		try {
			String type = getContentResolver().getType(uri);
			if (type != null) {
				extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
			}
		} catch (Exception e) {
			// Some providers cannot tell the type; the default below is used then.
			Log.i(LOG_TAG, "picture type unknown : " + e);
		}
		if (extension == null || extension.equals("")) {
			extension = "jpg";
		}
		return extension;
	}

	/**
	 * Copies the content at uri into target off the main thread (a gallery picture may be large
	 * or remote), then returns the file's path. On failure the choice stays open.
	 */
	private void copyToLocal(final Uri uri, final File target, final boolean fromCamera) {
		copying = true;
		dialog.showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = copy(uri, target);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						copying = false;
						dialog.dismissProgressDialog();
						if (fromCamera) {
							deleteMediaStoreRow();
							photoUri = null;
						}
						if (isFinishing()) {
							return;
						}
						if (ok) {
							returnPicture(target.getAbsolutePath());
						} else {
							if (target.exists()) {
								target.delete();
							}
							Toast.makeText(ExitFromSettings.this, R.string.pick_photo_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * true when at least one byte was copied.
	 */
	private boolean copy(Uri uri, File target) {
		InputStream in = null;
		OutputStream out = null;
		long total = 0;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return false;
			}
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				total += n;
			}
			out.flush();
		} catch (Exception e) {
			Log.i(LOG_TAG, "copy picture failed : " + e);
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		return total > 0;
	}

	private boolean saveBitmap(Bitmap bitmap, File target) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(target);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	private void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * Removes the MediaStore entry made for the camera, if any.
	 */
	private void deleteMediaStoreRow() {
		if (photoUri != null && "content".equals(photoUri.getScheme())) {
			try {
				getContentResolver().delete(photoUri, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void returnPicture(String path) {
		Log.i(LOG_TAG, "picked picture : " + path);
		Intent intent = new Intent();
		intent.putExtra(EXTRA_FILENAME, path);
		setResult(RESULT_PICTURE, intent);
		finish();
	}
}
