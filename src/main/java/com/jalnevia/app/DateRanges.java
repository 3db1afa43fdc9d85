/*
 * Turns a statistics-range choice into start and end dates; the index passed to rangeFor matches
 * the order of LABELS. Each fixed choice is computed from the given today, a custom choice parses
 * user text, and "all" returns null bounds.
 */
package com.jalnevia.app;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * 统计日期方案与区间计算。
 */
public final class DateRanges {

    public static final String[] LABELS = new String[] {
            "今天", "昨天", "前天", "本月", "上月", "指定日期查询", "全部"
    };

    // 只接受 yyyy-MM-dd 格式且年份不小于 1 的日期，否则统一抛出带提示的异常。
    public static LocalDate parseDate(String value) {
        try {
            String text = value.trim();
            // The regex forces a four-digit year, and ISO_LOCAL_DATE parses strictly, so an
            // impossible day such as the 30th of February fails; year 0000 parses but is rejected
            // by the check below.
            if (!text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                throw new IllegalArgumentException();
            }
            LocalDate date = LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE);
            if (date.getYear() < 1) throw new IllegalArgumentException();
            return date;
        } catch (Exception error) {
            // Any failure, including a null value, ends with this same message.
            throw new IllegalArgumentException("请输入有效日期，格式为yyyy-MM-dd，例如2026-10-10。");
        }
    }

    public static DateRange rangeFor(int mode, LocalDate today, String customStart, String customEnd) {
        switch (mode) {
            case 0:
                return new DateRange(today, today);
            case 1:
                return new DateRange(today.minusDays(1), today.minusDays(1));
            case 2:
                return new DateRange(today.minusDays(2), today.minusDays(2));
            case 3:
                // Example: today 2024-02-15 gives 2024-02-01 to 2024-02-29.
                return new DateRange(today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth()));
            case 4:
                // minusMonths clamps the day, so 2024-03-31 becomes 2024-02-29, giving 2024-02-01
                // to 2024-02-29.
                LocalDate previous = today.minusMonths(1);
                return new DateRange(previous.withDayOfMonth(1), previous.withDayOfMonth(previous.lengthOfMonth()));
            case 5:
                LocalDate start = parseDate(customStart);
                // A blank end means a single-day range on the start date.
                LocalDate end = customEnd.trim().isEmpty() ? start : parseDate(customEnd);
                if (end.isBefore(start)) throw new IllegalArgumentException("结束日期不能早于开始日期。");
                return new DateRange(start, end);
            case 6:
                // Null bounds mark the "all" choice.
                return new DateRange(null, null);
            default:
                throw new IllegalArgumentException("请选择统计范围。");
        }
    }

    public static final class DateRange {
        public final LocalDate start;
        public final LocalDate end;

        public DateRange(LocalDate start, LocalDate end) {
            this.start = start;
            this.end = end;
        }
    }
}
