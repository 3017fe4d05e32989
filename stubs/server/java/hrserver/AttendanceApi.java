package hrserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import static hrserver.HrServer.ok;
import static hrserver.HrServer.refuse;
import static hrserver.HrServer.row;

/**
 * HR server stand-in: punching in the app (inside the company's fences), the punch records, map
 * sign-ins, and the monthly clock-in results (and one day's) worked out from the punches and the shift.
 */
class AttendanceApi {

    /** The terminal of punches made in the app, and of map sign-ins. */
    static final String APP = "APP", MAP = "MAP";

    static void register(HrServer server) {
        Data data = server.data;
        server.on("attendancesTimes", r -> ok("", "cardNo", r.user.cardNo, "termNo", APP, "longlat", data.company.fences,
                "times", String.valueOf(punches(data, r.user.no, LocalDate.now().toString(), null).size())));
        server.on("saveAttendance", r -> {
            if (!data.company.fences.isEmpty() && !inFence(data.company.fences, r.param("longitude"), r.param("latitude"))) {
                throw refuse("You are outside the punch area");
            }
            Data.Punch p = punch(data, r.user, APP, r.param("address"));
            p.longitude = r.param("longitude");
            p.latitude = r.param("latitude");
            p.remark = r.param("remark");
            for (byte[] pic : r.files("pics")) {
                p.pics.add(data.store(pic, "jpg"));
            }
            return ok("Punched at " + p.time);
        });
        server.on("attendanceList", r -> {
            List<Data.Punch> list = data.punches.stream().filter(p -> p.staffNo.equals(r.user.no) && !MAP.equals(p.termNo)
                    && Data.within(p.date, r.param("startDate"), r.param("endDate"))).collect(Collectors.toList());
            list.sort((a, b) -> (b.date + b.time).compareTo(a.date + a.time));
            return server.page(list.stream().map(p -> row("date", p.date, "time", p.time, "address", p.address,
                    "pictures", p.pics.stream().map(r::url).collect(Collectors.joining(",")), "remark", p.remark))
                    .collect(Collectors.toList()), r.param("nextId"));
        });
        server.on("signsDay", r -> ok("", "list", punches(data, r.user.no, r.param("date"), MAP).stream()
                .map(p -> row("location", p.address, "time", p.time.replace(":", ""))).collect(Collectors.toList())));
        server.on("signIn", r -> {
            Data.Punch p = punch(data, r.user, MAP, r.param("address"));
            p.longitude = r.param("longitude");
            p.latitude = r.param("latitude");
            return ok("Signed in at " + p.time);
        });
        server.on("signDelete", r -> {
            if (!data.punches.removeIf(p -> p.staffNo.equals(r.user.no) && MAP.equals(p.termNo) && p.date.equals(r.param("date"))
                    && p.time.replace(":", "").equals(r.param("time")))) {
                throw refuse("No such sign-in");
            }
            return ok("Sign-in deleted");
        });
        server.on("clockList", r -> {
            YearMonth month;
            try {
                month = r.param("yearMonth").isEmpty() ? YearMonth.now() : YearMonth.parse(r.param("yearMonth"));
            } catch (RuntimeException e) {
                throw refuse("Choose a month");
            }
            String[] shift = data.company.shiftTimes.getOrDefault(r.user.shift, "09:00-17:00").split("-");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (LocalDate d = month.atDay(1); !d.isAfter(month.atEndOfMonth()) && !d.isAfter(LocalDate.now()); d = d.plusDays(1)) {
                List<Data.Punch> day = punches(data, r.user.no, d.toString(), null);
                day.removeIf(p -> MAP.equals(p.termNo));
                boolean weekend = d.getDayOfWeek().getValue() > 5;
                if (weekend && day.isEmpty()) {
                    continue;
                }
                String in = day.isEmpty() ? "" : day.get(0).time.substring(0, 5);
                String out = day.size() < 2 ? "" : day.get(day.size() - 1).time.substring(0, 5);
                String date = d.toString();
                boolean onLeave = data.leaves.stream().anyMatch(l -> l.staffNo.equals(r.user.no) && "1".equals(l.status)
                        && Data.within(date, l.from.substring(0, 10), l.to.substring(0, 10)));
                boolean exception = !weekend && !onLeave && (in.isEmpty() || out.isEmpty() || in.compareTo(shift[0]) > 0 || out.compareTo(shift[1]) < 0);
                rows.add(row("date", d.toString(), "week", " " + d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                        "staffNo", r.user.no, "shiftCode", r.user.shift, "shiftName", data.company.shifts.get(r.user.shift),
                        "inTime", in, "outTime", out, "timeNum", "2", "inTimeMid", "", "outTimeMid", "",
                        "isException", exception, "isDetail", exception));
            }
            return server.page(rows, r.param("nextId"));
        });
        server.on("clockDetail", r -> {
            Data.Staff s = data.staff(r.param("staffNo"));
            if (s == null || !s.no.equals(r.user.no) && !data.managers(s.no).contains(r.user.no)) {
                throw refuse("No such clock-in result");
            }
            LocalDate d;
            try {
                d = LocalDate.parse(r.param("date"));
            } catch (RuntimeException e) {
                throw refuse("Choose a day");
            }
            String date = d.toString(), shift = r.param("shiftCode").isEmpty() ? s.shift : r.param("shiftCode");
            String[] times = data.company.shiftTimes.getOrDefault(shift, "09:00-17:00").split("-");
            List<Data.Punch> day = punches(data, s.no, date, null);
            day.removeIf(p -> MAP.equals(p.termNo));
            String in = day.isEmpty() ? "" : day.get(0).time.substring(0, 5);
            String out = day.size() < 2 ? "" : day.get(day.size() - 1).time.substring(0, 5);
            boolean onLeave = data.leaves.stream().anyMatch(l -> l.staffNo.equals(s.no) && "1".equals(l.status)
                    && Data.within(date, l.from.substring(0, 10), l.to.substring(0, 10)));
            List<String> exceptions = new ArrayList<>();
            if (d.getDayOfWeek().getValue() <= 5 && !onLeave) {
                exceptions.add(in.isEmpty() ? "No punch in" : in.compareTo(times[0]) > 0 ? "Late" : null);
                exceptions.add(out.isEmpty() ? "No punch out" : out.compareTo(times[1]) < 0 ? "Left early" : null);
                exceptions.removeIf(java.util.Objects::isNull);
            }
            return ok("", "data", row("date", date, "week", " " + d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                    "shiftName", data.company.shifts.get(shift), "shiftTime", times[0] + "-" + times[1], "inTime", in, "outTime", out,
                    "timeNum", "2", "inTimeMid", "", "outTimeMid", "", "punches", day.stream().map(p -> p.time).collect(Collectors.toList()),
                    "exceptions", exceptions));
        });
    }

