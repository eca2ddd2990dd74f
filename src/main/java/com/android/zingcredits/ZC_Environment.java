/*
 * Development or production switch for the zingcredits package, with the same values as
 * ZME_Environment.
 */
package com.android.zingcredits;

public enum ZC_Environment {
  DEVELOPMENT, PRODUCTION
}
