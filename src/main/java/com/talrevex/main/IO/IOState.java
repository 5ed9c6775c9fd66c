/*
 * Tracks one variable's current on/off state and enabled flag.
 */
package com.talrevex.main.IO;

public class IOState
{
	public int mVarID = -1;
	public boolean mCurrentState = false;

	public IOState(int varID)
	{
		mVarID = varID;
	}

	public boolean mEnabled = true;
}
