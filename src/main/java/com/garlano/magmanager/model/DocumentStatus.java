package com.garlano.magmanager.model;

/**
 * An Issue starts at UNAVAILABLE until a status is set.
 */
public enum DocumentStatus {
	UNAVAILABLE,
	AVAILABLE,
	QUEUED, // queued up
	DOWNLOADING,
	PAUSED,  // paused download
	READY, // downloaded and ready to be read
	COMPRESSED,
	UNCOMPRESSING
}
