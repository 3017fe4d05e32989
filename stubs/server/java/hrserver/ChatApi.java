package hrserver;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static hrserver.HrServer.ok;
import static hrserver.HrServer.refuse;
import static hrserver.HrServer.row;

/**
 * HR server stand-in: the user's chat groups and a group's members. It asks the company's chat
 * server (company.xmppServer/xmppPort), logged in as the user: a group is a room of the MUC service
 * "conference." + host, its members are the room's owners and its description names the creator.
 */
class ChatApi {

    static void register(HrServer server) {
        Data data = server.data;
        server.on("groupList", r -> {
            List<Map<String, Object>> groups = new ArrayList<>();
            XMPPTCPConnection c = connect(data, r.user);
            try {
                for (HostedRoom room : MultiUserChat.getHostedRooms(c, "conference." + data.company.xmppServer)) {
                    List<String> members = members(c, room.getJid());
                    if (members.remove(r.user.no)) {
                        List<Data.Staff> all = new ArrayList<>();
                        all.add(r.user);
                        members.stream().map(data::staff).filter(java.util.Objects::nonNull).forEach(all::add);
                        groups.add(row("logname", r.user.no.toLowerCase(), "name", StringUtils.parseName(room.getJid()),
                                "type", "group", "groupNick", room.getName(),
                                "nick", all.stream().map(s -> s.chName).collect(Collectors.joining(",")),
                                "avatar", HrServer.GSON.toJson(all.stream().limit(9).map(s -> s.avatar).collect(Collectors.toList())),
                                "creator", MultiUserChat.getRoomInfo(c, room.getJid()).getDescription(),
                                "peopleNum", all.size(), "unreadNum", 0, "isExit", false));
                    }
                }
            } finally {
                c.disconnect();
            }
            return ok("", "data", groups, "hasMore", false);
        });
        server.on("chatGroupStaffs", r -> {
            for (Data.Staff s : data.staff) {
                if (s.no.equalsIgnoreCase(r.param("roomName"))) {
                    return ok("", "room_name", s.chName, "owner", "", "members", List.of(HrServer.staff(data, s, r)), "isExit", false);
                }
            }
            String jid = r.param("roomName") + "@conference." + data.company.xmppServer;
            XMPPTCPConnection c = connect(data, r.user);
            try {
                List<String> members = members(c, jid);
                boolean exit = !members.remove(r.user.no);
                String name = MultiUserChat.getHostedRooms(c, "conference." + data.company.xmppServer).stream()
                        .filter(h -> h.getJid().equals(jid)).map(HostedRoom::getName).findFirst().orElse(r.param("roomName"));
                return ok("", "room_name", name, "owner", MultiUserChat.getRoomInfo(c, jid).getDescription(),
                        "members", exit ? List.of() : members.stream().map(data::staff).filter(java.util.Objects::nonNull)
                                .map(s -> HrServer.staff(data, s, r)).collect(Collectors.toList()), "isExit", exit);
            } catch (XMPPException.XMPPErrorException e) {
                throw refuse("No such chat group");
            } finally {
                c.disconnect();
            }
        });
    }

    /** The staff numbers of the room's owners; empty when the user may not see them. */
    private static List<String> members(XMPPTCPConnection c, String room) throws Exception {
        List<String> list = new ArrayList<>();
        try {
            for (Affiliate a : new MultiUserChat(c, room).getOwners()) {
                list.add(StringUtils.parseName(a.getJid()).toUpperCase());
            }
        } catch (XMPPException.XMPPErrorException e) {
            // not an owner: not a member
        }
        return list;
    }

    private static XMPPTCPConnection connect(Data data, Data.Staff user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(data.company.xmppServer, data.company.xmppPort,
                data.company.xmppServer);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection c = new XMPPTCPConnection(config);
        try {
            c.connect();
            c.login(user.no.toLowerCase(), user.xmppPassword, "hrserver");
        } catch (Exception e) {
            c.disconnect();
            throw refuse("The chat server can't be reached");
        }
        return c;
    }
}
