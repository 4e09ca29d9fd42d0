/*
 * Exposes upload, download, list and delete endpoints for files held in the cache service rather
 * than on disk. An upload stores the bytes under a caller-chosen id together with the supplied MD5
 * hash, and returns the download URL. Download and delete look the id up again and check the
 * caller's download permission by principal name before acting. Download writes the cached bytes
 * straight to the servlet response, while the other endpoints return ResponseEntity objects. The
 * list endpoint only serializes metadata provided by the permission service.
 */
package de.zalrono.ums.service.usg.usginterface.controller.rest;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;
import de.zalrono.ums.service.usg.security.service.ISecurityLoggingService;
import de.zalrono.ums.service.usg.usginterface.constants.DefaultValues;
import de.zalrono.ums.service.usg.usginterface.data.CacheData;
import de.zalrono.ums.service.usg.usginterface.service.CacheService;
import de.zalrono.ums.service.usg.usginterface.service.PermissionService;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;
import de.zalrono.ums.service.usg.usginterface.utils.UsgServerUtils;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class FileTransferRestController extends AbstractRestController {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileTransferRestController.class);
    /**
     * Only download uses this separator. It cuts the id at the first "@", so "abc@2@x" is looked
     * up as "abc". Upload and delete use the id exactly as given.
     */
    private static final String FILE_ID_SEPARATOR = "@";

    private ISecurityLoggingService securityLoggingService;

    /**
     * Injected from configuration, but none of the methods below read it.
     */
    @Value("${filetransfer.location}")
    private String fileTransferLocation;

    @Autowired
    public FileTransferRestController(CacheService cacheService, PermissionService permissionService, ISecurityLoggingService securityLoggingService) {
        super(cacheService, permissionService);
        this.securityLoggingService = securityLoggingService;
    }

    /**
     * Stores the uploaded file in the cache under the given id.
     */
    @RequestMapping(method = RequestMethod.POST, consumes = {"multipart/form-data"}, path = {"filetransfer/upload/{fileId}"})
    public ResponseEntity<String> upload(@RequestBody MultipartFile file,
                                         @PathVariable("fileId") String fileId,
                                         @RequestHeader("Md5-File-hash") String md5FileHash,
                                         HttpSession session,
                                         HttpServletRequest request,
                                         Principal principal) {

        // Default upload response
        ResponseEntity<String> responseEntity =
                new ResponseEntity("Failed to store file on server.", HttpStatus.INTERNAL_SERVER_ERROR);

        // Any failure inside the try, including the IllegalArgumentException thrown by Assert,
        // falls through to the catch. The pre-built 500 response is then returned unchanged.
        try {
            Assert.notNull(file, "RequestBody is missing 'file'.");
            Assert.notNull(fileId, "PathVariable is missing 'fileId'.");
            Assert.notNull(md5FileHash, "RequestHeader is missing 'Md5-File-hash'.");

            // getBytes() loads the whole upload into memory just to log its length. The same array
            // is loaded again when the file is stored.
            LOGGER.debug("Request received with file size: '{}' fileId: '{}', md5FileHash: '{}'",
                         file.getBytes().length,
                         fileId,
                         md5FileHash);

            // The security log is written before storing, so a failed store still leaves an upload
            // entry in that log.
            securityLoggingService.logFileUpload(principal, file.getOriginalFilename(), file.getSize());

            // The cache entry is keyed by the raw path id. A later download with "id@suffix" still
            // finds it, because the suffix is stripped there.
            cacheService.storeInCache(file.getBytes(), fileId, md5FileHash);

            MultiValueMap<String, String> headers = new HttpHeaders();
            // Builds the URL for "filetransfer/download" with this fileId, taken from the incoming
            // request, so clients can follow it to fetch the file.
            String createdResourceUrl =
                    UsgServerUtils.createdResourceUrl(request, "filetransfer/download", fileId);
            headers.add("Location", createdResourceUrl);

            LOGGER.debug("Response 'Location' header value: '{}'", createdResourceUrl);
            // A success reply is 201 with only the Location header and no body.
            responseEntity = new ResponseEntity(headers, HttpStatus.CREATED);
        } catch (Exception e) {
            LOGGER.error("MultipartFile upload failed.", e);
        }

        return responseEntity;
    }

    /**
     * Download a file from the cache bound to the fileId.
     */
    @RequestMapping(path = {"filetransfer/download/{fileId}"}, method = RequestMethod.GET)
    public void download(HttpSession session,
                         HttpServletResponse response,
                         Principal principal,
                         final @PathVariable String fileId) {
        // The principal name is read before the try block.
        LOGGER.debug("User '{}' requested file with id '{}'", principal.getName(), fileId);
        try {
            Assert.notNull(fileId, "PathVariable is missing 'fileId'.");

            String localFileId = fileId;

            if (localFileId.contains(FILE_ID_SEPARATOR)) {
                localFileId = localFileId.substring(0, localFileId.indexOf(FILE_ID_SEPARATOR));
            }

            // Existence is checked before permission, so an unknown id gives 404 even when the
            // caller would lack permission, and a known id without permission gives 403.
            if (cacheService.exists(localFileId)) {
                if (permissionService.checkDownloadPermission(principal.getName(), localFileId)) {
                    ServletOutputStream servletOutputStream = response.getOutputStream();
                    int outputStreamRead = 0;

                    // The cache is queried a second time after exists(). A null result here is
                    // reported as 404, just like an unknown id.
                    CacheData cacheData = cacheService.getFromCache(localFileId);

                    // Read from cache
                    if (cacheData != null) {
                        // The length and status are set before the first byte is written, because
                        // once the body starts streaming the headers are committed.
                        long totalFileSize = cacheData.getData().length;
                        response.setHeader("Content-Length", String.valueOf(totalFileSize));
                        response.setStatus(HttpStatus.OK.value());

                        //send data
                        writeBytesToOutputStream(servletOutputStream, cacheData.getData());

                    } else {
                        LOGGER.debug("Read '{}' bytes for from file system for fileId: '{}'",
                                     outputStreamRead,
                                     localFileId);
                        response.setStatus(HttpStatus.NOT_FOUND.value());
                    }
                } else {
                    LOGGER.error("No file for fileId: '{}'", localFileId);
                    response.setStatus(HttpStatus.FORBIDDEN.value());
                }
            } else {
                LOGGER.error("No file for fileId: '{}'", localFileId);
                response.setStatus(HttpStatus.NOT_FOUND.value());
            }
        } catch (IllegalArgumentException e) {
            LOGGER.error("PathVariable is missing 'fileId'.");
            response.setStatus(HttpStatus.NOT_FOUND.value());
        } catch (Exception e) {
            LOGGER.error("Download failed:", e);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    /**
     * Copies the array to the response in chunks of DefaultValues.STREAM_BUFFER bytes and returns
     * the number of bytes copied. For example, 10 bytes with a buffer of 4 are written as 4, 4 and
     * 2, and the method returns 10. The stream is closed afterwards, so nothing more can be
     * written to this response.
     */
    private int writeBytesToOutputStream(ServletOutputStream servletOutputStream, byte[] data) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new ByteArrayInputStream(data));

        int totalBytesRead = 0;

        // Buffered read and write from InputStream to ServletOutputStream
        byte[] buffer = new byte[DefaultValues.STREAM_BUFFER];
        int bytesRead;

        // read returns -1 only once the in-memory array is exhausted. A short read writes exactly
        // bytesRead bytes, never the stale tail of the buffer.
        while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
            servletOutputStream.write(buffer, 0, bytesRead);
            totalBytesRead += bytesRead;
        }

        servletOutputStream.flush();

        servletOutputStream.close();

        return totalBytesRead;
    }

    /**
     * Lists the metadata about the file transfer upload location.
     */
    @RequestMapping(path = {"filetransfer/list"}, method = RequestMethod.GET)
    public ResponseEntity<String> list(HttpSession session,
                                       HttpServletResponse response) {
        // The defaults describe the failure reply: a "{}" body with status 500. Its Content-Length
        // is 2, because "{}" is two UTF-8 bytes.
        String responseBody = "{}";
        HttpStatus responseStatusCode = HttpStatus.INTERNAL_SERVER_ERROR;
        MultiValueMap<String, String> responseHeaders = createResponseHeaders(String.valueOf(responseBody.getBytes(
                StandardCharsets.UTF_8).length), "application/json");

        // Wrapping the map read-only means serialization cannot alter the permission service's map
        // through this reference.
        Map<String, String> valueMap =
                Collections.unmodifiableMap(permissionService.getMetaDataAboutFileTransferUploadLocation());

        // Return list of the files
        try {
            responseBody = JsonUtils.objectToJsonString(valueMap);
            responseStatusCode = HttpStatus.OK;
            // The headers are rebuilt because the length must match the serialized body, not the
            // "{}" placeholder.
            responseHeaders = createResponseHeaders(String.valueOf(responseBody.getBytes(
                    StandardCharsets.UTF_8).length), "application/json");
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to list 'filetransfer' files with exception: ", e);
        }

        return new ResponseEntity(responseBody, responseHeaders, responseStatusCode);
    }

    /**
     * Deletes a cache entry by the exact path id, without "@" stripping. An Assert failure here is
     * not caught in this method.
     */
    @RequestMapping(path = {"filetransfer/delete/{fileId}"}, method = RequestMethod.DELETE)
    public ResponseEntity<String> delete(HttpSession session,
                                         Principal principal,
                                         final @PathVariable String fileId) {
        Assert.notNull(fileId, "PathVariable is missing 'fileId'.");

        ResponseEntity responseEntity;

        if (cacheService.exists(fileId)) {
            // A UMS manages the files; any other user may delete only a file that it may download.
            if (((Authentication) principal).getAuthorities().stream().anyMatch(UmsAuthority.class::isInstance)
                    || permissionService.checkDownloadPermission(principal.getName(), fileId)) {
                // Removal happens only after both the existence check and the
                // authority-or-permission check have passed.
                cacheService.remove(fileId);
                responseEntity = new ResponseEntity("File deleted from server.", HttpStatus.OK);
            } else {
                LOGGER.error("User '{}' may not delete file with id '{}'", principal.getName(), fileId);
                responseEntity = new ResponseEntity(HttpStatus.FORBIDDEN);
            }
        } else {
            LOGGER.error("No file for fileId: '{}'", fileId);
            responseEntity = new ResponseEntity(HttpStatus.NOT_FOUND);
        }

        return responseEntity;
    }
}
