/*
 * Shows one image full-screen. When the "dir" extra names an existing file, that file is decoded
 * and scaled by YMBBUtil.compressBySize with 450 by 800. Otherwise the "url" extra is loaded
 * through the inherited Volley ImageLoader at the same maximum size. The delete icon asks for
 * confirmation in a DeleteImageDialog, and confirming finishes with result code 99, while back
 * finishes without setting a result.
 */
package com.dorderio.xbb.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.dorderio.xbb.R;
import com.dorderio.xbb.dialog.DeleteImageDialog;
import com.dorderio.xbb.util.YMBBUtil;

import java.io.File;

public class BitImageActivity extends BaseActivity implements View.OnClickListener {
	private ImageView ivBigPic;
	private View back;
	private String url;
	private String dir;
	private ImageView ivDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.big_image);
		url = getIntent().getStringExtra("url");
		dir = getIntent().getStringExtra("dir");
		init();
	}

	private void init() {
		ivBigPic = (ImageView) findViewById(R.id.iv_big_pic);
		if(dir!=null){
			File file = new File(dir);
			if(file.exists()){
				Bitmap bitmap = YMBBUtil.compressBySize(dir, 450, 800);
				ivBigPic.setImageBitmap(bitmap);
			}else{
				// hos_image serves both as the placeholder while loading and as the image on
				// error.
				ImageLoader.ImageListener imageListener = ImageLoader
						.getImageListener(ivBigPic, R.drawable.hos_image,
								R.drawable.hos_image);
				mImageLoader.get(url, imageListener, 450, 800);
			}
			
		}else{
			ImageLoader.ImageListener imageListener = ImageLoader
					.getImageListener(ivBigPic, R.drawable.hos_image,
							R.drawable.hos_image);
			mImageLoader.get(url, imageListener, 450, 800);
		}
		ivDelete = (ImageView)findViewById(R.id.iv_delete);
		ivDelete.setOnClickListener(this);
		back = findViewById(R.id.common_btn_left);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_btn_left:
			this.finish();
			break;
		case R.id.iv_delete:
			final DeleteImageDialog deleteImageDialog = new DeleteImageDialog(this);
			deleteImageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
			deleteImageDialog.setOnClickDialogListener(new DeleteImageDialog.ClickDialogListener() {
				
				@Override
				public void commit() {
					deleteImageDialog.dismiss();
					// 99 is the only result this screen sets, so the caller can tell a confirmed
					// delete from back, which leaves the default result.
					setResult(99);
					finish();
				}
				
				@Override
				public void cancel() {
					deleteImageDialog.dismiss();
				}
			});
			deleteImageDialog.show();
			break;
		}

	}

}
