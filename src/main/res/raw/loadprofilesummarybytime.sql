SELECT p.ProfileId, p.Name, s.TimesPerDay, s.ItemTakenEachTime, pp.IconName
FROM Profile p
INNER JOIN ProfileSchedule s ON s.ProfileId = p.ProfileId
LEFT JOIN ProfilePicture pp ON pp.ProfileId = p.ProfileId
WHERE s.StartDateExact <= ? AND s.EndDateExact >= ?
AND EXISTS (SELECT 1 FROM ProfileScheduleTime t
    WHERE t.ProfileScheduleId = s.ProfileScheduleId AND t.NotificationToggle = 1
    AND (t.TriggerTimeExact = ? OR t.TriggerTimeExact = ? - 1440))
ORDER BY p.Name
