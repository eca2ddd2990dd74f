/*
 * The three languages SDK text can be shown in; MultiLanguage picks strings by these values.
 */
package com.android.zing.lang;

public enum LanguageEnum {
	VI, EN, CN
}
