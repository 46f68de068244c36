/*
 * Motion kinds, matched in lower case against asset name tokens.
 */
package com.belrevik.chocolatecakes;

public enum SpriteType
{
	RAIN, SNOWFALL, METEOR, BIRD
}
