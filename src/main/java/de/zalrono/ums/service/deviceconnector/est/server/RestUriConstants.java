/*
 * Holds the URI paths for the EST endpoints, with the three operation paths given relative to the
 * base mapping.
 */
package de.zalrono.ums.service.deviceconnector.est.server;

public class RestUriConstants {

	public static final String REQUEST_MAPPING = "/device/.well-known/est";
	
	/**
	 * Ant-style pattern matching every path beneath the base mapping, such as the base followed by
	 * /cacerts.
	 */
	public static final String EST_SUB_URI = REQUEST_MAPPING + "/**";

	public static final String GET_CACERTS = "/cacerts";
	
	public static final String SIMPLE_ENROLLMENT = "/simpleenroll";
	
	public static final String SIMPLE_RE_ENROLLMENT = "/simplereenroll";
	
	private RestUriConstants() {
	}
	
} // RestUriConstants
