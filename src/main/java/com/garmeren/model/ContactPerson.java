package com.garmeren.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A person read from the phone's contacts: its contact id, display name, phone numbers and
 * e-mail addresses. The lists are never null and are filled by the callers.
 */
public class ContactPerson {
	private String id;
	private String name;
	private List<String> numbers = new ArrayList<String>();
	private List<String> emails = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getNumbers() {
		return numbers;
	}

	public List<String> getEmails() {
		return emails;
	}
}
