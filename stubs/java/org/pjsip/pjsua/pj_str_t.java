/*
 * Stands in for org.pjsip.pjsua.pj_str_t of the native pjsip binding (pjsua over JNI; no Java
 * build is served): a string handed to and from the pjsua stand-in (see pjsua.java).
 */
package org.pjsip.pjsua;

public class pj_str_t {
	private final String ptr;

	pj_str_t(String ptr) {
		this.ptr = ptr;
	}

	public String getPtr() {
		return ptr;
	}
}
