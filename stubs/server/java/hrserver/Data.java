package hrserver;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The HR server stand-in's state, in memory: read from stubs/server/hr-data.json (on the test class
 * path) at start and changed by the endpoints.
 */
public class Data {

    public Company company;
    /** Rows per page of the paged lists. */
    public int pageSize = 10;
    public List<Staff> staff = new ArrayList<>();
    /** The organisation tree: departments with the code of their parent ("" at the top). */
    public List<Org> orgs = new ArrayList<>();
    /** The company's own profile fields beyond the fixed ones (Staff.extra holds the values). */
    public List<ProfileField> profileFields = new ArrayList<>();
    public List<LeaveType> leaveTypes = new ArrayList<>();
    /** Balance adjustments and leave taken that HR recorded, per staff and leave type. */
    public List<LeaveRecord> leaveAdjusts = new ArrayList<>(), leaveUses = new ArrayList<>();
    /** Each user's work group pool ("my work group", staff numbers) and named work groups. */
    public Map<String, List<String>> pools = new HashMap<>();
    public List<Group> groups = new ArrayList<>();
    public List<Leave> leaves = new ArrayList<>();
    public List<Overtime> overtimes = new ArrayList<>();
    public List<Signcard> signcards = new ArrayList<>();
    public List<Punch> punches = new ArrayList<>();
    public List<Notice> notices = new ArrayList<>();
    /** Salary items (id and label; the last, "NET", is the sum of the others) and the monthly slips. */
    public List<SalaryItem> salaryItems = new ArrayList<>();
    public List<Slip> slips = new ArrayList<>();
    /** Share circle and help posts. */
    public List<Post> posts = new ArrayList<>();
    public List<Questionnaire> questionnaires = new ArrayList<>();
    /** Notification messages (the task tab's second list). */
    public List<Message> messages = new ArrayList<>();
    /** Push client id per staff number (api/push). */
    public Map<String, String> pushClients = new HashMap<>();
    /** Feedback on the app (api/feedback) per staff number. */
    public Map<String, List<String>> feedback = new HashMap<>();
    /** Files of the seed (name to text, or to "base64:..."); served with the uploads under files/. */
    Map<String, String> textFiles = new HashMap<>();
    public transient Map<String, byte[]> files = new HashMap<>();
    int seq = 1000;

    public static class Company {
        public String code, ch_name, en_name, info, xmppServer;
        public int xmppPort;
        /** Overtime types, shifts, punch terminals and sign-card reasons: key to label. */
        public Map<String, String> overtimeTypes = new HashMap<>(), shifts = new HashMap<>(), terminals = new HashMap<>(),
                reasons = new HashMap<>();
        /** Shift key to its work time "HH:mm-HH:mm". */
        public Map<String, String> shiftTimes = new HashMap<>();
        /** Where the app may punch: polygons "lng,lat,,lng,lat,,..." joined by "#"; "" anywhere. */
        public String fences = "";
        /** Modules every user has; Staff.modules adds more. */
        public List<String> modules = new ArrayList<>();
        /** The newest app version, and its file under files/ ("" none), for the update check. */
        public String appVersion = "", appFile = "";
    }

    public static class Staff {
        public String no, login, password, xmppPassword, chName, enName, sex, position, birth, mobile, email;
        /** Organisation code and the staff number of the direct manager. */
        public String org, manager, cardNo = "", shift = "DAY";
        public List<String> modules = new ArrayList<>();
        /** Avatar as base64, and its file under files/. */
        public String avatar = "", avatarFile = "";
        /** Values of the company's profile fields (for "S" fields the option id). */
        public Map<String, String> extra = new HashMap<>();
        /** Asked for before salary slips are shown ("" = not asked). */
        public String salaryPassword = "";

        public Map<String, String> names() {
            Map<String, String> m = new HashMap<>();
            m.put("ch_name", chName);
            m.put("en_name", enName);
            return m;
        }
    }

    /** A named work group of its owner; its members are also in the owner's pool. */
    public static class Group {
        public String id, owner, name;
        public List<String> members = new ArrayList<>();
    }

    public static class Org {
        public String code, label, parent = "";
    }

    /** type "N" text, "P" phone, "E" e-mail, "D" date, "S" select (spec: option id to label); status = editable. */
    public static class ProfileField {
        public String id, name, type;
        public boolean status;
        public Map<String, String> spec;
    }

