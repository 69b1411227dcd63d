/*
 * Annotated SQL for one table: createTable must run on a fresh database before insert and find can
 * work on rows keyed by id.
 */
package cn.com.drabevia.afa.jcomponent.db;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface AccountMapper {
	@Update("create table account (id bigint primary key, owner varchar(40))")
	void createTable();

	/**
	 * Returns the affected row count, so 1 means the row was added; a repeated id breaks the
	 * primary key and fails.
	 */
	@Insert("insert into account (id, owner) values (#{id}, #{owner})")
	int insert(Account account);

	@Select("select id, owner from account where id = #{id}")
	Account find(long id);
}
