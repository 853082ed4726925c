package com.galravo.Syshelper.DeviceInfo;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.ProcCpuUsageStat;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.ProcCpuUsageStatSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Per-process CPU usage for processes whose names appear in packageNames, keyed by process name.
 */
public class ProcessCpuInfoSet implements IDynamicInfo<ProcessCpuInfoSet>{
	@Expose	@SerializedName("map") private HashMap<String, ProcessCpuInfo> mMap = new HashMap<String, ProcessCpuInfo>();
	private HashMap<Integer, String> mPidPackageMap = new HashMap<Integer, String>();
	private ProcCpuUsageStatSet procCpuUsageStats = null;

	private final Context context;
	private final HashSet<String> packageNames;
	
	public ProcessCpuInfoSet(Context context, HashSet<String> packageNames) {
		this.context = context;
		this.packageNames = packageNames == null? new HashSet<String>() : packageNames;
		// With a null set no baseline sample is taken. getChanges builds its result holder this
		// way.
		if(packageNames != null){
			procCpuUsageStats = new ProcCpuUsageStatSet(updatePidPackageMap(context, packageNames));
		}
	}
	
	private int[] updatePidPackageMap(Context context, HashSet<String> packageNames){
		// The map is rebuilt on every call, so pids of processes that have exited drop out.
		mPidPackageMap.clear();
		
		ActivityManager ams = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningApps = ams.getRunningAppProcesses();
		
		for(RunningAppProcessInfo appProcess : runningApps){
			// The match is on the exact process name, so a process named after its package plus a
			// suffix is only included if that full name is listed.
			if(packageNames.contains(appProcess.processName)){
				mPidPackageMap.put(appProcess.pid, appProcess.processName);
			}
		}
		
		int i = 0;
		int[] pids = new int[mPidPackageMap.size()];
		for(Integer pid : mPidPackageMap.keySet()){
			pids[i++] = pid;
		}
		
		return pids;
	}

	@Override
	public ProcessCpuInfoSet update() {
		mMap.clear();
		
		ProcCpuUsageStatSet newProcCpuUsageStats = new ProcCpuUsageStatSet(updatePidPackageMap(context, packageNames));
		for(ProcCpuUsageStat procDiff : procCpuUsageStats.getDelta(newProcCpuUsageStats)){
			// Names are looked up in the pid map refreshed above. Two pids sharing a name
			// overwrite each other, and the last one wins.
			mMap.put(mPidPackageMap.get(procDiff.getPid()), new ProcessCpuInfo(procDiff));
		}
		procCpuUsageStats = newProcCpuUsageStats;
		
		return this;
	}
	
	/**
	 * Returns entries that are new in the newer set or differ from the older one. A null older set
	 * returns every entry. Entries that disappeared are not reported.
	 */
	public static ProcessCpuInfoSet getChanges(ProcessCpuInfoSet olderProcessCpuInfoSet, ProcessCpuInfoSet newerProcessCpuInfoSet){
		ProcessCpuInfoSet diff = new ProcessCpuInfoSet(newerProcessCpuInfoSet.context, null);
		for(Map.Entry<String, ProcessCpuInfo> entry : newerProcessCpuInfoSet.mMap.entrySet()){
			if(olderProcessCpuInfoSet != null && olderProcessCpuInfoSet.mMap.containsKey(entry.getKey()) &&
				      olderProcessCpuInfoSet.mMap.get(entry.getKey()).equals(entry.getValue())){
				continue;
			}
			diff.mMap.put(entry.getKey(), entry.getValue()); 
		}
		
		return diff;
	}
	
	public int size(){
		return mMap.size();
	}
}
