/*
 * Binds the same JSON service-request rows into a RecyclerView using the item_service_request
 * layout. The customer name is prefixed with "Student: ", and the status background is chosen from
 * the raw status code over white text. The ViewHolder attaches one click listener per row. That
 * listener forwards the row's current adapter position to an optional OnItemClickListener, which
 * the caller uses to look the item up in its own copy of the list. The caller owns the list and
 * must notify the adapter after changing it.
 */
package com.example.adyaserviceprovider;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServiceRequestRecyclerAdapter
        extends RecyclerView.Adapter<ServiceRequestRecyclerAdapter.ViewHolder> {

    /**
     * The caller's list is read directly, so any change to it must be followed by a notify call
     * for rows to update.
     */
    private final ArrayList<JSONObject> list;
    /**
     * Optional; while it is null, row taps are ignored.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public ServiceRequestRecyclerAdapter(ArrayList<JSONObject> list) {
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_service_request, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int position) {

        JSONObject obj = list.get(position);
        // A null entry leaves the holder showing whatever it last displayed.
        if (obj == null) return;

        String service = obj.optString("service_name", "-");
        String student = obj.optString("customer_name", "-");
        String status  = obj.optString("status_label", "Pending");
        String statusCode = obj.optString("status", "pending");

        h.tvService.setText(service);
        h.tvStudent.setText("Student: " + student);
        h.tvStatus.setText(status);

        applyStatusUI(h.tvStatus, statusCode);
    }

    private void applyStatusUI(TextView tv, String status) {

        // Text is white for every status; only the background varies below.
        tv.setBackground(null);
        tv.setTextColor(Color.WHITE);

        // Same grouping as ServiceRequestAdapter: codes are lower-cased, and any unlisted code
        // gets the rejected background.
        switch (status.toLowerCase()) {

            case "pending":
            case "awaiting_documents":
            case "ready_for_completion":
                tv.setBackgroundResource(R.drawable.bg_status_pending);
                break;

            case "accepted":
            case "documents_submitted":
            case "verification_in_progress":
            case "application_in_progress":
                tv.setBackgroundResource(R.drawable.bg_status_progress);
                break;

            case "completed":
                tv.setBackgroundResource(R.drawable.bg_status_completed);
                break;

            default:
                tv.setBackgroundResource(R.drawable.bg_status_rejected);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so it is only consistent with the rows
        // after a notify call.
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvService, tvStudent, tvStatus;

        public ViewHolder(View v) {
            super(v);
            tvService = v.findViewById(R.id.tvService);
            tvStudent = v.findViewById(R.id.tvStudent);
            tvStatus  = v.findViewById(R.id.tvStatus);

            // CLICK HANDLER
            v.setOnClickListener(x -> {
                // The position is NO_POSITION while the item is being removed or re-laid out;
                // skipping it avoids an out-of-range lookup. The listener is read at click time,
                // so one set after the holder was created still receives taps.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(getAdapterPosition());
                }
            });
        }
    }
}
