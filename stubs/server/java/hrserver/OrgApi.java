package hrserver;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static hrserver.HrServer.ok;
import static hrserver.HrServer.refuse;
import static hrserver.HrServer.row;

/**
 * HR server stand-in: the organisation tree and its staff, staff search, contacts, and profiles
 * (view, edit, avatar).
 */
class OrgApi {

    static void register(HrServer server) {
        Data data = server.data;
        server.on("contacts", r -> ok("", "data", data.staff.stream().filter(s -> s != r.user)
                .map(s -> HrServer.staff(data, s, r)).collect(Collectors.toList()), "hasMore", false));
        server.on("searchStaffs", r -> {
            String q = r.param("q").toLowerCase();
            List<Data.Staff> found = data.staff.stream().filter(s -> (s.chName + " " + s.enName + " " + s.no + " " + s.email)
                    .toLowerCase().contains(q) && s.no.compareTo(r.param("lastStaffNo")) > 0).collect(Collectors.toList());
            int to = Math.min(found.size(), data.pageSize);
            return ok("", "data", found.subList(0, to).stream().map(s -> HrServer.staff(data, s, r)).collect(Collectors.toList()),
                    "hasMore", to < found.size());
        });
        server.on("organList", r -> {
            Data.Org org = data.org(r.param("code"));
            if (org == null) {
                return ok("", "nodes", nodes(data, ""), "hasLevel", false, "hasStaffs", false);
            }
            List<Data.Org> chain = new ArrayList<>();
            for (Data.Org o = org; o != null; o = data.org(o.parent)) {
                chain.add(0, o);
            }
            Map<String, Object> reply = staffPage(data, r, org, "");
            reply.put("parents", chain.stream().map(o -> org(data, o)).collect(Collectors.toList()));
            List<Map<String, Object>> nodes = nodes(data, org.code);
            reply.put("nodes", nodes.isEmpty() ? null : nodes);
            reply.put("hasLevel", true);
            return reply;
        });
        server.on("organStaffs", r -> {
            Data.Org org = data.org(r.param("code"));
            if (org == null) {
                throw refuse("No such department");
            }
            return staffPage(data, r, org, r.param("lastStaffId"));
        });
        server.on("orgSearch", r -> {
            String key = r.param("key").toLowerCase();
            return ok("", "nodes", data.orgs.stream().filter(o -> o.label.toLowerCase().contains(key)).map(o -> org(data, o))
                            .collect(Collectors.toList()),
                    "staffs", data.staff.stream().filter(s -> (s.chName + " " + s.enName + " " + s.no + " " + s.position)
                            .toLowerCase().contains(key)).map(s -> HrServer.staff(data, s, r)).collect(Collectors.toList()),
                    "hasLevel", false, "hasStaffs", false);
        });
        server.on("profile", r -> {
            Data.Staff s = r.param("staffId").isEmpty() ? r.user : data.staff(r.param("staffId"));
            if (s == null) {
                throw refuse("No such staff member");
            }
            return profile(data, s, r);
        });
        server.on("profileEdit", r -> profile(data, r.user, r));
        server.on("modifyProfile", r -> {
            Data.Staff s = r.user;
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                Data.ProfileField f = fields(data, s).stream().filter(x -> x.id.equals(e.getKey())).findFirst().orElse(null);
                String v = e.getValue().trim();
                if (f == null || !f.status) {
                    throw refuse("This field can't be changed");
                }
                if ("S".equals(f.type) && !f.spec.containsKey(v) || "E".equals(f.type) && !v.isEmpty() && !v.contains("@")
                        || "D".equals(f.type) && !v.isEmpty() && !v.matches("\\d{4}-\\d\\d-\\d\\d")) {
                    throw refuse(f.name + ": invalid value");
                }
            }
            r.params.forEach((id, value) -> {
                String v = value.trim();
                switch (id) {
                    case "sex": s.sex = v; break;
                    case "date_of_birth": s.birth = v; break;
                    case "mobile_phone": s.mobile = v; break;
                    case "e_mail": s.email = v; break;
                    default: s.extra.put(id, v);
                }
            });
            return profile(data, s, r);
        });
        server.on("uploadAvatar", r -> {
            if (r.files("avatar").isEmpty()) {
                throw refuse("No picture");
            }
            byte[] jpeg = r.files("avatar").get(0);
            r.user.avatarFile = data.store(jpeg, "jpg");
            r.user.avatar = Base64.getEncoder().encodeToString(jpeg);
            return ok("Avatar changed", "avatar_b64", r.user.avatar, "avatar_big_url", r.url(r.user.avatarFile));
        });
    }

    /** The department's staff after lastStaffId (staff numbers in order), one page, with hasStaffs. */
    private static Map<String, Object> staffPage(Data data, HrServer.Req r, Data.Org org, String lastStaffId) {
        List<Data.Staff> list = data.staff.stream().filter(s -> org.code.equals(s.org) && s.no.compareTo(lastStaffId) > 0)
                .collect(Collectors.toList());
        int to = Math.min(list.size(), data.pageSize);
        return ok("", "staffs", list.subList(0, to).stream().map(s -> HrServer.staff(data, s, r)).collect(Collectors.toList()),
                "hasStaffs", to < list.size());
    }

    private static List<Map<String, Object>> nodes(Data data, String parent) {
        return data.orgs.stream().filter(o -> parent.equals(o.parent)).map(o -> org(data, o)).collect(Collectors.toList());
    }

    /** An org as models.Org reads it; pcodes are the codes of its parents from the top, comma-joined. */
    private static Map<String, Object> org(Data data, Data.Org o) {
        List<String> parents = new ArrayList<>();
        for (Data.Org p = data.org(o.parent); p != null; p = data.org(p.parent)) {
            parents.add(0, p.code);
        }
        return row("company", data.company.en_name, "label", o.label, "level", String.valueOf(parents.size() + 1),
                "code", o.code, "pcodes", String.join(",", parents));
    }

    /** The fixed fields (name, number, position and age can't be edited) and the company's own. */
    private static List<Data.ProfileField> fields(Data data, Data.Staff s) {
        List<Data.ProfileField> list = new ArrayList<>();
        list.add(field("staff_name", "Name", "N", false, null));
        list.add(field("staff_no", "Staff number", "N", false, null));
        list.add(field("sex", "Sex", "S", true, row("M", "Male", "F", "Female")));
        list.add(field("position", "Position", "N", false, null));
        list.add(field("age", "Age", "N", false, null));
        list.add(field("date_of_birth", "Date of birth", "D", true, null));
        list.add(field("mobile_phone", "Mobile", "P", true, null));
        list.add(field("e_mail", "E-mail", "E", true, null));
        list.addAll(data.profileFields);
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Data.ProfileField field(String id, String name, String type, boolean status, Map<String, ?> spec) {
        Data.ProfileField f = new Data.ProfileField();
        f.id = id;
        f.name = name;
        f.type = type;
        f.status = status;
        f.spec = (Map<String, String>) spec;
        return f;
    }

    private static Map<String, Object> profile(Data data, Data.Staff s, HrServer.Req r) {
        Map<String, Object> fixed = new java.util.LinkedHashMap<>();
        List<Map<String, Object>> own = new ArrayList<>();
        String age = s.birth == null || s.birth.isEmpty() ? "" : String.valueOf(Period.between(LocalDate.parse(s.birth), LocalDate.now()).getYears());
        for (Data.ProfileField f : fields(data, s)) {
            String value;
            switch (f.id) {
                case "staff_name": value = s.chName; break;
                case "staff_no": value = s.no; break;
                case "sex": value = s.sex; break;
                case "position": value = s.position; break;
                case "age": value = age; break;
                case "date_of_birth": value = s.birth; break;
                case "mobile_phone": value = s.mobile; break;
                case "e_mail": value = s.email; break;
                default: value = s.extra.getOrDefault(f.id, "");
            }
            String content = f.spec != null ? f.spec.getOrDefault(value, "") : value;
            Map<String, Object> json = row("id", f.id, "name", f.name, "type", f.type, "status", f.status, "content", content);
            if (f.spec != null) {
                json.put("spec", f.spec);
            }
            if (data.profileFields.contains(f)) {
                own.add(json);
            } else {
                fixed.put(f.id, json);
            }
        }
        return ok("", "avatar_b64", s.avatar, "avatar_big_url", r.url(s.avatarFile), "hasXmpp", true,
                "fixedFields", fixed, "fields", own);
    }
}
