-- Tables of the help desk and the rows a new installation starts with.

-- Sequence state: the last reserved value of each sequence ("Table.COLUMN"), of the default
-- helpdesk and of the other helpdesks.
CREATE TABLE SeqGenState (
    NAME VARCHAR(250) PRIMARY KEY,
    BATCHEND BIGINT NOT NULL
);
CREATE TABLE SDSeqGenState (
    NAME VARCHAR(250) NOT NULL,
    HELPDESKID BIGINT NOT NULL,
    BATCHEND BIGINT NOT NULL,
    PRIMARY KEY (NAME, HELPDESKID)
);

CREATE TABLE HelpDeskDetails (
    ID BIGINT PRIMARY KEY,
    NAME VARCHAR(250) NOT NULL
);

-- Users, their logins, accounts and roles.
CREATE TABLE AaaUser (
    USER_ID BIGINT PRIMARY KEY,
    FIRST_NAME VARCHAR(100) NOT NULL
);
CREATE TABLE AaaLogin (
    LOGIN_ID BIGINT PRIMARY KEY,
    USER_ID BIGINT NOT NULL REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    NAME VARCHAR(100) NOT NULL,
    DOMAINNAME VARCHAR(100)
);
CREATE TABLE AaaService (
    SERVICE_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(100) NOT NULL UNIQUE
);
CREATE TABLE AaaAccount (
    ACCOUNT_ID BIGINT PRIMARY KEY,
    LOGIN_ID BIGINT NOT NULL REFERENCES AaaLogin (LOGIN_ID) ON DELETE CASCADE,
    SERVICE_ID BIGINT NOT NULL REFERENCES AaaService (SERVICE_ID)
);
CREATE TABLE AaaRole (
    ROLE_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(100) NOT NULL UNIQUE
);
CREATE TABLE SDAuthorizedRole (
    ACCOUNT_ID BIGINT NOT NULL REFERENCES AaaAccount (ACCOUNT_ID) ON DELETE CASCADE,
    ROLE_ID BIGINT NOT NULL REFERENCES AaaRole (ROLE_ID) ON DELETE CASCADE,
    PRIMARY KEY (ACCOUNT_ID, ROLE_ID)
);
-- Single-sign-on sessions of accounts.
CREATE TABLE AaaAccHttpSession (
    SSO_ID VARCHAR(100) PRIMARY KEY,
    ACCOUNT_ID BIGINT NOT NULL REFERENCES AaaAccount (ACCOUNT_ID) ON DELETE CASCADE
);

CREATE TABLE GlobalConfig (
    CATEGORY VARCHAR(100) NOT NULL,
    PARAMETER VARCHAR(100) NOT NULL,
    PARAMVALUE VARCHAR(1000),
    PRIMARY KEY (CATEGORY, PARAMETER)
);

CREATE TABLE AttachmentConfig (
    PARAMETER VARCHAR(100) PRIMARY KEY,
    PARAMVALUE TEXT,
    DESCRIPTION VARCHAR(250)
);

-- One-time parameter tokens: ENCRYPTEDKEY stands for the parameters in ENCRYPTEDURL.
CREATE TABLE URLEncryptionDetails (
    URLID BIGINT PRIMARY KEY,
    ENCRYPTEDURL TEXT NOT NULL,
    ENCRYPTEDKEY VARCHAR(100) NOT NULL UNIQUE,
    CREATEDTIME BIGINT NOT NULL,
    CREATEDBY BIGINT,
    VALIDITY INTEGER
);

INSERT INTO HelpDeskDetails (ID, NAME) VALUES (1, 'IT Helpdesk');

INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'administrator');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 2, 'administrator', NULL);
INSERT INTO AaaService (SERVICE_ID, NAME) VALUES (1, 'System');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_ID) VALUES (1, 1, 1);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 1);

INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
    ('SECURITY_SETTINGS', 'SAMESITECOOKIE', 'Lax'),
    ('LOGIN', 'PASSWORD_ENCRYPTION', 'true');

INSERT INTO AttachmentConfig (PARAMETER, PARAMVALUE, DESCRIPTION) VALUES
    ('BlackList_Or_WhiteList', 'blacklist', 'Whether FileExtensions lists the extensions refused or the only ones allowed'),
    ('FileExtensions', 'exe,bat,cmd,com,msi,sh,ps1,vbs,js,jar', 'Extensions of attachments, comma separated'),
    ('Strict_Or_Lenient', 'lenient', 'Whether an attachment''s content must match its extension');

-- The generated keys go on after the rows above.
INSERT INTO SeqGenState (NAME, BATCHEND) VALUES
    ('HelpDeskDetails.ID', 1),
    ('AaaUser.USER_ID', 2),
    ('AaaLogin.LOGIN_ID', 1),
    ('AaaService.SERVICE_ID', 1),
    ('AaaAccount.ACCOUNT_ID', 1),
    ('AaaRole.ROLE_ID', 1);
