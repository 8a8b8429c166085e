/*
 * Shows one page of an intro flow: a title, an HTML-formatted description and an image. Content
 * comes from the arguments bundle, via newInstance or updateContent, or from setters. setContents
 * fills only fields that are still empty, so values set before onCreate win. updateUi runs on view
 * creation and on every resume. It uses the drawable ID when positive, otherwise the stored logo
 * file when a custom URL preference is set. The next-enabled flag, Action and extra button
 * settings are only held and exposed through getters here.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.FragmentWelcomeBinding;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.FileUtils;

import io.reactivex.rxjava3.functions.Action;

import java.io.File;

/**
 * Fragment used for each of the intro screens
 */
public class FirstLaunchFragment extends Fragment {

    private static final String TITLE = "param_title";
    private static final String DESCRIPTION = "param_desc";
    private static final String DRAWABLE_ID = "drawable_id";

    private FragmentWelcomeBinding binding;

    private String mTitle;
    private String mDescription;
    private Action function = null;
    private int drawableId = 0;
    private boolean nextEnabled = true;

    private View.OnClickListener extraButtonOnClick = null;
    private String extraButtonString = null;

    /**
     * A public no-argument constructor lets the system recreate the fragment, with content coming
     * back from its arguments.
     */
    public FirstLaunchFragment() {

    }

    /**
     * Defaults to an empty description and image ID 0, which means no drawable.
     */
    public static FirstLaunchFragment newInstance(String title) {
        return newInstance(title, "", 0);
    }

    public static FirstLaunchFragment newInstance(String title, String description) {
        return newInstance(title, description, 0);
    }

    public static FirstLaunchFragment newInstance(String title, String description, int image_id) {
        FirstLaunchFragment fragment = new FirstLaunchFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(DESCRIPTION, description);
        args.putInt(DRAWABLE_ID, image_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Updates the fields and replaces the arguments but not the view, which changes at the next
     * updateUi. setArguments throws once the fragment's state has been saved.
     */
    public void updateContent(String title, String description, int image_id) {
        setTitle(title);
        setDescription(description);
        setDrawableId(image_id);

        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(DESCRIPTION, description);
        args.putInt(DRAWABLE_ID, image_id);
        this.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep whatever the setters stored.
        if (getArguments() != null) {
            setContents(getArguments());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        binding = FragmentWelcomeBinding.inflate(inflater, container, false);
        binding.baseScrollview.setBackgroundColor(Color.WHITE);

        updateUi();

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        // Runs before super.onResume, while the binding from onCreateView still exists.
        updateUi();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setDescription(String desc) {
        this.mDescription = desc;
    }

    public Action getFunction() {
        return function;
    }

    public void setFunction(Action function) {
        this.function = function;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public String getExtraButtonString() {
        return extraButtonString;
    }

    public View.OnClickListener getExtraButtonOnClick() {
        return extraButtonOnClick;
    }

    public void setExtraButtonOnClick(View.OnClickListener _extraButtonOnClick) {
        this.extraButtonOnClick = _extraButtonOnClick;
    }

    public void setExtraButtonString(final String _extraButtonString) {
        extraButtonString = _extraButtonString;
    }

    public boolean isNextEnabled() {
        return this.nextEnabled;
    }

    public void setNextEnabled(final boolean nextEnabled) {
        this.nextEnabled = nextEnabled;
    }

    private void setContents(final Bundle args) {
        // isEmpty treats null and "" alike, so e.g. setTitle("A") before onCreate keeps "A" over
        // the argument.
        if (TextUtils.isEmpty(mTitle)) mTitle = args.getString(TITLE);
        if (TextUtils.isEmpty(mDescription)) mDescription = args.getString(DESCRIPTION);
        if (drawableId == 0) drawableId = args.getInt(DRAWABLE_ID);
    }

    private void updateUi() {
        binding.sectionLabel.setText(mTitle);
        // Newlines become <br /> because HTML rendering collapses plain line breaks; mDescription
        // must be non-null here.
        binding.sectionDescription.setText(Html.fromHtml(mDescription.replace("\n", "<br />")));
        // A positive resource ID wins and is tinted black; otherwise the logo is loaded with
        // Picasso only if a custom URL is set and the file exists, else the image view is left as
        // it is.
        if (drawableId > 0) { //If normal image resource id is provided
            Drawable d = ResourcesCompat.getDrawable(getResources(), drawableId, null);
            if (d != null && getContext() != null) d.setTint(ContextCompat.getColor(getContext(), R.color.black));
            binding.screenImage.setImageDrawable(d);
        } else if (getContext() != null && !TextUtils.isEmpty(PreferencesHelper.getCustomUrl(getContext()))) {
            File logo = FileUtils.getLogoFile(getContext());
            if (logo.exists()) {
                Picasso.get().load(logo).into(binding.screenImage);
            }
        }


    }
}
