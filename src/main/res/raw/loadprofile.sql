SELECT p.ProfileId, p.Name, pp.ProfilePictureId, pp.IconName,
    s.ProfileScheduleId, s.StartDateExact, s.EndDateExact, s.TimeZone, s.TimesPerDay, s.ItemTakenEachTime
FROM Profile p
INNER JOIN ProfileSchedule s ON s.ProfileId = p.ProfileId
LEFT JOIN ProfilePicture pp ON pp.ProfileId = p.ProfileId
WHERE p.ProfileId = ?
