/*
 * Backs a grid of photo tiles for RentMyselfActivity, where position 0 is always an add tile and
 * each later position shows one ImgInfo image loaded through ImageLoader. Tapping the add tile
 * opens a chooser dialog that starts either the camera, which writes to a fixed temp file on
 * external storage, or a JPEG content picker. Both are started on the activity, so their results
 * arrive in its onActivityResult under request codes 291 and 292, not here. Deletion is handed to
 * the activity's deletePic with the photo id and position.
 */
package com.app.nycz.Adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.nycz.Activitys.RentMyselfActivity;
import com.app.nycz.Model.ImgInfo;
import com.app.nycz.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class AddPhotoAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;

	// Stored as passed, not copied, so the activity's later changes to the list show once the
	// adapter is notified; entry 0 backs the add tile and its image is never displayed.
	private List<ImgInfo> mDatas;

	private RentMyselfActivity mContext;

	private int maxWidth;

	private int maxHeight;

	public AddPhotoAdapter(RentMyselfActivity context, List<ImgInfo> mDatas) {
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mDatas = mDatas;
		DisplayMetrics dm = context.getApplicationContext().getResources()
				.getDisplayMetrics();
		// Splits the screen width less 40 px three ways, with a 3:4 height; for example, a 1080 px
		// screen gives (1080 - 40) / 3 = 346 and 346 * 4 / 3 = 461.
		maxWidth = (dm.widthPixels - 40) / 3;
		maxHeight = maxWidth * 4 / 3;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ImageButton addPhotoBtn;
		final ImageButton deleteBtn;
		final ImageView imgVC;
		final RelativeLayout addView;
		final RelativeLayout photoView;
		// Child views are looked up only when a row view is first inflated; the holder stored as
		// its tag lets a recycled convertView skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_photo, null);
			addView = (RelativeLayout) convertView.findViewById(R.id.addview);
			addPhotoBtn = (ImageButton) convertView
					.findViewById(R.id.add_photo);
			photoView = (RelativeLayout) convertView
					.findViewById(R.id.photoview);
			deleteBtn = (ImageButton) convertView
					.findViewById(R.id.delete_btn);
			imgVC = (ImageView) convertView.findViewById(R.id.photo);
			convertView.setTag(new ObjectClass(addView, addPhotoBtn,
					photoView, deleteBtn, imgVC));
		} else {

			ObjectClass objectclass = (ObjectClass) convertView.getTag();
			addPhotoBtn = objectclass.addPhotoBtn;
			photoView = objectclass.photoView;
			deleteBtn = objectclass.deleteBtn;
			imgVC = objectclass.imgVC;
			addView = objectclass.addView;
		}
		
		final ImgInfo info = mDatas.get(position);
		// Position 0 shows the add tile whatever its entry holds. Other positions load the entry's
		// URL, showing the placeholder drawable while loading, on failure and for an empty URL.
		if(position == 0){
			addView.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.INVISIBLE);
		}else{
			addView.setVisibility(View.INVISIBLE);
			photoView.setVisibility(View.VISIBLE);
			// 使用ImageLoader加载图片
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.mipmap.ic_willshow)
					.showImageOnFail(R.mipmap.ic_willshow)
					.showImageOnLoading(R.mipmap.ic_willshow)
					.cacheInMemory(true).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(info.getImageUrl(), imgVC,
					options);

		}
		
		// Listeners are set again on every bind, not only at inflation, because a recycled view
		// would otherwise keep closures over the position and info of the row it showed before.
		addPhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddPhotoAdapter.this.doPickPhotoAction();
			}
		});
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.deletePic(info.getPid(), position);
			}
		});

		return convertView;
	}

	private final class ObjectClass {
		RelativeLayout addView;
		ImageButton addPhotoBtn;
		RelativeLayout photoView;
		ImageButton deleteBtn;
		ImageView imgVC;
		public ObjectClass(RelativeLayout addView,ImageButton addPhotoBtn,RelativeLayout photo,
				ImageButton delbtn,ImageView imgview){
			this.addView = addView;
			this.addPhotoBtn = addPhotoBtn;
			this.photoView = photo;
			this.deleteBtn = delbtn;
			this.imgVC = imgview;
		}
	}

	// Builds a two-item chooser in a light theme with nothing preselected (-1). Index 0 opens the
	// camera and index 1 the gallery, and the dialog is dismissed before either starts.
	private void doPickPhotoAction() {
		Context dialogContext = new ContextThemeWrapper(mContext,
				android.R.style.Theme_Light);
		String cancel = mContext.getString(R.string.back);
		String[] choices;
		choices = new String[2];
		choices[0] = mContext.getString(R.string.take_photo);
		choices[1] = mContext.getString(R.string.pick_photo);
		final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choices);
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				dialogContext);
		builder.setTitle(R.string.attachToContact);
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0: {
							// When external storage is not mounted, choosing the camera does
							// nothing.
							String status = Environment.getExternalStorageState();
							if (status.equals(Environment.MEDIA_MOUNTED)) {
								doTakePhoto();// 用户点击了从照相机获取
							}
							break;
						}
						case 1:
							doPickPhotoFromGallery();// 从相册中去获取
							break;
						}
					}
				});

		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	protected void doTakePhoto() {
		final int CAMERA_WITH_DATA = 291;
		try {
			// 启动拍照程序
			if (!Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				Toast.makeText(mContext, "没有储存卡", Toast.LENGTH_LONG).show();
				return;
			}
			// The same temp/temp.jpg path is used for every capture, so each capture overwrites
			// the previous one. EXTRA_OUTPUT makes the camera write the full image there instead
			// of returning it in the result intent.
			File vFile = new File(Environment.getExternalStorageDirectory()
					+ "/" + "temp");
			if (!vFile.exists())
				vFile.mkdirs();
			final Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			File f = new File(vFile, "temp.jpg");
			Uri u = Uri.fromFile(f);
			intent.putExtra("orientation", 0);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
			mContext.startActivityForResult(intent, CAMERA_WITH_DATA);

		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, "没有找到储存目录", Toast.LENGTH_LONG).show();
		}
	}

	// Builds the same capture intent as doTakePhoto, but for a file the caller chooses and without
	// the orientation extra.
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted 'IMG' is literal, so names take the form IMG_yyyy-MM-dd HH:mm:ss.jpg.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(date) + ".jpg";
	}

	protected void doPickPhotoFromGallery() {
		try {
			// Launch picker to choose photo
			final Intent intent = getPhotoPickIntent();
			final int PHOTO_PICKED_WITH_DATA = 292;
			// If no app handles the intent, the exception is only printed and the user sees
			// nothing.
			mContext.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	// Restricts the picker to openable JPEG content, so the returned URI can be read through a
	// content stream.
	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/jpeg");

		return intent;
	}

}
