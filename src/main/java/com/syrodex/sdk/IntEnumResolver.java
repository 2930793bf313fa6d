/*
 * Keeps a set of bit flags in one int, changed with OR, AND-NOT and XOR masks.
 */
package com.syrodex.sdk;

public class IntEnumResolver
{
	private int value = 0;
	
	public boolean isEnabled(int enumInt)
	{
		// Every bit of the mask must be set: with value 5, mask 4 gives true and mask 6 gives
		// false.
		if((value & enumInt) == enumInt)
		{
			return true;
		}
		
		return false;
	}
	
	public int getInValue()
	{
		return value;
	}
	
	public void enable(int enumInt)
	{
		value = value | enumInt;
	}
	
	public void disable(int enumInt)
	{
		value = value & (~enumInt);
	}
	
	public void toggle(int enumInt)
	{
		value = value ^ enumInt;
	}
	
	public void enableAll(int ...enumInt)
	{
		for(int i : enumInt)
		{
			enable(i);
		}
	}
}
