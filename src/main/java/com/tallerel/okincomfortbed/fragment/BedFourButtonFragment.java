/*
 * Shows four press-and-hold bed controls and a preview image that plays a GIF while a button is
 * held. onCreateView finds the views and records the back-up button's measured size on every
 * pre-draw pass. onActivityCreated attaches one shared ButtonListener to all four buttons and
 * caches the MainActivity. On press, the listener gives MainActivity a per-button key code through
 * setContinueKeyCode and starts that button's GIF. On release, cancel or a drag outside the button
 * bounds, it calls buttonUp and restores the static image; showGifView and hideGifView share the
 * single drawableGif field.
 */
package com.tallerel.okincomfortbed.fragment;

import android.content.res.Resources;
import android.os.Bundle;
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

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 四按钮床控界面碎片
 */
public class BedFourButtonFragment extends Fragment {
    public static final String TAG = BedFourButtonFragment.class.getSimpleName();
    App app;
    /**
     * Measured size of btnBedBackUp, refreshed by the pre-draw listener and used as the in-bounds
     * limits for the move checks of all four buttons. Both stay 0 until the first pre-draw pass.
     */
    private int height = 0;
    private int width = 0;

    private ImageButton btnBedBackUp;  //床背上
    private ImageButton btnBedBackDown;  //床背下
    private ImageButton btnBedFootUp;  //脚部上
    private ImageButton btnBedFootDown;  //脚部下

    private ImageView bgImgView; //床动静态显示

    private MainActivity mainActivity;

    /**
     * The one GIF currently held. showGifView replaces it and hideGifView releases it, so at most
     * one is alive at a time.
     */
    private GifDrawable drawableGif;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bed_four_button, container, false);

        btnBedBackUp = view.findViewById(R.id.bedBackUp);
        btnBedBackDown = view.findViewById(R.id.bedBackDown);
        btnBedFootUp = view.findViewById(R.id.bedFootUp);
        btnBedFootDown = view.findViewById(R.id.bedFootDown);
        bgImgView = view.findViewById(R.id.bgImgView);
        // Starts from the static image with no GIF held.
        hideGifView();
        app= (App) getActivity().getApplication();
        ViewTreeObserver vTree = btnBedBackUp.getViewTreeObserver();
        // Returning true lets each draw go ahead. The listener stays registered, so width and
        // height follow any later re-measure.
        vTree.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        height = btnBedBackUp.getMeasuredHeight();
                        width = btnBedBackUp.getMeasuredWidth();
                        return true;
                    }

                });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One listener instance serves all four buttons and tells them apart by view id.
        ButtonListener btnlistener = new ButtonListener();
        btnBedBackUp.setOnTouchListener(btnlistener);
        btnBedBackDown.setOnTouchListener(btnlistener);
        btnBedFootUp.setOnTouchListener(btnlistener);
        btnBedFootDown.setOnTouchListener(btnlistener);

        mainActivity = (MainActivity) getActivity();
    }

    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Read on every event, so a change to the feedback setting takes effect from the next
            // press.
            boolean isFeedBack=app.isFeedBack();
            // While the service reports discovery in progress, every touch is consumed and
            // ignored, releases included.
            if (mainActivity.getmBluetoothLeService() != null) {
                if (mainActivity.getmBluetoothLeService().isDiscovering) return true;
            }
            // A press first asks MainActivity to connect; the connection test below then decides
            // whether the press does anything.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mainActivity.autoConnectedBluetooth();
            }
            // UP passes even when not connected and initialised, so a release always calls
            // buttonUp and restores the button image. Other events in that state are consumed
            // without effect.
            if ((mainActivity.ismConnected() && mainActivity.isInit()) || event.getAction() == MotionEvent.ACTION_UP) {
                switch (v.getId()) {
                    case R.id.bedBackUp:  //床背上
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedBackUp.setImageResource(R.drawable.btn_bed_back_up_on);
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if(isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // Key codes are single bits: 00000001 hex is 1, and the other buttons
                            // use 2, 4 and 8.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                            showGifView(R.drawable.bed_back_up);
                            btnBedBackUp.setImageResource(R.drawable.btn_bed_back_up_off);
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // Keeps mPager from intercepting the rest of this gesture, so a finger
                            // that slides while held stays with the button.
                            mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                            // Coordinates are relative to the touched view. With a measured size
                            // of 120x80, a move to x=130 counts as leaving the button and acts
                            // like a release.
                            if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedBackUp.setImageResource(R.drawable.btn_bed_back_up_on);
                            }
                        }
                        break;
                    case R.id.bedBackDown:  //床背下
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedBackDown.setImageResource(R.drawable.btn_bed_back_down_on);
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if(isFeedBack) {
                                mainActivity.vibrate();
                            }
                            mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                            showGifView(R.drawable.bed_back_down);
                            btnBedBackDown.setImageResource(R.drawable.btn_bed_back_down_off);
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                            if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedBackDown.setImageResource(R.drawable.btn_bed_back_down_on);
                            }
                        }
                        break;
                    case R.id.bedFootUp:  //脚部上
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedFootUp.setImageResource(R.drawable.btn_bed_foot_up_on);
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if(isFeedBack) {
                                mainActivity.vibrate();
                            }
                            mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                            showGifView(R.drawable.bed_foot_up);
                            btnBedFootUp.setImageResource(R.drawable.btn_bed_foot_up_off);
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                            if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedFootUp.setImageResource(R.drawable.btn_bed_foot_up_on);
                            }
                        }
                        break;
                    case R.id.bedFootDown:  //脚部下
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedFootDown.setImageResource(R.drawable.btn_bed_foot_down_on);
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if(isFeedBack) {
                                mainActivity.vibrate();
                            }
                            mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                            showGifView(R.drawable.bed_foot_down);
                            btnBedFootDown.setImageResource(R.drawable.btn_bed_foot_down_off);
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                            if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedFootDown.setImageResource(R.drawable.btn_bed_foot_down_on);
                            }
                        }
                        break;
                }
                // Returning true consumes every event, so the button keeps receiving the gesture
                // through to UP.
                return true;
            } else {
                return true;
            }

        }
    }
    /**
     * recycle releases the GIF's memory. Nulling the field afterwards makes a second call do
     * nothing.
     */
    private void destroyDrawable() {
        if (drawableGif != null) {
            drawableGif.recycle();
        }
        drawableGif = null;
    }
    private void hideGifView() {
        bgImgView.setImageResource(R.drawable.bg_img_view);
        bgImgView.setBackgroundResource(android.R.color.transparent);
        destroyDrawable();
    }

    /**
     * Clears the foreground image first so the GIF set as background is visible. If the resource
     * cannot be loaded, the stack trace is printed and the view is left without a foreground image
     * or a held GIF.
     */
    private void showGifView(int gifId) {
        try {
            bgImgView.setImageResource(0);
            destroyDrawable();
            drawableGif = new GifDrawable(getResources(), gifId);
            bgImgView.setBackground(drawableGif);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
