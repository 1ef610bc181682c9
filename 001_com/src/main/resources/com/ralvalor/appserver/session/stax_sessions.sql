-- Session store of the app server (com.ralvalor.appserver.session.StaxSessionStore).
-- Create it in the database of the application's session-datasource.
CREATE TABLE IF NOT EXISTS stax_sessions (
  session_id    VARCHAR(100) NOT NULL,
  valid_session CHAR(1)      NOT NULL,
  max_inactive  INT          NOT NULL,
  last_access   BIGINT       NOT NULL,
  app_name      VARCHAR(255) NOT NULL,
  session_data  MEDIUMBLOB,
  PRIMARY KEY (session_id, app_name),
  KEY stax_sessions_app_name (app_name)
);
