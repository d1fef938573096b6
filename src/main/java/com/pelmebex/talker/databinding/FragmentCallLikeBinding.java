/*
 * Gives typed, final references to the seven required views of the fragment_call_like layout:
 * three ImageView, three TextView and one LinearLayout. inflate builds the tree and passes its
 * root to bind, which looks the ids up in order and throws at the first missing one; otherwise it
 * hands all seven views to the private constructor.
 */
package com.pelmebex.talker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelmebex.talker.R;

public final class FragmentCallLikeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView dislike;

    @NonNull
    public final ImageView like;

    @NonNull
    public final TextView promoMore;

    @NonNull
    public final ImageView promoPreview;

    @NonNull
    public final TextView promoText;

    @NonNull
    public final TextView promoTitle;

    @NonNull
    public final LinearLayout videocallsPromoBanner;

    /**
     * Arguments are stored as given; dislike, like and promoPreview share a type, as do the three
     * TextView parameters, so the order must match bind's new-expression exactly.
     */
    private FragmentCallLikeBinding(@NonNull LinearLayout rootView, @NonNull ImageView dislike,
            @NonNull ImageView like, @NonNull TextView promoMore, @NonNull ImageView promoPreview,
            @NonNull TextView promoText, @NonNull TextView promoTitle,
            @NonNull LinearLayout videocallsPromoBanner) {
        this.rootView = rootView;
        this.dislike = dislike;
        this.like = like;
        this.promoMore = promoMore;
        this.promoPreview = promoPreview;
        this.promoText = promoText;
        this.promoTitle = promoTitle;
        this.videocallsPromoBanner = videocallsPromoBanner;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCallLikeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCallLikeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout parameters here; attaching inside inflate would return
        // parent rather than the new root.
        View root = inflater.inflate(R.layout.fragment_call_like, parent, false);
        // Needs a non-null parent when attachToParent is true, and the root is added before bind
        // checks its ids.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCallLikeBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before every lookup, so on a break it names the first missing view in this
        // order.
        missingId: {
            id = R.id.dislike;
            ImageView dislike = ViewBindings.findChildViewById(rootView, id);
            if (dislike == null) {
                break missingId;
            }

            id = R.id.like;
            ImageView like = ViewBindings.findChildViewById(rootView, id);
            if (like == null) {
                break missingId;
            }

            // Ids here use underscores while fields use camel case: R.id.promo_more fills
            // promoMore, and its absence would be reported as com.pelmebex.talker:id/promo_more.
            id = R.id.promo_more;
            TextView promoMore = ViewBindings.findChildViewById(rootView, id);
            if (promoMore == null) {
                break missingId;
            }

            id = R.id.promo_preview;
            ImageView promoPreview = ViewBindings.findChildViewById(rootView, id);
            if (promoPreview == null) {
                break missingId;
            }

            id = R.id.promo_text;
            TextView promoText = ViewBindings.findChildViewById(rootView, id);
            if (promoText == null) {
                break missingId;
            }

            id = R.id.promo_title;
            TextView promoTitle = ViewBindings.findChildViewById(rootView, id);
            if (promoTitle == null) {
                break missingId;
            }

            id = R.id.videocalls_promo_banner;
            LinearLayout videocallsPromoBanner = ViewBindings.findChildViewById(rootView, id);
            if (videocallsPromoBanner == null) {
                break missingId;
            }

            // Reached only if all seven lookups found a view; the root must be a LinearLayout or
            // the cast throws.
            return new FragmentCallLikeBinding((LinearLayout) rootView, dislike, like, promoMore,
                    promoPreview, promoText, promoTitle, videocallsPromoBanner);
        }
        // For example, if only videocalls_promo_banner is absent, the six earlier lookups pass and
        // the message ends with id/videocalls_promo_banner.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
