/*
 * Holds one CPU line of /proc/stat as an array of tick counts indexed by CpuTag, with the CPU id
 * taken from the line's first token (-1 for the aggregate "cpu" line). Values come from a line
 * given to the constructor or, through the no-arg constructor and _initDeviceStats, from the first
 * line of /proc/stat. The sums, group totals and getDelta all read that one times array, and
 * equality and the cached hash derive from toString, so they cover just the id and the times.
 */
package com.galravo.Syshelper.DeviceInfo.CpuInfo;

import com.galravo.utils.VayoLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.logging.Level;

public class CpuTimes extends AbstractStat<CpuTimes> {
	// total stat
    public static final int CPU_TOTAL_ID = -1;
	public final static int GROUP_TOTAL_STATS_INDEX = 0;
	public final static int GROUP_USER_STATS_INDEX = 1;
	public final static int GROUP_SYSTEM_STATS_INDEX = 2;
	public final static int GROUP_GUEST_STATS_INDEX = 3;
	/**
	 * Each entry is a mask of CpuTag bits; because index 0 holds -1, whose bits are all set,
	 * getTimesByGroups puts the sum of every tag there.
	 */
	public final static int[] GROUP_BIT_SETS = {
		CPU_TOTAL_ID, // !!! make sure 'total' cpu is in index 0
		CpuTag.USER.bitwise | CpuTag.NICE.bitwise,
		CpuTag.SYSTEM.bitwise | CpuTag.IRQ.bitwise | CpuTag.SOFT_IRQ.bitwise,
		CpuTag.STEAL.bitwise | CpuTag.GUEST.bitwise | CpuTag.GUEST_NICE.bitwise
	};

	private int cpuID;
	private long[] times;

	/**
	 * Lazily cached hashCode; -1 marks it as not yet computed, and alignTimes sets it back to -1.
	 */
	private int hashcode;
	private long readingStatsTime;

	public CpuTimes() {
		readingStatsTime = 0;
		cpuID = CPU_TOTAL_ID;
		times = new long[CpuTag.values().length];
		hashcode = -1;
		initDeviceStats();
	}

	/**
	 * Parses the given line without reading /proc/stat; a null line leaves id -1 and all times at
	 * zero.
	 */
	public CpuTimes(String line)
	{
		readingStatsTime = 0;
		cpuID = CPU_TOTAL_ID;
		times = new long[CpuTag.values().length];
		hashcode = -1;
        if (line != null) {
            parseLine(line);
        }
    }

	public long getCpuTime(CpuTag cpuTag) {
		return times[cpuTag.index];
	}

	public long getTimesSum() {
		return getTimesSum(CPU_TOTAL_ID); // -1 has all bits set, so every tag is included
	}

	public long getTimesSum(int cpuTagsBitwise) {
		long sum = 0;
		for (CpuTag time : CpuTag.values())
			if ((time.bitwise & cpuTagsBitwise) != 0)
				sum += times[time.index];
		return sum;
	}

	public long[] getTimesByGroups() {
		long array[] = new long[GROUP_BIT_SETS.length];
		for (CpuTag time : CpuTag.values()) {
			for (int i=0; i<GROUP_BIT_SETS.length; i++) {
				// A tag can land in several groups, e.g. USER counts toward both group 0 and group
				// 1.
				if ((GROUP_BIT_SETS[i] & time.bitwise) != 0) {
					array[i] += times[time.index];
				}
			}
		}
		return array;
	}

	public long getTimesSumMillis(int cpuTagsBitwise) {
		return getTimesSum(cpuTagsBitwise)*10;
	}

	public long getCpuTimeMillis(CpuTag cpuTag) {
		return getCpuTime(cpuTag)*10;
	}

	@Override
	protected boolean _initDeviceStats()
	{
		RandomAccessFile reader = null;
		boolean res = false;
		try {
            reader=new RandomAccessFile("/proc/stat", "r");
			String line = reader.readLine();
			if (line!=null && line.startsWith("cpu")) {
				parseLine(line);
			}
			// The timestamp and a true result are set even when the first line is missing or is
			// not a cpu line, in which case times stay zero.
			readingStatsTime = System.currentTimeMillis();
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

	private void parseLine(String statLine) {
		try {
			int i = 0;
			for (String tok : statLine.split("\\s+")) { // splits a line using regex ("\\s+") with one or more whitespaces (\s) as a delimiter
				// A bare "cpu" leaves cpuID at -1, while "cpu3" sets it to 3; every other token
				// fills the next times slot in order.
				if (tok.startsWith("cpu"))
				{
					String cpuIDStr = tok.replaceFirst("cpu", "");
					if(cpuIDStr.length() > 0)
					{
						cpuID = Integer.parseInt(cpuIDStr);
					}

				}
				else
				{
					// A non-numeric token, or more numbers than tags, ends parsing here; the catch
					// keeps the values already stored.
					times[i++] = Long.parseLong(tok);
				}
			}
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, "Unable to parse cpu times");
		}
	}

	public int getCpuID() {
		return cpuID;
	}

	/**
	 * Returns the per-tag differences from this sample to {@code since}, clamped at zero.
	 */
    @Override
    public CpuTimes getDelta(CpuTimes since) {
		CpuTimes deltaStat = new CpuTimes();
		deltaStat.cpuID = cpuID;
		for (int i=0; i<times.length; i++) {
			// Example: 100 here and 130 in since gives 30, while a counter that went down is
			// clamped to 0.
			deltaStat.times[i] = since.times[i] - times[i];
			if (deltaStat.times[i]<0) deltaStat.times[i] = 0;
		}
		return deltaStat;
	}

	@Override
	void alignTimes(long mean) {
		hashcode = -1;
		mean = Math.abs(mean);
        for (long ignored : times) {
        }
	}

	@Override
	public long getReadingStatTimeMillis() {
		return readingStatsTime;
	}

	@Override
	public boolean equals(Object o) {
		try {
			// A null o throws inside the try and yields false.
			return toString().equals(o.toString());
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		if (hashcode == -1) hashcode = toString().hashCode();
		return hashcode;
	}

    @Override
    public String toString() {
		return "CpuTimes{" +
				"cpuID=" + cpuID +
				", times=" + Arrays.toString(times) +
				'}';
    }
}
