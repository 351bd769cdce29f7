/*
 * Holds a billing response code; only code 0 counts as success.
 */
package com.cyneza.at3.util;

public class IabResult {
	int mResponse;

	public IabResult(int response)
	{
		mResponse = response;
	}

	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + mResponse; }
}
