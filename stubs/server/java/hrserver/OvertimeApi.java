package hrserver;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static hrserver.HrServer.ok;
import static hrserver.HrServer.refuse;
import static hrserver.HrServer.row;

/**
 * HR server stand-in: own overtime applications (apply, change, revoke, delete) and the manager's overtime
 * approvals. Approved overtime that is to be converted to leave adds to that leave type's balance.
 */
class OvertimeApi {

    static void register(HrServer server) {
        Data data = server.data;
        server.on("overtimeTypeParame", r -> {
            Map<String, String> leaveCodes = new java.util.LinkedHashMap<>();
            data.leaveTypes.stream().filter(t -> t.enable).forEach(t -> leaveCodes.put(t.code, t.desc));
            return ok("", "data", data.company.overtimeTypes, "shifts", data.company.shifts, "leaveCodes", leaveCodes,
                    "supers", data.managers(r.user.no).stream().map(no -> row("staff_no", no, "staff_name", data.name(no)))
                            .collect(Collectors.toList()));
        });
        server.on("overtimeApply", r -> apply(data, r));
        server.on("overtimeApplyList", r -> server.page(Data.newestFirst(data.overtimes.stream()
                .filter(o -> o.staffNo.equals(r.user.no) && matches(o, r)).collect(Collectors.toList())).stream()
                .map(o -> row("taskId", o.id, "date", o.date, "typeValue", data.company.overtimeTypes.get(o.type),
                        "time", o.startTime + "-" + o.endTime, "overtimeNum", o.hours, "status", o.status))
                .collect(Collectors.toList()), r.param("nextId")));
        server.on("overtimeDetail", r -> {
            Data.Overtime o = Data.find(data.overtimes, r.param("taskId"));
            if (!o.staffNo.equals(r.user.no)) {
                throw refuse("No such application");
            }
            return ok("", "data", detail(data, o, r));
        });
        server.on("overtimeApplyBackout", r -> remove(data, r, "0", "Application revoked"));
        server.on("overtimeApplyDestro", r -> remove(data, r, "2", "Application deleted"));
        server.on("overtimeApprovals", r -> {
            String no = r.user.no;
            List<Data.Overtime> list = "1".equals(r.param("status"))
                    ? Data.newestFirst(data.overtimes.stream().filter(o -> o.decidedBy(no)).collect(Collectors.toList()))
                    : data.awaiting(data.overtimes, no);
            return server.page(list.stream().filter(o -> matches(o, r) && nameMatches(data, o, r.param("keyword")))
                    .map(o -> row("taskId", o.id, "staffNo", o.staffNo, "staffName", data.name(o.staffNo), "date", o.date,
                            "typeValue", data.company.overtimeTypes.get(o.type), "time", o.startTime + "-" + o.endTime,
                            "overtimeNum", o.hours, "avatarUrl", HrServer.avatarUrl(data.staff(o.staffNo), r)))
                    .collect(Collectors.toList()), r.param("nextId"));
        });
        server.on("overtimeApprovalDetail", r -> {
            Data.Overtime o = Data.find(data.overtimes, r.param("taskId"));
            if (!o.hasStep(r.user.no)) {
                throw refuse("This application is not yours to approve");
            }
            return ok("", "data", detail(data, o, r));
        });
        server.on("approvalOvertimeOperation", r -> {
            Data.Overtime o = Data.find(data.overtimes, r.param("taskId"));
            if (!r.user.no.equals(o.awaiting())) {
                throw refuse("This application no longer awaits your approval");
            }
            boolean agree = "Y".equals(r.param("op"));
            data.decide(o, r.user, agree, r.param("remark"), "overtime on " + o.date, "OT");
            Data.LeaveType t = data.leaveType(o.convertLeaveCode);
            if (agree && t != null && "1".equals(o.status)) {
                Data.LeaveRecord adjust = new Data.LeaveRecord();
                adjust.staffNo = o.staffNo;
                adjust.code = t.code;
                adjust.from = adjust.to = o.date;
                adjust.num = Double.parseDouble(o.convertHours) / ("H".equals(t.unitCode) ? 1 : 8);
                adjust.remark = "Overtime converted to leave";
                data.leaveAdjusts.add(adjust);
            }
            return ok(agree ? "Approved" : "Refused");
        });
    }

