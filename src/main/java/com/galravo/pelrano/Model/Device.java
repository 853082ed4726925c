/*
 * Models one device record that Gson maps to and from JSON through the @Expose/@SerializedName
 * fields, and that is also sent as a request body. Most getters turn null fields into defaults
 * ("", 0, false, NDEF), so callers rarely see null. The vehicle icon is kept as a Base64 PNG
 * string, set from a Bitmap and decoded back on demand. Two enums map stored server ids to string
 * and drawable resources, and copyOf duplicates a record through clone().
 */
package com.galravo.pelrano.Model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelephone.car_obd.R;
import com.galravo.Protocol.RequestBody;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.UI.Messages.InboxActivity;

import logging.LogWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Level;

public class Device implements RequestBody, Serializable, Cloneable {
	private static final String LOG_TAG = "Device";

	/**
	 * Values stored in active_state; isActive() is true only for STATE_ACTIVE, and a null state
	 * counts as not active.
	 */
	public static final int STATE_PENDING = 0;
	public static final int STATE_ACTIVE = 1;
	
	/**
	 * Values of payStatus; only STATUS_PREPAID makes isServiceAvailable() depend on the balance.
	 */
	public static final int STATUS_POSTPAID = 0;
	public static final int STATUS_PREPAID = 1;
	
	/**
	 * The id of each constant is what carSymbolID stores and what is sent under the JSON key
	 * "icon".
	 */
	public static enum CAR_SYMBOL {		
		DEFAULT (1, R.string.car_symbol_def, R.drawable.ico_map_car),
		CAR_PINK (2, R.string.car_symbol_pink_car, R.drawable.ico_map_car_pink),
		HELICOPTER (3, R.string.car_symbol_helicopter, R.drawable.ico_map_car_helicopter),
		RACE_CAR (4, R.string.car_symbol_race_car, R.drawable.ico_map_car_race),
		MOTORCYCLE (5, R.string.car_symbol_motorcycle, R.drawable.ico_map_car_motorcycle),
		TRACTOR (6, R.string.car_symbol_traktor, R.drawable.ico_map_car_tractor),
		CAR_YELLOW (7, R.string.car_symbol_yellow_car,  R.drawable.ico_map_car_yellow),
		KAYAK (8, R.string.car_symbol_kaiak, R.drawable.ico_map_car_kayak),
		ARROW (9, R.string.car_symbol_arrow, R.drawable.ico_map_car_arrow);
		
		public final int id;
		public final int drawableResourceId;
		public final int textResourceId;
		
		/**
		 * Arguments come in the order text resource, then drawable resource, which differs from
		 * the field order above.
		 */
		CAR_SYMBOL(int id, int textResourceId, int drawableResourceId) {
			this.id = id;
			this.drawableResourceId = drawableResourceId;
			this.textResourceId = textResourceId;
		}
		
		/**
		 * A non-numeric or null string makes parseInt throw, giving DEFAULT; "7" gives CAR_YELLOW,
		 * and an unknown number such as "42" reaches getById, which also returns DEFAULT.
		 */
		public static CAR_SYMBOL getByIdString(String id) {
	 		try {
	 			return getById(Integer.parseInt(id));
	 		} catch (NumberFormatException n) {
	 			return DEFAULT;
	 		}		
		}
		
		/**
		 * Linear scan over all constants; an id with no match, e.g. 0, logs a warning and returns
		 * DEFAULT instead of null.
		 */
		public static CAR_SYMBOL getById(int id) {
			for (CAR_SYMBOL carSymbol : CAR_SYMBOL.values()){
				if (carSymbol.id == id) {
					return carSymbol;
				}
			}
			
			LogWriter.logDefault(Level.WARNING,"getById called with incompatible id: " + id + " returning default");
			return DEFAULT;
		}
		
		@Override
		public String toString() {
			// Shows the localized label from the text resource, not the constant name.
			return (String) TextBundleManager.getInstance().getText2(this.textResourceId);
	     }
	}

