/*
 * Holds one constant string, C2D_MESSAGE, grouped under a nested permission class.
 */
package com.ellatro.virtualcard;

public final class Manifest
{
	
	public static final class permission
	{
		public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
	}
}
