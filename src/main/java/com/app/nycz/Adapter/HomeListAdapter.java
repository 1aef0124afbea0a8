/*
 * Binds each row of the home list: a HomeListItem's user details, vote state and counts, contact
 * buttons and a pageable strip of its images. Child views are found once per inflated row and
 * cached in an ObjectClass tag. Every bind then resets text, visibility, icons, listeners and
 * pages, so a recycled row carries nothing over from its previous item. Votes go to HomeActivity's
 * dig and cai with the row position. The login and order screens are started on HomeActivity so
 * their results return there, and isPay decides whether a row offers the order button or shows the
 * phone number.
 */
package com.app.nycz.Adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.nycz.Activitys.HomeActivity;
import com.app.nycz.Activitys.LoginActivity;
import com.app.nycz.Activitys.SumbitOrderActivity;
import com.app.nycz.Comment.Comment;
import com.app.nycz.Model.HomeListItem;
import com.app.nycz.Model.ImgInfo;
import com.app.nycz.R;
import com.app.nycz.View.MyPageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.List;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class HomeListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;

	// Stored as passed, not copied; getView reads it on every bind, so HomeActivity's changes show
	// after notifyDataSetChanged.
	private List<HomeListItem> mDatas;

	private HomeActivity mContext;

	private int maxWidth;
	private int maxHeight;

	public HomeListAdapter(HomeActivity context, List<HomeListItem> mDatas) {
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mDatas = mDatas;
		DisplayMetrics dm = context.getApplicationContext().getResources()
				.getDisplayMetrics();
		// Page images span the screen less 20 px with a 3:4 portrait height; for example, 1080 px
		// gives 1060 wide and 1060 * 4 / 3 = 1413 high after integer truncation.
		maxWidth = dm.widthPixels - 20;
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

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MyPageView scrollView;
		final TextView time;
		final TextView distance;
		final TextView price;
		final TextView height;
		final TextView old;
		final ImageView mapImg;
		final ImageButton callBtn;
		final Button phoneBtn;
		final RelativeLayout caiBtn;
		final RelativeLayout digBtn;
		final TextView cai;
		final TextView dig;
		final ImageView caiImg;
		final ImageView digImg;
		// Views are looked up only on first inflation; a recycled convertView reuses the holder
		// kept in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_home, null);
			scrollView = (MyPageView) convertView
					.findViewById(R.id.home_scrollview);
			time = (TextView) convertView.findViewById(R.id.time);
			distance = (TextView) convertView.findViewById(R.id.distance);
			price = (TextView) convertView.findViewById(R.id.price);
			height = (TextView) convertView.findViewById(R.id.height);
			old = (TextView) convertView.findViewById(R.id.old);
			mapImg = (ImageView) convertView.findViewById(R.id.adress_img);
			callBtn = (ImageButton) convertView.findViewById(R.id.call);
			phoneBtn = (Button) convertView.findViewById(R.id.phone);
			digImg = (ImageView) convertView.findViewById(R.id.digImg);
			caiImg = (ImageView) convertView.findViewById(R.id.caiImg);
			cai = (TextView) convertView.findViewById(R.id.cai);
			dig = (TextView) convertView.findViewById(R.id.dig);
			caiBtn = (RelativeLayout) convertView.findViewById(R.id.cai_btn);
			digBtn = (RelativeLayout) convertView.findViewById(R.id.dig_btn);
			convertView.setTag(new ObjectClass(scrollView, time, distance,
					price, height, old, mapImg, callBtn, phoneBtn, caiImg,
					digImg, cai, dig, caiBtn, digBtn));
		} else {

			ObjectClass objectclass = (ObjectClass) convertView.getTag();
			scrollView = objectclass.scrollView;
			time = objectclass.time;
			distance = objectclass.distance;
			price = objectclass.price;
			height = objectclass.height;
			old = objectclass.old;
			mapImg = objectclass.mapImg;
			callBtn = objectclass.callBtn;
			phoneBtn = objectclass.phoneBtn;
			cai = objectclass.cai;
			dig = objectclass.dig;
			caiImg = objectclass.caiImg;
			digImg = objectclass.digImg;
			caiBtn = objectclass.caiBtn;
			digBtn = objectclass.digBtn;
		}

		// The item and position are captured as finals so each listener acts on this row;
		// HomeActivity receives the position, which indexes the same list.
		final HomeListItem item = mDatas.get(position);
		time.setText(item.getUser().getDateFromat());
		// Below 1000 the value is shown in metres. Otherwise the (int) cast binds before the
		// division, so integer division truncates; for example, 2999 shows "2km" and 999.6 shows
		// "999m".
		if (item.getUser().getDistance() < 1000) {
			distance.setText((int) item.getUser().getDistance() + "m");
		} else {
			distance
					.setText((int) item.getUser().getDistance() / 1000 + "km");
		}
		price.setText(item.getUser().getPrice()
				+ mContext.getString(R.string.price_item));
		height.setText(item.getUser().getHeight() + "cm");
		old.setText(item.getUser().getAge()
				+ mContext.getString(R.string.old_item));
		phoneBtn.setText(item.getUser().getPhone());
		// isPay 0 shows the order button and hides the number; any other value shows the number
		// button instead.
		if (item.getIsPay() == 0) {
			phoneBtn.setVisibility(View.INVISIBLE);
			callBtn.setVisibility(View.VISIBLE);
		} else {
			callBtn.setVisibility(View.INVISIBLE);
			phoneBtn.setVisibility(View.VISIBLE);
		}
		// digNum 1 highlights the dig side in blue, 2 highlights the cai side, and any other value
		// leaves both grey with unpressed icons. Each branch sets all four views because a
		// recycled row may still hold another state.
		if (item.getDigNum() == 1) {
			dig.setTextColor(Color.rgb(1, 139	, 228));
			cai.setTextColor(Color.rgb(127, 127, 127));
			digImg.setImageResource(R.mipmap.ic_dig_press);
			caiImg.setImageResource(R.mipmap.ic_cai);
		} else if (item.getDigNum() == 2) {
			digImg.setImageResource(R.mipmap.ic_dig);
			caiImg.setImageResource(R.mipmap.ic_cai_press);
			cai.setTextColor(Color.rgb(1, 139, 228));
			dig.setTextColor(Color.rgb(127, 127, 127));
		} else {
			digImg.setImageResource(R.mipmap.ic_dig);
			caiImg.setImageResource(R.mipmap.ic_cai);
			dig.setTextColor(Color.rgb(127, 127, 127));
			cai.setTextColor(Color.rgb(127, 127, 127));
		}
		
		// From 10000 up, counts are shown in units of 万 (ten thousand): one decimal below 100000
		// and whole numbers above. For example, 12345 gives "1.2万" and 250000 gives "25万";
		// DecimalFormat rounds half-even.
		if(item.getUser().getDigCount() < 10000){
			dig.setText(String.valueOf(item.getUser().getDigCount()));
		}else if(item.getUser().getDigCount() < 100000){
			DecimalFormat df = new DecimalFormat("0.0");
			dig.setText(df.format(((double)item.getUser().getDigCount()/(double)10000)) + "万");
		}else{
			DecimalFormat df = new DecimalFormat("0");
			dig.setText(df.format(((double)item.getUser().getDigCount()/(double)10000)) + "万");
		}
		// Same thresholds and formatting as the dig count, applied to the bury count.
		if(item.getUser().getBuryCount() < 10000){
			cai.setText(String.valueOf(item.getUser().getBuryCount()));
		}else if(item.getUser().getBuryCount() < 100000){
			DecimalFormat df = new DecimalFormat("0.0");
			cai.setText(df.format(((double)item.getUser().getBuryCount()/(double)10000)) + "万");
		}else{
			DecimalFormat df = new DecimalFormat("0");
			cai.setText(df.format(((double)item.getUser().getBuryCount()/(double)10000)) + "万");
		}
		// onTouch runs for every MotionEvent of a gesture (down, move, up), so only the down acts,
		// once per tap; returning false leaves the event unconsumed. Only digNum 0 sends a vote;
		// otherwise a toast reports the vote already cast.
		digBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return false;
				if (item.getDigNum() == 0)
					mContext.dig(position);
				else if (item.getDigNum() == 1)
					Toast.makeText(mContext, R.string.dig_success,
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mContext, R.string.cai_success,
							Toast.LENGTH_SHORT).show();
				return false;
			}
		});

		caiBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return false;
				if (item.getDigNum() == 0)
					mContext.cai(position);
				else if (item.getDigNum() == 1)
					Toast.makeText(mContext, R.string.dig_success,
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mContext, R.string.cai_success,
							Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		// The dialog shows the number before ACTION_CALL dials it directly, which needs the
		// CALL_PHONE permission; cancelling only dismisses the dialog.
		phoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.call_warn_title);
				builder.setMessage(mContext.getString(R.string.call_warn_msg)
						+ item.getUser().getPhone());
				builder.setPositiveButton(R.string.btn_sure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(
										Intent.ACTION_CALL, Uri.parse("tel:"
												+ item.getUser().getPhone()));
								mContext.startActivity(intent);
							}
						});
				builder.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
		callBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A null token means the user is not logged in. HomeActivity handles request code
				// 0x123 for login and 0x124 for the order screen.
				if (Comment.token == null) {
					// 如果是未登录
					Intent mainIntent = new Intent(mContext,
							LoginActivity.class);
					mContext.startActivityForResult(mainIntent,
							0x123);
				} else {
					Intent mainIntent = new Intent(mContext,
							SumbitOrderActivity.class);
					// 传过去这个did
					mainIntent.putExtra("did", item.getUser().getUid());
					mContext.startActivityForResult(mainIntent,
							0x124);
				}
			}
		});
		// Clears pages added at an earlier bind of this view, then adds one ImageView per image,
		// so an item with no images leaves the strip empty. Each ImageView gets the fixed maxWidth
		// × maxHeight size with FIT_XY, so images stretch to that size whatever their aspect
		// ratio.
		scrollView.removeAllPages();

		for (int i = 0; i < item.getImgs().size(); i++) {
			ImgInfo info = item.getImgs().get(i);
			final ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(maxWidth,
					maxHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// 使用ImageLoader加载图片
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.mipmap.ic_willshow)
					.showImageOnFail(R.mipmap.ic_willshow)
					.showImageOnLoading(R.mipmap.ic_willshow)
					.cacheInMemory(true).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(info.getImageUrl(),
					imageView, options);
			scrollView.addPage(imageView);
		}

		return convertView;
	}

	// Holder kept in each row view's tag, so rebinding a recycled row skips all fifteen
	// findViewById lookups.
	private final class ObjectClass {
		MyPageView scrollView = null;
		TextView time = null;
		TextView distance = null;
		TextView price = null;
		TextView height = null;
		TextView old = null;
		ImageView mapImg = null;
		ImageButton callBtn = null;
		Button phoneBtn = null;
		RelativeLayout caiBtn;
		RelativeLayout digBtn;
		TextView cai = null;
		TextView dig = null;
		ImageView caiImg = null;
		ImageView digImg = null;

		public ObjectClass(MyPageView scrollview, TextView time,
				TextView distance, TextView price, TextView height,
				TextView old, ImageView mapImg, ImageButton callBtn,
				Button phoneBtn, ImageView caiImg, ImageView digImg,
				TextView cai, TextView dig, RelativeLayout caiBtn,
				RelativeLayout digBtn) {
			this.scrollView = scrollview;
			this.time = time;
			this.distance = distance;
			this.price = price;
			this.height = height;
			this.old = old;
			this.mapImg = mapImg;
			this.callBtn = callBtn;
			this.phoneBtn = phoneBtn;
			this.cai = cai;
			this.dig = dig;
			this.caiBtn = caiBtn;
			this.digBtn = digBtn;
			this.caiImg = caiImg;
			this.digImg = digImg;
		}
	}

}