	/**
	 * serverID is the number kept in fuelTypeServerId and exchanged under "fuelType".
	 */
	public static enum FuelType {
		NDEF 		(0, R.string.fuel_type_ndf),
		GASOLINE 	(1, R.string.fuel_type_gasoline),
		METHANOL	(2, R.string.fuel_type_methanol),
		ETHANOL		(3, R.string.fuel_type_ethanol),
		DIESEL		(4, R.string.fuel_type_diesel),
		GPL_LG		(5, R.string.fuel_type_gpl_lg),
		NATURAL_GAS	(6, R.string.fuel_type_natural_gas),
		PROPANE		(7, R.string.fuel_type_propane),
		HYBRID		(8, R.string.fuel_type_hybrid),
		ELECTRIC	(9, R.string.fuel_type_electric);
		
		public final int serverID;
		public final int textResourceID;

		FuelType(int serverID, int textResourceID){
			this.textResourceID = textResourceID;
			this.serverID = serverID;
		}

		/**
		 * An unknown id such as 12 returns NDEF without logging.
		 */
		public static FuelType getByServerId(int id){
			for (FuelType fuelType : FuelType.values()){
				if (fuelType.serverID == id) {
					return fuelType;
				}
			}

			return FuelType.NDEF;
		}

		@Override
		public String toString() {
			// If the text lookup throws, the constant name is shown instead.
			try{
				return TextBundleManager.getInstance().getText2(this.textResourceID).toString();
			} catch (Exception ex) {
				return super.toString();
			}
		}
	}

	/**
	 * Any failure, including a null source, is rethrown as this RuntimeException, so callers never
	 * get null back.
	 */
	public static Device copyOf(Device source){
		try {
			return (Device) source.clone();
		} catch(Exception e) {
			throw new RuntimeException("Cloneable must be supported for Device", e);
		}
	}
	
//	Private members
	
	@SerializedName("ID")
	@Expose
	private Long id=null;

	@SerializedName("name")
	@Expose
	private String alias;

	@SerializedName("msisdn")
	@Expose
	private String msisdn;

	@SerializedName("imei")
	@Expose
	private String imei;

	@SerializedName("email")
	@Expose
	private String email;

	@SerializedName("mileage")
	@Expose
	private String mileage;

	@SerializedName("manuf")
	@Expose
	private String manufacturer;

	@SerializedName("model")
	@Expose
	private String model;

	@SerializedName("myear")
	@Expose
	private String car_model_production_year;

	@SerializedName("volume")
	@Expose
	private String engineVolume;

	/**
	 * A null Boolean here means not received; isToSendMarketingMaterial() reads it as false.
	 */
	@SerializedName("subscr")
	@Expose
	private Boolean isToSendMarketingMaterial=null;

	/**
	 * Null is read as false by isOwner(), which in turn governs canAccessScreen().
	 */
	@SerializedName("owner")
	@Expose
	private Boolean isOwner=null;
	
	@SerializedName("ownerData")
	@Expose
	public UserData ownerData=null;

	@SerializedName("location")
	@Expose
	private CarLocation location = null;

	@SerializedName("electricMotor")
	@Expose
	private String electricMotorId = null;

	@SerializedName("batteryPack")
	@Expose
	private String batteryPackId = null;

	@SerializedName("fuelType")
	@Expose
	private Integer fuelTypeServerId = null;
	
	@SerializedName("state")
	@Expose
    private Integer active_state=null;
	
	@SerializedName("wifiSupport")
	@Expose
	private Boolean wifiSupport = null;
	
	@SerializedName("fuelConsumption")
	@Expose
	private Float fuelConsumption=null;

	/**
	 * Holds Base64 text of PNG bytes under the JSON key "image", while "icon" below carries the
	 * symbol id.
	 */
	@SerializedName("image")
	@Expose
	private String icon;