    /**
     * A leave type with its rules and each staff member's allocation; unit is the shown unit,
     * unitCode "D" (days) or "H" (hours); date is the balance's expiry date.
     */
    public static class LeaveType {
        public String code, desc, unit, unitCode, date, remark = "";
        public boolean enable = true, isDurationModify, noteRequire, ccRequire, picRequire, picShow;
        public double durationMin, lastBal, yearAssign, curAssign;
    }

    public static class LeaveRecord {
        public String staffNo, code, from, to, remark = "";
        public double num;
    }

    /** One approval step of an application. */
    public static class Step {
        public String staffNo, level = "1", status = "0", remark = "", date = "";
    }

    /** An application that a manager approves: status "0" pending, "1" approved, "2" refused. */
    public static class Apply {
        public String id, staffNo, status = "0", created, remark = "";
        public List<Step> steps = new ArrayList<>();

        /** The staff number whose decision is awaited, or null. */
        public String awaiting() {
            for (Step s : steps) {
                if ("0".equals(status) && "0".equals(s.status)) {
                    return s.staffNo;
                }
            }
            return null;
        }

        public boolean hasStep(String no) {
            return steps.stream().anyMatch(s -> s.staffNo.equals(no));
        }

        public boolean decidedBy(String no) {
            return steps.stream().anyMatch(s -> s.staffNo.equals(no) && !"0".equals(s.status));
        }
    }

    /** A leave application; unit "D" all day (dates) or "T" timed ("yyyy-MM-dd HH:mm"). */
    public static class Leave extends Apply {
        public String code, unit = "D", from, to, num, cc = "", fromTaskId = "0";
        public List<String> pics = new ArrayList<>();
    }

    public static class Overtime extends Apply {
        public String type, shift = "", date, startTime, endTime, hours, deductHours = "0", pic = "";
        public String convertLeaveCode = "", convertHours = "", convertRemark = "";
        public boolean outOt;
    }

    /** A sign card: a missed punch at date and time ("HH:mm"). */
    public static class Signcard extends Apply {
        public String cardNo, date, time, termNo, reason;
    }

    /** A punch (clock-in) of staffNo at date ("yyyy-MM-dd") and time ("HH:mm:ss"). */
    public static class Punch {
        public String staffNo, date, time, termNo = "", address = "", remark = "", longitude = "", latitude = "";
        public List<String> pics = new ArrayList<>();
    }

    public static class SalaryItem {
        public String value, label;
    }

    /** One month's slip ("yyyy-MM"): the amounts in the order of salaryItems, without the net pay. */
    public static class Slip {
        public String staffNo, month;
        public List<Double> pay = new ArrayList<>();
    }

    /** A share (kind "1") or help (kind "2") post; forwardOf is the id of the forwarded post. */
    public static class Post {
        public String id, kind, author, content = "", latlng = "", address = "", created, forwardOf = "", state = "1";
        public List<String> receivers = new ArrayList<>(), praisers = new ArrayList<>(), collectors = new ArrayList<>();
        public List<String> pics = new ArrayList<>();
        public List<Clip> audios = new ArrayList<>();
        public List<Comment> comments = new ArrayList<>();
    }

    /** A comment on a post; replyTo is the staff number answered ("" none). */
    public static class Comment {
        public String id, author, content, created, replyTo = "";
        public List<String> pics = new ArrayList<>();
        public List<Clip> audios = new ArrayList<>();
    }

    /** A voice clip: its file and length in seconds. */
    public static class Clip {
        public String file, secs;
    }

    /** A questionnaire open from startTime to endTime ("yyyy-MM-dd"); answers by staff number. */
    public static class Questionnaire {
        public String id, title, startTime, endTime;
        public List<Question> questions = new ArrayList<>();
        public Map<String, List<String>> answers = new HashMap<>();
    }

    public static class Question {
        public String text;
        public List<String> options = new ArrayList<>();
    }

    /** An announcement; attach is a file under files/ ("" none), attachName its shown name. */
    public static class Notice {
        public String no, title, content, publisher, date, time, attach = "", attachName = "";
    }

    /** A notification message for staffNo, linking to one of its applications. */
    public static class Message {
        public String taskNo, staffNo, created, remrk, linkClass, linkId;
    }

