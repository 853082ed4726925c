/*
 * Shows a media page for the selected device: a background task picks a metadata URL from the
 * device's roaming and pay status, fetches MediaData, and hands it to a RecyclerView adapter. The
 * list has an optional banner pager row at position 0, followed by one row per app item. Tapping a
 * row expands its description, and its open button launches a link or an app package. Banner and
 * icon images load in background tasks that read a cached PNG named from the URL hash, or download
 * the image and store it; the cache is cleared when the metadata reports a change. A phone link
 * waits in pendingPhoneLink until the CALL_PHONE permission result arrives.
 */
package com.galravo.pelrano.UI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelephone.car_obd.R;
import com.galravo.UI.CustomComponents.PageIndicator;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.HandShakeManager;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.MediaData;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.galravo.pelrano.UI.HomePage.HomeActivity;
import com.galravo.pelrano.UI.Settings.WifiConfigActivity;

import analytics.Analytics;
import app.dialog.CustomDialog;
import logging.LogWriter;
import metadata.MetadataFetcher;
import activity.AbstractSideBarActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;

public class MediaPageActivity extends AbstractSideBarActivity {

	/**
	 * The ordinals serve as RecyclerView view types: getItemViewType returns an ordinal and
	 * onCreateViewHolder maps it back through values(), so both sides stay in step if the
	 * constants are reordered.
	 */
	private enum ListItemType {
		TITLE,
		ITEM
	}

	/**
	 * Captures the link when the listener is created, so each banner page opens the link for its
	 * own position even after other pages are built.
	 */
	private abstract class LinkClickListener implements android.view.View.OnClickListener {

		final String link;

		public LinkClickListener(String link) {
			this.link = link;
		}
	}

	private abstract class BaseViewHolder extends RecyclerView.ViewHolder {

		protected View itemView = null;

		protected BaseViewHolder(final View itemView) {
			super(itemView);
			this.itemView = itemView;
			// Tags the row view with its holder, so code that holds only the view can reach the
			// holder.
			itemView.setTag(this);
		}

		public abstract ListItemType getItemType();
	}

	/**
	 * Holder for the banner row; its pager adapter reads bannerUrls and bannerLinks, which
	 * bindBanner fills in.
	 */
	private class BannerViewHolder extends BaseViewHolder {

		private ViewPager bannerPager = null;
		private PageIndicator pageIndicator = null;

		private ArrayList<String> bannerUrls = null;
		private ArrayList<String> bannerLinks = null;

		private PagerAdapter bannerAdapter = new PagerAdapter() {

			@Override
			public int getCount() {

				int size = (bannerUrls == null) ? 0 : bannerUrls.size();
				// Pushes the size to the page indicator each time the pager asks for the count,
				// for example after notifyDataSetChanged, so the indicator's total follows the
				// data.
				pageIndicator.setTotalPages(size);

				return size;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is the ImageView returned by instantiateItem, so an identity
				// check is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {

				final ImageView view = new ImageView(MediaPageActivity.this);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				view.setScaleType(ImageView.ScaleType.FIT_XY);

				try {
					// A radius of 5 dp gives banner images rounded corners; item icons use the
					// two-argument constructor and stay square.
					ImageLoadTask imageLoadTask = new ImageLoadTask(bannerUrls.get(position), view, 5);
					imageLoadTask.execute();

					view.setOnClickListener(new LinkClickListener(bannerLinks.get(position)) {

						@Override
						public void onClick(View v) {
							openBannerLink(link);
						}
					});
				} catch (Exception e) {
					// A failure here is only logged, and the view is still added below, so the
					// pager keeps a page for this position.
					LogWriter.logExceptionTag(Level.SEVERE, "Unable to resolve bitmapLink for pos:" + position, e, "MediaPageActivity");
				}

				// ViewPager expects instantiateItem to add the page to the container; destroyItem
				// removes the same object.
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

		};

		public BannerViewHolder(View view) {
			super(view);
			bannerPager = (ViewPager) view.findViewById(R.id.media_page_title_banner);
			pageIndicator = (PageIndicator)view.findViewById(R.id.media_page_title_page_indicator);
			bannerPager.setAdapter(bannerAdapter);
			bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					pageIndicator.setCurrentPage(position);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}

		@Override
		public ListItemType getItemType() {
			return ListItemType.TITLE;
		}

		public void bindBanner(ArrayList<String> bannerUrls, ArrayList<String> bannerLinks) {

			this.bannerUrls = bannerUrls;
			// Keeps the adapter's own list references; notifyDataSetChanged makes the pager call
			// getCount again and rebuild its pages.
			this.bannerLinks = bannerLinks;

			bannerAdapter.notifyDataSetChanged();
		}
	}

