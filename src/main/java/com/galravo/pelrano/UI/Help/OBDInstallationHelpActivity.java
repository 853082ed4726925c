/*
 * Walks the user through a drill-down that ends in a description of a car's OBD-II port with up to
 * two pictures. onCreate loads the port data from the network. Its listener shows manufacturers,
 * then models, then years, each as a ChoiceFragment added to one container. Choosing a year
 * downloads its images and opens a PortDetailFragment. The breadcrumbs list mirrors the path taken
 * and is rendered as an HTML title in titleView. onBackPressed trims it to the remaining back
 * stack size. A step with exactly one option skips its list.
 */
package com.galravo.pelrano.UI.Help;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.pelephone.car_obd.R;
import com.galravo.Protocol.ConnectionListener;
import com.galravo.Protocol.TransactionError;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Protocol.Help.HelpImageDownloader;
import com.galravo.pelrano.Protocol.Help.OBDIIPortInfo;
import com.galravo.pelrano.Protocol.Help.OBDIIPortInfoRequest;

import logging.HtmlCompat;

import java.util.ArrayList;

import activity.BaseActivity;
import activity.BaseFragment;

public class OBDInstallationHelpActivity extends BaseActivity {

    /**
     * Set when the port request completes and read only to get the manufacturer array.
     */
    OBDIIPortInfo portInfo = null;
    TextView titleView;
    /**
     * Path labels in the order they were chosen: manufacturer, model, then year title. A new
     * manufacturer choice clears it.
     */
    ArrayList<String> breadcrumbs = new ArrayList<String>();

    /**
     * setDetails must be called before the view is created. With no year set, the bare layout is
     * returned with no text and no images.
     */
    public static class PortDetailFragment extends BaseFragment {

        OBDIIPortInfo.Cars.Year year = null;
        private Bitmap[] images;

        private void showImage(ImageView imagev, Bitmap bmp) {
            imagev.setImageBitmap(bmp);
            // A null bitmap hides the ImageView instead of leaving an empty slot.
            imagev.setVisibility(bmp == null ? View.GONE : View.VISIBLE);
        }

        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View root = inflater.inflate(R.layout.obd_ii_port_details, null);
            if (year == null)
                return root;

            ((TextView) root.findViewById(R.id.tv_obdii_port_description)).setText(year.getText());
            // A second image is shown only when at least two exist. Image views for missing
            // positions keep the visibility set in the layout.
            if (images != null) {
                if (images.length > 1) {
                    showImage((ImageView) root.findViewById(R.id.imagev_obdii_image_two), images[1]);
                }

                if (images.length > 0) {
                    showImage((ImageView) root.findViewById(R.id.imagev_obdii_image_one), images[0]);
                }
            }

            return root;
        }


