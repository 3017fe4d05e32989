package hrserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static hrserver.HrServer.row;

/**
 * HR server stand-in: questionnaires. The list links each one to a page of this server (for the
 * app's web view) that shows the questions, takes the answers once, and then shows them.
 */
class QuestionnaireApi {

    static void register(HrServer server) {
        Data data = server.data;
        server.on("questionnaireList", r -> {
            List<Data.Questionnaire> list = new ArrayList<>(data.questionnaires);
            list.sort((a, b) -> b.startTime.compareTo(a.startTime));
            return server.page(list.stream().filter(q -> q.startTime.compareTo(LocalDate.now().toString()) <= 0)
                    .map(q -> row("url", r.base + "questionnaire?id=" + q.id + "&uid=" + r.user.no, "title", q.title,
                            "startTime", q.startTime, "endTime", q.endTime, "status", status(q, r.user.no)))
                    .collect(Collectors.toList()), r.param("nextId"));
        });
    }

    /** "1" submitted, "2" closed without an answer, "3" open. */
    static String status(Data.Questionnaire q, String no) {
        return q.answers.containsKey(no) ? "1" : q.endTime.compareTo(LocalDate.now().toString()) < 0 ? "2" : "3";
    }

    /** The questionnaire page of one staff member; a submitted form (a0, a1, ...) is stored first. */
    static String page(Data data, Map<String, String> params) {
        Data.Questionnaire q = data.questionnaires.stream().filter(x -> x.id.equals(params.get("id"))).findFirst().orElse(null);
        String no = params.getOrDefault("uid", "");
        if (q == null || data.staff(no) == null) {
            return "<html><body><p>No such questionnaire.</p></body></html>";
        }
        String note = "";
        if (params.containsKey("a0") && "3".equals(status(q, no))) {
            List<String> answers = new ArrayList<>();
            for (int i = 0; i < q.questions.size(); i++) {
                answers.add(params.getOrDefault("a" + i, ""));
            }
            if (answers.contains("")) {
                note = "<p>Please answer every question.</p>";
            } else {
                q.answers.put(no, answers);
                note = "<p>Thank you, your answers were sent.</p>";
            }
        }
        boolean open = "3".equals(status(q, no));
        StringBuilder html = new StringBuilder("<html><body><h2>" + q.title + "</h2>" + note);
        html.append(open ? "<form method=\"post\" action=\"questionnaire?id=" + q.id + "&uid=" + no + "\">" : "");
        List<String> mine = q.answers.get(no);
        for (int i = 0; i < q.questions.size(); i++) {
            Data.Question question = q.questions.get(i);
            html.append("<p>").append(i + 1).append(". ").append(question.text).append("</p>");
            for (String option : question.options) {
                html.append(open ? "<label><input type=\"radio\" name=\"a" + i + "\" value=\"" + option + "\"> " + option + "</label><br>"
                        : (mine != null && option.equals(mine.get(i)) ? "<b>" + option + "</b><br>" : option + "<br>"));
            }
        }
        html.append(open ? "<p><input type=\"submit\" value=\"Submit\"></p></form>" : mine == null ? "<p>This questionnaire is closed.</p>" : "");
        return html.append("</body></html>").toString();
    }
}