	/**
	 * Always one of the CAR_SYMBOL ids, because setCarSymbolId falls back to DEFAULT.id.
	 */
	@SerializedName("icon")
	@Expose
	private int carSymbolID=CAR_SYMBOL.DEFAULT.id;
	
	@SerializedName("payStatus")
	@Expose
    private int payStatus=Device.STATUS_POSTPAID;
	
	/**
	 * Starts at 1, so a prepaid device counts as available until a balance of 0 or less is set.
	 */
	@SerializedName("balance")
	@Expose
	private double payBalance=1;
	   
	@SerializedName("roaming")
	@Expose
	private boolean roaming=false;

	////////////////////////////////////////////////
//	Getters and Setters
	public int getPayStatus() {
		return payStatus;
	}
	public boolean isActive() {
		return (active_state != null && active_state==STATE_ACTIVE);
	}
	
	public boolean isOwner() {
		return isOwner ==null? false:isOwner;
	}

    /**
     * Postpaid always passes; prepaid with balance 0 gives false, with balance 5.0 gives true.
     */
    public boolean isServiceAvailable(){
        return getPayStatus()!=Device.STATUS_PREPAID||getPayBalance()>0;
    }
    
	public boolean isToSendMarketingMaterial() {
		return isToSendMarketingMaterial==null?false:isToSendMarketingMaterial;
	}
	
	public boolean isWifiSupport() {
		// Unlike the other Boolean fields, a missing value is treated as true here.
		return wifiSupport==null?true:wifiSupport;
	}
	
	public void setActiveState(boolean active) {
		active_state = active? STATE_ACTIVE:STATE_PENDING;
	}

	public void setAlias(String alias) {
		this.alias = alias==null?"":alias;
	}

	public void setBatteryPackId(String batteryPackId) {
		this.batteryPackId = batteryPackId;
	}

	public void setMileage(String mileage) {
		this.mileage = mileage;
	}

	public void setCarModelProductionYear(String carYear) {
		this.car_model_production_year = carYear;
	}

	public void setCarSymbolId(String carSymbolId) {
		try {
			// getById replaces unknown numbers with DEFAULT, e.g. "42" stores 1; parse failures
			// are logged in the catch below.
			this.carSymbolID = CAR_SYMBOL.getById(Integer.parseInt(carSymbolId)).id;
		} catch (Exception ex) {	
			LogWriter.logException(Level.WARNING, "setCarSymbol called with incompatible id: " + carSymbolId, ex);
			this.carSymbolID = CAR_SYMBOL.DEFAULT.id;
		}
	}

	public void setElectricMotorId(String electricMotorId) {
		this.electricMotorId = electricMotorId;
	}

	public void setEmail(String mail) {
		this.email = mail;
	}

	public void setEngineVolume(String engineVolume) {
		this.engineVolume = engineVolume;
	}
	
	public void setFuelConsumption(Float fuelConsumption) {
		// Zero and negatives are clamped to 0 (e.g. -3.5 becomes 0, 6.2 stays), and null is stored
		// as null, which getFuelConsumption reports as 0.
		this.fuelConsumption = (fuelConsumption!=null&&fuelConsumption<=0)?Float.valueOf(0f):fuelConsumption;
	}
	
	public void setFuelConsumptionFromString(String fuelConsumption) {
		try {
			// Float.valueOf throws on null or text like "abc", and the catch then stores 0.
			setFuelConsumption(Float.valueOf(fuelConsumption));
		} catch (Exception e) {
			setFuelConsumption(0f);
		}
	}
	
	public void setFuelType(FuelType fuelType) {
		// Null maps to NDEF, storing server id 0.
		this.fuelTypeServerId = (fuelType==null?FuelType.NDEF:fuelType).serverID;
	}

