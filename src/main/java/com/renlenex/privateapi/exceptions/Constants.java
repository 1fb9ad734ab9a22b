/*
 * Addresses and names used when reporting exceptions and crashes to remote services.
 */
package com.renlenex.privateapi.exceptions;

public class Constants {
	
	public static final String SERVER_URL = "http://t27.exception-service.example/services/exception.php";
	public static final String CRASH_LOGGING_URL = "https://crash-reports.example/crash";
	
	public static final String EXCEPTION = "EXCEPTION";
	public static final String SECURITY_TOKEN_PARAM = "";
}
