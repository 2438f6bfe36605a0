// Stand-in for the shared treasury base library: terms in year/month/day notation.
package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TermHelper {
    // A term is one or more <count><unit> parts, unit y (years), m (months) or d (days), case-insensitive,
    // e.g. "1y", "6m", "30d", "1y2m". An empty term leaves the date unchanged.
    private static final Pattern TERM = Pattern.compile("(\\d+)([ymdYMD])");

    public static Date getDateByBaseDate4ymd(String term, Date baseDate) {
        if (term == null || term.trim().isEmpty()) {
            return baseDate;
        }
        String t = term.trim();
        if (!t.matches("(\\d+[ymdYMD])+")) {
            throw new IllegalArgumentException("Bad term: " + term);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(baseDate);
        Matcher m = TERM.matcher(t);
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            switch (Character.toLowerCase(m.group(2).charAt(0))) {
                case 'y':
                    c.add(Calendar.YEAR, n);
                    break;
                case 'm':
                    c.add(Calendar.MONTH, n);
                    break;
                default:
                    c.add(Calendar.DAY_OF_MONTH, n);
            }
        }
        return c.getTime();
    }
}
