package com.bdrc;

/**
 * Stand-in of the cloud client's file browser modes: choose files (Browser) or a place to save (Save).
 */
public enum BDRC_DialogStatesEnum {
	Browser, Save
}
