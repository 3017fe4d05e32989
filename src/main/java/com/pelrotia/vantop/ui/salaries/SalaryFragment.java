/*
 * Runs a salary screen that first loads a default summary into salary_home_container. A slide-down
 * menu offers three queries: by date, by project and by year. Each query first fetches and caches
 * its option list once, then shows a wheel picker popup. The chosen indexes go to
 * loadData(pickerView, yIdx, mIdx), which shows its result fragment in salary_search_container.
 * When a request fails with a code that isPwdVerify accepts, the user is prompted for a password.
 * That password is then sent with every later request, and the default summary is reloaded. task
 * and reqTask hold the two request slots. Each is cancelled before it is replaced and again in
 * onDestroyView.
 */
package com.pelrotia.vantop.ui.salaries;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.PopupWindow;

import com.google.gson.internal.LinkedTreeMap;
import com.google.inject.Inject;
import com.pelrotia.vantop.NetAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.DateWheelAdapter;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.controllers.PickerController;
import com.pelrotia.vantop.models.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

import roboguice.inject.ContextScopedProvider;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 我的工资(主页)
 */
public class SalaryFragment extends ActionBarFragment {
    /**
     * Supplies a PickerController for the current activity; picker uses it to build the wheel
     * popup.
     */
    @Inject
    ContextScopedProvider<PickerController> pickerProvider;

