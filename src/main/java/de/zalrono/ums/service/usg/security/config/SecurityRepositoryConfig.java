/*
 * Spring configuration that wires the user-details stack: a pooled JDBC DataSource built from the
 * icg.db properties, an ICGJdbcTemplate and UserCacheDAO on top of it, and a JCache Cache<String,
 * UserDetails> backed by Ehcache whose loader-writer goes through that DAO. The cache uses Kryo
 * serializers for keys and values, never expires entries and is sized by getResourcePool from
 * userdetails.cache.size and cache.heap.size. The UserCacheRepository implementation is picked by
 * active profile, and each variant receives the same cache, DAO, password encoder, properties and
 * process-ids registry.
 */
package de.zalrono.ums.service.usg.security.config;

import de.zalrono.ums.service.usg.security.cache.UserDetailsLoaderWriter;
import de.zalrono.ums.service.usg.security.cache.dao.UserCacheDAO;
import de.zalrono.ums.service.usg.security.cache.serializer.KryoKeySerializer;
import de.zalrono.ums.service.usg.security.cache.serializer.UserDetailsSerializer;
import de.zalrono.ums.service.usg.security.jdbc.ICGJdbcTemplate;
import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.security.repository.UserCacheRepository;
import de.zalrono.ums.service.usg.security.repository.impl.ProdUserCacheRepositoryImpl;
import de.zalrono.ums.service.usg.security.repository.impl.TestUserCacheRepositoryImpl;
import de.zalrono.ums.service.usg.security.service.IUmsProcessIdsRegistry;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.spi.CachingProvider;
import javax.sql.DataSource;

