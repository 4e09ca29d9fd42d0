/*
 * Base class for the REST controllers. It keeps the cache and permission services that subclasses
 * use directly through package-private fields, and it builds the common response headers.
 * Subclasses that need neither service pass null to the constructor.
 */
package de.zalrono.ums.service.usg.usginterface.controller.rest;

import de.zalrono.ums.service.usg.usginterface.messages.MessageProtocolVersionHttp;
import de.zalrono.ums.service.usg.usginterface.service.CacheService;
import de.zalrono.ums.service.usg.usginterface.service.PermissionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;

abstract class AbstractRestController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRestController.class);

    CacheService cacheService;
    PermissionService permissionService;

    public AbstractRestController(CacheService cacheService, PermissionService permissionService) {
        this.cacheService = cacheService;
        this.permissionService = permissionService;
    }

    /**
     * Returns an HttpHeaders instance typed as MultiValueMap. set() replaces any earlier value, so
     * each header holds exactly one entry. The caller must supply a Content-Length that matches
     * the body it sends, counted in bytes and not in characters.
     */
    MultiValueMap<String, String> createResponseHeaders(String contentLength, String contentType) {
        MultiValueMap<String, String> headersMap = new HttpHeaders();

        headersMap.set("Content-Length", contentLength);
        headersMap.set("Content-Type", contentType);

        // USG rest API version header
        headersMap.set("rest-api-version", MessageProtocolVersionHttp.VERSION_1.getVersionText());

        return headersMap;
    }
}
