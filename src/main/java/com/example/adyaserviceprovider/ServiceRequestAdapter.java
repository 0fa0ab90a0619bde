/*
 * Fills a ListView-style list with service-request rows built from JSON objects, each showing the
 * service name, the customer name and a status label. getView inflates item_service_request only
 * when no recycled view is given, and it keeps the row's TextViews in a ViewHolder stored as the
 * view's tag. applyStatusUI then colours the status label from the raw status code: text colour
 * and background drawable both change with the status group.
 */
package com.example.adyaserviceprovider;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServiceRequestAdapter extends ArrayAdapter<JSONObject> {

    private final LayoutInflater inflater;
    /**
     * The rows that getView reads by position.
     */
    private final ArrayList<JSONObject> list;

    public ServiceRequestAdapter(Context context, ArrayList<JSONObject> list) {
        super(context, 0, list);
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView,
                        @NonNull ViewGroup parent) {

        ViewHolder holder;

        // Inflation and findViewById run only for a new row; recycled rows reuse the holder cached
        // in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.item_service_request, parent, false);

            holder = new ViewHolder();
            holder.tvService = convertView.findViewById(R.id.tvService);
            holder.tvStudent = convertView.findViewById(R.id.tvStudent);
            holder.tvStatus  = convertView.findViewById(R.id.tvStatus);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject obj = list.get(position);
        // A null entry leaves the row's views as they were.
        if (obj == null) return convertView;

        String service = obj.optString("service_name", "-");
        String student = obj.optString("customer_name", "-");
        String status  = obj.optString("status_label", "Pending");
        // The raw code picks the colours, while the label is only displayed; a missing code
        // defaults to "pending" and so gets the pending style.
        String statusCode = obj.optString("status", "pending");

        holder.tvService.setText(service);
        holder.tvStudent.setText(student);
        holder.tvStatus.setText(status);

        applyStatusUI(holder.tvStatus, statusCode);

        return convertView;
    }

    private void applyStatusUI(TextView tv, String status) {

        // Resetting first matters because a recycled row still carries the previous item's
        // styling.
        tv.setBackground(null);
        tv.setTextColor(Color.BLACK);

        // Lower-casing lets "COMPLETED" match "completed"; any code not listed, for example
        // "cancelled", falls to the default red rejected style.
        switch (status.toLowerCase()) {

            case "pending":
            case "awaiting_documents":
            case "ready_for_completion":
                tv.setBackgroundResource(R.drawable.bg_status_pending);
                tv.setTextColor(0xFFE65100);
                break;

            case "accepted":
            case "documents_submitted":
            case "verification_in_progress":
            case "application_in_progress":
                tv.setBackgroundResource(R.drawable.bg_status_progress);
                tv.setTextColor(0xFF1565C0);
                break;

            case "completed":
                tv.setBackgroundResource(R.drawable.bg_status_completed);
                tv.setTextColor(0xFF2E7D32);
                break;

            default:
                tv.setBackgroundResource(R.drawable.bg_status_rejected);
                tv.setTextColor(0xFFC62828);
                break;
        }
    }

    /**
     * Caches the three row views so they are looked up once per inflated row.
     */
    static class ViewHolder {
        TextView tvService;
        TextView tvStudent;
        TextView tvStatus;
    }
}
