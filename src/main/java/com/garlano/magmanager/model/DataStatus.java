/*
 * Three constants: OK, an internet problem, a server response problem.
 */
package com.garlano.magmanager.model;

public enum DataStatus {
	OK,
	INTERNET_PROBLEM,
	SERVER_RESPONSE_PROBLEM
}
