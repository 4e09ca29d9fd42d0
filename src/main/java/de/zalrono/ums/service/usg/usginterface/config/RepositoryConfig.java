/*
 * Wires the persistence side: each DAO wraps the shared ICGJdbcTemplate, each of three JSR-107
 * caches is an Ehcache cache with a loader-writer over its DAO, and the repositories and services
 * are built over those caches. Ehcache calls the loader-writer on cache misses and on writes, so
 * the caches read and write through to the DAOs. Entries never expire, keys use Kryo and values
 * their own serializers, and the two metadata caches also report entry events to a logging
 * listener. Heap sizes come from properties decoded by getResourcePool relative to
 * cache.heap.size. Each cache bean must be created only once, because it creates its cache by name
 * on the provider's default manager.
 */
package de.zalrono.ums.service.usg.usginterface.config;

import de.zalrono.ums.service.usg.security.authentication.USGPrincipal;
import de.zalrono.ums.service.usg.security.cache.serializer.KryoKeySerializer;
import de.zalrono.ums.service.usg.security.jdbc.ICGJdbcTemplate;
import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.cache.FileTransferMetaDataLoaderWriter;
import de.zalrono.ums.service.usg.usginterface.cache.TempFileMetaDataLoaderWriter;
import de.zalrono.ums.service.usg.usginterface.cache.UsgSettingLoaderWriter;
import de.zalrono.ums.service.usg.usginterface.cache.dao.CacheDataDAO;
import de.zalrono.ums.service.usg.usginterface.cache.dao.FileTransferMetaDataDAO;
import de.zalrono.ums.service.usg.usginterface.cache.dao.TempFileMetaDataDAO;
import de.zalrono.ums.service.usg.usginterface.cache.dao.UsgSettingsDAO;
import de.zalrono.ums.service.usg.usginterface.cache.serializer.FileTransferMetaDataSerializer;
import de.zalrono.ums.service.usg.usginterface.cache.serializer.TempFileMetaDataSerializer;
import de.zalrono.ums.service.usg.usginterface.cache.serializer.UsgSettingsSerializer;
import de.zalrono.ums.service.usg.usginterface.data.FileTransferMetaData;
import de.zalrono.ums.service.usg.usginterface.data.TempFileMetaData;
import de.zalrono.ums.service.usg.usginterface.data.UsgSettings;
import de.zalrono.ums.service.usg.usginterface.repository.FileTransferCacheRepository;
import de.zalrono.ums.service.usg.usginterface.repository.TempFileCacheRepository;
import de.zalrono.ums.service.usg.usginterface.repository.UsgSettingsRepository;
import de.zalrono.ums.service.usg.usginterface.repository.impl.FileTransferCacheRepositoryImpl;
import de.zalrono.ums.service.usg.usginterface.repository.impl.TempFileCacheRepositoryImpl;
import de.zalrono.ums.service.usg.usginterface.repository.impl.UsgSettingsRepositoryImpl;
import de.zalrono.ums.service.usg.usginterface.service.CacheService;
import de.zalrono.ums.service.usg.usginterface.service.ConnectionService;
import de.zalrono.ums.service.usg.usginterface.service.GatewayService;
import de.zalrono.ums.service.usg.usginterface.service.PermissionService;
import de.zalrono.ums.service.usg.usginterface.service.impl.CacheServiceImpl;
import de.zalrono.ums.service.usg.usginterface.service.impl.PermissionServiceImpl;
import de.zalrono.ums.service.usg.usginterface.utils.UserFileDownloadMap;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.spi.CachingProvider;

