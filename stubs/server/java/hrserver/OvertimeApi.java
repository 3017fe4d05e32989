package hrserver;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static hrserver.HrServer.ok;
import static hrserver.HrServer.refuse;
import static hrserver.HrServer.row;

/**
 * HR server stand-in: own overtime applications and the manager's overtime approvals. Approved
 * overtime that is to be converted to leave adds to that leave type's balance.
 */
class OvertimeApi {

    static void register(HrServer server) {
        Data data = server.data;
        server.on("overtimeTypeParame", r -> ok("", "data", data.company.overtimeTypes));
        server.on("overtimeApplyList", r -> server.page(Data.newestFirst(data.overtimes.stream()
                .filter(o -> o.staffNo.equals(r.user.no) && matches(o, r)).collect(Collectors.toList())).stream()
                .map(o -> row("taskId", o.id, "date", o.date, "typeValue", data.company.overtimeTypes.get(o.type),
                        "time", o.startTime + "-" + o.endTime, "overtimeNum", o.hours, "status", o.status))
                .collect(Collectors.toList()), r.p("nextId")));
        server.on("overtimeDetail", r -> {
            Data.Overtime o = Data.find(data.overtimes, r.p("taskId"));
            if (!o.staffNo.equals(r.user.no)) {
                throw refuse("No such application");
            }
            return ok("", "data", detail(data, o, r));
        });
        server.on("overtimeApplyBackout", r -> remove(data, r, "0", "Application revoked"));
        server.on("overtimeApplyDestro", r -> remove(data, r, "2", "Application deleted"));
        server.on("overtimeApprovals", r -> {
            String no = r.user.no;
            List<Data.Overtime> list = "1".equals(r.p("status"))
                    ? Data.newestFirst(data.overtimes.stream().filter(o -> o.decidedBy(no)).collect(Collectors.toList()))
                    : data.awaiting(data.overtimes, no);
            return server.page(list.stream().filter(o -> matches(o, r) && nameMatches(data, o, r.p("keyword")))
                    .map(o -> row("taskId", o.id, "staffNo", o.staffNo, "staffName", data.name(o.staffNo), "date", o.date,
                            "typeValue", data.company.overtimeTypes.get(o.type), "time", o.startTime + "-" + o.endTime,
                            "overtimeNum", o.hours, "avatarUrl", HrServer.avatarUrl(data.staff(o.staffNo), r)))
                    .collect(Collectors.toList()), r.p("nextId"));
        });
        server.on("overtimeApprovalDetail", r -> {
            Data.Overtime o = Data.find(data.overtimes, r.p("taskId"));
            if (!o.hasStep(r.user.no)) {
                throw refuse("This application is not yours to approve");
            }
            return ok("", "data", detail(data, o, r));
        });
        server.on("approvalOvertimeOperation", r -> {
            Data.Overtime o = Data.find(data.overtimes, r.p("taskId"));
            if (!r.user.no.equals(o.awaiting())) {
                throw refuse("This application no longer awaits your approval");
            }
            boolean agree = "Y".equals(r.p("op"));
            data.decide(o, r.user, agree, r.p("remark"), "overtime on " + o.date, "OT");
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
        Data.Overtime o = Data.find(data.overtimes, r.p("taskId"));
        if (!o.staffNo.equals(r.user.no) || !status.equals(o.status)) {
            throw refuse("This application can't be " + ("0".equals(status) ? "revoked" : "deleted"));
        }
        data.overtimes.remove(o);
        return ok(msg);
    }

    private static boolean matches(Data.Overtime o, HrServer.Req r) {
        return Data.within(o.date, r.p("startDate"), r.p("endDate")) && (r.p("type").isEmpty() || r.p("type").equals(o.type));
    }

    static boolean nameMatches(Data data, Data.Apply a, String keyword) {
        Data.Staff s = data.staff(a.staffNo);
        String k = keyword.toLowerCase();
        return s.chName.toLowerCase().contains(k) || s.enName.toLowerCase().contains(k) || s.no.toLowerCase().contains(k);
    }
}
