-- The least seed data that lets the application's jobs run.

INSERT INTO HelpDeskDetails (ID, NAME) VALUES (1, 'IT Help Desk');

INSERT INTO SDRole (ROLEID, NAME) VALUES (1, 'SDAdmin');
INSERT INTO SDRole (ROLEID, NAME) VALUES (2, 'SDSiteAdmin');
INSERT INTO SDRole (ROLEID, NAME) VALUES (3, 'ViewTechnician');
INSERT INTO SDRole (ROLEID, NAME) VALUES (4, 'ViewRequester');

-- The administrator, a requester and the system user that scheduled work runs as.
INSERT INTO AaaUser (USER_ID, FIRST_NAME, DISPLAY_NAME) VALUES (1, 'Administrator', 'administrator');
INSERT INTO AaaUser (USER_ID, FIRST_NAME, DISPLAY_NAME) VALUES (2, 'Guest', 'guest');
INSERT INTO AaaUser (USER_ID, FIRST_NAME, DISPLAY_NAME) VALUES (3, 'System', 'System');
INSERT INTO SDUser (USERID, STATUS, EMAILID) VALUES (1, 'ACTIVE', 'administrator@localhost');
INSERT INTO SDUser (USERID, STATUS, EMAILID) VALUES (2, 'ACTIVE', 'guest@localhost');
INSERT INTO SDUser (USERID, STATUS) VALUES (3, 'ACTIVE');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1, 1, 'administrator');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (2, 2, 'guest');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (3, 3, 'system');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1, 1);
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (2, 2);
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (3, 3);
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, SDROLEID) VALUES (1, 1);
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, SDROLEID) VALUES (1, 2);
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, SDROLEID) VALUES (1, 3);
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, SDROLEID) VALUES (2, 4);
INSERT INTO HelpDeskUsers (HELPDESKID, USERID) VALUES (1, 1);
INSERT INTO HelpDeskUsers (HELPDESKID, USERID) VALUES (1, 2);

-- Privacy settings: the anonymous user name (not set: the message bundle's one) and e-mail address
-- given to anonymized users; the organization admin role, held by the administrator.
INSERT INTO GDPRSettings (SETTING_NAME, SETTING_VALUE) VALUES ('anonymous_user_name', NULL);
INSERT INTO GDPRSettings (SETTING_NAME, SETTING_VALUE) VALUES ('anonymous_email_id', NULL);
INSERT INTO SDRole (NAME) VALUES ('SDOrgAdmin');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, SDROLEID) SELECT 1, ROLEID FROM SDRole WHERE NAME = 'SDOrgAdmin';
-- Admin screens: the Assets module on, help desk 1 an IT help desk, resource types, categories and
-- the built-in CI types (User and Department, and one hidden type)
INSERT INTO ModuleSettings (MODULENAME, ISENABLED) VALUES ('Assets', TRUE);
UPDATE HelpDeskDetails SET HELPDESKTYPE = 'IT' WHERE ID = 1;
INSERT INTO ResourceType (RESOURCETYPEID, TYPE, CREATECITYPE) VALUES (1, 'Asset', TRUE);
INSERT INTO ResourceType (RESOURCETYPEID, TYPE, CREATECITYPE) VALUES (2, 'Component', FALSE);
INSERT INTO ResourceType (RESOURCETYPEID, TYPE, CREATECITYPE) VALUES (3, 'Consumable', FALSE);
INSERT INTO ResourceCategory (RESOURCECATEGORYID, CATEGORY) VALUES (1, 'IT');
INSERT INTO ResourceCategory (RESOURCECATEGORYID, CATEGORY) VALUES (2, 'Non-IT');
INSERT INTO CIType (CITYPEID, CITYPENAME, DEFAULTNAME) VALUES (1, 'User', 'User');
INSERT INTO CIType (CITYPEID, CITYPENAME, DEFAULTNAME) VALUES (2, 'Department', 'Department');
INSERT INTO CIType (CITYPEID, CITYPENAME, DEFAULTNAME, ISHIDDEN) VALUES (3, 'Business Service', 'Business Service', TRUE);

