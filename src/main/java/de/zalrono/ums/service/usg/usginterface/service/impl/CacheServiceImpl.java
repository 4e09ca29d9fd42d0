/*
 * Spring service that sends cache calls to two repositories. Files stored under a caller-given id
 * with their MD5 hash go to the file-transfer cache repository. Temporary files stored with a list
 * of permitted users go to the temp-file cache repository, which also answers whether a file
 * exists and removes it by id. Download permission joins that repository's per-file user check
 * with an authority lookup from the ConnectionService.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;
import de.zalrono.ums.service.usg.usginterface.data.CacheData;
import de.zalrono.ums.service.usg.usginterface.repository.FileTransferCacheRepository;
import de.zalrono.ums.service.usg.usginterface.repository.TempFileCacheRepository;
import de.zalrono.ums.service.usg.usginterface.service.CacheService;
import de.zalrono.ums.service.usg.usginterface.service.ConnectionService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CacheServiceImpl implements CacheService {

	private final FileTransferCacheRepository repository;
	private final TempFileCacheRepository tempFileCacheRepository;
	private final ConnectionService connectionService;

	@Autowired
	public CacheServiceImpl(@Qualifier("fileTransferCacheRepository") FileTransferCacheRepository repository,
			@Qualifier("tempFileCacheRepository") TempFileCacheRepository tempFileCacheRepository, ConnectionService connectionService) {
		this.repository = repository;
		this.tempFileCacheRepository = tempFileCacheRepository;
		this.connectionService = connectionService;
	}

	@Override
	public void storeInCache(byte[] file, String id, String md5FileHash) {
		repository.store(file, id, md5FileHash);
	}

	@Override
	public CacheData getFromCache(String id) {
		return repository.fetch(id);
	}

	@Override
	public boolean exists(String id) {
		return repository.exists(id);
	}

	@Override
	public void remove(String id) {
		repository.remove(id);
	}

	@Override
	public String storeTempFileInCache(byte[] file, List<String> permittedUsers) {
		// Returns the String that the temp-file repository's store gives back. The permitted user
		// list is handed over with the file, and isPermittedToDownload later checks against it.
		return tempFileCacheRepository.store(file, permittedUsers);
	}

	@Override
	public CacheData getTempFileFromCache(String id) {
		return tempFileCacheRepository.getFromCache(id);
	}

	@Override
	public boolean existsTempFile(String id) {
		return tempFileCacheRepository.fileExists(id);
	}

	@Override
	public void removeTempFile(String id) {
		tempFileCacheRepository.remove(id);
	}

	@Override
	public boolean isPermittedToDownload(String userName, String fileId) {
		// A user may download if the repository lists them for this file or if their account holds
		// UmsAuthority. The authority lookup runs only when the first check fails, and in
		// ConnectionServiceImpl an unknown user name gives false.
		return tempFileCacheRepository.isPermittedToDownload(userName, fileId) || connectionService.isUserOfAuthority(userName, UmsAuthority.class);
	}
}
