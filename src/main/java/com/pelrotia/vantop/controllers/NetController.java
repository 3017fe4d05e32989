/*
 * Turns each server operation into one typed Java call: the account held by PreferencesController
 * supplies the base address and the identity headers, and the inherited get, post, postHttp and
 * postForm helpers carry out the request. Replies come back in three forms: mapped straight onto a
 * model class or a raw Map, wrapped in an Entity, or as body text in Entity.responce that a shared
 * Gson instance parses into a generic ListEntity. Calls that upload pictures or audio build an
 * ordered part map with texts, add files through files and jpeg, and wrap it with multipart before
 * posting. The account is read anew on each request, so a changed account applies to the next call
 * without rebuilding this controller.
 */
package com.pelrotia.vantop.controllers;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelrotia.vantop.common.URLAddr;
import com.pelrotia.vantop.models.ChatGroupStaffs;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.ListEntity;
import com.pelrotia.vantop.models.OrgData;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.models.StaffListInfo;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.models.Vacation;
import com.pelrotia.vantop.models.Workgroup;
import com.pelrotia.vantop.models.Workgroups;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import roboguice.util.Strings;

/**
 * Every REST call of the app. Login is URLAddr.URL_LOGIN; each other method foo(..) calls
 * "api/foo" with its parameters, named as here, in the query string, or, when it carries pictures
 * or audio, as multipart/form-data parts. Every request says who asks in its headers.
 */
public class NetController extends NetConnection {
    /**
     * Gson keeps no per-call state, so one static instance serves every parse in this class.
     */
    private static final Gson GSON = new Gson();
    /**
     * Read at every request instead of being copied into fields here, so URLs and headers always
     * follow the account stored at that moment.
     */
    private final PreferencesController pref;

    /**
     * Built by Guice injection; the connectivity manager and RestTemplate go to NetConnection, and
     * only the preferences are kept here.
     */
    @Inject
    public NetController(ConnectivityManager connectivityManager, PreferencesController pref, RestTemplate restTemplate) {
        super(connectivityManager, restTemplate);
        this.pref = pref;
    }

    /**
     * Resolves a relative path such as "api/contacts" through the stored account, which is why
     * every path in this class is written without a host.
     */
    @Override
    String getUrl(String uri) {
        return pref.getAccount().getUrl(uri);
    }

    /**
     * Each request asks for JSON and names its sender; the same four identity headers go on every
     * call, including login.
     */
    @Override
    void setHeaders(HttpHeaders httpHeaders) {
        UserAccount account = pref.getAccount();
        httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // Strings.toString turns a null uid or customer code into "" instead of the text "null",
        // so the header is always present.
        httpHeaders.set("uid", Strings.toString(account.uid));
        httpHeaders.set("customerCode", Strings.toString(account.customerCode));
        httpHeaders.set("lang", account.getLanguage());
        httpHeaders.set("version", URLAddr.API_VERSION);
    }

    /**
     * RestTemplate fills {name} placeholders from the varargs by position, not by name, so user,
     * pass and https must stay in this order; the same rule holds for every templated call below.
     */
    public UserAccount login(String user, String pass, String https) {
        return post(URLAddr.URL_LOGIN + "?user={user}&pass={pass}&https={https}", UserAccount.class, user, pass, https);
    }

    /**
     * The keys of the modules the company has switched on, or null when the reply has none.
     */
    @SuppressWarnings("unchecked")
    public List<String> moduleControl() {
        // The cast to List is checked when it runs, so a non-list "data" entry throws
        // ClassCastException here; the String element type is not checked, so a non-string item
        // only fails where it is read as a String.
        return (List<String>) get("api/moduleControl", Map.class).get("data");
    }

    public ListEntity<Staff> contacts() {
        // get without a reply type yields an Entity whose responce field holds the body text; the
        // anonymous TypeToken subclass keeps ListEntity<Staff> at run time, which a class literal
        // would lose to erasure.
        return GSON.fromJson(get("api/contacts").responce, new TypeToken<ListEntity<Staff>>() {}.getType());
    }

