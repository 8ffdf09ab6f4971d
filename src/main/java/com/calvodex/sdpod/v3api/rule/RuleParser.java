/*
 * getRule with a validator accepts either one condition object or an array of them, and wraps a
 * single object into a one-element array. It checks every node recursively and only then builds
 * the Rule. The one-argument getRule wraps an array with no checks at all.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads search criteria JSON into rules.
 */
public class RuleParser {

    /** The conditions search criteria may use. */
    public static final List<String> CONDITIONS = Arrays.asList("is", "=", "eq", "is not", "!=", "neq", "lt", "lte", "gt", "gte",
            "between", "not between", "contains", "not contains", "starts with", "ends with", "in", "not in", "greater than", "less than");

    private RuleParser() {
    }

    public static Rule getRule(JSONArray criteria) {
        return new Rule(criteria);
    }

    /** The rule of a criteria object or array, each condition checked by the validator. */
    public static Rule getRule(Object criteria, RuleValidator validator) throws RuleParserException {
        // Any value that is not a JSONArray is cast to JSONObject, so a plain string fails with
        // ClassCastException rather than RuleParserException.
        JSONArray expression = criteria instanceof JSONArray ? (JSONArray) criteria : fromJSONObject((JSONObject) criteria);
        validate(expression, validator);
        return new Rule(expression);
    }

    private static void validate(JSONArray nodes, RuleValidator validator) throws RuleParserException {
        for (int i = 0; i < nodes.length(); i++) {
            Object item = nodes.get(i);
            if (!(item instanceof JSONObject)) {
                throw new RuleParserException("A condition must be an object: " + item);
            }
            JSONObject node = (JSONObject) item;
            if (node.has("field")) {
                // The condition is matched in lower case, so "IS" passes, and the validator
                // receives the lower-cased form.
                String condition = node.optString("condition", "is").toLowerCase();
                if (!CONDITIONS.contains(condition)) {
                    throw new RuleParserException("Unknown condition " + condition);
                }
                // A null validator means only the syntax is checked.
                if (validator != null) {
                    validator.validate(node.getString("field"), condition, node.has("values") ? node.get("values") : node.opt("value"));
                }
            } else if (!node.has("children")) {
                throw new RuleParserException("A condition needs a field");
            }
            String operator = node.optString("logical_operator", "AND");
            // Operators are matched case-insensitively, the same way Rule.join matches them.
            if (!"AND".equalsIgnoreCase(operator) && !"OR".equalsIgnoreCase(operator)) {
                throw new RuleParserException("Unknown logical operator " + operator);
            }
            JSONArray children = node.optJSONArray("children");
            if (children != null) {
                // Children go through the same checks at any depth.
                validate(children, validator);
            }
        }
    }

    /** The expression of one criteria object. */
    public static JSONArray fromJSONObject(JSONObject criteria) {
        // The object is put in as it is, not copied, so later changes to it show in the rule.
        return new JSONArray().put(criteria);
    }

    /** A criteria object {field, condition, value}; a null condition means "is". */
    public static JSONObject getCriteriaObject(String field, String condition, Object value) {
        return new JSONObject().put("field", field).put("condition", condition == null ? "is" : condition).put("value", value);
    }
}
