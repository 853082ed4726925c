package com.galravo.Syshelper.DeviceInfo;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.Base64;
import com.galravo.utils.VayoLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.logging.Level;

/**
 * Snapshot of one launchable app, serialized to JSON; hashCode and equals work from toString.
 */
public class ApplicationInfo {

	
	public static enum AppType {
		SYSTEM,
		REGULAR
	}
	
	public static enum Status {
		NEW,
		REMOVED,
		CAHNGED
	}
	
	/**
	 * Stored as an ordinal, so reordering the Status constants changes the values that are
	 * serialized.
	 */
	@Expose
	@SerializedName("status")
	private int mAppInfoStatus = Status.NEW.ordinal();
	
	@Expose
	@SerializedName("processRunning")
	private boolean isRunning = false;

	@Expose
	@SerializedName("pid")
	private Integer mPid = null;

	@Expose
	@SerializedName("uid")
	private Integer mUid = null;

	@Expose
	@SerializedName("packageName")
	private String mPackageName = null;

	@Expose
	@SerializedName("processName")
	private String mProcessName = null;

	@Expose
	@SerializedName("activityName")
	private String mActivityName = null;

	@Expose
	@SerializedName("apksize")
	private Long mApkSize = null;

	@Expose
	@SerializedName("apkpath")
	private String mApkPath = null;

	@Expose
	@SerializedName("icon")
	private String mIcon = null;

	@Expose
	@SerializedName("label")
	private String mLabel = null;
	
	@Expose
	@SerializedName("isForeground")
	private Boolean isForeground = null;
	
	/**
	 * Stored as an AppType ordinal; reordering the enum changes the serialized value.
	 */
	@Expose
	@SerializedName("type")
	private int mType = AppType.REGULAR.ordinal();
	
	@Expose
	@SerializedName("versionCode")
	private Integer mVersionCode = null;
	
	@Expose
	@SerializedName("versionName")
	private String mVersionName = null;
	
	/**
	 * -1 means the hash has not been computed yet; setters that change fields in toString put it
	 * back to -1.
	 */
	private int mHashCode = -1;
	
	public ApplicationInfo() {
		
	}

	public ApplicationInfo(Context mainAppContext, ResolveInfo resolve) {
		populateResolveInfo(mainAppContext, resolve);
	}

