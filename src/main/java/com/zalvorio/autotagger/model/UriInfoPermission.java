/*
 * Plain mutable holder pairing a Uri with an int position and a flag saying whether access to it
 * is permitted.
 */
package com.zalvorio.autotagger.model;

import android.net.Uri;

import java.io.Serializable;

public class UriInfoPermission implements Serializable{

	/**
	 * Kept as its text, since Uri is not Serializable.
	 */
	protected String uri;
	protected int position;
	/**
	 * Boxed Boolean, so it can be null as well as true or false.
	 */
	protected Boolean isPermitted;

	public UriInfoPermission(Uri uri, int position, Boolean isPermitted) {

		this.uri  = uri == null ? null : uri.toString();
		this.position  = position;
		this.isPermitted  = isPermitted;

	}

	/**
	 * Callers get null when no Uri is set.
	 */
	public Uri getUri() {
		if (uri == null) {
			return null;
		}
		return Uri.parse(uri);
	}

	public int getPosition() {
		return position;
	}

	public Boolean getIsPermitted() {
		return isPermitted;
	}

	public void setUri(Uri uri) {
		this.uri = uri == null ? null : uri.toString();
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setIsPermitted(Boolean isPermitted) {
		this.isPermitted = isPermitted;
	}

}
