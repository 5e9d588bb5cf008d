/*
 * Shows one bed-light button that switches the light on or off on each release, plus a preview
 * image that matches the lamp state. It follows the same touch flow as the four-button screen:
 * discovery blocks input, a press triggers auto-connect and optional vibration, and a drag past
 * the measured button size restores the button image. On release it sends one of two single
 * messages through MainActivity, chosen by isLightOn, and then flips that flag.
 */
package com.tallerel.okincomfortbed.fragment;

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

/**
 * 灯控界面碎片
 */
public class BedLightFragment extends Fragment {
    public static final String TAG = BedLightFragment.class.getSimpleName();
    App app;

    private ImageButton btnBedLight; //床灯
    private ImageView bgImgView; //床动静态显示
    /**
     * State of the last message sent, kept only in this fragment. It starts false, so the first
     * release sends the on message.
     */
    private boolean isLightOn;
    private MainActivity mainActivity;
    private int height = 0;
    private int width = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bed_light, container, false);
        bgImgView = view.findViewById(R.id.bgImgView);
        btnBedLight = view.findViewById(R.id.bedLight);//床灯
        app= (App) getActivity().getApplication();
        ViewTreeObserver vTree = btnBedLight.getViewTreeObserver();
        // Same pre-draw sizing as the four-button screen. width and height stay 0 until the first
        // pass and then track btnBedLight's measured size.
        vTree.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        height = btnBedLight.getMeasuredHeight();
                        width = btnBedLight.getMeasuredWidth();
                        return true;
                    }

                });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ButtonListener btnlistener = new ButtonListener();
        btnBedLight.setOnTouchListener(btnlistener);

        mainActivity = (MainActivity) getActivity();
    }

    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isFeedBack = app.isFeedBack();
            if (mainActivity.getmBluetoothLeService() != null) {
                if (mainActivity.getmBluetoothLeService().isDiscovering) return true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mainActivity.autoConnectedBluetooth();
            }
            // UP passes even without a connection, so a release still sends a message and toggles
            // isLightOn.
            if ((mainActivity.ismConnected() && mainActivity.isInit()) || event.getAction() == MotionEvent.ACTION_UP) {
                switch (v.getId()) {
                    case R.id.bedLight:  //床灯
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            btnBedLight.setImageResource(R.drawable.btn_bed_light_on);
                            // Example: with isLightOn false, 31000001 hex is sent, the flag
                            // becomes true and lampcolor5 is shown. The next release sends
                            // 31000000 hex, which differs only in the last bit, and shows
                            // lampcolor1.
                            if (isLightOn) {
                                mainActivity.sendSingleMessage(Long.parseLong("31000000", 16));
                                isLightOn = false;
                                bgImgView.setImageResource(R.drawable.img_lampcolor1_view);
                            } else {
                                mainActivity.sendSingleMessage(Long.parseLong("31000001", 16));
                                isLightOn = true;
                                bgImgView.setImageResource(R.drawable.img_lampcolor5_view);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if(isFeedBack) {
                                mainActivity.vibrate();
                            }
                            btnBedLight.setImageResource(R.drawable.btn_bed_light_off);
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                            // A drag outside only restores the unpressed image; the toggle still
                            // happens on the later UP.
                            if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) {
                                btnBedLight.setImageResource(R.drawable.btn_bed_light_on);
                            }
                        }
                        break;

                }
                // Consuming every event keeps the whole gesture with this button.
                return true;
            } else {
                return true;
            }

        }
    }

}