-- Asset screens: a site, a workstation owned by the requester, the SCCM stand-in's login as a
-- credential, and the DC parameters
INSERT INTO SiteDefinition (SITEID, SITENAME) VALUES (1, 'Head Office');
INSERT INTO Resources (RESOURCENAME) VALUES ('WS-001');
INSERT INTO SystemInfo (WORKSTATIONID) SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = 'WS-001';
INSERT INTO ResourceOwner (RESOURCEID, RESOURCEOWNERID) SELECT RESOURCEID, 2 FROM Resources WHERE RESOURCENAME = 'WS-001';
INSERT INTO Credentials (NAME, USERNAME, PASSWORD) VALUES ('SCCM reader', 'sccmreader', 'sccm-reader-pw');
INSERT INTO DCParameters (PARAMNAME, PARAMVALUE) VALUES ('IS_OLD_CUSTOMER', 'false');
-- Task engine: the scheduled tasks of the application (periods in hours; a setting
-- schedule.<name>.period in server.properties overrides one, in seconds) and the task templates.
INSERT INTO Periodic (START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (CURRENT_TIMESTAMP, 1, 'HOURS');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, TEMPLATE_NAME, TASK_CLASS) VALUES ((SELECT MAX(SCHEDULE_ID) FROM Periodic), 'FileCleanupSchedule', NULL, 'com.calvodex.servicedesk.setup.task.FileCleanupScheduleTask');
INSERT INTO Periodic (START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (CURRENT_TIMESTAMP, 24, 'HOURS');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, TEMPLATE_NAME, TASK_CLASS) VALUES ((SELECT MAX(SCHEDULE_ID) FROM Periodic), 'ADFullUserSyncSchedule', 'ADFullUserSyncTemplate', 'com.calvodex.servicedesk.setup.task.ADFullUserSyncTask');
INSERT INTO Periodic (START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (CURRENT_TIMESTAMP, 1, 'HOURS');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, TEMPLATE_NAME, TASK_CLASS) VALUES ((SELECT MAX(SCHEDULE_ID) FROM Periodic), 'ADDeltaUserSyncSchedule', NULL, 'com.calvodex.servicedesk.setup.task.ADDeltaUserSyncTask');
INSERT INTO Task_Input (SCHEDULE_ID, SCHEDULE_TIME) SELECT SCHEDULE_ID, START_DATE FROM Periodic WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule);
INSERT INTO TaskTemplate (TEMPLATE_NAME, TASK_CLASS) VALUES ('ADFullUserSyncTemplate', 'com.calvodex.servicedesk.setup.task.ADFullUserSyncTask');
INSERT INTO TaskTemplate (TEMPLATE_NAME, TASK_CLASS) VALUES ('AssetBookingNotificationTemplate', 'com.calvodex.servicedesk.asset.task.AssetBookingNotificationTask');

-- Attachments: retention of temporary files (minutes), the clean-up batch, the storage root
-- (empty: the home folder), whether it was found writable at the last check, and help desk 1's secure-attachment setting.
INSERT INTO AttachmentConfigParams (PARAM_NAME, PARAM_VALUE) VALUES ('RETAINING_TIME_FOR_TEMPORARY_FILES', '1440');
INSERT INTO AttachmentConfigParams (PARAM_NAME, PARAM_VALUE) VALUES ('File_Cleanup_Batch_Count', '100');
INSERT INTO AttachmentConfigParams (PARAM_NAME, PARAM_VALUE) VALUES ('ATTACHMENT_PATH', '');
INSERT INTO AttachmentConfigParams (PARAM_NAME, PARAM_VALUE) VALUES ('ATTACHMENT_PATH_AVAILABLE', 'true');
INSERT INTO ESMSecureAttachmentConfig (HELPDESKID, ISPASSWORDPROTECTED) VALUES (1, FALSE);

