/*
 * Names the two HTTP methods a request can use, GET and POST.
 */
package com.android.zing;

public enum ZME_RequestMethodEnum {
	GET, POST
}
