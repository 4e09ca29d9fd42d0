/*
 * Checks parts of the user store that can be built by hand with mocks: how
 * SecurityRepositoryConfig reads the user cache size, what UserAdminServiceImpl stores and counts
 * on uploads and removals, AsyncFirstAuthAnswer and GrantedAuthorityMapper. heapOf sets the
 * configuration's fields by reflection, builds a real JCache cache and reads back its Ehcache heap
 * pool as "size unit". The upload test captures the map that the service hands to the repository,
 * so it can inspect the stored UserDetails directly.
 */
package de.zalrono.ums.service.usg.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.zalrono.ums.service.usg.security.authentication.ConsoleAuthority;
import de.zalrono.ums.service.usg.security.authentication.GrantedAuthorityMapper;
import de.zalrono.ums.service.usg.security.authentication.ThinClientAuthority;
import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;
import de.zalrono.ums.service.usg.security.cache.dao.UserCacheDAO;
import de.zalrono.ums.service.usg.security.config.SecurityRepositoryConfig;
import de.zalrono.ums.service.usg.security.repository.UserCacheRepository;
import de.zalrono.ums.service.usg.security.service.IUmsProcessIdsRegistry;
import de.zalrono.ums.service.usg.security.service.impl.UserAdminServiceImpl;
import de.zalrono.ums.service.usg.security.utils.AsyncFirstAuthAnswer;
import de.zalrono.ums.service.usg.usginterface.authentication.UserCredentials;
import de.zalrono.ums.service.usg.usginterface.authentication.UserCredentialsClient;
import de.zalrono.ums.service.usg.usginterface.dto.rest.UserCredentialsDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UserAdminRemoveUsersDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UserAdminUploadUsersDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UserAdminUploadUsersHashedDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;
import javax.cache.Caching;

import org.ehcache.config.ResourceType;
import org.ehcache.config.SizedResourcePool;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Rules of the user store: the size setting of the user cache, what an upload or a removal of
 * users from the UMS stores and counts, the first-auth answer and the stored role names.
 */
class UserStoreRulesTest {

    /** The heap pool of a user cache made with the given size setting, with cache.heap.size 200. */
    private static String heapOf(String name, String size) {
        // Both constructor arguments are null; only userDetailsCache is called on this object.
        SecurityRepositoryConfig config = new SecurityRepositoryConfig(null, null);
        // No container fills these fields here, so they are set by reflection. cacheHeapSize 200
        // is the base that blank and percentage settings resolve against.
        ReflectionTestUtils.setField(config, "userCacheName", name);
        ReflectionTestUtils.setField(config, "userCacheSize", size);
        ReflectionTestUtils.setField(config, "cacheHeapSize", 200);
        // The cache is created in the default provider's manager under the given name, backed by a
        // mocked DAO.
        Cache<String, UserDetails> cache = config.userDetailsCache(mock(UserCacheDAO.class));
        try {
            // Unwraps to the Ehcache cache to read the heap pool of its runtime configuration.
            SizedResourcePool heap = cache.unwrap(org.ehcache.Cache.class).getRuntimeConfiguration().getResourcePools()
                    .getPoolForResource(ResourceType.Core.HEAP);
            return heap.getSize() + " " + heap.getUnit();
        } finally {
            // Destroys the named cache even when reading it fails, so it does not stay in the
            // shared default manager.
            Caching.getCachingProvider().getCacheManager().destroyCache(name);
        }
    }

    private static UserCredentialsDto user(String name, String password, String... authorities) {
        // Authorities are given as role names.
        return new UserCredentialsDto(name, password, List.of(authorities));
    }

    @Test
    void userCacheSizeSetting() {
        // Blank falls back to cacheHeapSize, giving 200 MB. 25% of 200 gives 50 MB. " 500# " is
        // trimmed, and the # marks a count of 500 entries. A bare 7 is taken as 7 MB, and text
        // that is not a number fails with NumberFormatException.
        assertThat(heapOf("size-blank", " ")).isEqualTo("200 MB");
        assertThat(heapOf("size-share", "25%")).isEqualTo("50 MB");
        assertThat(heapOf("size-entries", " 500# ")).isEqualTo("500 entries");
        assertThat(heapOf("size-absolute", "7")).isEqualTo("7 MB");
        assertThatThrownBy(() -> heapOf("size-text", "big")).isInstanceOf(NumberFormatException.class);
    }

