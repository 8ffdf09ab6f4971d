/*
 * The exception is checked, so callers of the validating getRule must catch or declare it.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * Search criteria that cannot be parsed or that their validator refuses.
 */
public class RuleParserException extends Exception {

    public RuleParserException(String message) {
        super(message);
    }
}
