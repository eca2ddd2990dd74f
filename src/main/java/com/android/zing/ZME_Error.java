package com.android.zing;

/**
 * Extends Throwable rather than Exception, so catch (Exception) blocks do not intercept it, and
 * callers must declare or catch it explicitly.
 */
public class ZME_Error extends Throwable {

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves the code at 0 and the type null.
	 */
	public ZME_Error(String message) {
		super(message);
	}

	public ZME_Error(String message, int errorCode) {
		super(message);
		// Type "-1" marks errors raised without a server error_type, such as code -9999 for an
		// empty response.
		this.errorType = "-1";
		this.errorCode = errorCode;
	}

	public ZME_Error(String message, String type, int errorCode) {
		super(message);
		this.errorType = type;
		this.errorCode = errorCode;
	}

	/**
	 * error code
	 */
	private int errorCode = 0;

	/**
	 * error type
	 */
	private String errorType;

	/**
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @return the errorType
	 */
	public String getErrorType() {
		return errorType;
	}

	/**
	 * requested authorized code invalid.
	 */
	public static final int ZOAUTH_ERR_AUTHORIZED_CODE_INVALID = -1;

	/**
	 * requested authorized code maybe expired.
	 */
	public static final int ZOAUTH_ERR_AUTHORIZED_CODE_EXPIRED = -2;

	/**
	 * authorized code missing
	 */
	public static final int ZOAUTH_ERR_AUTHORIZED_CODE_MISSING = -3;

	/**
	 * ZOauth application unkown.
	 */
	public static final int ZOAUTH_ERR_UNKNOWN_APPLICATION = -4;

	/**
	 * validate application fail.
	 */
	public static final int ZOAUTH_ERR_WRONG_VALIDATE_APLLICATION = -5;

	/**
	 * user had been logged out. Error Codes relate oauth
	 */
	public static final int ZOAUTH_ERR_USER_HAD_LOGGED_OUT = -6;

	/**
	 * accesstoken expired
	 */
	public static final int ZOAUTH_ERR_ACCESSTOKEN_EXPIRED = -13;

}