    public ListEntity<Staff> searchStaffs(String lastStaffNo, String q) {
        // Parsed the same way as contacts; lastStaffNo and q fill the two placeholders in that
        // order.
        return GSON.fromJson(get("api/searchStaffs?lastStaffNo={lastStaffNo}&q={q}", lastStaffNo, q).responce,
                new TypeToken<ListEntity<Staff>>() {}.getType());
    }

    /**
     * Same parsing as contacts, with ChatGroup as the element type.
     */
    public ListEntity<ChatGroup> groupList() {
        return GSON.fromJson(get("api/groupList").responce, new TypeToken<ListEntity<ChatGroup>>() {}.getType());
    }

    public ListEntity<Vacation> vacations() {
        return GSON.fromJson(get("api/vacations").responce, new TypeToken<ListEntity<Vacation>>() {}.getType());
    }

    public Map groupStaffsAdd(String groupId, List<String> staffIds) {
        // The id list becomes one comma-joined query value through join, so ["7", "9"] is sent as
        // staffIds=7,9; a null or empty list sends an empty value.
        return post("api/groupStaffsAdd?groupId={groupId}&staffIds={staffIds}", Map.class, groupId, join(staffIds));
    }

    public Map groupStaffsDel(String groupId, List<String> staffIds) {
        // Same request shape as groupStaffsAdd, sent to the delete path.
        return post("api/groupStaffsDel?groupId={groupId}&staffIds={staffIds}", Map.class, groupId, join(staffIds));
    }

    public Map modifyProfile(MultiValueMap<String, String> form) {
        // The caller's form map is passed on unchanged; which fields it holds is decided by the
        // caller.
        return postForm("api/modifyProfile", form);
    }

    public Map uploadAvatar(Bitmap avatar) {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
        // One part named "avatar" carrying the bitmap as a JPEG file called avatar.jpg.
        parts.add("avatar", jpeg(avatar, "avatar.jpg"));
        return post("api/uploadAvatar", multipart(parts), Map.class);
    }

    public Entity apply(String taskId, String code, String unit, String startDate, String startTime, String endDate, String endTime,
                        String duration, String approverStaffNo, String note, String cc, Bitmap pic) {
        // texts keeps these pairs in this order and turns any null argument into "", so every
        // field is sent even when blank.
        MultiValueMap<String, Object> parts = texts("taskId", taskId, "code", code, "unit", unit, "startDate", startDate,
                "startTime", startTime, "endDate", endDate, "endTime", endTime, "duration", duration,
                "approverStaffNo", approverStaffNo, "note", note, "cc", cc);
        // The picture part is added only when a bitmap is given; otherwise the form carries text
        // parts alone.
        if (pic != null) {
            parts.add("pic", jpeg(pic, "pic.jpg"));
        }
        return post("api/apply", multipart(parts), Entity.class);
    }

    public Entity saveAttendance(String cardNo, String termNo, String longitude, String latitude, String address, String remark,
                                 List<Bitmap> pics) {
        MultiValueMap<String, Object> parts = texts("cardNo", cardNo, "termNo", termNo, "longitude", longitude,
                "latitude", latitude, "address", address, "remark", remark);
        // Pictures only: null stands in the audio slot, and files skips a null list.
        return post("api/saveAttendance", multipart(files(parts, pics, null)), Entity.class);
    }

    public Entity saveShare(String receiverIds, String content, String latlng, String address, List<Bitmap> pics, List<File> audios,
                            String audioSecs) {
        // Text fields come first, then each picture as a "pics" part and each recording as an
        // "audios" part; audioSecs travels as plain text.
        MultiValueMap<String, Object> parts = texts("receiverIds", receiverIds, "content", content, "latlng", latlng,
                "address", address, "audioSecs", audioSecs);
        return post("api/saveShare", multipart(files(parts, pics, audios)), Entity.class);
    }

