/*
 * Accepts multipart uploads of temporary files and stores their bytes in a cache through
 * CacheService, together with an optional list of users allowed to fetch them. It also serves
 * those files back by id. The upload handler parses the permitted-users header as a JSON string
 * list, stores the bytes and logs the upload to the security logging service. It then answers 201
 * with a Location header built from the download path and the returned id. The download handler
 * checks that the file exists, then that the principal's name is permitted, and only then writes
 * the cached bytes. A missing file or missing id gives 404, a denied user 403 and other errors
 * 500.
 */
package de.zalrono.ums.service.usg.usginterface.controller.rest;

import com.fasterxml.jackson.core.type.TypeReference;

import de.zalrono.ums.service.usg.security.service.ISecurityLoggingService;
import de.zalrono.ums.service.usg.usginterface.data.CacheData;
import de.zalrono.ums.service.usg.usginterface.service.CacheService;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;
import de.zalrono.ums.service.usg.usginterface.utils.UsgServerUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class TempFileRestController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TempFileRestController.class);

    @Value("${upload.location}")
    private String tempFileUploadLocation;

    private CacheService cacheService;

    private ISecurityLoggingService securityLoggingService;



    @Autowired
    public TempFileRestController(CacheService cacheService, ISecurityLoggingService securityLoggingService) {
        this.cacheService = cacheService;
        this.securityLoggingService = securityLoggingService;
    }

    @RequestMapping(method = RequestMethod.POST, consumes = {"multipart/form-data"}, path = {"tempfile/upload"})
    public ResponseEntity<String> upload(@RequestBody MultipartFile file,
                                         @RequestHeader(value = "permitted-users", required = false) String permittedUsers,
                                         HttpSession session, HttpServletRequest request, Principal principal) {

        // This 500 response is the default because the catch block only logs. Any exception, or a
        // null id from the cache, therefore ends up returning this body.
        ResponseEntity responseEntity = new ResponseEntity("Failed to store file on server.", HttpStatus.INTERNAL_SERVER_ERROR);
        try {
            Assert.notNull(file, "RequestBody is missing 'file'.");
            LOGGER.debug("Request received with file size: '{}'", file.getBytes().length);

            // A missing header yields an empty list rather than null.
            List<String> permittedUsersAsList = permittedUsers != null ? extractPermittedUsers(permittedUsers) : new ArrayList<>();

            String fileId = cacheService.storeTempFileInCache(file.getBytes(), permittedUsersAsList);

            LOGGER.debug("Stored temp file with file id '{}' in cache", fileId);
            // The security log entry is written before the null check on fileId, so it is recorded
            // even when no 201 follows.
            securityLoggingService.logTempFileUpload(principal, file.getOriginalFilename(), file.getSize());
            if(fileId != null) {
                MultiValueMap<String, String> headers = new HttpHeaders();
                String createdResourceUrl = UsgServerUtils.createdResourceUrl(request, "tempfile/download", fileId);
                headers.add("Location", createdResourceUrl);

                LOGGER.debug("Response 'Location' header value: '{}'", createdResourceUrl);
                LOGGER.debug("Session Id: '{}'", session.getId());

                responseEntity = new ResponseEntity(headers, HttpStatus.CREATED);
            }

        } catch (Exception e) {
            LOGGER.error("MultipartFile upload failed.", e);
        }

        return responseEntity;
    }

    /**
     * Parses a JSON array of strings such as ["u1","u2"]. If parsing fails, it logs the error and
     * returns the initial empty list. A malformed header therefore still stores the file, with no
     * permitted users, rather than failing the upload.
     */
    private List<String> extractPermittedUsers(String permittedUsers) {
        List<String> result = new ArrayList<>();
        try {
            TypeReference<List<String>> typeReference = new TypeReference<List<String>>(){};
            result = JsonUtils.jsonStringToObject(permittedUsers, typeReference);
        } catch (Exception e) {
            LOGGER.error("Failed to extract permitted users from JSON string: '{}'", permittedUsers);
        }
        return result;
    }

    @RequestMapping(path = {"tempfile/download/{fileId}"}, method = RequestMethod.GET)
    public void download(HttpSession session, HttpServletResponse response, Principal principal, @PathVariable String fileId) {

        LOGGER.debug("Request received. Principal: {}, fileId: {}", principal.getName(), fileId);

        try {
            Assert.notNull(fileId, "PathVariable is missing 'fileId'.");

            // Existence is tested before permission, so an unknown id answers 404 rather than 403.
            if(cacheService.existsTempFile(fileId)) {
                if(cacheService.isPermittedToDownload(principal.getName(), fileId)) {

                    CacheData cacheData = cacheService.getTempFileFromCache(fileId);
                    // This is the length of the cached array, not a count from a read. It is sent
                    // as Content-Length before the body.
                    long totalBytesRead = cacheData.getData().length;

                    response.setHeader("Content-Length", String.valueOf(totalBytesRead));

                    // The status must be set before writing. Once the stream is flushed the
                    // response is committed, and later status changes no longer reach the client.
                    response.setStatus(HttpStatus.OK.value());

                    response.getOutputStream().write(cacheData.getData());

                    response.getOutputStream().flush();
                    response.getOutputStream().close();

                    // This check runs after the body has been sent. A zero-length file still
                    // answers 200 with an empty body and only logs an error.
                    if(totalBytesRead <= 0) {
                        LOGGER.error("Failed to read bytes for from file system for fileId: '{}'", fileId);
                    } else {
                        LOGGER.debug("Read '{}' bytes for from file system for fileId: '{}'", totalBytesRead, fileId);
                    }
                } else {
                    LOGGER.error("User: '{}' is not authorized to download the file: '{}'.", principal.getName(), fileId);
                    response.setStatus(HttpStatus.FORBIDDEN.value());
                }
            } else {
                LOGGER.error("No file for fileId: '{}'", fileId);
                response.setStatus(HttpStatus.NOT_FOUND.value());
            }

        } catch(IllegalArgumentException e) {
            // Assert.notNull throws IllegalArgumentException, which is caught here and mapped to
            // 404 instead of 500.
            LOGGER.error("PathVariable is missing 'fileId'.");
            response.setStatus(HttpStatus.NOT_FOUND.value());
        } catch (Exception e) {
            // Write failures also land here. If the response was already committed, the 500 status
            // cannot reach the client.
            LOGGER.error("Download failed:", e);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }
}
