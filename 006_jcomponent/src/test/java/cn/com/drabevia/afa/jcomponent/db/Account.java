/*
 * Plain entity with an id and an owner. The no-argument constructor and the setters let a
 * framework fill an instance, and the two-argument constructor builds a row in one step.
 */
package cn.com.drabevia.afa.jcomponent.db;

import javax.persistence.Entity;
import javax.persistence.Id;

/** An application table, mapped for Hibernate (annotations) and MyBatis (AccountMapper). */
@Entity
public class Account {
	@Id
	private Long id;
	private String owner;

	public Account() {
	}

	public Account(Long id, String owner) {
		this.id = id;
		this.owner = owner;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