    public Entity shareForward(String receiverIds, String content, String latlng, String address, String forwardId, List<Bitmap> pics,
                               List<File> audios) {
        // Same layout as saveShare, carrying forwardId in place of audioSecs.
        MultiValueMap<String, Object> parts = texts("receiverIds", receiverIds, "content", content, "latlng", latlng,
                "address", address, "forwardId", forwardId);
        return post("api/shareForward", multipart(files(parts, pics, audios)), Entity.class);
    }

    public Entity saveHelp(String receiverIds, String content, String latlng, String address, List<Bitmap> pics, List<File> audios,
                           String audioSecs) {
        // Identical part layout to saveShare, posted to the help path.
        MultiValueMap<String, Object> parts = texts("receiverIds", receiverIds, "content", content, "latlng", latlng,
                "address", address, "audioSecs", audioSecs);
        return post("api/saveHelp", multipart(files(parts, pics, audios)), Entity.class);
    }

    public Entity helpForward(String receiverIds, String content, String latlng, String address, String forwardId, List<Bitmap> pics,
                              List<File> audios) {
        // Same layout as shareForward, posted to the help forwarding path.
        MultiValueMap<String, Object> parts = texts("receiverIds", receiverIds, "content", content, "latlng", latlng,
                "address", address, "forwardId", forwardId);
        return post("api/helpForward", multipart(files(parts, pics, audios)), Entity.class);
    }

    public Entity replyDynamic(String staffNo, String content, String commentType, String commentId, String commentStaffNo,
                               List<Bitmap> pics, List<File> audios, String audioSecs) {
        // Six text fields, then any pictures and recordings through files, exactly as in
        // saveShare.
        MultiValueMap<String, Object> parts = texts("staffNo", staffNo, "content", content, "commentType", commentType,
                "commentId", commentId, "commentStaffNo", commentStaffNo, "audioSecs", audioSecs);
        return post("api/replyDynamic", multipart(files(parts, pics, audios)), Entity.class);
    }

    public Map push(boolean cancel, String clientId) {
        // The boolean is expanded into the query by its string form, "true" or "false".
        return post("api/push?cancel={cancel}&clientId={clientId}", Map.class, cancel, clientId);
    }

    public Map modifyPassword(String oldPass, String newPass) {
        // Both values go into the query string; template expansion URL-encodes them, so characters
        // such as & or spaces in a password do not break the query.
        return post("api/modifyPassword?oldPass={oldPass}&newPass={newPass}", Map.class, oldPass, newPass);
    }

    public Map feedback(String content) {
        return post("api/feedback?content={content}", Map.class, content);
    }

    public Map approvalPermNew() {
        return get("api/approvalPermNew", Map.class);
    }

    public Map profile(String staffId) {
        return get("api/profile?staffId={staffId}", Map.class, staffId);
    }

    public Map profileEdit() {
        return get("api/profileEdit", Map.class);
    }

    public Map salary(String month, String password) {
        // month and password fill the placeholders positionally, like every templated call here.
        return get("api/salary?month={month}&password={password}", Map.class, month, password);
    }

    public Map salaryYear() {
        return get("api/salaryYear", Map.class);
    }

    public Map salaryProject(String year, String password) {
        return get("api/salaryProject?year={year}&password={password}", Map.class, year, password);
    }

    public Map salaryProjectNameYear() {
        return get("api/salaryProjectNameYear", Map.class);
    }

    public Map salaryYearIncome() {
        return get("api/salaryYearIncome", Map.class);
    }

    public Map yearReport(String year, String password) {
        return get("api/yearReport?year={year}&password={password}", Map.class, year, password);
    }

    public Map<String, Object> vacationTypes() {
        // The raw Map.class result is returned under a parameterized type by an unchecked
        // conversion; nothing here checks the value types.
        return get("api/vacationTypes", Map.class);
    }

