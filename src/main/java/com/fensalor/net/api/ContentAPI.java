/*
 * Declares an interface with no members, so it defines no requests.
 */
package com.fensalor.net.api;

public interface ContentAPI {

}