import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheEventListenerConfigurationBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.core.config.DefaultConfiguration;
import org.ehcache.event.EventType;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.jsr107.Eh107Configuration;
import org.ehcache.jsr107.EhcacheCachingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RepositoryConfig
{

	/** logger for caching events */
	private static final Logger CACHE_LOGGER = LoggerFactory.getLogger("caching");

	/**
	 * Required property: with no default, an unset value stops startup. The same name is used to
	 * create the cache and in the size log line.
	 */
	@Value("${cachemetadata.cache.name}")
	private String metadataCacheName;

	/**
	 * Size spec for the file-transfer metadata cache, decoded by getResourcePool; the default 75%
	 * means three quarters of cache.heap.size.
	 */
	@Value("${cachemetadata.cache.size:75%}")
	private String metadataCacheSize;

	@Value("${cachetempmetadata.cache.name}")
	private String tempMetadataCacheName;

	/**
	 * Defaults to 20% of cache.heap.size, so with both defaults the two metadata caches together
	 * take 95% of it.
	 */
	@Value("${cachetempmetadata.cache.size:20%}")
	private String tempMetadataCacheSize;

	@Value("${usgsettings.cache.name}")
	private String usgSettingsCacheName;

	/**
	 * The default 10 has no suffix, so it means 10 MB, not 10 entries; write 10# for an entry
	 * count.
	 */
	@Value("${usgsettings.cache.size:10}")
	private String usgSettingsCacheSize;

	/**
	 * Base in megabytes for percentage specs, and the size used whole when a spec is blank;
	 * required, as it has no default.
	 */
	@Value("${cache.heap.size}")
	private int cacheHeapSize;

	/**
	 * Parameters are resolved by type, so metaDataCache is the single Cache<String,
	 * FileTransferMetaData> bean defined below.
	 */
	@Bean(name = "fileTransferCacheRepository")
	public FileTransferCacheRepository fileTransferCacheRepository(Cache<String, FileTransferMetaData> metaDataCache, FileTransferMetaDataDAO fileTransferMetaDataDAO)
	{
		return new FileTransferCacheRepositoryImpl(metaDataCache, fileTransferMetaDataDAO);
	}

	@Bean(name = "tempFileCacheRepository")
	public TempFileCacheRepository tempFileCacheRepository(Cache<String, TempFileMetaData> metaDataCache, TempFileMetaDataDAO tempFileMetaDataDAO)
	{
		return new TempFileCacheRepositoryImpl(metaDataCache, tempFileMetaDataDAO);
	}

	@Bean
	@Qualifier("usgSettingsRepository")
	public UsgSettingsRepository usgSettingsRepository(UsgSettingsDAO usgSettingsDAO)
	{
		return new UsgSettingsRepositoryImpl(usgSettingsCache(usgSettingsDAO));
	}

	/**
	 * Repositories are obtained by calling their bean methods, which the configuration proxy turns
	 * into lookups of the named singletons, so this service shares the same repository instances
	 * that permissionService and other beans receive.
	 */
	@Bean
	public CacheService cacheService(Cache<String, FileTransferMetaData> metaDataCache, FileTransferMetaDataDAO fileTransferMetaDataDAO,
	                                 Cache<String, TempFileMetaData> tempFileMetaDataCache, TempFileMetaDataDAO tempFileMetaDataDAO,
	                                 ConnectionService connectionService)
	{
		return new CacheServiceImpl(fileTransferCacheRepository(metaDataCache, fileTransferMetaDataDAO),
		                            tempFileCacheRepository(tempFileMetaDataCache, tempFileMetaDataDAO),
		                            connectionService);
	}

	@Bean
	public PermissionService permissionService(FileTransferCacheRepository fileTransferCacheRepository, USGPrincipal usgPrincipal,
	                                           USGProperties usgProperties, UserFileDownloadMap userFileDownloadMap,
	                                           GatewayService gatewayService)
	{
		return new PermissionServiceImpl(fileTransferCacheRepository, usgPrincipal, usgProperties, userFileDownloadMap, gatewayService);
	}

	/**
	 * All four DAOs are built over the one ICGJdbcTemplate bean.
	 */
	@Bean
	public CacheDataDAO cacheDataDAO(ICGJdbcTemplate jdbcTemplate)
	{
		return new CacheDataDAO(jdbcTemplate);
	}

	@Bean
	public UsgSettingsDAO usgSettingsDAO(ICGJdbcTemplate jdbcTemplate)
	{
		return new UsgSettingsDAO(jdbcTemplate);
	}

	@Bean
	public FileTransferMetaDataDAO fileTransferMetaDataDAO(ICGJdbcTemplate jdbcTemplate)
	{
		return new FileTransferMetaDataDAO(jdbcTemplate);
	}

	@Bean
	public TempFileMetaDataDAO tempFileMetaDataDAO(ICGJdbcTemplate jdbcTemplate)
	{
		return new TempFileMetaDataDAO(jdbcTemplate);
	}

	/**
	 * Fails with ClassCastException if the default JSR-107 provider is not Ehcache's, and
	 * Caching.getCachingProvider itself fails when zero or several providers are present. The
	 * manager is opened at the provider's default URI with a plain DefaultConfiguration, so it
	 * starts with no caches defined.
	 */
	@Bean(name = "ehCacheManager")
	public CacheManager ehcacheManager()
	{
		CachingProvider cachingProvider = Caching.getCachingProvider();
		EhcacheCachingProvider ehcacheProvider = (EhcacheCachingProvider)cachingProvider;

		DefaultConfiguration configuration = new DefaultConfiguration(ehcacheProvider.getDefaultClassLoader());

		return ehcacheProvider.getCacheManager(ehcacheProvider.getDefaultURI(),
		                                       configuration);
	}

	/**
	 * Builds a no-expiry settings cache keyed by String whose misses go to UsgSettingLoaderWriter
	 * over the DAO. Unlike the metadata caches it registers no event listener.
	 */
	@Bean
	public Cache<String, UsgSettings> usgSettingsCache(UsgSettingsDAO usgSettingsDAO)
	{
		CachingProvider cachingProvider = Caching.getCachingProvider();
		CacheManager cacheManager = cachingProvider.getCacheManager();
		CacheConfiguration<String, UsgSettings> cacheConfiguration = CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, UsgSettings.class,
		                                                                                          getResourcePool(this.usgSettingsCacheName,
		                                                                                                          this.usgSettingsCacheSize))
				.withExpiry(ExpiryPolicy.NO_EXPIRY).withKeySerializer(KryoKeySerializer.class).withValueSerializer(UsgSettingsSerializer.class)
				.withLoaderWriter(new UsgSettingLoaderWriter(usgSettingsDAO)).build();

		return cacheManager.createCache(this.usgSettingsCacheName, Eh107Configuration.fromEhcacheCacheConfiguration(cacheConfiguration));
	}

	/**
	 * Same pattern as the settings cache, plus a listener for entry events. With NO_EXPIRY,
	 * entries leave the heap only when removed or evicted once the pool is full.
	 */
	@Bean
	public Cache<String, FileTransferMetaData> metaDataCache(FileTransferMetaDataDAO fileTransferMetaDataDAO)
	{
		CachingProvider cachingProvider = Caching.getCachingProvider();
		CacheManager cacheManager = cachingProvider.getCacheManager();
		CacheConfiguration<String, FileTransferMetaData> cacheConfiguration =
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, FileTransferMetaData.class,
				                             getResourcePool(this.metadataCacheName,
				                                             this.metadataCacheSize))
						.withExpiry(ExpiryPolicy.NO_EXPIRY).withKeySerializer(KryoKeySerializer.class)
						.withValueSerializer(FileTransferMetaDataSerializer.class)
						.withLoaderWriter(new FileTransferMetaDataLoaderWriter(fileTransferMetaDataDAO))
						.withService(getFileMetaDataCacheEventListenerConfiguration())
						.build();

		return cacheManager.createCache(this.metadataCacheName, Eh107Configuration.fromEhcacheCacheConfiguration(cacheConfiguration));
	}

	/**
	 * Same pattern for temporary-file metadata, with its own label on the event listener.
	 */
	@Bean
	public Cache<String, TempFileMetaData> tempFileMetaDataCache(TempFileMetaDataDAO tempFileMetaDataDAO)
	{
		CachingProvider cachingProvider = Caching.getCachingProvider();
		CacheManager cacheManager = cachingProvider.getCacheManager();
		CacheConfiguration<String, TempFileMetaData> cacheConfiguration =
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class,
				                             TempFileMetaData.class,
				                             getResourcePool(this.tempMetadataCacheName,
				                                             this.tempMetadataCacheSize))
						.withExpiry(ExpiryPolicy.NO_EXPIRY).withKeySerializer(KryoKeySerializer.class)
						.withValueSerializer(TempFileMetaDataSerializer.class)
						.withLoaderWriter(new TempFileMetaDataLoaderWriter(tempFileMetaDataDAO))
						.withService(getTempMetaDataCacheEventListenerConfiguration())
						.build();

		return cacheManager.createCache(this.tempMetadataCacheName, Eh107Configuration.fromEhcacheCacheConfiguration(cacheConfiguration));
	}

	/**
	 * Turns a size spec into a single heap tier. The trimmed text takes one of three forms: N% is
	 * that share of cacheHeapSize in MB, N# is N entries, and a bare N is N MB; a null or blank
	 * spec takes all of cacheHeapSize. With cache.heap.size=200: 75% gives 200*75/100 = 150 MB,
	 * 20% gives 40 MB, 500# gives 500 entries, and 10 gives 10 MB.
	 */
	private ResourcePoolsBuilder getResourcePool(String cacheName, String cacheSize) {
		ResourcePoolsBuilder builder = ResourcePoolsBuilder.newResourcePoolsBuilder();
		// A property set to an empty value arrives here as an empty string, not null, and falls
		// back to the full heap size.
		if (cacheSize == null || cacheSize.trim().isEmpty()) {
			CACHE_LOGGER.info("Set cache size of " + cacheName + " to " + cacheSize + "=" + this.cacheHeapSize + "MB");
			return builder.heap(this.cacheHeapSize, MemoryUnit.MB);
		}
		cacheSize = cacheSize.trim();

		if (cacheSize.endsWith("%")) {
			// Only outer whitespace was trimmed, so 75 % leaves "75 " and Integer.valueOf throws
			// NumberFormatException, which fails creation of the cache bean.
			int percent = Integer.valueOf(cacheSize.substring(0, cacheSize.length()-1));
			// Multiplies before dividing so small percentages survive integer math; the result
			// still truncates, e.g. 150 MB at 33% is 4950/100 = 49 MB.
			int size = this.cacheHeapSize * percent / 100;
			CACHE_LOGGER.info("Set cache size of " + cacheName + " to " + cacheSize + "=" + size + "MB");
			return builder.heap(size, MemoryUnit.MB);
		}

		// An entry-count pool does not use cacheHeapSize at all, so its memory use depends on the
		// size of each entry.
		if (cacheSize.endsWith("#")) {
			int count = Integer.valueOf(cacheSize.substring(0, cacheSize.length()-1));
			CACHE_LOGGER.info("Set cache size of " + cacheName + " to " + cacheSize + "=" + count + " entries");
			return builder.heap(count, EntryUnit.ENTRIES);
		}

		// Any other text must be a plain integer, read as megabytes; anything else throws
		// NumberFormatException.
		int size = Integer.valueOf(cacheSize);
		CACHE_LOGGER.info("Set cache size of " + cacheName + " to " + cacheSize + "=" + size + "MB");
		return builder.heap(size, MemoryUnit.MB);
	}

	/**
	 * Creates a new listener labelled FileMetaData and registers it for all five entry event types
	 * Ehcache raises, delivered with the builder's default asynchronous, unordered mode.
	 */
	private CacheEventListenerConfigurationBuilder getFileMetaDataCacheEventListenerConfiguration()
	{
		return CacheEventListenerConfigurationBuilder
				.newEventListenerConfiguration(new CacheEventLoggerListener<>("FileMetaData"), EventType.CREATED,
				                               EventType.REMOVED, EventType.UPDATED, EventType.EXPIRED, EventType.EVICTED);
	}

	/**
	 * Same registration as for the file metadata cache, with its own listener labelled
	 * TempFileMetaData.
	 */
	private CacheEventListenerConfigurationBuilder getTempMetaDataCacheEventListenerConfiguration()
	{
		return CacheEventListenerConfigurationBuilder
				.newEventListenerConfiguration(new CacheEventLoggerListener<>("TempFileMetaData"), EventType.CREATED,
				                               EventType.REMOVED, EventType.UPDATED, EventType.EXPIRED, EventType.EVICTED);
	}

}
