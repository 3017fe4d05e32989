package hrserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static hrserver.HrServer.ok;
import static hrserver.HrServer.refuse;
import static hrserver.HrServer.row;

/**
 * HR server stand-in: the task tab (to-dos are the applications awaiting the user's approval and
 * the messages; messages tell applicants of decisions) and the company's announcements.
 */
class TaskApi {

    static void register(HrServer server) {
        Data data = server.data;
        server.on("taskList", r -> {
            String no = r.user.no;
            List<Map<String, Object>> rows = new ArrayList<>();
            // Status "1" lists the messages; the to-dos ("0") are the messages and the awaited approvals.
            for (Data.Message m : data.messages) {
                if (m.staffNo.equals(no)) {
                    rows.add(task(m.taskNo, no, m.created, m.remrk, "MY", m.linkClass, m.linkId, no));
                }
            }
            if (!"1".equals(r.param("status"))) {
                for (Data.Leave l : data.awaiting(data.leaves, no)) {
                    rows.add(task("LV" + l.id, no, l.created, who(data, l) + " applied for " + data.leaveType(l.code).desc + " "
                            + l.from + " - " + l.to + " (" + l.num + data.leaveType(l.code).unit + ")", "MG", "LV", l.id, l.staffNo));
                }
                for (Data.Overtime o : data.awaiting(data.overtimes, no)) {
                    rows.add(task("OT" + o.id, no, o.created, who(data, o) + " applied for overtime on " + o.date + " "
                            + o.startTime + "-" + o.endTime, "MG", "OT", o.id, o.staffNo));
                }
                for (Data.Signcard s : data.awaiting(data.signcards, no)) {
                    rows.add(task("CR" + s.id, no, s.created, who(data, s) + " applied for a sign card for " + s.date + " "
                            + s.time, "MG", "CR", s.id, s.staffNo));
                }
            }
            String keyword = r.param("keyword").toLowerCase();
            rows.removeIf(t -> !Data.within((String) t.get("date"), r.param("startDate"), r.param("endDate"))
                    || !((String) t.get("remrk")).toLowerCase().contains(keyword));
            rows.sort((a, b) -> (b.get("date") + " " + b.get("time")).compareTo(a.get("date") + " " + a.get("time")));
            return server.page(rows, r.param("nextId"));
        });
        server.on("taskDelete", r -> {
            if (!r.user.no.equals(r.param("staffNo"))
                    || !data.messages.removeIf(m -> m.staffNo.equals(r.user.no) && m.taskNo.equals(r.param("taskNo")))) {
                throw refuse("No such message");
            }
            return ok("Message deleted");
        });
        server.on("announcementList", r -> {
            String keyword = r.param("keyword").toLowerCase();
            List<Data.Notice> list = data.notices.stream().filter(n -> n.title.toLowerCase().contains(keyword)
                    && Data.within(n.date, r.param("startDate"), r.param("endDate"))).collect(Collectors.toList());
            list.sort((a, b) -> (b.date + b.time).compareTo(a.date + a.time));
            return server.page(list.stream().map(n -> row("messageNo", n.no, "messageTitle", n.title, "messageDate", n.date,
                    "messageTime", n.time, "messageAttach", r.url(n.attach))).collect(Collectors.toList()), r.param("nextId"));
        });
        server.on("messageDetail", r -> {
            for (Data.Notice n : data.notices) {
                if (n.no.equals(r.param("messageNo"))) {
                    return ok("", "data", row("messageNo", n.no, "messageTitle", n.title, "messageContent", n.content,
                            "messageName", n.publisher, "messageDate", n.date, "messageTime", n.time,
                            "messageAttach", r.url(n.attach), "messageAttachPath", n.attachName));
                }
            }
            throw refuse("No such announcement");
        });
    }

    private static String who(Data data, Data.Apply a) {
        return "<b>" + data.name(a.staffNo) + "</b>";
    }

    private static Map<String, Object> task(String taskNo, String no, String created, String remrk, String linkType,
                                            String linkClass, String linkId, String linkStaffNo) {
        return row("taskNo", taskNo, "staffNo", no, "date", created.substring(0, 10), "time", created.substring(11),
                "remrk", remrk, "isLink", true, "linkType", linkType, "linkClass", linkClass, "linkId", linkId,
                "linkStaffNo", linkStaffNo);
    }
}
