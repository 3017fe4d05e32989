package hrserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static hrserver.HrServer.ok;
import static hrserver.HrServer.refuse;
import static hrserver.HrServer.row;
import static hrserver.Data.num;

/**
 * HR server stand-in: leave types and balances, own leave applications, and the manager's leave
 * approvals. Work time is 09:00-17:00 on weekdays; a day is 8 hours.
 */
class LeaveApi {

    static void register(HrServer server) {
        Data data = server.data;
        server.on("vacations", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Data.LeaveType t : data.leaveTypes) {
                if (t.enable) {
                    rows.add(row("code", t.code, "date", t.date, "desc", t.desc, "balance", num(balance(data, r.user.no, t)),
                            "unit", t.unit, "unitCode", t.unitCode));
                }
            }
            return ok("", "data", rows, "hasMore", false);
        });
        server.on("vacationTypes", r -> ok("", "data", data.leaveTypes.stream()
                .map(t -> row("code", t.code, "desc", t.desc, "unit", t.unit, "unitCode", t.unitCode)).collect(Collectors.toList())));
        server.on("vacationBalance", r -> {
            Data.LeaveType t = type(data, r.param("code"));
            String no = r.user.no;
            return ok("", "date", t.date, "lastBal", num(t.lastBal), "yearAssign", num(t.yearAssign), "curAssign", num(t.curAssign),
                    "adjNum", num(sum(records(data.leaveAdjusts, no, t.code))), "useNum", num(sum(records(data.leaveUses, no, t.code))),
                    "approvedNum", num(sumLeaves(own(data, no, t.code, "1"))), "approvingNum", num(sumLeaves(own(data, no, t.code, "0"))),
                    "balance", num(balance(data, no, t)), "refuseNum", String.valueOf(own(data, no, t.code, "2").size()));
        });
        server.on("balanceUse", r -> recordList(data.leaveUses, r));
        server.on("vacationBalanceAdjust", r -> recordList(data.leaveAdjusts, r));
        server.on("balanceApplies", r -> ok("", "data", own(data, r.user.no, r.param("code"), r.param("status")).stream()
                .map(l -> row("task_id", l.id, "from", l.from, "to", l.to, "num", l.num)).collect(Collectors.toList())));
        server.on("applies", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Data.Leave l : Data.newestFirst(own(data, r.user.no, r.param("code"), ""))) {
                Data.LeaveType t = data.leaveType(l.code);
                rows.add(row("task_id", l.id, "from_task_id", l.fromTaskId, "code", l.code, "desc", t.desc, "from", l.from,
                        "to", l.to, "num", l.num, "unit", t.unit, "status", l.status));
            }
            return after(data, rows, r.param("lastTaskId"), "");
        });
        server.on("applyNew", r -> {
            Data.LeaveType t = type(data, r.param("code"));
            List<Map<String, Object>> supers = data.managers(r.user.no).stream()
                    .map(no -> row("staff_no", no, "staff_name", data.name(no))).collect(Collectors.toList());
            return ok("", "enable", t.enable, "isDurationModify", t.isDurationModify, "durationMin", num(t.durationMin),
                    "noteRequire", t.noteRequire, "ccRequire", t.ccRequire, "picRequire", t.picRequire, "picShow", t.picShow,
                    "leave_remark", t.remark, "supers", supers);
        });
        server.on("appliesDuration", r -> ok("", "duration", num(duration(type(data, r.param("code")), r))));
        server.on("apply", r -> apply(data, r));
        server.on("applyDetails", r -> {
            Data.Leave l = Data.find(data.leaves, r.param("taskId"));
            if (!l.staffNo.equals(r.user.no) && !l.hasStep(r.user.no)) {
                throw refuse("No such application");
            }
            return details(data, l, r, "canUndo", "0".equals(l.status), "canChange", !"2".equals(l.status), "cc", l.cc);
        });
        server.on("vacationApplyDelete", r -> {
            Data.Leave l = Data.find(data.leaves, r.param("taskId"));
            if (!l.staffNo.equals(r.user.no) || !"0".equals(l.status)) {
                throw refuse("Only a pending application of your own can be withdrawn");
            }
            data.leaves.remove(l);
            return ok("Application withdrawn");
        });
        server.on("approvals", r -> {
            String no = r.user.no;
            List<Data.Leave> leaves = r.flag("approved")
                    ? Data.newestFirst(data.leaves.stream().filter(l -> l.decidedBy(no)).collect(Collectors.toList()))
                    : data.awaiting(data.leaves, no);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Data.Leave l : leaves) {
                Data.LeaveType t = data.leaveType(l.code);
                rows.add(row("task_id", l.id, "staff_no", l.staffNo, "staff_name", data.name(l.staffNo), "desc", t.desc,
                        "from", l.from, "to", l.to, "num", l.num, "unit", t.unit, "created_at", l.created));
            }
            return after(data, rows, r.param("lastTaskId"), r.param("lastStaffNo"));
        });
        server.on("approvalDetails", r -> {
            Data.Leave l = Data.find(data.leaves, r.param("taskId"));
            if (!l.hasStep(r.user.no)) {
                throw refuse("This application is not yours to approve");
            }
            return details(data, l, r, "staffName", data.name(l.staffNo));
        });
        server.on("approval", r -> {
            Data.Leave l = Data.find(data.leaves, r.param("taskId"));
            if (!r.user.no.equals(l.awaiting())) {
                throw refuse("This application no longer awaits your approval");
            }
            boolean agree = r.flag("agree");
            Data.LeaveType t = data.leaveType(l.code);
            data.decide(l, r.user, agree, r.param("notes"), t.desc + " " + l.from + " - " + l.to, "LV");
            if (agree && !"0".equals(l.fromTaskId)) {
                data.leaves.removeIf(old -> old.id.equals(l.fromTaskId));
            }
            return ok(agree ? "Approved" : "Refused");
        });
    }

    private static Map<String, Object> apply(Data data, HrServer.Req r) {
        Data.LeaveType t = type(data, r.param("code"));
        String no = r.user.no;
        Data.Leave old = r.param("taskId").isEmpty() ? null : Data.find(data.leaves, r.param("taskId"));
        if (old != null && (!old.staffNo.equals(no) || "2".equals(old.status))) {
            throw refuse("This application can't be changed");
        }
        if (!t.enable) {
            throw refuse(t.desc + " can't be applied for");
        }
        boolean allDay = "D".equals(r.param("unit"));
        double num = duration(t, r);
        if (t.isDurationModify) {
            try {
                num = Double.parseDouble(r.param("duration"));
            } catch (NumberFormatException e) {
                throw refuse("Enter the duration as a number");
            }
        }
        if (num <= 0 || num < t.durationMin) {
            throw refuse("The duration must be at least " + num(Math.max(t.durationMin, 0.5)) + t.unit);
        }
        double left = balance(data, no, t) + (old != null && old.code.equals(t.code) ? Double.parseDouble(old.num) : 0);
        if (num > left) {
            throw refuse("Not enough balance: " + num(left) + t.unit + " left");
        }
        if (!data.managers(no).contains(r.param("approverStaffNo"))) {
            throw refuse("Choose an approver");
        }
        if (t.noteRequire && r.param("note").isEmpty() || t.ccRequire && r.param("cc").isEmpty()
                || t.picRequire && r.files("pic").isEmpty()) {
            throw refuse("Fill in every required field");
        }
        Data.Leave l = old != null && "0".equals(old.status) ? old : new Data.Leave();
        if (l != old) {
            l.id = data.nextId();
            l.staffNo = no;
            l.fromTaskId = old == null ? "0" : old.id;
            data.leaves.add(l);
        }
        l.code = t.code;
        l.unit = allDay ? "D" : "T";
        l.from = allDay ? r.param("startDate") : r.param("startDate") + " " + r.param("startTime");
        l.to = allDay ? r.param("endDate") : r.param("endDate") + " " + r.param("endTime");
        l.num = num(num);
        l.remark = r.param("note");
        l.cc = r.param("cc");
        l.created = Data.now();
        l.status = "0";
        l.steps = new ArrayList<>();
        Data.Step step = new Data.Step();
        step.staffNo = r.param("approverStaffNo");
        l.steps.add(step);
        for (byte[] pic : r.files("pic")) {
            l.pics = new ArrayList<>();
            l.pics.add(data.store(pic, "jpg"));
        }
        return ok("Application sent");
    }

    /** The work time between the start and the end, in the type's unit. */
    static double duration(Data.LeaveType t, HrServer.Req r) {
        LocalDate from, to;
        LocalTime start, end;
        try {
            from = LocalDate.parse(r.param("startDate"));
            to = LocalDate.parse(r.param("endDate"));
            start = r.param("startTime").isEmpty() ? LocalTime.of(9, 0) : LocalTime.parse(r.param("startTime"));
            end = r.param("endTime").isEmpty() ? LocalTime.of(17, 0) : LocalTime.parse(r.param("endTime"));
        } catch (RuntimeException e) {
            throw refuse("Choose the start and the end");
        }
        if (!LocalDateTime.of(to, end).isAfter(LocalDateTime.of(from, start))) {
            throw refuse("The end must be after the start");
        }
        double minutes = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY) {
                LocalTime a = d.equals(from) && start.isAfter(LocalTime.of(9, 0)) ? start : LocalTime.of(9, 0);
                LocalTime b = d.equals(to) && end.isBefore(LocalTime.of(17, 0)) ? end : LocalTime.of(17, 0);
                minutes += Math.max(0, java.time.Duration.between(a, b).toMinutes());
            }
        }
        double hours = minutes / 60;
        return Math.round(("H".equals(t.unitCode) ? hours : hours / 8) * 2) / 2.0;
    }

    static double balance(Data data, String no, Data.LeaveType t) {
        return t.lastBal + t.curAssign + sum(records(data.leaveAdjusts, no, t.code)) - sum(records(data.leaveUses, no, t.code))
                - sumLeaves(own(data, no, t.code, "1")) - sumLeaves(own(data, no, t.code, "0"));
    }

    private static Map<String, Object> details(Data data, Data.Leave l, HrServer.Req r, Object... more) {
        Data.LeaveType t = data.leaveType(l.code);
        List<Map<String, Object>> steps = l.steps.stream().map(s -> row("staff_name", data.name(s.staffNo),
                "approved_date", s.date, "remark", s.remark, "status", s.status)).collect(Collectors.toList());
        Map<String, Object> map = ok("", "task_id", l.id, "code", l.code, "desc", t.desc, "unit", t.unit, "unitCode", t.unitCode,
                "from", l.from, "to", l.to, "num", l.num, "remark", l.remark, "status", l.status, "created_at", l.created,
                "pics", l.pics.stream().map(r::url).collect(Collectors.toList()), "details", steps);
        map.putAll(row(more));
        return map;
    }

    private static Map<String, Object> recordList(List<Data.LeaveRecord> records, HrServer.Req r) {
        List<Data.LeaveRecord> mine = records(records, r.user.no, r.param("code"));
        return ok("", "data", mine.stream().map(x -> row("from", x.from, "to", x.to, "num", num(x.num), "remark", x.remark))
                .collect(Collectors.toList()), "sum", num(sum(mine)));
    }

    /** The rows after the one with the given task id (and staff number), one page, with hasMore. */
    private static Map<String, Object> after(Data data, List<Map<String, Object>> rows, String lastId, String lastStaffNo) {
        int from = 0;
        for (int i = 0; i < rows.size() && !lastId.isEmpty(); i++) {
            if (lastId.equals(rows.get(i).get("task_id")) && (lastStaffNo.isEmpty() || lastStaffNo.equals(rows.get(i).get("staff_no")))) {
                from = i + 1;
            }
        }
        int to = Math.min(rows.size(), from + data.pageSize);
        return ok("", "data", new ArrayList<>(rows.subList(Math.min(from, to), to)), "hasMore", to < rows.size());
    }

    private static List<Data.LeaveRecord> records(List<Data.LeaveRecord> records, String no, String code) {
        return records.stream().filter(x -> x.staffNo.equals(no) && x.code.equals(code)).collect(Collectors.toList());
    }

    private static double sum(List<Data.LeaveRecord> records) {
        return records.stream().mapToDouble(x -> x.num).sum();
    }

    private static double sumLeaves(List<Data.Leave> leaves) {
        return leaves.stream().mapToDouble(l -> Double.parseDouble(l.num)).sum();
    }

    /** The staff member's leaves of a type ("" any) and status ("" any). */
    private static List<Data.Leave> own(Data data, String no, String code, String status) {
        return data.leaves.stream().filter(l -> l.staffNo.equals(no) && (code.isEmpty() || l.code.equals(code))
                && (status.isEmpty() || l.status.equals(status))).collect(Collectors.toList());
    }

    private static Data.LeaveType type(Data data, String code) {
        Data.LeaveType t = data.leaveType(code);
        if (t == null) {
            throw refuse("No such leave type");
        }
        return t;
    }
}
