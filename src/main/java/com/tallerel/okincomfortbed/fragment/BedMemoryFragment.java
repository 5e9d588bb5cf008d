/*
 * Drives a screen of four image buttons that send bed commands through the hosting MainActivity
 * and play an animated GIF preview in a shared background view. A touch listener handles press,
 * release and drag for every button, and a long-click listener handles holds. The two share
 * isLongPress, so a release after a hold sends no short-press command. lastButton remembers whose
 * command was last sent, so a second tap on that button sends a zero command instead. After a
 * release the preview is hidden 300 ms later on the main-thread handler, and the buttons stay
 * disabled until then.
 */
package com.tallerel.okincomfortbed.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tallerel.okincomfortbed.R;
import com.tallerel.okincomfortbed.activity.MainActivity;
import com.tallerel.okincomfortbed.util.App;
import com.tallerel.okincomfortbed.util.CustomToast;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class BedMemoryFragment extends Fragment {
    public static final String TAG = BedMemoryFragment.class.getSimpleName();
    private ImageButton btnBedMemoryA;
    private ImageButton btnBedMemoryB;
    private ImageButton btnBedFlat;
    private ImageButton btnBedZg;
    private ImageView bgImgView;
    /**
     * Current GIF preview; it is recycled and nulled before a new one is made, so at most one is
     * held at a time.
     */
    private GifDrawable drawableGif;

    private MainActivity mainActivity;

    /**
     * View id of the button whose command was last sent by a short tap, or 0 when none is active.
     */
    private int lastButton;
    private Handler handler = null;
    /**
     * Set by a long click and cleared by the release that follows it, so that release skips the
     * short-press command.
     */
    private boolean isLongPress = false;
    /**
     * Measured size of btnBedZg; it stays 0 until the first pre-draw, so any drag to a positive
     * coordinate counts as outside until then.
     */
    private int height = 0;
    private int width = 0;
    App app;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bed_memory, container, false);
        btnBedMemoryA = view.findViewById(R.id.bedMemoryA);
        btnBedMemoryB = view.findViewById(R.id.bedMemoryB);
        btnBedZg = view.findViewById(R.id.bedZg);
        btnBedFlat = view.findViewById(R.id.bedFlat);
        bgImgView = view.findViewById(R.id.bgImgView);
        // Resets the background to the static image and enables all four buttons before any touch
        // arrives.
        hideGifView();
        app = (App)getActivity().getApplication();

        // Refreshes the bounds before every frame; returning true lets drawing go ahead.
        btnBedZg.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                height = btnBedZg.getMeasuredHeight();
                width = btnBedZg.getMeasuredWidth();
                return true;
            }
        });
        // Created on the thread running onCreateView, so runnables posted to it from other threads
        // still run on that thread.
        handler = new Handler();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ButtonListener buttonListener = new ButtonListener();
        LongListener longListener = new LongListener();

        btnBedMemoryA.setOnTouchListener(buttonListener);
        btnBedMemoryB.setOnTouchListener(buttonListener);
        btnBedZg.setOnTouchListener(buttonListener);
        btnBedFlat.setOnTouchListener(buttonListener);

        btnBedMemoryA.setOnLongClickListener(longListener);
        btnBedMemoryB.setOnLongClickListener(longListener);
        btnBedZg.setOnLongClickListener(longListener);
        btnBedFlat.setOnLongClickListener(longListener);

        // Touch handlers use mainActivity, so it must be set before the first event; the cast
        // needs the host to be a MainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Recycling frees the GIF's native memory; nulling the field makes a second call a no-op.
     */
    private void destroyDrawable() {
        if (drawableGif != null) {
            drawableGif.recycle();
        }
        drawableGif = null;
    }

    /**
     * Disables all buttons so no new press can start while the preview is still showing;
     * runnableUi re-enables them.
     */
    private void delayHideGifView(){
        // 按钮无敌了
        btnBedMemoryA.setEnabled(false);
        btnBedMemoryB.setEnabled(false);
        btnBedZg.setEnabled(false);
        btnBedFlat.setEnabled(false);
        // The worker thread only posts runnableUi, so hideGifView still runs on the handler's
        // thread 300 ms later.
        Thread t =new Thread() {
            public void run() {
                handler.postDelayed(runnableUi, 300);
            }
        };
        t.start();
    }

    /**
     * Called at creation, 300 ms after a release, and right after a long click.
     */
    private void hideGifView(){
        bgImgView.setImageResource(R.drawable.bg_img_view);
        bgImgView.setBackgroundResource(android.R.color.transparent);
        destroyDrawable();
        btnBedMemoryA.setEnabled(true);
        btnBedMemoryB.setEnabled(true);
        btnBedZg.setEnabled(true);
        btnBedFlat.setEnabled(true);
    }

    /**
     * On a missing resource or read error the stack trace is printed and the view is left with no
     * image and no background.
     */
    private void showGifView(int gifResourceID){
        try {
            // Clears the foreground image so the GIF set as background below is not covered.
            bgImgView.setImageResource(0);
            destroyDrawable();
            drawableGif = new GifDrawable(getResources(), gifResourceID);
            bgImgView.setBackground(drawableGif);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by all four buttons; v.getId() picks the branch, and each branch uses its own command
     * value, GIF and on/off images.
     */
    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent m) {
            boolean isFeedBack = app.isFeedBack();
            // While the BLE service is discovering, every event is consumed here and nothing else
            // runs.
            if(mainActivity.getmBluetoothLeService()!=null){
                if(mainActivity.getmBluetoothLeService().isDiscovering)
                    return true;
            }
            if (m.getAction() == MotionEvent.ACTION_DOWN) {
                mainActivity.autoConnectedBluetooth();
            }
            // When not connected or not initialised, all events except the release stop here; the
            // release still reaches the switch so the button image and lastButton are reset.
            if (!mainActivity.ismConnected() || !mainActivity.isInit()) {
                if (m.getAction() != MotionEvent.ACTION_UP)
                    return true;
            }
            switch (v.getId()) {
                case R.id.bedMemoryA:
                    // Example: with lastButton 0, a tap sends 0x01000008 (16777224) and stores
                    // bedMemoryA; a second tap sends 0 and clears lastButton; a tap on B in
                    // between sends B's value instead.
                    if (m.getAction() == MotionEvent.ACTION_UP) {
                        if (!isLongPress) {
                            btnBedMemoryA.setImageResource(R.drawable.btn_memorya_on);
                            if (R.id.bedMemoryA != lastButton) {
                                delayHideGifView();
                                mainActivity.sendSingleMessage(Long.parseLong("01000008", 16));
                                lastButton = R.id.bedMemoryA;
                            } else {
                                mainActivity.sendSingleMessage(Long.parseLong("00000000", 16));
                                lastButton = 0;
                            }
                        }
                        else{
                            // After a hold, the release sends nothing and forgets the last button.
                            lastButton=0;
                        }
                        isLongPress = false;
                        // Returning false on press and release lets the ImageButton's own touch
                        // handling run, which is what detects the long click.
                        return false;
                    } else if (m.getAction() == MotionEvent.ACTION_DOWN) {
                        // The press shows this button's GIF unless its command is already active.
                        if(isFeedBack)
                            mainActivity.vibrate();
                        if (R.id.bedMemoryA != lastButton) {
                            showGifView(R.drawable.memory);
                        }
                        btnBedMemoryA.setImageResource(R.drawable.btn_memorya_off);
                        return false;
                    } else if (m.getAction() == MotionEvent.ACTION_MOVE) {
                        // Keeps the pager from taking over horizontal drags that start on a
                        // button.
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        // A finger dragged outside the bounds cancels the press visually: the "on"
                        // image returns and the preview is scheduled to hide.
                        if (m.getX() > width || m.getY() > height|| m.getX() < 0.0f
                                || m.getY() < 0.0f) {
                            if (R.id.bedMemoryA != lastButton){
                                delayHideGifView();
                            }
                            btnBedMemoryA.setImageResource(R.drawable.btn_memorya_on);
                        }
                    }
                    // Drag events fall through to the final return true, so the view's own handler
                    // does not see them.
                    break;
                // Same flow as memory A, with command value 0x01000009.
                case R.id.bedMemoryB:
                    if (m.getAction() == MotionEvent.ACTION_UP) {
                        if (!isLongPress) {
                            btnBedMemoryB.setImageResource(R.drawable.btn_memoryb_on);
                            if (R.id.bedMemoryB != lastButton) {
                                delayHideGifView();
                                mainActivity.sendSingleMessage(Long.parseLong("01000009", 16));
                                lastButton = R.id.bedMemoryB;
                            } else {
                                mainActivity.sendSingleMessage(Long.parseLong("00000000", 16));
                                lastButton = 0;
                            }
                        }
                        else{
                            lastButton=0;
                        }
                        isLongPress = false;
                        return false;
                    } else if (m.getAction() == MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        if ( R.id.bedMemoryB != lastButton) {
                            showGifView(R.drawable.memory);
                        }
                        btnBedMemoryB.setImageResource(R.drawable.btn_memoryb_off);
                        return false;
                    } else if (m.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if (m.getX() > width || m.getY() > height || m.getX() < 0.0f
                                || m.getY() < 0.0f) {
                            if ( R.id.bedMemoryB != lastButton)
                                delayHideGifView();
                            btnBedMemoryB.setImageResource(R.drawable.btn_memoryb_on);
                        }
                    }
                    break;
                // Same flow as memory A, with its own GIF and command value 0x01000001.
                case R.id.bedZg:
                    if (m.getAction() == MotionEvent.ACTION_UP) {
                        if (!isLongPress) {
                            btnBedZg.setImageResource(R.drawable.btn_zg_on);
                            if (R.id.bedZg != lastButton) {
                                delayHideGifView();
                                mainActivity.sendSingleMessage(Long.parseLong("01000001", 16));
                                lastButton = R.id.bedZg;
                            } else {
                                mainActivity.sendSingleMessage(Long.parseLong("00000000", 16));
                                lastButton = 0;
                            }
                        }
                        else{
                            lastButton=0;
                        }
                        isLongPress = false;
                        return false;
                    } else if (m.getAction() == MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        if (R.id.bedZg != lastButton) {
                            showGifView(R.drawable.zg);
                        }
                        btnBedZg.setImageResource(R.drawable.btn_zg_off);
                        return false;
                    } else if (m.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if (m.getX() > width || m.getY() > height || m.getX() < 0.0f
                                || m.getY() < 0.0f) {
                            if ( R.id.bedZg != lastButton)
                                delayHideGifView();
                            btnBedZg.setImageResource(R.drawable.btn_zg_on);
                        }
                    }
                    break;
                // Same flow as memory A, with its own GIF and command value 0x01000002.
                case R.id.bedFlat:
                    if (m.getAction() == MotionEvent.ACTION_UP) {
                        if (!isLongPress) {
                            btnBedFlat.setImageResource(R.drawable.btn_flat_on);
                            if (R.id.bedFlat != lastButton) {
                                delayHideGifView();
                                mainActivity.sendSingleMessage(Long.parseLong("01000002", 16));
                                lastButton = R.id.bedFlat;
                            } else {
                                mainActivity.sendSingleMessage(Long.parseLong("00000000", 16));
                                lastButton = 0;
                            }
                        }
                        else{
                            lastButton=0;
                        }
                        isLongPress = false;
                        return false;
                    } else if (m.getAction() == MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                        mainActivity.vibrate();
                        if (R.id.bedFlat != lastButton) {
                            showGifView(R.drawable.flat);
                        }
                        btnBedFlat.setImageResource(R.drawable.btn_flat_off);
                        return false;
                    } else if (m.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if (m.getX() > width || m.getY() > height || m.getX() < 0.0f
                                || m.getY() < 0.0f) {
                            if (R.id.bedFlat != lastButton)
                                delayHideGifView();
                            btnBedFlat.setImageResource(R.drawable.btn_flat_on);
                        }
                    }
                    break;
            }
            // Reached for drag events and any other action, which are consumed.
            return true;
        }
    }

    /**
     * Fires during a hold, before the release; the value sent for each button is its short-press
     * value with the high byte 0x20 instead of 0x01.
     */
    class LongListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.bedMemoryA:
                    btnBedMemoryA.setImageResource(R.drawable.btn_memorya_on);
                    mainActivity.sendSingleMessage(Long.parseLong("20000008", 16));
                    break;
                case R.id.bedMemoryB:
                    btnBedMemoryB.setImageResource(R.drawable.btn_memoryb_on);
                    mainActivity.sendSingleMessage(Long.parseLong("20000009", 16));
                    break;
                case R.id.bedZg:
                    btnBedZg.setImageResource(R.drawable.btn_zg_on);
                    mainActivity.sendSingleMessage(Long.parseLong("20000001", 16));
                    break;
                case R.id.bedFlat:
                    btnBedFlat.setImageResource(R.drawable.btn_flat_on);
                    mainActivity.sendSingleMessage(Long.parseLong("20000002", 16));
                    break;
            }
            // Tells the coming release in ButtonListener to skip its command and clear lastButton.
            isLongPress = true;
            // Hides the preview at once and re-enables the buttons, without the 300 ms delay.
            hideGifView();
            CustomToast.showToast(mainActivity.getBaseContext(),R.string.sav_memory_success,1000);
            // Returning true consumes the long click.
            return true;
        }
    }

    /**
     * Posted by delayHideGifView; it ends the 300 ms window by restoring the static background and
     * re-enabling the buttons.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            hideGifView();
        }
    };
}
