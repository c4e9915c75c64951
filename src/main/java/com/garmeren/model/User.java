/*
 * Pairs an account id with a name; the no-argument constructor leaves both null.
 */
package com.garmeren.model;

public class User {
	public String accountId;
	public String accountName;

	public User() {

	}

	public User(String accountId, String name) {
		this.accountId = accountId;
		this.accountName = name;
	}
}
