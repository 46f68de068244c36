package com.belrevik.chocolatecakes;

/**
 * Stand-in for the asset name cipher. The original enciphers its asset names; in this build
 * the assets are stored under plain names, so decrypt returns the name it is given.
 */
public class DesCipher
{
	public static String decrypt(String name)
	{
		return name;
	}
}
