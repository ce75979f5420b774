-- ZxChat database, version 1 to 2: messages kept for users until delivered.
-- One statement per line.
CREATE TABLE EventMessage (userId INTEGER NOT NULL, eventId VARCHAR(256) NOT NULL, sender VARCHAR(1024) NOT NULL, timestamp BIGINT NOT NULL, message VARCHAR(32768))
CREATE INDEX EventMessageUser ON EventMessage (userId)
UPDATE DbInfo SET version = 2
