package hrserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static hrserver.HrServer.ok;
import static hrserver.HrServer.refuse;
import static hrserver.HrServer.row;

/**
 * HR server stand-in: the share circle and help posts (kinds "1" and "2"), seen by their author
 * and receivers; forwards, comments and replies, praise, the user's collection, and deletes (a
 * deleted post, state "2", is seen only in the posts that forward it).
 */
class PostApi {

    static void register(HrServer server) {
        Data data = server.data;
        for (String kind : new String[]{"1", "2"}) {
            String name = "1".equals(kind) ? "share" : "help";
            server.on(name + "ListInfo", r -> {
                String keyword = r.param("keyword").toLowerCase();
                List<Data.Post> list = data.posts.stream().filter(p -> kind.equals(p.kind) && visible(p, r.user.no)
                        && ("1".equals(r.param("type")) ? p.collectors.contains(r.user.no) : true)
                        && p.content.toLowerCase().contains(keyword)
                        && Data.within(p.created.substring(0, 10), r.param("startDate"), r.param("endDate"))).collect(Collectors.toList());
                // newest first; within a minute, the later added first
                java.util.Collections.reverse(list);
                list.sort((a, b) -> b.created.compareTo(a.created));
                return server.page(list.stream().map(p -> json(data, p, r, false)).collect(Collectors.toList()), r.param("nextId"));
            });
            server.on(name + "Detail", r -> ok("", "data", json(data, post(data, r, r.param("id")), r, true)));
            server.on("save" + name.substring(0, 1).toUpperCase() + name.substring(1), r -> {
                publish(data, r, kind, "");
                return ok("Posted");
            });
            server.on(name + "Forward", r -> {
                Data.Post original = post(data, r, r.param("forwardId"));
                publish(data, r, kind, original.forwardOf.isEmpty() ? original.id : original.forwardOf);
                return ok("Forwarded");
            });
        }
        server.on("shareCollect", r -> {
            Data.Post p = post(data, r, r.param("id"));
            p.collectors.remove(r.user.no);
            if ("1".equals(r.param("status"))) {
                p.collectors.add(r.user.no);
            }
            return ok("1".equals(r.param("status")) ? "Collected" : "Uncollected");
        });
        server.on("shareDelete", r -> {
            Data.Post p = post(data, r, r.param("id"));
            if (!p.author.equals(r.user.no)) {
                throw refuse("Only its author can delete a post");
            }
            // kept for the posts that forward it, which show it deleted
            p.state = "2";
            return ok("Deleted");
        });
        server.on("replyDynamic", r -> {
            Data.Post p = post(data, r, r.param("commentId"));
            if (r.param("content").isEmpty() && r.files("pics").isEmpty() && r.files("audios").isEmpty()) {
                throw refuse("Write a comment");
            }
            Data.Comment c = new Data.Comment();
            c.id = data.nextId();
            c.author = r.user.no;
            c.content = r.param("content");
            c.created = Data.now();
            c.replyTo = data.staff(r.param("commentStaffNo")) == null ? "" : r.param("commentStaffNo");
            files(data, r, c.pics, c.audios);
            p.comments.add(c);
            return ok("Comment sent");
        });
        server.on("supportDig", r -> {
            Data.Post p = post(data, r, r.param("typeId").isEmpty() ? r.param("hid") : r.param("typeId"));
            p.praisers.remove(r.user.no);
            if ("1".equals(r.param("status"))) {
                p.praisers.add(r.user.no);
            }
            return ok("1".equals(r.param("status")) ? "Praised" : "Praise taken back");
        });
    }

