/*
 * Builds and manages a chat overlay drawn on top of an activity's content: an expanded panel with
 * the message list, input field and buttons, and a collapsed button that can be dragged and snaps
 * to the nearest screen edge. The constructor inflates both views and attaches them to the given
 * activity; detach removes them and caches the collapsed button's position so a later attach to
 * another activity restores it. Button presses and sent text go out through the Observer, while
 * new messages come in through setMessages and appendMessage. An unread counter shown as a badge
 * grows only while collapsed. A global layout listener keeps the expanded panel sized and placed
 * around the soft keyboard.
 */
package com.zalvonia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvonia.android.thirdparty.chatsdk.adapter.ChatSDKMessagesListAdapter;
import com.zalvonia.android.thirdparty.chatsdk.dao.BMessage;
import com.zalvonia.android.thirdparty.viewbadger.BadgeView;

import java.util.List;

/**

Manage the floating window in which chat messages appear

 */
class FloatingWidget implements ViewTreeObserver.OnGlobalLayoutListener {
    private ImageButton     mSendButton;
    private ImageButton     mExitButton;
    private ImageButton     mCollapseButton;
    private ImageButton     mMuteButton;
    private ImageButton     mCameraButton;
    private  Drawable       mMicrophoneImage;
    private Drawable        mNoMicrophoneImage;
    private  Drawable       mCameraImage;
    private Drawable        mNoCameraImage;
    private ImageView       mExpandButton;
    private EditText        mSendMessageField;
    private ListView        mMessagesView;
    private View            mExpandedView;
    private View            mCollapsedView;
    private View            mCollapsedWrapper;
    private View            mExpandedWrapper;
    /**
     * Badge drawn on the expand button, showing mNumUnreadMessages while collapsed.
     */
    private BadgeView       mBadge;
    private boolean         mMuted;
    private boolean         mSharingCamera;
    /**
     * True while the expanded panel is the one showing; attach uses it to choose which view to
     * show.
     */
    private boolean         mShowExpandedView;
    /**
     * Counts messages appended while collapsed; reset to zero whenever the expanded panel is
     * shown.
     */
    private int             mNumUnreadMessages;
    private ChatSDKMessagesListAdapter   mMessagesListAdapter;
    private Activity        mActivity;
    private String          mPersonName;
    private Observer        mObserver;
    /**
     * Collapsed button position saved by detach and used by attach as the starting point for the
     * snap to an edge; both are 0 before the first detach.
     */
    private int             mCachedCollapsedX;
    private int             mCachedCollapsedY;
    private int             mMoveThreshold;  //limit to respond to drag events to move collapsed button
    private Handler         mUiHandler;
    /**
     * The single pending delayed snap animation, or null once it has run or been cancelled.
     */
    private Runnable        mCollapsedAnimation;
    private View            mRecordIndicatorExpanded;
    private View            mRecordIndicatorCollapsed;
    private boolean         mShowCameraButton;

    /**
     * Receives the widget's user actions; callbacks run from click listeners on the UI thread.
     */
    interface Observer {
        void onExitWidget();
        void onSendMessage(String message);
        void onToggleMuteButton(boolean b);
        void onToggleCameraButton(boolean b);
    }

    public FloatingWidget(Activity activity, boolean showExpandedView, boolean showCameraButton, String userName, Observer observer) {
        mActivity = activity;
        mObserver = observer;
        mMuted = false;
        mShowExpandedView = showExpandedView;
        mBadge = null;
        mPersonName = userName;
        mUiHandler = new Handler(Looper.getMainLooper());
        mSharingCamera = false;
        mShowCameraButton = showCameraButton;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For example a 480 dpi screen gives a threshold of 24 pixels in each direction.
        mMoveThreshold = (int)(0.05 * displayMetrics.densityDpi);  // 0.05 inches is about how far your finger moves when you do a touch without trying to move

        prepareFloatingWidget();

        attach(activity);

    }

    public boolean getShowExpandedView() {
        return mShowExpandedView;
    }


