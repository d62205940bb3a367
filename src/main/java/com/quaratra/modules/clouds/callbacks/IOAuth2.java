/*
 * Token supplier contract: getToken returns a token, verify refreshes it.
 */
package com.quaratra.modules.clouds.callbacks;

public interface IOAuth2 {

    String getToken();

    String verify();
}
