/*
 * A RecyclerView adapter over a list of purchase packages. Each bound row shows the product title
 * and formatted price, and its click passes that row's package to the listener given at
 * construction.
 */
package com.ixvalio.snowforecast;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.revenuecat.purchases.Package;

import java.util.List;

/**
 * Lists the packages of an offering with their title and price; a tap hands the package to the
 * listener.
 */
public class OfferingsAdapter extends RecyclerView.Adapter<OfferingsAdapter.ViewHolder> {

    public interface OnPackageClickListener {
        void onPackageClick(Package pack);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView price;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.txt_offering_title);
            price = row.findViewById(R.id.txt_offering_price);
        }
    }

    /**
     * Held as given, not copied, so changes made to the list by its owner show only after a notify
     * call.
     */
    private final List<Package> packages;
    private final OnPackageClickListener listener;

    public OfferingsAdapter(List<Package> packages, OnPackageClickListener listener) {
        this.packages = packages;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.offering_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Package pack = packages.get(position);
        holder.title.setText(pack.getProduct().getTitle());
        holder.price.setText(pack.getProduct().getPrice().getFormatted());
        // Set on every bind, so a recycled row passes its new package rather than the one it first
        // showed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPackageClick(pack);
            }
        });
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }
}
