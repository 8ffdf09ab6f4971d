-- The least seed data that lets the application's jobs run.

INSERT INTO HelpDeskDetails (ID, NAME) VALUES (1, 'IT Help Desk');

INSERT INTO SDRole (ROLEID, NAME) VALUES (1, 'SDAdmin');
INSERT INTO SDRole (ROLEID, NAME) VALUES (2, 'SDSiteAdmin');
INSERT INTO SDRole (ROLEID, NAME) VALUES (3, 'ViewTechnician');
INSERT INTO SDRole (ROLEID, NAME) VALUES (4, 'ViewRequester');
