/*
 * Reads every line of /proc/stat and routes each one by its prefix: cpu lines become CpuTimes
 * entries keyed by CPU id (-1 for the aggregate line), and the page, swap, intr, ctxt, btime,
 * processes and procs lines fill the counters. getDelta combines two samples field by field into a
 * new DeviceStat holding the growth from this sample to since, with negatives clamped to zero.
 */
package com.galravo.Syshelper.DeviceInfo.CpuInfo;

import android.text.TextUtils;

import com.galravo.utils.VayoLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.logging.Level;

public class DeviceStat extends AbstractStat<DeviceStat> {
	/**
	 * Keyed by the id from CpuTimes.getCpuID, so a second line with the same id replaces the
	 * first.
	 */
	private HashMap<Integer, CpuTimes> cpuTimes;
	private long[] page;
	private int[] swap;
	/**
	 * Index 0 is the first number on the intr line; later indices follow its remaining columns.
	 */
	private long[] interrupts;
	private long contextSwitches;
	private long bootTime;
	private long processes;
	private int runningProcesses;
	private int blockedProcesses;

	public DeviceStat() {
		super();
		cpuTimes = new HashMap<Integer, CpuTimes>(5);
		page = new long[] {0, 0};
		swap = new int[] {0, 0};
		interrupts = new long[] {0};
		contextSwitches = 0;
		bootTime = 0;
		processes = 0;
		runningProcesses = 0;
		blockedProcesses = 0;

		initDeviceStats();
	}

	public long getPagesIn() {
		return page[0];
	}

	public long getPagesOut() {
		return page[1];
	}

	public int getSwappedIn() {
		return swap[0];
	}

	public int getSwappedOut() {
		return swap[1];
	}

	public long getTotalInterrupts() {
		return interrupts[0];
	}

	public long[] getInterrupts() {
		return interrupts;
	}

	public long getContextSwitches() {
		return contextSwitches;
	}

	public long getBootTime() {
		return bootTime;
	}

	public long getProcesses() {
		return processes;
	}

	public int getRunningProcesses() {
		return runningProcesses;
	}

