/*
 * Gives typed access to the welcome screen's views: a ViewPager2, a TabLayout, three buttons and
 * the RelativeLayout root. Both inflate overloads end in bind, which looks up each required child
 * by id and either builds the binding or throws, naming the first view it could not find. The
 * constructor is private and only bind calls it, so every binding holds all its views.
 */
package eu.valtavik.sapporo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import eu.valtavik.sapporo.R;

public final class ActivityWelcomeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ViewPager2 container;

  @NonNull
  public final Button extraButton;

  @NonNull
  public final RelativeLayout mainContent;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final Button skipButton;

  @NonNull
  public final TabLayout tabDots;

  private ActivityWelcomeBinding(@NonNull RelativeLayout rootView, @NonNull ViewPager2 container,
      @NonNull Button extraButton, @NonNull RelativeLayout mainContent, @NonNull Button nextButton,
      @NonNull Button skipButton, @NonNull TabLayout tabDots) {
    this.rootView = rootView;
    this.container = container;
    this.extraButton = extraButton;
    this.mainContent = mainContent;
    this.nextButton = nextButton;
    this.skipButton = skipButton;
    this.tabDots = tabDots;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because with true it returns the parent rather than
    // the layout root that bind needs. The parent still supplies the root's layout params. When
    // attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelcomeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.container;
      ViewPager2 container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.extraButton;
      Button extraButton = ViewBindings.findChildViewById(rootView, id);
      if (extraButton == null) {
        break missingId;
      }

      // mainContent is not looked up: it is the root view itself, so it and getRoot() are the same
      // object. If the root is not a RelativeLayout, this cast throws ClassCastException before
      // the remaining lookups run.
      RelativeLayout mainContent = (RelativeLayout) rootView;

      id = R.id.nextButton;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.skipButton;
      Button skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.tabDots;
      TabLayout tabDots = ViewBindings.findChildViewById(rootView, id);
      if (tabDots == null) {
        break missingId;
      }

      // Reached only when all five lookups returned non-null, which matches the @NonNull fields.
      return new ActivityWelcomeBinding((RelativeLayout) rootView, container, extraButton,
          mainContent, nextButton, skipButton, tabDots);
    }
    // getResourceName gives the full name, e.g. "eu.valtavik.sapporo:id/tabDots". The message names
    // the first missing view in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
