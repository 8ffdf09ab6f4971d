/*
 * Holds a JSON condition tree and turns it into a query Criteria on demand; the tree is stored as
 * given and only read. group folds a list of sibling nodes left to right. node converts one
 * condition and folds its children onto it. join combines two results with AND or OR, and no
 * operator takes precedence over the other.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed search criteria: a list of conditions {field, condition, value | values, logical_operator,
 * children}, read left to right; a condition's children are joined to it, each by its own operator.
 */
public class Rule {

    /** Builds a rule from an expression of {@link RuleParser#fromJSONObject}. */
    public static class Builder {

        /**
         * The default expression is empty, which produces null criteria.
         */
        private JSONArray expression = new JSONArray();

        public Builder() {
        }

        public Builder withExpression(JSONArray expression) {
            this.expression = expression;
            return this;
        }

        public Rule build() {
            return new Rule(expression);
        }
    }

    private final JSONArray expression;

    Rule(JSONArray expression) {
        this.expression = expression;
    }

    public JSONArray getExpression() {
        return expression;
    }

    /** The criteria of the rule, with field paths turned into columns by the convertor. */
    public Criteria getAsCriteria(DefaultEntityHandler.EntityCriteriaRuleConvertor convertor) throws SDPAPIException {
        return group(expression, convertor);
    }

    private static Criteria group(JSONArray nodes, DefaultEntityHandler.EntityCriteriaRuleConvertor convertor) throws SDPAPIException {
        Criteria result = null;
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            // Each node's logical_operator joins it to the result so far, so the first node's
            // operator has no effect; for example, [a, b OR, c AND] gives (a OR b) AND c.
            result = join(result, node.optString("logical_operator", "AND"), node(node, convertor));
        }
        return result;
    }

    private static Criteria node(JSONObject node, DefaultEntityHandler.EntityCriteriaRuleConvertor convertor) throws SDPAPIException {
        // A node without a field contributes only its children. values is used over value when
        // both are present, and the condition defaults to is.
        Criteria result = node.has("field") ? convertor.convert(node.getString("field"), node.optString("condition", "is"),
                node.has("values") ? node.get("values") : node.opt("value")) : null;
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            result = join(result, child.optString("logical_operator", "AND"), node(child, convertor));
        }
        return result;
    }

    private static Criteria join(Criteria left, String operator, Criteria right) {
        // A null left side, as for the first node or a node without a field, returns the right
        // side unchanged, which may itself be null.
        if (left == null) {
            return right;
        }
        // Any operator other than OR, in any case, is treated as AND.
        return "OR".equalsIgnoreCase(operator) ? left.or(right) : left.and(right);
    }
}