	public int getBlockedProcesses() {
		return blockedProcesses;
	}
	/**
	 * The map holds the aggregate entry as well as one per core, so 5 entries (cpu, cpu0 to cpu3)
	 * give 4; a single entry gives 1 and an empty map 0.
	 */
	public int getCoresNumber() {
		int coresNumber = cpuTimes.size();

		if(coresNumber < 1)
			return 0;
		else if(coresNumber > 0 && coresNumber < 2)
			return 1;

		return (coresNumber-1);
	}
	/**
	 * 
	 * @param statLine a line of /proc/stat
	 * @return true if success, false  if unable to parse line
	 */
	private boolean parseLine(String statLine) {
		try {
            // Empty or null lines return false without being logged.
            if (TextUtils.isEmpty(statLine))
                return false;

			if (statLine.startsWith("cpu")) {
				CpuTimes ct = new CpuTimes(statLine);
                cpuTimes.put(ct.getCpuID(), ct);
			} else if (statLine.startsWith("page")) {
				String toks[] = statLine.split("\\s+");
				page[0] = Long.parseLong(toks[1]);
				page[1] = Long.parseLong(toks[2]);
			} else if (statLine.startsWith("swap")) {
				String toks[] = statLine.split("\\s+");
				swap[0] = Integer.parseInt(toks[1]);
				swap[1] = Integer.parseInt(toks[2]);
			} else if (statLine.startsWith("intr")) {
				String toks[] = statLine.split("\\s+");
				// Sized from the line, so the array length matches the count of numbers after
				// "intr".
				interrupts = new long[toks.length-1];
				for (int i=0; i<interrupts.length; i++) {
					interrupts[i] = Long.parseLong(toks[i+1]);
				}
			} else if (statLine.startsWith("ctxt")) {
				contextSwitches = Long.parseLong(statLine.split("\\s+")[1]);
			} else if (statLine.startsWith("btime")) {
				bootTime = Long.parseLong(statLine.split("\\s+")[1]);
			} else if (statLine.startsWith("processes")) {
				processes = Long.parseLong(statLine.split("\\s+")[1]);
			} else if (statLine.startsWith("procs_running")) {
				runningProcesses = Integer.parseInt(statLine.split("\\s+")[1]);
			} else if (statLine.startsWith("procs_blocked")) {
				blockedProcesses = Integer.parseInt(statLine.split("\\s+")[1]);
			} else if (statLine.startsWith("softirq")) {
				// do nothing
			} else {
				// Any prefix not listed above is thrown to the catch, logged and reported as
				// false; a line with too few tokens fails the same way.
				throw new Exception("Line ["+statLine+"]\nis not supported for parsing");
			}
			return true;
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, "Unable to parse line: "+statLine, e);
		}
		return false;
	}

	@Override
	protected boolean _initDeviceStats()
	{
		boolean res = false;
		RandomAccessFile reader = null;
		try {
            reader=new RandomAccessFile("/proc/stat", "r");
			// parseLine's result is not checked, so res is true once the file reads to the end
			// even if some lines failed to parse.
			for (String line = reader.readLine(); line!=null; line = reader.readLine()) {
							parseLine(line);
						}
			res = true;
		} catch (Exception e) {
			VayoLog.log(Level.SEVERE, "Unable to get device stats", e);
		} finally {
            if (reader!=null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
		}
		return res;
	}
	public CpuTimes getTotalCpuTimes() {
		return cpuTimes.get(CpuTimes.CPU_TOTAL_ID);
	}
	public CpuTimes getCpuTimes(int cpuId) {
		CpuTimes ct = cpuTimes.get(cpuId);
		// A missing id yields a zero-filled CpuTimes with id -1 rather than null; a delta against
		// such zeros has every difference negative, so each clamps to 0.
		return ct==null ? new CpuTimes(null) : ct;
	}

	@Override
	public DeviceStat getDelta(DeviceStat since) {
		DeviceStat deltaStat = new DeviceStat();
		// Iterates this sample's CPUs, so a CPU present only in since gets no entry from this
		// loop.
		for (CpuTimes ctSince : cpuTimes.values()) {
			deltaStat.cpuTimes.put(ctSince.getCpuID(), ctSince.getDelta(since.getCpuTimes(ctSince.getCpuID())));
		}
		for (int i=0; i<page.length; i++) {
			deltaStat.page[i] = since.page[i]-page[i];
			if (deltaStat.page[i]<0) deltaStat.page[i] = 0;
		}
		for (int i=0; i<swap.length; i++) {
			deltaStat.swap[i] = since.swap[i]-swap[i];
			if (deltaStat.swap[i]<0) deltaStat.swap[i] = 0;
		}

		deltaStat.interrupts = new long[interrupts.length];
		// Only indices present in both arrays are subtracted; if since has fewer interrupt columns
		// the rest stay 0, and extra columns in since are dropped.
		for (int i=0; i<Math.min(interrupts.length, since.interrupts.length); i++) {
			deltaStat.interrupts[i] = since.interrupts[i]-interrupts[i];
			if (deltaStat.interrupts[i]<0) deltaStat.interrupts[i] = 0;
		}

		deltaStat.contextSwitches = since.contextSwitches-contextSwitches;
		if (deltaStat.contextSwitches<0) deltaStat.contextSwitches = 0;

		// Boot time normally stays the same between samples, giving 0.
		deltaStat.bootTime = since.bootTime-bootTime;
		if (deltaStat.bootTime<0) deltaStat.bootTime = 0;

		deltaStat.processes = since.processes-processes;
		if (deltaStat.processes<0) deltaStat.processes = 0;

		deltaStat.runningProcesses = since.runningProcesses-runningProcesses;
		if (deltaStat.runningProcesses<0) deltaStat.runningProcesses = 0;

		deltaStat.blockedProcesses = since.blockedProcesses-blockedProcesses;
		if (deltaStat.blockedProcesses<0) deltaStat.blockedProcesses = 0;
		return deltaStat;
	}

	@Override
	public void alignTimes(long mean) {
	}
}
