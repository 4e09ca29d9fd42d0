package de.zalrono.ums.service.usg.usginterface;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.zalrono.ums.service.usg.security.authentication.ThinClientAuthority;
import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;
import de.zalrono.ums.service.usg.security.authentication.UserDetailsImpl;
import de.zalrono.ums.service.usg.security.jdbc.ICGJdbcTemplate;
import de.zalrono.ums.service.usg.security.service.UserAdminService;
import de.zalrono.ums.service.usg.usginterface.cache.CacheRepositoryCleanup;
import de.zalrono.ums.service.usg.usginterface.cache.dao.CacheDataDAO;
import de.zalrono.ums.service.usg.usginterface.cache.dao.TempFileMetaDataDAO;
import de.zalrono.ums.service.usg.usginterface.data.RmAgentVersion;
import de.zalrono.ums.service.usg.usginterface.data.TempFileMetaData;
import de.zalrono.ums.service.usg.usginterface.data.TempFileMetaDataVersion;
import de.zalrono.ums.service.usg.usginterface.data.UsgSettings;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UmsSupportedFeatures;
import de.zalrono.ums.service.usg.usginterface.repository.UsgSettingsRepository;
import de.zalrono.ums.service.usg.usginterface.service.impl.MaxConnectionsServiceImpl;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Rules of the USG interface: the sweep of expired temp files, the device connection limit and
 * the minimal RM agent version.
 */
class UsgInterfaceRulesTest {

    @Test
    void sweepRemovesTempFilesOlderThanFifteenMinutes() {
        TempFileMetaDataDAO metadata = mock(TempFileMetaDataDAO.class);
        CacheDataDAO data = mock(CacheDataDAO.class);
        ICGJdbcTemplate jdbc = mock(ICGJdbcTemplate.class);
        long now = System.currentTimeMillis();
        TempFileMetaData undated = new TempFileMetaData(TempFileMetaDataVersion.VERSION_1, "undated", null);
        when(metadata.getAllMetadata()).thenReturn(List.of(
                new TempFileMetaData(TempFileMetaDataVersion.VERSION_1, "old", new Timestamp(now - 16 * 60_000)),
                new TempFileMetaData(TempFileMetaDataVersion.VERSION_1, "new", new Timestamp(now - 14 * 60_000)), undated));

        new CacheRepositoryCleanup(metadata, data, jdbc).collectCacheGarbage();
        verify(data).delete("old");
        verify(metadata).delete("old");
        verify(metadata, never()).delete("new");
        verify(metadata, never()).delete("undated");
        verify(metadata).updateTimeStamp(undated);
        assertThat(undated.getCreationTime()).isNotNull();
        verify(jdbc).execute("CHECKPOINT DEFRAG");
    }

    @Test
    void connectionLimitCountsEachDeviceOnceAndNeverRefusesTheUms() {
        UserAdminService users = mock(UserAdminService.class);
        when(users.loadUserByUsername(anyString())).thenThrow(new UsernameNotFoundException("unknown"));
        for (String device : List.of("tc-1", "tc-2")) {
            doReturn(new UserDetailsImpl(Set.of(new ThinClientAuthority()), device, "pw", true)).when(users).loadUserByUsername(device);
        }
        doReturn(new UserDetailsImpl(Set.of(new UmsAuthority()), "ums", "pw", true)).when(users).loadUserByUsername("ums");
        UsgSettingsRepository settings = mock(UsgSettingsRepository.class);
        when(settings.getUsgSettings("1")).thenReturn(Optional.of(new UsgSettings("1", 1)));
        UmsSupportedFeatures features = new UmsSupportedFeatures();
        MaxConnectionsServiceImpl limit = new MaxConnectionsServiceImpl(users, settings, features);

        // The UMS gives no limit: the stored one holds.
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("tc-1")).isFalse();
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("tc-2")).isTrue();
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("ums")).isFalse();
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("nobody")).isFalse();
        assertThat(limit.getRemainingConnections().get()).isEqualTo(1);

        // A limit of the UMS wins over the stored one; a reconnecting device is not counted again.
        features.setMaxIcgConnectionsLimit(2);
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("tc-1")).isFalse();
        assertThat(limit.getRemainingConnections().get()).isEqualTo(1);
        assertThat(limit.checkMaxConnectionsLimitIsExceeded("tc-2")).isFalse();
        assertThat(limit.getMaxIcgConnectionsLimit()).isEqualTo(2);

        limit.decrementConnections("tc-2");
        limit.decrementConnections("tc-1");
        limit.decrementConnections("tc-1");
        assertThat(limit.getRemainingConnections().get()).isZero();
    }

    @Test
    void deviceAgentVersionIsComparedPartByPart() {
        RmAgentVersion minimal = new RmAgentVersion(1, 100, 210330);
        assertThat(minimal.isGreaterOrEqualThan(new RmAgentVersion("1.100.210330"))).isTrue();
        assertThat(minimal.isGreaterOrEqualThan(new RmAgentVersion("1.100.210329"))).isFalse();
        assertThat(minimal.isGreaterOrEqualThan(new RmAgentVersion("1.99.999999"))).isFalse();
        assertThat(minimal.isGreaterOrEqualThan(new RmAgentVersion("2"))).isTrue();
    }
}
