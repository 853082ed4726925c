/*
 * Manages the selected device's sharing and the cars the user owns, using two lists: owned cars
 * built from DeviceManager, and shared users fetched from the server for the selected device.
 * Adding a user runs from a contacts permission request, to the system contact picker, to phone
 * normalisation, to a sharing transaction, with a typed-number dialog as fallback when no picker
 * opens. Car deletion and user unsharing each go through a confirmation dialog and a server
 * transaction, and when local removal of a device reports false the app is restarted. A pre-draw
 * listener keeps resizing the top and bottom menu containers until each one's height matches its
 * header plus its list content.
 */
package com.galravo.pelrano.UI.DeviceManagement;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.pelephone.car_obd.R;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Model.UserData;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.Device.UnshareDeviceTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.ResponseWrapper;
import com.galravo.pelrano.Protocol.TransactionCallback;

import activity.AbstractSideBarActivity;
import app.device.transaction.DeleteDeviceTransaction;
import app.device.transaction.GetDeviceSharingTransaction;
import app.device.transaction.SetDeviceSharingTransaction;
import app.dialog.CustomDialog;
import logging.LogWriter;
import logging.TelephonyUtils;
import analytics.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

public class DeviceManagementActivity extends AbstractSideBarActivity {
	
	/**
	 * Header of the shared list; its text carries the current number of shared users and is
	 * refreshed after every load.
	 */
	private TextView sharedListTitle = null;
	private ListView sharedList = null;
	private View addSharedUserView = null;

	private ListView ownerList = null;
	private View addDeviceView = null;
	
	/**
	 * Stays null until onDeviceSelected builds it, and the pre-draw listener cancels drawing while
	 * it is null.
	 */
	private CarListAdapter carAdapter2 = null;
	private UserListAdapter userAdapter = null;

    /**
     * Returns the summed measured height of every row plus one divider per row, stopping early
     * once the running total passes maxHeight. Example: rows of 30 and 30 with a divider of 2 give
     * 60 + 2*2 = 64, while rows of 40, 40 and 40 with maxHeight 100 return 120 after the third row
     * with no dividers added. On any exception it logs and returns whatever total it had reached.
     */
    private int measureListHeight(ListView list, ListAdapter listAdapter, int maxHeight) {
        int totalHeight = 0;
        int desiredWidth;
        int desiredHeight;

        try {
            // Rows are measured against the list's current measured width, so this only gives
            // useful results after the list itself has been measured once.
            desiredWidth = View.MeasureSpec.makeMeasureSpec(list.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
            desiredHeight = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);

            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, list);
                // Rows inflated without a parent have no layout params, and measure() needs them
                // to resolve the width and wrap-content height.
                if (listItem.getLayoutParams() == null) {
                    listItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(desiredWidth, desiredHeight);
                totalHeight += listItem.getMeasuredHeight();
                // Limit list height by maxHeight
                if (totalHeight > maxHeight) {
                    return totalHeight;
                }
            }

            if (listAdapter.getCount() > 0) {
                totalHeight += (list.getDividerHeight() * listAdapter.getCount());
            }

        } catch (Exception e) {
            LogWriter.logExceptionTag(Level.SEVERE, "ListView measurement filed ", e, "DeviceManagementActivity");
        }

