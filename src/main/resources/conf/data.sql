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
