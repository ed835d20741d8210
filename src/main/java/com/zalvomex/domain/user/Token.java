/*
 * Pairs a token string with its expiresOn value behind getters and setters; the only constructor
 * requires both values, and the setters can replace either later.
 */
package com.zalvomex.domain.user;

/**
 * This class represents a token entity.
 */
public class Token {
	private String token;
	private long expiresOn;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiresOn() {
		return expiresOn;
	}

	public void setExpiresOn(long expiresOn) {
		this.expiresOn = expiresOn;
	}

	public Token(String token, long expiresOn) {
		super();
		this.token = token;
		this.expiresOn = expiresOn;
	}

	@Override
	public String toString() {
		return "Token [token=" + token + ", expiresOn=" + expiresOn + "]";
	}
}
