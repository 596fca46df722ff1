package com.pelvetro.io;

/**
 * An object that Parse can save. Parse writes it through parSave and, when
 * loading, finds an optional "boolean parReadKey(Parse)" method by reflection.
 */
public interface IParse
{
	/** Write this object's settings with the Parse.write methods */
	public void parSave(Parse p);
}
