SELECT p.ProfileId, p.Name, s.TimesPerDay, s.ItemTakenEachTime, pp.IconName
FROM Profile p
INNER JOIN ProfileSchedule s ON s.ProfileId = p.ProfileId
LEFT JOIN ProfilePicture pp ON pp.ProfileId = p.ProfileId
WHERE s.StartDateExact <= ? AND s.EndDateExact >= ?
ORDER BY p.Name