    /** Records the approver's decision and tells the applicant with a message. */
    void decide(Apply a, Staff by, boolean agree, String remark, String what, String linkClass) {
        for (Step step : a.steps) {
            if (step.staffNo.equals(by.no) && "0".equals(step.status)) {
                step.status = agree ? "1" : "2";
                step.remark = remark;
                step.date = now();
            }
        }
        if (!agree || a.awaiting() == null) {
            a.status = agree ? "1" : "2";
        }
        Message m = new Message();
        m.taskNo = nextId();
        m.staffNo = a.staffNo;
        m.created = now();
        m.remrk = "Your " + what + " was <b>" + (agree ? "approved" : "refused") + "</b> by " + by.chName
                + (remark.isEmpty() ? "" : ": " + remark);
        m.linkClass = linkClass;
        m.linkId = a.id;
        messages.add(m);
    }

    /** The application with that id, else a refusal. */
    static <T extends Apply> T find(List<T> applies, String id) {
        for (T a : applies) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        throw HrServer.refuse("No such application");
    }

    /**
     * Whether a "yyyy-MM-dd" date lies within start and end; a bound that is no date is open: "",
     * or the text the app's date fields show while no date is picked (the app blanks only "无").
     */
    static boolean within(String date, String start, String end) {
        return (!isDate(start) || date.compareTo(start) >= 0) && (!isDate(end) || date.compareTo(end) <= 0);
    }

    private static boolean isDate(String text) {
        return text.matches("\\d{4}-\\d{2}-\\d{2}.*");
    }

    public List<String> pool(String no) {
        return pools.computeIfAbsent(no, k -> new ArrayList<>());
    }

    public Org org(String code) {
        for (Org o : orgs) {
            if (o.code.equals(code)) {
                return o;
            }
        }
        return null;
    }

    public LeaveType leaveType(String code) {
        for (LeaveType t : leaveTypes) {
            if (t.code.equals(code)) {
                return t;
            }
        }
        return null;
    }

    static Data load() {
        try (Reader in = new InputStreamReader(Data.class.getResourceAsStream("/hr-data.json"), StandardCharsets.UTF_8)) {
            Data d = HrServer.GSON.fromJson(in, Data.class);
            d.files = new HashMap<>();
            d.textFiles.forEach((k, v) -> d.files.put(k, v.startsWith("base64:")
                    ? java.util.Base64.getDecoder().decode(v.substring(7)) : v.getBytes(StandardCharsets.UTF_8)));
            return d;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Staff staff(String no) {
        for (Staff s : staff) {
            if (s.no.equals(no)) {
                return s;
            }
        }
        return null;
    }

    public String name(String no) {
        Staff s = staff(no);
        return s == null ? "" : s.chName;
    }

    /** Staff whose chain of managers includes no. */
    public List<Staff> subordinates(String no) {
        return staff.stream().filter(s -> managers(s.no).contains(no)).collect(Collectors.toList());
    }

    /** The chain of managers above no, nearest first. */
    public List<String> managers(String no) {
        List<String> list = new ArrayList<>();
        Staff s = staff(no);
        while (s != null && s.manager != null && !s.manager.isEmpty() && !list.contains(s.manager)) {
            list.add(s.manager);
            s = staff(s.manager);
        }
        return list;
    }

    /** Applications of one kind that await no's decision, newest first. */
    public <T extends Apply> List<T> awaiting(List<T> applies, String no) {
        return newestFirst(applies.stream().filter(a -> no.equals(a.awaiting())).collect(Collectors.toList()));
    }

    /** Sorts applications by creation time, newest first. */
    static <T extends Apply> List<T> newestFirst(List<T> list) {
        java.util.Collections.reverse(list);
        list.sort((a, b) -> b.created.compareTo(a.created));
        return list;
    }

    /** Keeps an uploaded file; returns its name under files/. */
    String store(byte[] content, String ext) {
        String name = "f" + nextId() + "." + ext;
        files.put(name, content);
        return name;
    }

    String nextId() {
        return String.valueOf(++seq);
    }

    /** A number as the app shows it: "2", "1.5". */
    static String num(double n) {
        return n == Math.rint(n) ? String.valueOf((long) n) : String.valueOf(Math.round(n * 100) / 100.0);
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }
}
