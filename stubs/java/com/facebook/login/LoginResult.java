// Stand-in for the Facebook SDK.
package com.facebook.login;

/**
 * Empty, unlike the SDK's, which holds the token.
 */
public class LoginResult {
}