    private void hideKeyboard() {
        View view = mActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Treats the keyboard as open when the window height minus the visible frame height exceeds
     * 200 dp; for example a 1920 px root, a visible frame of 1100 px and density 3 give 820 / 3 =
     * 273 dp, so it counts as visible.
     */
    private boolean isKeyboardVisible() {
        Rect r = new Rect();
        ViewGroup viewGroup = (ViewGroup) mActivity.findViewById(android.R.id.content);
        View v = viewGroup.getChildAt(0);
        v.getWindowVisibleDisplayFrame(r);

        int heightDiff = v.getRootView().getHeight() - (r.bottom - r.top);
        float dp = heightDiff / mActivity.getResources().getDisplayMetrics().density;

        return dp > 200;
    }

    /**
     * Called once from the constructor, before attach, so the inflated views are built against the
     * first activity and kept for later activities.
     */
    private void prepareFloatingWidget() {
        mMessagesListAdapter = new ChatSDKMessagesListAdapter(mActivity, Long.valueOf(0L));

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mExpandedView = inflater.inflate(R.layout.expanded_widget, null);
        mExpandedView.setVisibility(View.GONE);
        mCollapsedView = inflater.inflate(R.layout.collapsed_widget, null);
        mCollapsedView.setVisibility(View.GONE);

        // The theme-aware getDrawable overload exists only from Lollipop on; older versions use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMicrophoneImage = mActivity.getResources().getDrawable(R.drawable.microphone, mActivity.getTheme());
            mNoMicrophoneImage = mActivity.getResources().getDrawable(R.drawable.no_microphone, mActivity.getTheme());
            mCameraImage = mActivity.getResources().getDrawable(R.drawable.camera, mActivity.getTheme());
            mNoCameraImage = mActivity.getResources().getDrawable(R.drawable.no_camera, mActivity.getTheme());
        } else {
            mMicrophoneImage = mActivity.getResources().getDrawable(R.drawable.microphone);
            mNoMicrophoneImage = mActivity.getResources().getDrawable(R.drawable.no_microphone);
            mCameraImage = mActivity.getResources().getDrawable(R.drawable.camera);
            mNoCameraImage = mActivity.getResources().getDrawable(R.drawable.no_camera);
        }


        mSendButton = (ImageButton) mExpandedView.findViewById(R.id.ib_send);
        mExitButton = (ImageButton) mExpandedView.findViewById(R.id.ib_exit);
        mCollapseButton = (ImageButton) mExpandedView.findViewById(R.id.ib_collapse);
        mMuteButton = (ImageButton) mExpandedView.findViewById(R.id.ib_mute);
        mCameraButton = (ImageButton) mExpandedView.findViewById(R.id.ib_camera);

        mMessagesView = (ListView) mExpandedView.findViewById(R.id.message_view);

        mSendMessageField = (EditText) mExpandedView.findViewById(R.id.send_message_field);
        mRecordIndicatorExpanded = mExpandedView.findViewById(R.id.tv_record_indicator_expanded);
        mExpandButton = (ImageView) mCollapsedView.findViewById(R.id.ib_expand_button);

        mCollapsedWrapper = mCollapsedView.findViewById(R.id.rl_collapsed_wrapper);
        mExpandedWrapper = mExpandedView.findViewById(R.id.rl_expanded_wrapper);
        mRecordIndicatorCollapsed = mCollapsedView.findViewById(R.id.tv_record_indicator_collapsed);

        mBadge = new BadgeView(mActivity, mExpandButton);
        mBadge.setBadgePosition(2);
        mBadge.setBadgeMargin(0);
        mBadge.setBadgeBackgroundColor(Color.RED);
        mMessagesView.setAdapter(mMessagesListAdapter);
        mMessagesView.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Empty text is ignored; the field is cleared before the observer gets the message.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = mSendMessageField.getText().toString();
                if (message != null && message.length() > 0) {
                    mSendMessageField.setText("");
                    mObserver.onSendMessage(message);
                }
            }
        });

        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mObserver.onExitWidget();
            }
        });

        // Snaps from the button's current position after the delay, so a collapse leaves it on an
        // edge.
        mCollapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                showCollapsedView();
                deferredAnimateCollapsedViewToEdgeFromPosition((int) mCollapsedWrapper.getX(), (int) mCollapsedWrapper.getY());

            }
        });

        // The icon shows the no-microphone image when muted; the observer gets the new state after
        // the field is updated.
        mMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean muted = !mMuted;
                mMuteButton.setImageDrawable( muted ? mNoMicrophoneImage : mMicrophoneImage);
                mMuted = muted;
                mObserver.onToggleMuteButton(mMuted);
            }
        });
        // Mute and camera buttons stay hidden until showAdvancedControls makes them visible.
        mMuteButton.setVisibility(View.INVISIBLE);

        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean sharingCamera = !mSharingCamera;
                // The camera icon is the reverse of mute: it shows the camera image while sharing
                // and the no-camera image otherwise.
                mCameraButton.setImageDrawable( sharingCamera ? mCameraImage : mNoCameraImage);
                mSharingCamera = sharingCamera;
                mObserver.onToggleCameraButton(mSharingCamera);
            }
        });
        mCameraButton.setVisibility(View.INVISIBLE);

        View rootView = mActivity.findViewById(android.R.id.content).getRootView();
        mCollapsedWrapper.setX(0);
        // Starts the button three quarters down the root view, for example Y = 1440 on a 1920 px
        // root.
        mCollapsedWrapper.setY((rootView.getHeight() * 3) / 4);
        mCollapsedWrapper.setOnTouchListener(new View.OnTouchListener() {

            int mTouchDownLocationX;
            int mTouchDownLocationY;
            int mOriginalViewLocationX;
            int mOriginalViewLocationY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Drag is measured from raw screen coordinates relative to the touch-down point,
                // and the view is moved by the same offset from where it started.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mOriginalViewLocationX = (int)v.getX();
                        mOriginalViewLocationY = (int)v.getY();
                        mTouchDownLocationX = (int) event.getRawX();
                        mTouchDownLocationY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        int upX = (int) event.getRawX();
                        int upY = (int) event.getRawY();
                        // A release within mMoveThreshold of the touch-down point on both axes
                        // counts as a tap rather than a drag.
                        if ((mTouchDownLocationX - mMoveThreshold <= upX) && (upX <= mTouchDownLocationX + mMoveThreshold)
                                && (mTouchDownLocationY - mMoveThreshold <= upY) && (upY <= mTouchDownLocationY + mMoveThreshold)) {
                            // This is the case when the user only touched the collapsed button but didn't move it.
                            mCollapsedWrapper.setX(mOriginalViewLocationX);
                            mCollapsedWrapper.setY(mOriginalViewLocationY);
                            showExpandedView();
                        } else {
                            // Animate it to an edge
                            int vX = (int) v.getX();
                            int vY = (int) v.getY();
                            animateCollapsedViewToEdgeFromPosition(vX, vY);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x_cord = (int) event.getRawX();
                        int y_cord = (int) event.getRawY();
                        int x =  mOriginalViewLocationX + x_cord - mTouchDownLocationX;
                        // For example a view starting at (0, 900) and a finger moving from (40,
                        // 950) to (140, 1000) moves the view to (100, 950).
                        int y =  mOriginalViewLocationY + y_cord - mTouchDownLocationY;
                        v.setX(x);
                        v.setY(y);
                        break;
                    default:
                        break;
                }
                // Returning true consumes every event, so the button never passes touches to views
                // beneath it.
                return true;
            }
        });

    }

    /**
     * Any earlier pending snap is cancelled so only one runs; the position is captured now, but
     * the view and root sizes are read only when the runnable runs 500 ms later.
     */
    private void deferredAnimateCollapsedViewToEdgeFromPosition(final int viewX, final int viewY) {
        if (mCollapsedAnimation != null) {
            mUiHandler.removeCallbacks(mCollapsedAnimation);
        }
        mCollapsedAnimation = new Runnable() {
            @Override
            public void run() {
                animateCollapsedViewToEdgeFromPosition(viewX, viewY);
                mCollapsedAnimation = null;
            }
        };
        mUiHandler.postDelayed(mCollapsedAnimation, 500);
    }

    /**
     * Clamps the position inside the content view, then moves to whichever of the four edges is
     * closest; ties favour top, then bottom, then left, then right because each test is a strict
     * less-than. For example on a 1080 x 1920 root with a 100 x 100 button at (50, 900): top 900,
     * left 50, right 930, bottom 920, so it slides to (0, 900) over 300 ms.
     */
    private void animateCollapsedViewToEdgeFromPosition(int viewX, int viewY) {
        int w = mCollapsedWrapper.getWidth();
        int h = mCollapsedWrapper.getHeight();

        // Bind the bounds always to the rootview bounds in all orientations
        View rootView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        viewX = Math.min(Math.max(viewX, 0), rootView.getWidth() - w);
        viewY = Math.min(Math.max(viewY, 0), rootView.getHeight() - h);

        int d1 = viewY;   // distance from the top
        int d2 = viewX;   // distance from the left edge
        int d3 = rootView.getWidth()  - w - viewX;  // distance from the right edge
        int d4 = rootView.getHeight() - h - viewY;  // distance from the bottom

        int minD = d1;
        int finalX = viewX;
        int finalY = 0;

        if (d4 < minD) {
            minD = d4;
            finalX = viewX;
            finalY = rootView.getHeight() - h;
        }

        if (d2 < minD) {
            minD = d2;
            finalX = 0;
            finalY = viewY;
        }

        // The right edge compares against the smallest distance so far, so it wins only when
        // strictly closer than top, bottom and left.
        if (d3 < minD) {
            finalX = rootView.getWidth() - w;
            finalY = viewY;
        }
        mCollapsedWrapper.animate().x(finalX).y(finalY).setDuration(300).start();
    }

    /**
     * The new orientation value is not used; the button is re-snapped from its current position
     * only while attached.
     */
    public void orientationChanged( int newOrientation ) {
        if (mActivity != null) {
            deferredAnimateCollapsedViewToEdgeFromPosition((int) mCollapsedWrapper.getX(), (int) mCollapsedWrapper.getY());
        }
    }

    private void adjustExpandedViewPosition() {
        ViewGroup.LayoutParams params = mExpandedWrapper.getLayoutParams();
        // Setting the params requests a layout, which calls this again: only a new height is set.
        final int height = params.height;
        if (isKeyboardVisible()) {
            // Position above the keyboard
            Rect r = new Rect();
            ViewGroup viewGroup = (ViewGroup) mActivity.findViewById(android.R.id.content);
            View v = viewGroup.getChildAt(0);
            v.getWindowVisibleDisplayFrame(r);
            // The panel ends 5 pixels above the visible frame's bottom edge, which is where the
            // keyboard starts.
            params.height = r.bottom - 5;
            if (params.height != height) { mExpandedWrapper.setLayoutParams(params); }

            int selectedMode = mActivity.getWindow().getAttributes().softInputMode;
            switch (selectedMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) {
                case WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED:
                case WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN:
                    // In pan or unspecified mode the panel is shifted down by the height the
                    // keyboard covers, for example 1800 - 1100 = 700.
                    mExpandedWrapper.setY(v.getHeight() - r.bottom);
                    break;
                default:
                    // Otherwise the position should just be 5 pixels below the top
                    mExpandedWrapper.setY(5);
                    break;
            }
        }
        else {
            // No keyboard: wrap the content
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (params.height != height) { mExpandedWrapper.setLayoutParams(params); }
            mExpandedWrapper.setY(5);
        }
    }

    /**
     * Opening the panel clears the unread count and hides the badge before repositioning for the
     * keyboard.
     */
    private void showExpandedView() {
        mCollapsedView.setVisibility(View.GONE);
        mExpandedView.setVisibility(View.VISIBLE);
        mShowExpandedView = true;

        mNumUnreadMessages = 0;
        mBadge.setText("0");
        mBadge.hide();

        adjustExpandedViewPosition();
        mExpandedView.bringToFront();
        mExpandedView.invalidate();
    }

    private void showCollapsedView() {
        mExpandedView.setVisibility(View.GONE);
        mCollapsedView.setVisibility(View.VISIBLE);
        mShowExpandedView = false;

        // The badge text is always updated but the badge is shown only when there are unread
        // messages.
        mBadge.setText("" + mNumUnreadMessages);
        if (mNumUnreadMessages != 0) {
            mBadge.show();
        }
        mCollapsedView.bringToFront();
        mCollapsedView.invalidate();
    }

    /**
     * The camera button appears only if the constructor was told to show it; both views get the
     * recording background and indicators.
     */
    public void showAdvancedControls() {
        mMuteButton.setVisibility(View.VISIBLE);
        mCameraButton.setVisibility(mShowCameraButton ? View.VISIBLE : View.INVISIBLE);
        mExpandedView.setBackgroundResource(R.drawable.screenrecording_bg);
        mCollapsedView.setBackgroundResource(R.drawable.screenrecording_bg);
        mRecordIndicatorExpanded.setVisibility(View.VISIBLE);
        mRecordIndicatorCollapsed.setVisibility(View.VISIBLE);
    }

    /**
     * Resets mute and camera to off and restores their default icons without notifying the
     * observer.
     */
    public void hideAdvancedControls() {
        mMuteButton.setVisibility(View.INVISIBLE);
        mMuteButton.setImageDrawable(mMicrophoneImage);
        mMuted = false;

        mCameraButton.setVisibility(View.INVISIBLE);
        mCameraButton.setImageDrawable( mNoCameraImage );
        mSharingCamera = false;

        mExpandedView.setBackgroundResource(0);
        mCollapsedView.setBackgroundResource(0);
        mRecordIndicatorExpanded.setVisibility(View.INVISIBLE);
        mRecordIndicatorCollapsed.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces the adapter's whole list; appendMessage adds one row instead.
     */
    public void setMessages(List<BMessage> list) {
        List<ChatSDKMessagesListAdapter.MessageListItem> items = mMessagesListAdapter.makeList(list);
        mMessagesListAdapter.setListData(items);
    }

    public void appendMessage(BMessage message) {
        mMessagesListAdapter.addRow(message);
        // Only messages arriving while collapsed raise the unread count; while expanded the badge
        // stays hidden.
        if (!mShowExpandedView) {
            mNumUnreadMessages++;
            mBadge.setText("" + mNumUnreadMessages);
            mBadge.show();
        }
        else {
            mBadge.hide();
        }
    }


    /**
     * Runs on every layout pass of the content view, including keyboard changes; the expanded
     * panel is adjusted only while it is showing.
     */
    @Override
    public void onGlobalLayout() {
        if (mShowExpandedView) {
            adjustExpandedViewPosition();
        }
    }

    /**
     * The layout listener goes on the first child of the content view, while both overlay views
     * are added to the content FrameLayout itself, collapsed last so it is on top. On the
     * constructor's call the cached position is (0, 0), so the collapsed button snaps to the top
     * edge at X 0.
     */
    public void attach( Activity activity ) {
        mActivity = activity;

        ViewGroup viewGroup = (ViewGroup) mActivity.findViewById(android.R.id.content);
        View v = viewGroup.getChildAt(0);
        v.getViewTreeObserver().addOnGlobalLayoutListener(this);

        FrameLayout topView = (FrameLayout)mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        topView.addView(mExpandedView);
        topView.addView(mCollapsedView);

        if (mShowExpandedView ) {
            showExpandedView();
        } else {
            showCollapsedView();
            deferredAnimateCollapsedViewToEdgeFromPosition(mCachedCollapsedX, mCachedCollapsedY);
        }
    }

    /**
     * Must be called while attached, since it reads mActivity; afterwards attach has to run before
     * anything that uses the activity.
     */
    public void detach() {
        ViewGroup viewGroup = (ViewGroup) mActivity.findViewById(android.R.id.content);
        View v = viewGroup.getChildAt(0);
        // removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions use the
        // earlier method name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        mUiHandler.removeCallbacks(mCollapsedAnimation);
        mCollapsedAnimation = null;

        // Saved here so the next attach snaps the collapsed button from where the user left it.
        mCachedCollapsedX = (int)mCollapsedWrapper.getX();
        mCachedCollapsedY = (int)mCollapsedWrapper.getY();

        FrameLayout topView = (FrameLayout)mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        topView.removeView(mExpandedView);
        topView.removeView(mCollapsedView);

        mActivity = null;
    }

    /**
     * Needs an attached activity because hiding the keyboard and detaching both use it; afterwards
     * views and the observer are null, so the widget is not reused.
     */
    public void dispose() {
        hideKeyboard();
        detach();
        mActivity = null;
        mObserver = null;
        mSendButton = null;
        mExitButton = null;
        mCollapseButton = null;
        mMuteButton = null;
        mSendMessageField = null;
        mMessagesView = null;
        mMicrophoneImage = null;
        mNoMicrophoneImage = null;
        mCameraImage = null;
        mNoCameraImage = null;
        mExpandedView = null;
        mCollapsedView = null;
    }
}