	private class ItemViewHolder extends BaseViewHolder {

		private TextView titleView = null;
		private TextView descView = null;
		private ImageView iconView = null;
		private Button openButton = null;
		private View bottomPadding = null;

		/**
		 * Replaced on every bind by onBindViewHolder; a click before the first bind does nothing
		 * because of the null checks.
		 */
		private ItemListener listener = null;

		public ItemViewHolder(View view) {
			super(view);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(ItemViewHolder.this);
					}
				}
			});

			titleView = (TextView) itemView.findViewById(R.id.media_page_item_title);
			descView = (TextView) itemView.findViewById(R.id.media_page_item_desc);
			iconView = (ImageView) itemView.findViewById(R.id.media_page_item_icon);
			openButton = (Button) itemView.findViewById(R.id.media_page_item_btn_open);
			openButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onOpenClick(ItemViewHolder.this);
					}
				}
			});
			bottomPadding = itemView.findViewById(R.id.media_page_bottom_padding_view);
			// Hidden by default; onBindViewHolder shows it only on the last row.
			bottomPadding.setVisibility(View.GONE);
		}

		@Override
		public ListItemType getItemType() {
			return ListItemType.ITEM;
		}

		public void setListener(ItemListener listener ) {
			this.listener = listener;
		}

		public void bind(MediaData.AppItem appItem) {

			titleView.setText(appItem.getTitle());
			descView.setText(appItem.getDescriptionShort());

			// The task tags iconView with the URL, so when a recycled holder is bound again, a
			// result that arrives late for an earlier URL is ignored.
			ImageLoadTask imageLoadTask = new ImageLoadTask(appItem.getIconUrl(), iconView);
			imageLoadTask.execute();
		}

		public void updateDescription(MediaAdapter adapter, boolean expanded) {

			if (descView != null) {
				String desc;

				if (expanded) {
					// Maps the adapter position through toItemIndex to skip the banner row.
					// Collapsed rows show the short text in at most 2 lines; expanded rows show
					// the full text with no line limit and log an analytics action.
					desc = adapter.appItems.get(adapter.toItemIndex(getAdapterPosition())).getDescription();
				} else {
					desc = adapter.appItems.get(adapter.toItemIndex(getAdapterPosition())).getDescriptionShort();
				}

				descView.setText(desc);
				descView.setMaxLines(expanded ? Integer.MAX_VALUE : 2);
				if (expanded) {
					Analytics.getInstance().action("Media Link", desc);
				}
			}
		}
	}

	private class MediaAdapter extends RecyclerView.Adapter<BaseViewHolder> {

		private ArrayList<String> bannerUrls = null;
		private ArrayList<String> bannerLinks = null;

		private ArrayList<MediaData.AppItem> appItems = null;
		/**
		 * Indexed by adapter position, not item index, so when a banner is present slot 0 belongs
		 * to the banner row and is never toggled. Resized to getItemCount in updateData and
		 * onAttachedToRecyclerView, which also resets every row to collapsed.
		 */
		private boolean[] expanded = new boolean[0];

		// The banner row, when present, occupies adapter position 0
		public int toItemIndex(int adapterPosition) {
			// With a non-empty banner list, adapter position 3 maps to item index 2; without
			// banners it maps to 3. It is called only for item rows, which exist only once
			// updateData has also set a non-null bannerUrls.
			return (bannerUrls.size() > 0) ? adapterPosition - 1 : adapterPosition;
		}

		@NonNull
		@Override
		public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

			// viewType comes from getItemViewType as an ordinal; any value outside the enum's
			// range throws.
			if ((viewType < 0) || (viewType >= ListItemType.values().length)) {
				throw new RuntimeException("No such view type in ListItemTypes: as  " + viewType);
			}

			switch (ListItemType.values()[viewType]) {

				case TITLE: {

					final LayoutInflater inflater = PelraNoApp.getInstance2().getInflater(MediaPageActivity.this);
					final View view = inflater.inflate(R.layout.media_page_list_title, viewGroup, false);
					return new BannerViewHolder(view);
				}
				case ITEM: {

					final LayoutInflater inflater = PelraNoApp.getInstance2().getInflater(MediaPageActivity.this);
					final View view = inflater.inflate(R.layout.media_page_list_item, viewGroup, false);
					return new ItemViewHolder(view);
				}
			}

			// Reached only if a constant is added to ListItemType without a matching case.
			return null;
		}

		@Override
		public void onBindViewHolder(@NonNull BaseViewHolder viewHolder, int i) {

			// Dispatches on the holder's own type, which was fixed when onCreateViewHolder built
			// it for this view type.
			ListItemType itemType = viewHolder.getItemType();
			switch (itemType) {
				case TITLE: {
					final BannerViewHolder holder = (BannerViewHolder) viewHolder;
					holder.bindBanner(bannerUrls, bannerLinks);
					break;
				}
				case ITEM: {

					final ItemViewHolder holder = (ItemViewHolder) viewHolder;

					holder.bind(appItems.get(toItemIndex(i)));
					// Reads the expansion state by adapter position, so a row scrolled away and
					// bound again keeps whether it was expanded.
					holder.updateDescription(this, expanded[i]);
					holder.setListener(new ItemListener() {

						@Override
						public void onItemClick(ItemViewHolder item) {
							// Reads the position at click time instead of the bound i, because the
							// holder may have been bound to another position since.
							int adapterPosition = item.getAdapterPosition();
							expanded[adapterPosition] = !expanded[adapterPosition];

							item.updateDescription(MediaAdapter.this, expanded[adapterPosition]);
						}

						@Override
						public void onOpenClick(ItemViewHolder item) {

							// Items with a link open it as a banner link (web or tel); items
							// without one are opened by package name. When the link path fails,
							// the logged packageName is still null.
							String packageName = null;
							try {
								final int i = toItemIndex(item.getAdapterPosition());
								final String appLink = appItems.get(i).getLink();
								if (TextUtils.isEmpty(appLink)) {
									packageName = appItems.get(i).getPackageName();
									openMediaLink(packageName);
									Analytics.getInstance().action("Media Link start", packageName);
								} else {
									openBannerLink(appLink);
									Analytics.getInstance().action("Media Link start", appLink);
								}

							} catch (Exception e) {
								LogWriter.logExceptionTag(Level.SEVERE, "Unable to start intent for link: " + packageName, e, "MediaPageActivity");
							}
						}
					});
					// Only the final row shows the bottom padding; with 5 rows, only position 4
					// does.
					holder.bottomPadding.setVisibility((i + 1) == getItemCount() ? View.VISIBLE : View.GONE);

					break;
				}
			}
		}

		@Override
		public int getItemViewType(int position) {

			// Checks for null, unlike toItemIndex, because the list asks for view types even after
			// updateData(null).
			if (bannerUrls != null && bannerUrls.size() > 0) {
				if (position == 0) {
					return ListItemType.TITLE.ordinal();
				}
			}

			return ListItemType.ITEM.ordinal();
		}

		@Override
		public int getItemCount() {

			int count = (appItems == null) ? 0 : appItems.size();
			// For example, 4 app items plus a non-empty banner list give 5 rows; an empty banner
			// list adds no row.
			count += (bannerUrls == null || bannerUrls.size() == 0) ? 0 : 1;

			return count;
		}

		public void updateData(MediaData data) {

			// Null data clears all three lists, so getItemCount drops to 0 and the list empties.
			if (data != null) {
				bannerUrls = new ArrayList<String>();
				bannerLinks = new ArrayList<String>();
				data.collectTopSection(bannerUrls, bannerLinks);
				appItems = data.getMainItems();
			} else {
				bannerUrls = null;
				bannerLinks = null;
				appItems = null;
			}

			// Rebuilt after the lists change so its length matches the new row count; every row
			// starts collapsed.
			expanded = new boolean[getItemCount()];

			notifyDataSetChanged();
		}

		@Override
		public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
			// Sizes the array when the list attaches; before any data arrives the count is 0, so
			// the array is empty.
			expanded = new boolean[getItemCount()];
		}
	}

	public interface ItemListener {

		void onItemClick(ItemViewHolder item);
		void onOpenClick(ItemViewHolder item);
	}

	/**
	 * Loads one image off the main thread and posts it to a weakly held ImageView, so a pending
	 * task does not keep a discarded view in memory.
	 */
	private class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

		private String imageUrl;
		private WeakReference<ImageView> imageViewRef = null;
		private float cornerRadius = 0.0f;

		public ImageLoadTask(String url, ImageView image) {
			this(url, image, 0f);
		}

		public ImageLoadTask(String url, ImageView image, float radius) {
			imageUrl = url;
			imageViewRef = new WeakReference<ImageView>(image);
			// The tag records which URL the view wants now; onPostExecute compares against it.
			image.setTag(imageUrl);
			// Converts the dp radius to pixels with the display density; for example, 5 dp at
			// density 2.0 gives 10 px.
			cornerRadius = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					radius,
					getResources().getDisplayMetrics()
			);
		}

		public Bitmap roundCorners(Bitmap bitmap) {

			if (cornerRadius <= 0.0f) return bitmap;

			// Draws an opaque rounded rectangle, then draws the bitmap with SRC_IN so only pixels
			// inside the shape keep the image and the corners turn transparent. A radius of zero
			// or less returns the input unchanged.
			Bitmap roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(roundedBitmap);

			Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rectF = new RectF(rect);
			final float roundPx = cornerRadius;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

			return roundedBitmap;
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {

			// At most three attempts: retries runs 1, 2, 3. Each exception logs the attempt number
			// and loops. After the third failure the task returns null, and onPostExecute then
			// sets a null bitmap on the view if it still wants this URL.
			final int maxRetry = 3;
			int retries = 1;

			while (retries < maxRetry + 1) {
				try {
					// Use the locally stored copy if present, otherwise download and store it
					Bitmap bitmap = loadMediaBitmap(imageUrl.hashCode());
					if (bitmap == null) {
						try (InputStream stream = new URL(imageUrl).openStream()) {
							bitmap = BitmapFactory.decodeStream(stream);
						}
						// Stores the image before rounding, so the cache holds the plain image and
						// roundCorners runs again on each load.
						storeMediaBitmap(bitmap, imageUrl.hashCode());
					}

					return roundCorners(bitmap);

				} catch (Exception e) {
					LogWriter.logExceptionTag(Level.SEVERE, "Unable to load image from url: " + imageUrl + " try: " + retries, e, "MediaPageActivity");
					retries++;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			ImageView imageView = imageViewRef.get();
			// Applies the result only if the view still exists and its tag still equals this URL;
			// a view re-tagged for a newer request keeps that request's image.
			if (imageView != null && TextUtils.equals((String) imageView.getTag(), imageUrl)) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}


	private static final String LOG_TAG = "MediaPageActivity";

	private ImageButton wifiButton = null;
	private RecyclerView recyclerView = null;
	private MediaAdapter adapter = new MediaAdapter();
	/**
	 * On ACTION_SETTINGS_UPDATE, reads the serialized AppSettingsTransport from EXTRA_SETTINGS and
	 * updates the wifi icon to match.
	 */
	private BroadcastReceiver settingsReceiver2 = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (TextUtils.equals(action, "ACTION_SETTINGS_UPDATE")) {

				final AppSettingsTransport settings = (AppSettingsTransport) intent.getSerializableExtra("EXTRA_SETTINGS");
				setWifiIcon(settings.getWifiConfig().enabled);
			}
		}
	};
	/**
	 * Holds a tel link between the permission request and its result; onRequestPermissionsResult
	 * clears it after every result.
	 */
	private String pendingPhoneLink = null;

	private static void clearMediaFiles() {

		File dir = PelraNoApp.getInstance2().getFilesDir();
		// Deletes only files with the cache prefix; a failed delete is logged and the loop goes
		// on.
		for (File file : dir.listFiles()) {

			if (file.getName().startsWith("media_file_")) {
				if (!file.delete()) {
					LogWriter.logDefault(Level.SEVERE, "Unable to delete bitmap file: " + file.getName());
				}
			}
		}
	}

	private static boolean storeMediaBitmap(Bitmap bitmap, int id) {

		try {
			try (FileOutputStream outputStream = PelraNoApp.getInstance2().openFileOutput("media_file_" + id, Context.MODE_PRIVATE)) {
				// PNG is lossless, so Android ignores the quality value of 80. Any exception,
				// including one from a null bitmap, is logged and returns false without stopping
				// the caller.
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
			}
			return true;
		} catch (Exception e) {
			LogWriter.logDefault(Level.SEVERE, "Unable to store media bitmap file for index: " + id);
			return false;
		}
	}

	private static Bitmap loadMediaBitmap(int id) {

		try {
			// A missing file makes openFileInput throw; the catch turns that into null, which
			// doInBackground reads as a cache miss.
			try (FileInputStream in = PelraNoApp.getInstance2().openFileInput("media_file_" + id)) {
				return BitmapFactory.decodeStream(in);
			}
		} catch (Exception e) {
			LogWriter.logDefault(Level.SEVERE, "Unable to get media bitmap file for index: " + id);
			return null;
		}
	}

	private URL buildMetadataUrl(String link) throws MalformedURLException {
		link = (link == null) ? "" : link;
		// The link is a format pattern whose placeholder gets a dot plus the resolved language;
		// for example, media%s.json with language en becomes media.en.json. A null link becomes an
		// empty string, which new URL rejects with MalformedURLException, caught by
		// loadMediaMetadata.
		return new URL(String.format(link, "." + HandShakeManager.getInstance().getResolvedLanguage()));
	}

	@SuppressLint("StaticFieldLeak")
	private void loadMediaMetadata(Device device) {
		try {
			URL metaUrl = null;

			// Roaming takes precedence over pay status. Status 0 picks the postpaid URL and 1 the
			// prepaid URL; any other value leaves metaUrl null.
			if (device.isRoaming()) {
				metaUrl = buildMetadataUrl(PelraNoApp.getInstance2().getSettings().getRoamingMediaUrl());
			} else {
				switch (device.getPayStatus()) {
					case 0: {
						metaUrl = buildMetadataUrl(PelraNoApp.getInstance2().getSettings().getPostPaidMediaUrl());
						break;
					}
					case 1: {
						metaUrl = buildMetadataUrl(PelraNoApp.getInstance2().getSettings().getPrePaidMediaUrl());
						break;
					}
				}
			}

			AsyncTask<URL, Void, Boolean> metadataLoadTask = new AsyncTask<URL, Void, Boolean>() {

				MetadataFetcher metadataFetcher = null;

				@Override
				protected Boolean doInBackground(URL... urls) {

					try {
						metadataFetcher = new MetadataFetcher(urls[0], null);
						metadataFetcher.startConnection(false);

						MediaData mediaData = metadataFetcher.getMediaData();
						// A metadata change clears the cached images so they are downloaded again;
						// the new hash is saved either way.
						if (mediaData.isMetaDataChanged()) {
							clearMediaFiles();
						}
						mediaData.saveMetaDataHash();

					} catch (Exception e) {
						LogWriter.logExceptionTag(Level.SEVERE, "Unable to load media metadata", e, LOG_TAG);
						return Boolean.FALSE;
					}

					return Boolean.TRUE;
				}

				@Override
				protected void onPostExecute(Boolean isOk) {

					// On failure, the error dialog finishes the activity once OK is pressed.
					if (!isOk) {
						showErrorDialog();
					} else {
						// Reads the fetcher that doInBackground set; onPostExecute runs on the
						// main thread after doInBackground has finished, so the field is already
						// filled.
						adapter.updateData(metadataFetcher.getMediaData());
					}

				}
			};

			metadataLoadTask.execute(metaUrl);
		} catch (Exception e) {
			LogWriter.logExceptionTag(Level.SEVERE, "Unable resolve url link for metadata", e, LOG_TAG);
			showErrorDialog();
		}
	}

	public void OnHomeClick(View v) {

		final Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP reuses a HomeActivity already on the stack and finishes the activities above
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void OnWifiConfigClick(View v) {
		startActivity(new Intent(this, WifiConfigActivity.class));
	}

	@Override
	protected boolean showsGreeting() {
		return true;
	}

	@Override
	protected void onContentReady(Bundle savedInstanceState) {

		setContentView(R.layout.media_page_activity);

		wifiButton = (ImageButton) findViewById(R.id.media_page_wifi_btn);
		recyclerView = (RecyclerView) findViewById(R.id.media_page_recycle);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Attaches the adapter while it is still empty; rows appear once onDeviceSelected has
		// loaded the metadata.
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected int getTutorialLayoutId() {
		return R.layout.media_page_activity_tutorial;
	}

	private void openMediaLink(String packageName) {

		PackageManager pkgManager = getPackageManager();
		// Launches the app if it is installed. Otherwise it opens the store through the market
		// scheme, and if no activity handles that scheme, the store's web page in a browser. An
		// exception from that last call reaches the caller's catch.
		Intent intent = pkgManager.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			startActivity(intent);
			Analytics.getInstance().action("Media link", packageName);
		} else {
			String inUrl = null;
			try {
				inUrl = "market://details?id=" + packageName;
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(inUrl));
				startActivity(in);
				Analytics.getInstance().action("Media link", inUrl);
			} catch (ActivityNotFoundException anfe) {
				// No store app installed, open the store page in a browser
				inUrl = "https://play.google.com/store/apps/details?id=" + packageName;
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(inUrl));
				startActivity(in);
				Analytics.getInstance().action("Media link", inUrl);
			}
		}
	}

	@SuppressLint("WrongConstant")
	private void openBannerLink(String bannerLink) {
		try {
			Uri uri = Uri.parse(bannerLink);
			Intent intent = new Intent();

			if ("tel".equals(uri.getScheme())) {

				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
					intent.setAction(Intent.ACTION_CALL);
					if (uri.getHost() != null) {
						intent.setData(Uri.parse("tel:" + uri.getHost()));
					} else {
						intent.setData(uri);
					}
				} else {
					// Remember the link and retry once the permission is granted
					pendingPhoneLink = bannerLink;
					// Request code 1000 is matched in onRequestPermissionsResult, which replays
					// the stored link.
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1000);
					return;
				}

			} else {
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
			}

			startActivity(intent);
			Analytics.getInstance().action("Banner", bannerLink);
		} catch (Exception e) {
			LogWriter.logExceptionTag(Level.WARNING, "Unable to parse banner link: " + bannerLink, e, LOG_TAG);
		}
	}

	private void setWifiIcon(boolean enabled) {
		wifiButton.setImageResource(enabled ? R.drawable.ico_media_page_wifi_on : R.drawable.ico_media_page_wifi_off);
	}

	@Override
	protected void onSettingsReceived(AppSettingsTransport appSettings) {
		super.onSettingsReceived(appSettings);

		setWifiIcon(appSettings.getWifiConfig().enabled);
	}

	@Override
	protected void onDeviceSelected(Device device) {
		super.onDeviceSelected(device);

		// Hides the wifi button on devices without wifi support, then starts a fresh metadata load
		// on each device selection.
		this.wifiButton.setVisibility(device.isWifiSupport() ? View.VISIBLE : View.GONE);
		loadMediaMetadata(device);
	}

	private void showErrorDialog() {

		try {
			new CustomDialog.Builder().
					setMessage(TextBundleManager.getInstance().getText2(R.string.media_page_error_occurred)).
					setNeutralButtonText(TextBundleManager.getInstance().getText2(R.string.ok)).
					setClickListener(new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).create(this).show();
		} catch (Exception e) {
			// Errors while building or showing the dialog are only printed, so the activity stays
			// open.
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 1000) {
			// Only a grant replays the link; openBannerLink then has the permission and places the
			// call. On a denial the link is dropped.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openBannerLink(pendingPhoneLink);
			}
		}

		pendingPhoneLink = null;
	}
}