    public Map<String, String> vacationBalance(String code) {
        // Nothing checks that the values are strings; a number in the reply would only fail with
        // ClassCastException where it is read as a String.
        return get("api/vacationBalance?code={code}", Map.class, code);
    }

    public Map balanceUse(String code) {
        return get("api/balanceUse?code={code}", Map.class, code);
    }

    public Map vacationBalanceAdjust(String code) {
        return get("api/vacationBalanceAdjust?code={code}", Map.class, code);
    }

    public Map balanceApplies(String code, String status) {
        return get("api/balanceApplies?code={code}&status={status}", Map.class, code, status);
    }

    public Map applies(String lastTaskId, String code) {
        return get("api/applies?lastTaskId={lastTaskId}&code={code}", Map.class, lastTaskId, code);
    }

    public Map<String, Object> applyNew(String code) {
        return get("api/applyNew?code={code}", Map.class, code);
    }

    public Map appliesDuration(String code, String startDate, String startTime, String endDate, String endTime) {
        // Five placeholders filled in the given order: code, startDate, startTime, endDate,
        // endTime.
        return get("api/appliesDuration?code={code}&startDate={startDate}&startTime={startTime}&endDate={endDate}&endTime={endTime}", Map.class, code, startDate, startTime, endDate, endTime);
    }

    public Map applyDetails(String taskId) {
        return get("api/applyDetails?taskId={taskId}", Map.class, taskId);
    }

    public Entity vacationApplyDelete(String taskId) {
        // postHttp hands back the Entity wrapper rather than a mapped model.
        return postHttp("api/vacationApplyDelete?taskId={taskId}", taskId);
    }

    public Map approvals(boolean approved, String lastTaskId, String lastStaffNo) {
        // The boolean approved is sent as "true" or "false", followed by the two paging values in
        // order.
        return get("api/approvals?approved={approved}&lastTaskId={lastTaskId}&lastStaffNo={lastStaffNo}", Map.class, approved, lastTaskId, lastStaffNo);
    }

    public Map approvalDetails(String taskId, String staffNo) {
        return get("api/approvalDetails?taskId={taskId}&staffNo={staffNo}", Map.class, taskId, staffNo);
    }

    public Entity approval(String taskId, String notes, String staffNo, boolean agree) {
        // Mixes String and boolean template values; agree expands to "true" or "false" in the last
        // slot.
        return postHttp("api/approval?taskId={taskId}&notes={notes}&staffNo={staffNo}&agree={agree}", taskId, notes, staffNo, agree);
    }

    public Map<String, String> attendancesTimes() {
        return get("api/attendancesTimes", Map.class);
    }

    public Map attendanceList(String startDate, String endDate, String nextId) {
        return get("api/attendanceList?startDate={startDate}&endDate={endDate}&nextId={nextId}", Map.class, startDate, endDate, nextId);
    }

    public Map signsDay(String date) {
        return get("api/signsDay?date={date}", Map.class, date);
    }

    public Entity signIn(double longitude, double latitude, String address) {
        // The doubles are expanded by their string form, so a longitude of 121.47 is sent as
        // "121.47".
        return postHttp("api/signIn?longitude={longitude}&latitude={latitude}&address={address}", longitude, latitude, address);
    }

    public Map signDelete(String date, String time) {
        // Posts with its values only in the query and maps the reply onto a Map.
        return post("api/signDelete?date={date}&time={time}", Map.class, date, time);
    }

    public Map clockList(String yearMonth, String nextId) {
        return get("api/clockList?yearMonth={yearMonth}&nextId={nextId}", Map.class, yearMonth, nextId);
    }

    public Map clockDetail(String staffNo, String date, String shiftCode) {
        return get("api/clockDetail?staffNo={staffNo}&date={date}&shiftCode={shiftCode}", Map.class, staffNo, date, shiftCode);
    }

