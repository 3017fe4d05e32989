/*
 * Binds task or message rows, held as maps in the inherited dataSource, into a recycled layout
 * showing date with time, a remark rendered from HTML, and a status label shown only when the
 * row's isLink value is true. The mark passed at construction decides whether every row's icon is
 * replaced with message_true.
 */
package com.pelrotia.vantop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.Controller;

import java.util.Map;

import roboguice.util.Strings;

public class TaskAdapter extends DataAdapter<Map<String, String>> {

    Context context;
    Controller controller;
    /**
     * Compared with the literal MessageListFragment in getView.
     */
    String mark;

    public TaskAdapter(Context context, Controller controller,String mark) {
        this.context = context;
        this.controller = controller;
        this.mark=mark;
    }


    @Override
    @SuppressLint({"InflateParams"})
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Inflates once per new row and caches child lookups in the tag for reuse.
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.task_item, null);
            assert convertView != null;
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Raw map: "isLink" may hold a Boolean despite the declared value type
        Map map = dataSource.get(position);
        // A missing date or time is concatenated as the text null.
        viewHolder.applicantDataTxt.setText(map.get("date") + " " + map.get("time"));

        // A row without a value under "remrk" shows an empty remark.
        viewHolder.reasonTxt.setText(Html.fromHtml(Strings.toString(map.get("remrk"))));
        // The null check comes before the cast; any non-Boolean value under isLink throws
        // ClassCastException.
        if(map.get("isLink")!=null&&(Boolean) map.get("isLink")) {
            viewHolder.statusTxt.setVisibility(View.VISIBLE);
        }else{
            viewHolder.statusTxt.setVisibility(View.GONE);
        }
        // Because mark is fixed per adapter, every row gets the same icon, so recycled views never
        // mix icons.
        if("MessageListFragment".equals(mark)) {
            viewHolder.applicantImg.setImageResource(R.drawable.message_true);
        }

        return convertView;
    }

    /**
     * Child views cached once per inflated row; the ids must exist in task_item.
     */
    public class ViewHolder {
        ImageView applicantImg;
        TextView applicantDataTxt;
        TextView reasonTxt;
        TextView statusTxt;

        public ViewHolder(View view) {
            applicantImg = (ImageView) view.findViewById(R.id.applicant_img);
            applicantDataTxt = (TextView) view.findViewById(R.id.applicant_data_txt);
            reasonTxt = (TextView) view.findViewById(R.id.reason_txt);
            statusTxt = (TextView) view.findViewById(R.id.status_txt);
        }
    }
}
