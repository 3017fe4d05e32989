package hrserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static hrserver.HrServer.ok;
import static hrserver.HrServer.refuse;

/** HR server stand-in: login, the user's modules, approval counts, push registration, password change and feedback. */
class AccountApi {

    static void register(HrServer server) {
        Data data = server.data;
        server.on("login", r -> {
            Data.Staff s = null;
            for (Data.Staff each : data.staff) {
                if (each.login.equalsIgnoreCase(r.param("user")) || each.no.equalsIgnoreCase(r.param("user"))) {
                    s = each;
                }
            }
            if (s == null || !s.password.equals(r.params.get("pass"))) {
                throw refuse("Wrong user name or password");
            }
            Map<String, Object> company = new java.util.HashMap<>();
            company.put("ch_name", data.company.ch_name);
            company.put("en_name", data.company.en_name);
            return ok("", "staff_no", s.no, "name", s.names(), "company", company, "avatar_b64", s.avatar,
                    "xmpp_server", data.company.xmppServer, "xmpp_port", data.company.xmppPort,
                    "x_secret", s.xmppPassword, "info_portal", r.base + "info.html", "user_model", modules(data, s));
        });
        server.on("moduleControl", r -> ok("", "data", modules(data, r.user)));
        server.on("approvalPermNew", r -> {
            String no = r.user.no;
            boolean manager = !data.subordinates(no).isEmpty();
            int car = data.awaiting(data.signcards, no).size();
            int att = data.awaiting(data.overtimes, no).size();
            int lea = data.awaiting(data.leaves, no).size();
            long messages = data.messages.stream().filter(m -> m.staffNo.equals(no)).count();
            return ok("", "CAR", perm(manager, car), "ATT", perm(manager, att), "LEA", perm(manager, lea),
                    "TASK", perm(manager, car + att + lea + messages));
        });
        server.on("upgrade", r -> ok("", "version", data.company.appVersion, "url", r.url(data.company.appFile)));
        server.on("push", r -> {
            if (r.flag("cancel")) {
                data.pushClients.remove(r.user.no);
                return ok("Push notifications off");
            }
            if (r.param("clientId").isEmpty()) {
                throw refuse("No push client id");
            }
            data.pushClients.put(r.user.no, r.param("clientId"));
            return ok("Push notifications on");
        });
        server.on("modifyPassword", r -> {
            if (!r.user.password.equals(r.params.get("oldPass"))) {
                throw refuse("The current password is wrong");
            }
            if (r.param("newPass").isEmpty()) {
                throw refuse("Enter a new password");
            }
            r.user.password = r.params.get("newPass");
            return ok("Password changed");
        });
        server.on("feedback", r -> {
            if (r.param("content").isEmpty()) {
                throw refuse("Write your feedback");
            }
            data.feedback.computeIfAbsent(r.user.no, k -> new ArrayList<>()).add(r.param("content"));
            return ok("Thank you for your feedback");
        });
    }

    static List<String> modules(Data data, Data.Staff s) {
        List<String> list = new ArrayList<>(data.company.modules);
        list.addAll(s.modules);
        return list;
    }

    private static Map<String, Object> perm(boolean manager, long count) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("hasSubordinates", manager);
        map.put("count", String.valueOf(count));
        return map;
    }
}
