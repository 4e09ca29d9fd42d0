/*
 * Persists temporary file metadata in TEMP_FILE_METADATA and the users allowed to download each
 * file in PERMITTED_USER, both keyed by FILE_ID. The file content itself is handed to the
 * inherited mergeData, storeData, deleteData and deleteDataWhere helpers. Reads build objects
 * through TempFileMetaDataRowMapper: get then adds content and users, getAll adds only content,
 * and getAllMetadata adds neither. store writes the metadata row, then one user row per permitted
 * user, then the content. delete and deleteAll remove content before metadata, all through the
 * jdbcTemplate handed to the superclass.
 */
package de.zalrono.ums.service.usg.usginterface.cache.dao;

import de.zalrono.ums.service.usg.security.cache.dao.ICacheDAO;
import de.zalrono.ums.service.usg.security.jdbc.ICGJdbcTemplate;
import de.zalrono.ums.service.usg.usginterface.data.TempFileMetaData;
import de.zalrono.ums.service.usg.usginterface.data.TempFileMetaDataVersion;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class TempFileMetaDataDAO extends AbstractCacheDataDAO implements ICacheDAO<TempFileMetaData>, Serializable {
    private final static Logger logger = LoggerFactory.getLogger(TempFileMetaDataDAO.class);

    public TempFileMetaDataDAO(ICGJdbcTemplate jdbcTemplate) {
        super(jdbcTemplate);
    }

    @Override
    public TempFileMetaData get(String id) {
        // The row mapper reads only FILE_ID and CREATIONTIME and fixes the version at VERSION_1,
        // so the stored VERSION value never reaches the result.
        List<TempFileMetaData> dataList = this.jdbcTemplate.query("SELECT * FROM TEMP_FILE_METADATA WHERE FILE_ID = ?", new TempFileMetaDataRowMapper(), id);
        if (!dataList.isEmpty()) {
            // Should several rows share a FILE_ID, only the first returned row is used; no row at
            // all falls through to the null return.
            TempFileMetaData tempFileMetaData = dataList.get(0);
            //merge creationTime with blob data in fileData table
            mergeData(tempFileMetaData);
            // Users are fetched with the id read back from the row, giving one String per
            // PERMITTED_USER row, taken from its user column.
            List<String> permittedUsers = this.jdbcTemplate.query("SELECT * FROM PERMITTED_USER WHERE FILE_ID = ?", new UserRowMapper(), tempFileMetaData.getId());
            tempFileMetaData.setPermittedUsersForDownload(permittedUsers);
            return tempFileMetaData;
        }
        return null;
    }

    public List<TempFileMetaData> getAll() {
        // Unlike get, no PERMITTED_USER lookup runs here, so entries come back with content merged
        // but without their download users being loaded.
        List<TempFileMetaData> dataList = this.jdbcTemplate.query("SELECT * FROM TEMP_FILE_METADATA", new TempFileMetaDataRowMapper());
        dataList.stream().forEach((entry) -> {
            //merge creationTime with blob data in fileData table
            mergeData(entry);
        });
        return dataList;
    }

    public List<TempFileMetaData> getAllMetadata() {
        // There is no mergeData call and no user lookup, so each entry carries only its id, its
        // creation time and the fixed VERSION_1; the mapper ignores the selected VERSION column.
        return this.jdbcTemplate.query("SELECT VERSION, FILE_ID, CREATIONTIME FROM TEMP_FILE_METADATA", new TempFileMetaDataRowMapper());
    }

    @Override
    public void store(TempFileMetaData tempFileMetaData) {
        // A named-parameter template is built on the same data source on every call, since the
        // INSERT below uses :NAME placeholders rather than positional ones.
        NamedParameterJdbcTemplate namedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
        MapSqlParameterSource parameters = createMapSqlParameterSourceForMetaData(tempFileMetaData);
        // This is always a plain INSERT with no existence check, unlike the insert-or-update
        // choice in UsgSettingsDAO.store.
        namedJdbcTemplate.update(
                "INSERT INTO TEMP_FILE_METADATA (VERSION, FILE_ID, CREATIONTIME) VALUES (:VERSION, :FILE_ID, :CREATIONTIME)", parameters);
        //store users:
        if (tempFileMetaData.getPermittedUsersForDownload() != null) {
            // Runs one INSERT per user in list order; an empty list writes no rows, and a null
            // list is skipped by the check above.
            tempFileMetaData.getPermittedUsersForDownload().forEach((permittedUser) -> {
                jdbcTemplate.update("INSERT INTO PERMITTED_USER (FILE_ID, USER) VALUES(?,?)", tempFileMetaData.getId(), permittedUser);
            });
        }
        //store TempFileData interface table
        storeData(tempFileMetaData);
    }

    /**
     * Binds each value with an explicit SQL type, so a null id, version or creation time is still
     * sent with a known type instead of one inferred from the value.
     */
    private MapSqlParameterSource createMapSqlParameterSourceForMetaData(TempFileMetaData tempFileMetaData) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("VERSION", tempFileMetaData.getVersion(), Types.VARCHAR);
        parameters.addValue("FILE_ID", tempFileMetaData.getId(), Types.VARCHAR);
        parameters.addValue("CREATIONTIME", tempFileMetaData.getCreationTime(), Types.TIMESTAMP);
        parameters.addValue("BLOB", tempFileMetaData.getData(), Types.BLOB);
        return parameters;
    }

    /**
     * Only CREATIONTIME changes; an id with no row matches nothing, and the update simply affects
     * zero rows.
     */
    public void updateTimeStamp(TempFileMetaData tempFileMetaData) {
        this.jdbcTemplate.update("UPDATE TEMP_FILE_METADATA SET CREATIONTIME = ? WHERE FILE_ID = ?", tempFileMetaData.getCreationTime(), tempFileMetaData.getId());
    }

    public void delete(String id) {
        // The row is loaded only to confirm it exists, so an unknown id makes delete a no-op
        // instead of running the three deletes.
        List<TempFileMetaData> dataList = this.jdbcTemplate.query(
                "SELECT VERSION, FILE_ID, CREATIONTIME FROM TEMP_FILE_METADATA WHERE FILE_ID = ?", new TempFileMetaDataRowMapper(), id);
        if (!dataList.isEmpty()) {
            TempFileMetaData tempFileMetaData = dataList.get(0);
            //delete from TempFileData interface table
            deleteData(id);
            // Content goes before the metadata row, matching the order that deleteAll keeps.
            this.jdbcTemplate.update("DELETE FROM TEMP_FILE_METADATA WHERE FILE_ID = ?", tempFileMetaData.getId());
            //the loaded metadata carries no users, so remove them by file id
            this.jdbcTemplate.update("DELETE FROM PERMITTED_USER WHERE FILE_ID = ?", tempFileMetaData.getId());
        }
    }

    @Override
    public boolean exists(TempFileMetaData elem) {
        // Checks by id only; the other fields of elem play no part.
        return exists(elem.getId());
    }

    public boolean exists(String id) {
        // Any number of matching rows, including duplicates, gives true; the full rows are mapped
        // even though only emptiness is used.
        List<TempFileMetaData> dataList = this.jdbcTemplate.query(
                "SELECT VERSION, FILE_ID, CREATIONTIME FROM TEMP_FILE_METADATA WHERE FILE_ID = ?", new TempFileMetaDataRowMapper(), id);
        return !dataList.isEmpty();
    }

    /**
     * Order matters here. The data and user deletes take their ids from TEMP_FILE_METADATA, so
     * clearing that table first would leave their rows behind.
     */
    public void deleteAll() {
        //deletes all TempFileData for FILE_IDs in the TEMP_FILE_METADATA table
        deleteDataWhere("(SELECT FILE_ID FROM TEMP_FILE_METADATA)");
        //deletes their permitted users
        this.jdbcTemplate.update("DELETE FROM PERMITTED_USER WHERE FILE_ID IN (SELECT FILE_ID FROM TEMP_FILE_METADATA)");
        //deletes all TempFileMetaData
        this.jdbcTemplate.update("DELETE FROM TEMP_FILE_METADATA");
    }

    /**
     * Builds metadata without content or users; the version is always VERSION_1 whatever the row
     * holds, and a NULL CREATIONTIME becomes a null Timestamp.
     */
    private class TempFileMetaDataRowMapper implements RowMapper<TempFileMetaData> {
        @Override
        public TempFileMetaData mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            String fileId = resultSet.getString("FILE_ID");
            Timestamp creationTime = resultSet.getTimestamp("CREATIONTIME");
            return new TempFileMetaData(TempFileMetaDataVersion.VERSION_1,
                    fileId, creationTime);
        }
    }

    /**
     * Reads the user column; JDBC matches column labels case-insensitively, so this finds the USER
     * column written by store.
     */
    private class UserRowMapper implements RowMapper<String> {
        @Override
        public String mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            String user = resultSet.getString("user");
            return user;
        }
    }

    private class TempFileDataRowMapper implements RowMapper<TempFileMetaData> {
        @Override
        public TempFileMetaData mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            String fileId = resultSet.getString("FILE_ID");
            Timestamp creationTime = resultSet.getTimestamp("CREATIONTIME");
            Blob blob = resultSet.getBlob("DATA");
            byte[] bytes = null;
            if (blob != null) {
                int blobLength = (int) blob.length();
                bytes = blob.getBytes(1, blobLength);
                blob.free();
            }
            return new TempFileMetaData(TempFileMetaDataVersion.VERSION_1,
                    fileId, creationTime, bytes);
        }
    }
}
