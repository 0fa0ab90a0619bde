package com.example.adyaserviceprovider;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the given number of pixels between the rows of a RecyclerView.
 */
public class RecyclerSpacing extends RecyclerView.ItemDecoration {

    private final int space;

    public RecyclerSpacing(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only rows after the first get the gap above them, so it stands between rows.
        if (parent.getChildAdapterPosition(view) > 0) outRect.top = space;
    }
}