    private static void publish(Data data, HrServer.Req r, String kind, String forwardOf) {
        List<String> receivers = Arrays.stream(r.param("receiverIds").split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        if (receivers.isEmpty() || receivers.stream().anyMatch(no -> data.staff(no) == null)) {
            throw refuse("Choose who receives it");
        }
        if (r.param("content").isEmpty() && r.files("pics").isEmpty() && r.files("audios").isEmpty() && forwardOf.isEmpty()) {
            throw refuse("Write something");
        }
        Data.Post p = new Data.Post();
        p.id = data.nextId();
        p.kind = kind;
        p.author = r.user.no;
        p.content = r.param("content");
        p.latlng = r.param("latlng");
        p.address = r.param("address");
        p.created = Data.now();
        p.forwardOf = forwardOf;
        p.receivers = receivers;
        files(data, r, p.pics, p.audios);
        data.posts.add(p);
    }

    /** Keeps the pictures and voice clips (their lengths in audioSecs, comma-joined). */
    private static void files(Data data, HrServer.Req r, List<String> pics, List<Data.Clip> audios) {
        r.files("pics").forEach(pic -> pics.add(data.store(pic, "jpg")));
        String[] secs = r.param("audioSecs").split(",");
        for (int i = 0; i < r.files("audios").size(); i++) {
            Data.Clip clip = new Data.Clip();
            clip.file = data.store(r.files("audios").get(i), "amr");
            clip.secs = i < secs.length ? secs[i].trim() : "";
            audios.add(clip);
        }
    }

    private static boolean visible(Data.Post p, String no) {
        return !"2".equals(p.state) && (p.author.equals(no) || p.receivers.contains(no));
    }

    private static Data.Post post(Data data, HrServer.Req r, String id) {
        return data.posts.stream().filter(p -> p.id.equals(id) && visible(p, r.user.no)).findFirst()
                .orElseThrow(() -> refuse("No such post"));
    }

    private static Map<String, Object> user(Data data, String no, HrServer.Req r) {
        Data.Staff s = data.staff(no);
        return row("userid", no, "name", s.chName, "photo", HrServer.avatarUrl(s, r));
    }

    /** A post as api.SharedListItem reads it; praisers as names in lists, as users in a detail. */
    private static Map<String, Object> json(Data data, Data.Post p, HrServer.Req r, boolean detail) {
        List<Map<String, Object>> comments = new ArrayList<>();
        for (Data.Comment c : p.comments) {
            Map<String, Object> json = row("commentid", c.id, "content", c.content, "timestamp", c.created,
                    "newuser", user(data, c.author, r), "imageinfo", images(c.pics, r), "audios", clips(c.audios, r));
            if (!c.replyTo.isEmpty()) {
                json.put("replyuserid", c.replyTo);
                json.put("replayUser", data.name(c.replyTo));
            }
            comments.add(json);
        }
        Map<String, Object> json = row("topicId", p.id, "type", Integer.parseInt(p.kind), "topic", p.content.split("\n")[0],
                "content", p.content, "praises", p.praisers.size(), "comments", p.comments.size(), "address", p.address,
                "latlng", p.latlng, "timestamp", p.created, "ispraise", p.praisers.contains(r.user.no), "state", p.state,
                "shareContentUrl", p.pics.isEmpty() ? "" : r.url(p.pics.get(0)), "newuser", user(data, p.author, r),
                "receivers", p.receivers.stream().map(no -> user(data, no, r)).collect(Collectors.toList()),
                "imageinfo", images(p.pics, r), "audios", clips(p.audios, r), "comment", comments,
                "iscollect", p.collectors.contains(r.user.no), "prise_list", p.praisers.stream()
                        .map(no -> detail ? user(data, no, r) : data.name(no)).collect(Collectors.toList()));
        data.posts.stream().filter(o -> o.id.equals(p.forwardOf)).findFirst()
                .ifPresent(o -> json.put("sharedlistitem", json(data, o, r, false)));
        return json;
    }

    private static List<Map<String, Object>> images(List<String> pics, HrServer.Req r) {
        return pics.stream().map(f -> row("thumb", r.url(f), "url", r.url(f))).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> clips(List<Data.Clip> audios, HrServer.Req r) {
        return audios.stream().map(a -> row("url", r.url(a.file), "secs", a.secs)).collect(Collectors.toList());
    }
}
