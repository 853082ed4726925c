/*
 * Shows a car's profile as a table of rows and writes the chosen values back to a Device. The
 * owner of the device picks the manufacturer, model, year, fuel type and related values from
 * server-provided catalog data. setDevice starts a manufacturers transaction; when it ends,
 * fillFromDevice copies the device's values into the rows and may auto-open one field's picker.
 * Each row's current value lives in the ProfileField constants (an id plus a view holder), so that
 * state is shared by every instance of this fragment. Tapping a row goes through the static
 * fieldListener to a selection dialog, whose choice updates the id, clears the fields ranked after
 * it and refreshes row visibility, and saveToDevice reads those ids back into the device.
 */
package com.galravo.pelrano.UI.DeviceManagement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.CarManufacturers;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.CarManufacturersTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TransactionCallback;
import app.dialog.CustomDialog;
import app.locale.Language2;
import logging.LogWriter;

import java.util.logging.Level;

import activity.BaseFragment;

public class CarProfilePropertiesFragment extends BaseFragment {
    /**
     * Device whose profile is shown. It is set by setDevice and read when filling rows and when a
     * row is tapped; onFieldClicked dereferences it, so it must be set before rows are tapped.
     */
    private Device device = null;

    /**
     * Field to open automatically once the catalog load ends. Every outcome of loadManufacturers
     * resets it to NONE, so it applies to one load only.
     */
    CarProfileActivity.AutoOpenProperty loadState = CarProfileActivity.AutoOpenProperty.NONE;
    /**
     * Optional, and each use checks for null. It must be set before setDevice to receive
     * showProgress for that load.
     */
    private ProgressListener progressListener = null;

    /**
     * Catalog snapshot taken when the fragment is created. The load callback and fillFromDevice
     * replace it with the application's current copy.
     */
    private CarManufacturers manufacturers = PelraNoApp.getInstance2().getManufacturers();
    private TableLayout container = null;
    /**
     * List inside the open selection dialog. It is replaced each time showSelectionDialog runs and
     * is used by its click handler to post the delayed dismiss.
     */
    private ListView listView = null;

    /**
     * Selection dialog currently shown, or null once the delayed dismiss has run.
     */
    private Dialog dialog = null;

    /**
     * Constants arranged by their index value, filled by initViews; createContentView adds the
     * rows in this order.
     */
    private static ProfileField[] orderedFields;

    /**
     * Each constant is one table row. index is both the row position and the rank used by
     * clearDependentFields, where selecting a field clears the fields with a higher index. id
     * holds the current value as text, and viewContainer holds the row views; because enum
     * constants are single shared instances, both act as static state.
     */
    protected enum ProfileField {
        MANUFACTURER(0, true, FieldViewHolder.TYPE_SELECTOR, R.string.car_profile_manufacturer, R.string.car_profile_hint_selection),
        MODEL(1, true, FieldViewHolder.TYPE_SELECTOR, R.string.car_profile_model, R.string.car_profile_hint_selection),
        YEAR(2, true, FieldViewHolder.TYPE_SELECTOR, R.string.car_profile_year,R.string.car_profile_hint_selection),
        FUEL_TYPE(3, true, FieldViewHolder.TYPE_SELECTOR, R.string.car_profile_fuel_type,R.string.car_profile_hint_selection),
        ENGINE_VOLUME(4, true, FieldViewHolder.TYPE_SELECTOR, R.string.car_profile_engine_volume,R.string.car_profile_hint_selection),
        /**
         * Only editor row: its value is typed rather than picked, and saveToDevice reads it from
         * the edit text, not from id.
         */
        MILEAGE(5, true, FieldViewHolder.TYPE_EDITOR, R.string.car_profile_mileage,R.string.car_profile_mileage_hint),
        BATTERY_PACK(6, false, FieldViewHolder.TYPE_SELECTOR, R.string.car_profile_battery_pack,R.string.car_profile_hint_selection),
        ELECTRIC_ENGINE(7, false, FieldViewHolder.TYPE_SELECTOR, R.string.car_profile_electric_engine,R.string.car_profile_hint_selection),
        FUEL_CONSUMPTION(8, false, FieldViewHolder.TYPE_SELECTOR, R.string.car_profile_fuel_usage,R.string.car_profile_hint_selection),
        CAR_SYMBOL(9, false, FieldViewHolder.TYPE_SELECTOR, R.string.car_profile_car_symbol,R.string.car_profile_hint_selection);


        public final int index;
        public final boolean isInitialyVisible;
        public final int type;
        public final int titleResourceId;
        public final int hintResourceId;
        /**
         * An empty string means nothing is chosen. isFieldHidden tests it with isEmpty, and
         * resetFields puts it back.
         */
        public String id = "";
        public FieldViewHolder viewContainer;


        ProfileField(int index, boolean isVisible, int type, int titleResourceId, int hintResourceId) {
            this.index = index;
            this.isInitialyVisible = isVisible;
            this.type = type;
            this.titleResourceId = titleResourceId;
            this.hintResourceId = hintResourceId;
        }

