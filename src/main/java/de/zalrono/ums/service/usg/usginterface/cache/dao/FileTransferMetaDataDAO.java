/*
 * Keeps file-transfer metadata (version, file id, MD5 hash) in FILE_TRANSFER_METADATA and the
 * file's bytes in CACHE_DATA under the same id, using the inherited helpers. Reads query the
 * metadata table first; get and getAll then attach the bytes with mergeData, while getAllMetadata
 * does not. store writes the metadata row and then always writes the bytes. The delete methods
 * clear CACHE_DATA before the metadata table.
 */
package de.zalrono.ums.service.usg.usginterface.cache.dao;

import de.zalrono.ums.service.usg.security.cache.dao.ICacheDAO;
import de.zalrono.ums.service.usg.security.jdbc.ICGJdbcTemplate;
import de.zalrono.ums.service.usg.usginterface.data.CacheData;
import de.zalrono.ums.service.usg.usginterface.data.FileTransferMetaData;
import de.zalrono.ums.service.usg.usginterface.data.FileTransferMetaDataVersion;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class FileTransferMetaDataDAO extends AbstractCacheDataDAO implements ICacheDAO<FileTransferMetaData>, Serializable {

    public FileTransferMetaDataDAO(ICGJdbcTemplate jdbcTemplate) {
        super(jdbcTemplate);
    }

    /**
     * The row mapper yields objects without bytes; mergeData fills them from CACHE_DATA when a row
     * exists there.
     */
    @Override
    public FileTransferMetaData get(String id) {
        List<FileTransferMetaData> dataList = jdbcTemplate.query("SELECT * FROM FILE_TRANSFER_METADATA WHERE FILE_ID = ?",
                new FileTransferMetaDataRowMapper(), id);
        if (!dataList.isEmpty()) {
            FileTransferMetaData fileTransferMetaData = dataList.get(0);
            mergeData(fileTransferMetaData);
            return fileTransferMetaData;
        }
        return null;
    }

    /**
     * Issues one CACHE_DATA query per metadata row to attach the bytes, so n metadata rows cost n
     * + 1 queries.
     */
    public List<FileTransferMetaData> getAll() {
        List<FileTransferMetaData> dataList = jdbcTemplate.query("SELECT * FROM FILE_TRANSFER_METADATA",
                new FileTransferMetaDataRowMapper());
        dataList.stream().forEach(entry -> mergeData(entry));
        return dataList;
    }

    /**
     * Returns metadata only; the returned objects carry no bytes because mergeData is not called.
     */
    public List<FileTransferMetaData> getAllMetadata() {
        return jdbcTemplate.query("SELECT VERSION, FILE_ID, MD5FILE_HASH FROM FILE_TRANSFER_METADATA",
                new FileTransferMetaDataRowMapper());
    }

    @Override
    public void store(FileTransferMetaData fileTransferMetaData) {
        // Selects only the metadata columns to find out whether the id exists and what hash it
        // currently has.
        List<FileTransferMetaData> fileTransferMetaDataList = jdbcTemplate.query(
                "SELECT VERSION, FILE_ID, MD5FILE_HASH FROM FILE_TRANSFER_METADATA WHERE FILE_ID = ?",
                new FileTransferMetaDataRowMapper(), fileTransferMetaData.getId());

        if (fileTransferMetaDataList.isEmpty()) {
            NamedParameterJdbcTemplate namedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
            MapSqlParameterSource parameters = createMapSqlParameterSourceForMetaData(fileTransferMetaData);
            namedJdbcTemplate.update(
                    "INSERT INTO FILE_TRANSFER_METADATA (VERSION, FILE_ID, MD5FILE_HASH) VALUES (:VERSION, :FILE_ID, :MD5FILE_HASH)",
                    parameters);
        } else {
            // Version and hash are updated only when the stored hash differs from the new one.
            // Example: stored hash h1 and new hash h1 skip the UPDATE, while h1 against h2 runs
            // it.
            if(!fileTransferMetaDataList.get(0).getMd5FileHash().equals(fileTransferMetaData.getMd5FileHash())){
                NamedParameterJdbcTemplate namedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
                MapSqlParameterSource parameters = createMapSqlParameterSourceForMetaData(fileTransferMetaData);
                namedJdbcTemplate.update(
                        "UPDATE FILE_TRANSFER_METADATA SET VERSION = :VERSION, MD5FILE_HASH = :MD5FILE_HASH WHERE FILE_ID = :FILE_ID",
                        parameters);
            }
        }
        // Runs in every case, so the bytes in CACHE_DATA are inserted or overwritten even when the
        // metadata row was left untouched.
        storeData(fileTransferMetaData);
    }

    private MapSqlParameterSource createMapSqlParameterSourceForMetaData(FileTransferMetaData fileTransferMetaData) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("VERSION", fileTransferMetaData.getVersion(), Types.VARCHAR);
        parameters.addValue("FILE_ID", fileTransferMetaData.getId(), Types.VARCHAR);
        parameters.addValue("MD5FILE_HASH", fileTransferMetaData.getMd5FileHash(), Types.VARCHAR);
        return parameters;
    }

    /**
     * Both deletes target the same id; the CACHE_DATA row is removed first.
     */
    public void delete(String id) {
        deleteData(id);
        jdbcTemplate.update("DELETE FROM FILE_TRANSFER_METADATA WHERE FILE_ID = ?", id);
    }

    public void deleteAll() {
        // This must run before the metadata table is emptied, because the subquery finds the
        // CACHE_DATA ids to delete from the metadata rows that still exist.
        deleteDataWhere("(SELECT FILE_ID FROM FILE_TRANSFER_METADATA)");
        jdbcTemplate.update("DELETE FROM FILE_TRANSFER_METADATA");
    }

    @Override
    public boolean exists(FileTransferMetaData fileTransferMetaData) {
        return exists(fileTransferMetaData.getId());
    }

    /**
     * Checks only the metadata table; an id with bytes in CACHE_DATA but no metadata row counts as
     * absent.
     */
    public boolean exists(String id) {
        List<FileTransferMetaData> dataList = jdbcTemplate.query(
                "SELECT VERSION, FILE_ID, MD5FILE_HASH FROM FILE_TRANSFER_METADATA WHERE FILE_ID = ?",
                new FileTransferMetaDataRowMapper(), id);
        return !dataList.isEmpty();
    }

    /**
     * The version is always set to VERSION_1; the selected VERSION column is not read.
     */
    private class FileTransferMetaDataRowMapper implements RowMapper<FileTransferMetaData> {
        @Override
        public FileTransferMetaData mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            String fileId = resultSet.getString("FILE_ID");
            String fileHash = resultSet.getString("MD5FILE_HASH");
            return new FileTransferMetaData(FileTransferMetaDataVersion.VERSION_1, fileId, fileHash);
        }
    }

    /**
     * Also reads a DATA blob column into the object; a NULL blob gives null bytes, and positions
     * start at 1.
     */
    private class FileTransferDataRowMapper implements RowMapper<FileTransferMetaData> {
        @Override
        public FileTransferMetaData mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            String fileId = resultSet.getString("FILE_ID");
            String fileHash = resultSet.getString("MD5FILE_HASH");
            Blob blob = resultSet.getBlob("DATA");
            byte[] bytes = null;
            if (blob != null) {
                int blobLength = (int) blob.length();
                bytes = blob.getBytes(1, blobLength);
                blob.free();
            }
            return new FileTransferMetaData(FileTransferMetaDataVersion.VERSION_1, fileId, fileHash, bytes);
        }
    }

    /**
     * Same mapping as the base class's row mapper: id plus the full DATA blob, or null bytes when
     * the column is NULL.
     */
    private class CacheDataRowMapper implements RowMapper<CacheData> {
        @Override
        public CacheData mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            String id = resultSet.getString("id");
            Blob blob = resultSet.getBlob("data");
            byte[] blobAsBytes = null;
            if (blob != null) {
                int blobLength = (int) blob.length();
                blobAsBytes = blob.getBytes(1, blobLength);
                blob.free();
            }
            return new CacheData(id, blobAsBytes);
        }
    }
}