-- Workflow rules: the request module and the events rules may run on
INSERT INTO ModuleDefinition (NAME) VALUES ('request');
INSERT INTO WFEvent (NAME) VALUES ('create');
INSERT INTO WFEvent (NAME) VALUES ('edit');
INSERT INTO WFEvent (NAME) VALUES ('delete');

-- Custom modules, attachments and bell notifications: help desk 1's owner, and the notification
-- types (common ones are not tied to one help desk)
UPDATE HelpDeskDetails SET OWNERID = 1 WHERE ID = 1;
INSERT INTO NotificationAttributes (NOTIFY_TYPE, ISCOMMONNOTIFICATION) VALUES ('account-locked', TRUE);
INSERT INTO NotificationAttributes (NOTIFY_TYPE, ISCOMMONNOTIFICATION) VALUES ('record-assigned', FALSE);
INSERT INTO NotificationAttributes (NOTIFY_TYPE, ISCOMMONNOTIFICATION) VALUES ('approval-pending', FALSE);

-- Reports a custom schedule's arguments can name.
INSERT INTO Reports (REPORTNAME) VALUES ('Requests by Status');
INSERT INTO Reports (REPORTNAME) VALUES ('Open Requests by Technician');

-- The theme the administrator set (its font is the admin-set font family).
INSERT INTO GlobalPersonalize ("KEY", DATA) VALUES ('theme_settings', '{"font_family":"Roboto, Arial"}');

-- Asset bookings: on, 30 minutes kept between bookings of an asset; the booking statuses and roles;
-- the built-in Workstation and Server product types
INSERT INTO AssetBookingSettings (SETTINGID, ISENABLED, INTERVALTIME) VALUES (1, TRUE, 30);
INSERT INTO AssetBookingStatus (STATUSID, NAME, INTERNALNAME) VALUES (1, 'Open', 'Open');
INSERT INTO AssetBookingStatus (STATUSID, NAME, INTERNALNAME) VALUES (2, 'Ready For Pickup', 'Ready For Pickup');
INSERT INTO AssetBookingStatus (STATUSID, NAME, INTERNALNAME) VALUES (3, 'Partially Loaned', 'Partially Loaned');
INSERT INTO AssetBookingStatus (STATUSID, NAME, INTERNALNAME) VALUES (4, 'Loaned', 'Loaned');
INSERT INTO AssetBookingStatus (STATUSID, NAME, INTERNALNAME) VALUES (5, 'Canceled', 'Canceled');
INSERT INTO SDRole (NAME) VALUES ('BookingAdmin');
INSERT INTO SDRole (NAME) VALUES ('BookingTechnician');
INSERT INTO ComponentType (COMPONENTTYPENAME, INTERNALNAME, RESOURCETYPEID, RESOURCECATEGORYID) VALUES ('Workstation', 'Workstation', 1, 1);
INSERT INTO ComponentType (COMPONENTTYPENAME, INTERNALNAME, RESOURCETYPEID, RESOURCECATEGORYID) VALUES ('Server', 'Server', 1, 1);
-- A loanable product type at the Head Office: three projectors; the administrator and the requester
-- work in a department there
INSERT INTO ComponentType (COMPONENTTYPENAME, RESOURCETYPEID, RESOURCECATEGORYID) VALUES ('Projector', 1, 2);
INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) SELECT 'Projector X1', COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = 'Projector';
INSERT INTO Resources (RESOURCENAME, ISLOANABLE, COMPONENTID) SELECT 'PRJ-00' || X, TRUE, COMPONENTID FROM ComponentDefinition, SYSTEM_RANGE(1, 3) WHERE COMPONENTNAME = 'Projector X1';
INSERT INTO ResourceLocation (RESOURCEID, SITEID) SELECT RESOURCEID, 1 FROM Resources WHERE RESOURCENAME LIKE 'PRJ-00%';
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (1, 'IT Services', 1);
UPDATE SDUser SET DEPTID = 1 WHERE USERID IN (1, 2);

