package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

public class RestUriConstants {

	private RestUriConstants() {
		// Don't instantiate this class
	}

	/**
	 * Matches every path under /device, including ws-connect, the device portforwarding endpoint
	 * and UMS discovery.
	 */
	public static final String DEVICE_SUB_URI = "/device/**";

	public static final String DEFAULT_PATH_PREFIX = "/device";

	// The url to connect from devices to DC for web socket connections.
	public static final String GET_WS_CONNECT = "/device/ws-connect";

	public static final String POST_U2D_COMMAND = "/connector/u2dcommand";

	public static final String REVOKE_CERT = "/connector/revokecertificate";

	/**
	 * Matches u2dcommand, revokecertificate and the UMS portforwarding endpoint.
	 */
	public static final String CONNECTOR_SUB_URI = "/connector/**";

	/**
	 * URL to forward the TCP / UDP connection from the device side (this is where
	 * the device connects to). The UMS then is forwarded with its connection into
	 * this session to realize the portforwarding (port-{tcp/udp}-forward).
	 */
	public static final String GET_PORTFORWARDING_DEVICE_ENDPOINT = "/device/portforwarding/{commandId}";

	/**
	 * URL to forward the TCP / UDP connection from the UMS side. The UMS
	 * connects to the device session (via this url). After the device session is
	 * found, the UMS session is forwarded to this one (to it's counterpart).
	 */
	public static final String GET_PORTFORWARDING_UMS_ENDPOINT = "/connector/portforwarding/{commandId}";

	// Swagger documentation structure required constants.
	public static final String SWAGGER_UI = "/swagger-ui.html";
	public static final String OPENAPI_DOC = "/v3/api-docs";

	/**
	 * Session attribute key the portforwarding handlers read the commandId from. The handlers use
	 * String.valueOf, so a missing attribute becomes the string "null".
	 */
	public static final String COMMAND_ID_ATTRIBUTE = "commandId";

	public static final String UMS_DISCOVERY = "/device/ums/discovery/{unitId}";

}
