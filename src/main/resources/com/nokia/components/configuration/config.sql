-- Table of DBPropertyConfigurator (MariaDB / MySQL): one row a property;
-- crypted = 1 when the value is encrypted with EedbCipher.
CREATE TABLE IF NOT EXISTS config (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    value VARCHAR(4000) NOT NULL,
    crypted TINYINT NOT NULL DEFAULT 0
)
