CREATE TABLE Profile (
    ProfileId TEXT PRIMARY KEY,
    Name TEXT
)
--|
CREATE TABLE ProfilePicture (
    ProfilePictureId TEXT PRIMARY KEY,
    ProfileId TEXT,
    IconName TEXT,
    Picture BLOB
)
--|
CREATE TABLE ProfileSchedule (
    ProfileScheduleId TEXT PRIMARY KEY,
    ProfileId TEXT,
    ItemTakenEachTime REAL,
    TimesPerDay INTEGER,
    StartDateExact TEXT,
    EndDateExact TEXT,
    StartDateUTC TEXT,
    EndDateUTC TEXT,
    TimeZone TEXT
)
--|
CREATE TABLE ProfileScheduleTime (
    ProfileScheduleTimeId TEXT PRIMARY KEY,
    ProfileScheduleId TEXT,
    TriggerTimeUTC INTEGER,
    TriggerTimeExact INTEGER,
    NotificationToggle INTEGER
)
