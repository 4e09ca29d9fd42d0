/*
 * Checks USG interface classes built by hand. CacheRepositoryCleanup and MaxConnectionsServiceImpl
 * run on mocks, the DAOs run on an in-memory HSQLDB created from schema.sql,
 * WebSocketSessionHandler pings a failing session, and RmAgentVersion is compared part by part.
 * Each test builds its own objects; the only thing that lives on is the named in-memory database,
 * for as long as the JVM runs.
 */
package de.zalrono.ums.service.usg.usginterface;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.zalrono.ums.service.usg.security.authentication.ThinClientAuthority;
import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;
import de.zalrono.ums.service.usg.security.authentication.UserDetailsImpl;
import de.zalrono.ums.service.usg.security.jdbc.ICGJdbcTemplate;
import de.zalrono.ums.service.usg.security.service.UserAdminService;
import de.zalrono.ums.service.usg.usginterface.cache.CacheRepositoryCleanup;
import de.zalrono.ums.service.usg.usginterface.cache.UsgSettingLoaderWriter;
import de.zalrono.ums.service.usg.usginterface.cache.dao.CacheDataDAO;
import de.zalrono.ums.service.usg.usginterface.cache.dao.TempFileMetaDataDAO;
import de.zalrono.ums.service.usg.usginterface.cache.dao.UsgSettingsDAO;
import de.zalrono.ums.service.usg.usginterface.data.RmAgentVersion;
import de.zalrono.ums.service.usg.usginterface.data.TempFileMetaData;
import de.zalrono.ums.service.usg.usginterface.data.TempFileMetaDataVersion;
import de.zalrono.ums.service.usg.usginterface.data.UsgSettings;
import de.zalrono.ums.service.usg.usginterface.data.WebSocketSessionData;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UmsSupportedFeatures;
import de.zalrono.ums.service.usg.usginterface.handler.WebSocketSessionHandler;
import de.zalrono.ums.service.usg.usginterface.repository.UsgSettingsRepository;
import de.zalrono.ums.service.usg.usginterface.service.impl.MaxConnectionsServiceImpl;
import de.zalrono.ums.service.usg.usginterface.utils.WebSocketSessionMap;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.socket.WebSocketSession;

/**
 * Rules of the USG interface: the sweep of expired temp files, the device connection limit, the
 * cache tables, the device pings and the minimal RM agent version.
 */
class UsgInterfaceRulesTest {

    @Test
    void sweepRemovesTempFilesOlderThanFifteenMinutes() {
        TempFileMetaDataDAO metadata = mock(TempFileMetaDataDAO.class);
        CacheDataDAO data = mock(CacheDataDAO.class);
        ICGJdbcTemplate jdbc = mock(ICGJdbcTemplate.class);
        // The reference time: entries 16 and 14 minutes old sit on either side of the 15-minute
        // limit.
        long now = System.currentTimeMillis();
        // An entry without a creation time.
        TempFileMetaData undated = new TempFileMetaData(TempFileMetaDataVersion.VERSION_1, "undated", null);
        when(metadata.getAllMetadata()).thenReturn(List.of(
                new TempFileMetaData(TempFileMetaDataVersion.VERSION_1, "old", new Timestamp(now - 16 * 60_000)),
                new TempFileMetaData(TempFileMetaDataVersion.VERSION_1, "new", new Timestamp(now - 14 * 60_000)), undated));

        new CacheRepositoryCleanup(metadata, data, jdbc).collectCacheGarbage();
        // Only the 16-minute entry loses both its data and its metadata.
        verify(data).delete("old");
        verify(metadata).delete("old");
        verify(metadata, never()).delete("new");
        verify(metadata, never()).delete("undated");
        // The undated entry is stamped and saved instead of deleted, so its age is counted from
        // this sweep on.
        verify(metadata).updateTimeStamp(undated);
        assertThat(undated.getCreationTime()).isNotNull();
        // After the sweep the database is compacted with HSQLDB's CHECKPOINT DEFRAG.
        verify(jdbc).execute("CHECKPOINT DEFRAG");
    }

