/*
 * Checked exception carrying a message and the failure that caused it.
 */
package com.telvinix;

public class TelvinixException extends Exception
{
	public TelvinixException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
