package com.valdario.android.sheadspreet;

// Logging is disabled: the output methods do nothing.
public class Logger {

	private String mName = "";
	/**
	 * The indent depth is static, so every Logger instance shares it.
	 */
	private static int mIndent = 0;
	private static final boolean mLoggingEnabling = false;


	public Logger(String name)
	{
		mName = name;
	}//Logger


	/**
	 * Passing true resets the shared indent to zero for all loggers.
	 */
	public Logger(String name, boolean init_indent)
	{
		mName = name;
		if(init_indent)
			mIndent = 0;
	}//Logger


	public void resetIndent()
	{
	}//resetIndent


	private static String indent(int delta)
	{
		return "";
	}//indent


	public static void outdent()
	{
		// Never lets the shared indent drop below zero.
		--mIndent;
		if(mIndent < 0) {
			mIndent = 0;
		}//if
	}//outdent


	public void v(int i_delta, String loc, String message)
	{
	}//v


	public void d(int i_delta, String loc, String message)
	{
	}//d


	public void i(int i_delta, String loc, String message)
	{
	}//i


	public void w(int i_delta, String loc, String message)
	{
	}//w


	public void e(int i_delta, String loc, String message)
	{
	}//e

}//class Logger
