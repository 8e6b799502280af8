/*
 * Gives typed access to the news text view inside the news dialog layout, whose root is a
 * ScrollView. Both inflate paths end in bind, which finds the text view by id or throws a
 * NullPointerException naming it.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import koeln.becker.nomla.R;

public final class DialogNewsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView newsTextView;

  private DialogNewsBinding(@NonNull ScrollView rootView, @NonNull TextView newsTextView) {
    this.rootView = rootView;
    this.newsTextView = newsTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNewsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the ScrollView itself. addView then attaches it
    // when requested, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_news, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNewsBinding bind(@NonNull View rootView) {
    int id = R.id.news_text_view;
    TextView newsTextView = ViewBindings.findChildViewById(rootView, id);
    if (newsTextView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Casts the root to ScrollView, the type getRoot returns. A different root type throws a
    // ClassCastException.
    return new DialogNewsBinding((ScrollView) rootView, newsTextView);
  }
}
