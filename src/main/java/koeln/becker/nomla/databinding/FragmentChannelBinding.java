/*
 * Collects typed references to the views of the fragment_channel layout, whose root is a
 * LinearLayout. These include two TabLayouts, a ViewPager2, FrameLayout slots, a control bar with
 * audio, deafen and mute buttons, a push-to-talk button and a target panel. inflate and bind
 * follow the same path as the other bindings, ending in bind, which looks each view up under the
 * root. Unlike the other bindings, bind enforces presence for only some views. Seven lookups are
 * stored without a null check, so those fields can be null, while the other sixteen are guaranteed
 * non-null.
 */
package koeln.becker.nomla.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import koeln.becker.nomla.R;

public final class FragmentChannelBinding implements ViewBinding {

    /**
     * Root view of the layout
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Nullable fields: channelTabs, channelViewPager, chatFragment, leftSplit, listFragment,
     * rightSplit and sideTabs are stored even when not found. Callers must test them before use.
     * The remaining sixteen fields are checked by bind.
     */
    public final TabLayout    channelTabs;
    public final ViewPager2   channelViewPager;
    public final FrameLayout  chatFragment;
    public final MaterialButton   controlAudio;
    public final LinearLayout controlBar;
    public final FrameLayout  controlBarCenter;
    public final LinearLayout controlBarEnd;
    public final LinearLayout controlBarStart;
    public final LinearLayout controlBarTop;
    public final MaterialButton   controlDeafen;
    public final MaterialButton   controlMute;
    public final TextView   controlTalkState;
    public final LinearLayout leftSplit;
    public final FrameLayout  listFragment;
    public final Button pushtotalk;
    public final LinearLayout pushtotalkView;
    public final LinearLayout rightSplit;
    public final TabLayout    sideTabs;
    public final LinearLayout targetPanel;
    public final MaterialButton   targetPanelCancel;
    public final MaterialButton   targetPanelHold;
    public final ImageView  targetPanelIcon;
    public final TextView   targetPanelWarning;

