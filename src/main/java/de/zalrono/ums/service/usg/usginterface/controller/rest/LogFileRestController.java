/*
 * Streams a zip of log files to the caller. The path segment is parsed as a number and handed to
 * the file service, which creates the zip and returns its file name, or null when there is nothing
 * to send. The size is then read from the configured log directory so Content-Length is known
 * before the service streams the file into the response. A mismatch between the bytes sent and the
 * size on disk is only logged.
 */
package de.zalrono.ums.service.usg.usginterface.controller.rest;

import de.zalrono.ums.service.usg.usginterface.service.FileService;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class LogFileRestController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogFileRestController.class);

    /**
     * The directory where the zip is expected. The file service must create the zip in this same
     * location, or Files.size fails and the reply is 500.
     */
    @Value("${logging.file.path}")
    private String logFilePath;

    private FileService fileService;

    @Autowired
    public LogFileRestController(FileService fileService) {
        this.fileService = fileService;
    }

    @RequestMapping(path = {"logfile/download/{range}"}, method = RequestMethod.GET)
    public void download(HttpSession session,
                         @PathVariable String range,
                         HttpServletResponse response) {
        LOGGER.debug("Request for logfile download received with range: '{}'", range);

        try {
            // A non-numeric range such as "abc" throws NumberFormatException, which the catch
            // below turns into 500.
            Long rangeLong = Long.valueOf(range);
            String zippedLogFilesFileName = fileService.createZippedLogFiles(rangeLong);
            ServletOutputStream servletOutputStream;
            int totalBytesRead;

            if (zippedLogFilesFileName != null) {
                // Looks for log files in the log files location

                String filePath = logFilePath + File.separator + zippedLogFilesFileName;
                // The size is taken from disk before streaming, so the headers are complete before
                // the service writes any body bytes.
                long totalFileSize = Files.size(Paths.get(filePath));
                response.setHeader("Content-Length", String.valueOf(totalFileSize));
                response.setHeader("Content-Type", "application/octet-stream");
                response.setStatus(HttpStatus.OK.value());

                servletOutputStream = response.getOutputStream();
                totalBytesRead = fileService.fetchFromLogFilesLocation(servletOutputStream, zippedLogFilesFileName);

                // By this point the status and headers are already sent, so a short copy is only
                // logged and cannot change the reply.
                if (totalBytesRead != totalFileSize) {
                    LOGGER.error("Failed to read bytes for from file system for fileId: '{}'", zippedLogFilesFileName);
                } else {
                    LOGGER.debug("Read '{}' bytes for from file system for fileId: '{}'", totalBytesRead, zippedLogFilesFileName);
                }
            } else {
                LOGGER.info("No content for zipped log file found.");
                response.setStatus(HttpStatus.NOT_FOUND.value());
            }
        } catch (Exception e) {
            LOGGER.error("Download failed:", e);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }
}
