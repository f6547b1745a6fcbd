-- Databases and tables that the mails read, and the user of jdbc.properties.
CREATE DATABASE IF NOT EXISTS pay DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS game DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS jinzuan DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS pay.paydetailok (
	ToInnerUserid VARCHAR(64) NOT NULL,
	SuccessTime DATETIME NOT NULL,
	payMondey DECIMAL(12,2) NOT NULL,
	GameId INT,
	Serverid INT,
	OrderIdStatus CHAR(1) NOT NULL
);

CREATE TABLE IF NOT EXISTS game.games (
	gameId INT PRIMARY KEY,
	gameName VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS game.gameservers (
	gameId INT NOT NULL,
	serverId INT NOT NULL,
	fenQuName VARCHAR(64) NOT NULL,
	PRIMARY KEY (gameId, serverId)
);

CREATE TABLE IF NOT EXISTS jinzuan.jinzuan_membership (
	userId VARCHAR(64) PRIMARY KEY,
	memberExpireDate DATE
);

CREATE USER IF NOT EXISTS 'sendmail'@'localhost' IDENTIFIED BY 'sendmail';
CREATE USER IF NOT EXISTS 'sendmail'@'127.0.0.1' IDENTIFIED BY 'sendmail';
GRANT ALL ON pay.* TO 'sendmail'@'localhost', 'sendmail'@'127.0.0.1';
GRANT ALL ON game.* TO 'sendmail'@'localhost', 'sendmail'@'127.0.0.1';
GRANT ALL ON jinzuan.* TO 'sendmail'@'localhost', 'sendmail'@'127.0.0.1';