	public void populateResolveInfo(Context mainAppContext, ResolveInfo resolve) {

		mPackageName = resolve.activityInfo.packageName;

		try
		{
			PackageManager packageManager = mainAppContext.getPackageManager();

			android.content.pm.ApplicationInfo appInfo = packageManager.getApplicationInfo(mPackageName, -1);
			mProcessName = appInfo.processName;
			mApkPath = appInfo.sourceDir;
			mApkSize = new File(appInfo.sourceDir).length();
			
			isForeground = isApplicationForeground(mainAppContext, mPackageName, null);
			mType = ((appInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0 ? AppType.SYSTEM : AppType.REGULAR).ordinal();
			
			PackageInfo pi = packageManager.getPackageInfo(appInfo.packageName, 0);
			
			mVersionCode = pi.versionCode;
			mVersionName = pi.versionName;
		}
		catch (Exception e)
		{
			// Any failure above leaves the process name as the package name, and fields not yet
			// set keep their old values.
			mProcessName = mPackageName;
		}

		mActivityName = resolve.activityInfo.name;
		mLabel = resolve.loadLabel(mainAppContext.getPackageManager()).toString();


		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		
		try
		{
			Drawable loadIcon = resolve.activityInfo.loadIcon(mainAppContext.getPackageManager());
			
			Bitmap bitmapDecoded;
			
			// A BitmapDrawable is used as it is; an adaptive icon on API 26+ is drawn into an ARGB
			// bitmap at its intrinsic size; any other type throws and only gets logged, so mIcon
			// stays unchanged.
			if (loadIcon instanceof BitmapDrawable) {
				bitmapDecoded = ((BitmapDrawable) loadIcon).getBitmap();
				
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loadIcon instanceof AdaptiveIconDrawable) {
				bitmapDecoded = Bitmap.createBitmap(loadIcon.getIntrinsicWidth(), loadIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmapDecoded);
				loadIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				loadIcon.draw(canvas);
			
			} else {
				throw new Exception("Unsupported app icon format: " + loadIcon.getClass());
			}
			
			// JPEG at quality 80 keeps no alpha, so transparent areas of the icon do not survive.
			bitmapDecoded.compress(Bitmap.CompressFormat.JPEG, 80, byteArray);
			byte[] byteArrayArr = byteArray.toByteArray();
			String encoded = Base64.encodeToString(byteArrayArr, Base64.Type.DEFAULT);
			mIcon = encoded;
		}
		catch (Exception e)
		{
			VayoLog.log(Level.WARNING, "Unable to decode resource: ", e);
		}
	}

	@Override
	public int hashCode()
	{
		if (mHashCode == -1) {
			// Hashes the string form, so the icon and status, which toString leaves out, have no
			// effect on it.
			mHashCode = String.valueOf(this).hashCode();
		}
		
		return mHashCode;
	}
	
	@Override
	public boolean equals(Object o)
	{
		try
		{
			// hashCode runs on both objects first, so both strings carry their cached hash; null
			// or another type falls into the catch and yields false.
			if (hashCode() != ((ApplicationInfo)o).hashCode()) {
				return false;
			}
			
			return String.valueOf(this).equals(String.valueOf(o));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public void setStatus(Status aStatus) {
		mAppInfoStatus = aStatus.ordinal();
	}

	@SuppressWarnings("deprecation")
	public static boolean isApplicationForeground(Context context, String aPackageName, String aClassName){

	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    
	    // Only the base activity of the single top task is examined.
	    List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(1);

	    boolean isForegroundProcess = false;
	    
    	ComponentName componentInfo = appProcesses.get(0).baseActivity;

 	    isForegroundProcess = componentInfo.getPackageName().equals(aPackageName);
            
	    // A null class name means only the package has to match.
	    if (aClassName != null) {
	    	isForegroundProcess &= componentInfo.getClassName().equals(aClassName); 
	    }

	    return isForegroundProcess;
	}
	
	
	public void setRunning(boolean isRunning) {
		mHashCode = -1;
		this.isRunning = isRunning;
	}

	public void setPid(Integer aPid) {
		mHashCode = -1;
		mPid = aPid;
	}

	public void setUid(Integer aUid) {
		mHashCode = -1;
		mUid = aUid;
	}

	public void setPackageName(String aPackageName) {
		mHashCode = -1;
		mPackageName = aPackageName;
	}

	public void setProcessName(String aProcessName) {
		mHashCode = -1;
		mProcessName = aProcessName;
	}

	public void setActivityName(String aActivityName) {
		mHashCode = -1;
		mActivityName = aActivityName;
	}

	public void setApkSize(Long aApkSize) {
		mHashCode = -1;
		mApkSize = aApkSize;
	}

	public void setApkPath(String aApkPath) {
		mHashCode = -1;
		mApkPath = aApkPath;
	}

	public void setIcon(String aIcon) {
		mHashCode = -1;
		mIcon = aIcon;
	}

	public void setLabel(String aLabel) {
		mHashCode = -1;
		mLabel = aLabel;
	}

	public void setIsForeground(Boolean isAppInForeground) {
		mHashCode = -1;
		isForeground = isAppInForeground;
	}

	public void setType(AppType aType) {
		mType = aType.ordinal();
	}

	public void setVersionCode(int aVersionCode) {
		mVersionCode = aVersionCode;
	}

	public int getAppInfoStatus() {
		return mAppInfoStatus;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public Integer getPid() {
		return mPid;
	}

	public Integer getUid() {
		return mUid;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getProcessName() {
		return mProcessName;
	}

	public String getActivityName() {
		return mActivityName;
	}

	public Long getApkSize() {
		return mApkSize;
	}

	public String getApkPath() {
		return mApkPath;
	}

	public String getIcon() {
		return mIcon;
	}

	public String getLabel() {
		return mLabel;
	}

	public Boolean isForeground() {
		return isForeground;
	}

	public int getType() {
		return mType;
	}

	public Integer getVersionCode() {
		return mVersionCode;
	}

	public String getVersionName() {
		return mVersionName;
	}

	@Override
	public String toString() {
		return "ApplicationInfo{" +
				"isRunning=" + isRunning +
				", mPid=" + mPid +
				", mUid=" + mUid +
				", mPackageName='" + mPackageName + '\'' +
				", mProcessName='" + mProcessName + '\'' +
				", mActivityName='" + mActivityName + '\'' +
				", mApkSize=" + mApkSize +
				", mApkPath='" + mApkPath + '\'' +
				", mLabel='" + mLabel + '\'' +
				", isForeground=" + isForeground +
				", mType=" + mType +
				", mVersionCode=" + mVersionCode +
				", mVersionName=" + mVersionName +
				", mHashCode=" + mHashCode +
				'}';
	}
}
