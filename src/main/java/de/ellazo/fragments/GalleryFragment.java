/*
 * Shows the images of the current detailed tour or point of interest as a grid of square
 * thumbnails and opens the fullscreen GalleryPager on a tap. The parent DetailsTabFragment
 * supplies the image data, either in onResume or through onNewDetailedData, and both copy the
 * image list into the inner ImageAdapter. A global layout listener measures the grid once to fix
 * the column count and item height, and the adapter applies that height to every thumbnail view.
 * Thumbnails load through the shared ImageLoader, either from a local file URI or from a remote
 * URL built from the thumbnail size and the image id.
 */
package de.ellazo.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.ellazo.GalleryPager;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.Images;
import de.ellazo.objects.Meta;
import de.ellazo.objects.Source;
import de.ellazo.outdoor.R;
import de.ellazo.utils.ImageLoaderManager;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment implements IDetailsFragment {
    /**
     * Thumbnail edge in pixels, used both for sizing the columns and inside the remote thumbnail
     * URL.
     */
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private ImageAdapter mAdapter;

    /**
     * Factory method to create a new GalleryFragment.
     * 
     * @return A new instance of fragment GalleryFragment.
     */
    public static GalleryFragment newInstance() {
        return new GalleryFragment();
    }

    public GalleryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        // The adapter is created once per fragment. It keeps its column count after it is set, so
        // a recreated view does not measure the grid again.
        mAdapter = new ImageAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.gallery_fragment, container, false);

        final GridView mGridView = (GridView) v.findViewById(R.id.galleryGridView);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Passes the same extras as the GPX list: every image id, the tapped index and the
                // matching descriptions.
                Intent i = new Intent(getActivity(), GalleryPager.class);
                i.putExtra("extra_items", mAdapter.getImageIds());
                i.putExtra("extra_index", pos);
                i.putExtra("extra_descs", mAdapter.getImageDescriptions());
                startActivity(i);
            };
        });
        // This listener is used to get the final width of the GridView and then calculate the
        // number of columns and the width of each column. The column width is used to set the height
        // of each view so we get nice square thumbnails.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A column count of 0 means the grid is not yet measured. After the first success,
                // the listener stays registered but does nothing.
                if (mAdapter.getNumColumns() == 0) {
                    // Integer division already truncates the result. For example, a width of 720
                    // with a thumb size of 100 and a spacing of 10 gives 720/110 = 6 columns, and
                    // a column width of 720/6 - 10 = 110.
                    final int numColumns = (int) Math.floor(mGridView.getWidth()
                            / (mImageThumbSize + mImageThumbSpacing));
                    // Before layout the width is 0, which gives 0 columns, so the calculation
                    // waits for a later layout pass.
                    if (numColumns > 0) {
                        final int columnWidth = (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                        mAdapter.setNumColumns(numColumns);
                        mAdapter.setItemHeight(columnWidth);
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        DetailsTabFragment dtf = (DetailsTabFragment) getParentFragment();
        // The adapter is refreshed only when a non-null image list's size differs from the
        // adapter's count.
        if (dtf.getCurrentObjectData() != null && dtf.getCurrentObjectData().getImages() != null
                && dtf.getCurrentObjectData().getImages().getImage() != null
                && dtf.getCurrentObjectData().getImages().getImage().size() != mAdapter.getCount()) {
            onNewDetailedData(dtf.getCurrentObjectData());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewDetailedData(DetailedTourOrPoi newDetailed) {
        // A null value at any level leaves the adapter's current images unchanged.
        if (newDetailed != null) {
            Images images = newDetailed.getImages();
            if (images != null) {
                ArrayList<Images.Image> image = images.getImage();
                if (image != null) {
                    mAdapter.setImages(image);
                }
            }
        }
    }

    /**
     * Grid adapter that holds its own copy of the images, plus the measured column count and item
     * height.
     */
    private class ImageAdapter extends BaseAdapter {

        private final Context mContext;
        /**
         * Stays 0 until measured. Until then, views use the initial MATCH_PARENT height
         * parameters.
         */
        private int mItemHeight = 0;
        private int mNumColumns = 0;
        private android.widget.AbsListView.LayoutParams mImageViewLayoutParams;
        private List<Images.Image> mImages;
        private ImageLoader mImageLoader;
        private DisplayImageOptions mDisplayImageOptions;

        public ImageAdapter(Context context) {
            mContext = context;
            mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            mImages = new ArrayList<Images.Image>();

            mImageLoader = ImageLoaderManager.getImageLoaderInstance(context);
            mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                    .showStubImage(R.drawable.poidefault).showImageForEmptyUri(R.drawable.poidefault).build();

        }

        /**
         * Copies the entries into the adapter's own list, so later changes to the caller's list
         * are not seen.
         */
        public void setImages(List<Images.Image> images) {
            mImages.clear();
            mImages.addAll(images);
            notifyDataSetChanged();
        }

        public int getCount() {
            return mImages.size();
        }

        public Object getItem(int position) {
            return mImages.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, which hasStableIds declares stable.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {

            Images.Image img = mImages.get(position);
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(mImageViewLayoutParams);
            } else {
                imageView = (ImageView) convertView;
            }

            // A recycled view may still carry an older height, so the current parameters are
            // applied when the heights differ.
            if (imageView.getLayoutParams().height != mItemHeight) {
                imageView.setLayoutParams(mImageViewLayoutParams);
            }

            if (img.getId() != null && img.getId().startsWith("file:///")) {
                mImageLoader.displayImage(img.getId(), imageView, mDisplayImageOptions);
            } else {
                mImageLoader.displayImage(String.format(
                        "http://www.tourimages.example/img/%d/%d/%s/%s/t", mImageThumbSize, mImageThumbSize, "",
                        img.getId()), imageView, mDisplayImageOptions);

            }
            return imageView;
        }

        public void setItemHeight(int height) {
            // Setting an unchanged height is a no-op, which avoids an extra redraw of the grid.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }

        /**
         * Ids follow list order, so each index matches the grid position sent as extra_index.
         */
        public String[] getImageIds() {
            String[] ids = new String[mImages.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = mImages.get(i).getId();
            }
            return ids;
        }

        /**
         * Each description is the title with its source appended. For example, title "Lake" with
         * source name "Club" and no url gives "Lake (Club)"; with no title it gives "Club"; with
         * no usable source it stays the title, possibly null.
         */
        public String[] getImageDescriptions() {
            String[] descs = new String[mImages.size()];
            for (int i = 0; i < descs.length; i++) {
                descs[i] = mImages.get(i).getTitle();
                Meta meta = mImages.get(i).getMeta();
                if (meta != null) {
                    Source source = meta.getSource();
                    if (source != null) {
                        String sourceString = new String();
                        String name = source.getName();
                        String url = source.getUrl();
                        if (name != null) {
                            sourceString = sourceString.concat(name);
                        }
                        if (url != null) {
                            sourceString = sourceString.concat(" " + url);
                        }
                        // Trimming drops the leading space left when only a url is present.
                        sourceString = sourceString.trim();
                        if (sourceString.length() > 0) {
                            if (descs[i] != null) {
                                descs[i] = descs[i].concat(" (" + sourceString + ")");
                            } else {
                                descs[i] = sourceString;
                            }
                        }
                    }
                }
            }
            return descs;
        }

    }
}