    @InjectView(R.id.salary_menu)
    View menuView;
    @InjectView(R.id.salary_menu_open)
    View menuOpenView;
    @InjectView(R.id.salary_menu_close)
    View menuCloseView;
    @InjectView(R.id.salary_menu_date)
    View menuDateView;
    @InjectView(R.id.salary_menu_project)
    View menuProjectView;
    @InjectView(R.id.salary_menu_year)
    View menuYearView;
    @InjectView(R.id.salary_search_container)
    View searchContainer;
    /**
     * Options for the date picker, from the "dates" field of salaryYear; while null, that picker
     * is not opened.
     */
    private String[] years;
    /**
     * Options for the yearly-report picker, from the "data" field of salaryYearIncome.
     */
    private String[]yearList;
    /**
     * Years for the project query; in the project picker they fill the second wheel, and mIdx
     * indexes them.
     */
    private String[] projectYears;
    /**
     * Projects for the project query as maps with "label" (shown on the first wheel) and "value"
     * (handed to the result screen).
     */
    private List<Map<String, String>> projectItems;
    /**
     * Request for the default summary; kept so a new load or onDestroyView can cancel it.
     */
    private NetAsyncTask task;
    /**
     * Request for a picker query, cancelled the same way so only the latest result replaces the
     * search container.
     */
    private NetAsyncTask reqTask;
    /**
     * 密码验证后得到的密码
     */
    private String password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.salary);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.my_salary);
        menuOpenView.setOnClickListener(this);
        menuCloseView.setOnClickListener(this);
        menuDateView.setOnClickListener(this);
        menuProjectView.setOnClickListener(this);
        menuYearView.setOnClickListener(this);
        loadData();

    }

    /**
     * The password arrives as the tag of the clicked view. The default summary is always reloaded,
     * even when the prompt came from a picker query, which must then be chosen again.
     */
    protected void pwdVerify() {
        controller.pwdVerify(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password = Strings.toString(v.getTag());
                loadData();
            }
        });
    }

    protected void loadData() {
        // Cancelling first keeps an older reply from replacing the home container after a newer
        // one.
        if (task != null) {
            task.cancel();
        }
        task = new NetMapAsyncTask<Map>(controller.getActivity()) {
            @Override
            protected void success(Map dataMap) throws Exception {
                SalaryHomeFragment fragment = new SalaryHomeFragment();
                Bundle bundle = new Bundle();
                // Bundles take Serializable values; the cast works only when the parsed reply map
                // is a Gson LinkedTreeMap.
                bundle.putSerializable("dataMap", (LinkedTreeMap) dataMap);
                fragment.setArguments(bundle);

                View view = getView();
                // The view or container can be gone if the reply arrives after the view was torn
                // down; then the result is dropped.
                if (view != null) {
                    View v = view.findViewById(R.id.salary_home_container);
                    if (v != null) {
                        controller.replaceFragment(R.id.salary_home_container, fragment);
                    }
                }
            }

            @Override
            protected void handlerServerError(Entity entity) {
                // A password-verification code opens the prompt instead of the base error
                // handling, and the load is retried once a password is given.
                if (isPwdVerify(entity._code)) {
                    pwdVerify();
                } else {
                    super.handlerServerError(entity);
                }
            }

            @Override
            public Map doInBackground() throws Exception {
                // Sends an empty date with the current password, which stays null until a
                // verification has succeeded.
                return net().salary("", password);
            }

            @Override
            protected void onPreExecute() throws Exception {
                afterAnim = true;
                super.onPreExecute();
            }
        };
        task.execute();
    }

    /**
     * Runs the query chosen in a picker, with pickerView picking the endpoint. yIdx indexes years
     * or yearList, but for the project query it indexes projectItems, and mIdx indexes
     * projectYears.
     */
    void loadData(final View pickerView, final int yIdx, final int mIdx) {
        if (reqTask != null) {
            reqTask.cancel();
        }
        reqTask = new NetMapAsyncTask<Map>(getActivity()) {
            @Override
            public Map doInBackground() throws Exception {
                Map map;
                if (pickerView == menuDateView) {
                    String y = years[yIdx];
                    map = net().salary(y, password);
                } else if(pickerView == menuYearView){
                    String y = yearList[yIdx];
                    map = net().yearReport(y, password);
                }else {
                    // Only the chosen year goes into the project request; the chosen project's
                    // "value" is passed to SalaryProjectFragment in success.
                    String y = projectYears[mIdx];
                     map = net().salaryProject(y, password);
                }

                return map;
            }

            @Override
            protected void handlerServerError(Entity entity) {
                if (isPwdVerify(entity._code)) {
                    pwdVerify();
                } else {
                    super.handlerServerError(entity);
                }
            }

            @Override
            protected void success(Map map) throws Exception {
                if (map != null) {
                    Fragment fragment = null;
                    if (pickerView == menuProjectView) {
                        List<Map<String, Object>> datas = (List<Map<String, Object>>) map.get("data");
                        if (datas != null) {
                            // yIdx is the project wheel's position here, so projectItems must
                            // still hold the list the picker showed.
                            String itemId = projectItems.get(yIdx).get("value");
                            SalaryProjectFragment pfragment = new SalaryProjectFragment();
                            Bundle bundle = new Bundle();
                            // The cast to ArrayList makes the list Serializable for the bundle; it
                            // relies on the parser returning ArrayList instances.
                            bundle.putSerializable("dataList", (ArrayList<Map<String, Object>>) datas);
                            bundle.putInt("yearIndex", mIdx);
                            bundle.putStringArray("years", projectYears);
                            bundle.putString("itemId", itemId);
                            bundle.putString("password", password);
                            pfragment.setArguments(bundle);
                            fragment = pfragment;
                        }
                    } else if(pickerView == menuYearView){
                        //年工资单
                        Map<String, Object> datas = (Map<String, Object>) map.get("data");
                        if (datas != null) {
                            SalaryYearFragment pfragment = new SalaryYearFragment();
                            Bundle bundle = new Bundle();
                            // A yearly report needs both the "yearlyReport" list and the
                            // "yearlySalaries" total from the "data" map.
                            bundle.putSerializable("dataList", (ArrayList<Map<String, Object>>) datas.get("yearlyReport"));
                            bundle.putString("yearlySalaries", (String)datas.get("yearlySalaries"));
                            bundle.putString("yearNum", yearList[yIdx]);
                            pfragment.setArguments(bundle);
                            fragment = pfragment;
                        }

                    }else {
                        SalaryHomeFragment pfragment = new SalaryHomeFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("dataMap", (Serializable) map);
                        // Sets the isExpand flag that the default load's bundle leaves out.
                        bundle.putSerializable("isExpand", true);
                        pfragment.setArguments(bundle);
                        fragment = pfragment;
                    }

                    // fragment stays null when the reply lacks the needed data, and then nothing
                    // is shown.
                    if (fragment != null) {
                        searchContainer.setVisibility(View.VISIBLE);
                        controller.ftFadeAnimations().replace(R.id.salary_search_container, fragment).commit();
                    }
                }
            }
        };
        reqTask.execute();
    }

    private void picker(final View pickerView) {
        // Opens only when the options for this picker are loaded; the project picker needs both
        // projectItems and projectYears.
        if ((pickerView == menuDateView ? years != null : (pickerView == menuYearView ?yearList != null:projectItems != null && projectYears != null))) {
            final PopupWindow popup = pickerProvider.get(getActivity()).picker(R.layout.wheel_year_month);
            View contentView = popup.getContentView();
            popup.showAsDropDown(pickerView);
            final Button okButton = (Button) contentView.findViewById(R.id.wheel_ok);
            final Button cancelButton = (Button) contentView.findViewById(R.id.wheel_cancel);
            final WheelView yearView = (WheelView) contentView.findViewById(R.id.wheel_year);
            final WheelView monthView = (WheelView) contentView.findViewById(R.id.wheel_month);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == okButton) {
                        int yIdx = yearView.getCurrentItem();
                        int mIdx = monthView.getCurrentItem();
                        // Checks that the selection fits its list: yIdx against years or yearList,
                        // and for projects mIdx against projectYears. On success it closes the
                        // menu, dismisses the popup and starts the query.
                        if (pickerView == menuDateView ? years.length > yIdx : (pickerView == menuYearView ?yearList.length > yIdx:projectYears.length > mIdx)) {
                            // Goes through onClick so the menu closes with the same slide-up
                            // animation as the close button.
                            SalaryFragment.this.onClick(menuCloseView);
                            popup.dismiss();
                            loadData(pickerView, yIdx, mIdx);
                        }

                    } else if (v == cancelButton) {
                        popup.dismiss();
                    }
                }
            };
            okButton.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);
            if (pickerView == menuDateView) {
                // Preselects the last entry; for five years the wheel starts at index 4.
                int curYear = years.length - 1;
                yearView.setViewAdapter(new DateWheelAdapter(getActivity(), years, curYear));
                yearView.setCurrentItem(curYear);
                monthView.setVisibility(View.GONE);
                yearView.getLayoutParams().width = controller.getPixels(160);
                int w = controller.getPixels(180);
                // Places the popup left of the anchor with a fixed width; the update after
                // measuring below sets its final size.
                popup.update(pickerView, -w - controller.getPixels(10), -pickerView.getHeight() + controller.getPixels(10), w, contentView.getMeasuredHeight());
            }else if (pickerView == menuYearView) {
                int curYear = yearList.length - 1;
                yearView.setViewAdapter(new DateWheelAdapter(getActivity(), yearList, curYear));
                yearView.setCurrentItem(curYear);
                monthView.setVisibility(View.GONE);
                yearView.getLayoutParams().width = controller.getPixels(160);
                int w = controller.getPixels(180);
                popup.update(pickerView, -w - controller.getPixels(10), -pickerView.getHeight() + controller.getPixels(10), w, contentView.getMeasuredHeight());
            }else {
                // The project picker swaps the wheels' roles: the second wheel lists years,
                // starting at the last, and the first lists project labels.
                int curYear = projectYears.length - 1;
                monthView.setViewAdapter(new DateWheelAdapter(getActivity(), projectYears, curYear));
                String[] items = new String[projectItems.size()];
                for (int i = 0, size = projectItems.size(); i < size; i++) {
                    Map<String, String> map = projectItems.get(i);
                    items[i] = map.get("label");
                }
                // Starts at the middle project: five projects give index 2, one gives 0.
                int curProject = items.length / 2;
                yearView.setViewAdapter(new DateWheelAdapter(getActivity(), items, curProject));
                yearView.setCurrentItem(curProject);
                monthView.setCurrentItem(curYear);
            }
            // Measures with no size limits to get the wheels' natural widths. The popup's width is
            // their sum, and it sits that width plus a margin to the left of the anchor, raised by
            // the anchor's height less the same margin.
            contentView.measure(0, 0);
            int w = yearView.getMeasuredWidth() + monthView.getMeasuredWidth();
            popup.update(pickerView, -w - controller.getPixels(10), -pickerView.getHeight() + controller.getPixels(10), w, contentView.getMeasuredHeight());
        }
    }


    @Override
    public void onClick(View v) {
        if (v == menuOpenView) {
            // Slides the menu down from one of its own heights above its place to its place, over
            // 200 ms; closing runs the reverse, then hides it.
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            animation.setDuration(200);
            menuView.startAnimation(animation);
            menuView.setVisibility(View.VISIBLE);
        } else if (v == menuCloseView) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
            animation.setDuration(200);
            menuView.startAnimation(animation);
            menuView.setVisibility(View.GONE);
        } else if (v == menuDateView) {//按月获取工资单
            // Fetches the date options only on the first tap and opens the picker on reply; later
            // taps reuse the cached array.
            if (years == null) {
                new NetMapAsyncTask<Map>(getActivity()) {
                    @Override
                    public Map doInBackground() throws Exception {
                        return net().salaryYear();
                    }

                    @Override
                    protected void success(Map map) throws Exception {
                        Object s = map.get("dates");
                        // Without "dates", years stays null and no picker opens, so the next tap
                        // fetches again.
                        if (s != null) {
                            List<String> ys = (List<String>) s;
                            years = ys.toArray(new String[ys.size()]);
                            picker(menuDateView);
                        }
                    }
                }.execute();
            } else {
                picker(menuDateView);
            }
        } else if (v == menuProjectView) {//按项目获取工资单
            // The project options are fetched only while projectItems is null; the years and items
            // arrive in one reply and are cached together.
            if (projectItems == null) {
                new NetMapAsyncTask<Map>(getActivity()) {
                    @Override
                    public Map doInBackground() throws Exception {
                        return net().salaryProjectNameYear();
                    }

                    @Override
                    protected void success(Map map) throws Exception {
                        List<String> ys = (List<String>) map.get("years");
                        projectYears = new String[ys.size()];
                        ys.toArray(projectYears);

                        projectItems = (List<Map<String, String>>) map.get("items");
                        picker(menuProjectView);
                    }
                }.execute();
            } else {
                picker(menuProjectView);
            }
        }else if (v == menuYearView) {
            // Same lazy fetch for the yearly options, read from the "data" field.
            if (yearList == null) {
                new NetMapAsyncTask<Map>(getActivity()) {
                    @Override
                    public Map doInBackground() throws Exception {
                        return net().salaryYearIncome();
                    }

                    @Override
                    protected void success(Map map) throws Exception {
                        Object s = map.get("data");
                        if (s != null) {
                            List<String> ys = (List<String>) s;
                            yearList = ys.toArray(new String[ys.size()]);
                            picker(menuYearView);
                        }
                    }
                }.execute();
            } else {

                picker(menuYearView);
            }
        } else {//收起查询结果
            // Any other click first closes a shown search result; only when there is none does the
            // base handling run.
            Fragment folder = controller.fm().findFragmentById(R.id.salary_search_container);
            if (folder != null) {
                controller.ftFadeAnimations().remove(folder).commit();
            } else {
                super.onClick(v);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels both requests so their callbacks do not touch the destroyed views, then removes
        // the child fragments from both containers before the view goes.
        if (task != null) {
            task.cancel();
        }
        if (reqTask != null) {
            reqTask.cancel();
        }
        controller.removeFragmentByHandler(R.id.salary_search_container);
        controller.removeFragmentByHandler(R.id.salary_home_container);
        super.onDestroyView();
    }
}
