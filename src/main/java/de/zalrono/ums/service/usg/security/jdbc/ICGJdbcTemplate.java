/*
 * A distinct JdbcTemplate type, which lets the gateway's database be injected by type alongside
 * other templates.
 */
package de.zalrono.ums.service.usg.security.jdbc;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The JdbcTemplate of the gateway's database (icg.db.*).
 */
public class ICGJdbcTemplate extends JdbcTemplate {

    public ICGJdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }
}
