package com.renvovik.osaathibaaghiduaatifaslam;

/**
 * How the player gets its audio.
 */
public enum PlayerType
{
	STREAM
}
