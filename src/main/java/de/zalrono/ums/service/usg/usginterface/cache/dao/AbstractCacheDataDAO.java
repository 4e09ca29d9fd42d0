/*
 * Provides shared helpers for DAOs whose records keep their payload bytes in the CACHE_DATA table
 * under the record's own id. A subclass reads its metadata from its own table, then calls
 * mergeData to attach the bytes. On save it calls storeData to insert or update them, and it
 * removes them with deleteData or deleteDataWhere.
 */
package de.zalrono.ums.service.usg.usginterface.cache.dao;

import de.zalrono.ums.service.usg.security.jdbc.ICGJdbcTemplate;
import de.zalrono.ums.service.usg.usginterface.data.CacheData;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class AbstractCacheDataDAO {

    protected ICGJdbcTemplate jdbcTemplate;

    protected AbstractCacheDataDAO(ICGJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns the first matching row or null; ID is expected to be unique, so there is at most
     * one.
     */
    protected CacheData getData(String id) {
        List<CacheData> dataList = jdbcTemplate.query("SELECT * FROM CACHE_DATA WHERE ID = ?",
                new CacheDataRowMapper(), id);
        if (!dataList.isEmpty()) {
            return dataList.get(0);
        }
        return null;
    }

    /**
     * Copies the stored bytes into the given object in place. When CACHE_DATA has no row for the
     * id, the object's data stays as it was.
     */
    protected void mergeData(CacheData cacheData) {
        List<CacheData> dataList = jdbcTemplate.query("SELECT * FROM CACHE_DATA WHERE ID = ?",
                new CacheDataRowMapper(), cacheData.getId());
        if (!dataList.isEmpty()) {
            cacheData.setData(dataList.get(0).getData());
        }
    }

    /**
     * Checks for an existing id with a lightweight ID-only query, then inserts or updates. The
     * check and the write are separate statements, so concurrent writers for the same id can both
     * see no row.
     */
    protected void storeData(CacheData cacheData) {
        List<String> idList = jdbcTemplate.query("SELECT ID FROM CACHE_DATA WHERE ID = ?",
                new CacheDataIdRowMapper(), cacheData.getId());
        if (idList.isEmpty()) {
            NamedParameterJdbcTemplate namedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
            MapSqlParameterSource parameters = createMapSqlParameterSourceForData(cacheData);
            namedJdbcTemplate.update("INSERT INTO CACHE_DATA (ID, DATA) VALUES (:FILE_ID, :BLOB)", parameters);
        } else {
            NamedParameterJdbcTemplate namedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
            MapSqlParameterSource parameters = createMapSqlParameterSourceForData(cacheData);
            namedJdbcTemplate.update("UPDATE CACHE_DATA SET DATA = :BLOB WHERE ID = :FILE_ID", parameters);
        }
    }

    /**
     * The names FILE_ID and BLOB must match the placeholders in both the INSERT and UPDATE
     * statements; a null data array is bound as a SQL NULL blob.
     */
    private MapSqlParameterSource createMapSqlParameterSourceForData(CacheData cacheData) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("FILE_ID", cacheData.getId(), Types.VARCHAR);
        parameters.addValue("BLOB", cacheData.getData(), Types.BLOB);
        return parameters;
    }

    protected void deleteData(String id) {
        jdbcTemplate.update("DELETE FROM CACHE_DATA WHERE ID = ?", id);
    }

    /**
     * The argument is appended after IN as SQL text and must be a parenthesised list or subquery,
     * for example "(SELECT FILE_ID FROM FILE_TRANSFER_METADATA)" as used by
     * FileTransferMetaDataDAO.deleteAll.
     */
    protected void deleteDataWhere(String idSubselect) {
        jdbcTemplate.update("DELETE FROM CACHE_DATA WHERE ID IN " + idSubselect);
    }

    /**
     * A NULL DATA column yields a null array. Blob positions are 1-based, so getBytes(1, length)
     * copies the whole blob before it is freed.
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

    private class CacheDataIdRowMapper implements RowMapper<String> {
        @Override
        public String mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            String id = resultSet.getString("id");
            return id;
        }
    }
}