	public void setIcon(Bitmap icon){
		if (icon == null) {
			this.icon = null;
		} else {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				Base64OutputStream b64os = new Base64OutputStream(os, Base64.DEFAULT);
				// The PNG bytes go through the Base64 stream into memory; PNG is lossless, so the
				// quality value has no effect.
				icon.compress(Bitmap.CompressFormat.PNG, 80, b64os);
				// Closing flushes the final Base64 block; reading os before this would lose the
				// tail.
				b64os.close();
				
				this.icon = os.toString();
			} catch (IOException exception) {
				// On failure the previous icon string is kept.
				LogWriter.logExceptionTag(Level.SEVERE, "Unable to save bitmap ", exception, LOG_TAG);
			}
		}
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setLocation(CarLocation location) {
		this.location = location;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setModel(String model) {
		this.model = model;
	}
	
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public void setPayBalance(double payBalance) {
		this.payBalance = payBalance;
	}
	
	public void setToSendMarketingMaterial(boolean toSendMarketingMaterial) {
		isToSendMarketingMaterial = toSendMarketingMaterial;
	}	
	
	/////////////////////////////////////////////////
//	Methods

	public boolean canAccess(){
		// Passing null skips the inbox-only rule, leaving owner or the non-owner edit setting.
		return canAccessScreen(null);
	}
	
	public boolean canAccessScreen(Class<?> screen){		
		// For this provider the inbox screen is limited to owners, whatever the non-owner edit
		// setting says.
		if(screen != null &&
			PelraNoApp.getInstance2().getSettings().getProvider()==AppSettings.Provider.PELEPHONE &&
			screen == InboxActivity.class){
			return isOwner();
		}
		
		return isOwner()||PelraNoApp.getInstance2().getSettings().isNonOwnersCanEdit();
	}
	

	public String getAlias() {
		return alias ==null? "": alias;
	}
		
	public double getPayBalance() {
		return payBalance;
	}


	public String getBatteryPackId() {
		return batteryPackId == null? "": batteryPackId;
	}

	public String getMileage() {
		return mileage;
	}

	public String getCarModelProductionYear() {
		return car_model_production_year;
	}

	public String getCarSymbolIdText() {
		return Integer.toString(carSymbolID);
	}

	public int getCarSymbolDrawableResourceId(){
		// A stored id with no match falls back to the DEFAULT drawable.
		return CAR_SYMBOL.getById(carSymbolID).drawableResourceId;
	}
	
	public String getElectricMotorId() {
		return electricMotorId == null? "": electricMotorId;
	}

	public String getEmail() {
		return email == null? "": email;
	}

	public String getEngineVolume() {
		return engineVolume == null? "" : engineVolume;
	}

	public Float getFuelConsumption() {
		return fuelConsumption==null?0f:fuelConsumption;
	}

	public FuelType getFuelType() {
		return this.fuelTypeServerId == null? FuelType.NDEF: FuelType.getByServerId(this.fuelTypeServerId);
	}

	public Bitmap getIconBitmap(){
		// A null or empty string shows the bundled default car drawable instead.
		if (TextUtils.isEmpty(icon)) {
			return BitmapFactory.decodeResource(PelraNoApp.getInstance2().getResources(), R.drawable.ico_car);
		}

		// Reverses setIcon: Base64 text is decoded to PNG bytes as it is read; decodeStream
		// returns null if the bytes are not an image.
		return BitmapFactory.decodeStream(new Base64InputStream(new ByteArrayInputStream(icon.getBytes()), Base64.DEFAULT));
	}

	public long getId() {
		// A missing id reads as 0, so DeviceManager compares unsaved devices as id 0.
		return id == null? 0: id;
	}

	public String getImei() {
		return imei == null? "" : imei;
	}

	public boolean isRoaming() {
		return roaming;
	}

	public CarLocation getLocation() {
		// A location with zero coordinates is reported as no location at all.
		if(location!=null && location.hasZeroCoordinates()){
			return null;
		} else {
			return location;
		}
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getMsisdn() {
		return msisdn ==null? "":msisdn;
	}
}
