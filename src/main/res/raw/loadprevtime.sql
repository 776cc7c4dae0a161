SELECT MIN(TriggerTimeExact) AS TriggerTime
FROM ProfileScheduleTime
WHERE NotificationToggle = 1 AND TriggerTimeExact < ?
