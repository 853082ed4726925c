package com.galravo.Syshelper.DeviceInfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.CpuTag;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.CpuTimes;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.DeviceStat;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

/**
 * Builds CPU and process counters from the change between two consecutive DeviceStat samples.
 */
public class ProcStatInfo implements IDynamicInfo<ProcStatInfo> {
	private class CpuStatInfo{
		CpuStatInfo(){}
		@Expose	@SerializedName("coreID")Integer coreID = null;
		@Expose	@SerializedName("total")	String usedTotal = null;
		@Expose	@SerializedName("user")		String usedByUser = null;
		@Expose	@SerializedName("system")	String usedBySystem = null;
		@SerializedName("guest")	String usedByGuest = null;
	}

	@Expose	@SerializedName("cores")			private Integer numberOfCores = null;
	@Expose	@SerializedName("cpuStats")			private CpuStatInfo[] cpuStatInfo = null;
	@Expose	@SerializedName("contextSwitches")	private Long contextSwitches = null;
	@Expose	@SerializedName("runningProcs")		private Integer runningProcesses = null;
	@Expose	@SerializedName("blockedProcs")		private Integer blockedProcesses = null;
	@Expose	@SerializedName("createdProcs")		private Long createdProcesses = null;
	@Expose	@SerializedName("interrupts")		private Long interrupts = null;
	
	private DeviceStat mPrevDeviceStats = null;
	private DeviceStat mCurrentDeviceStats = null;
	
	public ProcStatInfo(){
		mCurrentDeviceStats = new DeviceStat();
	}
	
    @Override
    public ProcStatInfo update() {
    	try{
    		// The first call only records a baseline and returns null. Later calls diff the
    		// previous sample against a fresh one.
    		boolean retVal = (mPrevDeviceStats == null);
    		mPrevDeviceStats = mCurrentDeviceStats;
    		mCurrentDeviceStats = new DeviceStat();
    		
    		if(retVal){
    			return null;
    		}
    		
    		DeviceStat diff = mPrevDeviceStats.getDelta(mCurrentDeviceStats);
    		
    		this.numberOfCores = diff.getCoresNumber();
    		// There is one more slot than there are cores. Slot 0 is filled from getCpuTimes(-1),
    		// and slots 1..n from cores 0..n-1. With 4 cores the array holds 5 entries.
    		cpuStatInfo = new CpuStatInfo[numberOfCores + 1];
    		
    		for(int i = 0; i < numberOfCores + 1; i++){
    			cpuStatInfo[i] = generateCpuStatInfo(diff.getCpuTimes(i - 1));
    		}
    		
    		this.contextSwitches = diff.getContextSwitches();
    		this.runningProcesses = diff.getRunningProcesses();
    		this.blockedProcesses = diff.getBlockedProcesses();
    		this.createdProcesses = diff.getProcesses();
    		this.interrupts = diff.getTotalInterrupts();
    	}catch (Exception e) {
    		VayoLog.log(Level.SEVERE, "Unable to retrieve ProcStatInfo", e);
    		return null;
		}
    	return this;
    }

    private static String formatPercentage(long total, long sum){
    	// A zero tick sum gives "0.00" instead of NaN. Otherwise, for example, 25 of 200 ticks
    	// gives "12.50", formatted in the default locale.
    	if(sum == 0){
    		total = 0;
    		sum = 1;
    	}
    	return String.format("%.2f", (float)total / sum * 100);
    }
    
    private CpuStatInfo generateCpuStatInfo(CpuTimes cpuTimes){
    	CpuStatInfo statInfo = new CpuStatInfo();
    	
    	// An id of -1 leaves coreID null.
    	if(cpuTimes.getCpuID() != -1){
    		statInfo.coreID = cpuTimes.getCpuID();
    	}
    	
    	long total = cpuTimes.getTimesSum();
    	long[] userTime = new long[3];

    	userTime[0] = cpuTimes.getTimesSum(CpuTag.USER.bitwise | CpuTag.NICE.bitwise);
    	statInfo.usedByUser = formatPercentage(userTime[0], total); 
    	userTime[1] = cpuTimes.getTimesSum(CpuTag.SYSTEM.bitwise | CpuTag.IRQ.bitwise | CpuTag.SOFT_IRQ.bitwise);
    	statInfo.usedBySystem = formatPercentage(userTime[1], total); 
    	userTime[2] = cpuTimes.getTimesSum(CpuTag.STEAL.bitwise | CpuTag.GUEST.bitwise | CpuTag.GUEST_NICE.bitwise);
    	statInfo.usedByGuest = formatPercentage(userTime[2], total); 
    	// The total covers only the user, system and guest groups. Ticks outside these masks count
    	// toward the sum but not toward the total.
    	statInfo.usedTotal = formatPercentage(userTime[0] + userTime[1] + userTime[2], total); 
    	
    	return statInfo;
    }
}
