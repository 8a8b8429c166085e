package eu.valtavik.sapporo.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.mdo.MdoFile;

/**
 * Shows an image from a local file path in a full-screen transparent dialog.
 */
public class MdoImageViewerDialog {

    public static Dialog create(final Context context, MdoFile mdoFile) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = dialog.getLayoutInflater();
        dialog.setContentView(inflater.inflate(R.layout.dialog_image_viewer_mdo, null));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView imageView = dialog.findViewById(R.id.imageView);
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        Picasso.get().load("file://" + mdoFile.getFilePath()).into(imageView);
        // The progress bar is hidden right away, not when loading completes, and the image appears
        // whenever Picasso finishes.
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        return dialog;
    }

}