    @Test
    void uploadCountsAuthoritiesAndEncodesOnlyPlainPasswords() {
        UserCacheRepository repository = mock(UserCacheRepository.class);
        PasswordEncoder encoder = mock(PasswordEncoder.class);
        // Prefixes "encoded-", so a stored password shows whether it went through the encoder.
        when(encoder.encode(anyString())).thenAnswer(invocation -> "encoded-" + invocation.getArgument(0));
        when(repository.getPasswordEncoder()).thenReturn(encoder);
        Map<String, UserDetails> stored = new HashMap<>();
        // Collects every user map passed to putAllUsers, keyed by user name.
        doAnswer(invocation -> {
            stored.putAll(invocation.getArgument(0));
            return null;
        }).when(repository).putAllUsers(anyMap());
        UserAdminServiceImpl service = new UserAdminServiceImpl(repository, mock(IUmsProcessIdsRegistry.class));

        UserAdminUploadUsersDto upload = new UserAdminUploadUsersDto();
        upload.setUserCredentialsAuthorities(List.of(user("tc-1", "pw-1", "ROLE_THIN_CLIENT", "ROLE_UNKNOWN"), user("ums-1", "", "ROLE_UMS")));
        service.uploadUsers(upload);
        // Both users are stored, giving an OK count of 2. ROLE_UNKNOWN alone counts as 1 failure,
        // and tc-1 keeps its one known authority.
        assertThat(service.getAddUserOKCount()).isEqualTo(2);
        assertThat(service.getAddUserFailedCount()).isEqualTo(1);
        assertThat(stored.get("tc-1").getPassword()).isEqualTo("encoded-pw-1");
        assertThat(stored.get("tc-1").getAuthorities()).singleElement().isInstanceOf(ThinClientAuthority.class);
        // An empty password is stored as it is; the encoder would have turned it into "encoded-".
        assertThat(stored.get("ums-1").getPassword()).isEmpty();
        assertThat(stored.get("ums-1").getAuthorities()).singleElement().isInstanceOf(UmsAuthority.class);

        UserAdminUploadUsersHashedDto hashed = new UserAdminUploadUsersHashedDto();
        hashed.setUserCredentialsAuthorities(List.of(user("tc-2", "$2a$hash", "ROLE_THIN_CLIENT")));
        // A hashed upload stores the password unchanged, and its failed count is 0. The count of 1
        // from the previous upload is not carried over.
        service.uploadUsers(hashed);
        assertThat(service.getAddUserFailedCount()).isZero();
        assertThat(stored.get("tc-2").getPassword()).isEqualTo("$2a$hash");
    }

    @Test
    void removalCountsOnlyRemovedUsers() {
        UserCacheRepository repository = mock(UserCacheRepository.class);
        // Only "known" reports a removal; the mock answers false for every other name.
        when(repository.removeUser("known")).thenReturn(true);
        UserAdminServiceImpl service = new UserAdminServiceImpl(repository, mock(IUmsProcessIdsRegistry.class));

        UserAdminRemoveUsersDto remove = new UserAdminRemoveUsersDto();
        // An empty request and a null request both count 0 without throwing.
        assertThat(service.removeUsers(remove)).isZero();
        assertThat(service.removeUsers(null)).isZero();
        remove.setUsernames(List.of("known", "unknown"));
        // Of "known" and "unknown", only the one the repository reports as removed is counted.
        assertThat(service.removeUsers(remove)).isEqualTo(1);
    }

    @Test
    void firstAuthCredentialsThatCameBeforeTheWaitAreKept() {
        AsyncFirstAuthAnswer answer = new AsyncFirstAuthAnswer(5000);
        UserCredentials credentials = new UserCredentialsClient("tc-8", "pw-8", List.of());
        // The credentials are set before anyone waits, so waitForCredentials must return true at
        // once instead of waiting out the 5000 bound.
        answer.setCredentials(credentials);
        assertThat(answer.waitForCredentials()).isTrue();
        // The string form names the user but not the password.
        assertThat(answer.getCredentials().toString()).contains("tc-8").doesNotContain("pw-8");
    }

    @Test
    void storedRoleNamesResolveToTheirTypes() {
        assertThat(GrantedAuthorityMapper.mapToClass("ROLE_CONSOLE")).isEqualTo(ConsoleAuthority.class);
        // An unknown role name maps to null rather than throwing.
        assertThat(GrantedAuthorityMapper.mapToClass("ROLE_UNKNOWN")).isNull();
    }
}
