/*
 * Reads and writes the CACHE_DATA table, where each row is an id with an optional blob. It maps
 * rows to CacheData objects and backs CacheDataLoaderWriter. Single lookups return null when the
 * id is absent, and store only ever inserts.
 */
package de.zalrono.ums.service.usg.usginterface.cache.dao;

import de.zalrono.ums.service.usg.security.cache.dao.ICacheDAO;
import de.zalrono.ums.service.usg.security.jdbc.ICGJdbcTemplate;
import de.zalrono.ums.service.usg.usginterface.data.CacheData;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class CacheDataDAO implements ICacheDAO<CacheData>, Serializable {

    private ICGJdbcTemplate jdbcTemplate;

    public CacheDataDAO(ICGJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns the first row for the id, or null when none exists; callers such as exists rely on
     * that null.
     */
    @Override
    public CacheData get(String id) {
        List<CacheData> cacheData = jdbcTemplate.query("SELECT * FROM CACHE_DATA WHERE ID = ?",
                new CacheDataRowMapper(), id);
        if (!cacheData.isEmpty()) {
            return cacheData.get(0);
        }
        return null;
    }

    /**
     * Loads every row together with its full blob bytes into memory.
     */
    public List<CacheData> getAll() {
        return jdbcTemplate.query("SELECT * FROM CACHE_DATA", new CacheDataRowMapper());
    }

    @Override
    public void store(CacheData cacheData) {
        // An existing row is left unchanged, so store never overwrites the data of an id that is
        // already present.
        if(!exists(cacheData)) {
            NamedParameterJdbcTemplate namedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
            MapSqlParameterSource parameters = createMapSqlParameterSource(cacheData);
            namedJdbcTemplate.update("INSERT INTO CACHE_DATA (ID, DATA) VALUES (:FILE_ID, :BLOB)", parameters);
        }
    }

    private MapSqlParameterSource createMapSqlParameterSource(CacheData cacheData) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("FILE_ID", cacheData.getId(), Types.VARCHAR);
        parameters.addValue("BLOB", cacheData.getData(), Types.BLOB);
        return parameters;
    }

    public void delete(String id) {
        jdbcTemplate.update("DELETE FROM CACHE_DATA WHERE ID = ?", id);
    }

    /**
     * Empties the whole table, including rows written through other DAOs that share CACHE_DATA.
     */
    public void deleteAll() {
        jdbcTemplate.update("DELETE FROM CACHE_DATA");
    }

    @Override
    public boolean exists(CacheData cacheData) {
        CacheData repoData = get(cacheData.getId());
        return repoData != null;
    }

    public boolean exists(String id) {
        CacheData repoData = get(id);
        return repoData != null;
    }

    private class CacheDataRowMapper implements RowMapper<CacheData> {
        @Override
        public CacheData mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            String id = resultSet.getString("id");
            Blob blob = resultSet.getBlob("data");
            byte[] blobAsBytes = null;
            // A NULL DATA column maps to a null array. Blob positions start at 1; the whole blob is
            // copied and then freed.
            if (blob != null) {
                int blobLength = (int) blob.length();
                blobAsBytes = blob.getBytes(1, blobLength);
                blob.free();
            }
            return new CacheData(id, blobAsBytes);
        }
    }
}