    public Map<String, Object> overtimeTypeParame() {
        return get("api/overtimeTypeParame", Map.class);
    }

    public Map overtimeApply(String taskId, String typeKey, String shiftKey, String date, String startTime, String endTime,
                             String deductHours, String remark, boolean isOutOt, String convertLeaveCodeKey, String convertHours,
                             String convertRemark, String approvalStaffNo, Bitmap pic) {
        // isOutOt is turned into "true" or "false" with String.valueOf because texts accepts only
        // strings.
        MultiValueMap<String, Object> parts = texts("taskId", taskId, "typeKey", typeKey, "shiftKey", shiftKey, "date", date,
                "startTime", startTime, "endTime", endTime, "deductHours", deductHours, "remark", remark,
                "isOutOt", String.valueOf(isOutOt), "convertLeaveCodeKey", convertLeaveCodeKey, "convertHours", convertHours,
                "convertRemark", convertRemark, "approvalStaffNo", approvalStaffNo);
        if (pic != null) {
            parts.add("pic", jpeg(pic, "pic.jpg"));
        }
        // Unlike apply, the reply here is mapped to a Map rather than an Entity.
        return post("api/overtimeApply", multipart(parts), Map.class);
    }

    public Map overtimeApplyList(String startDate, String endDate, String type, String nextId) {
        return get("api/overtimeApplyList?startDate={startDate}&endDate={endDate}&type={type}&nextId={nextId}", Map.class, startDate, endDate, type, nextId);
    }

    public Map<String, Object> overtimeDetail(String taskId) {
        return get("api/overtimeDetail?taskId={taskId}", Map.class, taskId);
    }

    public Entity overtimeApplyBackout(String taskId) {
        // Sends only the task id and returns the Entity wrapper from postHttp.
        return postHttp("api/overtimeApplyBackout?taskId={taskId}", taskId);
    }

    public Entity overtimeApplyDestro(String taskId) {
        return postHttp("api/overtimeApplyDestro?taskId={taskId}", taskId);
    }

    public Map<String, Object> overtimeApprovals(String startDate, String endDate, String nextId, String keyword, String status, String type) {
        return get("api/overtimeApprovals?startDate={startDate}&endDate={endDate}&nextId={nextId}&keyword={keyword}&status={status}&type={type}", Map.class, startDate, endDate, nextId, keyword, status, type);
    }

    public Map<String, Object> overtimeApprovalDetail(String taskId, String uid) {
        return get("api/overtimeApprovalDetail?taskId={taskId}&uid={uid}", Map.class, taskId, uid);
    }

    public Entity approvalOvertimeOperation(String taskId, String remark, String staffNo, String op, String uid, String level) {
        // Six placeholders; the argument order must match taskId, remark, staffNo, op, uid, level.
        return postHttp("api/approvalOvertimeOperation?taskId={taskId}&remark={remark}&staffNo={staffNo}&op={op}&uid={uid}&level={level}", taskId, remark, staffNo, op, uid, level);
    }

    public Map<String, Object> signcardParame() {
        return get("api/signcardParame", Map.class);
    }

    public Map signCardSubmit(String cardNo, String dateTime, String termNo, String reason, String remark) {
        // A post whose five values all ride in the query string; no body is built.
        return post("api/signCardSubmit?cardNo={cardNo}&dateTime={dateTime}&termNo={termNo}&reason={reason}&remark={remark}", Map.class, cardNo, dateTime, termNo, reason, remark);
    }

    public Map signCardList(String startDate, String endDate, String status, String nextId) {
        return get("api/signCardList?startDate={startDate}&endDate={endDate}&status={status}&nextId={nextId}", Map.class, startDate, endDate, status, nextId);
    }

    public Map signcardDetail(String taskId) {
        return get("api/signcardDetail?taskId={taskId}", Map.class, taskId);
    }

