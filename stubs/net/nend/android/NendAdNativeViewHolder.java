// Stand-in for the ad network's SDK class net.nend.android.NendAdNativeViewHolder (the SDK is not
// served here): the views of one native ad layout, set by the app, that NativeAdBinder fills.
package net.nend.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NendAdNativeViewHolder {
    public final View itemView;
    public TextView titleTextView;
    public TextView contentTextView;
    public TextView promotionUrlTextView;
    public TextView promotionNameTextView;
    public TextView actionTextView;
    /** The ad mark, which also opens the ad's information. */
    public TextView prTextView;
    public String prText = "PR";
    public ImageView adImageView;
    public ImageView logoImageView;

    public NendAdNativeViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