        /**
         * Creates a fresh view holder for every constant, replacing any from an earlier view, and
         * stores each constant at orderedFields[index]. Indexes must be distinct and within 0..9
         * for the array to be complete.
         */
        public static void initViews(LayoutInflater inflater) {
            orderedFields = new ProfileField[values().length];
            for (ProfileField f : values()) {
                f.createViewContainer(inflater);
                orderedFields[f.index] = f;
            }
        }

        /**
         * Enables each value view and shows the arrow icon only when the device's owner flag is
         * set; non-owners get the disabled hint and no icon. The arrow goes on the left for
         * right-to-left locales and on the right otherwise. A NullPointerException for one field
         * is swallowed, so the loop continues with the next field.
         */
        public static void applyDeviceState(Device device) {
            for (ProfileField f : values()) {
                try {
                    f.viewContainer.valueView.setEnabled(device.isOwner());
                    f.viewContainer.valueView.setHint(device.isOwner() ? TextBundleManager.getInstance().getText2(R.string.car_profile_hint_selection) : TextBundleManager.getInstance().getText2(R.string.car_profile_hint_selection_disabled));
                    if(Language2.isRtl(PelraNoApp.getInstance2())){
                        f.viewContainer.valueView.setCompoundDrawablesWithIntrinsicBounds(device.isOwner() ? PelraNoApp.getInstance2().getDrawable(R.drawable.ico_event_arrow) : null, null, null, null);
                    }else {
                        f.viewContainer.valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, device.isOwner() ? PelraNoApp.getInstance2().getDrawable(R.drawable.ico_event_arrow_right) : null, null);
                    }
                }catch (NullPointerException e){}
            }
        }

        public void createViewContainer(LayoutInflater inflater) {
            viewContainer = new FieldViewHolder(this, inflater);
            // Initial visibility comes from the constructor flag. The rows with index 6 to 9 start
            // hidden until refreshFieldVisibility or fillFromDevice shows them.
            setVisible(isInitialyVisible);
        }