    public Entity signccardApplyDelete(String taskId) {
        return postHttp("api/signccardApplyDelete?taskId={taskId}", taskId);
    }

    public Map signcardApprovals(String startDate, String endDate, String nextId, String keyword, String status) {
        return get("api/signcardApprovals?startDate={startDate}&endDate={endDate}&nextId={nextId}&keyword={keyword}&status={status}", Map.class, startDate, endDate, nextId, keyword, status);
    }

    public Map signcardApprovalDetail(String taskId, String staffNo) {
        return get("api/signcardApprovalDetail?taskId={taskId}&staffNo={staffNo}", Map.class, taskId, staffNo);
    }

    public Entity approvalSigncardOperation(String taskId, String remark, String staffNo, String op) {
        return postHttp("api/approvalSigncardOperation?taskId={taskId}&remark={remark}&staffNo={staffNo}&op={op}", taskId, remark, staffNo, op);
    }

    public Map<String, Object> taskList(String startDate, String endDate, String nextId, String keyword, String status) {
        return get("api/taskList?startDate={startDate}&endDate={endDate}&nextId={nextId}&keyword={keyword}&status={status}", Map.class, startDate, endDate, nextId, keyword, status);
    }

    public Entity taskDelete(String staffNo, String taskNo) {
        return postHttp("api/taskDelete?staffNo={staffNo}&taskNo={taskNo}", staffNo, taskNo);
    }

    public Map<String, Object> announcementList(String startDate, String endDate, String keyword, String nextId) {
        return get("api/announcementList?startDate={startDate}&endDate={endDate}&keyword={keyword}&nextId={nextId}", Map.class, startDate, endDate, keyword, nextId);
    }

    public Map<String, Object> messageDetail(String messageNo) {
        return get("api/messageDetail?messageNo={messageNo}", Map.class, messageNo);
    }

    public Map questionnaireList(String nextId) {
        return get("api/questionnaireList?nextId={nextId}", Map.class, nextId);
    }

    public Entity shareListInfo(String keyword, String startDate, String endDate, String type, String nextId) {
        // Returns the Entity from get as it is, leaving its responce text unparsed, unlike
        // contacts.
        return get("api/shareListInfo?keyword={keyword}&startDate={startDate}&endDate={endDate}&type={type}&nextId={nextId}", keyword, startDate, endDate, type, nextId);
    }

    public Entity shareDetail(String id, String staffNo, String forwardId) {
        return get("api/shareDetail?id={id}&staffNo={staffNo}&forwardId={forwardId}", id, staffNo, forwardId);
    }

    public Entity shareCollect(String id, String status) {
        // The status value is forwarded as given next to the id; nothing here checks it.
        return postHttp("api/shareCollect?id={id}&status={status}", id, status);
    }

    public Entity shareDelete(String id) {
        return postHttp("api/shareDelete?id={id}", id);
    }

    public Entity helpListInfo(String keyword, String startDate, String endDate, String type, String nextId) {
        return get("api/helpListInfo?keyword={keyword}&startDate={startDate}&endDate={endDate}&type={type}&nextId={nextId}", keyword, startDate, endDate, type, nextId);
    }

    public Entity helpDetail(String id, String staffNo, String forwardId) {
        return get("api/helpDetail?id={id}&staffNo={staffNo}&forwardId={forwardId}", id, staffNo, forwardId);
    }

    public Entity supportDig(String typeId, String type, String hid, String status) {
        // Four query values posted through postHttp; the reply is the Entity wrapper.
        return postHttp("api/supportDig?typeId={typeId}&type={type}&hid={hid}&status={status}", typeId, type, hid, status);
    }

    public ChatGroupStaffs chatGroupStaffs(String roomName) {
        // The reply is mapped directly onto ChatGroupStaffs.
        return get("api/chatGroupStaffs?roomName={roomName}", ChatGroupStaffs.class, roomName);
    }

