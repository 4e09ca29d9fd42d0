/*
 * Persists Spring Security UserDetails in the USER_DETAILS table, one row per user name, through
 * ICGJdbcTemplate. Reads go through UserCacheRowMapper, which rebuilds a UserDetailsImpl and
 * parses its authorities from a semicolon-joined string via GrantedAuthorityMapper. store first
 * queries for the name to decide between INSERT and UPDATE, then binds named parameters through a
 * NamedParameterJdbcTemplate built over the same DataSource.
 */
package de.zalrono.ums.service.usg.security.cache.dao;

import de.zalrono.ums.service.usg.security.authentication.GrantedAuthorityMapper;
import de.zalrono.ums.service.usg.security.authentication.UserDetailsImpl;
import de.zalrono.ums.service.usg.security.jdbc.ICGJdbcTemplate;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class UserCacheDAO implements ICacheDAO<UserDetails>, Serializable {

	private ICGJdbcTemplate jdbcTemplate;

	public UserCacheDAO(ICGJdbcTemplate jdbcTemplate){
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public UserDetails get(String id) {
		List<UserDetails> userDetails = jdbcTemplate.query("SELECT * FROM USER_DETAILS WHERE NAME = ?", new UserCacheRowMapper(), id);
		// If several rows share the name, only the first is returned; if there are none, the
		// result is null.
		if(!userDetails.isEmpty()){
			return userDetails.get(0);
		}
		return null;
	}

	@Override
	public List<UserDetails> getAll() {
		return jdbcTemplate.query("SELECT * FROM USER_DETAILS", new UserCacheRowMapper());
	}

	@Override
	public void store(UserDetails elem) {
			executeSql(elem);
	}

	/**
	 * For example, storing "alice" twice gives an INSERT the first time, because exists finds no
	 * row, and an UPDATE keyed on NAME the second time.
	 */
	private String createSql(UserDetails elem) {
		String sql = "INSERT INTO USER_DETAILS (NAME, PASS_HASH, ACCOUNT_NOT_EXPIRED, ACCOUNT_NOT_LOCKED, CREDENTIALS_NOT_EXPIRED, AUTHORITIES) VALUES (:NAME, :PASS_HASH, :ACCOUNT_NOT_EXPIRED, :ACCOUNT_NOT_LOCKED, :CREDENTIALS_NOT_EXPIRED, :AUTHORITIES)";
		if(exists(elem)) {
			sql = "UPDATE USER_DETAILS SET NAME = :NAME, PASS_HASH = :PASS_HASH, ACCOUNT_NOT_EXPIRED = :ACCOUNT_NOT_EXPIRED, ACCOUNT_NOT_LOCKED = :ACCOUNT_NOT_LOCKED, CREDENTIALS_NOT_EXPIRED = :CREDENTIALS_NOT_EXPIRED, AUTHORITIES = :AUTHORITIES WHERE NAME = :NAME";
		}
		return sql;
	}

	private void executeSql(UserDetails elem) {
		String sql = createSql(elem);
		// A named-parameter template is needed because both statements use :NAME-style
		// placeholders rather than positional ones.
		NamedParameterJdbcTemplate namedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
		MapSqlParameterSource parameters = createMapSqlParameterSource(elem);
		final String authorities = getAuthority(elem);
		// AUTHORITIES is added after the five fields from createMapSqlParameterSource, because
		// both statements require all six names to be bound.
		parameters.addValue("AUTHORITIES", authorities, Types.VARCHAR);
		namedJdbcTemplate.update(sql, parameters);
	}

	private String getAuthority(UserDetails elem) {
		// For example, a set holding a console and a UMS authority becomes "consoleName;umsName".
		// The order follows set iteration, and an empty set yields an empty string.
		return StringUtils.join((elem.getAuthorities().stream().map(authority -> authority.getAuthority()).collect(Collectors.toList())), ";");
	}

	private MapSqlParameterSource createMapSqlParameterSource(UserDetails elem){
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("NAME", elem.getUsername(), Types.VARCHAR);
		parameters.addValue("PASS_HASH", elem.getPassword(), Types.VARCHAR);
		// The three account flags are bound as SQL BOOLEAN, and the row mapper reads them back
		// with getBoolean.
		parameters.addValue("ACCOUNT_NOT_EXPIRED", elem.isAccountNonExpired(), Types.BOOLEAN);
		parameters.addValue("ACCOUNT_NOT_LOCKED", elem.isAccountNonLocked(), Types.BOOLEAN);
		parameters.addValue("CREDENTIALS_NOT_EXPIRED", elem.isCredentialsNonExpired(), Types.BOOLEAN);
		return  parameters;
	}

	@Override
	public void delete(String id) {
		jdbcTemplate.update("DELETE FROM USER_DETAILS WHERE NAME = ?", id);
	}

	@Override
	public void deleteAll() {
		jdbcTemplate.update("DELETE FROM USER_DETAILS");
	}
	@Override
	public boolean exists(UserDetails elem){
		// Each existence check runs a full SELECT and maps the row, so store costs two queries.
		UserDetails userDetails = this.get(elem.getUsername());
		return userDetails != null;
	}

	@Override
	public boolean exists(String id){
		UserDetails userDetails = this.get(id);
		return userDetails != null;
	}

	private class UserCacheRowMapper implements RowMapper<UserDetails> {
		@Override
		public UserDetails mapRow(ResultSet resultSet, int i) throws SQLException {

			String name = resultSet.getString("name");
			String encodedPassword = resultSet.getString("pass_hash");
			boolean accountNotExpired = resultSet.getBoolean("account_not_expired");
			boolean accountNotLocked = resultSet.getBoolean("account_not_locked");
			boolean credentialsNotExpired = resultSet.getBoolean("credentials_not_expired");
			Set<GrantedAuthority> grantedAuthorities = new HashSet<>();
			// An empty AUTHORITIES value splits into one empty name, which matches no mapper case,
			// so it comes back as an empty set.
			final List<String> authorities = Arrays.asList(resultSet.getString("authorities").split(";"));
			// Names the mapper does not recognize are dropped silently rather than failing the
			// row.
			authorities.forEach(authority -> GrantedAuthorityMapper.mapToObject(authority).ifPresent(grantedAuthority -> {
				grantedAuthorities.add(grantedAuthority);
			}));

			// The three flags collapse into one value, and the constructor copies it into all
			// three. For example, a row stored as not expired, locked and credentials valid gives
			// true, false, true, so enabled is false and all three come back false.
			boolean enabled = accountNotExpired && accountNotLocked && credentialsNotExpired;
			return new UserDetailsImpl(grantedAuthorities, name, encodedPassword, enabled);
		}
	}
}
