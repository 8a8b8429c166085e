/*
 * Hosts a two-page view of one report's MDO item tree, with a side drawer and breadcrumbs, all
 * driven by an activity-scoped MdoViewModel. onCreate starts the view model with the company and
 * report ids from the arguments, and onCreateView inflates the binding and commits the first page.
 * onResume wires the buttons and the drawer and observes the current live category. Each non-null
 * emission stores it as currentCategory, updates the breadcrumbs and the sync icon, and rebuilds
 * the drawer tree. Subclasses supply both page fragments and the sync action, and a null second
 * fragment hides the page toggle. The binding is null between onDestroyView and the next
 * onCreateView, so delayed and async callbacks check it before use.
 */
package eu.valtavik.sapporo.ui.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.mdo.Category;
import eu.valtavik.sapporo.data.model.mdo.JobPackage;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.databinding.FragmentMdoBaseBinding;
import eu.valtavik.sapporo.misc.PreferencesHelper;
import eu.valtavik.sapporo.misc.utils.DeviceUtils;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.misc.utils.ThreadUtils;
import eu.valtavik.sapporo.ui.activity.MessageActivity;
import eu.valtavik.sapporo.ui.views.CategoryParentsView;
import eu.valtavik.sapporo.viewmodels.MdoViewModel;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public abstract class MdoRootFragment extends ConnectivityActionListenerFragment implements CategoryParentsView.CategoryClickListener, MessageActivity.BackHandler {

    /**
     * These tags are the values changeView switches on. A clicked button only triggers a page
     * switch when its view tag is a String, and any other string updates selectedView without
     * committing a fragment.
     */
    private static final String FIRST_VIEW_BUTTON_TAG = "first_view_button_tag";
    private static final String SECOND_VIEW_BUTTON_TAG = "second_view_button_tag";

    protected MdoViewModel viewModel;
    protected FragmentMdoBaseBinding binding;
    /**
     * The sync menu item is only touched here when non-null, to swap its icon between the normal
     * and the problem state.
     */
    protected MenuItem syncButton;

    /**
     * Kept so onDestroyView can unregister it. It stays null when there is no second fragment.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * The page currently shown. It is saved to the instance state and mirrored into the view model
     * so a recreated view can switch back to it.
     */
    String selectedView = FIRST_VIEW_BUTTON_TAG;
    /**
     * The last non-null item emitted by the view model. While it is null, hideLoading with an
     * error replaces the whole content with the error text.
     */
    MdoItem currentCategory;
    List<MdoItem> parentCategories = new ArrayList<>();
    /**
     * True until the first non-null item arrives. Because the instance is retained across
     * configuration changes, it keeps its value and onViewStateRestored uses it to tell a fresh
     * start from a return.
     */
    protected boolean firstLoad = true;
    /**
     * Limits the local-data toast to at most once per fragment instance.
     */
    private boolean errorToastShown = false;
    /**
     * Both colors are resolved once in onCreate and swapped between the active and inactive page
     * buttons by changeButtonsStates.
     */
    private int white;
    private int buttonMainColor;
    /**
     * Indent per nesting level in dp. For example, at density 2.0 each deeper level of the drawer
     * tree is shifted by 32 px more.
     */
    final int navigationMarginStep = 16;
    /**
     * Source of view ids for the expand icons, which RelativeLayout rules need to reference. It
     * only increases, including across drawer rebuilds.
     */
    private int idCounter = 1;

    @Override
    void onConnectionLost() {
        Timber.d("connection lost");
    }

    @Override
    void onConnectionRestored() {
        Timber.d("connection restored");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate");

        // The options menu is needed for the sync action to reach onOptionsItemSelected. Retaining
        // the instance keeps the fields above across rotation.
        setHasOptionsMenu(true);
        setRetainInstance(true);

        // Both ids stay 0 when there are no arguments; getLong also yields 0 for a missing key.
        long companyId = 0;
        long reportId = 0;
        if (getArguments() != null) {
            companyId = getArguments().getLong("company_id");
            reportId = getArguments().getLong("report_id");
        }

        // Get the ViewModel.
        viewModel = ViewModelProviders.of(getActivity()).get(MdoViewModel.class);
        // The view model is scoped to the activity, so other fragments of the same activity share
        // it. init runs on every onCreate.
        viewModel.init(reportId, companyId);

        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Context null");
        }

        white = ContextCompat.getColor(context, R.color.white);
        buttonMainColor = ThemeUtils.getThemeBackgroundColor(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            syncData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setColorsToPackageNavigation() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        final int background = ThemeUtils.getThemeBackgroundColor(context);
        final int foreground = ThemeUtils.getThemeForegroundColor(context);
        Drawable shape = ContextCompat.getDrawable(context, R.drawable.custom_menu_button);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // users of the same resource.
        shape.mutate().setTint(background);
        binding.openMenuButton.setBackground(shape);
        binding.openMenuButton.setColorFilter(foreground, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Timber.d("onCreateView");
        binding = FragmentMdoBaseBinding.inflate(inflater, container, false);

        // This must follow the inflate, because it writes to binding.
        setColorsToPackageNavigation();

        // initial view
        selectedView = FIRST_VIEW_BUTTON_TAG;

        if (getSecondFragment() == null) {
            binding.buttonShowFragment1.setVisibility(View.GONE);
            binding.buttonShowFragment2.setVisibility(View.GONE);
        } else {

            changeButtonsStates(binding.buttonShowFragment1, binding.buttonShowFragment2);

            // Hide the page buttons while the soft keyboard is accepting text
            keyboardListener = () -> {
                if (binding != null && getActivity() != null) {
                    Rect r = new Rect();
                    View rootView = binding.getRoot();
                    rootView.getWindowVisibleDisplayFrame(r);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isAcceptingText()) {
                        if (binding.buttonsContainer.getVisibility() == View.VISIBLE) {
                            binding.buttonsContainer.setVisibility(View.GONE);
                        }
                    } else {
                        if (binding.buttonsContainer.getVisibility() == View.GONE) {
                            binding.buttonsContainer.postDelayed(() -> {
                                if (binding != null) {
                                    binding.buttonsContainer.setVisibility(View.VISIBLE);
                                }
                            }, 50);
                        }
                    }
                }
            };
            binding.getRoot().getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        }


        // Each call adds a back stack entry on the child fragment manager (see commitFragment).
        commitFragment(getFirstFragment());

        Context context = getContext();
        if (context != null) {
            // The indeterminate drawable is mutated before tinting so the theme color applies only
            // to this progress bar.
            Drawable mDrawable = binding.bigProgressBar.getIndeterminateDrawable().mutate();
            ThemeUtils.setThemeColorToDrawable(mDrawable, context);
        }

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer is locked closed, so it cannot be swiped open and only opens through
        // openMenuButton.
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        View.OnClickListener changeViewClickListener = this::changeView;
        binding.buttonShowFragment1.setOnClickListener(changeViewClickListener);
        binding.buttonShowFragment2.setOnClickListener(changeViewClickListener);
        binding.categoryParentsView.setListener(this);

        // In right-to-left locales both drawer buttons are mirrored horizontally through a
        // negative X scale.
        if (DeviceUtils.isLocaleRightToLeft()) {
            binding.openMenuButton.setScaleX(-1);
            binding.openMenuButton.setScaleY(1);
            binding.navClose.setScaleX(-1);
            binding.navClose.setScaleY(1);
        }

        binding.openMenuButton.setOnClickListener(view ->
                binding.drawerLayout.openDrawer(Gravity.START));

        binding.navClose.setOnClickListener(view ->
                binding.drawerLayout.closeDrawer(Gravity.START));

        // This is called on every resume. observeCurrentLiveItem removes earlier observers first,
        // so they do not pile up.
        observeCurrentLiveItem();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Timber.d("setUserVisibleHint triggered, fragment is visible to user");
            // The view model is queried off the main thread. A sync is requested only when there
            // is no root job yet, or when the root is a JobPackage marked unsynced.
            ThreadUtils.asyncExecute(() -> {
                if (getContext() != null) {
                    MdoItem current = viewModel.rootJob();
                    if (current == null || (current instanceof JobPackage) && ((JobPackage) current).isUnsynced()) {
                        Timber.d(current == null ? "First fetch needed, trying to pull" : "Report is unsynced, trying to pull again");
                        // The extra bit is set only when a root job already exists. For an
                        // unsynced package the flags become 16 | 0x42 = 0x52, and on a first fetch
                        // they stay 0x42.
                        int syncFlags = current != null ? 16 : 0;
                        viewModel.sync(null, syncFlags | 0x42);
                    }
                }
            });
        }
    }

    /**
     * Just stop the loading spinner and enable buttons.
     */
    public void hideLoading() {
        hideLoading(null);
    }

    /**
     * Stop the loading spinner. If an error string is passed, it replaces the content when no
     * category is loaded yet; otherwise a one-time toast about using local data is shown.
     */
    public void hideLoading(String errorString) {
        // This can be called after the view is destroyed, so it does nothing without a binding.
        if (binding == null) {
            return;
        }
        binding.bigProgressBar.setVisibility(View.INVISIBLE);
        setPageButtonsEnabled(true);

        // Example: if the first load fails with "timeout", the formatted error text replaces the
        // page and the buttons. If a category was already shown, the same error only leads to the
        // toast below.
        if (errorString != null && currentCategory == null) {
            if (getContext() != null) {
                binding.emptyReportText.setText(getContext().getString(R.string.error_mdo_error_happened, errorString));
            } else {
                binding.emptyReportText.setText(errorString);
            }

            // Clears any drawables around the empty-report text so that only the error message
            // shows.
            binding.emptyReportText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            binding.emptyReportText.setVisibility(View.VISIBLE);
            binding.buttonsContainer.setVisibility(View.INVISIBLE);
            binding.fragmentContainer.setVisibility(View.INVISIBLE);
            return;
        }

        if (errorString != null && !errorToastShown) {
            Toast.makeText(getContext(), getString(R.string.error_useLocalDataOnly), Toast.LENGTH_LONG).show();
            errorToastShown = true;
        }
        binding.buttonsContainer.setVisibility(View.VISIBLE);
        binding.fragmentContainer.setVisibility(View.VISIBLE);
        binding.emptyReportText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only this page tag is saved; the onViewStateRestored path that handles rotation reads it
        // back.
        if (selectedView != null) {
            outState.putString("selectedView", selectedView);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A null state after the first load means the view is being rebuilt without saved state.
        // The data is refreshed and the page stored in the view model is restored; on the very
        // first load nothing happens here.
        if (savedInstanceState == null) {
            if (!firstLoad) {
                viewModel.refresh();
                String currentViewTag = viewModel.getCurrentViewTag();
                if (currentViewTag != null && !currentViewTag.equals(selectedView)) {
                    changeView(currentViewTag);
                }
                Timber.d("force refresh MDO db");
                return;
            }
        } else {
            // rotation
            if (savedInstanceState.containsKey("selectedView")) {
                // On rotation, the saved tag is re-applied. changeView ignores it when it already
                // equals the default first page.
                changeView(savedInstanceState.getString("selectedView"));
            }
        }
    }

    /**
     * Sizes below are scaled by the exact display density and rounded to whole pixels.
     */
    protected void addToNavigation(Context context, MdoItem item) {
        if (binding != null) {
            // The int density passed on feeds only the zero start padding. The row heights and the
            // indent below read the float density from the display metrics.
            addToNavigation(context, item, (int) getResources().getDisplayMetrics().density, binding.navContainer);
        }
    }

    /**
     * Builds one drawer row for item and recurses into its sub-categories, skipping those of type
     * "condition". An item with no usable children becomes a plain 35 dp text row. Otherwise it
     * becomes a RelativeLayout holding the title, an expand icon on the end side, and an indented
     * vertical container with the children below.
     */
    private void addToNavigation(Context context, MdoItem item, int density, LinearLayout parentNavigation) {

        TextView self = new TextView(context);
        self.setText(item.getDisplayName());
        self.setMaxLines(1);
        self.setEllipsize(TextUtils.TruncateAt.END);
        self.setPadding(0 * density, 0, 0, 0);
        // A tap on a Category row shows that category; a tap on the JobPackage row shows the root.
        // Other item types only close the drawer. The close waits 200 ms and is skipped if the
        // view has been destroyed by then.
        self.setOnClickListener((v) -> {
            if (item instanceof Category) {
                Category cat = (Category) item;
                viewModel.showCategory(cat.getId());
            } else if (item instanceof JobPackage) {
                viewModel.showRootItem();
            }
            binding.drawerLayout.postDelayed(() -> {
                if (binding != null) {
                    binding.drawerLayout.closeDrawer(Gravity.START);
                }
            }, 200);
        });


        List<Category> usableSubCategories = new ArrayList<>();
        for (Category c : item.getCategories()) {
            if (!"condition".equals(c.getType())) {
                usableSubCategories.add(c);
            }
        }
        if (usableSubCategories.isEmpty()) {
            // Leaf row height: 35 dp rounded, for example 105 px at density 3.0.
            LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(35 * context.getResources().getDisplayMetrics().density));
            lP.setMargins(0, 0, 0, 0);
            self.setLayoutParams(lP);
            parentNavigation.addView(self);
        } else {
            RelativeLayout rl = new RelativeLayout(context);
            rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            parentNavigation.addView(rl);

            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);

            final ImageButton icon = new ImageButton(context);
            icon.setBackground(null);
            icon.setMinimumWidth(0);
            icon.setMinimumHeight(0);
            icon.setImageResource(R.drawable.ic_keyboard_arrow_down);

            // The icon needs an id before the title and children layout params reference it
            // through START_OF, ALIGN_TOP, ALIGN_BOTTOM and BELOW.
            icon.setId(idCounter++);
            // The animation is cancelled first so repeated taps start from the current angle.
            // Children start visible with the arrow at 0°; collapsing hides them and turns the
            // arrow to 180°.
            icon.setOnClickListener(v -> {
                icon.animate().cancel();
                if (ll.getVisibility() == View.VISIBLE) {
                    icon.animate().rotation(180f).start();
                    ll.setVisibility(View.GONE);
                } else {
                    icon.animate().rotation(0f).start();
                    ll.setVisibility(View.VISIBLE);
                }
            });
            RelativeLayout.LayoutParams lPIcon = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(35 * context.getResources().getDisplayMetrics().density));
            lPIcon.setMargins(0, 0, 0, 0);
            lPIcon.addRule(RelativeLayout.ALIGN_PARENT_END);
            lPIcon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            icon.setLayoutParams(lPIcon);
            icon.setPadding(0, 0, 0, 0);
            rl.addView(icon);

            RelativeLayout.LayoutParams lP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lP.setMargins(0, 0, 0, 0);
            lP.addRule(RelativeLayout.ALIGN_PARENT_START);
            lP.addRule(RelativeLayout.START_OF, icon.getId());
            lP.addRule(RelativeLayout.ALIGN_TOP, icon.getId());
            // The title is bounded by the icon's top and bottom, so with CENTER_VERTICAL it sits
            // level with the 35 dp arrow.
            lP.addRule(RelativeLayout.ALIGN_BOTTOM, icon.getId());

            self.setLayoutParams(lP);
            self.setGravity(Gravity.CENTER_VERTICAL);

            rl.addView(self);

            RelativeLayout.LayoutParams lPChildren = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lPChildren.setMargins(0, 0, 0, 0);
            lPChildren.addRule(RelativeLayout.ALIGN_PARENT_START);
            lPChildren.addRule(RelativeLayout.ALIGN_PARENT_END);
            lPChildren.addRule(RelativeLayout.BELOW, icon.getId());
            // The indent is applied per container. Since containers nest, a row at depth n is
            // shifted by n × 16 dp.
            lPChildren.setMarginStart(lPChildren.getMarginStart() + Math.round(navigationMarginStep * context.getResources().getDisplayMetrics().density));

            ll.setLayoutParams(lPChildren);
            rl.setPadding(0, 0, 0, 0);
            rl.addView(ll);

            // The recursion depth equals the depth of the category tree, and each level appends
            // into its parent's container.
            for (Category c : usableSubCategories) {
                addToNavigation(context, c, density, ll);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.d("destroying MdoFragment");
        // The listener must be removed while binding is still set, because removal goes through
        // the root view.
        if (keyboardListener != null) {
            binding.getRoot().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            keyboardListener = null;
        }
        binding = null;
    }

    @Override
    public void onParentClick() {
        // The breadcrumb's parent action navigates to the parent id of the category currently
        // shown.
        viewModel.showCategory(currentCategory.getParent_id());
    }

    @Override
    public void onRootItemClick() {
        viewModel.showRootItem();
    }

    private void changeView(View view) {
        Object tag = view.getTag();
        if (tag instanceof String) {
            changeView((String) tag);
        }
    }

    private void changeView(String tag) {
        // Re-selecting the current page does nothing, which avoids a redundant fragment
        // transaction.
        if (!tag.equals(selectedView)) {
            selectedView = tag;
            viewModel.setCurrentViewTag(selectedView);
            // The switch commits the matching page fragment and swaps which button gets the filled
            // colors.
            switch (tag) {
                case SECOND_VIEW_BUTTON_TAG:
                    commitFragment(getSecondFragment());
                    changeButtonsStates(binding.buttonShowFragment2, binding.buttonShowFragment1);
                    break;
                case FIRST_VIEW_BUTTON_TAG:
                    commitFragment(getFirstFragment());
                    changeButtonsStates(binding.buttonShowFragment1, binding.buttonShowFragment2);
                    break;
            }
        }
    }

    protected void setPageButtonsEnabled(boolean enabled) {
        // The observer calls this while loading, and it may run after the view is gone.
        if (binding == null) {
            return;
        }
        binding.buttonShowFragment1.setEnabled(enabled);
        binding.buttonShowFragment2.setEnabled(enabled);
    }

    private void changeButtonsStates(Button activeButton, Button inactiveButton) {
        // The active button is filled with the theme background and white text; the inactive one
        // gets the inverse.
        inactiveButton.setBackgroundTintList(ColorStateList.valueOf(white));
        inactiveButton.setTextColor(buttonMainColor);
        activeButton.setBackgroundTintList(ColorStateList.valueOf(buttonMainColor));
        activeButton.setTextColor(white);
    }

    /**
     * replace drops the current page from fragment_container. Each call also pushes a child back
     * stack entry, and commit() runs asynchronously.
     */
    public void commitFragment(Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public boolean backHandled() {

        // Back order: first close an open drawer, then move to the shown category's navigation
        // parent. Only when nothing is shown or there is no parent does the host handle the press.
        if (binding != null && binding.drawerLayout != null && binding.drawerLayout.isDrawerOpen(Gravity.START)) {
            binding.drawerLayout.closeDrawer(Gravity.START);
            return true;
        }

        if (currentCategory != null) {
            MdoItem parent = currentCategory.navigationParent();
            if (parent instanceof Category) {
                viewModel.showCategory(parent.getId());
            } else if (parent instanceof JobPackage) {
                viewModel.showRootItem();
            }
            // Returns true whenever a parent exists, even if it is neither a Category nor a
            // JobPackage and nothing is navigated.
            return parent != null;
        }

        return false;
    }

    void observeCurrentLiveItem() {
        viewModel.getCurrentLiveCategory().removeObservers(this);
        viewModel.getCurrentLiveCategory().observe(this, current -> {
            if (binding == null) {
                return;
            }
            // A null item means loading: the spinner shows and the page buttons are disabled until
            // data arrives.
            if (current == null) {
                binding.bigProgressBar.setVisibility(View.VISIBLE);
                setPageButtonsEnabled(false);
            } else {
                hideLoading();
                // On first load, open the only category of a package directly
                if (firstLoad) {
                    firstLoad = false;
                    if (current instanceof JobPackage) {
                        if (current.getCategories().size() == 1) {
                            viewModel.showCategory(current.getCategories().get(0).getId());
                            // Returning early skips the rest; the view model's next emission for
                            // that category fills in the UI.
                            return;
                        }
                    }
                }

                MdoItem rootItem = current.getRootJob();
                Context context = getContext();
                // The sync icon reflects pending updates only for file-attachment jobs, or when
                // live sync is turned off in preferences.
                if (context != null && (rootItem.isFileAttachmentJob() || !PreferencesHelper.isMdoLiveSyncOn(context))) {
                    if (syncButton != null) {
                        syncButton.setIcon(rootItem.somethingNeedsUpdate() ? R.drawable.ic_sync_problem_24dp : R.drawable.ic_sync_24dp);
                        ThemeUtils.setThemeColorToDrawable(syncButton.getIcon(),
                                ThemeUtils.getThemeForegroundColor(context));
                    }
                }

                binding.emptyReportText.setVisibility(View.GONE);
                binding.fragmentContainer.setVisibility(View.VISIBLE);
                currentCategory = current;

                // The list is refilled in place from the new item, so any reference to it stays
                // valid.
                parentCategories.clear();
                parentCategories.addAll(current.getParentCategoryTree());
                binding.categoryParentsView.setDataSet(current.getParentCategoryTree());

                // The whole drawer tree is rebuilt from the root on every emission, so its
                // expanded or collapsed state is not kept.
                binding.navContainer.removeAllViews();
                addToNavigation(getContext(), rootItem);

            }
        });
    }


    /**
     * Called when the sync menu action is chosen.
     */
    abstract void syncData();

    abstract Fragment getFirstFragment();

    /**
     * May return null, in which case onCreateView hides both page buttons and never registers the
     * keyboard listener.
     */
    abstract Fragment getSecondFragment();

}