    /** A new application (no taskId), or the change of an own one that was not refused. */
    private static Map<String, Object> apply(Data data, HrServer.Req r) {
        Data.Overtime old = r.param("taskId").isEmpty() ? null : Data.find(data.overtimes, r.param("taskId"));
        if (old != null && (!old.staffNo.equals(r.user.no) || "2".equals(old.status))) {
            throw refuse("This application can't be changed");
        }
        if (!data.company.overtimeTypes.containsKey(r.param("typeKey"))
                || !r.param("shiftKey").isEmpty() && !data.company.shifts.containsKey(r.param("shiftKey"))) {
            throw refuse("Choose the overtime type and shift");
        }
        LocalDateTime start, end;
        double deduct, hours, convert = 0;
        try {
            start = LocalDateTime.parse(r.param("date") + "T" + r.param("startTime"));
            end = LocalDateTime.parse(r.param("date") + "T" + r.param("endTime"));
            deduct = r.param("deductHours").isEmpty() ? 0 : Double.parseDouble(r.param("deductHours"));
            if (!r.param("convertLeaveCodeKey").isEmpty()) {
                convert = Double.parseDouble(r.param("convertHours"));
            }
        } catch (RuntimeException e) {
            throw refuse("Enter the times and hours");
        }
        // An end before the start is on the next day.
        hours = Duration.between(start, end.isAfter(start) ? end : end.plusDays(1)).toMinutes() / 60.0 - deduct;
        if (deduct < 0 || hours <= 0) {
            throw refuse("The overtime must be longer than the deducted hours");
        }
        Data.LeaveType t = data.leaveType(r.param("convertLeaveCodeKey"));
        if (!r.param("convertLeaveCodeKey").isEmpty() && (t == null || !t.enable || convert <= 0 || convert > hours)) {
            throw refuse("Convert at most the overtime hours to an open leave type");
        }
        if (!data.managers(r.user.no).contains(r.param("approvalStaffNo"))) {
            throw refuse("Choose an approver");
        }
        Data.Overtime o = old != null ? old : new Data.Overtime();
        if (old == null) {
            o.id = data.nextId();
            o.staffNo = r.user.no;
            data.overtimes.add(o);
        }
        o.type = r.param("typeKey");
        o.shift = r.param("shiftKey");
        o.date = r.param("date");
        o.startTime = r.param("startTime");
        o.endTime = r.param("endTime");
        o.hours = hours(hours);
        o.deductHours = hours(deduct);
        o.outOt = r.flag("isOutOt");
        o.remark = r.param("remark");
        o.convertLeaveCode = t == null ? "" : t.code;
        o.convertHours = t == null ? "" : hours(convert);
        o.convertRemark = t == null ? "" : r.param("convertRemark");
        if (!r.files("pic").isEmpty()) {
            o.pic = data.store(r.files("pic").get(0), "jpg");
        }
        o.created = Data.now();
        o.status = "0";
        Data.Step step = new Data.Step();
        step.staffNo = r.param("approvalStaffNo");
        o.steps = new java.util.ArrayList<>(List.of(step));
        return ok(old == null ? "Overtime application sent" : "Overtime application changed");
    }

    private static String hours(double h) {
        return java.math.BigDecimal.valueOf(h).stripTrailingZeros().toPlainString();
    }

    private static Map<String, Object> detail(Data data, Data.Overtime o, HrServer.Req r) {
        Data.LeaveType t = data.leaveType(o.convertLeaveCode);
        return row("taskId", o.id, "status", o.status, "staffName", data.name(o.staffNo),
                "avatarUrl", HrServer.avatarUrl(data.staff(o.staffNo), r), "typeKey", o.type,
                "typeValue", data.company.overtimeTypes.get(o.type), "shiftVisiable", !o.shift.isEmpty(), "shiftKey", o.shift,
                "shiftValue", data.company.shifts.getOrDefault(o.shift, ""), "date", o.date, "startTime", o.startTime,
                "endTime", o.endTime, "time", o.startTime + "-" + o.endTime, "overtimeNum", o.hours, "deductHours", o.deductHours,
                "isOutOt", o.outOt, "remark", o.remark, "convertLeaveVisiable", t != null, "convertLeaveCodeKey", o.convertLeaveCode,
                "convertLeaveCodeValue", t == null ? "" : t.desc, "convertHours", o.convertHours, "convertRemark", o.convertRemark,
                "picVisiable", !o.pic.isEmpty(), "pic", r.url(o.pic), "approval", HrServer.steps(data, o, r));
    }

    /** Revokes (pending) or deletes (refused) an own application. */
    private static Map<String, Object> remove(Data data, HrServer.Req r, String status, String msg) {
        Data.Overtime o = Data.find(data.overtimes, r.param("taskId"));
        if (!o.staffNo.equals(r.user.no) || !status.equals(o.status)) {
            throw refuse("This application can't be " + ("0".equals(status) ? "revoked" : "deleted"));
        }
        data.overtimes.remove(o);
        return ok(msg);
    }

    private static boolean matches(Data.Overtime o, HrServer.Req r) {
        return Data.within(o.date, r.param("startDate"), r.param("endDate")) && (r.param("type").isEmpty() || r.param("type").equals(o.type));
    }

    static boolean nameMatches(Data data, Data.Apply a, String keyword) {
        Data.Staff s = data.staff(a.staffNo);
        String k = keyword.toLowerCase();
        return s.chName.toLowerCase().contains(k) || s.enName.toLowerCase().contains(k) || s.no.toLowerCase().contains(k);
    }
}