    /**
     * Private; bind is the only caller, and it passes null through for any of the seven unchecked
     * views it did not find.
     */
    private FragmentChannelBinding(@NonNull LinearLayout rootView, TabLayout channelTabs, ViewPager2 channelViewPager, FrameLayout chatFragment, MaterialButton controlAudio, LinearLayout controlBar, FrameLayout controlBarCenter, LinearLayout controlBarEnd, LinearLayout controlBarStart, LinearLayout controlBarTop, MaterialButton controlDeafen, MaterialButton controlMute, TextView controlTalkState, LinearLayout leftSplit, FrameLayout listFragment, Button pushtotalk, LinearLayout pushtotalkView, LinearLayout rightSplit, TabLayout sideTabs, LinearLayout targetPanel, MaterialButton targetPanelCancel, MaterialButton targetPanelHold, ImageView targetPanelIcon, TextView targetPanelWarning) {
        this.rootView = rootView;
        this.channelTabs = channelTabs;
        this.channelViewPager = channelViewPager;
        this.chatFragment = chatFragment;
        this.controlAudio = controlAudio;
        this.controlBar = controlBar;
        this.controlBarCenter = controlBarCenter;
        this.controlBarEnd = controlBarEnd;
        this.controlBarStart = controlBarStart;
        this.controlBarTop = controlBarTop;
        this.controlDeafen = controlDeafen;
        this.controlMute = controlMute;
        this.controlTalkState = controlTalkState;
        this.leftSplit = leftSplit;
        this.listFragment = listFragment;
        this.pushtotalk = pushtotalk;
        this.pushtotalkView = pushtotalkView;
        this.rightSplit = rightSplit;
        this.sideTabs = sideTabs;
        this.targetPanel = targetPanel;
        this.targetPanelCancel = targetPanelCancel;
        this.targetPanelHold = targetPanelHold;
        this.targetPanelIcon = targetPanelIcon;
        this.targetPanelWarning = targetPanelWarning;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static FragmentChannelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentChannelBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation runs with attach false and the root is added afterwards, so root is the
        // layout's own LinearLayout. parent only contributes layout params.
        View root = inflater.inflate(R.layout.fragment_channel, parent, false);
        if (attachToParent) {
            // Throws NullPointerException if attachToParent is true but parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentChannelBinding bind(@NonNull View rootView) {
        // id is also overwritten by the unchecked lookups. This does no harm, because a break only
        // ever follows a checked lookup, whose id is still current.
        int id;
        missingId: {
            id = R.id.channel_tabs;
            // No null check: a tree without channel_tabs still binds and leaves this field null.
            // The same holds for the next two lookups, channel_view_pager and chat_fragment.
            TabLayout channelTabs = ViewBindings.findChildViewById(rootView, id);

            id = R.id.channel_view_pager;
            ViewPager2 channelViewPager = ViewBindings.findChildViewById(rootView, id);

            id = R.id.chat_fragment;
            FrameLayout chatFragment = ViewBindings.findChildViewById(rootView, id);

            id = R.id.control_audio;
            MaterialButton controlAudio = ViewBindings.findChildViewById(rootView, id);
            // control_audio is the first required view. If it is missing, binding aborts even when
            // the optional views above were found.
            if (controlAudio == null) {
                break missingId;
            }

            id = R.id.control_bar;
            LinearLayout controlBar = ViewBindings.findChildViewById(rootView, id);
            if (controlBar == null) {
                break missingId;
            }

            id = R.id.control_bar_center;
            FrameLayout controlBarCenter = ViewBindings.findChildViewById(rootView, id);
            if (controlBarCenter == null) {
                break missingId;
            }

            id = R.id.control_bar_end;
            LinearLayout controlBarEnd = ViewBindings.findChildViewById(rootView, id);
            if (controlBarEnd == null) {
                break missingId;
            }

            id = R.id.control_bar_start;
            LinearLayout controlBarStart = ViewBindings.findChildViewById(rootView, id);
            if (controlBarStart == null) {
                break missingId;
            }

            id = R.id.control_bar_top;
            LinearLayout controlBarTop = ViewBindings.findChildViewById(rootView, id);
            if (controlBarTop == null) {
                break missingId;
            }

            id = R.id.control_deafen;
            MaterialButton controlDeafen = ViewBindings.findChildViewById(rootView, id);
            if (controlDeafen == null) {
                break missingId;
            }

            id = R.id.control_mute;
            MaterialButton controlMute = ViewBindings.findChildViewById(rootView, id);
            if (controlMute == null) {
                break missingId;
            }

            id = R.id.control_talk_state;
            TextView controlTalkState = ViewBindings.findChildViewById(rootView, id);
            if (controlTalkState == null) {
                break missingId;
            }

            id = R.id.left_split;
            // left_split and list_fragment are optional and may be null, as are right_split and
            // side_tabs below.
            LinearLayout leftSplit = ViewBindings.findChildViewById(rootView, id);

            id = R.id.list_fragment;
            FrameLayout listFragment = ViewBindings.findChildViewById(rootView, id);

            id = R.id.pushtotalk;
            // pushtotalk is a plain Button rather than a MaterialButton, so the lookup casts to
            // that type.
            Button pushtotalk = ViewBindings.findChildViewById(rootView, id);
            if (pushtotalk == null) {
                break missingId;
            }

            id = R.id.pushtotalk_view;
            LinearLayout pushtotalkView = ViewBindings.findChildViewById(rootView, id);
            if (pushtotalkView == null) {
                break missingId;
            }

            id = R.id.right_split;
            LinearLayout rightSplit = ViewBindings.findChildViewById(rootView, id);

            id = R.id.side_tabs;
            TabLayout sideTabs = ViewBindings.findChildViewById(rootView, id);

            id = R.id.target_panel;
            LinearLayout targetPanel = ViewBindings.findChildViewById(rootView, id);
            if (targetPanel == null) {
                break missingId;
            }

            id = R.id.target_panel_cancel;
            MaterialButton targetPanelCancel = ViewBindings.findChildViewById(rootView, id);
            if (targetPanelCancel == null) {
                break missingId;
            }

            id = R.id.target_panel_hold;
            MaterialButton targetPanelHold = ViewBindings.findChildViewById(rootView, id);
            if (targetPanelHold == null) {
                break missingId;
            }

            id = R.id.target_panel_icon;
            ImageView targetPanelIcon = ViewBindings.findChildViewById(rootView, id);
            if (targetPanelIcon == null) {
                break missingId;
            }

            id = R.id.target_panel_warning;
            TextView targetPanelWarning = ViewBindings.findChildViewById(rootView, id);
            if (targetPanelWarning == null) {
                break missingId;
            }

            // Optional views go in as found, possibly null. The cast requires the root to be a
            // LinearLayout and throws ClassCastException otherwise.
            return new FragmentChannelBinding((LinearLayout) rootView, channelTabs, channelViewPager, chatFragment, controlAudio, controlBar, controlBarCenter, controlBarEnd, controlBarStart, controlBarTop, controlDeafen, controlMute, controlTalkState, leftSplit, listFragment, pushtotalk, pushtotalkView, rightSplit, sideTabs, targetPanel, targetPanelCancel, targetPanelHold, targetPanelIcon, targetPanelWarning);
        }
        // Reached only through break, so id always names a required view. For example, if
        // control_bar is absent, the message ends in <package>:id/control_bar, and later checks
        // such as pushtotalk never run.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