    public Workgroups groups() {
        return get("api/groups", Workgroups.class);
    }

    public Workgroup groupAdd(String name) {
        // Posts the name in the query and maps the reply onto a Workgroup.
        return post("api/groupAdd?name={name}", Workgroup.class, name);
    }

    public Workgroup groupModify(String id, String name) {
        return post("api/groupModify?id={id}&name={name}", Workgroup.class, id, name);
    }

    public Entity groupDel(String id) {
        return postHttp("api/groupDel?id={id}", id);
    }

    public StaffListInfo groupStaffs(String groupId) {
        return get("api/groupStaffs?groupId={groupId}", StaffListInfo.class, groupId);
    }

    public OrgData organList(String level, String code, String pcodes) {
        // Three query values, mapped straight onto OrgData; organStaffs and orgSearch below map
        // onto the same type.
        return get("api/organList?level={level}&code={code}&pcodes={pcodes}", OrgData.class, level, code, pcodes);
    }

    public OrgData organStaffs(String code, String pcodes, String lastStaffId) {
        return get("api/organStaffs?code={code}&pcodes={pcodes}&lastStaffId={lastStaffId}", OrgData.class, code, pcodes, lastStaffId);
    }

    public OrgData orgSearch(String key) {
        return get("api/orgSearch?key={key}", OrgData.class, key);
    }

    /**
     * TextUtils.join puts commas only between items, so ["a", "b"] gives "a,b"; null gives "" so
     * the placeholder still expands.
     */
    private static String join(List<String> values) {
        return values == null ? "" : android.text.TextUtils.join(",", values);
    }

    /**
     * Text parts from name, value pairs; null is sent as "".
     */
    private static MultiValueMap<String, Object> texts(String... namesAndValues) {
        // LinkedMultiValueMap keeps insertion order, so parts are written in the order the pairs
        // were given.
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
        // Steps two at a time over name, value pairs; an odd-length array throws
        // ArrayIndexOutOfBoundsException when the last name has no value.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Strings.toString turns a null value into "", so the part is still sent.
            parts.add(namesAndValues[i], Strings.toString(namesAndValues[i + 1]));
        }
        return parts;
    }

    /**
     * Adds each picture as a "pics" part and each audio file as an "audios" part.
     */
    private static MultiValueMap<String, Object> files(MultiValueMap<String, Object> parts, List<Bitmap> pics, List<File> audios) {
        // A null list adds nothing; an empty list adds nothing either.
        if (pics != null) {
            for (Bitmap pic : pics) {
                // The same part name repeats once per picture: three bitmaps give three "pics"
                // parts, each named pic.jpg.
                parts.add("pics", jpeg(pic, "pic.jpg"));
            }
        }
        if (audios != null) {
            for (File audio : audios) {
                // FileSystemResource reads the file when the request body is written and reports
                // the file's own name as the part's filename.
                parts.add("audios", new FileSystemResource(audio));
            }
        }
        // Returns the same map it was given, now holding the extra parts, so calls can be nested
        // inside multipart(...).
        return parts;
    }

    private static ByteArrayResource jpeg(Bitmap bitmap, final String fileName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 of 100, written in full into memory before the request starts.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // ByteArrayResource reports no filename by default, and Spring's form converter writes a
        // resource part with a Content-Disposition filename only when getFilename is non-null, so
        // this override makes the part go out as a named file.
        return new ByteArrayResource(out.toByteArray()) {
            @Override
            public String getFilename() {
                return fileName;
            }
        };
    }

    private static HttpEntity<MultiValueMap<String, Object>> multipart(MultiValueMap<String, Object> parts) {
        HttpHeaders headers = new HttpHeaders();
        // Marks the body as multipart/form-data; Spring's form converter picks multipart writing
        // from this content type and adds the boundary itself.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return new HttpEntity<MultiValueMap<String, Object>>(parts, headers);
    }
}