        /**
         * Does nothing once onDestroyView has dropped the holder, so visibility calls made after
         * the view is gone are ignored.
         */
        public void setVisible(boolean isVisible) {
            if (viewContainer != null && viewContainer.rootView != null ) {
                // GONE rather than INVISIBLE, so a hidden row takes no space in the table.
                viewContainer.rootView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Static because the enum-owned row click handlers, which hold no fragment reference, call it.
     * createContentView installs it and onDestroyView clears it.
     */
    private static FieldListener fieldListener = null;

    /**
     * Decides whether a tap on a row is ignored because a value it depends on is missing. With
     * MANUFACTURER.id empty, MODEL and every field listed under YEAR are hidden. With a
     * manufacturer but an empty MODEL.id, MODEL is allowed but YEAR, FUEL_TYPE, ENGINE_VOLUME,
     * BATTERY_PACK and ELECTRIC_ENGINE are not; other fields are never hidden by this check.
     */
    private boolean isFieldHidden(ProfileField field) {
        switch (field) {
            case MODEL:
                return ProfileField.MANUFACTURER.id.isEmpty();
            case YEAR:
            case FUEL_TYPE:
            case ENGINE_VOLUME:
            case BATTERY_PACK:
            case ELECTRIC_ENGINE:
                return ProfileField.MANUFACTURER.id.isEmpty() || ProfileField.MODEL.id.isEmpty();
        }
        return false;
    }

    /**
     * Fetches the manufacturer catalog through CarManufacturersTransaction, and the callback reads
     * the result from the application object rather than from the transaction. Every outcome
     * notifies the progress listener, if one is set, and resets loadState to NONE.
     */
    private void loadManufacturers() {
        if (progressListener != null) progressListener.showProgress();

        new CarManufacturersTransaction(new TransactionCallback<RequestBody, CarManufacturers>() {
            @Override
            public void onConnectionAborted(AbstractAppTransaction<RequestBody, CarManufacturers> requestTransaction) {
                // Aborted and failed loads skip fillFromDevice, so the rows keep whatever they
                // showed before.
                setLoadState(CarProfileActivity.AutoOpenProperty.NONE);
                if (progressListener != null) progressListener.onProgressAborted();
            }

            @Override
            public void onConnectionEnd(AbstractAppTransaction<RequestBody, CarManufacturers> requestTransaction) {
                if (progressListener != null) progressListener.hideProgress();
                try {
                    // Re-read here because the result is taken from the application, not from the
                    // callback argument.
                    manufacturers = PelraNoApp.getInstance2().getManufacturers();
                    fillFromDevice(device);
                    // A pending auto-open runs only after the rows are filled, so the picker sees
                    // the device's current values. hasActivity avoids showing a dialog for a
                    // detached fragment.
                    if (loadState != CarProfileActivity.AutoOpenProperty.NONE) {
                        if (fieldListener != null && hasActivity()) {
                            fieldListener.onFieldClicked(loadState.getFieldType());
                        }
                    }
                } catch (Exception e) {
                    LogWriter.logExceptionTag(Level.WARNING, "Unable to process GetCarManufacturers", e, "CarProfilePropertiesFragment");
                } finally {
                    // The finally block clears the pending field even when filling or opening
                    // throws, so it never fires on a later load.
                    setLoadState(CarProfileActivity.AutoOpenProperty.NONE);
                }
            }

            @Override
            public void onConnectionError(AbstractAppTransaction<RequestBody, CarManufacturers> requestTransaction, ResponseError error, Exception exception) {
                setLoadState(CarProfileActivity.AutoOpenProperty.NONE);
                if (progressListener != null) progressListener.onProgressFailed();
            }

            @Override
            public void onConnectionStart(AbstractAppTransaction<RequestBody, CarManufacturers> requestTransaction) {
            }
        }).start2();
    }

    /**
     * Copies the device's stored values into the rows after clearing all ids and texts. Each value
     * is resolved against the catalog in dependency order: manufacturer, then the model under it,
     * then year, electric motor, battery pack, engine volume and fuel type under both ids. A value
     * the catalog does not know leaves that field empty. Mileage, fuel consumption and car symbol
     * are copied without a catalog lookup.
     */
    private void fillFromDevice(Device device) {
        if (device == null) return;
        resetFields();
        ProfileField.applyDeviceState(device);
        manufacturers = PelraNoApp.getInstance2().getManufacturers();
        // An unknown or missing manufacturer yields null, which sends control to the else branch
        // and leaves every catalog-backed field empty.
        CarManufacturers.Manufacturer m = manufacturers.getManufacturer(device.getManufacturer());
        if (m != null) {
            ProfileField.MANUFACTURER.id = m.getId();
            ProfileField.MANUFACTURER.viewContainer.setText2(m.getName());

            CarManufacturers.AbstractCarField model = m.findModel(device.getModel());
            if (model != null) {
                ProfileField.MODEL.id = model.getId();
                ProfileField.MODEL.viewContainer.setText2(model.getName());
            }

            // Looked up even when the model was not found; MODEL.id then stays empty from
            // resetFields.
            String year = manufacturers.findYear(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id, device.getCarModelProductionYear());

            if (year != null) {
                ProfileField.YEAR.id = year;
                ProfileField.YEAR.viewContainer.setText2(year);
            }

            String ms = manufacturers.findElectricMotor(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id, device.getElectricMotorId());
            if (ms != null) {
                ProfileField.ELECTRIC_ENGINE.id = ms;
                ProfileField.ELECTRIC_ENGINE.viewContainer.setText2(ms);
            }

            String bp = manufacturers.findBatteryPack(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id, device.getBatteryPackId());
            if (bp != null) {
                ProfileField.BATTERY_PACK.id = bp;
                ProfileField.BATTERY_PACK.viewContainer.setText2(bp);
            }

            String volume = manufacturers.findEngineVolume(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id, device.getEngineVolume());
            if (volume != null) {
                ProfileField.ENGINE_VOLUME.id = volume;
                ProfileField.ENGINE_VOLUME.viewContainer.setText2(volume);
            }

            // The device's fuel type is passed as the text of its server id so it can be matched
            // against the model's allowed types.
            Device.FuelType fuelType = manufacturers.getFuelType(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id, String.valueOf(device.getFuelType().serverID));
            if (fuelType != null) {
                ProfileField.FUEL_TYPE.id = String.valueOf(fuelType.serverID);
                ProfileField.FUEL_TYPE.viewContainer.setText2(TextBundleManager.getInstance().getText2(fuelType.textResourceID));
            } else if (!TextUtils.isEmpty(ProfileField.MODEL.id)) {
                Device.FuelType[] ftypes = manufacturers.getFuelTypes(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id);
                if (ftypes != null && ftypes.length > 0) {
                    ProfileField.FUEL_TYPE.id = String.valueOf(ftypes[0].serverID);
                    ProfileField.FUEL_TYPE.viewContainer.setText2(TextBundleManager.getInstance().getText2(ftypes[0].textResourceID));
                }
            }

            // Runs after FUEL_TYPE is set because the visibility of engine volume, battery pack
            // and electric engine depends on it.
            refreshFieldVisibility();
        } else {


           // Without a known manufacturer, only the fuel consumption row's visibility is updated;
           // it is shown for every provider except the one compared here.
           ProfileField.FUEL_CONSUMPTION.setVisible(PelraNoApp.getInstance2().getSettings().getProvider() != AppSettings.Provider.PELEPHONE);
        }

        // Float.toString turns a zero into "0.0"; the check below shows no text for zero, so the
        // row falls back to its hint.
        ProfileField.FUEL_CONSUMPTION.id = Float.toString(device.getFuelConsumption());
        ProfileField.FUEL_CONSUMPTION.viewContainer.setValueText(0 != device.getFuelConsumption() ? ProfileField.FUEL_CONSUMPTION.id : null);

        ProfileField.MILEAGE.id = device.getMileage();
        ProfileField.MILEAGE.viewContainer.setText2(device.getMileage());
        // Mileage is editable only by the owner; the selector rows get the same rule in
        // applyDeviceState.
        ProfileField.MILEAGE.viewContainer.editText.setEnabled(device.isOwner());
        // The car symbol id is stored, but its row text is not set here.
        ProfileField.CAR_SYMBOL.id = device.getCarSymbolIdText();
    }

    /**
     * Sets row visibility from the provider setting and the chosen fuel type. A null fuel type
     * counts as combustion, so the electric rows are hidden and engine volume is hidden too.
     * HYBRID keeps engine volume visible and shows battery pack and electric engine only if the
     * catalog lists packs or motors for the model. ELECTRIC hides engine volume.
     */
    private void refreshFieldVisibility() {
        // Returns early before the catalog is loaded, leaving the initial visibility.
        if (manufacturers == null) return;

        ProfileField.CAR_SYMBOL.setVisible(PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.PELEPHONE);

        Device.FuelType fuelType = manufacturers.getFuelType(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id, ProfileField.FUEL_TYPE.id);
        final boolean isCombustionEngine = !(fuelType == Device.FuelType.ELECTRIC || fuelType == Device.FuelType.HYBRID);
        ProfileField.ENGINE_VOLUME.setVisible(fuelType != null && fuelType != Device.FuelType.ELECTRIC);
        ProfileField.FUEL_CONSUMPTION.setVisible(PelraNoApp.getInstance2().getSettings().getProvider() != AppSettings.Provider.PELEPHONE);

        if (isCombustionEngine) {
            ProfileField.ELECTRIC_ENGINE.setVisible(false);
            ProfileField.BATTERY_PACK.setVisible(false);
        } else {
            String[] packs = manufacturers.getBatteryPacks(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id);
            String[] engines = manufacturers.getElectricMotors(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id);
            ProfileField.ELECTRIC_ENGINE.setVisible(engines != null && engines.length > 0);
            ProfileField.BATTERY_PACK.setVisible(packs != null && packs.length > 0);
        }
    }

    /**
     * Clears the value id of every field, including mileage and car symbol, and empties both text
     * views of every row that still has a holder.
     */
    private void resetFields() {
        for (ProfileField f : ProfileField.values()) {
            f.id = "";
            if (f.viewContainer != null)
                f.viewContainer.setText2(null);
        }
    }

    /**
     * Called after a selection to invalidate fields that depend on the one just changed. Fields
     * with a higher index than masterField are cleared, while mileage and car symbol are never
     * touched. When the master is MODEL or YEAR, FUEL_TYPE keeps a type still allowed for the
     * model or else takes the first allowed type. Example: selecting MODEL (index 1) clears YEAR,
     * ENGINE_VOLUME, BATTERY_PACK, ELECTRIC_ENGINE and FUEL_CONSUMPTION, keeps MANUFACTURER and
     * revalidates FUEL_TYPE.
     */
    private void clearDependentFields(ProfileField masterField) {
        if (masterField == null) return;
        for (ProfileField f : ProfileField.values()) {
            switch (f) {
                case CAR_SYMBOL:
                case MILEAGE:
                    break;
                case FUEL_TYPE:
                    // The loop below iterates fTypes without a null check, so the catalog must
                    // return an array when the master is MODEL or YEAR.
                    Device.FuelType[] fTypes = manufacturers.getFuelTypes(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id);
                    boolean isIllegal = true;
                    if (masterField == ProfileField.MODEL || masterField == ProfileField.YEAR) {
                        for (Device.FuelType aType : fTypes) {
                            // Matching compares the server id text with FUEL_TYPE.id, ignoring
                            // case.
                            if (String.valueOf(aType.serverID).equalsIgnoreCase(ProfileField.FUEL_TYPE.id)) {
                                isIllegal = false;
                                break;
                            }
                        }
                        // With an empty list, an unmatched fuel type is left as it was.
                        if (fTypes.length > 0 && isIllegal) {
                            ProfileField.FUEL_TYPE.id = String.valueOf(fTypes[0].serverID);
                            ProfileField.FUEL_TYPE.viewContainer.setText2(TextBundleManager.getInstance().getText2(fTypes[0].textResourceID));
                        }
                        break;
                    }
                // FUEL_TYPE also falls through to here when the master is MANUFACTURER, FUEL_TYPE
                // or ENGINE_VOLUME. With MANUFACTURER (index 0) it is cleared; with FUEL_TYPE (3)
                // or ENGINE_VOLUME (4) it is kept, since its index is not greater.
                default:
                    if (f.index > masterField.index) {
                        f.id = "";
                        f.viewContainer.setText2(null);
                    }
            }
        }
        // Visibility is recomputed after every clear because fuel type and model may have changed.
        refreshFieldVisibility();
    }

    /**
     * Opens a full-screen list of choices for a field and reports the tapped item to listener. A
     * null or empty list opens nothing. Any exception while building the dialog is logged, and no
     * dialog appears.
     */
    private <T> void showSelectionDialog(final ProfileField field, final T[] list, final T selectedValue, final ValueSelectedListener<T> listener) {
        try {
            if (list == null || list.length == 0) return;
            // Position of the current value, or -1 when there is none. It is compared with ==, so
            // the preselected value must be the same object as a list element, not merely an equal
            // one.
            int ax = -1;
            if (selectedValue != null) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i] == selectedValue) {
                        ax = i;
                        break;
                    }
                }
            }