-- Booking mails: the notifications to the booking user and the reminder to booking technicians
-- (sent for bookings starting within ESCALATEBEFORE hours), each with the columns of its items table
INSERT INTO NotificationContent (NOTIFICATIONTYPE, ESCALATEBEFORE, SUBJECT, CONTENT) VALUES
('New_Booking_Notification', NULL, 'Booking $BookingId: booked', 'Dear $FirstName,<br>your booking $BookingId from $From to $To is made:<br>$Booked Assets'),
('Reschedule_Booking_Notification', NULL, 'Booking $BookingId: rescheduled', 'Dear $FirstName,<br>your booking $BookingId now runs from $From to $To:<br>$Booked Assets'),
('Cancel_Booking_Notification', NULL, 'Booking $BookingId: canceled', 'Dear $FirstName,<br>your booking $BookingId from $From to $To is canceled:<br>$Booked Assets'),
('Notify_Ready_For_Pickup_Asset', NULL, 'Booking $BookingId: ready for pickup', 'Dear $FirstName,<br>the assets of your booking $BookingId ($From to $To) are ready for pickup:<br>$Booked Assets'),
('Booking_Allocation_Reminder', 24, 'Booking $BookingId by $BookedBy needs assets', 'Booking $BookingId by $BookedBy ($From to $To) still has items without assets:<br>$Booked Assets');
INSERT INTO NotificationTemplate (NOTIFICATIONCONTENTID) SELECT NOTIFICATIONCONTENTID FROM NotificationContent
    WHERE NOTIFICATIONTYPE LIKE '%Booking%' OR NOTIFICATIONTYPE = 'Notify_Ready_For_Pickup_Asset';
INSERT INTO NotificationTemplateFields (TEMPLATEID, FIELDNAME, DISPLAYNAME, ORDER_BY)
    SELECT TEMPLATEID, F, D, O FROM NotificationTemplate NATURAL JOIN NotificationContent, (VALUES ('product_type', 'booking.notification.product_type', 1),
    ('criteria', 'booking.notification.criteria', 2), ('count', 'booking.notification.count', 3)) AS T(F, D, O)
    WHERE NOTIFICATIONTYPE LIKE '%Booking%' OR NOTIFICATIONTYPE = 'Notify_Ready_For_Pickup_Asset';

-- Bookings: the hourly booking schedule (inactive bookings cancelled, allocation reminders sent)
INSERT INTO Periodic (START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (CURRENT_TIMESTAMP, 1, 'HOURS');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, TEMPLATE_NAME, TASK_CLASS) VALUES ((SELECT MAX(SCHEDULE_ID) FROM Periodic), 'AssetBookingSchedule', NULL, 'com.calvodex.servicedesk.asset.task.AssetBookingScheduleTask');

