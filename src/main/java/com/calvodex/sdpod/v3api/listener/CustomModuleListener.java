/*
 * Deletes the admin audit history of a custom module after the module itself is deleted, matching
 * rows by the module's name. A private helper builds a query of account, login and role ids for
 * users who satisfy a rule given as JSON, with helpdesk criteria applied.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.UserHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

public class CustomModuleListener implements EntityListener{

	private static final Logger LOGGER = Logger.getLogger(CustomModuleListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Only deletes are handled. The name is read from old_ro_beanobj, which holds the record
		// as it was before removal.
		if(event.getType() == EventType.DELETE) {
			Criteria crit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), event.old_ro_beanobj.getString("name"), Criteria.EQUAL);
			DataAccessUtil.getInstance().delete(crit);
		}
	}



	/**
	 * Starts from AaaAccount and left-joins AaaLogin on LOGIN_ID and SDAuthorizedRole on
	 * ACCOUNT_ID, so an account with no role still yields a row with a null SDROLEID. The outer
	 * criteria still requires the login's USER_ID to be in the user subquery.
	 */
	private DataObject getDataObject(JSONArray critJSON) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaAccount"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		Join join = new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"},Join.LEFT_JOIN);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		join = new Join("AaaAccount","SDAuthorizedRole" , new String[] {"ACCOUNT_ID"},new String[] {"ACCOUNT_ID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
		
		UserHandler userHandler = (UserHandler) Entity.getByName("user").getHandlerInstance();
		// Builds the user subquery from the user entity's handler: its base query without select
		// columns, then USER_ID alone, filtered by the rule parsed from critJSON and narrowed by
		// the helpdesk settings.
		SelectQuery query = userHandler.getSelectQueryWithoutSelectColumns();
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		Rule rule = RuleParser.getRule(critJSON);
		Criteria searchCriteria = userHandler.getCriteria(rule, query);
		query.setCriteria(searchCriteria);
		MDHSettings.getInstance().updateHelpdeskCriteria(query);

		DerivedColumn derivedCol = new DerivedColumn("USERID", query);
		// Wraps the user subquery as a derived column, so the account query keeps only logins
		// whose USER_ID is IN that set.
		Criteria userCrit = new Criteria(Column.getColumn("AaaLogin","USER_ID"),derivedCol, Criteria.IN);

		sql.setCriteria(userCrit);
		return DataAccessUtil.getInstance().get(sql);
	}


}