            // Car symbols use their own layout; every other list shares the plain one.
            final int resId = (list instanceof Device.CAR_SYMBOL[]) ? R.layout.car_properties_list_view_car_style : R.layout.car_properties_list_view;
            View v = getApp().getInflater(getContext()).inflate(resId, null);
            listView = v.findViewById(R.id.car_properties_list);

            ArrayAdapter<T> adapter = new ArrayAdapter<T>(getContext(), R.layout.car_properties_list_item, list) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses the recycled row when given, otherwise inflates a new one. Passing it
                    // to super.getView lets ArrayAdapter set the item's text on it.
                    if (convertView == null) {
                        convertView = PelraNoApp.getInstance2().getInflater(getContext()).inflate(R.layout.car_properties_list_item, null);
                    }
                    // Car symbol rows get a background selector and the symbol icon: on the left
                    // in right-to-left locales, on the right otherwise.
                    if (list instanceof Device.CAR_SYMBOL[]) {
                        convertView.setBackgroundResource(R.drawable.selector_list_background);
                        final boolean isRtl = Language2.isRtl(getContext());
                        Drawable drawable = getResources().getDrawable(((Device.CAR_SYMBOL) getItem(position)).drawableResourceId);
                        ((CheckedTextView) convertView).setCompoundDrawablesWithIntrinsicBounds(isRtl ? drawable : null, null, isRtl ? null : drawable, null);
                        // Converts 10 dp to pixels for the current screen; at a density of 2.0
                        // that is 20 px on each side.
                        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                        convertView.setPadding(padding, 0, padding, 0);
                    }
                    return super.getView(position, convertView, parent);
                }
            };

            listView.setAdapter(adapter);

            // Marks the current value as checked so the list opens with it highlighted; -1 skips
            // this.
            if (ax >= 0 && ax < list.length) listView.setItemChecked(ax, true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressWarnings("unchecked")
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The value is stored before the dialog closes, so the row text and dependent
                    // fields update at once.
                    if (listener != null) {
                        listener.onValueSelected(field, (T) parent.getAdapter().getItem(position));
                    }
                    // The dialog stays up for 500 ms after the tap and is then dismissed; an
                    // exception during dismiss is ignored.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            } catch (Exception e) {
                            }

                        }
                    }, 500);

                }
            });
            // Full-screen translucent theme without a title bar.
            dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            // getRootView returns the top of the inflated layout here, since the list is not yet
            // attached to a window.
            dialog.setContentView(listView.getRootView());
            dialog.show();
        } catch (Exception e) {
            LogWriter.logExceptionTag(Level.WARNING, "Unable to compose selection dialog", e, "CarProfilePropertiesFragment");
        }
    }

    /**
     * Writes the ids of all fields back into the device, passing empty ids as empty strings. A
     * null device is ignored.
     */
    public void saveToDevice(Device device) {
        if (device == null) return;

        device.setManufacturer(ProfileField.MANUFACTURER.id);
        device.setModel(ProfileField.MODEL.id);
        device.setCarModelProductionYear(ProfileField.YEAR.id);
        device.setElectricMotorId(ProfileField.ELECTRIC_ENGINE.id);
        device.setBatteryPackId(ProfileField.BATTERY_PACK.id);
        device.setEngineVolume(ProfileField.ENGINE_VOLUME.id);
        // Passed as raw text: "0" after the box is unchecked, "0.0" from fillFromDevice for zero,
        // otherwise whatever was typed in the dialog.
        device.setFuelConsumptionFromString(ProfileField.FUEL_CONSUMPTION.id);
        device.setCarSymbolId(ProfileField.CAR_SYMBOL.id);
        device.setCarSymbolId(ProfileField.CAR_SYMBOL.id);

        try {
            // An empty or non-numeric FUEL_TYPE.id makes parseInt throw; the catch logs it and
            // stores a null fuel type.
            device.setFuelType(Device.FuelType.getByServerId(Integer.parseInt(ProfileField.FUEL_TYPE.id)));
        } catch (Exception e) {
            LogWriter.logException(Level.WARNING, "Unable to parse fuel type " + ProfileField.FUEL_TYPE.id, e);
            device.setFuelType(null);
        } finally {
            // Runs after either branch: when the provider compared here is active and the result
            // is NDEF, gasoline is stored instead.
            if( device.getFuelType() == Device.FuelType.NDEF
                    && PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.PELEPHONE) {
                device.setFuelType(Device.FuelType.GASOLINE);
            }
        }

        try {
            // Mileage comes from the edit text rather than MILEAGE.id, so typed changes are saved.
            // If the row has no view holder, the exception is logged and the device keeps its old
            // mileage.
            device.setMileage(ProfileField.MILEAGE.viewContainer.editText.getText().toString());
        } catch (Exception e) {
            LogWriter.logDefault(Level.SEVERE, "Unable to set device mileage");
        }
    }


    /**
     * Bridge from the shared row views to the current fragment; the row handlers shown here ignore
     * both return values.
     */
    private interface FieldListener {
        // return true if field click is consumed and no further processing is needed
        boolean onFieldClicked(ProfileField field);

        // return true if value is accepted
        boolean onFieldTextChanged(ProfileField field, CharSequence sequence);
    }

    /**
     * Receives the tapped item of a selection dialog, before the dialog is dismissed.
     */
    private interface ValueSelectedListener<T> {
        void onValueSelected(ProfileField field, T value);
    }

    /**
     * Builds one row from car_properties_item and wires it by type. Selector rows show the value
     * text view and forward taps to fieldListener. Editor rows show an edit text, focus it on tap
     * and forward every text change. The row's tag is its ProfileField, which the handlers read
     * back.
     */
    private static class FieldViewHolder {
        public final static int TYPE_SELECTOR = 0;
        public final static int TYPE_EDITOR = 1;

        private View rootView = null;
        private EditText editText = null;
        private TextView valueView = null;
        private TextView titleView = null;

        public FieldViewHolder(final ProfileField profileField, LayoutInflater inflater) {
            rootView = inflater.inflate(R.layout.car_properties_item, null);

            editText = rootView.findViewById(R.id.car_profile_item_value_et);
            // Both views get the same hint, though only the one matching the row type is visible.
            editText.setHint(TextBundleManager.getInstance().getText2(profileField.hintResourceId));
            titleView = rootView.findViewById(R.id.car_profile_item_title);
            titleView.setText(TextBundleManager.getInstance().getText2(profileField.titleResourceId));
            valueView = rootView.findViewById(R.id.car_profile_item_value_tv);
            valueView.setHint(TextBundleManager.getInstance().getText2(profileField.hintResourceId));

            // The tag lets the shared click and text handlers find the field a row belongs to.
            rootView.setTag(profileField);
            switch (profileField.type) {
                case TYPE_SELECTOR:
                    editText.setVisibility(View.GONE);
                    valueView.setVisibility(View.VISIBLE);
                    // The row can take focus for key navigation but not from touch, so a tap acts
                    // as a click straight away.
                    rootView.setFocusableInTouchMode(false);
                    rootView.setFocusable(true);
                    rootView.setClickable(true);
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Permission and dependency checks happen in the listener; after
                            // onDestroyView clears it, a tap does nothing.
                            if (fieldListener != null) {
                                fieldListener.onFieldClicked((ProfileField) v.getTag());
                            }
                        }
                    });
                    break;
                case TYPE_EDITOR:
                    editText.setVisibility(View.VISIBLE);
                    valueView.setVisibility(View.GONE);
                    rootView.setFocusableInTouchMode(false);
                    rootView.setFocusable(false);
                    rootView.setClickable(false);
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Ownership is checked against the device selected in
                                // DeviceManager, not against the fragment's own device.
                                if (!DeviceManager.getInstance().getSelectedDevice().isOwner())
                                    return;
                                // Focus is moved first, then the soft keyboard is requested; any
                                // exception is logged.
                                editText.requestFocus();
                                ((InputMethodManager) PelraNoApp.getInstance2().getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            } catch (Exception e) {
                                LogWriter.logExceptionTag(Level.WARNING, "Unable to gain focus and softInput to etValueView field", e, "CarProfilePropertiesFragment");
                            }
                        }
                    });
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // DO NOTHING
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (fieldListener != null) {
                                // Every keystroke reaches the listener, and its result does not
                                // change the text.
                                fieldListener.onFieldTextChanged((ProfileField) rootView.getTag(), s);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // DO NOTHING
                        }
                    });

                    if (profileField == ProfileField.MILEAGE) {
                        // Numeric input for mileage, combined with the multi-line flag.
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    }
                    break;
            }
        }

        /**
         * Sets only the value text view and leaves the edit text alone; fuel consumption uses it,
         * with null showing the hint.
         */
        public void setValueText(CharSequence text) {
            valueView.setText(text);
        }

        /**
         * Sets both views, so the row shows the value whichever type it is. For non-empty text the
         * cursor moves to the end: after "120000" it sits at position 6. Null or empty text clears
         * both views and skips the selection.
         */
        public void setText2(CharSequence text) {
            editText.setText(text);
            if (!TextUtils.isEmpty(text)) {
                editText.setSelection(text.length());
            }
            valueView.setText(text);
        }
    }

    /**
     * Read when the catalog load ends; see loadManufacturers.
     */
    public void setLoadState(CarProfileActivity.AutoOpenProperty loadState) {
        this.loadState = loadState;
    }

    /**
     * Stores the device and starts a catalog load. The rows are filled only when that load ends,
     * not here.
     */
    public void setDevice(Device selectedDevice) {
        this.device = selectedDevice;
        loadManufacturers();
    }

    protected void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = new TableLayout(inflater.getContext());
        this.container.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        // Column 0 stretches to fill the table width.
        this.container.setColumnStretchable(0, true);

        fieldListener = new FieldListener() {
            @Override
            public boolean onFieldClicked(final ProfileField field) {
                // Returns false and ignores the tap when the catalog is missing, the owner flag is
                // false, the fragment has no activity or the field depends on an unset value.
                // Otherwise it returns true, including for MILEAGE, which has no case here.
                if (manufacturers == null || !device.isOwner() || !hasActivity() || isFieldHidden(field))
                    return false;
                switch (field) {
                    case MANUFACTURER:
                        // The current manufacturer is looked up by id so the dialog can highlight
                        // it; choosing one clears every later field except mileage and car symbol.
                        showSelectionDialog(field, manufacturers.getManufacturers(), manufacturers.getManufacturer(ProfileField.MANUFACTURER.id), new ValueSelectedListener<CarManufacturers.Manufacturer>() {
                            @Override
                            public void onValueSelected(ProfileField field, CarManufacturers.Manufacturer value) {
                                ProfileField.MANUFACTURER.id = value.getId();
                                ProfileField.MANUFACTURER.viewContainer.setText2(value.getName());
                                clearDependentFields(ProfileField.MANUFACTURER);
                            }
                        });
                        break;
                    case MODEL:
                        showSelectionDialog(field, manufacturers.getModels(ProfileField.MANUFACTURER.id), manufacturers.getModel(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id), new ValueSelectedListener<CarManufacturers.Model>() {
                            @Override
                            public void onValueSelected(ProfileField field, CarManufacturers.Model value) {
                                ProfileField.MODEL.id = value.getId();
                                ProfileField.MODEL.viewContainer.setText2(value.getName());
                                clearDependentFields(ProfileField.MODEL);
                            }
                        });
                        break;
                    case YEAR:
                        // The years offered depend on both manufacturer and model.
                        showSelectionDialog(field, manufacturers.getYears(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id)
                                , manufacturers.findYear(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id, ProfileField.YEAR.id)
                                , new ValueSelectedListener<String>() {
                                    @Override
                                    public void onValueSelected(ProfileField field, String value) {
                                        ProfileField.YEAR.id = value;
                                        ProfileField.YEAR.viewContainer.setText2(value);
                                        clearDependentFields(ProfileField.YEAR);
                                    }
                                }
                        );
                        break;
                    case FUEL_TYPE:
                        // Picking a fuel type clears ENGINE_VOLUME, BATTERY_PACK, ELECTRIC_ENGINE
                        // and FUEL_CONSUMPTION, and refreshes which engine rows are visible.
                        showSelectionDialog(field, manufacturers.getFuelTypes(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id)
                                , manufacturers.getFuelType(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id, ProfileField.FUEL_TYPE.id)
                                , new ValueSelectedListener<Device.FuelType>() {
                                    @Override
                                    public void onValueSelected(ProfileField field, Device.FuelType value) {
                                        ProfileField.FUEL_TYPE.id = String.valueOf(value.serverID);
                                        ProfileField.FUEL_TYPE.viewContainer.setText2(TextBundleManager.getInstance().getText2(value.textResourceID));
                                        clearDependentFields(ProfileField.FUEL_TYPE);
                                    }
                                }
                        );
                        break;
                    case ENGINE_VOLUME:
                        showSelectionDialog(field, manufacturers.getEngineVolumes(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id)
                                , manufacturers.findEngineVolume(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id, ProfileField.ENGINE_VOLUME.id)
                                , new ValueSelectedListener<String>() {
                                    @Override
                                    public void onValueSelected(ProfileField field, String value) {
                                        ProfileField.ENGINE_VOLUME.id = value;
                                        ProfileField.ENGINE_VOLUME.viewContainer.setText2(value);
                                        // A new engine volume (index 4) clears battery pack,
                                        // electric engine and fuel consumption.
                                        clearDependentFields(ProfileField.ENGINE_VOLUME);
                                    }
                                }
                        );
                        break;
                    case BATTERY_PACK:
                        showSelectionDialog(field, manufacturers.getBatteryPacks(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id)
                                , manufacturers.findBatteryPack(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id, ProfileField.BATTERY_PACK.id)
                                , new ValueSelectedListener<String>() {
                                    @Override
                                    public void onValueSelected(ProfileField field, String value) {
                                        // Battery pack and electric motor choices update only
                                        // their own field. They do not call clearDependentFields,
                                        // so visibility is not recomputed.
                                        ProfileField.BATTERY_PACK.id = value;
                                        ProfileField.BATTERY_PACK.viewContainer.setText2(value);
                                    }
                                }
                        );
                        break;
                    case ELECTRIC_ENGINE:
                        showSelectionDialog(field, manufacturers.getElectricMotors(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id)
                                , manufacturers.findElectricMotor(ProfileField.MANUFACTURER.id, ProfileField.MODEL.id, ProfileField.ELECTRIC_ENGINE.id)
                                , new ValueSelectedListener<String>() {
                                    @Override
                                    public void onValueSelected(ProfileField field, String value) {
                                        ProfileField.ELECTRIC_ENGINE.id = value;
                                        ProfileField.ELECTRIC_ENGINE.viewContainer.setText2(value);
                                    }
                                }
                        );
                        break;
                    case FUEL_CONSUMPTION:
                        // Fuel consumption is edited in a separate OK/Cancel dialog with a
                        // checkbox that switches the value on or off.
                        LayoutInflater inf = getApp().getInflater(getContext());
                        View view = inf.inflate(R.layout.car_properties_fuel_consumption, null);
                        TextView tv = view.findViewById(R.id.car_profile_fuelc_togle_desc);
                        tv.setText(TextBundleManager.getInstance().getText2(R.string.car_profile_fuel_usage_dialog_value_title));
                        final CheckBox chb = view.findViewById(R.id.car_profile_fuelc_chb);
                        final EditText editText = view.findViewById(R.id.car_properties_fuelc_et);
                        final View changeView = view.findViewById(R.id.car_profile_fuelc_change_view);
                        tv = view.findViewById(R.id.car_profile_fuelc_value_type);
                        tv.setText(MeasurementType.FUEL_CONSUMPTION.defaultUnitType.getLabel());
                        // A missing or unparsable id leaves fc at 0, which means off.
                        float fc = 0;
                        try {
                            fc = Float.parseFloat(ProfileField.FUEL_CONSUMPTION.id);
                        } catch (Exception e) {
                            // DO NOTHING
                        }
                        chb.setChecked(0 != fc);
                        // Shown with one decimal in the app's locale: 7.46 becomes "7.5", or "7,5"
                        // in a locale with a comma separator.
                        editText.setText(0 != fc ? String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(), "%.1f", fc) : null);
                        editText.setEnabled(chb.isChecked());
                        changeView.setVisibility(chb.isChecked() ? View.VISIBLE : View.GONE);
                        editText.setSelectAllOnFocus(true);
                        chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                editText.setEnabled(isChecked);
                                changeView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                                // Checking the box focuses the field and toggles the soft
                                // keyboard; unchecking only disables the field and hides the input
                                // area.
                                if (isChecked) {
                                    try {
                                        editText.setFocusable(true);
                                        editText.setFocusableInTouchMode(true);
                                        editText.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) PelraNoApp.getInstance2().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            imm.toggleSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
                                        }
                                    } catch (Exception e) {
                                        LogWriter.logExceptionTag(Level.WARNING, "Unable to gain focus and softInput to editText field", e, "CarProfilePropertiesFragment");
                                    }
                                }
                            }
                        });

                        // Not cancelable, so the dialog closes only through its buttons.
                        new CustomDialog.Builder()
                                .setCustomView(view)
                                .setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
                                .setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
                                .setCancelable(false)
                                .setClickListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only OK stores a value. A checked box stores the typed
                                        // text as entered, even if empty; an unchecked box stores
                                        // "0" and clears the row text so the hint shows.
                                        if (DialogInterface.BUTTON_POSITIVE == which) {
                                            if (chb.isChecked()) {
                                                ProfileField.FUEL_CONSUMPTION.id = editText.getText().toString();
                                                ProfileField.FUEL_CONSUMPTION.viewContainer.setValueText(ProfileField.FUEL_CONSUMPTION.id);
                                            } else {
                                                ProfileField.FUEL_CONSUMPTION.id = "0";
                                                ProfileField.FUEL_CONSUMPTION.viewContainer.setValueText(null);
                                            }
                                        }
                                        // The keyboard is hidden on either button before the
                                        // dialog is dismissed.
                                        try {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (imm != null) {
                                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                            }
                                        } catch (Exception e) {
                                            LogWriter.logExceptionTag(Level.WARNING, "Unable to hide focus and softInput to editText field", e, "CarProfilePropertiesFragment");
                                        }
                                        dialog.dismiss();
                                    }
                                }).create(getContext()).show();

                        break;
                    case CAR_SYMBOL:
                        // All car symbols are offered, and the current one is found from the
                        // stored id text.
                        showSelectionDialog(field, Device.CAR_SYMBOL.values()
                                , Device.CAR_SYMBOL.getByIdString(ProfileField.CAR_SYMBOL.id)
                                , new ValueSelectedListener<Device.CAR_SYMBOL>() {
                                    @Override
                                    public void onValueSelected(ProfileField field, Device.CAR_SYMBOL value) {
                                        // Only the id changes; the row's text is left as it is.
                                        ProfileField.CAR_SYMBOL.id = String.valueOf(value.id);
                                    }
                                }
                        );
                        break;
                }
                return true;
            }

            @Override
            public boolean onFieldTextChanged(ProfileField field, CharSequence text) {
                // Text changes are accepted only while a device is set and its owner flag is true;
                // the edit text itself is not reverted here.
                return getDevice() != null && getDevice().isOwner();

            }
        };

        // Row texts from an earlier view are not carried over, while the ids stay in the enum
        // until resetFields runs.
        ProfileField.initViews(inflater);
        // addView at f.index works because fields are added in index order, so each index equals
        // the current child count.
        for (ProfileField f : orderedFields) this.container.addView(f.viewContainer.rootView, f.index);
        return this.container;
    }

    @Override
    public void onDestroyView() {
        // Drop the shared listener and rows only when they still belong to this fragment.
        if (ProfileField.MANUFACTURER.viewContainer != null && ProfileField.MANUFACTURER.viewContainer.rootView.getParent() == container) {
            fieldListener = null;
            // With the holders cleared, setVisible and resetFields skip these rows, and
            // saveToDevice logs the mileage failure instead of reading it.
            for (ProfileField f : ProfileField.values()) f.viewContainer = null;
        }
        super.onDestroyView();
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Notified by loadManufacturers: showProgress at the start, then hideProgress,
     * onProgressAborted or onProgressFailed from the matching transaction callback.
     */
    public interface ProgressListener {
        void showProgress();

        void hideProgress();

        void onProgressAborted();

        void onProgressFailed();
    }
}
