/*
 * Exposes the comment dialog's edit text, tab bar and web view as final fields over a LinearLayout
 * root. inflate creates the view tree and passes its root to bind. bind looks each child up and
 * either constructs the binding or throws for the first id it cannot resolve.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import koeln.becker.nomla.R;

public final class DialogCommentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText commentEdit;

  @NonNull
  public final TabLayout commentTabs;

  @NonNull
  public final WebView commentView;

  private DialogCommentBinding(@NonNull LinearLayout rootView, @NonNull EditText commentEdit,
      @NonNull TabLayout commentTabs, @NonNull WebView commentView) {
    this.rootView = rootView;
    this.commentEdit = commentEdit;
    this.commentTabs = commentTabs;
    this.commentView = commentView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching happens after inflation rather than inside the inflater's call, so the inflater
   * returns the inflated root and that root can be bound. A null parent with attachToParent true
   * fails at addView.
   */
  @NonNull
  public static DialogCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCommentBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // Labelled block: any break skips the constructor call and falls through to the exception
    // below.
    missingId: {
      id = R.id.comment_edit;
      EditText commentEdit = ViewBindings.findChildViewById(rootView, id);
      if (commentEdit == null) {
        break missingId;
      }

      id = R.id.comment_tabs;
      TabLayout commentTabs = ViewBindings.findChildViewById(rootView, id);
      if (commentTabs == null) {
        break missingId;
      }

      id = R.id.comment_view;
      WebView commentView = ViewBindings.findChildViewById(rootView, id);
      if (commentView == null) {
        break missingId;
      }

      return new DialogCommentBinding((LinearLayout) rootView, commentEdit, commentTabs,
          commentView);
    }
    // The message ends with the resource name of whichever id was last assigned, for example
    // comment_view when only the web view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