    private static Data.Punch punch(Data data, Data.Staff user, String termNo, String address) {
        LocalDateTime now = LocalDateTime.now();
        Data.Punch p = new Data.Punch();
        p.staffNo = user.no;
        p.date = now.toLocalDate().toString();
        p.time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        p.termNo = termNo;
        p.address = address;
        data.punches.add(p);
        return p;
    }

    /** The staff member's punches of one day (of one terminal, or all for null), earliest first. */
    private static List<Data.Punch> punches(Data data, String no, String date, String termNo) {
        return data.punches.stream().filter(p -> p.staffNo.equals(no) && p.date.equals(date)
                && (termNo == null || termNo.equals(p.termNo))).sorted((a, b) -> a.time.compareTo(b.time)).collect(Collectors.toList());
    }

    /** Whether the point lies inside one of the polygons (ray casting). */
    static boolean inFence(String fences, String lng, String lat) {
        double x, y;
        try {
            x = Double.parseDouble(lng);
            y = Double.parseDouble(lat);
        } catch (NumberFormatException e) {
            return false;
        }
        for (String polygon : fences.split("#")) {
            String[] points = polygon.split(",,");
            boolean inside = false;
            for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
                String[] a = points[i].split(","), b = points[j].split(",");
                double ax = Double.parseDouble(a[0]), ay = Double.parseDouble(a[1]);
                double bx = Double.parseDouble(b[0]), by = Double.parseDouble(b[1]);
                if ((ay > y) != (by > y) && x < (bx - ax) * (y - ay) / (by - ay) + ax) {
                    inside = !inside;
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }
}