    @Test
    void connectionLimitCountsEachDeviceOnceAndNeverRefusesTheUms() {
        UserAdminService users = mock(UserAdminService.class);
        // Any name not stubbed below is unknown. The later doReturn calls override this for their
        // exact names.
        when(users.loadUserByUsername(anyString())).thenThrow(new UsernameNotFoundException("unknown"));
        for (String device : List.of("tc-1", "tc-2")) {
            doReturn(new UserDetailsImpl(Set.of(new ThinClientAuthority()), device, "pw", true)).when(users).loadUserByUsername(device);
        }
        doReturn(new UserDetailsImpl(Set.of(new UmsAuthority()), "ums", "pw", true)).when(users).loadUserByUsername("ums");
        UsgSettingsRepository settings = mock(UsgSettingsRepository.class);
        // The stored settings "1" allow 1 connection.
        when(settings.getUsgSettings("1")).thenReturn(Optional.of(new UsgSettings("1", 1)));
        // No UMS limit is set yet.
        UmsSupportedFeatures features = new UmsSupportedFeatures();
        MaxConnectionsServiceImpl limit = new MaxConnectionsServiceImpl(users, settings, features);

        // The UMS gives no limit: the stored one holds.
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("tc-1")).isFalse();
        // tc-1 took the single slot, so tc-2 exceeds the limit of 1.
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("tc-2")).isTrue();
        // A reconnecting tc-1 is not counted a second time.
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("tc-1")).isFalse();
        // A user with the UMS authority is never refused, and neither is an unknown name.
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("ums")).isFalse();
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("nobody")).isFalse();
        // The counter holds 1, for tc-1 alone; tc-2, ums and nobody added nothing.
        assertThat(limit.getRemainingConnections().get()).isEqualTo(1);

        // A limit of the UMS wins over the stored one; a reconnecting device is not counted again.
        features.setMaxIcgConnectionsLimit(2);
        // With the UMS limit of 2, tc-1 reconnecting still leaves the counter at 1, and tc-2 now
        // fits as the second device.
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("tc-1")).isFalse();
        assertThat(limit.getRemainingConnections().get()).isEqualTo(1);
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("tc-2")).isFalse();
        assertThat(limit.getMaxIcgConnectionsLimit()).isEqualTo(2);

        // Counting down tc-2 and then tc-1 reaches 0. The second decrement for tc-1 leaves it at 0
        // instead of going negative.
        limit.decrementConnections("tc-2");
        limit.decrementConnections("tc-1");
        limit.decrementConnections("tc-1");
        assertThat(limit.getRemainingConnections().get()).isZero();
    }

    @Test
    void cacheTablesDeleteOnlyWhatIsAskedAndReadRowsWithoutData() {
        JDBCDataSource dataSource = new JDBCDataSource();
        // A named in-memory HSQLDB, set up with the schema.sql tables from the classpath.
        dataSource.setUrl("jdbc:hsqldb:mem:usg-rules");
        dataSource.setUser("SA");
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
        ICGJdbcTemplate jdbc = new ICGJdbcTemplate(dataSource);

        UsgSettingsDAO settings = new UsgSettingsDAO(jdbc);
        // Rows "1" to "3" are stored. delete("1") and the loader-writer's deleteAll(["2"]) each
        // remove only the ids they name, leaving "3".
        List.of("1", "2", "3").forEach(id -> settings.store(new UsgSettings(id, 5)));
        settings.delete("1");
        new UsgSettingLoaderWriter(settings).deleteAll(List.of("2"));
        assertThat(settings.getAll()).extracting(UsgSettings::getId).containsExactly("3");

        // A row with NULL data is inserted directly. Reading it gives an object with null data
        // instead of failing.
        jdbc.update("INSERT INTO CACHE_DATA (ID, DATA) VALUES ('no-data', NULL)");
        assertThat(new CacheDataDAO(jdbc).get("no-data").getData()).isNull();

        TempFileMetaDataDAO tempFiles = new TempFileMetaDataDAO(jdbc);
        // A temp file that permits tc-1. deleteAll must also empty the PERMITTED_USER table.
        tempFiles.store(new TempFileMetaData(TempFileMetaDataVersion.VERSION_1, "temp-1", List.of("tc-1"), new Timestamp(System.currentTimeMillis()), new byte[] {1}));
        tempFiles.deleteAll();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM PERMITTED_USER", Integer.class)).isZero();
    }

    @Test
    void devicesAreStillPingedAfterAPingFails() throws Exception {
        WebSocketSessionMap sessions = new WebSocketSessionMap();
        WebSocketSession closed = mock(WebSocketSession.class);
        // Every send throws, as it would on a closed session.
        doThrow(new IllegalStateException("closed")).when(closed).sendMessage(any());
        // The failing session is registered as s-1 for device tc-1.
        sessions.addSession("s-1", new WebSocketSessionData("s-1", LocalDateTime.now(), closed, true, "127.0.0.1", "tc-1"));
        // The handler starts pinging when it is built; shutdown stops it.
        WebSocketSessionHandler handler = new WebSocketSessionHandler(sessions, 120, 1);
        try {
            // At least two send attempts within 40 seconds show that a failed ping does not stop
            // later pings.
            verify(closed, timeout(40_000).atLeast(2)).sendMessage(any());
        } finally {
            // Stops the handler's pinging even when the verification fails.
            handler.shutdown();
        }
    }

    @Test
    void deviceAgentVersionIsComparedPartByPart() {
        // The minimal version 1.100.210330.
        RmAgentVersion minimal = new RmAgentVersion(1, 100, 210330);
        // Equal versions count as less or equal, while a last part lower by one does not.
        assertThat(minimal.isLessOrEqualTo(new RmAgentVersion("1.100.210330"))).isTrue();
        assertThat(minimal.isLessOrEqualTo(new RmAgentVersion("1.100.210329"))).isFalse();
        // The parts are compared as numbers: 99 is below 100, so the version is lower despite its
        // larger third part. A string comparison would put "99" after "100".
        assertThat(minimal.isLessOrEqualTo(new RmAgentVersion("1.99.999999"))).isFalse();
        // "2" gives only a major part, and 2 > 1 already decides the comparison.
        assertThat(minimal.isLessOrEqualTo(new RmAgentVersion("2"))).isTrue();
    }
}
