/*
 * Plain holder for one upload site: its name, URL, encryption flag and key bytes, stored without
 * checks.
 */
package com.cyrobex.tdlink.ws.model;

/**
 * One row of the tele_health_system_url table.
 */
public class TeleHealthSystemUrl {

	private String mSiteName;

	private String mUrl;

	/**
	 * The flag and the key are set separately, and nothing here keeps them consistent.
	 */
	private boolean mEncryption;

	private byte[] mEncryptionKey;

	public String getSiteName() {
		return mSiteName;
	}

	public void setSiteName(String siteName) {
		this.mSiteName = siteName;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public boolean isEncryption() {
		return mEncryption;
	}

	public void setEncryption(boolean encryption) {
		this.mEncryption = encryption;
	}

	/**
	 * null for sites without encryption.
	 */
	public byte[] getEncryptionKey() {
		return mEncryptionKey;
	}

	/**
	 * Stores the caller's array itself, not a copy.
	 */
	public void setEncryptionKey(byte[] encryptionKey) {
		this.mEncryptionKey = encryptionKey;
	}
}
