/*
 * Keeps settings records in USG_SETTINGS, each an id with a maximum ICG connection count, and
 * reads them back through UsgSettingsRowMapper. store decides between INSERT and UPDATE by calling
 * exists, which itself runs get, so every store costs a SELECT before the write. The only state is
 * the JDBC template passed to the constructor.
 */
package de.zalrono.ums.service.usg.usginterface.cache.dao;

import de.zalrono.ums.service.usg.security.cache.dao.ICacheDAO;
import de.zalrono.ums.service.usg.security.jdbc.ICGJdbcTemplate;
import de.zalrono.ums.service.usg.usginterface.data.UsgSettings;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class UsgSettingsDAO implements ICacheDAO<UsgSettings>, Serializable {
    private ICGJdbcTemplate jdbcTemplate;

    public UsgSettingsDAO(ICGJdbcTemplate icgJdbcTemplate) {
        this.jdbcTemplate = icgJdbcTemplate;
    }

    @Override
    public UsgSettings get(String id) {
        // Looks up by ID; if more than one row matches, the first one returned wins, and no match
        // gives null.
        List<UsgSettings> usgSettings = this.jdbcTemplate.query("SELECT * FROM USG_SETTINGS WHERE ID = ?",
                new UsgSettingsRowMapper(),
                id);

        if (!usgSettings.isEmpty()) {
            return usgSettings.get(0);
        }

        return null;
    }

    public List<UsgSettings> getAll() {
        return this.jdbcTemplate.query("SELECT * FROM USG_SETTINGS",
                new UsgSettingsRowMapper());
    }

    @Override
    public void store(UsgSettings elem) {
        // The SQL text is fixed before any parameter is bound; both variants use the same two
        // named parameters, so one parameter source serves either.
        String sql = createInsertOrUpdateStatement(elem);
        NamedParameterJdbcTemplate namedJdbcTemplate = new NamedParameterJdbcTemplate(this.jdbcTemplate.getDataSource());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("ID", elem.getId(), Types.VARCHAR);
        parameters.addValue("MAX_ICG_CONNECTIONS", elem.getMaxIcgConnections(), Types.INTEGER);
        namedJdbcTemplate.update(sql, parameters);
    }

    private String createInsertOrUpdateStatement(UsgSettings elem) {
        String sql = "INSERT INTO USG_SETTINGS (ID, MAX_ICG_CONNECTIONS) VALUES (:ID, :MAX_ICG_CONNECTIONS)";
        // For example, storing id x with 5 on an empty table inserts a row; storing x again with 8
        // finds that row and updates the count to 8, keeping one row.
        if (this.exists(elem)) {
            sql = "UPDATE USG_SETTINGS SET MAX_ICG_CONNECTIONS = :MAX_ICG_CONNECTIONS WHERE ID = :ID";
        }
        return sql;
    }

    public void delete(String id) {
        // An unknown id deletes nothing and raises nothing here.
        this.jdbcTemplate.update("DELETE FROM USG_SETTINGS WHERE ID = ?", id);
    }

    public void deleteAll() {
        this.jdbcTemplate.update("DELETE FROM USG_SETTINGS");
    }

    @Override
    public boolean exists(UsgSettings elem) {
        // Existence is decided by id alone through get, so a stored row with a different
        // connection count still counts.
        UsgSettings usgSettings = get(elem.getId());
        return usgSettings != null;
    }

    public boolean exists(String id) {
        UsgSettings usgSettings = get(id);
        return usgSettings != null;
    }

    private class UsgSettingsRowMapper implements RowMapper<UsgSettings> {
        @Override
        public UsgSettings mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            String id = resultSet.getString("id");
            // getInt yields 0 for a SQL NULL, so a missing count reads back as zero connections.
            int maxConnections = resultSet.getInt("max_icg_connections");
            return new UsgSettings(id, maxConnections);
        }
    }
}
