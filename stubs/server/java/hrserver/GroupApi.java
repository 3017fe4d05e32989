package hrserver;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static hrserver.HrServer.ok;
import static hrserver.HrServer.refuse;
import static hrserver.HrServer.row;

/**
 * HR server stand-in: the user's work groups. Group "" is "my work group", the colleagues the user
 * added; named groups hold some of them.
 */
class GroupApi {

    static void register(HrServer server) {
        Data data = server.data;
        server.on("groups", r -> ok("", "groups", data.groups.stream().filter(g -> g.owner.equals(r.user.no))
                .map(g -> row("id", g.id, "name", g.name)).collect(Collectors.toList())));
        server.on("groupAdd", r -> {
            Data.Group g = new Data.Group();
            g.id = "G" + data.nextId();
            g.owner = r.user.no;
            g.name = name(data, r, null);
            data.groups.add(g);
            return ok("Group created", "id", g.id, "name", g.name);
        });
        server.on("groupModify", r -> {
            Data.Group g = group(data, r, r.param("id"));
            g.name = name(data, r, g);
            return ok("Group renamed", "id", g.id, "name", g.name);
        });
        server.on("groupDel", r -> {
            data.groups.remove(group(data, r, r.param("id")));
            return ok("Group deleted");
        });
        server.on("groupStaffs", r -> ok("", "staffs", members(data, r).stream().map(no -> HrServer.staff(data, data.staff(no), r))
                .collect(Collectors.toList())));
        server.on("groupStaffsAdd", r -> {
            List<String> members = members(data, r);
            for (String no : ids(r)) {
                if (data.staff(no) == null || no.equals(r.user.no)) {
                    throw refuse("No such colleague");
                }
                for (List<String> list : Arrays.asList(data.pool(r.user.no), members)) {
                    if (!list.contains(no)) {
                        list.add(no);
                    }
                }
            }
            return ok("Added to the work group");
        });
        server.on("groupStaffsDel", r -> {
            List<String> ids = ids(r);
            members(data, r).removeAll(ids);
            if (r.param("groupId").isEmpty()) {
                data.groups.stream().filter(g -> g.owner.equals(r.user.no)).forEach(g -> g.members.removeAll(ids));
            }
            return ok("Removed from the work group");
        });
    }

    /** The members of the group "groupId" ("" the user's pool). */
    private static List<String> members(Data data, HrServer.Req r) {
        return r.param("groupId").isEmpty() ? data.pool(r.user.no) : group(data, r, r.param("groupId")).members;
    }

    private static Data.Group group(Data data, HrServer.Req r, String id) {
        return data.groups.stream().filter(g -> g.id.equals(id) && g.owner.equals(r.user.no)).findFirst()
                .orElseThrow(() -> refuse("No such work group"));
    }

    private static String name(Data data, HrServer.Req r, Data.Group self) {
        String name = r.param("name");
        if (name.isEmpty()) {
            throw refuse("Enter the group's name");
        }
        if (data.groups.stream().anyMatch(g -> g != self && g.owner.equals(r.user.no) && g.name.equals(name))) {
            throw refuse("You have a group of that name");
        }
        return name;
    }

    private static List<String> ids(HrServer.Req r) {
        return Arrays.stream(r.param("staffIds").split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
