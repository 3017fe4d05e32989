package hrserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static hrserver.HrServer.ok;
import static hrserver.HrServer.row;
import static hrserver.Data.num;

/**
 * HR server stand-in: salary slips by year, one item across a year's months, and the yearly
 * report. Staff with a salary password get _code "2" until they send it.
 */
class SalaryApi {

    static void register(HrServer server) {
        Data data = server.data;
        server.on("salaryYear", r -> ok("", "dates", years(data, r.user.no)));
        server.on("salaryYearIncome", r -> ok("", "data", years(data, r.user.no)));
        server.on("salaryProjectNameYear", r -> ok("", "years", years(data, r.user.no),
                "items", data.salaryItems.stream().map(i -> row("label", i.label, "value", i.value)).collect(Collectors.toList())));
        server.on("salary", r -> {
            checkPassword(r);
            List<String> years = years(data, r.user.no);
            String year = r.param("month").isEmpty() && !years.isEmpty() ? years.get(years.size() - 1) : r.param("month");
            List<Map<String, Object>> months = new ArrayList<>();
            List<Data.Slip> slips = slips(data, r.user.no, year);
            java.util.Collections.reverse(slips);
            for (Data.Slip s : slips) {
                List<Map<String, Object>> items = new ArrayList<>();
                amounts(data, s).forEach((label, value) -> items.add(row("label", label, "value", num(value))));
                months.add(row("month", s.month, "items", items));
            }
            return ok("", "data", months);
        });
        server.on("salaryProject", r -> {
            checkPassword(r);
            List<Data.Slip> slips = slips(data, r.user.no, r.param("year"));
            List<Map<String, Object>> items = new ArrayList<>();
            for (Data.SalaryItem i : data.salaryItems) {
                items.add(row("itemId", i.value, "label", i.label, "items", slips.stream().map(s -> row("month",
                        s.month.replace("-", ""), "value", num(amounts(data, s).get(i.label))))
                        .collect(Collectors.toList())));
            }
            return ok("", "data", items);
        });
        server.on("yearReport", r -> {
            checkPassword(r);
            Map<String, Double> sums = new LinkedHashMap<>();
            for (Data.Slip s : slips(data, r.user.no, r.param("year"))) {
                amounts(data, s).forEach((label, value) -> sums.merge(label, value, Double::sum));
            }
            List<Map<String, Object>> report = new ArrayList<>();
            sums.forEach((label, value) -> report.add(row("label", label, "value", num(value))));
            String total = report.isEmpty() ? "0" : (String) report.get(report.size() - 1).get("value");
            return ok("", "data", row("yearlyReport", report, "yearlySalaries", total));
        });
    }

    private static void checkPassword(HrServer.Req r) {
        if (!r.user.salaryPassword.isEmpty() && !r.user.salaryPassword.equals(r.param("password"))) {
            throw new HrServer.Refusal("2", r.param("password").isEmpty() ? "Enter your salary password" : "Wrong salary password");
        }
    }

    /** Label to amount, in the order of the salary items; the last item is the net pay. */
    private static Map<String, Double> amounts(Data data, Data.Slip s) {
        Map<String, Double> map = new LinkedHashMap<>();
        double net = 0;
        for (int i = 0; i < data.salaryItems.size() - 1; i++) {
            double v = i < s.pay.size() ? s.pay.get(i) : 0;
            map.put(data.salaryItems.get(i).label, v);
            net += v;
        }
        map.put(data.salaryItems.get(data.salaryItems.size() - 1).label, net);
        return map;
    }

    /** The staff member's slips of a year, oldest first. */
    private static List<Data.Slip> slips(Data data, String no, String year) {
        return data.slips.stream().filter(s -> s.staffNo.equals(no) && s.month.startsWith(year + "-"))
                .sorted((a, b) -> a.month.compareTo(b.month)).collect(Collectors.toList());
    }

    private static List<String> years(Data data, String no) {
        return data.slips.stream().filter(s -> s.staffNo.equals(no)).map(s -> s.month.substring(0, 4)).distinct().sorted()
                .collect(Collectors.toList());
    }
}