-- Purchase approvals: purchase statuses, approval statuses (ids 2-4 are MultiLevelApprovalUtil's
-- pending, approved and denied) and rules, the approval and backup-approver mails (the templates of
-- Approved and Rejected requests by PRStatusNotification), and the backup approvers' sweep every hour
INSERT INTO PurchaseStatus (STATUSID, NAME) VALUES (1, 'Open');
INSERT INTO PurchaseStatus (STATUSID, NAME) VALUES (2, 'Pending Approval');
INSERT INTO PurchaseStatus (STATUSID, NAME) VALUES (3, 'Approved');
INSERT INTO PurchaseStatus (STATUSID, NAME) VALUES (4, 'Rejected');
INSERT INTO ApprovalStatus (STATUSID, NAME) VALUES (1, 'Yet to Send');
INSERT INTO ApprovalStatus (STATUSID, NAME) VALUES (2, 'Pending Approval');
INSERT INTO ApprovalStatus (STATUSID, NAME) VALUES (3, 'Approved');
INSERT INTO ApprovalStatus (STATUSID, NAME) VALUES (4, 'Denied');
INSERT INTO ApprovalRule (RULEID, NAME, RULEVALUE) VALUES (1, 'Any one approver', 'or');
INSERT INTO ApprovalRule (RULEID, NAME, RULEVALUE) VALUES (2, 'All approvers', 'and');
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES ('PRPendingApprovalNotification', 'Purchase request $PRID awaits your approval', 'Purchase request $PRID "$Title" (level $ApprovalLevel) awaits your approval: $Link');
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES ('POPendingApprovalNotification', 'Purchase order $POID awaits your approval', 'Purchase order $POID "$POName" (level $ApprovalLevel) awaits your approval: $Link');
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES ('PRApprovedNotification', 'Purchase request $PRID is approved', 'Purchase request $PRID "$Title" is $Status. $Comment $Link');
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES ('PRRejectedNotification', 'Purchase request $PRID is rejected', 'Purchase request $PRID "$Title" is $Status. $Comment $Link');
INSERT INTO PRStatusNotification (STATUSID, NOTIFICATIONCONTENTID) SELECT 3, NOTIFICATIONCONTENTID FROM NotificationContent WHERE NOTIFICATIONTYPE = 'PRApprovedNotification';
INSERT INTO PRStatusNotification (STATUSID, NOTIFICATIONCONTENTID) SELECT 4, NOTIFICATIONCONTENTID FROM NotificationContent WHERE NOTIFICATIONTYPE = 'PRRejectedNotification';
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES ('BackupApproverConfig', 'Backup approver from $FromDate to $ToDate', '$BackupApprover approves for $Approver from $FromDate to $ToDate. $Comments');
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES ('BackupApproverAction', '$BackupApprover $ApprovalAction $ModuleDetails', 'Dear $ApproverName, your backup approver $BackupApprover $ApprovalAction $ModuleDetails: $Link');
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES ('ApprovalSendToBackupApprover', '$ModuleDetails sent to $BackupApprover for approval', 'Dear $ApproverName, $ModuleDetails awaiting your approval was sent to your backup approver $BackupApprover: $Link');
INSERT INTO Periodic (START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (CURRENT_TIMESTAMP, 1, 'HOURS');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, TEMPLATE_NAME, TASK_CLASS) VALUES ((SELECT MAX(SCHEDULE_ID) FROM Periodic), 'BackupApproverSchedule', NULL, 'com.calvodex.servicedesk.helpdesk.task.BackupApproverTask');
INSERT INTO Task_Input (SCHEDULE_ID, SCHEDULE_TIME) SELECT SCHEDULE_ID, START_DATE FROM Periodic WHERE SCHEDULE_ID = (SELECT MAX(SCHEDULE_ID) FROM Periodic);

-- Users: the user module, whose UDFs are a text, a pick list, a multi-line and a date-time field; the
-- password given to imported users who bring none
INSERT INTO ModuleDefinition (NAME) VALUES ('user');
INSERT INTO ColumnAliases (API_NAME, MODULEID, TABLENAME, COLUMNNAME, ALIASNAME, FIELDTYPE) SELECT 'udf_sline_1', MODULEID, 'UserAdditionalFields', 'UDF_CHAR1', 'Employee Code', 'text' FROM ModuleDefinition WHERE NAME = 'user';
INSERT INTO ColumnAliases (API_NAME, MODULEID, TABLENAME, COLUMNNAME, ALIASNAME, FIELDTYPE) SELECT 'udf_pick_2', MODULEID, 'UserAdditionalFields', 'UDF_PICK1', 'Shift', 'pick list' FROM ModuleDefinition WHERE NAME = 'user';
INSERT INTO ColumnAliases (API_NAME, MODULEID, TABLENAME, COLUMNNAME, ALIASNAME, FIELDTYPE) SELECT 'udf_mline_3', MODULEID, 'UserAdditionalFields', 'UDF_MLINE1', 'Address', 'multi-line' FROM ModuleDefinition WHERE NAME = 'user';
INSERT INTO ColumnAliases (API_NAME, MODULEID, TABLENAME, COLUMNNAME, ALIASNAME, FIELDTYPE) SELECT 'udf_date_4', MODULEID, 'UserAdditionalFields', 'UDF_DATE1', 'Joining Date', 'date-time' FROM ModuleDefinition WHERE NAME = 'user';
INSERT INTO UDFPickListValues (COLUMNALIASESID, PICKVALUE) SELECT COLUMNALIASESID, 'Day' FROM ColumnAliases WHERE API_NAME = 'udf_pick_2';
INSERT INTO UDFPickListValues (COLUMNALIASESID, PICKVALUE) SELECT COLUMNALIASESID, 'Night' FROM ColumnAliases WHERE API_NAME = 'udf_pick_2';
INSERT INTO GlobalConfig (PARAMETER, CATEGORY, PARAMVALUE) VALUES ('DEFAULT_PASSWORD', 'User', 'Welcome@123');

