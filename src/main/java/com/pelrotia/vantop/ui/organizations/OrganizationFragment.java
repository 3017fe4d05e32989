/*
 * Shows the signed-in account's organization as a list of nodes, with a details pane that opens
 * over it for a tapped node or for search results. loadData fetches the list when the activity is
 * created and fills the private Adapter; tapping a row, or pressing Enter in the search box, swaps
 * a fragment into org_details_container and makes that container visible. The details container is
 * the shared state: onClick removes its fragment before falling back to the base behaviour, a
 * successful reload removes it, and onDestroyView removes it before the view goes away.
 */
package com.pelrotia.vantop.ui.organizations;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.models.Org;
import com.pelrotia.vantop.models.OrgData;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class OrganizationFragment extends ActionBarFragment {

    @InjectView(R.id.organCompanyName)
    TextView companyNameLabel;
    @Inject
    InputMethodManager imManager;
    @InjectView(R.id.organ_list)
    ListView listView;
    @InjectView(R.id.org_details_container)
    View detailsContainer;
    @InjectView(R.id.org_search_editText)
    EditText searchEditText;

    private Adapter adapter;

    @Override
    @TargetApi(11)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens for the
        // search box.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return createContentView(R.layout.organization);
   }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        titleView.setText(R.string.organization);
        companyNameLabel.setText(controller.account().customerName());
        // Enter is acted on only at ACTION_UP, so one key press starts one search; the ACTION_DOWN
        // event and all other keys return false and pass on to the default handling.
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    search();
                    handled = true;
                }
                return handled;
            }
        });

        adapter = new Adapter();
        listView.setAdapter(adapter);
        // Each tap replaces whatever is in the details container with the tapped node's details,
        // so only one details pane exists at a time.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Org org = adapter.dataSource.get(pos);
                Fragment f = OrgDetailsFragment.newInstance(org);
                detailsContainer.setVisibility(View.VISIBLE);
                controller.ftFadeAnimations().replace(R.id.org_details_container, f).commit();
            }
        });

        loadData();
    }

    private void search() {
        // An empty query returns before any request is made, and the details pane stays as it was.
        final String key = Strings.toString(searchEditText.getText());
        if (TextUtils.isEmpty(key)) {
            return;
        }
        new NetEntityAsyncTask<OrgData>(getActivity()) {

            @Override
            protected OrgData doInBackground() throws Exception {
                return net().orgSearch(key);
            }

            @Override
            protected void success(OrgData result) throws Exception {
                // The toast only reports that neither nodes nor staffs matched; the search
                // fragment is still shown and receives the result, possibly null, under the "data"
                // key.
                if (result == null
                        || ((result.nodes == null || result.nodes.isEmpty())
                        && (result.staffs == null || result.staffs.isEmpty()))) {
                    Toast.makeText(getActivity(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                }
                OrgSearchFragment f = new OrgSearchFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", result);
                f.setArguments(bundle);
                detailsContainer.setVisibility(View.VISIBLE);
                controller.ftFadeAnimations().replace(R.id.org_details_container, f).commit();
            }
        }.execute();
    }

    private void loadData() {
        new NetEntityAsyncTask<OrgData>(getActivity()) {

            @Override
            protected OrgData doInBackground() throws Exception {
                return net().organList("", "", "");
            }

            @Override
            protected void success(OrgData result) throws Exception {
                // The rows are replaced only when nodes are present; a null result or null nodes
                // leaves the current list and any open details pane untouched. Otherwise the pane
                // is removed before the rows change.
                if (result != null && result.nodes != null) {
                    controller.removeFragmentByHandler(R.id.org_details_container);
                    adapter.dataSource.clear();
                    adapter.dataSource.addAll(result.nodes);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }



    /**
     * While a details pane is open, the click closes it and hides the keyboard without reaching
     * the base handler; super.onClick runs only when no pane is shown.
     */
    @Override
    public void onClick(View view) {
        Fragment f = controller.fm().findFragmentById(R.id.org_details_container);
        if (f != null) {
            controller.ftFadeAnimations().remove(f).commit();
            imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            return;
        }
        super.onClick(view);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes hidden but is still attached, the search box loses focus and the
        // keyboard is dismissed.
        if (!isVisibleToUser && !isDetached()) {
            searchEditText.clearFocus();
            imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroyView() {
        // The details fragment is removed before the base class tears down this fragment's view.
        controller.removeFragmentByHandler(R.id.org_details_container);
        super.onDestroyView();

    }

    /**
     * Row adapter over Org items in which each row shows only org.label. A recycled row reuses the
     * ViewHolder kept in its tag, so findViewById runs only when a row is first inflated.
     */
    private class Adapter extends DataAdapter<Org> {
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            Org org = dataSource.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater(null).inflate(R.layout.organ_list_item, null);
                assert convertView != null;
                holder.textView = (TextView) convertView.findViewById(R.id.organ_list_item_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(org.label);
            return convertView;
        }

        class ViewHolder {
            TextView textView;
        }
    }
}
