package com.valdario.android.sheadspreet;

public class MyAssert
{

	// Assertions are disabled: nothing is checked.
	public static void assrt(boolean expression)
	{
	}//assrt


	/**
	 * Returns its argument unchanged, so a condition can be wrapped inline.
	 */
	public static boolean test(boolean expression)
	{
		return expression;
	}//test

}//class MyAssert