-- Active Directory sync: the domain CORP on the directory stand-in (its OUs, the users of OU Sales
-- and the members of group Engineers), imported into the application; the attribute mapping of user
-- fields; AD settings (GlobalConfig, category ADConfig): the filter of deleted OUs and the batch of
-- their marking; the departments of the domain's users; the password policy
INSERT INTO ADSDomainSettings (DOMAIN_ID, DOMAIN_NAME, SERVER_NAME, PORT_NO, USER_NAME, PASSWORD, NAMING_CONTEXT) VALUES (1, 'CORP', 'localhost', 10389, 'CN=sdp-sync,CN=Users,DC=corp,DC=example,DC=com', 'sync-pw', 'DC=corp,DC=example,DC=com');
INSERT INTO ADSSyncObjects (DOMAIN_ID, OBJECT_TYPE, BASE_DN) VALUES (1, 'organizationalUnit', '');
INSERT INTO ADSSyncObjects (DOMAIN_ID, OBJECT_TYPE, BASE_DN) VALUES (1, 'user', 'OU=Sales,DC=corp,DC=example,DC=com');
INSERT INTO ADSSyncObjects (DOMAIN_ID, OBJECT_TYPE, BASE_DN) VALUES (1, 'user_fromgroup', 'CN=Engineers,OU=Engineering,DC=corp,DC=example,DC=com');
INSERT INTO ADImportSettings (DOMAINID, DOMAINNAME, OU_BASED_IMPORT_ENABLED, GROUP_BASED_IMPORT_ENABLED) VALUES (1, 'CORP', TRUE, TRUE);
INSERT INTO SDADMapping (SDFIELD, ADATTRIBUTE) VALUES ('login_name', 'sAMAccountName');
INSERT INTO SDADMapping (SDFIELD, ADATTRIBUTE) VALUES ('first_name', 'givenName');
INSERT INTO SDADMapping (SDFIELD, ADATTRIBUTE) VALUES ('last_name', 'sn');
INSERT INTO SDADMapping (SDFIELD, ADATTRIBUTE) VALUES ('name', 'displayName');
INSERT INTO SDADMapping (SDFIELD, ADATTRIBUTE) VALUES ('email_id', 'mail');
INSERT INTO SDADMapping (SDFIELD, ADATTRIBUTE) VALUES ('department', 'department');
INSERT INTO SDADMapping (SDFIELD, ADATTRIBUTE) VALUES ('reporting_to', 'manager');
INSERT INTO GlobalConfig (PARAMETER, CATEGORY, PARAMVALUE) VALUES ('OU_DELETE_SYNC_SEARCH_STR', 'ADConfig', '(objectClass=organizationalUnit)(isDeleted=TRUE)');
INSERT INTO GlobalConfig (PARAMETER, CATEGORY, PARAMVALUE) VALUES ('UPD_ISDELETED_BATCH_COUNT', 'ADConfig', '100');
INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES ('Sales', 1);
INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES ('Engineering', 1);
INSERT INTO PasswordPolicy (MIN_LENGTH, MIN_DIGITS, MIN_SPECIAL_CHARS, MIXED_CASE) VALUES (8, 1, 1, TRUE);