        return totalHeight;
    }
	
	/**
	 * Static so the car adapter can call it with this activity; on confirmation it deletes the
	 * device on the server and then drops it from the local device list.
	 */
	static void showDeleteCarDialog(final Activity activity, final Device device) {
		PelraNoApp.getInstance2().createInflaterBuilder(activity)
				.setTitle(TextBundleManager.getInstance().getText2(R.string.device_management_delete_car_title))
				.setMessage(TextBundleManager.getInstance().getText2(R.string.device_management_delete_car_message))
				.setCancelable(false)
				.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.device_management_delete_car_title))
				.setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
				.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons reach the dismiss below, and only the positive button
						// starts the delete transaction.
						if(DialogInterface.BUTTON_POSITIVE==which) {
							Analytics.getInstance().action("DeviceUserManagement", "Delete Car", device.getAlias());
							new DeleteDeviceTransaction(device.getId(),
									new TransactionCallback<RequestBody, ResponseWrapper>() {
										@Override public void onConnectionStart(AbstractAppTransaction<RequestBody,ResponseWrapper> transaction) {}
										@Override public void onConnectionAborted(AbstractAppTransaction<RequestBody,ResponseWrapper> transaction) {}
										@Override public void onConnectionError(AbstractAppTransaction<RequestBody,ResponseWrapper> transaction, ResponseError error, Exception ex) {}
										// Server errors and aborts are ignored; only a finished
										// transaction changes local state, and a false result from
										// removing and reselecting a device restarts the app.
										@Override public void onConnectionEnd(AbstractAppTransaction<RequestBody, ResponseWrapper> transaction) {
											if(!DeviceManager.getInstance().removeDeviceAndReselect(device)) {
												PelraNoApp.getInstance2().restartApp(activity);
											}
										}
									}
							).start2();
							
						}
						dialog.dismiss();
					}
				})
				.create(activity).show();
	}
	
	/**
	 * Loads the users sharing the currently selected device and replaces the whole adapter
	 * contents with them, so every call discards any entries added locally since the last load.
	 */
	private void loadSharedUsers() {
		new GetDeviceSharingTransaction(DeviceManager.getInstance().getSelectedDevice().getId(),
				new TransactionCallback<RequestBody,Vector<UserData>>() {
					@Override public void onConnectionStart(AbstractAppTransaction<RequestBody,Vector<UserData>> transaction) {}
					@Override public void onConnectionAborted(AbstractAppTransaction<RequestBody,Vector<UserData>> transaction) {}
					@Override public void onConnectionError(AbstractAppTransaction<RequestBody,Vector<UserData>> transaction, ResponseError error, Exception ex) {}
					
					@Override
					public void onConnectionEnd(AbstractAppTransaction<RequestBody,Vector<UserData>> transaction) {
						Vector<UserData> result = transaction.getResponse().getData();
						// A missing payload becomes an empty list so the adapter never holds null
						// and getCount stays callable.
						if(null==result) {
							result = new Vector<UserData>(); 
						}
						// Entries without a name are filled in from the phone's contacts before
						// display; the lookup changes each entry in place.
						for(UserData ud : result) {
							if(TextUtils.isEmpty(ud.name)) {
								resolveContactName(ud);
							}
						}
						
						userAdapter.setItems(result);
						sharedListTitle.setText(TextBundleManager.getInstance().getFormattedText(
								R.string.device_management_title_shared_list, ""+userAdapter.getCount()));
					}
				}).start2();
	}
	
	private void openAddDevice() {
		Analytics.getInstance().action("DeviceUserManagement", "Add Device Pressed");
		Intent intent = new Intent(getApp(), DeviceRegistrationActivity.class);
		startActivity(intent);
	}

	/**
	 * Starts the system contact picker filtered to phone numbers; its result comes back to
	 * onActivityResult under request code 102.
	 */
	private void pickContact() {
		try {
			Intent pickIntent = new Intent(android.content.Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			startActivityForResult(pickIntent, 102);
		} catch(Exception e) {
			LogWriter.logExceptionTag(Level.SEVERE, "Unable to open default contact book for picking contact", e, "DeviceManagementActivity");
			showAddUserDialog();
		}
	}

	/**
	 * Shows a phone-number input dialog and, for a valid number, shares the selected device with
	 * it.
	 */
	private void showAddUserDialog() {
		final EditText input = new EditText(this);
		input.setHint(R.string.device_management_add_user_hint);
		input.setHintTextColor(getResources().getColor(R.color.gray));
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final Activity a = this;

		getApp().createInflaterBuilder(this)
				.setTitle(TextBundleManager.getInstance().getText2(R.string.device_management_add_user_title))
				.setMessage(TextBundleManager.getInstance().getText2(R.string.device_management_add_user_message))
				.setCustomView(input)
				.setCancelable(false)
				.setPositiveButtonResId(R.string.ok)
				.setNegativeButtonResId(R.string.cancel)
				.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						// Dismissal happens only for a valid number or the negative button: empty
						// or invalid input returns before the dismiss call below, and invalid
						// input also shows a separate message with the rejected number.
						if(DialogInterface.BUTTON_POSITIVE==which) {
							String newUserPhone = input.getText().toString();
							if(!TextUtils.isEmpty(newUserPhone)) {
								if(TelephonyUtils.isValidPhoneNumber(newUserPhone)) {
									dialog.dismiss();
									Analytics.getInstance().action("DeviceUserManagement", "Share User", newUserPhone);
									new SetDeviceSharingTransaction(new UserData(null, newUserPhone),
											new TransactionCallback<UserData,UserData> () {
												@Override public void onConnectionStart(AbstractAppTransaction<UserData,UserData> transaction) {}
												@Override public void onConnectionAborted(AbstractAppTransaction<UserData,UserData> transaction) {}
												@Override public void onConnectionError(AbstractAppTransaction<UserData,UserData> transaction, ResponseError error, Exception ex) {}
												@Override
												public void onConnectionEnd(AbstractAppTransaction<UserData,UserData> transaction) {
													// A status of 1 is the only case where the returned
													// user is appended to the list; any other status
													// leaves the list unchanged.
													if(transaction.getResponse().getStatus() == 1) {
														userAdapter.getItems().add(transaction.getResponse().getData());
														userAdapter.notifyDataSetChanged();
													}
												}
									}).start2();
								} else {
									getApp().createInflaterBuilder(a).setMessage(
											TextBundleManager.getInstance().getFormattedText(R.string.device_management_invalid_phone_number, newUserPhone)).setCancelable(true).create(a).show();
								}
							}
							return;
						} 
						dialog.dismiss();
					}
				})
				.create(this).show();
	}
	
	/**
	 * Looks up the contact whose phone matches the entry's number and copies the first match's
	 * display name into it; when no row matches or the query fails, the entry comes back
	 * unchanged.
	 */
	private UserData resolveContactName(UserData ud) {
		Cursor phones = null;
		
		try{
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, ud.msisdn);
			phones = getContentResolver().query(lookupUri,
			    new String[]{ ContactsContract.Data.DISPLAY_NAME },
			    null,
			    null,
			    null);
			
			if(null!=phones && phones.moveToFirst()) {
				ud.name = phones.getString(0);
			}
		} catch (Exception e){
			LogWriter.logExceptionTag(Level.WARNING, "Unable to retrieve name from phone from userData: " + " " + ud, e, "DeviceManagementActivity");
		} finally {
			// The cursor is closed on both the success and failure paths.
			if(null!=phones) {
				phones.close();
			}
		}
		
		return ud;
	}
	
	/**
	 * Sizes one menu container to its visible header plus its list content, capped by the
	 * container's measured height. Returns false after it changes the layout height, which makes
	 * the pre-draw listener cancel this frame so layout runs again; it returns true once the
	 * height already matches or when measuring throws.
	 */
	private boolean fitMenuHeight(RelativeLayout topMenu) {
		try {
			// Child 0 is taken as the header and child 1 as the list; any other layout makes the
			// cast fail and lands in the catch.
			ListView list = (ListView) topMenu.getChildAt(1);
			View header = topMenu.getChildAt(0);

			int headerHeight = 0;
			// A header set to GONE takes no space, so it adds nothing to the height.
			if(header.getVisibility() != View.GONE) {
				headerHeight = header.getHeight();
			}
			
			int hh = headerHeight + measureListHeight(list, list.getAdapter(), topMenu.getMeasuredHeight()-headerHeight);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topMenu.getLayoutParams();
			if(lp.height != hh) {
				lp.height = hh;
				topMenu.setLayoutParams(lp);
				return false;
			}
		} catch (Exception e) {
			LogWriter.logExceptionTag(Level.SEVERE, "Unable to recalculate heights", e, "DeviceManagementActivity");
			return true;
		}
		return true;
	}
	
	/**
	 * Normalises a picked number to its local form before sharing. All non-digits are dropped and
	 * a leading local prefix is replaced by 0. Example: prefix "44" and "+44 501-234-567" become
	 * "44501234567" and then "0501234567", which has 10 digits and starts with "05".
	 */
	protected boolean sharePickedPhone(String name, String phone) {
		if (null==phone) {
			phone = "";
		}
		String localPrefix = getApp().getDefaultPreferences().getString("phonePrefix", "972");
		// When the stored prefix equals "0000", the prefix is taken from the app properties
		// instead, with every non-digit removed.
		if("0000".equals(localPrefix)) {
			localPrefix = PelraNoApp.getInstance2().getProperties().getPrimaryPhonePrefix().replaceAll("[^\\d]", "");
		}
		phone = phone.replaceAll("[^\\d]", "");
		if(phone.startsWith(localPrefix)) {
			phone = phone.replaceFirst(localPrefix, "0");
		} 
		// For this one provider only numbers of exactly 10 digits starting with "05" are shared,
		// and any other number is silently skipped; every other provider shares any number, even
		// an empty one.
		if(AppSettings.Provider.PELEPHONE == PelraNoApp.getInstance2().getSettings().getProvider()) {
			if(10 == phone.length() && phone.startsWith("05")) {
				shareUser(name, phone);
			}
		} else {
			shareUser(name, phone);
		}
		return true;
	}

	/**
	 * Sends a sharing request for the number and appends the user returned by the server. A
	 * non-empty number already in the list is skipped without any request.
	 */
	protected void shareUser(final String name, final String phone) {
        if(!TextUtils.isEmpty(phone)) {
            for(UserData ud : userAdapter.getItems()) {
                if(phone.equals(ud.msisdn)) {
                    return;
                }
            }
        }
        Analytics.getInstance().action("DeviceUserManagement", "Share User", phone);
		new SetDeviceSharingTransaction(new UserData(name, phone),
				new TransactionCallback<UserData,UserData> () {
					@Override public void onConnectionStart(AbstractAppTransaction<UserData,UserData> transaction) {}
					@Override public void onConnectionAborted(AbstractAppTransaction<UserData,UserData> transaction) {}
					// A failed request shows a generic error dialog, but not when the activity is
					// finishing, since there is no window left to attach the dialog to.
					@Override public void onConnectionError(AbstractAppTransaction<UserData,UserData> transaction, ResponseError errorCode, Exception ex) {
						if(!isFinishing()) {
							getApp().createInflaterBuilder(DeviceManagementActivity.this).setMessage(TextBundleManager.getInstance().getText2(R.string.global_critical_error)).setCancelable(true).create(DeviceManagementActivity.this).show();
						}
					}
					
					@Override
					public void onConnectionEnd(AbstractAppTransaction<UserData,UserData> transaction) {
						if(transaction.getResponse().getStatus() == 1) {
							UserData result = transaction.getResponse().getData();
							result.name = name; // add name for immediate item representation
							userAdapter.getItems().add(result);
							userAdapter.notifyDataSetChanged();
						} 
					}
		}).start2();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 100 restarts the app on success, 101 is the result from the car profile screen, and 102
		// is the result from the contact picker.
		switch (requestCode) {
		case 100:
			if(RESULT_OK == resultCode) {
				getApp().restartApp(this);
			}
			break;
		case 101: // request code CarProfileActivity for edit
			if(Activity.RESULT_OK == resultCode) {
				// After a car was edited, the selected device is applied again so the car list and
				// shared users are rebuilt.
				onDeviceSelected(DeviceManager.getInstance().getSelectedDevice());
			}
			break;
		case 102: //  request code ContactPicker
			if(Activity.RESULT_OK == resultCode) {
				Uri uri = data.getData();
				if(uri != null) {
					Cursor c = null;
				  	try {
				        // The columns are read back by index in the order of this projection: 0 is
				        // the name and 1 is the number.
				        c = getContentResolver().query(uri, new String[]{
				                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				                        ContactsContract.CommonDataKinds.Phone.NUMBER },
				                null, null, null);

				        if (c != null && c.moveToFirst()) {
				            String phone = c.getString(1);
				            String name = c.getString(0);
				            if(!sharePickedPhone(name, phone)) {
				            	shareUser(name, phone);
				            }
				        }
				    } finally {
				            if (c != null) {
				                    c.close();
				            }
				    }
				}
			}
			break;
		default:
			break;

		}
	}

	/**
	 * Handles the reply to the contacts permission request made by the add-user button under code
	 * 205.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           final String permissions[], final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 205: {
				// The picker opens only when exactly one result came back and it was granted;
				// otherwise an explanatory dialog is shown.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission was granted
					pickContact();
				} else {
					getApp().createInflaterBuilder(this)
							.setTitle(TextBundleManager.getInstance().getText2(R.string.device_management_add_user_title))
							.setMessageResId(R.string.device_management_add_user_permission_denied)
							.setCancelable(false)
							.setNeutralButtonResId(R.string.ok)
							.create(this).show();
				}
				break;
			}
		}
	}

	/**
	 * Base adapter for both lists. It holds a replaceable item list that the subclasses set in
	 * their constructors, reuses recycled row views cast to the record type K, and tells each row
	 * its position so the row's callbacks can report it.
	 */
	abstract private class ItemListAdapter<T, K extends RecordItemView> extends BaseAdapter {
		private List<T> items = null;
		
		public List<T> getItems() {
			return items;
		}

		/**
		 * Replaces the list reference itself rather than copying its contents, and refreshes the
		 * attached list.
		 */
		public void setItems(List<T> items) {
			this.items = items;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Requires setItems to have been called with a non-null list, which both subclass
			// constructors do.
			return items.size();
		}

		@SuppressWarnings("unchecked")
		@Override
		public T getItem(int position) {
			try {
				return items.get(position);
			} catch (ArrayIndexOutOfBoundsException e) {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		protected abstract int getLayoutResId();
		protected abstract View bindView(final int position, K record, ViewGroup parent);

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			K record;
			if(null==convertView) {
				// A new row is inflated without a parent, which is why measureListHeight later
				// gives it layout params before measuring.
				record = (K)PelraNoApp.getInstance2().getInflater(DeviceManagementActivity.this).inflate(getLayoutResId(), null);
			} else {
				record = (K)convertView;
			}
			// The row stores its position so the listeners bound below receive the index of the
			// row that was tapped.
			record.setPosition(position);
			return bindView(position, record, parent);
		}
	}
	
	
	/**
	 * Shows the users sharing the selected device and lets each non-owner entry be unshared after
	 * confirmation.
	 */
	private class UserListAdapter extends ItemListAdapter<UserData, DeviceManagementUserRecord> {
		public UserListAdapter(List<UserData> users){
			setItems(users);
		}
		
		@Override
		protected int getLayoutResId() {
			return R.layout.device_management_user_record;
		}
		
		/**
		 * Unsharing the current user's own entry sends a null user id, and on success removes the
		 * device locally. Any other user is removed from the list as the entry captured when the
		 * dialog opened.
		 */
		private void confirmDeleteUser(final int position) {
			getApp().createInflaterBuilder(DeviceManagementActivity.this)
					.setTitle(TextBundleManager.getInstance().getText2(R.string.device_management_delete_user_title))
					.setMessage(TextBundleManager.getInstance().getText2(R.string.device_management_delete_user_message))
					.setCancelable(false)
					.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.device_management_delete_user_title))
					.setNegativeButtonText(TextBundleManager.getInstance().getText2(R.string.cancel))
					.setClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(DialogInterface.BUTTON_POSITIVE==which) {
								try{
									// The entry is read before the transaction starts and captured
									// as target, so the list can change while the request runs
									// without altering which entry gets removed.
									Analytics.getInstance().action("DeviceUserManagement", "UnShare User", getItem(position).msisdn);
									final UserData target = getItem(position);
									Long userId = getItem(position).isSelf ? null : getItem(position).id;
									TransactionCallback<UnshareDeviceTransaction, ResponseWrapper> callback = new TransactionCallback<UnshareDeviceTransaction, ResponseWrapper>() {
										@Override public void onConnectionStart(AbstractAppTransaction<UnshareDeviceTransaction,ResponseWrapper> transaction) {}
										@Override public void onConnectionAborted(AbstractAppTransaction<UnshareDeviceTransaction,ResponseWrapper> transaction) {}
										@Override public void onConnectionError(AbstractAppTransaction<UnshareDeviceTransaction,ResponseWrapper> transaction, ResponseError errorCode, Exception ex) {}
										@Override
										public void onConnectionEnd(AbstractAppTransaction<UnshareDeviceTransaction,ResponseWrapper> transaction) {
											// A failure while updating the local state is logged
											// with the position and reported to the user in an
											// error dialog.
											try {
												UserData userData = target;
												if(!userData.isSelf) {
													getItems().remove(userData);
													notifyDataSetChanged();
                                                } else {
                                                    if(!DeviceManager.getInstance().removeDeviceById(userData.id))
													PelraNoApp.getInstance2().restartApp(DeviceManagementActivity.this);
                                                }
											} catch (Exception ex) {
												LogWriter.logExceptionTag(Level.WARNING, "Unable to remove data at pos: " + position, ex, "DeviceManagementActivity");
												new CustomDialog.Builder()
														.setTitle(TextBundleManager.getInstance().getText2(R.string.device_management_delete_user_error_title))
														.setMessage(TextBundleManager.getInstance().getText2(R.string.device_management_delete_user_error_message))
														.setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.device_management_delete_user_error_btn))
														.setClickListener(new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
															}
														}).create(DeviceManagementActivity.this).show();
											}

										}
									};
									(new UnshareDeviceTransaction(userId, callback)).start2();
								} catch (NullPointerException npe) {
									// A null entry at this position ends up here, and the fallback
									// removes the selected device locally, restarting the app when
									// that removal reports false.
									if(!DeviceManager.getInstance().removeSelectedDevice())
										PelraNoApp.getInstance2().restartApp(DeviceManagementActivity.this);
								}
								
							}
							dialog.dismiss();
						}
					}).create(DeviceManagementActivity.this).show();
		}
		
		/**
		 * Owners are labelled as admin and get no delete action; every other entry shows as a user
		 * and can be deleted.
		 */
		@Override
		protected View bindView(final int position, DeviceManagementUserRecord record,
				ViewGroup parent) {
			UserData ud = getItem(position);
			record.setTitle(ud.name);
			record.setSubTitle(ud.msisdn);
			record.setInfo(ud.isOwner ? R.string.device_management_admin :
											 R.string.device_management_user);
			record.setDeletable(!ud.isOwner);
			
			// A new listener is attached on every bind, so a recycled row always reports to the
			// current adapter.
			record.setOnActionPerformed(new RecordItemView.OnItemDeleteListener() {
				@Override
				public void onDelete(int position) {
					confirmDeleteUser(position);
				}
			});
			
			return record;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * Lists the cars the user owns, built from the device manager each time the adapter is
	 * created; each row can be edited or deleted.
	 */
	private class CarListAdapter extends ItemListAdapter<Device, DeviceManagementCarRecord> {
		public CarListAdapter() {
			setItems(getOwnedCars());
		}
		
		@Override
		protected int getLayoutResId() {
			return R.layout.device_management_car_record;
		}
		
		private void deleteCar(final int position) {
			showDeleteCarDialog(DeviceManagementActivity.this, (Device)getItem(position));
		}
		
		private void openCarProfile(final int position) {
			Device car = getItem(position);
			Intent intent = new Intent(DeviceManagementActivity.this, CarProfileActivity.class);
			// The car travels to the profile screen as an intent extra, and the reply comes back
			// under request code 101.
			intent.putExtra("EXTRA_CAR_DATA", car);
			startActivityForResult(intent, 101);
		}
		
		/**
		 * Keeps only devices the user owns that also carry owner data, in the device manager's
		 * iteration order.
		 */
		private ArrayList<Device> getOwnedCars() {
			ArrayList<Device> resultList = new ArrayList<Device>();
			for(Device d : DeviceManager.getInstance()) {
				if(d.isOwner() && d.ownerData != null) {
					resultList.add(d);
				}
			}
			return resultList;
		}
		
		@Override
		protected View bindView(final int position, DeviceManagementCarRecord record,
				ViewGroup parent) {
			Device car = getItem(position);
			record.setTitle(car.getAlias());
			record.setEditable(true);
			record.setLogoBitmap(car.getIconBitmap());
			record.setOnActionPerformed(new DeviceManagementCarRecord.EditListener() {
				@Override
				public void onDelete(int position) {
					deleteCar(position);
				}
				
				@Override
				public void onEditClick(int position) {
					openCarProfile(position);
				}
			});
			return record;
		}
	}

	/**
	 * Runs whenever a device becomes selected: the add-user row is shown only to the device's
	 * owner, the car list is rebuilt, and the shared users are fetched again for the new
	 * selection.
	 */
	@Override
	protected void onDeviceSelected(Device d) {
		super.onDeviceSelected(d);
		
		addSharedUserView.setVisibility(d.isOwner() ? View.VISIBLE : View.GONE);
		carAdapter2 = new CarListAdapter();
		ownerList.setAdapter(carAdapter2);
		loadSharedUsers();
	}

	/**
	 * Builds the screen and wires both add buttons. The pre-draw listener is registered before the
	 * layout is set so that it covers the first draw.
	 */
	@Override
	protected void onContentReady(Bundle savedInstanceState) {
		final DeviceManagementActivity a = this;
		final View root = getWindow().getDecorView();
		// The listener runs before every frame and returns false to cancel a frame while a menu is
		// still being resized or while either adapter is missing. Resizing therefore repeats frame
		// by frame until both containers keep their height.
		root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
		    public boolean onPreDraw() {
				boolean result = true;
				if(null!=carAdapter2 && null!=a.userAdapter) {
					result &= a.fitMenuHeight((RelativeLayout)findViewById(R.id.device_management_top_menu));
					// the bottom menu is only fitted once the top menu is settled
					result = result && a.fitMenuHeight((RelativeLayout)findViewById(R.id.device_management_bottom_menu));
				} else {
					result = false;
				}
		    	return result;
			}
		});
		
		setContentView(R.layout.device_management_activity);
		
		setTitle(R.string.device_management_title);
		
		sharedListTitle = (TextView)findViewById(R.id.device_management_title_shared_list);
		// Starts the count at 0 until the first load of shared users updates the title.
		sharedListTitle.setText(TextBundleManager.getInstance().getFormattedText(R.string.device_management_title_shared_list, "0"));
		sharedList = (ListView)findViewById(R.id.device_management_shared_list);
		
		// The two add rows use the same child ids, so their text and button are looked up inside
		// each row instead of across the whole window.
		addSharedUserView = (View) findViewById(R.id.device_management_add_shared_user);
		TextBundleManager.setTextViewText((TextView) addSharedUserView.findViewById(R.id.device_management_add_txt), R.string.device_management_add_user);
		
		ImageButton btnAddUser = (ImageButton) addSharedUserView.findViewById(R.id.device_management_add_btn);
		btnAddUser.setContentDescription(getText(R.string.accessibility_device_management_share_user));
		btnAddUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The contacts permission result comes back to onRequestPermissionsResult, which
				// opens the picker only when access is granted.
				ActivityCompat.requestPermissions(a,
						new String[]{Manifest.permission.READ_CONTACTS},
						205);
			}
		});
		
		
		// The adapter starts empty so the list and the pre-draw check have a non-null adapter
		// before the first load returns.
		userAdapter = new UserListAdapter(new ArrayList<UserData>());
		sharedList.setAdapter(userAdapter);
		loadSharedUsers();
		
		ownerList = (ListView)findViewById(R.id.device_management_owner_list);
		addDeviceView = (View) findViewById(R.id.device_management_add_device);
		TextBundleManager.setTextViewText((TextView) addDeviceView.findViewById(R.id.device_management_add_txt), R.string.device_management_add_device);
		
		ImageButton btnAddDevice = (ImageButton) addDeviceView.findViewById(R.id.device_management_add_btn);
		btnAddDevice.setContentDescription(getText(R.string.accessibility_device_management_add_car));
		btnAddDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddDevice();
			}
		});
	}
}
