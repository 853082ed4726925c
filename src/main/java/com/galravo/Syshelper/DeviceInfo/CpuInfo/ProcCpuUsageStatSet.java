/*
 * Keeps one ProcCpuUsageStat per pid in a map filled at construction; getDelta pairs entries from
 * two sets by pid into a new set, and iteration and size go over that map rather than the pids
 * array.
 */
package com.galravo.Syshelper.DeviceInfo.CpuInfo;

import com.galravo.utils.VayoLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class ProcCpuUsageStatSet extends AbstractStat<ProcCpuUsageStatSet> implements Iterable<ProcCpuUsageStat> {
	private int[] pids;
	private HashMap<Integer, ProcCpuUsageStat> mProcMap;

	/**
	 * Used by getDelta to build a result without registering any pids.
	 */
	private ProcCpuUsageStatSet() {
		mProcMap = new HashMap<Integer, ProcCpuUsageStat>();
	}

	public ProcCpuUsageStatSet(int[] pids) {
		mProcMap = new HashMap<Integer, ProcCpuUsageStat>();
		this.pids = (pids==null) ? new int[0] : pids;
		initDeviceStats();
	}

	private boolean registerPid(int pid) {
		ProcCpuUsageStat pcu = new ProcCpuUsageStat(pid);
		mProcMap.put(pid, pcu);
		// The entry is stored even when its init fails; only the return value reports that.
		return pcu.isInitSucceeded();
	}

	@Override
	public ProcCpuUsageStatSet getDelta(ProcCpuUsageStatSet since) {
		ProcCpuUsageStatSet deltaSet = null;
		try {
			deltaSet = new ProcCpuUsageStatSet();
			deltaSet.pids = pids;
			for (Map.Entry<Integer, ProcCpuUsageStat> e : mProcMap.entrySet()) {
				// A pid missing from since passes null to the per-process getDelta; null results
				// are left out.
				ProcCpuUsageStat deltaStat = e.getValue().getDelta(since.mProcMap.get(e.getKey()));
				if (deltaStat!=null)
					deltaSet.mProcMap.put(e.getKey(), deltaStat);
			}
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, "Unable to get ProcessesCpuUsage delta", e);
		}
		// After an exception the entries added so far are returned.
		return deltaSet;
	}

	@Override
	protected boolean _initDeviceStats() {
		int regCount = 0;
		for (int i=0; i<pids.length; i++) {
			if(registerPid(pids[i]))
				regCount++;
		}
		// An empty or null pids array gives false.
		return regCount > 0;
	}

	@Override
	void alignTimes(long mean) {
	}

	public int[] getPids() {
		return pids;
	}

	@Override
	public Iterator<ProcCpuUsageStat> iterator() {
		return mProcMap.values().iterator();
	}

	public int size() {
		return mProcMap.size();
	}

}