import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.jsr107.Eh107Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class SecurityRepositoryConfig {

    /**
     * Named logger rather than class-based, so cache sizing decisions can be routed separately.
     */
    private static final Logger CACHE_LOGGER = LoggerFactory.getLogger("caching");

    private USGProperties usgProperties;

    private PasswordEncoder passwordEncoder;

    @Value("${userdetails.cache.name}")
    private String userCacheName;

    /**
     * Defaults to "1" when the property is absent, which getResourcePool reads as 1 MB; the
     * heap-size fallback is only reached when the property is set but blank.
     */
    @Value("${userdetails.cache.size:1}")
    private String userCacheSize;

    @Value("${icg.db.driver-class-name}")
    protected String driverClassName;
    @Value("${icg.db.jdbc.url}")
    private String jdbcUrl;
    @Value("${icg.db.user}")
    private String user;
    @Value("${icg.db.password}")
    private String password;

    /**
     * Base heap size in MB, used directly for a blank cache size and as the 100% reference for
     * percentage sizes.
     */
    @Value("${cache.heap.size}")
    private int cacheHeapSize;

    public SecurityRepositoryConfig(USGProperties usgProperties, PasswordEncoder passwordEncoder) {
        this.usgProperties = usgProperties;
        this.passwordEncoder = passwordEncoder;
    }

    /**
     * Only created when no other DataSource bean exists; the Tomcat pool gets just driver, URL and
     * credentials, so pool sizing stays at the library defaults.
     */
    @Bean
    @ConditionalOnMissingBean
    public DataSource dataSource() {
        org.apache.tomcat.jdbc.pool.DataSource dataSource = new org.apache.tomcat.jdbc.pool.DataSource();
        dataSource.setDriverClassName(driverClassName);
        dataSource.setUrl(jdbcUrl);
        dataSource.setUsername(user);
        dataSource.setPassword(password);

        return dataSource;
    }

    @Bean
    @ConditionalOnMissingBean
    public ICGJdbcTemplate jdbcTemplate() {
        return new ICGJdbcTemplate(dataSource());
    }

    @Bean
    public UserCacheDAO userCacheDAO(ICGJdbcTemplate jdbcTemplate) {
        return new UserCacheDAO(jdbcTemplate);
    }

    /**
     * Read-through and write-through cache: with the loader-writer attached, misses are loaded via
     * the DAO and writes are passed to it. createCache fails if the default manager already holds
     * a cache with this name.
     */
    @Bean
    public Cache<String, UserDetails> userDetailsCache(UserCacheDAO userCacheDAO) {
        CachingProvider cachingProvider = Caching.getCachingProvider();
        CacheManager cacheManager = cachingProvider.getCacheManager();
        CacheConfiguration<String, UserDetails> cacheConfiguration;
        // Serializers are given as classes so Ehcache instantiates them itself, which is why
        // KryoKeySerializer offers a ClassLoader constructor; NO_EXPIRY means entries leave only
        // through size-based eviction.
        cacheConfiguration =
                CacheConfigurationBuilder
                        .newCacheConfigurationBuilder(String.class, UserDetails.class,
                                getResourcePool(userCacheName, userCacheSize))
                        .withExpiry(ExpiryPolicy.NO_EXPIRY)
                        .withKeySerializer(KryoKeySerializer.class)
                        .withValueSerializer(UserDetailsSerializer.class)
                        .withLoaderWriter(new UserDetailsLoaderWriter(userCacheDAO))
                        .build();

        // Wraps the native Ehcache configuration so the JSR-107 manager accepts it.
        return cacheManager.createCache(userCacheName,
                Eh107Configuration.fromEhcacheCacheConfiguration(cacheConfiguration));
    }

    @Bean
    @Profile("prod")
    @ConditionalOnMissingBean
    public UserCacheRepository prodUserCacheRepository(Cache<String, UserDetails> userDetailsCache,
                                                   UserCacheDAO userCacheDAO,
                                                   IUmsProcessIdsRegistry umsProcessIdsRegistry) {
        return new ProdUserCacheRepositoryImpl(usgProperties, passwordEncoder, userDetailsCache, userCacheDAO, umsProcessIdsRegistry);
    }

    /**
     * Active for either of the two listed profiles.
     */
    @Bean
    @Profile({"continuous_integration", "local_ssl"})
    @ConditionalOnMissingBean
    public UserCacheRepository testUserCacheRepository(Cache<String, UserDetails> userDetailsCache,
                                                   UserCacheDAO userCacheDAO,
                                                   IUmsProcessIdsRegistry umsProcessIdsRegistry) {
        return new TestUserCacheRepositoryImpl(usgProperties, passwordEncoder, userDetailsCache, userCacheDAO, umsProcessIdsRegistry);
    }

    /**
     * Parses the size string into a heap-only pool; the cache name is used only for logging. With
     * cache.heap.size 200: blank gives 200 MB, "25%" gives 50 MB, "1000#" gives 1000 entries and
     * "64" gives 64 MB. A non-numeric value such as "abc" or a bare "%" throws
     * NumberFormatException at startup.
     */
    private ResourcePoolsBuilder getResourcePool(String cacheName, String cacheSize) {
        ResourcePoolsBuilder resourcePoolsBuilder = ResourcePoolsBuilder.newResourcePoolsBuilder();

        if (cacheSize == null || cacheSize.trim().isEmpty()) {
            CACHE_LOGGER.info("Set cache size of {} to {}={} MB", cacheName, cacheSize, cacheHeapSize);
            return resourcePoolsBuilder.heap(cacheHeapSize, MemoryUnit.MB);
        } else {
            int size;
            // Trimming first lets values like " 25% " still match the suffix checks.
            cacheSize = cacheSize.trim();
            if (cacheSize.endsWith("%")) {
                size = Integer.parseInt(cacheSize.substring(0, cacheSize.length() - 1));
                // relative size
                int absoluteSize = (this.cacheHeapSize * size) / 100;
                CACHE_LOGGER.info("Set cache size of {} to {}={} MB", cacheName, cacheSize, absoluteSize);
                return resourcePoolsBuilder.heap(absoluteSize, MemoryUnit.MB);
            } else if (cacheSize.endsWith("#")) {
                // The "#" suffix switches the unit from memory to entry count.
                size = Integer.parseInt(cacheSize.substring(0, cacheSize.length() - 1));
                // number of entries
                CACHE_LOGGER.info("Set cache size of {} to {}={} entries", cacheName, cacheSize, size);
                return resourcePoolsBuilder.heap(size,
                        EntryUnit.ENTRIES);
            } else {
                // absolute size
                size = Integer.parseInt(cacheSize);
                CACHE_LOGGER.info("Set cache size of {} to {}={}MB", cacheName, cacheSize, size);
                return resourcePoolsBuilder.heap(size, MemoryUnit.MB);
            }
        }
    }
}
