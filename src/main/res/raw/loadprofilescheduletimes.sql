SELECT ProfileScheduleTimeId, TriggerTimeExact, TriggerTimeUTC, NotificationToggle
FROM ProfileScheduleTime
WHERE ProfileScheduleId = ?
ORDER BY TriggerTimeExact
