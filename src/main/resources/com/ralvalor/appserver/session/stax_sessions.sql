-- Session store of the app server (com.ralvalor.appserver.session.StaxSessionStore), with the
-- columns of Tomcat's JDBCStore. Create it in the database of the application's session-datasource.
CREATE TABLE IF NOT EXISTS stax_sessions (
  id          VARCHAR(100) NOT NULL,
  valid       CHAR(1)      NOT NULL,
  maxinactive INT          NOT NULL,
  lastaccess  BIGINT       NOT NULL,
  app         VARCHAR(255) NOT NULL,
  data        MEDIUMBLOB,
  PRIMARY KEY (id, app)
);
