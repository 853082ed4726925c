/*
 * Shows a grid of measurement gauges and fills each gauge with the latest Measurement values. The
 * list of gauge types comes from GaugeManager for a chosen content set, then is filtered by app
 * configuration, the selected device and the provider. Measurements are read from the application
 * object on attach and replaced whenever a local measurements-sync broadcast arrives, after which
 * the grid is redrawn. The inner adapter owns the type list and the checked and selected position
 * sets, while the fragment's listener wrappers and API methods edit those sets and call
 * notifyDataSetChanged so getView restores the state. The adapter exists only after onCreateView,
 * so the API methods that touch it need the view to be created first.
 */
package com.galravo.pelrano.UI.DashBoard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.GaugeConfiguration;
import com.galravo.pelrano.Model.GaugeManager;
import com.galravo.pelrano.Model.GaugeManager.GaugeMeasurementContentSet;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.UI.CustomComponents.AbstractPelephoneGaugeContainer;
import com.galravo.pelrano.UI.CustomComponents.AbstractPelephoneGaugeContainer.OnCheckedChanged;
import com.galravo.pelrano.UI.CustomComponents.AbstractPelephoneGaugeContainer.OnSelectionChange;
import com.galravo.pelrano.UI.CustomComponents.BasicGaugeContainer;
import com.galravo.pelrano.UI.CustomComponents.DoubleGaugeContainer;
import com.galravo.pelrano.UI.CustomComponents.GagueDataPackageContainer;
import com.galravo.pelrano.UI.CustomComponents.GaugeBusinessTrip;
import com.galravo.pelrano.UI.CustomComponents.GaugeCarCompassContainer;
import com.galravo.pelrano.UI.CustomComponents.GaugeLastTravelContainer;
import com.galravo.pelrano.UI.CustomComponents.GaugeToggleContainer;
import logging.LogWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class GaugesFragment extends Fragment {
	/********************** Callbacks **********************/
	private AbstractPelephoneGaugeContainer.OnContextButtonClick contextButtonClickListener = null;
	/**
	 * Both clear flags start true and are never reassigned in this class, so checking or selecting
	 * an item first empties its set and the grid acts as single-choice for each state.
	 */
	private OnCheckedChanged checkedChangeListener = null; private boolean clearCheckedOnChange = true;
	private AbstractPelephoneGaugeContainer.OnSelectionChange selectionChangeListener = null; private boolean clearSelectionOnChange = true;
	private OnItemClickListener itemClickListener = null;
	/********************** Fields **********************/
	private GaugeMeasurementContentSet contentSet = null;
	// <editor-fold defaultstate="collapsed" desc="ReceiverGaugesLoad">
	private BroadcastReceiver measurementsSyncReceiver = null;
	/**
	 * Starts as an empty array; the sync receiver also falls back to an empty array when a
	 * broadcast carries none.
	 */
	private Measurement[] measurements = new Measurement[] {};
	// </editor-fold>
	private GaugeAdapter adapter = null;
	private GridView gaugesGrid = null;
	private ViewGroup rootView = null;
	/********************** Logic **********************/
	private void checkItem(int position) {
		// With clearing on, this replaces the check: checked {2} then checkItem(5) gives {5}, and
		// an out-of-range position such as -1 leaves the set empty, which clears the check.
		if(clearCheckedOnChange) {
			adapter.checkedPositions.clear();
		}
		if(position >= 0 && position < adapter.getCount()) {
			adapter.checkedPositions.add(position);
		}
	}
	private void selectItem(int position) {
		if(clearSelectionOnChange) {
			adapter.selectedPositions.clear();
		}
		if(position >= 0 && position < adapter.getCount()) {
			adapter.selectedPositions.add(position);
		}
	}
	/**
	 * Linear search for the first measurement of the given type; when none has arrived yet, or the
	 * array is null, a new Measurement with the type's default unit is returned so gauges get a
	 * non-null value.
	 */
	private Measurement findMeasurement(MeasurementType type) {
		if(measurements != null) {
			for(final Measurement item : measurements) {
				if(item.getType() == type) {
					return item;
				}
			}
		}
		return new Measurement(type, type.defaultUnitType);
	}

	/******************** API ********************/
	// Обработчик смены checked-состояния
	public void setCheckedChangeListener(final OnCheckedChanged listener) {
		// Passing null drops all checked positions and redraws, so getView stops restoring checked
		// state.
		if(listener == null) {
			adapter.checkedPositions.clear();
			checkedChangeListener = null;
			adapter.notifyDataSetChanged();
		}
		else {
			// The caller's listener runs first; true means it handled the change and the
			// fragment's checked set is left alone, while false lets the fragment record the
			// change by the position that ViewHolder.bind stored in the gauge tag, then redraw.
			checkedChangeListener = new OnCheckedChanged() {
				public boolean onCheckedChanged(AbstractPelephoneGaugeContainer Gauge, boolean isChecked) {
					if(!listener.onCheckedChanged(Gauge, isChecked)) {
						if(isChecked)
							checkItem((Integer)Gauge.getTag());
						else adapter.checkedPositions.remove(((Integer)Gauge.getTag()).intValue());
						adapter.notifyDataSetChanged();
						return false;
					}
					else return true;
				}
			};
		}
	}
	// Обработчик нажатия на item'ы списка
	public void setItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}
	// Обработчик смены selected-состояния
	public void setSelectionChangeListener(final OnSelectionChange listener) {
		// Unlike the checked case, clearing here does not redraw, so the emptied set shows only on
		// the next notifyDataSetChanged.
		if(listener == null) {
			adapter.selectedPositions.clear();
			selectionChangeListener = null;
		}
		else {
			// Same contract as the checked wrapper: false from the caller's listener lets the
			// fragment update selectedPositions from the gauge's tag and refresh.
			selectionChangeListener = new OnSelectionChange() {
				public boolean onSelectionChanged(AbstractPelephoneGaugeContainer Gauge, boolean isChecked) {
					if(!listener.onSelectionChanged(Gauge, isChecked)) {
						if(isChecked)
							selectItem((Integer)Gauge.getTag());
						else adapter.selectedPositions.remove(((Integer)Gauge.getTag()).intValue());
						adapter.notifyDataSetChanged();
						return false;
					}
					else return true;
				}
			};
		}
	}
	public void selectItemAndRefresh(int position) {
		selectItem(position);
		adapter.notifyDataSetChanged();
	}
	/**
	 * Scrolls to the first position the iterator yields from the checked set, which is the only
	 * one while checking clears first; an empty set does nothing.
	 */
	public void scrollToSelected() {
		Iterator<Integer> iterator = adapter.checkedPositions.iterator();
		if(iterator.hasNext()) gaugesGrid.smoothScrollToPosition(iterator.next());
	}

	/********************** Overriden **********************/
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Загрузка списка показателей
		measurements = PelraNoApp.getInstance2().getMeasurements();
		// Регистрация получателя событий загрузки списка показателей
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(measurementsSyncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the sync action replaces the array, but the grid is redrawn for any intent
				// this receiver gets.
				if("com.galravo.pelrano.ACTION_MEASUREMENTS_SYNC".equals(intent.getAction())) {
					Measurement[] array = (Measurement[])intent.getExtras().getSerializable("EXTRA_MEASUREMENTS");
					if(array != null) measurements = array;
					else measurements = new Measurement[] {};
				}
				GaugesFragment.this.adapter.notifyDataSetChanged();
			}
		}, new IntentFilter("com.galravo.pelrano.ACTION_MEASUREMENTS_SYNC"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.gauges_fragment, container, false);
		gaugesGrid = (GridView)rootView.findViewById(R.id.gaugesGrid);
		// Keeps a drawing cache for items while scrolling, with a white cache color hint.
		gaugesGrid.setDrawingCacheEnabled(true);
		gaugesGrid.setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
		gaugesGrid.setCacheColorHint(Color.WHITE);
		// Uses the last content set given to setContentSet, if any; with null the adapter has no
		// gauges and getCount returns 0.
		adapter = new GaugeAdapter(contentSet);
		gaugesGrid.setAdapter(adapter);
		gaugesGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> Parent, View view, int pos, long id) {
				// Clicks go to itemClickListener except on the DATA gauge when no checked listener
				// is installed; the item is the MeasurementType from getItem, so this is an enum
				// identity test.
				if(checkedChangeListener != null || Parent.getItemAtPosition(pos) != MeasurementType.DATA) {
					if(itemClickListener != null) itemClickListener.onItemClick(Parent, view, pos, id);
				}
			}
		});
		return rootView;
	}
	@Override public void onDetach() {
		super.onDetach();
		// Unregisters only if onAttach created the receiver.
		if(measurementsSyncReceiver != null)
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(measurementsSyncReceiver);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public List<MeasurementType> getMeasurementTypes() {
		// Returns the adapter's own list, not a copy, so a caller's edits show in the grid on the
		// next refresh.
		return adapter.gaugeTypes;
	}

	/**
	 * Вернёт позиции выделенных строк в гриде.
	 */
	public HashSet<Integer> getCheckedItems() {
		// Returns the selected-position set filled by selectItem and the selection listener;
		// checkedPositions is not part of it.
		return adapter.selectedPositions;
	}

	public boolean hasDataGauge() {
		// The catch covers a call before onCreateView, when adapter is still null; supportedTypes
		// is fixed when the adapter is built.
		try {
			return adapter.supportedTypes.contains(MeasurementType.DATA);
		}
		catch(NullPointerException ex) {
			return false;
		}
	}

	public boolean hasLastTravelGauge() {
		try {
			return adapter.supportedTypes.contains(MeasurementType.LAST_TRAVEL);
		}
		catch(NullPointerException ex) {
			return false;
		}
	}

	public void checkItemAndRefresh(int position) {
		checkItem(position);
		adapter.notifyDataSetChanged();
	}

	public void selectType(MeasurementType type) {
		// Checks every matching position in turn, so with clearing on the last match wins: types
		// [SPEED, DATA, SPEED] and SPEED leave checked {2}, with one redraw per match.
		for(int i = 0; i < adapter.getCount(); ++i) {
			if(adapter.getItem(i) == type) {
				checkItemAndRefresh(i);
			}
		}
	}

	public void setContentSet(GaugeMeasurementContentSet value) {
		contentSet = value;
		// A new adapter rebuilds the type list and starts with empty checked and selected sets;
		// gaugesGrid must already exist, so this works only after onCreateView.
		gaugesGrid.setAdapter(adapter = new GaugeAdapter(contentSet));
	}

	public void setGaugeType(int position, MeasurementType type) {
		// Replaces the type in place and redraws; supportedTypes stays as built, and a position
		// outside the list throws IndexOutOfBoundsException.
		adapter.gaugeTypes.set(position, type);
		adapter.notifyDataSetChanged();
	}

	public void setContextButtonClickListener(AbstractPelephoneGaugeContainer.OnContextButtonClick value) {
		contextButtonClickListener = value;
		// Before onCreateView only the field is stored, and getView picks it up when the adapter
		// first draws.
		if(adapter != null) adapter.notifyDataSetChanged();
	}

	private class GaugeAdapter extends BaseAdapter {
		private List<MeasurementType> gaugeTypes = new ArrayList<>();
		private HashSet<Integer> selectedPositions = new HashSet<>();
		private HashSet<Integer> checkedPositions = new HashSet<>();
		/**
		 * Types kept after filtering, plus SPEED in preview; hasDataGauge and hasLastTravelGauge
		 * read it.
		 */
		private HashSet<MeasurementType> supportedTypes = new HashSet<>();

		public GaugeAdapter(GaugeMeasurementContentSet contentSet) {
			// With a null content set every list and set stays empty.
			if(contentSet != null) {
				// Инициализация набора гаджетов
				gaugeTypes = new ArrayList<>(GaugeManager.getInstance().getGauges(contentSet));
				// ... вырезаем показатели, требующие мобильное интернет-соединение
				if(!PelraNoApp.getInstance2().getAppConfig().isDataPackageEnabled()) {
					// List.remove(Object) drops only the first match and returns whether it found
					// one, so looping until false removes every occurrence.
					while(gaugeTypes.remove(MeasurementType.DATA)) {}
				}
				if(!PelraNoApp.getInstance2().getAppConfig().isDataPackageRoamingEnabled()) {
					while(gaugeTypes.remove(MeasurementType.DATA_ROAMING)) {}
				}
				// ... вырезаем расход топлива, если установлен расход в устройстве
				Device device = DeviceManager.getInstance().getSelectedDevice();
				Float fuelConsumption = device != null ? device.getFuelConsumption() : null;
				// A nonzero fuel consumption on the selected device hides the fuel gauge; no
				// device, a null value or zero keeps it.
				if(fuelConsumption != null && fuelConsumption != 0) {
					while(gaugeTypes.remove(MeasurementType.FUEL_CONSUMPTION)) {}
				}
				// ... вырезаем напряжение батареи устройства, если используется не Pelephone
				if(PelraNoApp.getInstance2().getSettings().getProvider() != AppSettings.Provider.PELEPHONE) {
					// The device battery voltage gauge is kept only when the settings' provider
					// equals the one compared here.
					while(gaugeTypes.remove(MeasurementType.DEVICE_BATTERY_VOLTAGE)) {}
				}
				// Заполнение списка поддерживаемых типов
				for(MeasurementType type : gaugeTypes) {
					// Filled before the preview padding, so SPEED enters supportedTypes only
					// through the explicit add below.
					supportedTypes.add(type);
				}
				// При необходимости добавляем скорость
				if(contentSet == GaugeMeasurementContentSet.PREVIEW) {
					// Заполнение списка поддерживаемых типов
					supportedTypes.add(MeasurementType.SPEED);
					// Заполнение до 4-х
					int size = gaugeTypes.size();
					// Pads the preview to four cells: [DATA, LAST_TRAVEL] becomes [DATA,
					// LAST_TRAVEL, SPEED, SPEED]; a list already holding four or more is
					// unchanged.
					while(size < 4) {
						gaugeTypes.add(MeasurementType.SPEED);
						++size;
					}
				}
			}
		}
		private android.widget.AbsListView.LayoutParams createItemLayoutParams() {
			// The height comes from the gauge_grid_item_height dimension in pixels, truncated to
			// an int.
			return new android.widget.AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				(int)GaugesFragment.this.getResources().getDimension(R.dimen.gauge_grid_item_height));
		}
		/********************** System **********************/
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
		private class ViewHolder<T extends AbstractPelephoneGaugeContainer> {
			private int position = 0;
			final T container;
			public ViewHolder(View View) {
				// Finds the container by the id getView assigns before building the holder; the
				// unchecked cast relies on the view holding such a container.
				container = (T)View.findViewById(R.id.gauge_container);
			}
			void bind(int position) {
				this.position = position;
				// The container tag carries the current position, which the checked and selected
				// wrappers read back.
				container.setTag(position);
			}
		}
		@Override
		public MeasurementType getItem(int position) {
			return gaugeTypes.get(position);
		}
		@Override
		public int getCount() {
			return gaugeTypes.size();
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getItemViewType(int position) {
			// Each value must lie in 0 to getViewTypeCount() minus one; the grid hands back
			// recycled views only for items of the same view type, so a reused wrapper holds the
			// container class built for that type.
			switch (getItem(position)) {
				case CAR_LOCATION: return 1;
				case ENGINE_STATUS: return 2;
				case LAST_TRAVEL: return 3;
				case DATA: return 4;
				case DATA_ROAMING: return 5;
				case FUEL_CONSUMPTION: return 6;
				case BUSINESS_TRIP: return 7;
				default: return 0;
			}
		}
		@Override
		public int getViewTypeCount() {
			// Must be one more than the largest value getItemViewType returns.
			return 8;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// 1. Получаем конфигурацию гаджета для позиции
			GaugeConfiguration config = GaugeManager.getInstance().getConfiguration(getItem(position));
			// A missing configuration falls back to a default one rather than failing.
			if (config == null) {
				config = new GaugeConfiguration();
			}

			// 2. Создаём новый View - если не передали для переиспользования
			AbstractPelephoneGaugeContainer container;

			ViewHolder holder;
			// A wrapper and container are built only when no recycled view is offered; otherwise
			// the holder in the view's tag gives back the existing container.
			if (view == null) {
				// ==== Всегда создаём FrameLayout как обёртку ====
				FrameLayout wrapper = new FrameLayout(getContext());
				wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				view = wrapper;

				// ==== Создаём контейнер и "монтируем" его внутрь FrameLayout ====
				// 1. Вложенный контейнер
				switch (config.getMeasurementType()) {
					case CAR_LOCATION:
						container = new GaugeCarCompassContainer(getContext());
						break;
					case ENGINE_STATUS:
						container = new GaugeToggleContainer(getContext());
						container.setImageIcon(R.drawable.ico_gauge_type_engine_type);
						container.setTitle(R.string.gauge_type_engine_status);
						break;
					case LAST_TRAVEL:
						container = new GaugeLastTravelContainer(getContext());
						container.setImageIcon(R.drawable.ico_gauge_type_trip);
						container.setTitle(R.string.gauge_type_last_ride);
						break;
					case DATA:
						container = new GagueDataPackageContainer(getContext());
						container.setImageIcon(R.drawable.ico_gauge_type_data);
						try {
							// Pay status 1 picks the prepaid title; with no selected device the
							// NullPointerException is logged and the title is left unset.
							container.setTitle(DeviceManager.getInstance().getSelectedDevice().getPayStatus() == 1
									? R.string.gauge_type_data_prepaid
									: R.string.gauge_type_data);
						} catch (NullPointerException ex) {
							LogWriter.logExceptionTag(Level.SEVERE, "Unable to acquire selected device", ex, "GaugesFragment");
						}
						break;
					case DATA_ROAMING:
						container = new GagueDataPackageContainer(getContext(), true);
						container.setImageIcon(R.drawable.ico_gauge_type_data);
						try {
							container.setTitle(R.string.gauge_type_data_roaming);
						} catch (NullPointerException ex) {
							LogWriter.logExceptionTag(Level.SEVERE, "Unable to acquire selected device", ex, "GaugesFragment");
						}
						break;
					case FUEL_CONSUMPTION:
						container = new DoubleGaugeContainer(getContext());
						((DoubleGaugeContainer) container).setSubLabel((String) TextBundleManager.getInstance().getText2(R.string.unit_type_avg));
						((DoubleGaugeContainer) container).setMeasurement(new Measurement(MeasurementType.FUEL_CONSUMPTION, MeasurementType.FUEL_CONSUMPTION.defaultUnitType));
						container.setImageIcon(R.drawable.ico_gauge_type_fuel);
						container.setTitle(R.string.gauge_type_fuel_consumption);
						break;
					case BUSINESS_TRIP:
						container = new GaugeBusinessTrip(getContext());
						container.setImageIcon(R.drawable.ico_gauge_type_engine_type);
						container.setTitle(R.string.gauge_type_engine_status);
						break;
					default:
						container = new BasicGaugeContainer(getContext());
						break;
				}

				// The item height goes on the wrapper, and the id lets ViewHolder find the
				// container.
				view.setLayoutParams(createItemLayoutParams());
				container.setId(R.id.gauge_container);
				wrapper.addView(container);

				// ==== Создаём ViewHolder для обёртки ====
				holder = new ViewHolder<>(view);

				container.setConfig(config);

			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.bind(position);
			// The holder is stored on the wrapper so a recycled view leads back to its container.
			view.setTag(holder);

			// 3. Обновляем параметры нужного контейнера (всегда через holder.container)
			container = (AbstractPelephoneGaugeContainer) holder.container;
			container.setParentForItemClick(gaugesGrid, position, position);

			// For that provider only, DATA turns analog unless the pay status is 1, and
			// DATA_ROAMING is always analog; a missing device is logged and the config keeps its
			// previous analog flag.
			if (PelraNoApp.getInstance2().getSettings().getProvider() == AppSettings.Provider.PELEPHONE) {
				try {
					// ... в зависимости от статуса оплаты переключаем в аналоговый режим
					if (config.getMeasurementType() == MeasurementType.DATA) {
						config.setAnalog(DeviceManager.getInstance().getSelectedDevice().getPayStatus() != 1);
					}
					if (config.getMeasurementType() == MeasurementType.DATA_ROAMING) {
						config.setAnalog(true);
					}
				} catch (NullPointerException ex) {
					LogWriter.logExceptionTag(Level.SEVERE, "No selected device available", ex, "GaugesFragment");
				}
			}

			container.setConfig(config);
			// These types take no Measurement from the synced array; every other type gets the
			// latest one for its type, or a default.
			switch (config.getMeasurementType()) {
				case CAR_LOCATION:
				case LAST_TRAVEL:
				case DATA:
				case DATA_ROAMING:
				case BUSINESS_TRIP:
					break;
				default:
					container.setMeasurement(findMeasurement(config.getMeasurementType()));
					break;
			}
			// Вяжем контекстное меню
			container.setContextButtonClickListener(contextButtonClickListener);
			// Вяжем обработчик checked-состояния
			container.setChecked(false);
			container.setSelected(false);
			if (checkedChangeListener != null) {
				// Снимаем обработчик, чтобы восстановление состояния его не вызвало
				container.setOnCheckedChangeListener(null);
				container.setChecked(checkedPositions.contains(position));
			}
			container.setOnCheckedChangeListener(checkedChangeListener);

			// Вяжем обработчик selected-состояния
			if (!container.isChecked() && selectionChangeListener != null) {
				// Снимаем обработчик, чтобы восстановление состояния его не вызвало
				container.setOnSelectionChangeListener(null);
				container.setSelected(selectedPositions.contains(position));
			}
			container.setOnSelectionChangeListener(selectionChangeListener);

			// Marks the wrapper itself as not important for accessibility.
			view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}
}
