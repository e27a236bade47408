/*
 * Shows one video, read from the fragment's arguments, as its picture (fetched through the app's
 * shared Volley queue) and its description, and reports the user's choice to a listener. The
 * download button dismisses the dialog and hands over the video's URL with a fixed .mp4 type. The
 * cancel button, like any other cancel, reaches onCancel, which tells the listener. The listener
 * must be set before either can happen.
 */
package com.download.tdownloader.Dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.download.tdownloader.App;
import com.download.tdownloader.R;
import com.download.tdownloader.model.Video;

public class VideoDialog extends DialogFragment {
    public interface OnUrlSelectedListener {
        void onUrlSelected(String quality);

        void onUrlSelected(String url, String file_type, Video video);

        void onCancel();
    }

    private OnUrlSelectedListener listener;

    public void setListener(OnUrlSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments holding a Video under the key "video"; without them this line or the
        // next use of video throws.
        final Video video = (Video) getArguments().getSerializable("video");
        View view = inflater.inflate(R.layout.dialog_video, container, false);
        final ImageView image = view.findViewById(R.id.image);
        // Passing 0, 0 as the maximum width and height makes Volley decode the picture at full
        // size. The error listener is null, so the picture stays blank if loading fails.
        App.getInstance().addToRequestQueue(new ImageRequest(video.getImage_url(), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                image.setImageBitmap(bitmap);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, null));
        ((TextView) view.findViewById(R.id.description)).setText(video.getDescription());
        view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss, unlike cancel, does not call onCancel, so here the listener hears only
                // onUrlSelected.
                dismiss();
                listener.onUrlSelected(video.getUrl(), ".mp4", video);
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCancel();
    }
}