        public void setDetails(OBDIIPortInfo.Cars.Year year, Bitmap[] images) {
            this.year = year;
            this.images = images;
        }
    }

    /**
     * A reusable single-column list that renders each item with toString and passes the tapped
     * item to the callback. Items and callback are set before the fragment is shown.
     */
    public static class ChoiceFragment<T> extends BaseFragment {

        public interface ItemCallback<T> {
            void onItemSelected(T item);
        }

        private ItemCallback<T> callback = null;
        private ArrayList<T> items = new ArrayList<T>();
        private ListView listView = null;

        private class FoldingViewHolder {

            final ImageView iconView;
            final TextView titleView;

            FoldingViewHolder(View root) {
                iconView = (ImageView) root.findViewById(R.id.obd_installation_help_folding_icon);
                titleView = (TextView) root.findViewById(R.id.obd_installation_help_folding_title);
            }

            void setTitle2(CharSequence title) {
                // A null title hides the icon. A non-null title shows it.
                final boolean visible = title != null;
                iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
                titleView.setText(title);
            }
        }


        /**
         * Reads the fragment's items list directly, so setItems changes become visible once the
         * list is notified.
         */
        private ListAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public T getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = PelraNoApp.getInstance2().getInflater(getActivity()).inflate(R.layout.obd_installation_folding_fragment, null);
                    convertView.setTag(new FoldingViewHolder(convertView));
                }

                final T item = getItem(position);
                FoldingViewHolder holder = (FoldingViewHolder) convertView.getTag();
                holder.setTitle2(item.toString());

                return convertView;
            }
        };


        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            listView = new ListView(getContext());
            // Converts 10 dp to pixels for the side margins. At a density of 2.0 this gives 20 px,
            // and the cast truncates any fraction.
            int m10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(m10, 0, m10, 0);
            listView.setLayoutParams(params);
            listView.setBackgroundColor(Color.WHITE);
            // A transparent cache color hint keeps the white background visible while scrolling.
            listView.setCacheColorHint(Color.TRANSPARENT);
            listView.setAdapter(adapter);
            int dp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            listView.setDividerHeight(dp2);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The item is looked up by position in the current items list and passed to
                    // the callback only if one is set.
                    final T item = items.get(position);
                    if (callback != null) {
                        callback.onItemSelected(item);
                    }

                }
            });

            return listView;
        }


        void setCallback(ItemCallback<T> callback) {
            this.callback = callback;
        }

        /**
         * Copies the given items into the fragment's own list, so later changes to the caller's
         * list do not affect it. Passing null throws at addAll. The view is notified only while
         * the list is shown. Otherwise the adapter reads the list when the view is built.
         */
        void setItems(ArrayList<T> items) {
            this.items.clear();
            this.items.addAll(items);
            if (listView != null && listView.isShown()) {
                listView.deferNotifyDataSetChanged();
            }
        }
    }

    /**
     * Uses raw types, so nothing checks that the callback's item type matches the list elements. A
     * mismatch fails with ClassCastException when an item is tapped.
     */
    public static ChoiceFragment createSelectionFragment(ArrayList items, ChoiceFragment.ItemCallback callback) {
        ChoiceFragment<Object> fragment = new ChoiceFragment<Object>();
        fragment.setItems(items);
        fragment.setCallback(callback);
        return fragment;
    }

    /**
     * Downloads every image of the chosen year. When the download finishes, the year title is
     * added to the breadcrumbs and a detail fragment is shown on the back stack. On error or abort
     * the dialog is dismissed and the current list stays on screen.
     */
    private void loadPortDetails(String manufacturerName, String modelName, final OBDIIPortInfo.Cars.Year year) {
        final HelpImageDownloader downloader = new HelpImageDownloader(year.getImages());

        downloader.startLoading(new ConnectionListener<TransactionError, HelpImageDownloader.BitmapRequest>() {
            // Created at the first start callback and reused if start is reported again.
            ProgressDialog dialog = null;

            @Override
            public void onConnectionStart(HelpImageDownloader.BitmapRequest request) {
                if (dialog == null) {
                    dialog = new ProgressDialog(OBDInstallationHelpActivity.this);
                    dialog.setTitle("Loading..");
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
                dialog.show();
            }

            @Override
            public void onConnectionEnd(HelpImageDownloader.BitmapRequest request) {

                dialog.dismiss();
                // The breadcrumb is added before showFragment, because showFragment refreshes the
                // title from this list.
                breadcrumbs.add(year.getTitle());

                PortDetailFragment selectionFragment = new PortDetailFragment();
                selectionFragment.setDetails(year, downloader.getBitmaps());
                showFragment(selectionFragment, true);
            }

            @Override
            public void onConnectionError(HelpImageDownloader.BitmapRequest request, TransactionError errCode, Exception e) {

                dialog.dismiss();
            }

            @Override
            public void onConnectionAborted(HelpImageDownloader.BitmapRequest request) {

                dialog.dismiss();
            }
        });
    }

    private void showSelectionList(ArrayList items, boolean addToStack, ChoiceFragment.ItemCallback itemCallback) {
        ChoiceFragment<Object> selectionFragment = createSelectionFragment(items, itemCallback);
        showFragment(selectionFragment, addToStack);
    }

    /**
     * Adds, rather than replaces, the fragment in the shared container, optionally recording a
     * back stack entry. It then redraws the breadcrumb title.
     */
    private void showFragment(BaseFragment selectionFragment, boolean addToStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.obd_installation_help_fragment_container, selectionFragment, null);
        if (addToStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();

        updateBreadcrumbs();
    }

    private void showManufacturers(final OBDIIPortInfo.Cars.Manufacturer[] manufacturers) {

        ArrayList<Object> items = new ArrayList<Object>();
        for (int i = 0; i < manufacturers.length; i++) {
            items.add(manufacturers[i]);
        }

        // The manufacturer list is not put on the back stack, so it stays as the base level
        // beneath every later fragment.
        showSelectionList(items, false, new ChoiceFragment.ItemCallback<OBDIIPortInfo.Cars.Manufacturer>() {
            @Override
            public void onItemSelected(OBDIIPortInfo.Cars.Manufacturer item) {
                showModels(item, item.getModels());
            }
        });
    }

    private void showModels(OBDIIPortInfo.Cars.Manufacturer manufacturer, final OBDIIPortInfo.Cars.Model[] models) {

        final String manufacturerName = manufacturer.getName();
        // Choosing a manufacturer starts a new path. For example, choosing "A" leaves breadcrumbs
        // as ["A"].
        breadcrumbs.clear();
        breadcrumbs.add(manufacturer.getName());

        // A single model skips the model selection step
        if (models.length == 1) {
            OBDIIPortInfo.Cars.Model model = models[0];
            showYears(manufacturerName, model, model.getYears());
        } else {
            ArrayList<Object> items = new ArrayList<Object>();
            for (int i = 0; i < models.length; i++) {
                // Null entries in the model array are left out of the list.
                if (models[i] != null)
                    items.add(models[i]);
            }

            showSelectionList(items, true, new ChoiceFragment.ItemCallback<OBDIIPortInfo.Cars.Model>() {
                @Override
                public void onItemSelected(final OBDIIPortInfo.Cars.Model model) {

                    showYears(manufacturerName, model, model.getYears());
                }
            });
        }
    }

    private void showYears(final String manufacturerName, final OBDIIPortInfo.Cars.Model model, final OBDIIPortInfo.Cars.Year[] years) {
        // The model name is added even when the model list was skipped because there was only one
        // model.
        breadcrumbs.add(model.getName());

        // A single year goes straight to the image download with no year list. For a manufacturer
        // with one model and one year, breadcrumbs become [maker, model, year title], and only the
        // detail fragment is on the back stack.
        if (years.length == 1) {
            loadPortDetails(manufacturerName, model.getName(), years[0]);
        } else {
            ArrayList<Object> items = new ArrayList<Object>();
            for (int i = 0; i < years.length; i++) {
                items.add(years[i]);
            }

            showSelectionList(items, true, new ChoiceFragment.ItemCallback<OBDIIPortInfo.Cars.Year>() {
                @Override
                public void onItemSelected(final OBDIIPortInfo.Cars.Year year) {

                    loadPortDetails(manufacturerName, model.getName(), year);

                }
            });
        }
    }

    /**
     * The spinner is shown while the request runs and dismissed on every outcome. Only a
     * successful end stores portInfo and shows the manufacturer list, so an error leaves the
     * container empty.
     */
    private void loadManufacturers() {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Loading..");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        new OBDIIPortInfoRequest(new ConnectionListener<TransactionError, OBDIIPortInfoRequest>() {
            @Override
            public void onConnectionStart(OBDIIPortInfoRequest request) {
                dialog.show();
            }

            @Override
            public void onConnectionEnd(OBDIIPortInfoRequest request) {

                dialog.dismiss();

                portInfo = request.getPortInfo();

                showManufacturers(portInfo.getCars().getManufacturers());
            }

            @Override
            public void onConnectionError(OBDIIPortInfoRequest request, TransactionError errCode, Exception e) {

                dialog.dismiss();
            }

            @Override
            public void onConnectionAborted(OBDIIPortInfoRequest request) {
                dialog.dismiss();
            }

        }).start2();
    }

    /**
     * Joins the labels newest first with a blue "<" between them, escaped as &lt; so the HTML
     * parser keeps it as text. ["Ford", "Focus"] renders as "Focus < Ford". Any exception from
     * rendering is ignored.
     */
    private void updateBreadcrumbs() {

        StringBuilder sb = new StringBuilder();
        for (int i = breadcrumbs.size()-1; i >= 0; i--) {
            if (sb.length() > 0)  {
                sb.append(" <font color=#006db8>&lt;</font> ");
            }
            sb.append(breadcrumbs.get(i));
        }

        if (titleView != null)
            try {
                titleView.setText(HtmlCompat.getImpl().toSpanned(sb.toString(), 0));
            } catch (Exception e) {}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Read after super.onBackPressed so the count reflects the pop that just took place.
        final int entryCount = getSupportFragmentManager().getBackStackEntryCount();

        // Drop breadcrumbs beyond the remaining back stack entries
        try {
            // With breadcrumbs [maker, model, year] and two back stack entries left, the year
            // label is removed, leaving [maker, model].
            while (breadcrumbs.size() > entryCount)
                breadcrumbs.remove(breadcrumbs.size() - 1);
        }
        catch (Exception ex) {
            breadcrumbs.clear();
        }

        updateBreadcrumbs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isDeviceRooted reports true, the method returns before setting any layout or
        // starting the load.
        if (isDeviceRooted())
            return;


        setContentView(R.layout.obd_installation_help_activity);

        titleView = (TextView) findViewById(R.id.tv_titleContainer);

        loadManufacturers();
    }
}
