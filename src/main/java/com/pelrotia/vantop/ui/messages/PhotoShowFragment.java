/*
 * Full-screen image viewer built from either a bitmap or a URL passed in the fragment arguments,
 * shown with pinch-zoom through PhotoViewAttacher. A tap on the image or on the root view closes
 * it with a back press.
 */
package com.pelrotia.vantop.ui.messages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelrotia.vantop.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoShowFragment extends RoboFragment {
    private String url;
    private Bitmap bitmap;

    @Inject
    ImageLoader imageLoader;

    @InjectView(R.id.imageView)
    ImageView photoView;

    PhotoViewAttacher attacher;

    /**
     * Use one factory or the other; each sets only its own argument key.
     */
    public static PhotoShowFragment newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        PhotoShowFragment fragment = new PhotoShowFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The bitmap travels as a Parcelable in the arguments.
     */
    public static PhotoShowFragment create(Bitmap bitmap) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("bitmap", bitmap);
        PhotoShowFragment fragment = new PhotoShowFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        url = bundle.getString("url");
        // The key that was not set reads as null, and that null selects the branch taken in
        // onActivityCreated.
        bitmap = bundle.getParcelable("bitmap");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_show, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The attacher must exist before either image path runs, because both call update on it.
        attacher = new PhotoViewAttacher(photoView);
        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                getActivity().onBackPressed();
            }
        });
        getView().findViewById(R.id.rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
            // update makes the attacher recompute its zoom state for the new image.
            attacher.update();
        } else {
            // This branch needs a non-null url, because url.startsWith runs here. Disk caching is
            // on only for URLs starting with "http", which also covers "https". Images loaded from
            // other URIs are cached only in memory.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisc(url.startsWith("http"))
                    .cacheInMemory(true)
                    .resetViewBeforeLoading(true)
                    .build();

            imageLoader.displayImage(url, photoView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // update runs after the asynchronous load sets the image, so zooming fits the
                    // loaded size.
                    attacher.update();
                }
            });
        }
    }
}
