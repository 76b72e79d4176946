/*
 * Displays one image of the GalleryPager full screen, with an optional description overlaid on it.
 * newInstance stores the url, description and pager position as arguments; onCreate reads them
 * back. onActivityCreated registers with the hosting GalleryPager, prepares the fade animations
 * and starts loading the image. The pager then reports scroll-state changes with a position: on
 * its own page the fragment fades the description in when the pager comes to rest and out while
 * dragging, and on any other page it hides the description at once.
 */
package de.ellazo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.ellazo.GalleryPager;
import de.ellazo.outdoor.R;
import de.ellazo.utils.ImageLoaderManager;

public class GalleryFullscreenFragment extends Fragment implements GalleryPager.OnGalleryPageChangeListener {

    private static final String BUNDLE_IMAGEURL_KEY = "imageurl-key";
    private static final String BUNDLE_IMAGEDESC_KEY = "imagedesc-key";
    private static final String BUNDLE_POSITION_IN_PAGER_KEY = "positioninpager-key";

    private ImageView mImageView;
    private TextView mTextViewDescription;
    private String mImageUrl;
    private String mImageDescription;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayImageOptions;
    private Animation mAnimationFadeIn;
    private Animation mAnimationFadeOut;
    /**
     * Set to -1 when the arguments lack a position.
     */
    private int mPositionInPager;

    /**
     * Factory method to create a new GalleryFullscreenFragment.
     * 
     * @param url
     *            The image url
     * @return A new instance of fragment GalleryFullscreenFragment.
     */
    public static GalleryFullscreenFragment newInstance(String url, String description, int positionInPager) {
        // Values go into the arguments, so they survive when the system recreates the fragment.
        GalleryFullscreenFragment f = new GalleryFullscreenFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_IMAGEURL_KEY, url);
        args.putString(BUNDLE_IMAGEDESC_KEY, description);
        args.putInt(BUNDLE_POSITION_IN_PAGER_KEY, positionInPager);
        f.setArguments(args);
        return f;
    }

    public GalleryFullscreenFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mImageUrl = getArguments().getString(BUNDLE_IMAGEURL_KEY);
            mImageDescription = getArguments().getString(BUNDLE_IMAGEDESC_KEY);
            mPositionInPager = getArguments().getInt(BUNDLE_POSITION_IN_PAGER_KEY, -1);
        }

        mImageLoader = ImageLoaderManager.getImageLoaderInstance(getActivity());
        // Unlike the grid, no stub or placeholder image is set for this load.
        mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_fullscreen_fragment, container, false);
        mImageView = (ImageView) v.findViewById(R.id.galleryImageViewFull);
        mTextViewDescription = (TextView) v.findViewById(R.id.galleryTextViewDescription);
        // The text is shown only when a description exists; otherwise the layout's own visibility
        // stays.
        if (mImageDescription != null) {
            mTextViewDescription.setVisibility(View.VISIBLE);
            mTextViewDescription.setText(mImageDescription);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((GalleryPager) getActivity()).addGalleryOnPageChangeListener(this);

        mAnimationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        mAnimationFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mTextViewDescription.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        mAnimationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
        mAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The text is made visible at the start, so the fade-out can be seen before
                // onAnimationEnd hides it.
                mTextViewDescription.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextViewDescription.setVisibility(View.GONE);
            }
        });

        // The load starts here, after onCreateView has set up mImageView.
        mImageLoader.displayImage(mImageUrl, mImageView, mDisplayImageOptions);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageView != null) {
            // Cancelling stops a pending load from writing into the image view after the fragment
            // is destroyed.
            mImageLoader.cancelDisplayTask(mImageView);
            mImageView.setImageDrawable(null); // free memory
        }
    }

    @Override
    public void onGalleryPageScrollStateChanged(int itemPosition, int state) {
        // An event for another page, or a missing description, hides the text immediately.
        if (itemPosition != mPositionInPager || mImageDescription == null) {
            mTextViewDescription.setVisibility(View.GONE);
            return;
        }
        // Idle fades the text in, and dragging fades it out; other states leave it unchanged.
        // clearAnimation stops any fade still running first.
        switch (state) {
        case ViewPager.SCROLL_STATE_IDLE:
            mTextViewDescription.clearAnimation();
            mTextViewDescription.startAnimation(mAnimationFadeIn);
            break;

        case ViewPager.SCROLL_STATE_DRAGGING:
            mTextViewDescription.clearAnimation();
            mTextViewDescription.startAnimation(mAnimationFadeOut);
            break;
        }
    }

}
