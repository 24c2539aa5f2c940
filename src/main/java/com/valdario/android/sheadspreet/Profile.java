/*
 * Holds profiling state: a shared logger, a constant false flag, per-instance long timers, and two
 * 100-slot arrays of times and labels; every public method has an empty body, so calls change
 * nothing.
 */
package com.valdario.android.sheadspreet;

public class Profile
{
	private static Logger mLogger = new Logger("Prf", true);
	private static final boolean mProfilingEnabling = false;
	private String mProfileName = "";
	
	private long mStartTime = 0;
	private long mPrevTime = 0;
	private long mCurrTime = 0;
	private long mTotalTime = 0;
	
	/**
	 * Allocated with each instance; both arrays have 100 slots.
	 */
	private long[] mProfileTimes = new long[100];
	private String[] mProfileLabels = new String[100];
	private int mProfileIndex = 0;
	
	
	public Profile()
	{
	}
	
	
	public void startProfile(final String profileName)
	{
	}
	
	public void profile(final String label)
	{
	}
	
	public void stopProfile()
	{
	}
	
	public void dump()
	{
	}
	
	public void writeFile()
	{
	}
}
