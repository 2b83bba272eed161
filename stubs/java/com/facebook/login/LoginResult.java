/* Stand-in for the Facebook SDK's LoginResult: never made here, as no login succeeds. */
package com.facebook.login;

public class LoginResult {
}
