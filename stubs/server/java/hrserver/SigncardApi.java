package hrserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static hrserver.HrServer.ok;
import static hrserver.HrServer.refuse;
import static hrserver.HrServer.row;

/**
 * HR server stand-in: sign cards (a missed punch, applied for afterwards) and their approval; an
 * approved sign card adds the punch to the attendance records.
 */
class SigncardApi {

    static void register(HrServer server) {
        Data data = server.data;
        Data.Company c = data.company;
        server.on("signcardParame", r -> ok("", "staffNo", r.user.no, "cardNo", r.user.cardNo,
                "termNo", row("values", c.terminals), "reason", row("values", c.reasons)));
        server.on("signCardSubmit", r -> {
            LocalDateTime at;
            try {
                at = LocalDateTime.parse(r.param("dateTime"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            } catch (RuntimeException e) {
                throw refuse("Choose the date and time");
            }
            if (at.isAfter(LocalDateTime.now())) {
                throw refuse("A sign card is for a punch in the past");
            }
            if (!c.terminals.containsKey(r.param("termNo")) || !c.reasons.containsKey(r.param("reason"))) {
                throw refuse("Choose the terminal and the reason");
            }
            if (!r.param("cardNo").equals(r.user.cardNo) || r.user.manager.isEmpty()) {
                throw refuse("Your card can't be signed here");
            }
            Data.Signcard s = new Data.Signcard();
            s.id = data.nextId();
            s.staffNo = r.user.no;
            s.cardNo = r.user.cardNo;
            s.date = r.param("dateTime").substring(0, 10);
            s.time = r.param("dateTime").substring(11);
            s.termNo = r.param("termNo");
            s.reason = r.param("reason");
            s.remark = r.param("remark");
            s.created = Data.now();
            Data.Step step = new Data.Step();
            step.staffNo = r.user.manager;
            s.steps.add(step);
            data.signcards.add(s);
            return ok("Sign card sent");
        });
        server.on("signCardList", r -> server.page(Data.newestFirst(data.signcards.stream()
                .filter(s -> s.staffNo.equals(r.user.no) && Data.within(s.date, r.param("startDate"), r.param("endDate"))
                        && (r.param("status").isEmpty() || r.param("status").equals(s.status))).collect(Collectors.toList())).stream()
                .map(s -> row("taskId", s.id, "date", s.date, "time", s.time, "reason", c.reasons.get(s.reason), "status", s.status))
                .collect(Collectors.toList()), r.param("nextId")));
        server.on("signcardDetail", r -> {
            Data.Signcard s = Data.find(data.signcards, r.param("taskId"));
            if (!s.staffNo.equals(r.user.no)) {
                throw refuse("No such application");
            }
            return ok("", "data", detail(data, s, r));
        });
        server.on("signccardApplyDelete", r -> {
            Data.Signcard s = Data.find(data.signcards, r.param("taskId"));
            if (!s.staffNo.equals(r.user.no) || "1".equals(s.status)) {
                throw refuse("An approved sign card can't be removed");
            }
            data.signcards.remove(s);
            return ok("0".equals(s.status) ? "Sign card revoked" : "Sign card deleted");
        });
        server.on("signcardApprovals", r -> {
            String no = r.user.no;
            List<Data.Signcard> list = "1".equals(r.param("status"))
                    ? Data.newestFirst(data.signcards.stream().filter(s -> s.decidedBy(no)).collect(Collectors.toList()))
                    : data.awaiting(data.signcards, no);
            return server.page(list.stream().filter(s -> Data.within(s.date, r.param("startDate"), r.param("endDate"))
                    && OvertimeApi.nameMatches(data, s, r.param("keyword")))
                    .map(s -> row("taskId", s.id, "staffNo", s.staffNo, "staffName", data.name(s.staffNo), "date", s.date,
                            "time", s.time, "reason", c.reasons.get(s.reason), "avatarUrl", HrServer.avatarUrl(data.staff(s.staffNo), r)))
                    .collect(Collectors.toList()), r.param("nextId"));
        });
        server.on("signcardApprovalDetail", r -> {
            Data.Signcard s = Data.find(data.signcards, r.param("taskId"));
            if (!s.hasStep(r.user.no)) {
                throw refuse("This sign card is not yours to approve");
            }
            return ok("", "data", detail(data, s, r));
        });
        server.on("approvalSigncardOperation", r -> {
            Data.Signcard s = Data.find(data.signcards, r.param("taskId"));
            if (!r.user.no.equals(s.awaiting())) {
                throw refuse("This sign card no longer awaits your approval");
            }
            boolean agree = "Y".equals(r.param("op"));
            data.decide(s, r.user, agree, r.param("remark"), "sign card for " + s.date + " " + s.time, "CR");
            if ("1".equals(s.status)) {
                Data.Punch p = new Data.Punch();
                p.staffNo = s.staffNo;
                p.date = s.date;
                p.time = s.time + ":00";
                p.termNo = s.termNo;
                p.address = c.terminals.get(s.termNo);
                p.remark = "Sign card: " + c.reasons.get(s.reason);
                data.punches.add(p);
            }
            return ok(agree ? "Approved" : "Refused");
        });
    }

    private static Map<String, Object> detail(Data data, Data.Signcard s, HrServer.Req r) {
        return row("taskId", s.id, "status", s.status, "staffNo", s.staffNo, "staffName", data.name(s.staffNo),
                "avatarUrl", HrServer.avatarUrl(data.staff(s.staffNo), r), "cardNo", s.cardNo, "date", s.date, "time", s.time,
                "termNo", data.company.terminals.get(s.termNo), "reason", data.company.reasons.get(s.reason), "remark", s.remark,
                "approval", HrServer.steps(data, s, r));
    }
}
