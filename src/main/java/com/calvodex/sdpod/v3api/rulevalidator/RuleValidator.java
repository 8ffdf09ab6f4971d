/*
 * RuleParser calls this once for each node that has a field, passing the lower-cased condition and
 * the values or the value.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.rule.RuleParserException;

/**
 * Checks each condition of search criteria.
 */
public interface RuleValidator {

    void validate(String fieldPath, String condition, Object value) throws RuleParserException;
}
